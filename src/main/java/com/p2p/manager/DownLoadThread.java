/*
 * Runs the same header-then-packet download loop as DownLoadAsyncTask, but on a plain Thread. Each
 * packet's payload is appended to path/fileName, and progress is reported to the listener on this
 * thread. init must be called before start so that the session ID, directory and file name are
 * set. The loop ends on a negative read result, when isStart is cleared, or after the last package
 * by order.
 */
package com.p2p.manager;

import com.p2p.pppp_api.PPCS_APIs;

import java.io.File;
import java.io.RandomAccessFile;

public class DownLoadThread extends Thread {

    private int SessionID;
    private String path;
    private String fileName;

    /**
     * Invoked on this thread after each successful write, with the package order and the total
     * count.
     */
    public DownLoadAsyncTask.OnDownLoadProgressListener onDownLoadProgressListener;

    /**
     * Volatile so that clearing it from another thread stops the loop before its next read.
     */
    public volatile boolean isStart = true;

    /**
     * Call before start(): values set here are visible in run because Thread.start happens-before
     * the new thread's actions.
     */
    public void init(int SessionID, String path, String fileName) {
        this.SessionID = SessionID;
        this.path = path;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        super.run();

        int readSize = 6;
        boolean written = true;

        while (isStart) {
            byte[] btPRead = new byte[readSize];
            int[] size = {readSize};
            int PRET = PPCS_APIs.PPCS_Read(SessionID, (byte) 4, btPRead, size, -1);

            LogP2P.e("DownLoadThread --- fileName: " + fileName + "    readSize: " + readSize, PRET);
            if (PRET < 0) {
                break;
            }

            // A header is only tested on a 6-byte read; its markers are 0x0A in the first byte and
            // 0xA0 in the last.
            if (readSize == 6 && (btPRead[0] & 0xFF) == 0x0A && (btPRead[5] & 0xFF) == 0xA0) {
                int nextReadSize = P2PManager.getNextPackageReadSize(btPRead);
                readSize = nextReadSize > 0 ? nextReadSize : 6;
                continue;
            }
            // readSize > 6 keeps a header-sized read that starts with 0xB0 out of this branch; the
            // 13-byte minimum covers the marker and the three 4-byte fields.
            if ((btPRead[0] & 0xFF) == 0xB0 && readSize > 6 && btPRead.length >= 13) {
                int totalPackage = getTotalPackage(btPRead);
                int packageNum = getPackageOrder(btPRead);
                int packageLen = getPackageLength(btPRead);

                // Drops a packet whose declared length is negative or exceeds the bytes read, then
                // goes back to reading a header.
                if (packageLen < 0 || packageLen > btPRead.length - 13) {
                    readSize = 6;
                    continue;
                }

                byte[] packageContent = new byte[packageLen];
                System.arraycopy(btPRead, 13, packageContent, 0, packageLen);

                // after a chunk that could not be written no more is written or reported, so a
                // broken file never reaches 100 %; the rest is still read off the channel
                written = written && write(packageContent, packageNum);
                if (written && onDownLoadProgressListener != null) {
                    onDownLoadProgressListener.onDownLoadProgress(packageNum, totalPackage);
                }

                packageNum++;
                // With 16 packages numbered from 0, order 15 becomes 16 here and stops the loop.
                if (packageNum == totalPackage) {
                    isStart = false;
                }
            }

            // the next read is a 6-byte header again
            readSize = 6;
        }

    }

    private int getTotalPackage(byte[] btPRead) {
        // The masks 0xFF and 0x0000FF both keep only the low byte, so the four bytes combine
        // little-endian: 0x10 0x00 0x00 0x00 gives 16.
        int totalPackage = ((btPRead[1] & 0xFF) |
                (btPRead[2] & 0x0000FF) << 8 |
                (btPRead[3] & 0xFF) << 16 |
                (btPRead[4] & 0x0000FF) << 24
        );
        return totalPackage;
    }

    private int getPackageOrder(byte[] btPRead) {
        int packageOrder = ((btPRead[5] & 0xFF) |
                (btPRead[6] & 0x0000FF) << 8 |
                (btPRead[7] & 0xFF) << 16 |
                (btPRead[8] & 0x0000FF) << 24
        );
        return packageOrder;
    }

    private int getPackageLength(byte[] btPRead) {
        int packageLen = ((btPRead[9] & 0xFF) |
                (btPRead[10] & 0x0000FF) << 8 |
                (btPRead[11] & 0xFF) << 16 |
                (btPRead[12] & 0x0000FF) << 24
        );
        return packageLen;
    }

    private boolean write(byte[] packageContent, int packageNum) {
        try {
            File file = new File(path + "/" + fileName);
            // Package 0 deletes and recreates the file; any later package appends at the current
            // end of the file.
            if (packageNum == 0) {
                if (file.exists()) {
                    file.delete();
                }
                file.createNewFile();
            }

            try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw")) {
                long length = file.length();
                randomAccessFile.seek(length);
                randomAccessFile.write(packageContent, 0, packageContent.length);
            }
            return true;
        } catch (Exception e) {
            // Any failure returns false, which disables later writes and progress reports in run.
            e.printStackTrace();
            return false;
        }
    }

    public interface OnDownLoadProgressListener {
        void onDownLoadProgress(int packageNum, int totalPackage);
    }

}
