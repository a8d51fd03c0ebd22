package unnamed;

/**
 * Base of the connectors: SocketConnector (tcp, on StreamConnectorBase) and HttpTask (http, on
 * RequestDispatcher). state is 0 idle, 2 connected, 3 refused by a SecurityException; port is -1
 * when the connector string gives none.
 */
public abstract class Transport {
  public int state = 0;

  public int port = -1;

  public Callback listener;

  public abstract boolean offer(Response response);

  public abstract void send(Response response);

  public abstract void disconnect();

  public boolean isConnected() {
    return state == 2;
  }

  /** Makes the connector of a family ("tcp" or "http") with the port text, or null for no port. */
  public static Transport create(Callback listener, String family, String port) {
    Transport transport = null;
    if (family.equals("tcp")) {
      transport = new SocketConnector();
    } else if (family.equals("http")) {
      transport = new HttpTask();
    } else {
      return null;
    }
    transport.listener = listener;
    if (port != null) {
      transport.port = Integer.parseInt(port);
    }
    return transport;
  }

  /**
   * Applies the lines "set key=value" that may lead a tcp reply payload to the Settings and returns
   * the payload that follows them.
   */
  public static byte[] parseSetCommands(byte[] payload) {
    int start = 0;
    while (payload.length - start > 4 && payload[start] == 's' && payload[start + 1] == 'e'
        && payload[start + 2] == 't' && payload[start + 3] == ' ') {
      int end = start + 4;
      while (end < payload.length && payload[end] != '\n') {
        end++;
      }
      String command = new String(payload, start + 4, end - start - 4);
      int eq = command.indexOf('=');
      if (eq > 0) {
        Settings.getInstance().put(command.substring(0, eq), command.substring(eq + 1));
      }
      start = end + 1;
    }
    if (start == 0) {
      return payload;
    }
    byte[] rest = new byte[Math.max(payload.length - start, 0)];
    System.arraycopy(payload, Math.min(start, payload.length), rest, 0, rest.length);
    return rest;
  }
}
