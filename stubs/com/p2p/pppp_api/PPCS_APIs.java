// Stand-in for the vendor's native P2P library: the same calls over TCP to DoorbellStandIn at
// system properties doorbell.host (default localhost) and doorbell.port (default 32100).
// Wire: the client sends writeUTF(DID), the device answers a boolean; then both ways frames of
// channel byte, int length, payload. A reader thread per session fills per-channel buffers.
package com.p2p.pppp_api;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PPCS_APIs {
    private static volatile boolean initialized;
    private static final AtomicInteger nextHandle = new AtomicInteger();
    private static final Map<Integer, Session> sessions = new ConcurrentHashMap<>();

    public static synchronized int PPCS_Initialize(byte[] parameter) {
        if (initialized) {
            return -2;
        }
        initialized = true;
        return 0;
    }

    public static synchronized int PPCS_DeInitialize() {
        for (Session s : sessions.values()) {
            s.end(-14);
        }
        sessions.clear();
        initialized = false;
        return 0;
    }

    public static String PPCS_GetAPIInformation() {
        return "PPCS stand-in over TCP";
    }

    public static int PPCS_GetAPIVersion() {
        return 0x01000000;
    }

    /**
     * Leaves netInfo unfilled and ignores udpPort, returning 0 whenever initialized; the real
     * library probes the network and writes what it finds into netInfo.
     */
    public static int PPCS_NetworkDetect(st_PPCS_NetInfo netInfo, int udpPort) {
        return initialized ? 0 : -1;
    }

    /**
     * Ignores enableLanSearch and udpPort, whereas the real library uses them to search the local
     * network and bind its UDP port; this stub always dials the one TCP address given by system
     * properties.
     */
    public static int PPCS_Connect(String did, byte enableLanSearch, int udpPort) {
        if (!initialized) {
            return -1;
        }
        if (did == null || did.isEmpty()) {
            return -4;
        }
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(System.getProperty("doorbell.host", "localhost"),
                    Integer.getInteger("doorbell.port", 32100)), 3000);
            socket.setSoTimeout(3000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeUTF(did);
            if (!in.readBoolean()) {
                socket.close();
                return -6;
            }
            socket.setSoTimeout(0);
            Session s = new Session(socket, out);
            int handle = nextHandle.getAndIncrement();
            sessions.put(handle, s);
            Thread t = new Thread(() -> s.receive(in));
            t.setDaemon(true);
            t.start();
            return handle;
        } catch (IOException e) {
            return -6;
        }
    }

    public static int PPCS_Close(int handle) {
        Session s = sessions.get(handle);
        if (s == null) {
            return -11;
        }
        s.end(-14);
        return 0;
    }

    public static int PPCS_Write(int handle, byte channel, byte[] data, int size) {
        Session s = sessions.get(handle);
        return s == null ? -11 : s.write(channel, data, size);
    }

    public static int PPCS_Read(int handle, byte channel, byte[] data, int[] size, int timeoutMs) {
        Session s = sessions.get(handle);
        return s == null ? -11 : s.read(channel, data, size[0], timeoutMs);
    }

    private static class Session {
        private final Socket socket;
        private final DataOutputStream out;
        private final byte[][] buf = new byte[8][0];
        private final int[] count = new int[8];
        private volatile int state; // 0 open, -14 closed here, -12 closed by the device

        Session(Socket socket, DataOutputStream out) {
            this.socket = socket;
            this.out = out;
        }

        void receive(DataInputStream in) {
            try {
                while (true) {
                    int ch = in.readUnsignedByte();
                    byte[] p = new byte[in.readInt()];
                    in.readFully(p);
                    append(ch, p);
                }
            } catch (IOException e) {
                end(-12);
            }
        }

        synchronized void append(int ch, byte[] p) {
            if (count[ch] + p.length > buf[ch].length) {
                buf[ch] = Arrays.copyOf(buf[ch], (count[ch] + p.length) * 2);
            }
            System.arraycopy(p, 0, buf[ch], count[ch], p.length);
            count[ch] += p.length;
            notifyAll();
        }

        synchronized void end(int code) {
            if (state == 0) {
                state = code;
            }
            notifyAll();
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        synchronized int read(int ch, byte[] data, int n, int timeoutMs) {
            long end = System.currentTimeMillis() + timeoutMs;
            try {
                while (state == 0 && count[ch] < n) {
                    long wait = end - System.currentTimeMillis();
                    if (timeoutMs < 0) {
                        wait();
                    } else if (wait > 0) {
                        wait(wait);
                    } else {
                        return -3;
                    }
                }
            } catch (InterruptedException e) {
                return -3;
            }
            if (state != 0) {
                return state;
            }
            System.arraycopy(buf[ch], 0, data, 0, n);
            System.arraycopy(buf[ch], n, buf[ch], 0, count[ch] -= n);
            return 0;
        }

        int write(int ch, byte[] data, int size) {
            if (state != 0) {
                return state;
            }
            try {
                synchronized (out) {
                    out.writeByte(ch);
                    out.writeInt(size);
                    out.write(data, 0, size);
                    out.flush();
                }
                return size;
            } catch (IOException e) {
                end(-12);
                return state;
            }
        }
    }
}
