package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.junit.BeforeClass;
import org.junit.Test;

public class MediaTest {

    private static BubbleCanvas canvas;

    @BeforeClass
    public static void startGame() throws Exception {
        canvas = Emulator.start();
        assertTrue(Emulator.waitFor(() -> canvas.screenState == 2, 15000));
    }

    private static int centre(Image image) {
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, image.getWidth() / 2, image.getHeight() / 2, 1, 1);
        return argb[0];
    }

    // One grey indexed PNG, recoloured through its palette, gives the eight bubble colours.
    @Test
    public void bubblesComeInEightColours() {
        Set<Integer> colours = new HashSet<>();
        for (Image ball : canvas.bubbleBalls) {
            colours.add(centre(ball));
        }
        assertEquals(8, colours.size());
    }

    // The room screen's three tab titles (Chat, Players, Settings) sit side by side on the 161-px bar, each on its
    // tab image and none over the next.
    @Test
    public void roomTabsHoldTheirTitlesAcrossTheBar() {
        int tab = RoomScreen.ballImage.getWidth();
        assertEquals(tab, RoomScreen.emptyImage.getWidth());
        assertTrue(3 * tab <= 161);
        for (int text : new int[] {114, 258, 259}) {
            assertTrue(Localization.getText(text), BubbleCanvas.baseFont.stringWidth(Localization.getText(text)) + 4 <= tab);
        }
    }

    // Leaving the title screen darkens the splash behind the menus (each channel x 0x8A / 0xFF).
    @Test
    public void titleKeyDarkensTheSplash() throws Exception {
        int before = centre(BubbleCanvas.splashImage);
        Emulator.key(53);
        assertTrue(Emulator.waitFor(() -> canvas.screenState == 3, 2000));
        int after = centre(BubbleCanvas.splashImage);
        for (int shift = 0; shift <= 16; shift += 8) {
            assertEquals((before >> shift & 255) * 0x8A / 0xFF, after >> shift & 255);
        }
    }

    // Each sound is a WAV file; playing and stopping return at once, with or without an audio device.
    @Test(timeout = 5000)
    public void soundsPlayWithoutHoldingTheGame() throws Exception {
        for (int id = 0; id < 7; id++) {
            assertEquals(AudioFileFormat.Type.WAVE, AudioSystem.getAudioFileFormat(MediaTest.class.getResource("/sound" + id + ".wav")).getType());
            canvas.playSound(id);
            canvas.playSound(id);
        }
        canvas.toggleSound();
    }
}
