package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Buddies, messages, challenges and rankings (SnapMenu on SnapClient) against the stand-in server, started here on
 * free ports, with the MIDlet logged in as "ann"; the other players speak the stand-in's HTTP connector directly.
 * The challenge runs last: it leaves the MIDlet in a match.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BuddyTest {

    private static StandIn server;
    private static SnapMenu menu;

    @BeforeClass
    public static void start() throws Exception {
        server = StandIn.start(40000);
        Emulator.startOnline(server);
        menu = BubbleCanvas.snapMenu;
        BubbleCanvas.gameData.totalScores[1] = 4321; // an offline score not yet uploaded: login uploads it
        Emulator.logIn(server, "ann", "pw");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    // Found by name, asked and accepted: the answer is shown, and the buddy list shows the buddy's presence as it
    // changes; removed, the buddy is told, and the emptied list still leads back.
    @Test
    public void buddyRequestAcceptedShowsPresenceThenRemoved() throws Exception {
        String[] bob = player("bob");
        Emulator.choose(4); // find a player
        ((InputField) menu.currentList.getItemAt(1)).setText("bo");
        Emulator.choose(2);
        assertTrue(Emulator.waitFor(() -> menu.currentList.getItemCount() == 2
                && "bob".equals(menu.currentList.getItemAt(1).label), 15000));
        Emulator.choose(1); // ask bob
        assertTrue(poll(bob, "308|" + PlayerProfile.shared.name + "|ann"));
        server.post("c=307&s=" + bob[0] + "&k=0&1=" + PlayerProfile.shared.name);
        assertTrue(Emulator.waitFor(() -> menu.currentList.getItemAt(1).label.indexOf("bob") >= 0, 15000));
        Emulator.key(-7);
        Emulator.choose(3); // buddies
        assertTrue(menu.currentList == SnapClient.buddyList);
        assertTrue(Emulator.waitFor(() -> SnapClient.buddyList.getItem(bob[3]) != null
                && SnapClient.buddyList.getItem(bob[3]).status == 0, 15000));
        server.post("c=305&s=" + bob[0] + "&k=0&1=2&2=SM2.0.1%2C"); // away
        assertTrue(Emulator.waitFor(() -> SnapClient.buddyList.getItem(bob[3]).status == 1, 15000));
        select(bob[3]);
        Emulator.key(-6); // options
        Emulator.choose(menu.currentList.getItemCount() - 1); // remove
        assertTrue(poll(bob, "310|" + PlayerProfile.shared.name));
        assertTrue(menu.currentList == SnapClient.buddyList && SnapClient.buddyList.getItem(bob[3]) == null);
        Emulator.key(-7);
        assertTrue(menu.currentList == menu.onlineMenu);
    }

    // A buddy's chat invitation, accepted, joins their two-player room; leaving it leads to the buddy list, where the
    // buddy is selected and invited back: the buddy joins the player's room, where the buddy's lines show under the
    // buddy's name; leaving it tells the buddy and makes the player available (notifications shown) again. Invited
    // again, the buddy declines, and the player reads that the chat was declined.
    @Test
    public void buddyChatInvitedJoinedLeftThenDeclined() throws Exception {
        String[] eve = newBuddy("eve");
        String ann = PlayerProfile.shared.name;
        server.post("c=303&s=" + eve[0] + "&k=0&1=" + ann + "&2=chatReq%24" + eve[3]);
        assertTrue(Emulator.waitFor(() -> menu.dialog != null, 15000));
        Thread host = postMeanwhile("c=5&s=" + eve[0] + "&k=0&1=Challenge&5=" + eve[3] + "&11=1&12=30");
        Emulator.key(42);
        host.join(30000);
        ready(eve);
        assertTrue(Emulator.waitFor(() -> menu.roomScreen != null && menu.currentList == menu.roomScreen, 15000));
        Emulator.key(-7);
        assertTrue(poll(eve, "chatEnd$"));
        assertTrue(Emulator.waitFor(() -> menu.currentList == SnapClient.buddyList, 15000));
        select(eve[3]);
        Emulator.key(-6); // options
        Emulator.choose(2); // invite to chat
        assertTrue(poll(eve, "chatReq$" + ann));
        server.post("c=5&s=" + eve[0] + "&k=0&1=Challenge&5=" + ann + "&11=0&12=30");
        ready(eve);
        assertTrue(Emulator.waitFor(() -> menu.roomScreen != null && menu.currentList == menu.roomScreen, 15000));
        assertEquals(1, PlayerProfile.shared.status); // busy
        server.post("c=121&s=" + eve[0] + "&k=0&1=ok");
        assertTrue(Emulator.waitFor(() -> menu.roomScreen.chatLog.label.indexOf("eve") >= 0
                && menu.roomScreen.chatLog.label.indexOf("ok") >= 0, 15000));
        Emulator.key(-2);
        Emulator.key(-7);
        assertTrue(poll(eve, "chatEnd$"));
        assertTrue(Emulator.waitFor(() -> menu.currentList == SnapClient.buddyList && PlayerProfile.shared.status == 0
                && menu.notificationIcon, 15000));
        select(eve[3]);
        Emulator.key(-6);
        Emulator.choose(2);
        assertTrue(poll(eve, "chatReq$" + ann));
        server.post("c=303&s=" + eve[0] + "&k=0&1=" + ann + "&2=chatRej%24");
        // told at once, or when the invitation's wait (60 s) ends if the refusal came before it reached the server
        assertTrue(Emulator.waitFor(() -> menu.currentList.getItemCount() > 1
                && Localization.getText(137).equals(menu.currentList.getItemAt(1).label), 25000));
        Emulator.key(-7);
        assertTrue(menu.currentList == SnapClient.buddyList);
        Emulator.key(-7);
        assertTrue(menu.currentList == menu.onlineMenu);
    }

    // A challenge sent to a buddy carries the player's rules; the buddy's refusal, after a plain message, is shown to
    // the challenger.
    @Test
    public void challengeSentThenRefused() throws Exception {
        String[] fay = newBuddyOptions("fay");
        String ann = PlayerProfile.shared.name;
        Emulator.choose(3); // challenge: the rules
        Emulator.choose(5);
        assertTrue(poll(fay, "chall$" + ann + ",3,"));
        server.post("c=303&s=" + fay[0] + "&k=0&1=" + ann + "&2=wait");
        server.post("c=303&s=" + fay[0] + "&k=0&1=" + ann + "&2=challRej%24");
        assertTrue(Emulator.waitFor(() -> Localization.getText(336).equals(menu.currentList.getItemAt(1).label), 15000));
        Emulator.key(-7);
        assertTrue(menu.currentList == SnapClient.buddyList);
        Emulator.key(-7);
    }

    // A message from another player is shown with its sender.
    @Test
    public void messageReceived() throws Exception {
        String[] cid = player("cid");
        server.post("c=303&s=" + cid[0] + "&k=0&1=" + PlayerProfile.shared.name + "&2=hello%20ann");
        assertTrue(Emulator.waitFor(() -> "cid".equals(menu.currentList.getItemAt(0).label)
                && menu.currentList.getItemAt(1).label.indexOf("hello ann") >= 0, 15000));
        Emulator.key(-7);
        assertTrue(menu.currentList == menu.onlineMenu);
    }

    // The single-player rankings list the score that login uploaded.
    @Test
    public void rankingsListTheUploadedScore() throws Exception {
        Emulator.choose(5);
        Emulator.choose(2); // single player, top 10
        assertTrue(Emulator.waitFor(() -> menu.currentList instanceof CarouselMenu, 15000));
        ScrollMenu totalScore = ((CarouselMenu) menu.currentList).menus[1];
        assertEquals("1. ann 4321", totalScore.getItemAt(1).label);
        Emulator.key(-7);
        Emulator.key(-7);
        assertTrue(menu.currentList == menu.onlineMenu);
    }

    // A buddy's challenge, accepted with '*' on the notification, starts the match.
    @Test
    public void zChallengeAcceptedStartsTheMatch() throws Exception {
        String[] dan = player("dan");
        String ann = PlayerProfile.shared.name;
        server.post("c=303&s=" + dan[0] + "&k=0&1=" + ann + "&2=chall%24" + dan[3] + "%2C5%2C1%2C0%2C0%2C0");
        assertTrue(Emulator.waitFor(() -> menu.dialog != null, 15000));
        Thread leader = postMeanwhile("c=5&s=" + dan[0] + "&k=0&1=Challenge&5=" + dan[3] + "&11=1&12=30");
        Emulator.key(42);
        assertTrue(poll(dan, "challAcc"));
        leader.join(30000);
        ready(dan);
        assertTrue(Emulator.waitFor(() -> BubbleCanvas.gameData.opponent != null
                && dan[3].equals(BubbleCanvas.gameData.opponent.name), 15000));
        assertEquals(2, GameData.getPlayerMode()); // a challenge
    }

    //-------------------------------------------------------------------------

    /** Creates and logs in another player over HTTP: {session, , , userID}. */
    private static String[] player(String name) throws Exception {
        server.post("c=202&k=0&1=" + name + "&2=pw");
        return server.post("c=1&k=0&1=" + name + "&2=pw").split("\n")[1].split("\\|");
    }

    /**
     * Creates another player, who asks to be a buddy of the MIDlet's player; '*' accepts, and the buddy shows as
     * available. Returns the player as player does.
     */
    private static String[] newBuddy(String name) throws Exception {
        String[] buddy = player(name);
        server.post("c=306&s=" + buddy[0] + "&k=0&1=" + PlayerProfile.shared.name + "&2=");
        assertTrue(Emulator.waitFor(() -> menu.dialog != null, 15000));
        Emulator.key(42);
        assertTrue(Emulator.waitFor(() -> SnapClient.buddyList.getItem(buddy[3]) != null
                && SnapClient.buddyList.getItem(buddy[3]).status == 0, 15000));
        return buddy;
    }

    /** A new buddy (newBuddy), whose options are opened from the buddy list. */
    private static String[] newBuddyOptions(String name) throws Exception {
        String[] buddy = newBuddy(name);
        Emulator.choose(3);
        select(buddy[3]);
        Emulator.key(-6);
        return buddy;
    }

    /** The player's ready packet (10) to the MIDlet's player, in the two-player room or match they share. */
    private static void ready(String[] player) throws Exception {
        server.post("c=132&s=" + player[0] + "&k=0&1=" + Base64.getEncoder().encodeToString(new byte[] {10, 0})
                + "&2=" + PlayerProfile.shared.name);
    }

    /** Posts the request on a thread of its own (one that waits for the MIDlet's answer), started here. */
    private static Thread postMeanwhile(String request) {
        Thread thread = new Thread(() -> {
            try {
                server.post(request);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        thread.start();
        return thread;
    }

    /** Polls the player's events until one holds text. */
    private static boolean poll(String[] player, String text) throws Exception {
        for (int i = 0; i < 5; i++) {
            String events = server.post("c=3&s=" + player[0] + "&k=0&1=1&2=-1&3=-1");
            for (String line : events.split("\n")) {
                String[] f = line.split("\\|");
                if (line.contains(text) || f.length > 3 && f[0].equals("306")
                        && new String(Base64.getDecoder().decode(f[4]), StandardCharsets.UTF_8).contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Selects the buddy on the buddy list. */
    private static void select(String id) {
        BuddyList list = SnapClient.buddyList;
        list.selectedIndex = list.activeIndex = list.itemList.indexOf(list.getItem(id));
    }
}
