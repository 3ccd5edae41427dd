/*
 * Exercises the P2PManager singleton against a DoorbellStandIn device whose SD card is a temporary
 * folder. It covers connect error codes, command callbacks, SD listing and chunked download,
 * reader threads ending when the device goes away, lens, talk, video-type and stream commands, and
 * heartbeat loss. Most tests go through connect(), which opens a session and then calls
 * threadStart(true); tearDown closes the session before the device.
 */
package com.privavio.xinl.doorbell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.p2p.manager.DownLoadAsyncTask;
import com.p2p.manager.P2PManager;
import com.p2p.pppp_api.DoorbellStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class P2PManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Singleton state carries over between tests unless tearDown closes it.
     */
    private final P2PManager p2p = P2PManager.getInstance();
    private DoorbellStandIn device;
    private File sd;

    @Before
    public void setUp() throws Exception {
        TestDevice.reset();
        // TemporaryFolder makes and removes this folder for each test; it backs the device's SD
        // card.
        sd = tmp.newFolder("sd");
        device = TestDevice.start(sd);
    }

    @After
    public void tearDown() throws Exception {
        p2p.close();
        device.close();
    }

    private void connect() {
        // A session handle is >= 0 on success; threadStart(true) follows, as every command test
        // here needs.
        assertTrue(p2p.connect(TestDevice.DID) >= 0);
        p2p.threadStart(true);
    }

    @Test
    public void connectCloseAndFailures() throws Exception {
        // Only connect is called here, without threadStart; close resets the handle to -1.
        assertTrue(p2p.connect(TestDevice.DID) >= 0);
        p2p.close();
        assertEquals(-1, p2p.getHandleSession());
        // A null DID gives -4; an unknown DID and a closed device both give -6 and leave the
        // handle at -1.
        assertEquals(-4, p2p.connect(null));
        assertEquals(-6, p2p.connect("TEST-999999-ZZZZZ"));
        device.close();
        assertEquals(-6, p2p.connect(TestDevice.DID));
        assertEquals(-1, p2p.getHandleSession());
    }

    @Test
    public void commandsRoundTrip() throws Exception {
        connect();
        AtomicReference<byte[]> info = new AtomicReference<>();
        p2p.requestDeviceInfo(info::set);
        TestDevice.waitFor("device info", 5000, () -> info.get() != null);
        // The reply is framed: first byte 0x10, last byte 0x01, JSON between them, which is why
        // the String skips one byte at each end.
        byte[] b = info.get();
        assertEquals(0x10, b[0]);
        assertEquals(0x01, b[b.length - 1]);
        assertEquals("DemoWiFi", new JSONObject(new String(b, 1, b.length - 2)).getString("WifiSSID"));
        AtomicReference<Boolean> on = new AtomicReference<>();
        // The callback receives the new state, and the device's own flag must follow it.
        p2p.enableMotionDetection(true, on::set);
        TestDevice.waitFor("motion on", 5000, () -> Boolean.TRUE.equals(on.get()));
        assertTrue(device.isMotionDetection());
        p2p.enableMotionDetection(false, on::set);
        TestDevice.waitFor("motion off", 5000, () -> Boolean.FALSE.equals(on.get()));
        assertFalse(device.isMotionDetection());
    }

    @Test
    public void sdCardFileArrivesByteForByte() throws Exception {
        byte[] content = new byte[10000];
        // Seeded, so the 10000 bytes are the same on every run.
        new Random(5).nextBytes(content);
        String name = "20240101120000.MOV";
        Files.write(new File(sd, name).toPath(), content);
        connect();
        AtomicReference<byte[]> list = new AtomicReference<>();
        p2p.requestSDCardList(list::set);
        TestDevice.waitFor("SD list", 5000, () -> list.get() != null);
        byte[] b = list.get();
        assertEquals(name, new JSONObject(new String(b, 1, b.length - 2)).getJSONArray("fileList").getString(0));
        File album = tmp.newFolder("album");
        AtomicReference<String> progress = new AtomicReference<>();
        // Keeps only the latest "n/total" report.
        p2p.onDownLoadProgressListener = (n, total) -> progress.set(n + "/" + total);
        p2p.requestSDCardFile(name, new File(album, "gone").getPath()); // a chunk that can't be written is no progress
        // The failed download's thread ends without any progress report.
        TestDevice.waitFor("failed download", 5000, () -> !p2p.downLoadThread.isAlive());
        assertNull(progress.get());
        p2p.requestSDCardFile(name, album.getPath());
        TestDevice.waitFor("download", 5000, () -> !p2p.downLoadThread.isAlive());
        // The 10000 bytes arrive in chunks, and the last report the listener sees is 2/3; the
        // written file must match byte for byte.
        assertEquals("2/3", progress.get());
        assertArrayEquals(content, Files.readAllBytes(new File(album, name).toPath()));
    }

    @Test
    public void readersAndDownloadsEndWhenTheDeviceGoesAway() throws Exception {
        connect();
        // Starts two downloads, one through P2PManager and one through DownLoadAsyncTask with
        // handle, folder and name, then closes the device under them.
        p2p.requestSDCardFile("20240101120000.jpg", tmp.getRoot().getPath());
        new DownLoadAsyncTask().execute(String.valueOf(p2p.getHandleSession()), tmp.getRoot().getPath(), "a.jpg");
        device.close();
        // Passes once no live thread has a com.p2p.manager frame in its stack, checked within 3 s.
        TestDevice.waitFor("the reading threads to end", 3000, () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> Arrays.toString(t.getStackTrace()).contains("com.p2p.manager.")));
    }

    @Test
    public void lensTalkVideoTypeAndStreamReachTheDevice() {
        connect();
        // Each pass sets exactly one of the four flags; the device reports lens i+1, e.g. the
        // third flag gives lens 3.
        for (int i = 0; i < 4; i++) {
            int lens = i + 1;
            p2p.controlLens(i == 0, i == 1, i == 2, i == 3);
            TestDevice.waitFor("lens " + lens, 5000, () -> device.getLens() == lens);
        }
        // 640 zero bytes of talk audio, counted exactly by the device.
        p2p.sendSpeak(new byte[640]);
        p2p.sendVideoType();
        TestDevice.waitFor("talk and video type", 5000, () -> device.getTalkBytes() == 640 && device.getVideoType() == 1);
        AtomicReference<byte[]> frame = new AtomicReference<>();
        p2p.setOnReceiveVideoDataListener((data, len) -> frame.set(data));
        p2p.startRtStream();
        TestDevice.waitFor("a video frame", 5000, () -> device.isStreaming() && frame.get() != null);
        // The first frame must begin with the H.264 start code 00 00 00 01.
        assertArrayEquals(new byte[]{0, 0, 0, 1}, Arrays.copyOf(frame.get(), 4));
        p2p.stopRtStream();
        TestDevice.waitFor("stream stop", 5000, () -> !device.isStreaming());
    }

    @Test
    public void heartbeatLossFiresOnHeartBreak() throws Exception {
        AtomicBoolean lost = new AtomicBoolean();
        // The listener closes the session itself, so the final check can expect -1.
        p2p.setOnHeartBreakListener(() -> {
            p2p.close();
            lost.set(true);
        });
        connect();
        Thread.sleep(2000); // answered heartbeats keep the count down
        device.stop();
        long stopped = System.currentTimeMillis();
        TestDevice.waitFor("heart break", 12000, lost::get);
        // Loss fires no sooner than 7 s after the device stops answering and within the 12 s wait.
        assertTrue(System.currentTimeMillis() - stopped > 7000);
        assertEquals(-1, p2p.getHandleSession());
    }
}
