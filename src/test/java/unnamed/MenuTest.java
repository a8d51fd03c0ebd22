/*
 * Drives the main menu with emulated key presses once the game reaches its title screen, then
 * checks the records pages, sound and difficulty settings, language switching, the quit dialog,
 * text entry in the online log-in form and the online room list. The game is started once for the
 * class, and the menus are rebuilt before each test, so the pick helper can count its down presses
 * from the first row. Tests that change shared static state (language files, the language index,
 * which menu is shown) put it back in finally blocks so the next test starts from the same menus.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

    private static BubbleCanvas canvas;
    private static MainMenuScreen menu;

    // The fire key on the title screen opens the main menu.
    @BeforeClass
    public static void openMainMenu() throws Exception {
        canvas = Emulator.start();
        assertTrue(Emulator.waitFor(() -> canvas.screenState == 2, 15000));
        Emulator.key(-5);
        menu = BubbleCanvas.pauseMenu;
        assertTrue(Emulator.waitFor(() -> menu.visible && menu.currentList == menu.rootMenu, 2000));
    }

    // Fresh menus (selection on the first row), as after a language change.
    @Before
    public void backToMainMenu() {
        menu.buildLayout();
        menu.startNewGame();
    }

    // Moves the selection down to the root menu's entry (0 Play ... 6 Exit) and picks it.
    private static void pick(int entry) throws Exception {
        // Each down press moves one row from the first row, so this depends on the reset before
        // each test; pick(2) presses down twice, then fire.
        for (int i = 0; i < entry; i++) {
            Emulator.key(-2);
        }
        Emulator.key(-5);
    }

    private static String row(ScrollMenu list, int index) {
        return list.getItemAt(index).label;
    }

    @Test
    public void recordsPagesShowTheStoredValues() throws Exception {
        GameData data = BubbleCanvas.gameData;
        data.totalScores[0] = 4321;
        data.gameCounts[0] = 7;
        data.bestCampaignTimes[0] = 30000;
        data.lossCounts[0] = 9;
        data.bestTimes[0] = 125;
        pick(2);
        // The records entry opens a CarouselMenu whose pages hold one ScrollMenu each; key -4
        // moves to the next page, tracked in selected.
        CarouselMenu pages = (CarouselMenu) menu.currentList;
        assertTrue(row(pages.menus[0], 1).endsWith(": 4321"));
        Emulator.key(-4);
        assertTrue(row(pages.menus[pages.selected], 1).endsWith(": 7"));
        assertTrue(row(pages.menus[pages.selected], 2).endsWith(": ---"));
        Emulator.key(-4);
        assertTrue(row(pages.menus[pages.selected], 1).endsWith(": 9"));
        // The stored 125 is shown as minutes and seconds: 125 = 2 × 60 + 5 gives 02:05.
        assertTrue(row(pages.menus[pages.selected], 2).endsWith(": 02:05"));
        Emulator.key(-7);
        assertSame(menu.rootMenu, menu.currentList);
    }

    @Test
    public void volumeAndDifficultyChoicesReachTheGame() throws Exception {
        pick(3);
        assertSame(menu.settingsMenu, menu.currentList);
        int level = BubbleCanvas.soundLevel;
        Emulator.key(-4);
        // The sound level cycles through six values, so from level 5 one right press gives (5 + 1)
        // % 6 = 0.
        assertEquals((level + 1) % 6, BubbleCanvas.soundLevel);
        Emulator.key(-2);
        Emulator.key(-4);
        assertEquals(1, GameData.getDifficulty());
        assertEquals(7, BubbleCanvas.maxDifficulty);
    }

    @Test
    public void languageSwitchRenamesEveryMenu() throws Exception {
        pick(3);
        Emulator.key(-2);
        Emulator.key(-2);
        Emulator.key(-5);
        assertSame(menu.languageMenu, menu.currentList);
        Emulator.key(-2);
        Emulator.key(-5);
        // The finally block reloads language 0 so that later tests, and their title checks, see
        // the default strings again.
        try {
            assertEquals(1, Localization.languageIndex);
            assertSame(menu.settingsMenu, menu.currentList);
            assertEquals("Options", menu.settingsMenu.title);
            assertEquals("Connexion", BubbleCanvas.snapMenu.entryScreen.title);
        } finally {
            Localization.load(0);
        }
    }

    @Test
    public void languageFileThatFailsToLoadShowsTheErrorScreen() throws Exception {
        String file = Localization.languageFiles[4];
        Localization.languageFiles[4] = "/missing.txt";
        // Entry 4 of languageFiles now names a file that cannot be loaded, so choosing it from the
        // settings shows the error list instead.
        try {
            pick(3);
            Emulator.key(-1);
            Emulator.key(-5);
            Emulator.key(-1);
            Emulator.key(-5);
            assertEquals("ERROR", menu.currentList.title);
            // The failed load leaves the language index at 0.
            assertEquals(0, Localization.languageIndex);
            Emulator.key(-7);
            assertSame(menu.rootMenu, menu.currentList);
        } finally {
            Localization.languageFiles[4] = file;
        }
    }

    @Test
    public void quitDialogNoReturnsToTheMenu() throws Exception {
        // Right soft key on the root menu opens the quit dialog, whose title is text 19; the
        // second press answers no and stays on screen state 3.
        Emulator.key(-7);
        assertEquals(Localization.getText(19), menu.currentList.title);
        Emulator.key(-7);
        assertSame(menu.rootMenu, menu.currentList);
        assertTrue(menu.visible);
        assertEquals(3, canvas.screenState);
    }

    // Online > Log in: Clear after a letter and a move to the right takes the last letter away.
    @Test
    public void clearAfterMovingRightDeletesTheLastLetter() throws Exception {
        SnapMenu online = BubbleCanvas.snapMenu;
        pick(1);
        try {
            Emulator.select(2);
            InputField name = (InputField) online.currentList.getItemAt(2);
            // The field is emptied first, so any earlier text cannot change the result.
            name.setText("");
            for (int key : new int[] {50, 51, -4, -8}) {
                Emulator.key(key);
            }
            assertEquals("a", name.getValue());
            Emulator.key(-6);
        } finally {
            // Hiding the online menu and showing the main menu again leaves the state that the
            // next test's reset expects.
            online.hide();
            menu.show();
        }
    }

    /**
     * Each room is an Element with id and name, the form that onSnapResult(10, ...) reads as a
     * room list.
     */
    private static Vector rooms(int count) {
        Vector rooms = new Vector();
        for (int i = 0; i < count; i++) {
            Element room = new Element();
            room.put("id", "r" + i);
            room.put("name", "Room " + i);
            rooms.addElement(room);
        }
        return rooms;
    }

    // The room list, sent again with fewer rooms while a low row is selected, still moves down.
    @Test
    public void roomListShrunkUnderTheSelectionStillMoves() throws Exception {
        SnapMenu online = BubbleCanvas.snapMenu;
        online.onSnapResult(10, rooms(5));
        online.show();
        try {
            // Row 6 exists only while five rooms are listed; after the one-room list replaces it,
            // a down press must still land on row 1.
            Emulator.select(6);
            online.onSnapResult(10, rooms(1));
            Emulator.key(-2);
            assertEquals(1, online.currentList.selectedIndex);
        } finally {
            online.hide();
        }
    }
}
