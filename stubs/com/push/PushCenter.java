// Stand-in for the vendor push-service SDK's PushCenter: holds the push channel name.
package com.push;

public class PushCenter {
    private static PushCenter instance;

    public String mAGName;

    public static synchronized PushCenter getInstance() {
        if (instance == null) {
            instance = new PushCenter();
        }
        return instance;
    }
}
