package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Test helper: starts the stand-in server of stubs/ and talks to its HTTP connector. */
final class StandIn {

    private static int requestId = 1; // the R of the next request, shared by all stand-ins of the test JVM

    final int tcpPort;
    final int httpPort;
    private final int readTimeout;
    private final Process process;

    private StandIn(int tcpPort, int httpPort, int readTimeout) throws Exception {
        this.tcpPort = tcpPort;
        this.httpPort = httpPort;
        this.readTimeout = readTimeout;
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SnapStandIn.java",
                "" + tcpPort, "" + httpPort).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        boolean up = Emulator.waitFor(() -> (tcpPort == 0 || listening(tcpPort))
                && (httpPort == 0 || listening(httpPort)), 30000);
        if (!up) {
            process.destroy();
        }
        assertTrue(up);
    }

    /**
     * Starts the stand-in on the ports (0 leaves that connector out) and waits until they listen; post waits
     * readTimeout ms for a reply (0: no limit).
     */
    static StandIn start(int tcpPort, int httpPort, int readTimeout) throws Exception {
        return new StandIn(tcpPort, httpPort, readTimeout);
    }

    /** Starts the stand-in on two free ports. */
    static StandIn start(int readTimeout) throws Exception {
        return new StandIn(freePort(), freePort(), readTimeout);
    }

    /** Ends the stand-in and waits until it has ended. */
    void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }

    /** One request on the stand-in's HTTP connector; returns the reply text. */
    String post(String request) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + httpPort + "/").openConnection();
        c.setDoOutput(true);
        c.setReadTimeout(readTimeout);
        int id;
        synchronized (StandIn.class) {
            id = requestId++;
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(("R=" + id + "&" + request).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static boolean listening(int port) {
        try (Socket s = new Socket("localhost", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
