// Stand-in for the doorbell camera (not its firmware): serves one DID over the TCP transport of
// PPCS_APIs and speaks P2PManager's channel protocol. Plain Java, also runs on its own:
// java com.p2p.pppp_api.DoorbellStandIn [--did D] [--port P] [--video f.h264] [--pcm f.pcm] [--sd dir] [--talk out.pcm]
package com.p2p.pppp_api;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DoorbellStandIn {
    private static final byte[] START_CODE = {0, 0, 0, 1};

    private final String did;
    private final File sd;
    private final File talkOut;
    private final ServerSocket server;
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private final List<byte[]> videoBodies = new ArrayList<>();
    private final List<byte[]> pcmBodies = new ArrayList<>();
    private volatile boolean stopped;
    private volatile boolean streaming;
    private volatile boolean motionDetection;
    private volatile int lens;
    private volatile int videoType;
    private volatile long talkBytes;
    public volatile int chunkDelayMs; // pause between download chunks

    /** Binds the port at once (0 picks a free one, see getPort()); any file may be null. */
    public DoorbellStandIn(String did, int port, File video, File pcm, File sd, File talkOut) throws IOException {
        this.did = did;
        this.sd = sd;
        this.talkOut = talkOut;
        server = new ServerSocket(port);
        if (video != null) {
            splitVideo(Files.readAllBytes(video.toPath()));
        }
        if (pcm != null) {
            byte[] b = Files.readAllBytes(pcm.toPath());
            for (int i = 0; i + 640 <= b.length; i += 640) {
                pcmBodies.add(Arrays.copyOfRange(b, i, i + 640)); // 40 ms of 8 kHz 16-bit mono
            }
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> o = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            o.put(args[i], args[i + 1]);
        }
        DoorbellStandIn d = new DoorbellStandIn(o.getOrDefault("--did", "DEMO-000000-TEST"),
                Integer.parseInt(o.getOrDefault("--port", "32100")), file(o, "--video"), file(o, "--pcm"),
                file(o, "--sd"), file(o, "--talk"));
        d.start();
        System.out.println("Doorbell stand-in: DID " + d.did + " on port " + d.getPort());
        Thread.sleep(Long.MAX_VALUE);
    }

    private static File file(Map<String, String> o, String key) {
        return o.containsKey(key) ? new File(o.get(key)) : null;
    }

    public void start() {
        daemon(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    if (server.isClosed()) { // close() returns before a blocked accept() wakes
                        s.close();
                        break;
                    }
                    sockets.add(s);
                    daemon(() -> serve(s));
                }
            } catch (IOException e) {
                // server closed
            }
        });
    }

    /** The device hangs: nothing is answered or streamed any more, but connections stay open. */
    public void stop() {
        stopped = true;
    }

    /** Closes the server and every connection: the phone's reads then fail. */
    public void close() throws IOException {
        server.close();
        for (Socket s : sockets) {
            s.close();
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public int getLens() {
        return lens;
    }

    public boolean isMotionDetection() {
        return motionDetection;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public int getVideoType() {
        return videoType;
    }

    public long getTalkBytes() {
        return talkBytes;
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    // Annex-B -> access units; a key unit is SPS + PPS + IDR. Body: 03, key flag, frame number, 3 zeros, unit.
    private void splitVideo(byte[] v) throws IOException {
        List<Integer> starts = new ArrayList<>();
        for (int i = 0; i + 2 < v.length; i++) {
            if (v[i] == 0 && v[i + 1] == 0 && v[i + 2] == 1) {
                starts.add(i + 3);
                i += 2;
            }
        }
        byte[] sps = null;
        byte[] pps = null;
        boolean key = false;
        ByteArrayOutputStream au = new ByteArrayOutputStream();
        for (int k = 0; k < starts.size(); k++) {
            int from = starts.get(k);
            int to = k + 1 < starts.size() ? starts.get(k + 1) - 3 : v.length;
            while (to > from && v[to - 1] == 0) {
                to--;
            }
            byte[] nal = Arrays.copyOfRange(v, from, to);
            int type = nal[0] & 0x1F;
            if (type == 7) {
                sps = nal;
            } else if (type == 8) {
                pps = nal;
            } else if (type == 1 || type == 5) {
                if ((nal[1] & 0x80) != 0) { // first_mb_in_slice == 0: a new picture
                    addFrame(au, key);
                    key = type == 5;
                    if (key) {
                        au.write(START_CODE);
                        au.write(sps);
                        au.write(START_CODE);
                        au.write(pps);
                    }
                }
                au.write(START_CODE);
                au.write(nal);
            }
        }
        addFrame(au, key);
    }

    private void addFrame(ByteArrayOutputStream au, boolean key) {
        if (au.size() > 0) {
            videoBodies.add(ByteBuffer.allocate(9 + au.size()).order(ByteOrder.LITTLE_ENDIAN).put((byte) 3)
                    .put((byte) (key ? 1 : 0)).putInt(videoBodies.size()).put(new byte[3]).put(au.toByteArray()).array());
            au.reset();
        }
    }

    private void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            boolean accept = did.equals(in.readUTF()) && !stopped;
            out.writeBoolean(accept);
            out.flush();
            if (accept) {
                Phone p = new Phone(s, out);
                daemon(() -> p.stream(1, videoBodies, 66));
                daemon(() -> p.stream(2, pcmBodies, 40));
                while (true) {
                    int ch = in.readUnsignedByte();
                    byte[] b = new byte[in.readInt()];
                    in.readFully(b);
                    p.received(ch, b);
                }
            }
        } catch (IOException e) {
            // the phone went away
        }
        try {
            s.close();
        } catch (IOException ignored) {
        }
        sockets.remove(s);
    }

    /** One phone connection. */
    private class Phone {
        private final Socket s;
        private final DataOutputStream out;
        private final byte[][] pending = new byte[8][0];
        private volatile int download;
        private volatile String downloadName;

        Phone(Socket s, DataOutputStream out) {
            this.s = s;
            this.out = out;
        }

        void send(int ch, byte[] b, boolean framed) throws IOException {
            synchronized (out) {
                out.writeByte(ch);
                out.writeInt(framed ? b.length + 6 : b.length);
                if (framed) {
                    out.write(ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x0A).putInt(b.length)
                            .put((byte) 0xA0).array());
                }
                out.write(b);
                out.flush();
            }
        }

        void stream(int ch, List<byte[]> bodies, int periodMs) {
            try {
                int i = 0;
                while (!bodies.isEmpty() && !s.isClosed()) {
                    if (streaming && !stopped) {
                        send(ch, bodies.get(i++ % bodies.size()), true);
                    }
                    Thread.sleep(periodMs);
                }
            } catch (Exception e) {
                // connection gone
            }
        }

        // Splits a channel's bytes into 6-byte commands and framed bodies.
        void received(int ch, byte[] b) throws IOException {
            if (stopped) {
                return;
            }
            byte[] p = Arrays.copyOf(pending[ch], pending[ch].length + b.length);
            System.arraycopy(b, 0, p, pending[ch].length, b.length);
            while (p.length >= 6) {
                boolean framed = p[0] == 0x0A && (p[5] & 0xFF) == 0xA0;
                int n = framed ? 6 + ByteBuffer.wrap(p, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() : 6;
                if (p.length < n) {
                    break;
                }
                handle(ch, Arrays.copyOfRange(p, framed ? 6 : 0, n));
                p = Arrays.copyOfRange(p, n, p.length);
            }
            pending[ch] = p;
        }

        void handle(int ch, byte[] m) throws IOException {
            if (ch == 3) {
                talkBytes += m.length;
                if (talkOut != null) {
                    try (FileOutputStream f = new FileOutputStream(talkOut, true)) {
                        f.write(m);
                    }
                }
                return;
            }
            switch (m[0] & 0xFF) {
                case 0x50:
                    send(0, m, false);
                    break;
                case 0x10:
                    send(0, body(0x10, "{\"WifiSSID\":\"DemoWiFi\",\"Version\":\"1.0.0\",\"Electric\":\"100\",\"SDCardSwitch\":\""
                            + (sd != null ? "1" : "0") + "\",\"MotionDetection\":\"" + motionDetection
                            + "\",\"VideoType\":\"" + videoType + "\",\"Width\":\"1280\",\"Height\":\"720\"}", 0x01), true);
                    break;
                case 0x51:
                    StringBuilder list = new StringBuilder();
                    String[] names = sd != null ? sd.list() : new String[0];
                    Arrays.sort(names);
                    for (String name : names) {
                        list.append(list.length() > 0 ? ",\"" : "\"").append(name).append('"');
                    }
                    send(0, body(0x51, "{\"statusCode\":\"success\",\"fileList\":[" + list + "]}", 0x15), true);
                    break;
                case 0x54:
                    motionDetection = m[1] == 1;
                    send(0, new byte[]{0x54, m[1], 0, 0, 0, 0x45}, false);
                    break;
                case 0x56:
                    streaming = true;
                    break;
                case 0x57:
                    streaming = false;
                    break;
                case 0x58:
                    videoType = m[1];
                    break;
                case 0x59:
                    lens = m[1];
                    break;
                case 0x52:
                    sendFile(new String(m, 1, m.length - 2, StandardCharsets.UTF_8));
                    break;
                case 0x53:
                    if (new String(m, 1, m.length - 2, StandardCharsets.UTF_8).equals(downloadName)) {
                        download++;
                    }
                    break;
            }
        }

        private byte[] body(int head, String json, int tail) {
            byte[] j = json.getBytes(StandardCharsets.UTF_8);
            byte[] b = new byte[j.length + 2];
            b[0] = (byte) head;
            System.arraycopy(j, 0, b, 1, j.length);
            b[b.length - 1] = (byte) tail;
            return b;
        }

        // Chunks on ch4: B0, total, order, length (LE ints), content.
        private void sendFile(String name) {
            int id = ++download;
            downloadName = name;
            daemon(() -> {
                try {
                    byte[] f = Files.readAllBytes(new File(sd, name).toPath());
                    int total = Math.max(1, (f.length + 4095) / 4096);
                    for (int i = 0; i < total && id == download && !stopped; i++) {
                        int len = Math.min(4096, f.length - i * 4096);
                        send(4, ByteBuffer.allocate(13 + len).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0xB0).putInt(total)
                                .putInt(i).putInt(len).put(f, i * 4096, len).array(), true);
                        Thread.sleep(chunkDelayMs);
                    }
                } catch (Exception e) {
                    // no such file or connection gone
                }
            });
        }
    }
}
