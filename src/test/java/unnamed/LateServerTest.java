package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A tcp game whose login found no server reaches the server, once it runs, without a restart: the JAD's connector
 * list gives tcp's http fallback the stand-in's http port. In a JVM of its own, as the game then stays on http.
 */
public class LateServerTest {

    @Test(timeout = 200000)
    public void loginAfterAFailedOneReachesTheServer() throws Exception {
        StandIn server = StandIn.start(0);
        Emulator.startOnline(server);
        server.stop();
        SnapMenu menu = BubbleCanvas.snapMenu;
        Settings.getInstance().put("rtry", "21");
        ScrollMenu login = Emulator.sendLogIn("kim", "pw");
        assertTrue(Emulator.waitFor(() -> Localization.getText(98).equals(menu.currentList.title), 90000));
        Emulator.key(-7);
        assertTrue(menu.currentList == login);
        server = StandIn.start(server.tcpPort, server.httpPort, 0);
        try {
            server.post("c=202&k=0&1=kim&2=pw");
            Emulator.choose(6);
            assertTrue(Emulator.waitFor(() -> menu.currentList == menu.onlineMenu, 30000));
        } finally {
            server.stop();
        }
    }
}
