package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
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
        // lcdui for the buddy list that login fills; the clients here choose their connector by protocol and port
        Emulator.start(Emulator.jadWithout("SNAP-Mobile-Connectors"));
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
        PlayerProfile.savedPassword = "secret";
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

    /** A session disconnected and logged in again on the same client polls again: a buddy's message arrives. */
    @Test
    public void sessionPollsAgainAfterDisconnectAndLogin() throws Exception {
        SnapClient client = connect("http", "" + standIn.httpPort);
        createAccount(client);
        String me = PlayerProfile.shared.name;
        SnapMobileClient session = client.connection;
        client.disconnect(); // leaves the session and disconnects it
        Thread.sleep(1000); // the cancelled poll has ended
        session.login(PlayerProfile.savedName, PlayerProfile.savedPassword, 29555, "");
        client.connection = session;
        session.addListener(client);
        SnapMobileClient buddy = new SnapMobileClient("localhost", standIn.httpPort, "http", 0, true);
        login(buddy, me + "r");
        buddy.sendCallbackAck(me, "chatRej$");
        assertTrue(Emulator.waitFor(() -> client.chatRejected, 15000));
    }

    /** An http request whose caller waits: closeConnection() does not wait for the slow server, and the failure wakes the caller. */
    @Test
    public void failedHttpRequestWakesItsWaiterAndCloseDoesNotWait() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
            }
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        Settings.getInstance().put("SNAP-Mobile-Host", "localhost");
        try {
            HttpRequestTask task = new HttpRequestTask((HttpTask) Transport.create(r -> { }, "http",
                    "" + server.getAddress().getPort()));
            Response request = new Response(this, new byte[0]);
            task.submit(request, true);
            synchronized (request) {
                task.start();
                Thread.sleep(1000); // the request waits for the server
                long start = System.currentTimeMillis();
                task.closeConnection();
                assertTrue(System.currentTimeMillis() - start < 1500);
                request.wait(5000);
                assertTrue(System.currentTimeMillis() - start < 4500);
            }
            assertEquals(998, request.errorCode);
        } finally {
            server.stop(0);
        }
    }

    /** A tcp send that cannot connect is reported failed once (997), and is not sent on the next connection. */
    @Test
    public void failedTcpSendIsNotSentAgainLater() throws Exception {
        Vector handled = new Vector();
        int port = StandIn.freePort();
        Settings.getInstance().put("SNAP-Mobile-Host", "localhost");
        Transport tcp = Transport.create(handled::addElement, "tcp", "" + port);
        Response first = new Response(this, "c=0&k=0".getBytes());
        tcp.send(first); // nothing listens: three attempts fail
        assertEquals(997, first.errorCode);
        StandIn server = StandIn.start(port, 0, 0);
        try {
            Response second = new Response(this, "c=0&k=0".getBytes());
            tcp.send(second);
            assertTrue(Emulator.waitFor(() -> handled.contains(second), 5000));
            Thread.sleep(1000);
            assertEquals(1, handled.indexOf(second)); // first (its failure), then second alone
            assertEquals(2, handled.size());
        } finally {
            tcp.disconnect();
            server.stop();
        }
    }

    /** The server acknowledges the hello, then stops reading while a big request is written: disconnect ends. */
    @Test
    public void disconnectEndsAWriteThePeerDoesNotRead() throws Exception {
        Socket[] peer = new Socket[1];
        try (ServerSocket server = new ServerSocket(0)) {
            new Thread(() -> {
                try {
                    peer[0] = server.accept();
                    Packet hello = new Packet();
                    hello.read(new DataInputStream(peer[0].getInputStream()));
                    new Packet(hello.channel, 0, new byte[0]).write(new DataOutputStream(peer[0].getOutputStream()));
                } catch (Exception e) {
                }
            }).start();
            Settings.getInstance().put("SNAP-Mobile-Host", "localhost");
            Transport tcp = Transport.create(r -> { }, "tcp", "" + server.getLocalPort());
            tcp.send(new Response(this, new byte[16 << 20]));
            Thread.sleep(1000); // the sender is stuck in its write
            Thread stop = new Thread(tcp::disconnect);
            stop.start();
            stop.join(5000);
            assertFalse(stop.isAlive());
        } finally {
            if (peer[0] != null) {
                peer[0].close();
            }
        }
    }

    /** SNAP-Mobile-Connectors with four entries works; one with a malformed port makes the client throw. */
    @Test(timeout = 200000)
    public void connectorSettingOfFourEntriesOrAMalformedOne() throws Exception {
        String http = "http:" + standIn.httpPort;
        try {
            Settings.getInstance().put("SNAP-Mobile-Connectors", http + "," + http + "," + http + "," + http);
            SnapMobileClient four = new SnapMobileClient("localhost", standIn.httpPort, "http", 0, true);
            assertNotNull(login(four, "four" + System.nanoTime() % 100000000));
            Settings.getInstance().put("SNAP-Mobile-Connectors", "http:port");
            try {
                new SnapMobileClient("localhost", standIn.httpPort, "http", 0, true);
                fail("a malformed connector setting was dropped");
            } catch (RuntimeException e) {
            }
        } finally {
            Field values = Settings.class.getDeclaredField("values");
            values.setAccessible(true);
            ((Hashtable) values.get(Settings.getInstance())).remove("SNAP-Mobile-Connectors");
        }
    }

    /** The retry window ends while a connector is still being chosen: the request fails with 999 all the same. */
    @Test
    public void retryWindowEndingWhileAConnectorIsChosenFailsTheRequest() throws Exception {
        Vector handled = new Vector();
        int timers = timerThreads();
        TaskScheduler scheduler = new TaskScheduler(handled::addElement);
        scheduler.connectors = new Transport[] {new Transport() {
            public boolean offer(Response response) {
                try {
                    Thread.sleep(5000); // a slow connector that then refuses
                } catch (InterruptedException e) {
                }
                return false;
            }

            public void send(Response response) {
            }

            public void disconnect() {
            }
        }};
        TaskScheduler.activeConnector = -1;
        Settings.getInstance().put("rtry", "1");
        try {
            scheduler.submit(new Response(this, new byte[0]));
            assertTrue(Emulator.waitFor(() -> !handled.isEmpty(), 1500));
            assertEquals(999, ((Response) handled.elementAt(0)).errorCode);
            assertTrue(timerThreads() <= timers + 1); // the scheduler's timer; its retry tasks start none
        } finally {
            Settings.getInstance().put("rtry", "90");
        }
    }

    static int timerThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-")) {
                count++;
            }
        }
        return count;
    }
}
