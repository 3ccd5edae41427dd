// Stand-in for the vendor push-service SDK's AiPNDataCenter: keeps the app context, records
// subscriptions and runs the network-check callbacks.
package com.AiPN;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashMap;
import java.util.Map;

public class AiPNDataCenter {
    private static AiPNDataCenter instance;

    private Context mContext;
    public checkNetworkAndSdkCbk mCheckNetworkAndSdkCbk;
    public final AiPNSDK aipnSDK = new AiPNSDK();

    public static synchronized AiPNDataCenter getInstance() {
        if (instance == null) {
            instance = new AiPNDataCenter();
        }
        return instance;
    }

    public void configAiPNSDK(Context context) {
        mContext = context;
    }

    /**
     * On a background thread: onCheckStart, then onCheckResult with 0 when a network is connected, else -1.
     */
    public void startCheckNet() {
        new Thread(() -> {
            mCheckNetworkAndSdkCbk.onCheckStart(0);
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            mCheckNetworkAndSdkCbk.onCheckResult(0, info != null && info.isConnected() ? 0 : -1);
        }).start();
    }

    public interface checkNetworkAndSdkCbk {
        void onCheckStart(int uid);

        void onCheckResult(int uid, int ret);
    }

    public static class AiPNSDK {
        /** did -> subscribed */
        public final Map<String, Boolean> subscriptions = new HashMap<>();

        public int enableSubscribe(boolean enable, String did, String subscribeKey, int channel) {
            subscriptions.put(did, enable);
            return 0;
        }
    }
}
