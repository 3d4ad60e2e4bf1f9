/*
 * Stand-in for one gas detector unit, for trying the DAS by hand; run it with the JDK's source
 * launcher:
 *   java [-Dheartbeat=SECONDS] stubs/GasDevice.java HOST PORT DEVICE_CODE GAS=READING ...
 * It logs in with DEVICE_CODE (11 characters), sends a heartbeat (FE) every SECONDS (10 by
 * default), prints each frame it sends and receives in hex, and answers each "03" request for
 * channel N with a reply carrying the Nth GAS and READING (magnification code 2, unit 0).
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

public class GasDevice {
    private static final byte FRAME = 0x3A;

    public static void main(String[] args) throws IOException {
        try (Socket socket = new Socket(args[0], Integer.parseInt(args[1]))) {
            OutputStream out = socket.getOutputStream();
            ByteBuffer login = ByteBuffer.allocate(21);
            login.put(("test" + args[2]).getBytes(StandardCharsets.US_ASCII));
            send(out, login.array());
            long period = Integer.getInteger("heartbeat", 10) * 1000L;
            new Timer(true).schedule(new TimerTask() {
                @Override
                public void run() {
                    send(out, new byte[] {(byte) 0xFE});
                }
            }, 1000, period);

            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] request = new byte[10];
            while (true) {
                request[0] = in.readByte();
                if (request[0] != FRAME) {
                    System.out.println("skipped " + hex(new byte[] {request[0]}));
                    continue;
                }
                in.readFully(request, 1, request.length - 1);
                System.out.println("received " + hex(request));
                int crc = ((request[7] & 0xFF) << 8) | (request[8] & 0xFF);
                if (request[2] != 0x03 || crc != crc16(request, 1, 6)) {
                    System.out.println("not a good 03 request");
                    continue;
                }
                int register = ((request[3] & 0xFF) << 8) | (request[4] & 0xFF);
                int channel = (register - 0x0F05) / 0x20 + 1;
                if (channel < 1 || channel > args.length - 3) {
                    System.out.println("no gas given for channel " + channel);
                    continue;
                }
                String[] gas = args[2 + channel].split("=");
                send(out, reply(request[1], gas[0], Double.parseDouble(gas[1])));
            }
        }
    }

    /** 3A slave 03 1C, 28 bytes of data, the CRC high byte first, 3A. */
    private static byte[] reply(byte slave, String gasName, double reading) {
        ByteBuffer frame = ByteBuffer.allocate(35);
        frame.put(FRAME).put(slave).put((byte) 0x03).put((byte) 28);
        frame.putInt((int) Math.round(reading * 100)).putShort((short) 0);
        byte[] name = new byte[6];
        byte[] given = gasName.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(given, 0, name, 0, Math.min(given.length, name.length));
        frame.put(name).putShort((short) 2).putShort((short) 0).putInt(0).putInt(0).putInt(0);
        frame.putShort((short) crc16(frame.array(), 1, 31)).put(FRAME);
        return frame.array();
    }

    /** CRC-16/MODBUS of length bytes from offset. */
    private static int crc16(byte[] bytes, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= bytes[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    private static synchronized void send(OutputStream out, byte[] frame) {
        try {
            out.write(frame);
            out.flush();
            System.out.println("sent " + hex(frame));
        } catch (IOException e) {
            System.out.println("send failed: " + e);
            System.exit(1);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b & 0xFF));
        }
        return sb.toString().trim();
    }
}
