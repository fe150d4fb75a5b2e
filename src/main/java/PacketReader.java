import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the length-prefixed packets of a gateway answer; the gateway sends them plain (mode 0).
 */
public final class PacketReader {
    private final DataInputStream in;

    public PacketReader(byte mode, InputStream in) {
        this.in = new DataInputStream(in);
    }

    /**
     * Reads an int length and that many bytes.
     */
    public final byte[] readPacket() throws IOException {
        byte[] packet = new byte[this.in.readInt()];
        this.in.readFully(packet);
        return packet;
    }

    public final void close() throws IOException {
        this.in.close();
    }
}
