package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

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
            assertSame(menus.mainMenu, menus.currentList);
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
}
