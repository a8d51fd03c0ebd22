package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Properties;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The online layer: SnapClient made as the MIDlet makes it (JAD values; the MIDlet runs for lcdui) against the stand-in server
 * (stubs/SnapStandIn.java, started here on free ports) on both connectors, and the wire rules
 * (reply grammar, resend with the same R) the jobs rest on. Protocol: /tmp/coord/protocol.md.
 */
public class NetTest {

    static final Properties jad = new Properties();
    static StandIn standIn;

    @BeforeClass
    public static void startStandIn() throws Exception {
        try (InputStream in = new FileInputStream(Emulator.JAD)) {
            jad.load(in);
        }
        standIn = StandIn.start(0);
        Emulator.start(); // lcdui for the buddy list that login fills
    }

    @AfterClass
    public static void stopStandIn() throws Exception {
        standIn.stop();
    }

    /** new SnapClient as SpBe makes it, connected. */
    static SnapClient connect(String protocol, String port) throws Exception {
        SnapClient client = new SnapClient(jad.getProperty("SNAP-Mobile-Host"), protocol, port, 0,
                jad.getProperty("SNAP-Mobile-SKU"));
        client.connect();
        finish(client);
        assertNotNull(client.connection);
        return client;
    }

    static void finish(SnapClient client) throws Exception {
        assertTrue(Emulator.waitFor(() -> client.state == 0, 60000));
    }

    /** Creates an account (request 202) and logs it in (request 1). */
    static void createAccount(SnapClient client) throws Exception {
        PlayerProfile.savedName = "net" + System.nanoTime() % 100000000;
        PlayerProfile.savedEmail = "secret";
        PlayerProfile.shared.name = null;
        SnapClient.buddyList = null;
        client.createAccount();
        finish(client);
    }

    @Test
    public void logsInOverTcp() throws Exception {
        SnapClient client = connect(jad.getProperty("SNAP-Mobile-Protocol"), "" + standIn.tcpPort);
        createAccount(client);
        assertNotNull(PlayerProfile.shared.name); // the snapUserID of the reply
        assertNotNull(SnapClient.buddyList); // the reply's buddy rows
        assertNotNull(client.connection);
    }

