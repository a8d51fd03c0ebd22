/*
 * Starts the game as a MIDlet. On the first startApp it reads the connection settings from the
 * application descriptor and builds the online session only when those settings are complete; it
 * then creates the canvas and makes it current. Later startApp calls only make the existing canvas
 * current again. The static canvas and session are shared with the rest of the program, and
 * destroyApp asks a running session to stop through its stopped flag.
 */
package com.gamelion.puzzlebobble;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.BubbleCanvas;
import unnamed.Settings;
import unnamed.SnapClient;

/**
 * The MIDlet: reads its settings from the JAD, creates the game canvas and the online session,
 * and makes the canvas current.
 */
public class SpBe extends MIDlet {

    public static BubbleCanvas canvas;
    public static SnapClient session;

    /**
     * True only when host, port and SKU are all non-empty and the protocol is exactly http or tcp;
     * while false, session stays null.
     */
    public static boolean configValid;
    public static String webUrl;
    public static String wapUrl;
    public static String helpEmail;

    private static SpBe instance;

    public SpBe() {
        instance = this;
    }

    public static SpBe getInstance() {
        return instance;
    }

    public static String getVersion() {
        return instance.getAppProperty("MIDlet-Version");
    }

    /**
     * A missing property reads as an empty string, so startApp's length checks treat absent and
     * blank values alike.
     */
    private String property(String key) {
        String value = getAppProperty(key);
        return value == null ? "" : value.trim();
    }

    protected void startApp() {
        // The null check means settings are read and objects built only once, however often the
        // platform calls startApp.
        if (canvas == null) {
            String host = property("SNAP-Mobile-Host");
            String port = property("SNAP-Mobile-Port");
            String protocol = property("SNAP-Mobile-Protocol");
            String sku = property("SNAP-Mobile-SKU");
            configValid = host.length() > 0 && port.length() > 0 && sku.length() > 0
                && (protocol.equals("http") || protocol.equals("tcp"));
            webUrl = property("Web-URL");
            wapUrl = property("WAP-URL");
            helpEmail = property("Help-Email");
            if (configValid) {
                String connectors = property("SNAP-Mobile-Connectors");
                // An empty connector list is not stored, so Settings keeps whatever it already
                // held for that key.
                if (connectors.length() > 0) {
                    Settings.getInstance().put("SNAP-Mobile-Connectors", connectors);
                }
                // The session is built only with a valid configuration, so every later user of
                // session must allow for null.
                session = new SnapClient(host, protocol, port, 0, sku);
            }
            canvas = new BubbleCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // session is null when the configuration was invalid.
        if (session != null) {
            session.stopped = true; // ends the session's thread
        }
    }

    public void exit() {
        // destroyApp runs first, so the session is flagged to stop before the MIDlet reports
        // itself destroyed.
        destroyApp(true);
        notifyDestroyed();
    }
}
