/*
 * One tcp frame: type (1 byte), channel (2 bytes), payload length (4 bytes), payload; big-endian.
 * Types: 0 hello, 4 request, 5 reply, 7 heartbeat.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One instance can be reused for reading, because read overwrites all three fields in the same
 * order that write emits them.
 */
public final class Packet
{
    /**
     * Held as a 16-bit char so that writeChar and readChar map it directly to two big-endian
     * bytes.
     */
    public char channel;
    public int type;
    public byte[] payload;

//---------------------------------------------------------------------------------

public Packet()
{
}

//---------------------------------------------------------------------------------

public Packet(char channel, int type, byte[] payload)
{
    this.channel = channel;
    this.type = type;
    this.payload = payload;
}

//---------------------------------------------------------------------------------

public final void write(DataOutputStream out) throws IOException
{
    out.writeByte(this.type);
    out.writeChar(this.channel);
    // The length goes before the bytes so the reader can allocate the exact payload size.
    out.writeInt(this.payload.length);
    out.write(this.payload);
    // flush sends each frame at once instead of leaving it in the stream's buffer.
    out.flush();
}

//---------------------------------------------------------------------------------

public final void read(DataInputStream in) throws IOException
{
    this.type = in.readUnsignedByte();
    this.channel = in.readChar();
    this.payload = new byte[in.readInt()];
    // readFully blocks until the whole payload has arrived, and throws EOFException if the stream
    // ends first.
    in.readFully(this.payload);
}
}
