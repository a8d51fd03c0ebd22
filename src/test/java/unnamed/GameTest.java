/*
 * Plays the game offline through its pause menu and keys, then checks the board rules, CPU aiming
 * and campaign bookkeeping on fresh objects. One canvas, started once in startGame, is shared by
 * every test. The tests run in name order because each takes up the screen the previous one left:
 * e_ quits the match d_ left paused, and z_ ends the MIDlet, so it must sort last. menu sends a
 * command with an opponent index, roundStarts waits until a shot is accepted, and the overflow
 * helpers force a round's end by filling a board.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gamelion.puzzlebobble.SpBe;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Offline play: story and versus rounds against the CPU, pause, save and load, quit; and the rules under them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    static BubbleCanvas canvas;

    @BeforeClass
    public static void startGame() throws Exception {
        canvas = Emulator.start();
        // Waits for screen state 2, then presses 5 (key code 53) to bring up the pause menu.
        assertTrue(Emulator.waitFor(() -> canvas.screenState == 2, 15000));
        Emulator.key(53);
        assertTrue(Emulator.waitFor(() -> BubbleCanvas.pauseMenu.visible, 2000));
        BobbleAi.veryEasyTime = 500; // the first opponent's CPU shoots twice a second
    }

    /**
     * The opponent goes as a boxed Integer in a one-element array, the argument form these
     * commands receive.
     */
    static void menu(int command, int opponent) {
        BubbleCanvas.pauseMenu.onEvent(command, new Object[] {Integer.valueOf(opponent)});
    }

    static void roundStarts() throws Exception {
        // Screen 9 with game state 2 and canFire set counts as a started round; the menu must be
        // hidden by then.
        assertTrue(Emulator.waitFor(() -> canvas.screenState == 9 && canvas.gameState == 2 && BubbleCanvas.canFire, 10000));
        assertFalse(BubbleCanvas.pauseMenu.visible);
    }

    /** Fills the player's board with one colour that is not the loaded bubble's, and shoots. */
    static void overflowPlayer() throws Exception {
        // Maps the loaded colour to the next one and wraps 8 back to 1: lastPiece 3 gives 4,
        // lastPiece 8 gives 1. Cells holding -1 are kept as they are.
        int colour = canvas.playerBoard.lastPiece % 8 + 1;
        for (int i = 0; i < PuzzleGame.cellCount; i++) {
            if (canvas.playerBoard.cells[i] != -1) {
                canvas.playerBoard.cells[i] = colour;
            }
        }
        // Needed after any direct write to cells, as in every board test here, so the links match
        // the new colours.
        canvas.playerBoard.updateNeighbors();
        Emulator.key(53);
    }

    /** Fills the row above the bottom one on the CPU's board; its next shot lands on the bottom row. */
    static void overflowCpu() throws Exception {
        // The snapshot is written only once the CPU is in state 0. The loop covers every cell of
        // the second-to-last row except its last one, from cellCount - 2 * columnCount up to
        // cellCount - columnCount - 2.
        assertTrue(Emulator.waitFor(() -> BubbleCanvas.cpuState == 0, 2000));
        for (int i = PuzzleGame.cellCount - 2 * PuzzleGame.columnCount; i < PuzzleGame.cellCount - PuzzleGame.columnCount - 1; i++) {
            BubbleCanvas.cpuGridSnapshot[i] = 8;
        }
    }

    @Test
    public void a_storyRoundWonLeadsToNextRound() throws Exception {
        menu(31, 0); // Play > Campaign: the first opponent's intro
        assertEquals(0, BubbleCanvas.gameData.level);
        menu(32, 0);
        roundStarts();
        assertEquals(0, canvas.gameType);
        overflowCpu();
        assertTrue(Emulator.waitFor(() -> BubbleCanvas.gameData.wins == 1 && BubbleCanvas.pauseMenu.visible, 10000));
        assertEquals(0, BubbleCanvas.gameData.losses);
        menu(41, 0); // next round
        roundStarts();
        assertEquals(1, BubbleCanvas.gameData.wins);
    }

    @Test
    public void b_storyRoundLost() throws Exception {
        menu(31, 0);
        menu(32, 0);
        roundStarts();
        overflowPlayer();
        assertTrue(Emulator.waitFor(() -> BubbleCanvas.gameData.losses == 1 && BubbleCanvas.pauseMenu.visible, 10000));
        assertEquals(0, BubbleCanvas.gameData.wins);
        // A single loss leaves all 3 continues; h_ shows that useContinue takes one.
        assertEquals(3, BubbleCanvas.gameData.continuesLeft);
    }

    @Test
    public void c_versusMatchToResultAndPlayAgain() throws Exception {
        menu(22, 0); // the first opponent's match settings: 1 round, rows pushed
        menu(23, 0);
        roundStarts();
        assertEquals(1, canvas.gameType);
        assertEquals(1, BubbleCanvas.gameMode);
        // lossCounts[0] grows by one with each versus win over this opponent.
        int victories = BubbleCanvas.gameData.lossCounts[0];
        overflowCpu();
        assertTrue(Emulator.waitFor(() -> BubbleCanvas.gameData.wins == 1 && BubbleCanvas.pauseMenu.visible, 10000));
        assertEquals(victories + 1, BubbleCanvas.gameData.lossCounts[0]);
        menu(51, 0); // "Play again?" yes
        roundStarts();
        assertEquals(0, BubbleCanvas.gameData.wins);
    }

    @Test
    public void d_pauseAndResume() throws Exception {
        menu(31, 0);
        menu(32, 0);
        roundStarts();
        Emulator.key(-7);
        assertEquals(11, canvas.screenState);
        assertTrue(BubbleCanvas.pauseMenu.visible);
        // While paused, elapsedTime must stay frozen through 1.5 s. After resuming and 500 ms of
        // play it must grow by less than 1400, so the pause was not counted.
        long paused = BubbleCanvas.elapsedTime;
        Thread.sleep(1500);
        assertEquals(paused, BubbleCanvas.elapsedTime);
        BubbleCanvas.pauseMenu.onEvent(38, null); // resume
        assertEquals(9, canvas.screenState);
        assertFalse(BubbleCanvas.pauseMenu.visible);
        Thread.sleep(500);
        assertTrue(BubbleCanvas.elapsedTime > paused && BubbleCanvas.elapsedTime < paused + 1400);
        // hideNotify both pauses and saves, so the 3 unlocks set just before must be on record.
        BubbleCanvas.gameData.unlockLevels(3);
        canvas.hideNotify(); // a call or another application takes the screen
        assertEquals(11, canvas.screenState);
        assertTrue(BubbleCanvas.pauseMenu.visible);
        assertEquals(3, savedUnlocks());
        canvas.showNotify();
    }

    @Test
    public void e_saveThenLoadAtNextStart() throws Exception {
        // Leaves the match d_ left paused before the settings are changed.
        canvas.quitMatch();
        BubbleCanvas.gameData.unlockLevels(4);
        GameData.setDifficulty((byte) 2);
        canvas.setSoundVolume(3);
        BubbleCanvas.gameData.lossCounts[0] = 7;
        BubbleCanvas.gameData.bestCampaignTimes[0] = 95;
        canvas.hideNotify();
        // Difficulty and sound level are changed after the save, so only loading can bring back 2
        // and 3.
        GameData.setDifficulty((byte) 0);
        BubbleCanvas.soundLevel = 1;
        Method load = BubbleCanvas.class.getDeclaredMethod("startGame"); // the next start: loads "spbd"
        load.setAccessible(true);
        load.invoke(canvas);
        canvas.showNotify();
        assertEquals(4, BubbleCanvas.gameData.countUnlockedLevels());
        assertEquals(2, GameData.getDifficulty());
        assertEquals(3, BubbleCanvas.soundLevel);
        assertEquals(7, BubbleCanvas.gameData.lossCounts[0]);
        assertEquals(95, BubbleCanvas.gameData.bestCampaignTimes[0]);
        // Restores the difficulty and CPU shot time that the later tests start from.
        GameData.setDifficulty((byte) 0);
        BobbleAi.veryEasyTime = 500;
    }

    @Test
    public void z_quitYesSavesAndEnds() throws Exception {
        BubbleCanvas.gameData.unlockLevels(6);
        BubbleCanvas.pauseMenu.onEvent(36, null); // Quit?
        BubbleCanvas.pauseMenu.onEvent(37, null); // Yes
        // Quitting ends the MIDlet: it is no longer the current one. The save it made holds the 6
        // unlocks.
        assertTrue(Emulator.waitFor(() -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof SpBe), 10000));
        assertEquals(6, savedUnlocks());
    }

    /** The unlocked-levels count in record 1 of "spbd" (after two ints, a byte, two empty UTFs and two booleans). */
    static int savedUnlocks() throws Exception {
        RecordStore store = RecordStore.openRecordStore("spbd", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // 15 = 2 ints (8) + a byte (1) + two empty UTFs of 2 length bytes each (4) + two booleans
        // (2).
        in.skipBytes(15);
        return in.readInt();
    }

    @Test
    public void f_burstOfThreeDropsWhatHungFromIt() {
        PuzzleGame board = new PuzzleGame(12);
        board.startGame((byte) 1, 12);
        for (int i = 0; i < PuzzleGame.cellCount; i++) {
            board.cells[i] = board.cells[i] == -1 ? -1 : i < PuzzleGame.columnCount ? 2 : 0;
        }
        board.cells[3] = 1; // top row ...2 2 2 1 1 2 2 2
        board.cells[4] = 1;
        board.cells[11] = 1; // second row: a 1 under the 1s, a pair of 6 under the 2s
        board.cells[13] = 6;
        board.cells[14] = 6;
        board.cells[19] = 5; // hangs from the 1 below the 1s only
        board.updateNeighbors();
        // Two matching bubbles are not enough to burst, and the cell keeps its colour in the low
        // five bits.
        assertEquals(0, board.clearGroup(13)); // a group of two stays
        assertEquals(6, board.cells[13] & 0x1f);
        assertEquals(3, board.clearGroup(11));
        for (int i = 0; i < PuzzleGame.cellCount; i++) {
            // Bit 0x10 marks bursting cells. They must be cleared before markFloating, or it would
            // count them.
            if (board.cells[i] > 0 && (board.cells[i] & 0x10) != 0) {
                board.clearFlags(i); // as the canvas does while the burst is drawn
            }
        }
        // Only 19 falls; the pair at 13 and 14 still hangs from the 2s of the top row.
        assertEquals(1, board.markFloating());
        assertTrue((board.cells[19] & 0x10) != 0);
        assertEquals(0, board.cells[13] & 0x10);
    }

    @Test
    public void f_bubbleHeldThroughALowerChainStays() {
        PuzzleGame board = new PuzzleGame(12);
        board.startGame((byte) 1, 12);
        for (int i = 0; i < PuzzleGame.cellCount; i++) {
            board.cells[i] = board.cells[i] == -1 ? -1 : 0;
        }
        // 17 hangs from 25, 26, 19, 20, down to 28, 29 and up by 22 and 13 to the top row's 5; 11 sits on 19 and 20
        for (int i : new int[] {5, 11, 13, 17, 19, 20, 22, 25, 26, 28, 29}) {
            // 1 + i % 3 mixes colours 1..3 along the chain, so no group of three forms and only
            // attachment decides what floats.
            board.cells[i] = 1 + i % 3;
        }
        board.updateNeighbors();
        assertEquals(0, board.markFloating());
    }

    @Test
    public void g_cpuAimsAtTheLargestGroupItJoins() throws Exception {
        PuzzleGame board = new PuzzleGame(7);
        board.startGame((byte) 1, 7);
        for (int i = 0; i < PuzzleGame.cellCount; i++) {
            board.cells[i] = board.cells[i] == -1 ? -1 : i < PuzzleGame.columnCount ? 3 : 0;
        }
        board.cells[1] = 2; // a single 2 and a pair of 2
        board.cells[5] = 2;
        board.cells[6] = 2;
        board.updateNeighbors();
        BobbleAi.setDifficulty((byte) 2);
        // With no time limit, chooseMove can still return -1 until it has a move; the one-element
        // array lets the lambda keep the result.
        BobbleAi.timeLimit = 0;
        int[] target = {-1};
        assertTrue(Emulator.waitFor(() -> (target[0] = BobbleAi.chooseMove(2, board.cells)) != -1, 3000));
        board.cells[target[0]] = 2;
        board.updateNeighbors();
        // A burst of 3 shows the shot joined the pair at 5 and 6 and not the single 2 at cell 1.
        assertEquals(3, board.clearGroup(target[0]));
    }

    @Test
    public void h_campaignBookkeeping() throws Exception {
        GameData data = new GameData();
        data.unlockLevels(1);
        data.startCampaign();
        // Scores 100 + 50 + 100 + 100 make 350. Win, loss, win, win: the third win returns 1 and
        // unlocks a second level.
        assertEquals(0, data.recordRoundResult(true, 100, 20));
        assertEquals(0, data.recordRoundResult(false, 50, 20));
        assertEquals(0, data.recordRoundResult(true, 100, 20));
        assertEquals(1, data.recordRoundResult(true, 100, 20)); // third win: next opponent unlocked
        assertEquals(2, data.countUnlockedLevels());
        assertEquals(350, data.score);
        data = new GameData();
        BobbleAi.veryEasyTime = 500;
        data.startCampaign();
        for (int i = 0; i < 2; i++) {
            assertEquals(0, data.recordRoundResult(false, 0, 20));
        }
        // The third straight loss returns -1. useContinue then lowers continuesLeft from 3 to 2
        // and resets losses to 0.
        assertEquals(-1, data.recordRoundResult(false, 0, 20)); // "Continue?"
        data.useContinue();
        assertEquals(2, data.continuesLeft);
        assertEquals(0, data.losses);
        // After useContinue the canvas reaches the playing screen (9); that match is quit before
        // going on.
        assertTrue(Emulator.waitFor(() -> canvas.screenState == 9, 2000));
        canvas.quitMatch();
        // Five advances reach the sixth opponent; three wins there complete the campaign and add
        // one to gameCounts[0].
        for (int i = 0; i < 5; i++) {
            data.advanceLevel();
        }
        int completed = data.gameCounts[0];
        for (int i = 0; i < 3; i++) {
            data.recordRoundResult(true, 10, 5);
        }
        assertEquals(completed + 1, data.gameCounts[0]); // sixth opponent beaten: campaign completed
    }
}
