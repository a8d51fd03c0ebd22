package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J1: the MIDlet started from its JAD passes the loading screen and the logo, shows the title, opens the menu. */
public class StartTest {

    @Test
    public void startReachesTheMainMenu() throws Exception {
        BubbleCanvas canvas = Emulator.start();
        assertTrue("title screen", Emulator.waitFor(() -> canvas.screenState == 2, 20000));
        Emulator.key(-5);
        assertTrue(Emulator.waitFor(() -> BubbleCanvas.pauseMenu.visible, 2000));
        MainMenuScreen menu = BubbleCanvas.pauseMenu;
        assertEquals(menu.rootMenu, menu.currentList);
        assertEquals(3, canvas.screenState);
    }
}
