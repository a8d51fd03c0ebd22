package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextsTest {

    private static MainMenuScreen menus;

    @BeforeClass
    public static void startGame() throws Exception {
        BubbleCanvas canvas = Emulator.start();
        assertTrue(Emulator.waitFor(() -> canvas.screenState == 2, 15000));
        menus = BubbleCanvas.pauseMenu;
    }

    private static void chooseLanguage(int index) {
        menus.onEvent(80, new Object[] {new Integer(index)});
    }

    // Settings > Language: the chosen file's texts rebuild the menus, and its index is what gets saved.
    @Test
    public void languageMenuLoadsTheChosenFile() {
        try {
            chooseLanguage(1);
            assertEquals(1, Localization.languageIndex);
            assertEquals("Quitter", menus.rootMenu.rightLabel);
            assertEquals("Gagné à la dernière manche !", Localization.battleTexts[4]);
            assertSame(menus.settingsMenu, menus.currentList);
        } finally {
            chooseLanguage(0);
        }
        assertEquals("Exit", menus.rootMenu.rightLabel);
    }

    // A file that can't be read shows the error screen and leaves the texts in use.
    @Test
    public void unreadableFileShowsTheErrorScreen() {
        String file = Localization.languageFiles[2];
        Localization.languageFiles[2] = "/missing.txt";
        try {
            chooseLanguage(2);
        } finally {
            Localization.languageFiles[2] = file;
        }
        assertEquals("ERROR", menus.currentList.title);
        assertEquals(0, Localization.languageIndex);
        assertEquals("Exit", Localization.getText(9));
    }

    // The HUD's bitmap font only has A-Z, 0-9, ':' and '!'; TIME has room for four letters.
    @Test
    public void everyLanguageDrawsItsHudWords() {
        try {
            for (int language = 0; language < 5; language++) {
                Localization.load(language);
                for (int index : new int[] {262, 263, 266, 267, 269}) {
                    assertTrue(language + ":" + index, Localization.getText(index).matches("[A-Z0-9:!]+"));
                }
                assertTrue(Localization.getText(266).length() <= 4);
            }
        } finally {
            Localization.load(0);
        }
    }

    // The text block of a text screen (help, credits), as Panel builds it.
    private static ChatLog textBlock() {
        ChatLog log = (ChatLog) menus.createPlainMenu("", "").getItemAt(1);
        log.onBlur();
        return log;
    }

    private static boolean drawsRed(ChatLog log) {
        Image image = Image.createImage(176, 208);
        log.paint(image.getGraphics(), Fonts.proportionalSmallFont, 0, 0, 0, 0);
        int[] rgb = new int[176 * 208];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 208);
        for (int pixel : rgb) {
            if ((pixel & 0xffffff) == 0xD96201) {
                return true;
            }
        }
        return false;
    }

    // Tags are cut out when one follows another, a text set again keeps none of the old tags, and
    // a colour opened on a line scrolled away still colours the lines below it.
    @Test
    public void markupStylesFollowTheText() {
        ChatLog log = textBlock();
        log.setText("<s>Thanks<s/><color:red>Zach<color:red/>", true);
        assertEquals("ThanksZach", log.label);
        log.setText("<color:red>Red<color:red/> text", true);
        assertTrue(drawsRed(log));
        log.setText("Plain text", true);
        assertFalse(drawsRed(log));
        log.setText("<color:red>Line\nLine\nLine\nLine\nLine\nLine\nLine\nLine\nLine\nLine\nLine\nLine<color:red/>", true);
        for (int i = 0; i < 6; i++) {
            log.scrollDown();
        }
        assertEquals(-6 * (Fonts.proportionalSmallFont.getHeight() + log.lineSpacing), log.scrollOffset);
        assertTrue(drawsRed(log));
    }

    // Measuring again leaves a word cut with an ellipsis as it was, and with a left padding the
    // height counts the lines as markup text draws them.
    @Test
    public void textBlockMeasuresWhatItDraws() {
        ChatLog log = textBlock();
        log.ellipsis = "...";
        log.setText("Supercalifragilisticexpialidociousandmoreletters", false);
        String once = log.label;
        log.layoutText();
        assertEquals(once, log.label);
        String words = "one two three four five six seven eight nine ten eleven twelve thirteen fourteen";
        log.setText(words, true);
        int unpadded = log.contentHeight;
        log.leftPadding = 60;
        log.setText(words, true);
        assertTrue(log.contentHeight > unpadded);
    }
}
