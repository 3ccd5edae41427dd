/*
 * Keeps one PPCS session handle in a lazily created singleton and talks to the device with small
 * framed messages over it. Fixed six-byte command frames (header byte, four payload bytes, trailer
 * byte) go on channel 0. A length frame (0x0A, little-endian 32-bit length, 0xA0) announces the
 * size of the block that follows. connect stores the handle. threadStart(true) then starts a
 * one-second heartbeat timer and blocking reader threads for the command, video and audio
 * channels. The command reader routes replies by header/trailer pair to the listeners that the
 * request methods register, and each heartbeat reply resets the counter that the timer increments.
 */
package com.p2p.manager;

import android.media.AudioFormat;
import android.util.Log;

import com.p2p.decode.HNAudioTrack;
import com.p2p.pppp_api.PPCS_APIs;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class P2PManager {
    /**
     * Channel numbers passed to PPCS_Write and PPCS_Read; sendSpeak writes talk audio on channel
     * 3, which has no constant here.
     */
    private final byte CH_CMD = 0;//通道0：命令
    private final byte CH_VIDEO = 1;//通道1：视频数据
    private final byte CH_VOICE = 2; //通道2：音频数据

    /**
     * Holds -1 while there is no session, and most senders return early while it is negative.
     */
    private int mHandleSession;

    /**
     * Declared volatile so the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    public static volatile P2PManager p2PManager;

    private OnReceiveVideoDataListener onReceiveVideoDataListener;//接收到视频数据监听器
    private OnReceivePcmDataListener onReceivePcmDataListener;//接收到PCM音频数据监听器
    private onDetectSwitchListener onDetectSwitchListener;
    private OnHeartBreakListener onHeartBreakListener;//心跳包断开连接
    private OnDeviceInfoListener onDeviceInfoListener;//设备信息
    private OnSDCardListDataListener onSDCardListDataListener;

    private HNAudioTrack mPlayer;
    private Timer heartBreakTimer;
    /**
     * Incremented once per timer tick and reset to 0 when a heartbeat reply arrives; both sides
     * lock on P2PManager.class.
     */
    private int heartBreakCount;//心跳包计数

    /**
     * Each reader checks these flags once per loop, so a false set by threadStart(false) is seen
     * only after the current blocking PPCS_Read returns.
     */
    private volatile boolean isStartVideo;//是否开启接收视频数据线程
    private volatile boolean isStartVoice;//是否开启接收音频数据线程
    private volatile boolean isStartCmd;//是否开启接收CMD数据线程


    public DownLoadThread downLoadThread;

    private P2PManager() {
        mHandleSession = -1;
    }

    public static P2PManager getInstance() {
        if (p2PManager == null) {
            synchronized (P2PManager.class) {
                if (p2PManager == null) {
                    p2PManager = new P2PManager();
                }
            }
        }
        return p2PManager;
    }

    /**
     * 连接设备
     *
     * @param mCurrentVersionUID 设备的VUID
     */
    public int connect(String mCurrentVersionUID) {
        byte mCurrentDeviceType = 1;
        //取得设备的VUID，并根据mCurrentDeviceType的类型选择不同的方式连接设备
        int mHandle = PPCS_APIs.PPCS_Connect(mCurrentVersionUID, mCurrentDeviceType, 0);
        LogP2P.e("connect", mHandle);
        //记录mHandle的值，用于表示连接成功
        if (mHandle >= 0) {
            // Only a non-negative handle is stored, so a failed connect leaves the old value in
            // place, and the raw result goes back to the caller.
            mHandleSession = mHandle;
        }
        return mHandle;
    }

    /**
     * 关闭连接
     */
    public void close() {
        //关闭线程
        threadStart(false);
        // threadStart(false) has already cleared the reader flags and the heartbeat timer by this
        // point, and then the handle is closed and reset to -1.
        if (mHandleSession >= 0) {
            int mDisConnect = PPCS_APIs.PPCS_Close(mHandleSession);
            mHandleSession = -1;
            LogP2P.e("close", mDisConnect);
        }
    }

    /**
     * 获取设备信息
     */
    public void requestDeviceInfo(OnDeviceInfoListener onDeviceInfoListener) {
        if (mHandleSession < 0) {
            LogP2P.e("requestDeviceInfo: mHandleSession < 0");
            return;
        }
        // The listener is stored before the write so that a reply read on the command thread finds
        // it.
        this.onDeviceInfoListener = onDeviceInfoListener;
        byte cmd_buff[] = new byte[]{0x10, 0, 0, 0, 0, 0x01};
        int send = PPCS_APIs.PPCS_Write(mHandleSession, CH_CMD, cmd_buff, 6);
        LogP2P.e("requestDeviceInfo", send);
    }

    /**
     * 获取视频数据
     */
    public void startRtStream() {
        if (mHandleSession < 0) {
            LogP2P.e("startRtStream: mHandleSession < 0");
            return;
        }
        byte cmd_buff[] = new byte[]{0x56, 0, 0, 0, 0, 0x65};
        int send = PPCS_APIs.PPCS_Write(mHandleSession, CH_CMD, cmd_buff, 6);
        LogP2P.e("startRtStream", send);
    }

    /**
     * 关闭视频数据
     */
    public void stopRtStream() {
        if (mHandleSession < 0) {
            LogP2P.e("stopRtStream: mHandleSession < 0");
            return;
        }
        byte cmd_buff[] = new byte[]{0x57, 0, 0, 0, 0, 0x75};
        PPCS_APIs.PPCS_Write(mHandleSession, CH_CMD, cmd_buff, 6);
    }

    /**
     * 设置视频数据格式
     */
    public void sendVideoType() {
        if (mHandleSession < 0) {
            LogP2P.e("sendVideoType: mHandleSession < 0");
            return;
        }
        // Byte 1 carries the parameter value 1, and the trailer needs a cast because 0x85 is
        // outside the signed byte range.
        byte cmd_buff[] = new byte[]{0x58, 0x01, 0, 0, 0, (byte) 0x85};
        int send = PPCS_APIs.PPCS_Write(mHandleSession, CH_CMD, cmd_buff, 6);
        LogP2P.e("sendVideoType", send);
    }

    /**
     * 发送说话
     *
     * @param buffer
     */
    public void sendSpeak(byte[] buffer) {
        if (mHandleSession < 0) {
            LogP2P.e("sendSpeak: mHandleSession < 0");
            return;
        }
        int len = buffer.length;
        // The audio goes out as a length frame followed by the raw bytes, both on channel 3; for
        // example, 320 bytes (0x140) gives {0x0A, 0x40, 0x01, 0, 0, 0xA0} and then the 320 bytes.
        byte[] lenArr = lengthToByteArr(len);

        int send1 = PPCS_APIs.PPCS_Write(mHandleSession, (byte) 3, lenArr, 6);
        int send2 = PPCS_APIs.PPCS_Write(mHandleSession, (byte) 3, buffer, len);
        LogP2P.e("sendSpeak: " + send1 + " = ", send1);
        LogP2P.e("sendSpeak: " + send2 + " = ", send2);
    }

    /**
     * 控制镜头
     *
     * @param mUpDown
     * @param mLeftRight
     * @param mReset
     */
    public void controlLens(boolean mUpDown, boolean mLeftRight, boolean mReset, boolean mLensZoom) {
        if (mHandleSession < 0) {
            LogP2P.e("controlLens: mHandleSession < 0");
            return;
        }
        byte mControlDeviceByte[] = new byte[]{0x59, 0, 0, 0, 0, (byte) 0x95};
        // Only the first true flag counts, checked in the order up/down, left/right, reset, zoom;
        // with all four false, byte 1 stays 0 and the frame is still sent.
        if (mUpDown) { //控制上下
            mControlDeviceByte[1] = 1;
        } else if (mLeftRight) { //控制左右
            mControlDeviceByte[1] = 2;

        } else if (mReset) { //控制居中
            mControlDeviceByte[1] = 3;

        } else if (mLensZoom) { //改变镜头焦距
            mControlDeviceByte[1] = 4;
        }
        PPCS_APIs.PPCS_Write(mHandleSession, CH_CMD, mControlDeviceByte, 6);
    }

    /**
     * 开启或关闭移动侦测功能
     */
    public void enableMotionDetection(boolean on, onDetectSwitchListener onDetectSwitchListener) {
        if (mHandleSession < 0) {
            LogP2P.e("enableMotionDetection: mHandleSession < 0");
            return;
        }
        this.onDetectSwitchListener = onDetectSwitchListener;
        byte cmd_buff[] = new byte[]{0x54, 0, 0, 0, 0, 0x45};
        // Byte 1 is 1 to turn detection on and 0 to turn it off, and the command thread reads byte
        // 1 of the reply the same way.
        if (on) {
            cmd_buff[1] = 1;
        }
        int send = PPCS_APIs.PPCS_Write(mHandleSession, CH_CMD, cmd_buff, 6);
        LogP2P.e("enableMotionDetection", send);
    }

    public void setOnReceiveVideoDataListener(OnReceiveVideoDataListener onReceiveVideoDataListener) {
        this.onReceiveVideoDataListener = onReceiveVideoDataListener;
    }

    public void setOnReceivePcmDataListener(OnReceivePcmDataListener onReceivePcmDataListener) {
        this.onReceivePcmDataListener = onReceivePcmDataListener;
    }

    public void setOnHeartBreakListener(OnHeartBreakListener onHeartBreakListener) {
        this.onHeartBreakListener = onHeartBreakListener;
    }

    /**
     * 创建视频、音频、心跳包和CMD线程（切记在连接设备成功后再开启）
     * 传入false时停止心跳包定时器并结束各接收线程
     */
    public void threadStart(boolean flag) {
        // On false, only the most recently created timer is cancelled and the flags are cleared;
        // each reader then exits at its next loop check.
        if (flag) {
            createHeartBreakTimer();
            createVideoThread();
            createVoiceThread();
            createCmdThread();
        } else {
            if (heartBreakTimer != null) {
                heartBreakTimer.cancel();
            }
            isStartVideo = false;
            isStartVoice = false;
            isStartCmd = false;
        }
    }

    /**
     * 创建CMD线程
     */
    private void createCmdThread() {
        isStartCmd = true;
        new Thread(() -> {
            // Reads alternate between six-byte frames and, after a length frame, one read of the
            // announced size; that larger block is also tested against the same header/trailer
            // pairs using its first and last bytes.
            int readSize = 6;
            while (isStartCmd) {
                byte[] data = new byte[readSize];
                int[] size = new int[]{data.length};
                // A timeout of -1 blocks until data arrives, and any negative result ends this
                // thread.
                int Read = PPCS_APIs.PPCS_Read(mHandleSession, CH_CMD, data, size, -1);
                LogP2P.d("" + Read + "data: " + Arrays.toString(data));
                if (Read < 0) {
                    LogP2P.e("", Read);
                    break;
                }

                //7.2、判断包头包尾
                int common_format_header = data[0] & 0xFF;
                int common_format_trailer = data[data.length - 1] & 0xFF;
                if (common_format_header == 0x50 && common_format_trailer == 0x05) {
                    //心跳包
                    recoverHeartBreakCount();
                } else if (common_format_header == 0x51 && common_format_trailer == 0x15) {
                    //收到SD卡文件列表数据
                    if (onSDCardListDataListener != null) {
                        onSDCardListDataListener.onSDCardListData(data);
                    }
                } else if (common_format_header == 0x10 && common_format_trailer == 0x01) {
                    //设备信息
                    if (onDeviceInfoListener != null) {
                        onDeviceInfoListener.onDeviceInfo(data);
                    }
                } else if (common_format_header == 0x54 && common_format_trailer == 0x45) {
                    //移动侦测开关
                    if (onDetectSwitchListener != null) {
                        // Byte 1 of the reply holds the detection state, and 1 means on.
                        onDetectSwitchListener.onDetectSwitch(data[1] == 1);
                    }
                }
                //进入标准格式读取
                if (common_format_header == 0x0A && common_format_trailer == 0xA0) {
                    readSize = validReadSize(getNextPackageReadSize(data));
                } else {
                    readSize = 6;
                }
                Log.d("TAG", "CMDreadSize: " + readSize);
            }
        }).start();
    }

    /**
     * 创建音频数据接收线程
     */
    private void createVoiceThread() {
        isStartVoice = true;
        new Thread(() -> {
            // The player is set for 8 kHz mono 16-bit PCM, created on this thread and published
            // through mPlayer.
            HNAudioTrack player = new HNAudioTrack(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
            mPlayer = player;
            player.init();
            int readSize = 6;
            while (isStartVoice) {
                byte[] data = new byte[readSize];

                //3、根据通道2去接收设备发送过来的数据
                //参数1：需要接收的通道号
                //参数2：byte数据
                //参数3：需要接受数据的长度
                //参数4：时间(-1代表用不超时模式接收，其他值为等待超时的时间)
                int[] size = new int[]{data.length};
                int Read = PPCS_APIs.PPCS_Read(mHandleSession, CH_VOICE, data, size, -1);
                if (Read < 0) {
                    LogP2P.e("", Read);
                    break;
                }
                //7.2对音频数据进行标准格式或非标准格式解析
                if (readSize == 6) {
                    int common_format_header = data[0] & 0xFF;
                    int common_format_trailer = data[data.length - 1] & 0xFF;
                    if (common_format_header == 0x0A && common_format_trailer == 0xA0) {
                        readSize = validReadSize(getNextPackageReadSize(data));
                        continue;
                    }
                }
                // With sound off, the block is still read and then dropped, so the channel keeps
                // draining.
                if (isSoundOn) {
                    //8.1、调用原生方法进行播放
                    player.playAudioTrack(data, 0, data.length);
                    //8.2、调用监听器将音频数据返回给需要的界面
                    if (onReceivePcmDataListener != null) {
                        onReceivePcmDataListener.onReceivePcmData(data, data.length);
                    }
                }
                //重新读取包头
                readSize = 6;
            }
            // mPlayer is cleared only if it still points at this thread's player, so a player set
            // by a newer voice thread is kept.
            player.release();
            if (mPlayer == player) {
                mPlayer = null;
            }
        }).start();
    }

    public boolean isSoundOn = true;

    /**
     * 创建视频数据接受线程
     */
    private void createVideoThread() {
        isStartVideo = true;
        new Thread(() -> {
            int readSize = 6;
            while (isStartVideo) {
                //4、对需要接受视频数据的缓存进行初始化
                byte[] data = new byte[readSize];
                //5、根据通道1去接受设备发送过来的数据
                //参数1：需要接收的通道号
                //参数2：byte数据
                //参数3：需要接受数据的长度
                //参数4：时间(-1代表用不超时模式接收，其他值为等待超时的时间)
                int[] size = new int[]{data.length};
                int Read = PPCS_APIs.PPCS_Read(mHandleSession, CH_VIDEO, data, size, -1);
                if (Read < 0) {
                    LogP2P.e("", Read);
                    break;
                }

                //7.1对视频数据进行标准格式或非标准格式解析
                if (readSize == 6) {
                    int common_format_header = data[0] & 0xFF;
                    int common_format_trailer = data[data.length - 1] & 0xFF;
                    if (common_format_header == 0x0A && common_format_trailer == 0xA0) {
                        readSize = validReadSize(getNextPackageReadSize(data));
                        continue;
                    }
                }
                //7.3标准格式将数据发送给需要的界面
                if (onReceiveVideoDataListener != null) {
                    // Only blocks whose first byte is 0x03 are passed on, with their first 9 bytes
                    // removed; for example, a 1009-byte block gives 1000 bytes. Blocks with other
                    // first bytes are dropped.
                    if (data[0] == 0x03) {
                        if (readSize - 9 >= 0) {
                            byte[] bytes = new byte[readSize - 9];
                            System.arraycopy(data, 9, bytes, 0, bytes.length);
                            onReceiveVideoDataListener.onReceiveVideoData(bytes, bytes.length);
                        } else {
                            //数据长度不足时保持当前读取长度
                            continue;
                        }
                    }
                }
                //重新读取包头
                readSize = 6;
            }
        }).start();
    }

    /**
     * Decodes bytes 1 to 4 as a little-endian 32-bit int, the inverse of lengthToByteArr; for
     * example, {0x0A, 0x00, 0x04, 0, 0, 0xA0} gives 0x400 = 1024. A set top bit gives a negative
     * result, which validReadSize turns into 6.
     */
    public static int getNextPackageReadSize(byte[] headerByte) {
        int len = 0;
        int header_8 = headerByte[1] & 0xFF;
        int header_16 = (headerByte[2] & 0xFF) << 8;
        int header_24 = (headerByte[3] & 0xFF) << 16;
        int header_32 = (headerByte[4] & 0xFF) << 24;
        len = header_32 | header_24 | header_16 | header_8;

        return len;
    }

    /**
     * 包长度不为正数时重新读取包头
     */
    private static int validReadSize(int len) {
        // Zero or negative lengths fall back to a six-byte header read, so new byte[readSize]
        // never gets a negative size.
        return len > 0 ? len : 6;
    }

    /**
     * 创建心跳包线程
     */
    private void createHeartBreakTimer() {
        // The count is reset before scheduling; the task runs at once and then every 1000 ms.
        heartBreakCount = 0;
        heartBreakTimer = new Timer();
        heartBreakTimer.schedule(new TimerTask() {
            @Override//计数超过8次没有收到心跳包应答时回调onHeartBreak接口
            public void run() {
                synchronized (P2PManager.class) {
                    // With no reply, the ninth tick makes the count 9, which fires onHeartBreak
                    // and cancels the task. That run still sends one more heartbeat, because the
                    // send is outside the if.
                    heartBreakCount++;
                    LogP2P.d("heartBreakCount: " + heartBreakCount);
                    if (heartBreakCount > 8) {
                        if (onHeartBreakListener != null) {
                            //超过8次没有接收到心跳包应答，回调
                            onHeartBreakListener.onHeartBreak();
                        }
                        cancel();
                    }
                }
                //发送心跳包，一秒发送一次
                sendHeartBreakData();
            }
        }, 0, 1000);
    }

    /**
     * 恢复心跳包计数
     */
    private void recoverHeartBreakCount() {
        // This uses the same lock as the timer task, so a reset cannot interleave with an
        // increment and check.
        synchronized (P2PManager.class) {
            heartBreakCount = 0;
        }
    }

    public interface OnReceiveVideoDataListener {
        void onReceiveVideoData(byte[] data, int dataLen);
    }

    public interface OnReceivePcmDataListener {
        void onReceivePcmData(byte[] data, int dataLen);
    }

    public interface OnHeartBreakListener {
        void onHeartBreak();
    }

    //发送心跳包
    private void sendHeartBreakData() {
        // The heartbeat frame uses the same 0x50/0x05 pair that the command thread treats as a
        // heartbeat reply.
        byte heartBreakDataByte[] = new byte[]{0x50, 0, 0, 0, 0, 0x05};
        int send = PPCS_APIs.PPCS_Write(mHandleSession, CH_CMD, heartBreakDataByte, 6);
        LogP2P.e("sendHeartBreakData", send);
    }

    public void requestSDCardList(OnSDCardListDataListener onSDCardListDataListener) {
        // The reply arrives as a 0x51...0x15 frame, which the command thread passes to this
        // listener.
        this.onSDCardListDataListener = onSDCardListDataListener;
        byte cmd_buff[] = new byte[]{0x51, 0, 0, 0, 0, 0x15};
        int send = PPCS_APIs.PPCS_Write(mHandleSession, CH_CMD, cmd_buff, 6);
        LogP2P.e("requestSDCardList", send);
    }

    public void requestSDCardFile(String sdFileName, String sdPath) {
        // getBytes uses the platform default charset. The file frame is 0x52, the name bytes, then
        // 0x25, preceded by a length frame of the name length plus 2; for example, a 5-byte name
        // gives length 7.
        byte[] cmd_buff = sdFileName.getBytes();
        int cmdlen = cmd_buff.length + 2;
        byte lenArr[] = lengthToByteArr(cmdlen);
        byte[] buff = new byte[cmdlen];
        buff[0] = 0x52;
        buff[buff.length - 1] = 0x25;
        System.arraycopy(cmd_buff, 0, buff, 1, cmd_buff.length);
        int send1 = PPCS_APIs.PPCS_Write(mHandleSession, CH_CMD, lenArr, 6);
        int send2 = PPCS_APIs.PPCS_Write(mHandleSession, CH_CMD, buff, buff.length);
        LogP2P.e("requestSDCardFile: " + send1 + " = ", send1);
        LogP2P.e("requestSDCardFile: " + send2 + " = ", send2);
        // A download thread starts only if the file frame write returns a positive value; any
        // previous thread gets isStart set to false and its reference is dropped.
        if (send2 > 0) {
            //下载文件
            if (downLoadThread != null) {
                downLoadThread.isStart = false;
                downLoadThread = null;
            }
            downLoadThread = new DownLoadThread();
            downLoadThread.init(mHandleSession, sdPath, sdFileName);
            // The progress listener is copied only if it is set at this moment, so setting it
            // later does not reach this thread.
            if (onDownLoadProgressListener != null) {
                downLoadThread.onDownLoadProgressListener = onDownLoadProgressListener;
            }
            downLoadThread.start();
        }
    }

    /**
     * Set this before requestSDCardFile, because that call copies it into the download thread it
     * starts.
     */
    public DownLoadAsyncTask.OnDownLoadProgressListener onDownLoadProgressListener;

    public void stopDownloadSDCardFile(String sdFileName) {
        // Uses the same framing as requestSDCardFile but with 0x53/0x35; no local download thread
        // is touched here.
        byte[] cmd_buff = sdFileName.getBytes();
        int cmdlen = cmd_buff.length + 2;
        byte lenArr[] = lengthToByteArr(cmdlen);
        byte[] buff = new byte[cmdlen];
        buff[0] = 0x53;
        buff[buff.length - 1] = 0x35;
        System.arraycopy(cmd_buff, 0, buff, 1, cmd_buff.length);
        int send1 = PPCS_APIs.PPCS_Write(mHandleSession, CH_CMD, lenArr, 6);
        int send2 = PPCS_APIs.PPCS_Write(mHandleSession, CH_CMD, buff, buff.length);
        LogP2P.e("stopDownloadSDCardFile: " + send1 + " = ", send1);
        LogP2P.e("stopDownloadSDCardFile: " + send2 + " = ", send2);
    }

    public int getHandleSession() {
        return mHandleSession;
    }

    public interface OnDeviceInfoListener {
        void onDeviceInfo(byte[] deviceInfoByte);
    }

    public interface OnSDCardListDataListener {
        void onSDCardListData(byte[] sdCardListDataByte);
    }

    public interface onDetectSwitchListener {
        void onDetectSwitch(boolean isOpen);
    }

    /**
     * Each shift followed by a byte cast keeps the low 8 bits, so the 32-bit length sits
     * little-endian between 0x0A and 0xA0.
     */
    private byte[] lengthToByteArr(int len) {
        return new byte[]{
                0x0A, (byte) len, (byte) (len >> 8), (byte) (len >> 16), (byte) (len >> 24), (byte) 0xA0
        };
    }
}
