/*
 * Downloads a file over an open P2P session on an AsyncTask worker thread. It reads channel 4 in a
 * loop that alternates a 6-byte header, which sets the size of the next read, with a data packet
 * whose payload is appended to path/fileName. Each packet carries its total package count, its own
 * order and its payload length, all little-endian, before the payload. The loop ends on a negative
 * read result, when isStart is cleared, or after the package whose order is the total minus one.
 */
package com.p2p.manager;

import android.os.AsyncTask;
import android.util.Log;

import com.p2p.pppp_api.PPCS_APIs;

import java.io.File;
import java.io.RandomAccessFile;

public class DownLoadAsyncTask extends AsyncTask<String, Integer, String> {

    private String path;
    private String fileName;

    /**
     * Called from doInBackground after each written package, so it runs on the worker thread, not
     * the UI thread.
     */
    public OnDownLoadProgressListener onDownLoadProgressListener;

    /**
     * Clearing it stops the loop before the next read; volatile, so a flag cleared from another
     * thread is seen by the worker.
     */
    public volatile boolean isStart = true;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {
        // Expects three arguments: session ID as a decimal string, target directory and file name;
        // fewer throws before any read.
        int SessionID = Integer.parseInt(strings[0]);
        path = strings[1];
        fileName = strings[2];

        int readSize = 6;
        boolean written = true;

        while (isStart) {
            byte[] btPRead = new byte[readSize];
            int[] size = {readSize};
            int PRET = PPCS_APIs.PPCS_Read(SessionID, (byte) 4, btPRead, size, -1);

            LogP2P.e("DownLoadAsyncTask --- fileName: " + fileName + "    readSize: " + readSize, PRET);
            if (PRET < 0) {
                break;
            }

            // Only a 6-byte read is tested as a header, so a full packet starting with 0x0A is not
            // taken for one; a returned size of zero or less keeps the next read at 6 bytes.
            if (readSize == 6 && (btPRead[0] & 0xFF) == 0x0A && (btPRead[5] & 0xFF) == 0xA0) {
                int nextReadSize = P2PManager.getNextPackageReadSize(btPRead);
                readSize = nextReadSize > 0 ? nextReadSize : 6;
                continue;
            }
            // Layout: byte 0 marker, bytes 1-4 total count, 5-8 order, 9-12 payload length,
            // payload from byte 13.
            if ((btPRead[0] & 0xFF) == 0xB0 && btPRead.length >= 13) {
                int totalPackage = getTotalPackage(btPRead);
                int packageNum = getPackageOrder(btPRead);
                int packageLen = getPackageLength(btPRead);

                // A length longer than the bytes read, or negative because its top bit is set,
                // drops the packet instead of overrunning the copy.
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
                // Orders count from 0: with 16 packages, order 15 becomes 16 here and ends the
                // loop.
                if (packageNum == totalPackage) {
                    isStart = false;
                }
            }

            // the next read is a 6-byte header again
            readSize = 6;
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        Log.d("TAG", "onProgressUpdate: packageOrder: " + values[0] + "    totalPackage:  " + values[1]);
        if (onDownLoadProgressListener != null) {
            onDownLoadProgressListener.onDownLoadProgress(values[0], values[1]);
        }
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        Log.d("测试数据", "onCancelled: ");
    }

    private int getTotalPackage(byte[] btPRead) {
        // Little-endian: bytes 0x10 0x00 0x00 0x00 give 16; a set top bit in byte 4 gives a
        // negative value.
        int totalPackage = ((btPRead[1] & 0xFF) |
                (btPRead[2] & 0x000000FF) << 8 |
                (btPRead[3] & 0x000000FF) << 16 |
                (btPRead[4] & 0x000000FF) << 24
        );
        return totalPackage;
    }

    private int getPackageOrder(byte[] btPRead) {
        int packageOrder = ((btPRead[5] & 0xFF) |
                (btPRead[6] & 0x000000FF) << 8 |
                (btPRead[7] & 0x000000FF) << 16 |
                (btPRead[8] & 0x000000FF) << 24
        );
        return packageOrder;
    }

    private int getPackageLength(byte[] btPRead) {
        int packageLen = ((btPRead[9] & 0xFF) |
                (btPRead[10] & 0x000000FF) << 8 |
                (btPRead[11] & 0x000000FF) << 16 |
                (btPRead[12] & 0x000000FF) << 24
        );
        return packageLen;
    }

    private boolean write(byte[] packageContent, int packageNum) {
        try {
            File file = new File(path + "/" + fileName);
            // Package 0 starts a fresh file and discards any earlier file of that name; other
            // packages append to what is there.
            if (packageNum == 0) {
                if (file.exists()) {
                    file.delete();
                }
                file.createNewFile();
            }

            try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw")) {
                long length = file.length();
                // Seeking to the current length appends, so bytes land in arrival order, not in
                // package-order order.
                randomAccessFile.seek(length);
                randomAccessFile.write(packageContent, 0, packageContent.length);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public interface OnDownLoadProgressListener {
        void onDownLoadProgress(int packageNum, int totalPackage);
    }

}
