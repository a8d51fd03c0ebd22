/*
 * Opens a socket to a port within 16 seconds, then sets its options and exposes its data streams
 * as the inherited input and output. connect creates a SocketOpener that shares a lock object,
 * waits on that lock, and then reads the opener's connection or error.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

public class SocketConnector extends StreamConnectorBase {
    private SocketConnection socket;

    private SocketConnection connect(final int port) throws Exception {
        final Object socketLock = new Object();
        long startTime = System.currentTimeMillis();
        long endTime = 0;

        SocketOpener opener;
        synchronized (socketLock) {
            opener = new SocketOpener(this, socketLock, port);
            try {
                socketLock.wait(16000);
            }
            catch (InterruptedException ex) {
            }
        }
        endTime = System.currentTimeMillis();

        // If the wait ends after, say, 3000 ms, the opener's connection is returned or its error
        // rethrown; 16000 ms or more counts as a timeout.
        if (endTime - startTime < 16000) {
            if (opener.error != null) {
                throw opener.error;
            }
            else {
                return opener.connection;
            }
        }

        // Timed out: drop any late connection and tell the opener to give up
        synchronized (opener.lock) {
            if (opener.connection != null) {
                try {
                    opener.connection.close();
                }
                catch (IOException ex) {
                }
                opener.connection = null;
            }
            opener.cancelled = true;
        }

        throw new IOException("Timeout connecting to socket");
    }

    public final void onClose() {
        if (socket != null) {
            try {
                socket.close();
            }
            catch (IOException ex) {
            }
            // Cleared so that a second onClose call does nothing.
            socket = null;
        }
    }

    public final void openSocket(final int port) throws Exception {
        // If connect throws, socket, input and output keep their previous values.
        socket = connect(port);

        // TCP NODELAY: Disable (want stuff to go immediately)
        socket.setSocketOption(SocketConnection.DELAY, 0);
        // LINGER: 5 seconds
        socket.setSocketOption(SocketConnection.LINGER, 5);

        input = socket.openDataInputStream();
        output = socket.openDataOutputStream();
    }
}
