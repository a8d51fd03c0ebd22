package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** One thread for one request of a RequestDispatcher; closeConnection() closes its connection. */
public abstract class ConnectionWorker extends Thread {
  protected final RequestDispatcher owner;

  public Response pendingRequest;

  public boolean waitForReply;

  public volatile boolean running = true;

  public DataOutputStream out;

  public DataInputStream in;

  public ConnectionWorker(RequestDispatcher owner) {
    this.owner = owner;
  }

  public final void submit(Response request, boolean waitForReply) {
    pendingRequest = request;
    this.waitForReply = waitForReply;
  }

  /** Closes the connection; the worker's own thread also leaves the dispatcher's list. */
  public final void shutdown() {
    running = false;
    closeConnection();
    if (Thread.currentThread() == this) {
      synchronized (owner.workers) {
        owner.workers.removeElement(this);
      }
    }
  }

  /** Reads len bytes, or up to the end of the stream when len is negative. */
  public final byte[] readResponse(DataInputStream stream, int len) throws IOException {
    if (len >= 0) {
      byte[] data = new byte[len];
      stream.readFully(data);
      return data;
    }
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    byte[] buffer = new byte[512];
    int n;
    while ((n = stream.read(buffer)) > 0) {
      data.write(buffer, 0, n);
    }
    return data.toByteArray();
  }

  public abstract void closeConnection();
}
