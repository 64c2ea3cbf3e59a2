package com.brivivia.video3d.maker.movie;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes a Motion-JPEG movie in an AVI (RIFF) container: one JPEG picture per frame, one video
 * stream at a fixed frame rate. The headers are written first with zero counts and filled in by
 * close(), which also appends the idx1 index.
 */
public class MjpegAviWriter {

    private static final int AVIF_HASINDEX = 0x10;
    private static final int AVIIF_KEYFRAME = 0x10;

    // File offsets of the header fields close() fills in.
    private static final int POS_RIFF_SIZE = 4;
    private static final int POS_AVIH_MAX_BYTES_PER_SEC = 36;
    private static final int POS_AVIH_TOTAL_FRAMES = 48;
    private static final int POS_AVIH_BUFFER_SIZE = 60;
    private static final int POS_STRH_LENGTH = 140;
    private static final int POS_STRH_BUFFER_SIZE = 144;
    private static final int POS_MOVI_SIZE = 216;
    private static final int POS_MOVI = 220;

    private final RandomAccessFile mFile;
    private final int mFps;
    private final int mQuality;
    private final ByteArrayOutputStream mJpeg = new ByteArrayOutputStream();
    private final ByteArrayOutputStream mIndex = new ByteArrayOutputStream();
    private int mFrameCount;
    private int mMaxFrameSize;

    public MjpegAviWriter(File file, int width, int height, int fps, int quality) throws IOException {
        mFps = fps;
        mQuality = quality;
        mFile = new RandomAccessFile(file, "rw");
        mFile.setLength(0);

        ByteArrayOutputStream h = new ByteArrayOutputStream();
        fourcc(h, "RIFF");
        int32(h, 0);
        fourcc(h, "AVI ");
        fourcc(h, "LIST");
        int32(h, 192);
        fourcc(h, "hdrl");

        // Main AVI header
        fourcc(h, "avih");
        int32(h, 56);
        int32(h, 1000000 / fps); // microseconds per frame
        int32(h, 0); // max bytes per second
        int32(h, 0); // padding granularity
        int32(h, AVIF_HASINDEX);
        int32(h, 0); // total frames
        int32(h, 0); // initial frames
        int32(h, 1); // streams
        int32(h, 0); // suggested buffer size
        int32(h, width);
        int32(h, height);
        int32(h, 0);
        int32(h, 0);
        int32(h, 0);
        int32(h, 0);

        // Video stream header and format
        fourcc(h, "LIST");
        int32(h, 116);
        fourcc(h, "strl");
        fourcc(h, "strh");
        int32(h, 56);
        fourcc(h, "vids");
        fourcc(h, "MJPG");
        int32(h, 0); // flags
        int32(h, 0); // priority, language
        int32(h, 0); // initial frames
        int32(h, 1); // scale
        int32(h, fps); // rate: rate / scale = frames per second
        int32(h, 0); // start
        int32(h, 0); // length in frames
        int32(h, 0); // suggested buffer size
        int32(h, -1); // quality
        int32(h, 0); // sample size
        int16(h, 0);
        int16(h, 0);
        int16(h, width);
        int16(h, height);
        fourcc(h, "strf");
        int32(h, 40);
        int32(h, 40);
        int32(h, width);
        int32(h, height);
        int16(h, 1);
        int16(h, 24);
        fourcc(h, "MJPG");
        int32(h, width * height * 3);
        int32(h, 0);
        int32(h, 0);
        int32(h, 0);
        int32(h, 0);

        fourcc(h, "LIST");
        int32(h, 4);
        fourcc(h, "movi");
        mFile.write(h.toByteArray());
    }

    /**
     * Appends the bitmap as the next frame, JPEG-compressed. The bitmap must have the movie's size.
     */
    public void addFrame(Bitmap frame) throws IOException {
        mJpeg.reset();
        if (!frame.compress(Bitmap.CompressFormat.JPEG, mQuality, mJpeg)) {
            throw new IOException("JPEG compression failed");
        }
        int size = mJpeg.size();
        long offset = mFile.getFilePointer();

        ByteArrayOutputStream chunk = new ByteArrayOutputStream(size + 9);
        fourcc(chunk, "00dc");
        int32(chunk, size);
        mJpeg.writeTo(chunk);
        if ((size & 1) != 0) {
            chunk.write(0); // chunks are word aligned
        }
        mFile.write(chunk.toByteArray());

        // Index offsets count from the "movi" fourcc.
        fourcc(mIndex, "00dc");
        int32(mIndex, AVIIF_KEYFRAME);
        int32(mIndex, (int) (offset - POS_MOVI));
        int32(mIndex, size);

        mFrameCount++;
        mMaxFrameSize = Math.max(mMaxFrameSize, size);
    }

    /**
     * Writes the index and the frame counts and closes the file.
     */
    public void close() throws IOException {
        try {
            long moviEnd = mFile.getFilePointer();
            ByteArrayOutputStream idx = new ByteArrayOutputStream();
            fourcc(idx, "idx1");
            int32(idx, mIndex.size());
            mIndex.writeTo(idx);
            mFile.write(idx.toByteArray());

            patch(POS_RIFF_SIZE, (int) (mFile.getFilePointer() - 8));
            patch(POS_AVIH_MAX_BYTES_PER_SEC, mMaxFrameSize * mFps);
            patch(POS_AVIH_TOTAL_FRAMES, mFrameCount);
            patch(POS_AVIH_BUFFER_SIZE, mMaxFrameSize + 8);
            patch(POS_STRH_LENGTH, mFrameCount);
            patch(POS_STRH_BUFFER_SIZE, mMaxFrameSize + 8);
            patch(POS_MOVI_SIZE, (int) (moviEnd - POS_MOVI));
        } finally {
            mFile.close();
        }
    }

    private void patch(int pos, int value) throws IOException {
        mFile.seek(pos);
        ByteArrayOutputStream b = new ByteArrayOutputStream(4);
        int32(b, value);
        mFile.write(b.toByteArray());
    }

    private static void fourcc(ByteArrayOutputStream out, String code) {
        for (int i = 0; i < 4; i++) {
            out.write(code.charAt(i));
        }
    }

    private static void int32(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
    }

    private static void int16(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
    }
}
