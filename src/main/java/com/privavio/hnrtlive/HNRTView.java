/*
 * Drives the live view from the P2P video stream. Each access unit reaches onFrame on the P2P
 * thread. There its SPS and PPS are kept, units before the first key frame are dropped, and the
 * rest are decoded to a Bitmap by HNMediaCodeC. The view is then invalidated and, while recording,
 * the same bytes go to an MP4 muxer. onDraw reads the latest bitmap on the UI thread, hence
 * volatile, and the object's lock guards the recording state.
 */
package com.privavio.hnrtlive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.AttributeSet;
import android.view.View;

import com.p2p.manager.P2PManager;

import org.jcodec.codecs.h264.H264Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Live view: decodes the device's H.264 access units, draws the latest picture, takes photos and
 * records clips.
 */
public class HNRTView extends View {
    //false: frames are dropped until the next key frame (SPS+PPS+IDR)
    public volatile boolean is_sps_pps_ready;

    private final HNMediaCodeC hnMediaCodeC = new HNMediaCodeC();
    private volatile Bitmap bitmap;
    /**
     * Kept with a 4-byte start code in front; record passes them to the muxer as csd-0 and csd-1.
     */
    private byte[] sps;
    private byte[] pps;

    private boolean recording;
    private MediaMuxer muxer;
    private int track;
    private long recordStart;

    public HNRTView(Context context) {
        super(context);
    }

    public HNRTView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HNMediaCodeC getHnMediaCodeC() {
        return hnMediaCodeC;
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isForBidRecording() {
        return !is_sps_pps_ready;
    }

    public void startToPlay() {
        P2PManager.getInstance().setOnReceiveVideoDataListener((data, dataLen) -> onFrame(data));
        P2PManager.getInstance().sendVideoType();
        P2PManager.getInstance().startRtStream();
    }

    public void stopToPlay() {
        P2PManager.getInstance().stopRtStream();
    }

    //runs on the P2P video thread
    private void onFrame(byte[] data) {
        boolean keyFrame = false;
        for (ByteBuffer nal : H264Utils.splitFrame(ByteBuffer.wrap(data))) {
            // The low five bits of the NAL header are the H.264 unit type: 0x67 & 0x1F = 7 is an
            // SPS, and 0x68 & 0x1F = 8 is a PPS.
            int type = nal.get(nal.position()) & 0x1F;
            if (type == 7) {
                sps = withStartCode(nal);
                // Only an SPS marks the unit as a key frame, so an IDR sent without an SPS in the
                // same unit is decoded and recorded as a non-key frame.
                keyFrame = true;
            } else if (type == 8) {
                pps = withStartCode(nal);
            }
        }
        if (keyFrame) {
            // Nothing in this class sets the flag back to false, so after the first key frame
            // every unit is decoded.
            is_sps_pps_ready = true;
        }
        if (!is_sps_pps_ready) {
            return;
        }
        Bitmap frame = hnMediaCodeC.decode(data, keyFrame);
        if (frame == null) {
            return;
        }
        // bitmap is set before record runs, because record takes the clip's width and height from
        // it.
        bitmap = frame;
        postInvalidate();
        record(data, keyFrame);
    }

    private static byte[] withStartCode(ByteBuffer nal) {
        // Java zero-fills the array, so with byte 3 set to 1 it starts with 00 00 00 01. duplicate
        // copies the payload without moving the source buffer's position. A 10-byte NAL gives 14
        // bytes.
        byte[] bytes = new byte[nal.remaining() + 4];
        bytes[3] = 1;
        nal.duplicate().get(bytes, 4, nal.remaining());
        return bytes;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap frame = bitmap;
        if (frame != null) {
            canvas.drawBitmap(frame, null, new Rect(0, 0, getWidth(), getHeight()), null);
        }
    }

    /**
     * Saves the current picture as <epoch-millis>.jpg in dir.
     */
    public void takePhoto(String dir, boolean unused) {
        Bitmap frame = bitmap;
        if (frame == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, System.currentTimeMillis() + ".jpg"))) {
            frame.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The clip starts at the next key frame: <epoch-millis>.mp4 in the album folder.
     */
    public synchronized void startRecording() {
        recording = true;
    }

    public synchronized void stopRecording() {
        recording = false;
        if (muxer != null) {
            muxer.stop();
            muxer.release();
            muxer = null;
        }
    }

    private synchronized void record(byte[] data, boolean keyFrame) {
        if (!recording || (muxer == null && !keyFrame)) {
            return;
        }
        if (muxer == null) {
            File file = new File(getContext().getExternalFilesDir("localAlbum"), System.currentTimeMillis() + ".mp4");
            try {
                muxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (IOException e) {
                e.printStackTrace();
                recording = false;
                return;
            }
            MediaFormat format = MediaFormat.createVideoFormat("video/avc", bitmap.getWidth(), bitmap.getHeight());
            format.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
            format.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
            track = muxer.addTrack(format);
            muxer.start();
            recordStart = System.nanoTime();
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Timestamps are microseconds of arrival time since the muxer started; for example, a unit
        // arriving 2.5 s later gets 2500000. The whole unit, start codes included, is written as
        // one sample.
        info.set(0, data.length, (System.nanoTime() - recordStart) / 1000, keyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        muxer.writeSampleData(track, ByteBuffer.wrap(data), info);
    }
}
