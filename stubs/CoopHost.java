/*
 * Stand-in for the friend's phone that hosts the game (the engine's co-op host), which this
 * project does not rebuild. Start: java stubs/CoopHost.java [port] [inputs]
 * It listens on 127.0.0.1 (port 47600 by default) for one player, checks the "AHC1" handshake,
 * sends an 'S' size packet (1280 x 720) and three 'V' frames, each with the 6-byte header
 * (type, flags, big-endian length), prints each 'I' input packet it receives and closes when the
 * player leaves or, when given, after that many inputs.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class CoopHost {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 47600;
        int inputs = args.length > 1 ? Integer.parseInt(args[1]) : Integer.MAX_VALUE;
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            System.out.println("listening " + port);
            try (Socket player = server.accept()) {
                DataInputStream in = new DataInputStream(player.getInputStream());
                DataOutputStream out = new DataOutputStream(player.getOutputStream());
                byte[] hello = new byte[4];
                in.readFully(hello);
                String handshake = new String(hello, StandardCharsets.US_ASCII);
                System.out.println("handshake " + handshake);
                if (!handshake.equals("AHC1")) return;
                send(out, 'S', 0, new byte[] {0x05, 0x00, 0x02, (byte) 0xD0});
                for (int frame = 0; frame < 3; frame++) {
                    send(out, 'V', frame == 0 ? 1 : frame == 1 ? 2 : 0, ("frame " + frame).getBytes(StandardCharsets.US_ASCII));
                }
                for (int received = 0; received < inputs; received++) {
                    int type = in.read();
                    if (type < 0) break;
                    byte[] packet = new byte[8];
                    in.readFully(packet);
                    if (type != 'I') continue;
                    System.out.printf("I buttons=%d leftX=%d leftY=%d leftTrigger=%d rightTrigger=%d%n",
                            ((packet[0] & 0xff) << 8) | (packet[1] & 0xff),
                            (short) (((packet[2] & 0xff) << 8) | (packet[3] & 0xff)),
                            (short) (((packet[4] & 0xff) << 8) | (packet[5] & 0xff)),
                            packet[6] & 0xff, packet[7] & 0xff);
                }
            } catch (IOException e) {
                System.out.println("player lost: " + e.getMessage());
            }
        }
        System.out.println("closed");
    }

    static void send(DataOutputStream out, int type, int flags, byte[] payload) throws IOException {
        out.writeByte(type);
        out.writeByte(flags);
        out.writeInt(payload.length);
        out.write(payload);
        out.flush();
    }
}
