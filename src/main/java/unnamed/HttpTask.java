package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/** The http connector: each request is a POST to http://host[:port]/ made by its own HttpRequestTask. */
public final class HttpTask extends RequestDispatcher {
  public final ConnectionWorker createWorker() {
    return new HttpRequestTask(this);
  }

  public final HttpConnection openConnection() throws IOException {
    String url = "http://" + Settings.getInstance().get("SNAP-Mobile-Host") + (port != -1 ? ":" + port : "") + "/";
    HttpConnection connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
    connection.setRequestMethod(HttpConnection.POST);
    return connection;
  }
}
