// Stand-in for the games console (a device, not rebuilt): a small program on loopback that speaks
// the app's own plain protocol (see XboxController). It answers discovery with the friendly name it
// is given and streams a committed H.264 clip (stubs/console/clip.h264, made with ffmpeg's test
// source) in a loop to each connection, one frame at a time at the clip's 25 frames a second.
// Start: java -cp target/classes console.ConsoleStandIn ["friendly name"] [clip]
package console;

import com.brilerel.xboxOneGameRecorder.remote.XboxController;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConsoleStandIn {
    public static final String CLIP = "stubs/console/clip.h264";
    private static final int FRAME_INTERVAL_MS = 40;

    private final String friendlyName;
    private final List<byte[]> frames;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private DatagramSocket discoverySocket;
    private ServerSocket streamSocket;

    public ConsoleStandIn(String friendlyName, String clip) throws IOException {
        this.friendlyName = friendlyName;
        this.frames = splitFrames(Files.readAllBytes(Paths.get(clip)));
    }

    public void start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        discoverySocket = new DatagramSocket(null);
        discoverySocket.setReuseAddress(true);
        discoverySocket.bind(new InetSocketAddress(loopback, XboxController.DISCOVERY_PORT));
        streamSocket = new ServerSocket();
        streamSocket.setReuseAddress(true);
        streamSocket.bind(new InetSocketAddress(loopback, XboxController.STREAM_PORT));
        new Thread(this::answerDiscovery, "stand-in-discovery").start();
        new Thread(this::acceptConnections, "stand-in-accept").start();
    }

    /**
     * Stops answering and ends every stream.
     */
    public void stop() throws IOException {
        discoverySocket.close();
        streamSocket.close();
        for (Socket client : clients) client.close();
    }

    private void answerDiscovery() {
        byte[] answer = (XboxController.DISCOVERY_ANSWER + friendlyName).getBytes(StandardCharsets.UTF_8);
        byte[] buffer = new byte[512];
        try {
            while (true) {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                discoverySocket.receive(request);
                String text = new String(request.getData(), 0, request.getLength(), StandardCharsets.UTF_8);
                if (XboxController.DISCOVERY_REQUEST.equals(text)) {
                    discoverySocket.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
                }
            }
        } catch (IOException closed) {
            // stop() closed the socket.
        }
    }

    private void acceptConnections() {
        try {
            while (true) {
                Socket client = streamSocket.accept();
                clients.add(client);
                new Thread(() -> stream(client), "stand-in-stream").start();
            }
        } catch (IOException closed) {
            // stop() closed the socket.
        }
    }

    private void stream(Socket client) {
        try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(client.getOutputStream()))) {
            while (true) {
                for (byte[] frame : frames) {
                    output.writeInt(frame.length);
                    output.write(frame);
                    output.flush();
                    Thread.sleep(FRAME_INTERVAL_MS);
                }
            }
        } catch (IOException | InterruptedException gone) {
            // The app disconnected or stop() ended the stream.
        } finally {
            clients.remove(client);
        }
    }

    /**
     * Splits an Annex-B stream of one slice per picture into frames: a frame ends where a NAL unit
     * follows its slice.
     */
    private static List<byte[]> splitFrames(byte[] clip) {
        List<byte[]> frames = new ArrayList<>();
        int frameStart = 0;
        boolean frameHasSlice = false;
        for (int i = 0; i + 3 < clip.length; i++) {
            if (clip[i] != 0 || clip[i + 1] != 0 || clip[i + 2] != 1) continue;
            int nalStart = i > 0 && clip[i - 1] == 0 ? i - 1 : i;
            if (frameHasSlice) {
                frames.add(Arrays.copyOfRange(clip, frameStart, nalStart));
                frameStart = nalStart;
                frameHasSlice = false;
            }
            int nalType = clip[i + 3] & 0x1F;
            frameHasSlice = nalType == 1 || nalType == 5;
            i += 2;
        }
        frames.add(Arrays.copyOfRange(clip, frameStart, clip.length));
        return frames;
    }

    public static void main(String[] args) throws IOException {
        String friendlyName = args.length > 0 ? args[0] : "Console stand-in";
        new ConsoleStandIn(friendlyName, args.length > 1 ? args[1] : CLIP).start();
        System.out.println(friendlyName + " answers on 127.0.0.1, discovery UDP " + XboxController.DISCOVERY_PORT
                + ", stream TCP " + XboxController.STREAM_PORT + ". Ctrl+C stops it.");
    }
}
