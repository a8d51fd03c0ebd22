/*
 * Runs one HTTP exchange on its own thread. It opens a connection through the owning HttpTask
 * under a lock and posts the pending request's bytes with a matching Content-Length. It then reads
 * the reply into that same request object. The result is delivered either by waking threads that
 * wait on the request or by passing it to the owner's listener. Failures become error 997 for
 * security exceptions and 998 for anything else. closeConnection uses the same lock so another
 * thread can close the connection, and the finally block calls shutdown on every exit, including
 * the early return.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.HttpConnection;

public final class HttpRequestTask extends ConnectionWorker {
  private final HttpTask host;

  private HttpConnection connection;

  private Object lock;

  public HttpRequestTask(HttpTask owner) {
    super(owner);
    host = owner;

    connection = null;
    lock = new Object();
  }

  public final void run() {
    try {
      int code;

      int len;

      synchronized (lock) {
        connection = host.openConnection();
      }
      connection.setRequestProperty("Content-Length", String.valueOf(pendingRequest.toBytes().length));
      out = connection.openDataOutputStream();
      out.write(pendingRequest.toBytes());
      out.flush();

      in = connection.openDataInputStream();
      code = connection.getResponseCode();
      len = (int) connection.getLength();

      // A non-200 status is turned into an IOException, so the catch block reports it as error
      // 998.
      if (code != HttpConnection.HTTP_OK) {
        throw new IOException("HTTP error:" + code);
      }

      byte[] responseBytes = readResponse(in, len);

      pendingRequest.setResponse(responseBytes);

      if (waitForReply) {
        synchronized (pendingRequest) {
          pendingRequest.notifyAll();
        }
      } else {
        if (running) {
          host.listener.handle(pendingRequest);
        }
      }
    } catch (Exception e) {
      // Once the worker has stopped, failures are dropped silently, though shutdown still runs in
      // finally.
      if (!running) {
        return;
      }

      // Makes sure there is an object to carry the error when none was set before the failure.
      if (pendingRequest == null) {
        pendingRequest = new Response();
      }

      // A security failure also sets the owner's state to 3.
      if (e instanceof java.lang.SecurityException) {
        host.state = 3;
        pendingRequest.setError(997, e);
      } else {
        pendingRequest.setError(998, e);
      }

      if (waitForReply) {
        synchronized (pendingRequest) {
          pendingRequest.notifyAll();
        }
      } else {
        host.listener.handle(pendingRequest);
      }
    } finally {
      shutdown();
    }
  }

  public final void closeConnection() {
    synchronized (lock) {
      if (connection != null) {
        try {
          connection.close();
        } catch (IOException e) {

        } finally {
          connection = null;
        }
      }
    }
  }
}
