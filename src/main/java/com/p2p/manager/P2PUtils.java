/*
 * Sets up the PPCS library on a background thread: it logs the API version and information, then
 * initializes, and runs a network detection only when initialization returns 0. deInitP2P shuts
 * the library down on the caller's thread and logs the result code.
 */
package com.p2p.manager;

import com.p2p.pppp_api.PPCS_APIs;
import com.p2p.pppp_api.st_PPCS_NetInfo;

public class P2PUtils {

    //初始化P2P
    public static void initP2P() {
        new Thread(() -> {
            //1、取得当前的版本号
            getVersion();
            //2、取得当前的API信息
            getAPIInformation();
            int Initialize = PPCS_APIs.PPCS_Initialize("".getBytes());
            //网络检测
            if (Initialize == 0) {
                detectNetwork();
            } else {
                LogP2P.e("", Initialize);
            }
        }).start();
    }

    //结束P2P
    public static void deInitP2P() {
        int DeInitialize = PPCS_APIs.PPCS_DeInitialize();
        LogP2P.e("", DeInitialize);
    }

    //取得API信息
    private static void getAPIInformation() {
        String information = PPCS_APIs.PPCS_GetAPIInformation();
        LogP2P.d(information);
    }

    private static void getVersion() {
        // The bytes are joined with no separator; for example, 0x03020100 logs 3210.
        int APIVersion = PPCS_APIs.PPCS_GetAPIVersion();//取得当前的版本号
        //版本号按字节从高到低输出
        LogP2P.d("getVersion: " + ((APIVersion >> 24) & 0xFF) + ""
                + ((APIVersion >> 16) & 0xFF) + ""
                + ((APIVersion >> 8) & 0xFF) + ""
                + ((APIVersion >> 0) & 0xFF));
    }

    //网络检测
    private static void detectNetwork() {
        st_PPCS_NetInfo mNetInfo = new st_PPCS_NetInfo();//用于存放返回的对象
        // The call fills mNetInfo, but only the return code is logged.
        int NetworkDetect = PPCS_APIs.PPCS_NetworkDetect(mNetInfo, 0);
        LogP2P.e("detectNetwork", NetworkDetect);
    }

}
