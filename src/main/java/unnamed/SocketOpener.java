package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * Opens socket://host:port on its own thread, so SocketConnector can give up after its time-out.
 * The result goes in connection or error; a connection that comes after cancelled is closed.
 */
public final class SocketOpener extends Thread {
    public Exception error;

    public SocketConnection connection;

    public final Object lock = new Object();

    public boolean cancelled;

    private final Object socketLock;

    private final int port;

    public SocketOpener(SocketConnector owner, Object socketLock, int port) {
        this.socketLock = socketLock;
        this.port = port;
        start();
    }

    public final void run() {
        SocketConnection opened = null;
        Exception failure = null;
        try {
            opened = (SocketConnection) Connector.open("socket://" + Settings.getInstance().get("SNAP-Mobile-Host") + ":" + port);
        }
        catch (Exception ex) {
            failure = ex;
        }
        synchronized (lock) {
            if (cancelled) {
                if (opened != null) {
                    try {
                        opened.close();
                    }
                    catch (IOException ex) {
                    }
                }
            }
            else {
                connection = opened;
                error = failure;
            }
        }
        synchronized (socketLock) {
            socketLock.notify();
        }
    }
}
