package com.brilerel.xboxOneGameRecorder.remote;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.brilerel.xboxOneGameRecorder.model.DiscoveredDevice;
import com.brilerel.xboxOneGameRecorder.remote.nano.consumer.H264Frame;
import com.brilerel.xboxOneGameRecorder.remote.service.IsConnectedCallback;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Talks to the console in the app's own plain protocol. Discovery: a UDP datagram
 * DISCOVERY_REQUEST to DISCOVERY_PORT, answered by DISCOVERY_ANSWER and the console's friendly
 * name. Stream: a TCP connection to STREAM_PORT, on which the console sends its live H.264 frames,
 * each as a 4-byte big-endian length and that many Annex-B bytes.
 */
public class XboxController {
    public static final int DISCOVERY_PORT = 47100;
    public static final int STREAM_PORT = 47101;
    public static final String DISCOVERY_REQUEST = "DISCOVER";
    public static final String DISCOVERY_ANSWER = "CONSOLE ";
    /**
     * The setting in xboxAppSettings that holds the address discovery asks.
     */
    public static final String DISCOVERY_ADDRESS_KEY = "DISCOVERY_ADDRESS";
    public static final String BROADCAST_ADDRESS = "255.255.255.255";
    private static final int DISCOVERY_TIMEOUT_MS = 1500;
    private static final int CONNECT_TIMEOUT_MS = 3000;
    private static final int INITIAL_FRAMES_COUNT = 5;
    private static final int MAX_QUEUED_FRAMES = 300;

    private final ArrayList<H264Frame> initialFrames = new ArrayList<>();
    private final LinkedBlockingQueue<H264Frame> frames = new LinkedBlockingQueue<>(MAX_QUEUED_FRAMES);
    private Socket socket;
    private volatile boolean connected = false;
    private CompletableFuture<Boolean> connectAttempt = CompletableFuture.completedFuture(false);
    private volatile View controllerView;

    /**
     * Asks the console(s) at that address and returns every answer that arrives before the
     * answers stop. Blocks, so it runs off the UI thread.
     */
    public static ArrayList<DiscoveredDevice> discover(String address) {
        ArrayList<DiscoveredDevice> devices = new ArrayList<>();
        try (DatagramSocket discoverySocket = new DatagramSocket()) {
            discoverySocket.setBroadcast(true);
            discoverySocket.setSoTimeout(DISCOVERY_TIMEOUT_MS);
            byte[] request = DISCOVERY_REQUEST.getBytes(StandardCharsets.UTF_8);
            discoverySocket.send(new DatagramPacket(request, request.length, InetAddress.getByName(address), DISCOVERY_PORT));
            byte[] buffer = new byte[512];
            while (true) {
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                discoverySocket.receive(answer);
                String text = new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8);
                if (text.startsWith(DISCOVERY_ANSWER)) {
                    devices.add(new DiscoveredDevice(text.substring(DISCOVERY_ANSWER.length()), answer.getAddress().getHostAddress()));
                }
            }
        } catch (IOException timeoutOrFailure) {
            // The receive timeout ends the search.
        }
        return devices;
    }

    /**
     * Starts connecting in the background and returns at once; isConnected(callback) tells the
     * result.
     */
    public synchronized void connect(String ip) {
        disconnect();
        Socket newSocket = new Socket();
        CompletableFuture<Boolean> attempt = new CompletableFuture<>();
        socket = newSocket;
        connectAttempt = attempt;
        new Thread(() -> receiveStream(newSocket, ip, attempt), "console-stream").start();
    }

    private void receiveStream(Socket streamSocket, String ip, CompletableFuture<Boolean> attempt) {
        try {
            streamSocket.connect(new InetSocketAddress(ip, STREAM_PORT), CONNECT_TIMEOUT_MS);
            synchronized (this) {
                if (socket != streamSocket) return;
                connected = true;
            }
            attempt.complete(true);
            DataInputStream input = new DataInputStream(new BufferedInputStream(streamSocket.getInputStream()));
            while (true) {
                byte[] data = new byte[input.readInt()];
                input.readFully(data);
                H264Frame frame = new H264Frame(data);
                synchronized (initialFrames) {
                    if (initialFrames.size() < INITIAL_FRAMES_COUNT) initialFrames.add(frame);
                }
                // When nobody reads the frames, the oldest ones make room.
                while (!frames.offer(frame)) frames.poll();
            }
        } catch (IOException e) {
            attempt.complete(false);
        } finally {
            endStream(streamSocket);
        }
    }

    /**
     * Called when the stream ends; tells the user when the console ended it, not disconnect().
     */
    private void endStream(Socket streamSocket) {
        boolean wasConnected;
        synchronized (this) {
            if (socket != streamSocket) return;
            wasConnected = connected;
            disconnect();
        }
        View view = controllerView;
        if (wasConnected && view != null) {
            view.post(() -> Snackbar.make(view, "The console ended the stream, please connect again", Snackbar.LENGTH_LONG).setAction("No action", null).show());
        }
    }

    public synchronized void disconnect() {
        connected = false;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
        frames.clear();
        synchronized (initialFrames) {
            initialFrames.clear();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Calls back once the last connect attempt is known, on the thread that learns it.
     */
    public void isConnected(IsConnectedCallback callback) {
        CompletableFuture<Boolean> attempt;
        synchronized (this) {
            attempt = connectAttempt;
        }
        attempt.thenAccept(callback::onComplete);
    }

    /**
     * The next frame of the stream, or null at once when none is waiting.
     */
    public H264Frame getVideoFrame() {
        return frames.poll();
    }

    public ArrayList<H264Frame> getInitialStreamFrames() {
        synchronized (initialFrames) {
            return new ArrayList<>(initialFrames);
        }
    }

    public void setControllerView(View view) {
        controllerView = view;
    }
}
