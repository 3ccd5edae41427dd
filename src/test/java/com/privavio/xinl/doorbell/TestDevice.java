package com.privavio.xinl.doorbell;

import static org.robolectric.Shadows.shadowOf;

import android.media.RingtoneManager;
import android.os.Looper;

import com.p2p.dao.DaoManager;
import com.p2p.dao.DaoUtilsStore;
import com.p2p.manager.LocalDevice;
import com.p2p.manager.P2PManager;
import com.p2p.pppp_api.DoorbellStandIn;
import com.p2p.pppp_api.PPCS_APIs;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * The tests' host: a doorbell stand-in on a free port streaming a small clip, the app's database
 * and P2P state reset, and waiting while the main looper runs.
 */
public class TestDevice {
    public static final String DID = "TEST-000001-ABCDE";
    public static final int WIDTH = 160;
    public static final int HEIGHT = 120;

    /** Starts the stand-in (sd may be null) and points the P2P replacement at it. */
    public static DoorbellStandIn start(File sd) throws IOException {
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.h264");
        writeClip(clip, 10);
        File pcm = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tone.pcm");
        Files.write(pcm.toPath(), new byte[6400]);
        DoorbellStandIn device = new DoorbellStandIn(DID, 0, clip, pcm, sd, null);
        device.start();
        System.setProperty("doorbell.port", String.valueOf(device.getPort()));
        return device;
    }

    /** A red frame with a green square moving right, key frame every 5 frames, Annex-B. */
    public static void writeClip(File file, int frames) throws IOException {
        H264Encoder encoder = H264Encoder.createH264Encoder();
        encoder.setKeyInterval(5);
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int n = 0; n < frames; n++) {
                Picture rgb = Picture.create(WIDTH, HEIGHT, ColorSpace.RGB);
                byte[] p = rgb.getPlaneData(0);
                for (int i = 0; i < WIDTH * HEIGHT; i++) {
                    int x = i % WIDTH - n * 8;
                    boolean square = x >= 0 && x < 32 && i / WIDTH >= 40 && i / WIDTH < 72;
                    p[3 * i] = (byte) (square ? -128 : 127);
                    p[3 * i + 1] = (byte) (square ? 127 : -128);
                    p[3 * i + 2] = -128;
                }
                Picture yuv = Picture.create(WIDTH, HEIGHT, ColorSpace.YUV420J);
                ColorUtil.getTransform(ColorSpace.RGB, ColorSpace.YUV420J).transform(rgb, yuv);
                ByteBuffer au = encoder.encodeFrame(yuv, ByteBuffer.allocate(encoder.estimateBufferSize(yuv))).getData();
                out.getChannel().write(au);
            }
        }
    }

    /**
     * As the app starts: P2P initialised, the database opened, no session and no stored device;
     * the phone has a notification sound.
     */
    public static void reset() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(500, 0));
        PPCS_APIs.PPCS_Initialize("".getBytes());
        P2PManager.getInstance().close();
        DaoManager.getInstance().init(RuntimeEnvironment.getApplication());
        DaoUtilsStore.getInstance().getLocalDeviceUtils().deleteAll();
    }

    public static LocalDevice saveDevice(String did) {
        LocalDevice device = new LocalDevice(did, "Front door", "apil", false);
        DaoUtilsStore.getInstance().getLocalDeviceUtils().insert(device);
        return device;
    }

    /** Runs the main looper until the condition holds; fails after timeoutMs. */
    public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
