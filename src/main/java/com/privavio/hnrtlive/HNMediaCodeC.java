package com.privavio.hnrtlive;

import android.graphics.Bitmap;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.scale.ColorUtil;

import java.nio.ByteBuffer;

/**
 * H.264 decoder of the live view, pure Java (jcodec): one Annex-B access unit in, one picture out.
 */
public class HNMediaCodeC {
    private H264Decoder decoder = new H264Decoder();
    private byte[][] buffer;

    /**
     * Decodes one access unit. A key frame (SPS+PPS+IDR) sizes the picture buffer, so decoding
     * starts with one. Returns null once released.
     */
    public synchronized Bitmap decode(byte[] data, boolean keyFrame) {
        if (decoder == null) {
            return null;
        }
        ByteBuffer au = ByteBuffer.wrap(data);
        if (keyFrame) {
            // the SPS gives the cropped size; the decoder writes whole 16x16 macroblocks
            Size size = decoder.getCodecMeta(au).getSize();
            buffer = Picture.create((size.getWidth() + 15) & ~15, (size.getHeight() + 15) & ~15, ColorSpace.YUV420J).getData();
        }
        Picture pic = decoder.decodeFrame(au, buffer).cropped();
        Picture rgb = Picture.create(pic.getWidth(), pic.getHeight(), ColorSpace.RGB);
        ColorUtil.getTransform(pic.getColor(), ColorSpace.RGB).transform(pic, rgb);
        // jcodec keeps samples as signed bytes (value - 128)
        byte[] p = rgb.getPlaneData(0);
        int[] argb = new int[p.length / 3];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = 0xFF000000 | (p[3 * i] + 128) << 16 | (p[3 * i + 1] + 128) << 8 | (p[3 * i + 2] + 128);
        }
        return Bitmap.createBitmap(argb, pic.getWidth(), pic.getHeight(), Bitmap.Config.ARGB_8888);
    }

    public synchronized void release() {
        decoder = null;
        buffer = null;
    }
}
