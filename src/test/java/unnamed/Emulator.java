package unnamed;

import static org.junit.Assert.assertTrue;

import com.gamelion.puzzlebobble.SpBe;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * Test harness: starts the MIDlet in MicroEmulator's headless host (record stores in memory) with the JAD that
 * ships with the game, once per test JVM (surefire forks a JVM for each test class), and drives its keys.
 */
final class Emulator {

    static final String JAD = "src/main/jad/game.jad";

    static synchronized BubbleCanvas start(String jad) throws Exception {
        if (SpBe.canvas == null) {
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system",
                    SpBe.class.getName(), "--propertiesjad", jad});
            waitFor(() -> SpBe.canvas != null, 10000);
        }
        return SpBe.canvas;
    }

    static BubbleCanvas start() throws Exception {
        return start(JAD);
    }

    /** Starts the MIDlet with the game's JAD pointed at the stand-in's ports (tcp, then http) and opens the main menu. */
    static BubbleCanvas startOnline(StandIn server) throws Exception {
        String jad = jadWithout("SNAP-Mobile-Connectors");
        try (FileWriter out = new FileWriter(jad, true)) {
            out.write("SNAP-Mobile-Connectors: tcp:" + server.tcpPort + ",http:" + server.httpPort + "\n");
        }
        BubbleCanvas canvas = start(jad);
        assertTrue(waitFor(() -> canvas.screenState == 2, 15000));
        key(53);
        assertTrue(waitFor(() -> canvas.screenState == 3, 5000));
        return canvas;
    }

    /** Makes the account on the stand-in, then from the main menu opens Online and logs in with it. */
    static void logIn(StandIn server, String name, String password) throws Exception {
        SnapMenu menu = BubbleCanvas.snapMenu;
        server.post("c=202&k=0&1=" + name + "&2=" + password);
        sendLogIn(name, password);
        assertTrue(waitFor(() -> menu.currentList == menu.onlineMenu && !SpBe.session.isWorking(), 15000));
    }

    /** From the main menu opens Online, fills the login form and chooses Log in; returns the form. */
    static ScrollMenu sendLogIn(String name, String password) throws Exception {
        SnapMenu menu = BubbleCanvas.snapMenu;
        BubbleCanvas.pauseMenu.startNewGame();
        BubbleCanvas.pauseMenu.currentList.selectedIndex = 1; // Online
        key(53);
        assertTrue(waitFor(() -> menu.visible, 5000));
        ScrollMenu login = menu.currentList;
        ((InputField) login.getItemAt(2)).setText(name);
        ((InputField) login.getItemAt(4)).setText(password);
        choose(6);
        return login;
    }

    /** A copy of the game's JAD without the lines whose key starts with prefix. */
    static String jadWithout(String prefix) throws IOException {
        File copy = File.createTempFile("game", ".jad");
        copy.deleteOnExit();
        try (BufferedReader in = new BufferedReader(new FileReader(JAD)); FileWriter out = new FileWriter(copy)) {
            for (String line; (line = in.readLine()) != null;) {
                if (!line.startsWith(prefix)) {
                    out.write(line + "\n");
                }
            }
        }
        return copy.getPath();
    }

    /** Presses and releases a key on the game canvas. */
    static void key(int keyCode) throws InterruptedException {
        SpBe.canvas.keyPressed(keyCode);
        Thread.sleep(60);
        SpBe.canvas.keyReleased(keyCode);
        Thread.sleep(60);
    }

    /** Selects row index of the online menus' current list. */
    static void select(int index) {
        ScrollMenu list = BubbleCanvas.snapMenu.currentList;
        list.selectedIndex = index - 1;
        list.activeIndex = index;
    }

    /** Selects row index of the online menus' current list and presses 5 on it. */
    static void choose(int index) throws InterruptedException {
        select(index);
        key(53);
    }

    /**
     * Waits until the condition holds; false when the time runs out first. The times given are for a machine at
     * rest; a busy one (CI beside other jobs) gets three times as long.
     */
    static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + 3 * millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }
}
