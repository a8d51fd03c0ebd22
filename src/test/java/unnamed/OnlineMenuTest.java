package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gamelion.puzzlebobble.SpBe;

import java.util.Base64;
import java.util.Collections;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The online menus (SnapMenu on SnapClient) against the stand-in server, started here on free ports. A second
 * player, where one is needed, speaks the stand-in's HTTP connector directly.
 */
public class OnlineMenuTest {

    private static StandIn server;
    private static SnapMenu menu;

    @BeforeClass
    public static void start() throws Exception {
        server = StandIn.start(30000);
        Emulator.startOnline(server);
        menu = BubbleCanvas.snapMenu;
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    // Creating an account sends the form's four fields (e-mail and birth date typed on the keypad) and logs in.
    @Test
    public void newAccountLogsIn() throws Exception {
        openOnline();
        Emulator.choose(7);
        ScrollMenu form = menu.currentList;
        ((InputField) form.getItemAt(2)).setText("erin");
        ((InputField) form.getItemAt(6)).setText("pw1");
        Emulator.select(4);
        type(50, -4, 50, -6);
        Emulator.select(8);
        type(49, 50, -4, 51, -4, 49, 57, 57, 48, -6);
        Emulator.choose(9);
        assertTrue(Emulator.waitFor(() -> menu.currentList == menu.onlineMenu, 15000));
        assertEquals("erin", PlayerProfile.shared.userName);
        assertEquals("a@a", PlayerProfile.savedEmail);
        assertEquals("12/3/1990", PlayerProfile.savedBirthDate);
        assertEquals("erin", menu.getLoginName());
    }

    // A wrong password shows the server's error; back on the form the right one logs in; logging out returns to
    // the offline menus.
    @Test
    public void wrongPasswordThenLoginThenLogout() throws Exception {
        server.post("c=202&k=0&1=fred&2=right");
        ScrollMenu login = openOnline();
        ((InputField) login.getItemAt(2)).setText("fred");
        ((InputField) login.getItemAt(4)).setText("wrong");
        Emulator.choose(6);
        assertTrue(Emulator.waitFor(() -> menu.currentList.getItemAt(1).label.indexOf("Wrong password") >= 0, 15000));
        Emulator.key(-7);
        assertTrue(menu.currentList == login);
        ((InputField) login.getItemAt(4)).setText("right");
        Emulator.choose(6);
        assertTrue(Emulator.waitFor(() -> menu.currentList == menu.onlineMenu, 15000));
        assertEquals("fred", PlayerProfile.shared.userName);
        Emulator.choose(6);
        assertTrue(Emulator.waitFor(() -> !menu.visible && BubbleCanvas.pauseMenu.visible, 15000));
        assertTrue(menu.entryScreen == login);
    }

    // A room created from the room list keeps its rules on the host's Settings tab and is joined by a second player;
    // a leave notice for someone it does not list changes nothing; chat goes both ways, also a line queued while a
    // request waits to start; leaving it shows the room list, which follows the rooms other players open and no longer
    // holds the rooms left. A room joined follows the rules its host changes.
    @Test
    public void roomCreatedJoinedChattedAndLeft() throws Exception {
        server.post("c=202&k=0&1=gina&2=pw");
        server.post("c=202&k=0&1=hank&2=pw");
        ScrollMenu login = openOnline();
        ((InputField) login.getItemAt(2)).setText("gina");
        ((InputField) login.getItemAt(4)).setText("pw");
        Emulator.choose(6);
        assertTrue(Emulator.waitFor(() -> menu.currentList == menu.onlineMenu, 15000));
        Emulator.choose(2);
        assertTrue(Emulator.waitFor(() -> menu.menuId == 0 && Localization.getText(96).equals(menu.currentList.title), 15000));
        Emulator.choose(1); // Lobby 1
        assertTrue(Emulator.waitFor(() -> roomListShown(), 15000));
        Emulator.choose(1); // create room
        assertTrue(Emulator.waitFor(() -> menu.roomScreen != null && menu.currentList == menu.roomScreen, 15000));
        RoomScreen room = menu.roomScreen;
        Slot wins = (Slot) room.gameScreen.getItemAt(1);
        int created = wins.selectedIndex;
        type(-3, -4); // to the Settings tab and away: the tab keeps the room's rules
        assertEquals(created, wins.selectedIndex);

        String[] hank = server.post("c=1&k=0&1=hank&2=pw").split("\n")[1].split("\\|");
        String session = "&s=" + hank[0] + "&k=0";
        server.post("c=109" + session + "&1=L3");
        String roomId = server.post("c=125" + session + "&1=L3").split("\n")[1].split("\\|")[0];
        server.post("c=117" + session + "&1=" + roomId);
        assertTrue(Emulator.waitFor(() -> room.playerList.getItem(hank[3]) != null, 15000));
        Element unknown = new Element(); // a leave notice for someone the room does not list changes nothing
        unknown.put("id", new Integer(107));
        unknown.put("userID", "nobody");
        SpBe.session.handleEvents(new Vector(Collections.singletonList(unknown)));
        assertTrue(room.playerList.getItem(hank[3]) != null);

        server.post("c=121" + session + "&1=hello");
        assertTrue(Emulator.waitFor(() -> room.chatLog.label.indexOf("hello") >= 0, 15000));
        room.inputField.setText("hi");
        type(-1, -6);
        String hi = "112|" + PlayerProfile.shared.name + "|" + Base64.getEncoder().encodeToString("hi".getBytes());
        boolean received = false;
        for (int i = 0; i < 5 && !received; i++) {
            received = server.post("c=3" + session + "&1=1&2=-1&3=-1").contains(hi);
        }
        assertTrue(received);
        assertTrue(Emulator.waitFor(() -> SpBe.session.state == 0, 15000));
        SpBe.session.requestRoundReady(); // a line queued before the session's thread starts the request: both go
        SpBe.session.sendTextChat("bye");
        String ready = "116|" + PlayerProfile.shared.name + "|Fw==";
        String bye = "112|" + PlayerProfile.shared.name + "|" + Base64.getEncoder().encodeToString("bye".getBytes());
        String events = "";
        for (int i = 0; i < 5 && !(events.contains(ready) && events.contains(bye)); i++) {
            events += server.post("c=3" + session + "&1=1&2=-1&3=-1");
        }
        assertTrue(events.contains(ready) && events.contains(bye));

        type(-2, -7);
        assertTrue(Emulator.waitFor(() -> menu.roomScreen == null && roomListShown(), 15000));
        ScrollMenu rooms = menu.currentList;
        server.post("c=116" + session + "&1=hank&3=10"); // hank leaves (the room goes) and opens his own
        assertTrue(Emulator.waitFor(() -> rooms.getItemCount() == 3 && rooms.getItemAt(2).label.equals("hank"), 15000));
        for (int i = 0; i < 5; i++) { // a room left alone goes: the list asked for after the leave no longer holds it
            Emulator.choose(1);
            assertTrue(Emulator.waitFor(() -> menu.roomScreen != null && menu.currentList == menu.roomScreen, 15000));
            Emulator.key(-7);
            assertTrue(Emulator.waitFor(() -> menu.roomScreen == null && roomListShown(), 15000));
            assertEquals(3, menu.currentList.getItemCount());
        }
        server.post("c=135" + session + "&1=ARENAA&2=" + Integer.toHexString(31000)); // hank's rules: 3 wins
        Emulator.choose(2); // hank's room: it follows the rules hank changes there
        assertTrue(Emulator.waitFor(() -> menu.roomScreen != null && menu.currentList == menu.roomScreen, 15000));
        assertEquals(3, menu.roomScreen.victories);
        server.post("c=135" + session + "&1=ARENAA&2=" + Integer.toHexString(51000));
        assertTrue(Emulator.waitFor(() -> menu.roomScreen.victories == 5, 15000));
        Emulator.key(-7);
        assertTrue(Emulator.waitFor(() -> menu.roomScreen == null && roomListShown(), 15000));
    }

    // A session the server no longer knows (here: the server restarted) shows the error and leads back to the login
    // form.
    @Test
    public void closedSessionShowsErrorAndLoginForm() throws Exception {
        server.post("c=202&k=0&1=ivan&2=pw");
        ScrollMenu login = openOnline();
        ((InputField) login.getItemAt(2)).setText("ivan");
        ((InputField) login.getItemAt(4)).setText("pw");
        Emulator.choose(6);
        assertTrue(Emulator.waitFor(() -> menu.currentList == menu.onlineMenu, 15000));
        Emulator.choose(2);
        assertTrue(Emulator.waitFor(() -> menu.menuId == 0 && !SpBe.session.isWorking(), 15000));
        server.stop();
        restart();
        assertTrue(Emulator.waitFor(() -> Localization.getText(98).equals(menu.currentList.title), 90000));
        assertTrue(menu.visible && menu.entryScreen == login);
        Emulator.key(-7);
        assertTrue(menu.currentList == login);
    }

    // The server goes away under an idle session: once the poll has had no reply for the retry window (rtry,
    // shortened here but longer than the server holds a poll) and 3 tcp reconnects 5 s apart failed, the error
    // shows and leads back to the login form.
    @Test
    public void lostConnectionShowsErrorAndLoginForm() throws Exception {
        server.post("c=202&k=0&1=jill&2=pw");
        Settings.getInstance().put("rtry", "21");
        try {
            ScrollMenu login = openOnline();
            ((InputField) login.getItemAt(2)).setText("jill");
            ((InputField) login.getItemAt(4)).setText("pw");
            Emulator.choose(6);
            assertTrue(Emulator.waitFor(() -> menu.currentList == menu.onlineMenu, 15000));
            Thread.sleep(1000); // the presence update the menu sends after login
            assertTrue(Emulator.waitFor(() -> !SpBe.session.isWorking(), 15000));
            server.stop();
            assertTrue(Emulator.waitFor(() -> Localization.getText(98).equals(menu.currentList.title), 36000));
            assertTrue(menu.visible && menu.entryScreen == login);
            Emulator.key(-7);
            assertTrue(menu.currentList == login);
        } finally {
            Settings.getInstance().put("rtry", "90");
            restart();
        }
    }

    //-------------------------------------------------------------------------

    /** Opens the online menus from the offline root menu and returns the login form (logging out or backing out first). */
    private static ScrollMenu openOnline() throws Exception {
        if (menu.visible && menu.entryScreen == menu.onlineMenu) {
            menu.onScreenChange(menu.onlineMenu);
            Emulator.choose(6);
        } else if (menu.visible) {
            menu.onScreenChange(menu.entryScreen);
            Emulator.key(-7);
        }
        assertTrue(Emulator.waitFor(() -> BubbleCanvas.pauseMenu.visible && !menu.visible, 15000));
        BubbleCanvas.pauseMenu.startNewGame();
        BubbleCanvas.pauseMenu.currentList.selectedIndex = 1; // Online
        Emulator.key(53);
        assertTrue(Emulator.waitFor(() -> menu.visible, 5000));
        return menu.currentList;
    }

    private static boolean roomListShown() {
        return menu.menuId == 0 && menu.currentList.getItemCount() > 1
                && Localization.getText(97).equals(menu.currentList.getItemAt(1).label);
    }

    private static void type(int... keys) throws Exception {
        for (int key : keys) {
            Emulator.key(key);
        }
    }

    /** Starts the stand-in again on its ports. */
    private static void restart() throws Exception {
        server = StandIn.start(server.tcpPort, server.httpPort, 30000);
    }
}
