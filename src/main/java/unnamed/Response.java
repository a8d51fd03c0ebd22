/*
 * Models one request to a server and, once filled in, its reply or its error. Each instance takes
 * a unique id from a shared counter. toBytes prefixes the body with that id and any
 * acknowledgement ids. The transport later calls setResponse on success or setError on failure.
 */
package unnamed;

import java.util.Vector;

//---------------------------------------------------------------------------------
// Represents a request sent to the server together with its reply

public final class Response
{
    // Next id to hand out
    private static int nextId = 1;
    /**
     * Guards nextId so that instances built on different threads never share an id.
     */
    private static final Object idLock = new Object();

    public Integer id;
    public Vector ackIds;
    public Object payload;
    private byte[] body; // Internal body bytes
    public byte[] response; // Reply bytes
    public boolean done; // Completion flag
    public int errorCode; // Error code if any
    public Exception error; // Exception if any
    public boolean canRetry = true;
    public boolean retryable = true;
    public boolean shortTimeout; // the short stim time-out applies instead of ltim
    public long timestamp;
    public int attempts = 0;

//---------------------------------------------------------------------------------

public Response()
{
    this.payload = null;
    this.body = new byte[0];
    this.ackIds = new Vector();

    synchronized (idLock)
    {
        // Ids start at 1 and rise by one per instance. This includes instances built through the
        // two-argument constructor, which calls this() first.
        this.id = new Integer(nextId++);
    }

    this.errorCode = 0;
}

//---------------------------------------------------------------------------------

public Response(Object payload, byte[] body)
{
    this();
    this.payload = payload;
    this.body = body;
    // Replaces the Vector made by this(), so ackIds starts empty from either constructor.
    this.ackIds = new Vector();
}

//---------------------------------------------------------------------------------
// Serializes the request to the byte array sent to the server

public final byte[] toBytes()
{
    byte[] arr = null;

    // Build prefix with ID and acknowledge list
    try
    {
        // With id 5 and ackIds [3, 4] the prefix is "R=5&A=3,4&"; with no ack ids it is just
        // "R=5&". The body bytes follow directly after it.
        String prefix = ("R=" + this.id + "&" + this.buildAckParams());
        // getBytes uses the platform default encoding.
        byte[] prefixBytes = prefix.getBytes();
        // A null body makes this throw, which leads to the single-space fallback below.
        arr = new byte[prefixBytes.length + this.body.length];
        System.arraycopy(prefixBytes, 0, arr, 0, prefixBytes.length);
        System.arraycopy(this.body, 0, arr, prefixBytes.length, this.body.length);
    }
    catch (Exception e)
    {
        arr = new byte[1];
        arr[0] = 32; // a single space on failure
    }

    return arr;
}

//---------------------------------------------------------------------------------
// Builds acknowledgement ID parameters

private String buildAckParams()
{
    try
    {
        String params = "";
        if ((this.ackIds != null) && (this.ackIds.size() > 0))
        {
            params += "A=";
            for (int i = 0; i < this.ackIds.size(); i++)
            {
                Integer val = (Integer)this.ackIds.elementAt(i);
                // The comma is left off after the last id, so the list ends directly at the
                // closing &.
                params += val + (((i + 1) >= this.ackIds.size()) ? "" : ",");
            }

            params += "&";
        }
        return params;
    }
    catch (Exception e)
    {
        return "";
    }
}

//---------------------------------------------------------------------------------

public final void setResponse(byte[] response)
{
    this.response = response;
    this.done = true;
    this.errorCode = 0; // Zero error code to identify the Response given successfully
    this.error = null;
}

//---------------------------------------------------------------------------------
// Sets error code and exception on the response

public final void setError(int code, Exception e)
{
    // Unlike setResponse, this leaves done unchanged; callers see the failure only through
    // errorCode and error.
    this.errorCode = code;
    this.error = e;
}

//---------------------------------------------------------------------------------
// Returns string representation of this response

public final String toString()
{
    return super.toString();
}
}
