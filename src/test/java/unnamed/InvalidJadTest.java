package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gamelion.puzzlebobble.SpBe;

import org.junit.Test;

/** J1: started with a JAD that lacks the server settings, the game stays on its "Invalid jad file" screen. */
public class InvalidJadTest {

    @Test
    public void jadWithoutServerSettingsStaysOnTheInvalidScreen() throws Exception {
        BubbleCanvas canvas = Emulator.start(Emulator.jadWithout("SNAP-Mobile-Host"));
        Thread.sleep(1500);
        assertFalse(SpBe.configValid);
        assertTrue(SpBe.session == null);
        assertTrue(canvas.screenState == 0);
        assertFalse(BubbleCanvas.pauseMenu.visible);
    }
}
