package unnamed;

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
        ScrollMenu list = BubbleCanvas.messageBox.currentList;
        list.selectedIndex = index - 1;
        list.activeIndex = index;
    }

    /** Selects row index of the online menus' current list and presses 5 on it. */
    static void choose(int index) throws InterruptedException {
        select(index);
        key(53);
    }

    /** Waits until the condition holds; false when the time runs out first. */
    static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }
}
