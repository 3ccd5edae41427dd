/*
 * At process start, resolves three app-specific external storage directories into static path
 * fields that other screens read, then configures the SDK with the application context.
 */
package com.privavio.xinl.doorbell.activity.main;

import android.app.Application;

import com.AiPN.AiPNDataCenter;

public class MyApplication extends Application {
    //本地相册地址
    public static String localAlbumPath;
    //SD卡相册地址
    public static String sdCardAlbumPath;
    //最近一次视频画面地址
    public static String lastFramePath;

    @Override
    public void onCreate() {
        super.onCreate();

        //获取本地相册地址
        localAlbumPath = getExternalFilesDir("localAlbum").getPath();
        sdCardAlbumPath = getExternalFilesDir("sdCardAlbum").getPath();
        // getExternalFilesDir creates each named directory under the app's external files area
        // when it does not exist yet.
        lastFramePath = getExternalFilesDir("lastFramePath").getPath();

        //配置AiPN SDK信息
        AiPNDataCenter.getInstance().configAiPNSDK(this.getApplicationContext());
    }
}
