/*
 * Runs a packet connection as a group of instances sharing one owner. The owner (mode 0) sends
 * queued Response requests, a mode 2 reader receives packets, and a mode 1 heartbeat checks the
 * link on a timer. offer connects by opening the socket, starting the reader, sending a hello and
 * waiting for its acknowledgement; only then does it mark the state connected and start the
 * heartbeat and sender threads. Replies are matched to requests by packet channel, drawn from the
 * owner's sequence counter. Any failure tears the whole group down through disconnect and reports
 * an error code to the owner's listener.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class StreamConnectorBase extends Transport implements Runnable
{
    // Count of created instances
    private static int instanceCount = 0;

    // Worker mode according to its role
    private int mode;

    // Parent/owner instance
    private StreamConnectorBase owner;

    // Child workers
    private StreamConnectorBase[] workers = new StreamConnectorBase[2];

    // Sequence counter
    private char sequence = 1;

    // Lock guarding connection setup and teardown
    private Object sendLock;

    // Pending outbound requests
    private Vector outbox;

    // Sent requests awaiting a reply, by channel
    private Hashtable pendingResponses;

    // Received packets by channel
    private Hashtable responses;

    // Shutdown flag
    private volatile boolean closed;

    // Input stream for incoming packets
    public DataInputStream input;

    // Output stream for outgoing packets
    public DataOutputStream output;

//---------------------------------------------------------------------------------

private StreamConnectorBase(int type, StreamConnectorBase parent)
{
    // Workers get their own locks, queues and maps from initialize. However, they use the owner's
    // streams, sequence, responses, pendingResponses and listener.
    initialize();
    this.mode = type;
    this.owner = parent;
}

//---------------------------------------------------------------------------------
// Main constructor

public StreamConnectorBase()
{
    // The public instance is its own owner and keeps the default mode 0, the sender role.
    this.owner = this;
    initialize();
}

//---------------------------------------------------------------------------------

private void initialize()
{
    StreamConnectorBase.instanceCount++;
    this.sendLock = new Object();
    this.outbox = new Vector(1);
    this.pendingResponses = new Hashtable(1);
    this.responses = new Hashtable(1);
}

//---------------------------------------------------------------------------------

private synchronized char nextSequence()
{
    // Channel numbers come from the owner's counter. They start at 1 and, being a char, wrap from
    // 65535 to 0.
    return this.owner.sequence++;
}

//---------------------------------------------------------------------------------
// Writes a packet, connecting first when a non-hello packet is sent while not connected

private void sendPacket(Packet packet, DataOutputStream stream) throws IOException
{
    // A non-hello packet sent while the state is not 2 first runs offer to connect. The hello
    // (type 0) skips this step, because offer itself sends it before the state becomes 2.
    if ((this.mode == 0) && (packet.type != 0))
    {
        if (super.state != 2)
        {
            this.offer(new Response());
        }
    }

    if (this.closed) return;

    // Writes lock the stream, so the sender and heartbeat threads never interleave the bytes of
    // two packets.
    synchronized (stream)
    {
        packet.write(stream);
    }
}

//---------------------------------------------------------------------------------
// Waits up to 20 seconds for the packet answering the given channel

private static Packet waitForResponse(char channel, Hashtable responses)
{
    Packet p = null;
    boolean found = false;
    boolean timeout = false;

    long start = System.currentTimeMillis();
    long remaining = 0;

    while ((!found) && (!timeout))
    {
        synchronized (responses)
        {
            // Removing the packet means each acknowledgement is consumed by exactly one waiter.
            p = (Packet)responses.remove(new Character(channel));

            if (p != null)
            {
                found = true;
            }
            else
            {
                try
                {
                    // The wait uses only the time left. If a packet for another channel wakes it
                    // after 5 seconds, it waits at most 15 more.
                    remaining = 20000 - (System.currentTimeMillis() - start);
                    if (remaining > 0)
                    {
                        responses.wait(remaining);
                    }
                    else
                    {
                        timeout = true;
                    }
                }
                catch (InterruptedException e)
                {
                }
            }
        }
    }

    return p;
}

//---------------------------------------------------------------------------------

private void failRequest(Response resp, int code, Exception ex)
{
    // Always works on the owner, so a failure in any worker closes the whole group and is reported
    // through the owner's listener.
    StreamConnectorBase self = this.owner;
    self.disconnect();
    resp.setError(code, ex);
    self.listener.handle(resp);
}

//---------------------------------------------------------------------------------

public final void send(Response resp)
{
    if (super.state != 2)
    {
        // The request is queued below only when offer managed to connect. A failed offer has
        // reported it, unless a disconnect cut its retries short.
        if (!this.offer(resp)) return;
    }

    synchronized (this.outbox)
    {
        this.outbox.addElement(resp);
        this.outbox.notifyAll();
    }
}

//---------------------------------------------------------------------------------

public final boolean offer(Response resp)
{
    boolean done = false;
    int retries = 0;
    // At most three attempts are made, and the loop stops as soon as the state is 2.
    while ((!done) && (retries < 3) && (super.state != 2))
    {
        // Cleared on each attempt, so the sender thread started now is not stopped by an earlier
        // disconnect.
        this.closed = false;
        try
        {
            synchronized (this.sendLock)
            {
                this.openSocket(super.port != -1 ? super.port : 8976); // 8976 = default port
            }

            this.workers[0] = new StreamConnectorBase(2, this); // (Reader)
            new Thread(this.workers[0]).start();
            // Hello is type 0 with an empty payload. Its reply arrives through the reader into
            // responses under the same channel.
            Packet hello = new Packet(this.nextSequence(), 0, new byte[0]);

            this.sendPacket(hello, this.output);

            if (waitForResponse(hello.channel, this.responses) == null)
            {
                throw new IOException("hello_ack not received");
            }

            // State 2 is set only after the hello acknowledgement, so the heartbeat and the sender
            // thread (this instance in mode 0) start on a live link.
            super.state = 2;
            this.workers[1] = new StreamConnectorBase(1, this); // (Heartbeat)
            new Thread(this.workers[1]).start();
            new Thread(this).start();
        }
        catch (Exception ex)
        {
            // Each failed attempt tears down the streams and workers before any retry.
            this.disconnect();

            retries++;
            if (ex instanceof SecurityException)
            {
                // A SecurityException ends retrying at once and marks state 3, which disconnect
                // keeps; it then reports code 997.
                retries = 3;
                super.state = 3;

                new Response();
                this.failRequest(resp, 997, ex);
            }
            else
            {
                if (retries >= 3)
                {
                    this.failRequest(resp, 997, ex);
                }
                else
                {
                    long now = System.currentTimeMillis();
                    synchronized (this.sendLock)
                    {
                        try
                        {
                            // Waits 5 seconds between attempts. A notifyAll on sendLock from
                            // disconnect cuts this short, and that early wake-up ends the retries.
                            this.sendLock.wait(5000);
                        }
                        catch (InterruptedException iex)
                        {
                            done = true;
                        }
                        // a wake-up before the full delay stops retrying
                        now = System.currentTimeMillis() - now;
                        if (now < 5000)
                        {
                            done = true;
                        }
                    }
                }
            }
        }
    }

    if (super.state == 2)
    {
        return true;
    }
    else
    {
        return false;
    }
}

//---------------------------------------------------------------------------------
// Overridden by subclass to open the connection on the given port

public void openSocket(int port) throws Exception {}

//---------------------------------------------------------------------------------
// Called on connection close - can be overridden by subclass

public void onClose() {}

//---------------------------------------------------------------------------------

public void run()
{
    Response resp = null;
    Packet packet = null;

    // All three modes share this loop; it ends when disconnect sets closed on this instance.
    while (this.closed == false)
    {
        try
        {
            switch (this.mode)
            {
            case 0: // outbound sender
                synchronized (this.outbox)
                {
                    if (this.outbox.size() > 0)
                    {
                        // Requests go out in queue order. A request is dequeued and recorded under
                        // its channel only after the write succeeds, so a failed write leaves it
                        // at the head of the queue.
                        resp = (Response)this.outbox.firstElement();
                        packet = new Packet(this.nextSequence(), 4, resp.toBytes());
                        synchronized (this.output)
                        {
                            packet.write(this.output);
                        }

                        this.outbox.removeElementAt(0);
                        // The reader finds the request here by channel when a type 5 reply
                        // arrives.
                        this.pendingResponses.put(new Character(packet.channel), resp);
                    }
                    else
                    {
                        try
                        {
                            this.outbox.wait();
                        }
                        catch (InterruptedException e)
                        {
                        }
                    }
                }
                break;
            case 1: // heartbeat
                // Heartbeat packets are type 7 with an empty payload, and each must be
                // acknowledged within the 20-second wait.
                packet = new Packet(this.owner.nextSequence(), 7, new byte[0]);
                StreamConnectorBase self = this.owner;
                self.sendPacket(packet, self.output);

                if (waitForResponse(packet.channel, this.owner.responses) == null)
                {
                    throw new IOException("stat_ack not received");
                }

                int delay;

                try
                {
                    // The delay is read in seconds from the stat setting. A non-numeric value
                    // becomes an IOException and therefore a 989 failure.
                    delay = Integer.parseInt(Settings.getInstance().get("stat"));
                }
                catch (NumberFormatException nfe)
                {
                    throw new IOException("Invalid heartbeat delay");
                }

                synchronized (this)
                {
                    try
                    {
                        // A stat of 0 gives wait(0), which waits until notified rather than not
                        // waiting at all.
                        this.wait(delay * 1000);
                    }
                    catch (InterruptedException ex)
                    {
                    }
                }
                break;
            case 2: // inbound reader
                synchronized (this.owner.input)
                {
                    packet = new Packet();
                    packet.read(this.owner.input);
                }

                char channel = packet.channel;
                // Type 5 packets are replies to requests. The payload goes through
                // Transport.parseSetCommands and is handed to the matching pending Response; a
                // reply with no pending request is dropped.
                if (packet.type == 5)
                {
                    packet = new Packet(packet.channel, packet.type, Transport.parseSetCommands(packet.payload));
                    resp = (Response)this.owner.pendingResponses.remove(new Character(channel));

                    if (resp != null)
                    {
                        resp.setResponse(packet.payload);
                        this.owner.listener.handle(resp);
                    }
                }
                else
                {
                    // Every other packet type, such as the hello and heartbeat acknowledgements,
                    // is left for waitForResponse, and its waiters are woken.
                    synchronized (this.owner.responses)
                    {
                        this.owner.responses.put(new Character(channel), packet);
                        this.owner.responses.notifyAll();
                    }
                }
            }
        }
        catch (Exception ex)
        {
            if (this.closed == false)
            {
                // Heartbeat failures report code 989, and reader or sender failures report 998.
                // With no request at hand (the reader's resp is a request already answered), a new
                // Response is created so the listener still receives the error.
                this.failRequest((resp == null || this.mode == 2) ? new Response() : resp, (this.mode == 1) ? 989 : 998, ex);
            }
        }
    }
}

//---------------------------------------------------------------------------------
// Closes all connections and clears state

public final void disconnect()
{
    // Stop the owner's workers
    if (this.owner.mode == 0)
    {
        // Each worker sees its closed flag on its next loop and ends. The slots are cleared so
        // that the next offer creates new workers.
        for (int index = 0; index < this.workers.length; index++)
        {
            if (this.owner.workers[index] != null)
            {
                this.owner.workers[index].closed = true;
                this.owner.workers[index] = null;
            }
        }
    }
    this.owner.closed = true;
    // Closing the connection first ends a write blocked on a peer that stopped reading, which
    // frees the outbox and output locks the sender holds during that write.
    this.owner.onClose();
    synchronized (this.owner.outbox)
    {
        // Waking the queue and response waiters lets threads blocked in wait recheck closed.
        this.owner.outbox.notifyAll();
        this.owner.outbox.removeAllElements();
    }

    synchronized (this.owner.responses)
    {
        this.owner.responses.notifyAll();
        this.owner.responses.clear();
    }

    synchronized (this.owner.sendLock)
    {
        // This also ends a retry pause in offer early, which stops that offer's retries.
        this.owner.sendLock.notifyAll();
    }

    // Close input/output streams safely
    synchronized (this.owner.sendLock)
    {
        if (this.owner.input != null)
        {
            try
            {
                this.owner.input.close();
            }
            catch (IOException ex)
            {
            }
        }
        if (this.owner.output != null)
        {
            synchronized (this.owner.output)
            {
                try
                {
                    this.owner.output.close();
                }
                catch (IOException ex)
                {
                }
            }
        }
        this.owner.onClose();
        this.owner.input = null;
        this.owner.output = null;
    }

    // Reset the owner's state unless a security failure marked it as 3
    if (this.owner.state != 3)
    {
        // State returns to 0, so the next send tries to connect again.
        this.owner.state = 0;
    }

}
}