    @Test
    public void logsInOverHttp() throws Exception {
        SnapClient client = connect("http", "" + standIn.httpPort);
        createAccount(client);
        assertNotNull(PlayerProfile.shared.name);
        assertNotNull(SnapClient.buddyList);
        assertNotNull(client.connection);
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServersError() throws Exception {
        SnapClient client = connect(jad.getProperty("SNAP-Mobile-Protocol"), "" + standIn.tcpPort);
        createAccount(client);
        client.login(0, new Object[] {PlayerProfile.savedName, "wrong"});
        finish(client);
        assertEquals(401, client.errorCode);
        assertEquals("Wrong password", client.errorMessage);
        assertNull(client.connection);
    }

    /** Another player, on a bare SnapMobileClient (no poll): its user ID. */
    static String login(SnapMobileClient other, String name) {
        other.sendRegistration(name, "pw", null, null, null, null, null, null, "1");
        return other.login(name, "pw", 29555, "").getString("snapUserID");
    }

    @Test
    public void plainMessageWhileAwaitingAChallengeAnswerIsNoError() throws Exception {
        SnapClient client = connect("http", "" + standIn.httpPort);
        createAccount(client);
        String me = PlayerProfile.shared.name;
        SnapMobileClient buddy = new SnapMobileClient("localhost", standIn.httpPort, "http", 0, true);
        client.challengeBuddy(login(buddy, me + "c"), new byte[] {3, 1, 0, 2, 1}); // IM chall$, then awaits the answer
        finish(client);
        buddy.sendCallbackAck(me, "hi");
        buddy.sendCallbackAck(me, "chatRej$");
        assertTrue(Emulator.waitFor(() -> client.chatRejected, 15000));
        assertTrue(client.errorCode != 988); // 988: the poll thread failed on an event
    }

    @Test
    public void acceptedBuddyRequestJoinsTheBuddyList() throws Exception {
        SnapClient client = connect("http", "" + standIn.httpPort);
        createAccount(client);
        String me = PlayerProfile.shared.name;
        SnapMobileClient buddy = new SnapMobileClient("localhost", standIn.httpPort, "http", 0, true);
        String buddyId = login(buddy, me + "a");
        client.sendBuddyRequest(buddyId); // 306, then awaits the answer (event 309)
        finish(client);
        buddy.sendGetItem(me); // accept
        assertTrue(Emulator.waitFor(() -> SnapClient.buddyList.getItem(buddyId) != null, 15000));
    }

    @Test
    public void chatRejectionWakesTheWaitingGameStart() throws Exception {
        SnapClient client = connect("http", "" + standIn.httpPort);
        createAccount(client);
        String me = PlayerProfile.shared.name;
        SnapMobileClient buddy = new SnapMobileClient("localhost", standIn.httpPort, "http", 0, true);
        String buddyId = login(buddy, me + "b");
        client.requestBuddyChat(buddyId); // IM chatReq$, then game start 5, which the server holds up to 60 s
        Thread.sleep(2000);
        buddy.sendCallbackAck(me, "chatRej$");
        assertTrue(Emulator.waitFor(() -> client.state == 0, 15000));
        assertTrue(client.chatRejected);
    }

    @Test
    public void joinerReadsTheHostsRoomRules() throws Exception {
        SnapClient host = connect("http", "" + standIn.httpPort);
        createAccount(host);
        SnapClient guest = connect("http", "" + standIn.httpPort);
        createAccount(guest);
        SnapClient.lobbyId = ((Element) host.connection.sendCancelPending().getVector("lobbyList").lastElement()).getString("id");
        host.joinLobby();
        finish(host);
        host.createGameRoom("rules", new byte[] {3, 1, 0, 2, 1}); // room attribute ARENAA
        finish(host);
        guest.joinLobby();
        finish(guest);
        guest.joinGameRoom(); // the room the host made (SnapClient.gameRoomId)
        finish(guest);
        assertEquals("31021", new String(SnapClient.getSettings()));
    }

    /** Nothing listens on the port: connect ends (request 0 goes unexamined), login fails and disconnects. */
    @Test
    public void unreachableServerFailsTheLogin() throws Exception {
        Settings.getInstance().put("rtry", "15"); // the retry window (90 s), shortened
        try {
            SnapClient client = connect(jad.getProperty("SNAP-Mobile-Protocol"), "" + StandIn.freePort());
            client.login(0, new Object[] {"nobody", "pw"});
            finish(client);
            assertTrue(client.errorMessage, client.errorCode >= 997); // 999 (window expired), or the last try's own 997/998
            assertNull(client.connection);
        } finally {
            Settings.getInstance().put("rtry", "90");
            TaskScheduler.activeConnector = -1; // tcp fell back to http: the index is shared with the http-only clients
        }
    }

    /** The stand-in dies under a logged-in tcp session: the reader's failure reaches the session as 998. */
    @Test
    public void deadSocketReachesTheSession() throws Exception {
        StandIn server = StandIn.start(StandIn.freePort(), 0, 0);
        try {
            SnapClient client = connect(jad.getProperty("SNAP-Mobile-Protocol"), "" + server.tcpPort);
            createAccount(client);
            assertNotNull(PlayerProfile.shared.name);
            server.stop();
            assertTrue(Emulator.waitFor(() -> client.errorCode == 998, 10000));
            client.disconnect();
        } finally {
            server.stop();
        }
    }

    static String base64(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    @Test
    public void replyListsAndBase64FieldsAreRead() throws Exception {
        Element reply = ResponseParser.parseResponse(1, 0, "200 OK\nW|I|S|1001\n1002|bob|x\n1003|carol|y\n\n7|"
                + base64("h\u00e9 | there".getBytes("UTF-8")) + "\n");
        assertEquals("1001", reply.getString("snapUserID"));
        Vector buddies = reply.getVector("buddyList");
        assertEquals(2, buddies.size());
        assertEquals("carol", ((Element) buddies.elementAt(1)).getString("name"));
        Element message = (Element) reply.getVector("messageList").elementAt(0);
        assertEquals(7, message.getInt("id"));
        assertEquals("h\u00e9 | there", message.getString("message"));
    }

    @Test
    public void pollReplyIsOneEventPerLine() throws Exception {
        byte[] packet = {6, 0, -1, 127, 9};
        Element reply = ResponseParser.parseResponse(3, 0, "200 OK\n112|1002|" + base64("hi".getBytes("UTF-8"))
                + "\n117|1002|" + base64(packet) + "\n107|1002|1002\n");
        Vector events = reply.getVector("callbacks");
        assertEquals(3, events.size());
        assertEquals("hi", ((Element) events.elementAt(0)).getString("message"));
        assertArrayEquals(packet, ((Element) events.elementAt(1)).getBytes("gameData"));
        assertEquals(107, ((Element) events.elementAt(2)).getInt("id"));
    }

    @Test
    public void retriedRequestKeepsItsRId() throws Exception {
        Vector bodies = new Vector();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            StringBuilder body = new StringBuilder();
            for (int c; (c = in.read()) >= 0;) {
                body.append((char) c);
            }
            bodies.addElement(body.toString());
            byte[] reply = "200 OK\n".getBytes("UTF-8");
            if (bodies.size() == 1) {
                exchange.sendResponseHeaders(500, -1); // the first try fails: the client resends
            } else {
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
            }
            exchange.close();
        });
        server.start();
        try {
            new SnapMobileClient("localhost", server.getAddress().getPort(), "http", 0, true); // sends request 0
            assertEquals(2, bodies.size());
            assertTrue(((String) bodies.elementAt(0)).startsWith("R="));
            assertEquals(bodies.elementAt(0), bodies.elementAt(1));
        } finally {
            server.stop(0);
        }
    }
}
