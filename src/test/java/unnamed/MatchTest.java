package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gamelion.puzzlebobble.SpBe;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The online match (issue 7) between the MIDlet and a second player who speaks the stand-in's HTTP connector
 * directly (login, poll, game packets of request 132), the stand-in started here on free ports.
 */
public class MatchTest {

    private static StandIn server;
    private static SnapMenu menu;
    private static BubbleCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        server = StandIn.start(60000);
        canvas = Emulator.startOnline(server);
        menu = BubbleCanvas.snapMenu;
        Emulator.logIn(server, "amy", "pw");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    // Quick match: the two are paired and get ready; boards cross; the other player's attack overflows the local
    // board, so the round goes to the other player on both sides. The next round waits for the other player's
    // ready, and goes to the local player when the other board overflows; in the third the other player quits: the
    // local player wins the match, gets the reward and uploads it.
    @Test
    public void quickMatchRoundsPlayedToTheirResults() throws Exception {
        Player bob = new Player("bob");
        Thread pairing = new Thread(() -> bob.send("c=6&1=Random&8=40"));
        pairing.start();
        Emulator.choose(1);
        bob.expect(10);
        bob.packet(10, 0);
        assertTrue(Emulator.waitFor(() -> canvas.screenState == 9 && canvas.gameType == 3, 15000));
        pairing.join();
        assertEquals(PuzzleGame.cellCount + 1, bob.expect(6).length);
        int[] board = new int[PuzzleGame.cellCount + 1];
        board[0] = 6;
        board[1] = 3;
        bob.packet(board);
        assertTrue(Emulator.waitFor(() -> BubbleCanvas.cpuGridSnapshot[0] == 3, 15000));

        bob.packet(7, 40, 40);
        assertTrue(Emulator.waitFor(() -> canvas.gameState == 2 && canvas.playerBoard.history.size() >= 80, 15000));
        for (int i = 0; i < 100 && canvas.gameState == 2; i++) {
            Emulator.key(53);
            Thread.sleep(100);
        }
        bob.expect(121);
        assertTrue(Emulator.waitFor(() -> shows(160) && menu.currentList.getItemCount() == 3, 15000));
        assertEquals(1, BubbleCanvas.gameData.losses);

        Emulator.key(53); // Continue
        bob.expect(10);
        Thread.sleep(1000);
        assertTrue(menu.visible); // still waiting for the other player's ready
        bob.packet(10, 0);
        assertTrue(Emulator.waitFor(() -> !menu.visible && canvas.gameState == 2, 15000));
        bob.packet(121);
        assertTrue(Emulator.waitFor(() -> shows(159), 15000));
        assertEquals(1, BubbleCanvas.gameData.wins);

        Emulator.key(53);
        bob.expect(10);
        bob.packet(10, 0);
        assertTrue(Emulator.waitFor(() -> !menu.visible && canvas.gameState == 2, 15000));
        int points = PlayerProfile.shared.points;
        bob.packet(3, 0);
        assertTrue(Emulator.waitFor(() -> shows(123), 15000));
        int reward = PlayerProfile.shared.points - points;
        assertTrue(reward > 0);
        Emulator.key(53);
        assertTrue(Emulator.waitFor(() -> menu.currentList == menu.onlineMenu && !SpBe.session.isWorking(), 15000));
        assertTrue(bob.send("c=314&2=MP_RANK&3=" + PlayerProfile.shared.name).contains("MP_RANK|1|" + reward + "|"));
    }

    // A challenge from the room's players tab sends the room's rules and starts the match; quitting it from the
    // online in-game menu (right soft key) reaches the other player, and the menus forget the room it left.
    @Test
    public void roomChallengeQuitSeenByTheOther() throws Exception {
        Player cy = new Player("cy");
        Emulator.choose(2); // game rooms
        assertTrue(Emulator.waitFor(() -> menu.menuId == 0 && Localization.getText(96).equals(menu.currentList.title), 15000));
        Emulator.choose(3); // a lobby
        assertTrue(Emulator.waitFor(() -> menu.menuId == 0 && menu.currentList.getItemCount() > 1
                && Localization.getText(97).equals(menu.currentList.getItemAt(1).label), 15000));
        Emulator.choose(1); // create room
        assertTrue(Emulator.waitFor(() -> menu.roomScreen != null && menu.currentList == menu.roomScreen, 15000));
        RoomScreen room = menu.roomScreen;
        cy.send("c=109&1=" + SnapClient.lobbyId);
        cy.send("c=117&1=" + SnapClient.gameRoomId);
        assertTrue(Emulator.waitFor(() -> room.playerList.getItem(cy.id) != null, 15000));
        Emulator.key(-4); // players tab
        Emulator.key(-2);
        assertTrue(room.playerList.getSelectedProfile() == room.playerList.getItem(cy.id));
        Emulator.key(53);
        byte[] info = cy.expect(20);
        assertArrayEquals(room.getRules(), Arrays.copyOfRange(info, 1, 6));
        cy.packet(21);
        cy.expect(10);
        cy.packet(10, 0);
        assertTrue(Emulator.waitFor(() -> canvas.screenState == 9 && canvas.gameState == 2, 15000));
        assertEquals("cy", BubbleCanvas.gameData.opponent.userName);

        Emulator.key(-7); // the online in-game menu
        assertTrue(Emulator.waitFor(() -> menu.visible, 5000));
        Emulator.choose(2); // quit
        assertArrayEquals(new byte[] {3, 0}, cy.expect(3));
        assertTrue(Emulator.waitFor(() -> menu.currentList == menu.onlineMenu && !SpBe.session.isWorking(), 15000));
        assertTrue(menu.roomScreen == null); // the room was left with the match
    }

    private static boolean shows(int text) {
        return menu.visible && menu.currentList == SnapMenu.matchScreen
                && Localization.getText(text).equals(menu.currentList.getItemAt(0).label);
    }

    //-------------------------------------------------------------------------

    /** The second player: a session on the stand-in's HTTP connector. */
    private static final class Player {
        final String id;
        final String session;
        Player(String name) throws Exception {
            server.post("c=202&k=0&1=" + name + "&2=pw");
            String[] login = server.post("c=1&k=0&1=" + name + "&2=pw").split("\n")[1].split("\\|");
            session = login[0];
            id = login[3];
        }

        String send(String request) {
            try {
                return server.post(request.replaceFirst("&", "&s=" + session + "&k=0&"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        void packet(int... data) {
            byte[] b = new byte[data.length];
            for (int i = 0; i < data.length; i++) {
                b[i] = (byte) data[i];
            }
            send("c=132&1=" + URLEncoder.encode(Base64.getEncoder().encodeToString(b), StandardCharsets.UTF_8)
                    + "&2=" + PlayerProfile.shared.name);
        }

        /** Polls until a game packet of this type comes from the MIDlet's player; returns its bytes. */
        byte[] expect(int type) {
            long end = System.currentTimeMillis() + 30000;
            while (System.currentTimeMillis() < end) {
                for (String line : send("c=3&1=1&2=-1&3=-1").split("\n")) {
                    String[] f = line.split("\\|");
                    if (f.length == 3 && f[0].equals("117") && f[1].equals(PlayerProfile.shared.name)) {
                        byte[] b = Base64.getDecoder().decode(f[2]);
                        if (b[0] == (byte) type) {
                            return b;
                        }
                    }
                }
            }
            throw new AssertionError("no packet " + type);
        }
    }
}
