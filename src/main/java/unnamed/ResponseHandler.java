package unnamed;

/**
 * Moves a finished request from the client's pending list to its completed list and wakes the waiting caller;
 * a connector's own failure (no request: heartbeat 989, reader/sender 998) goes to the client's error handling.
 */
public final class ResponseHandler extends Thread {
    private final SnapMobileClient client;
    private final Response response;

    public ResponseHandler(SnapMobileClient client, Response response) {
        this.client = client;
        this.response = response;
    }

    public final void run() {
        boolean pending;
        synchronized (client.pendingRequests) {
            pending = client.pendingRequests.removeElement(response);
        }
        if (pending) {
            synchronized (client.completedRequests) {
                client.completedRequests.addElement(response);
                client.completedRequests.notifyAll();
            }
        } else if (response.payload == null) {
            client.handleErrorCode(response.errorCode, String.valueOf(response.error));
        }
    }
}
