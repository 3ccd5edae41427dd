/*
 * Logs through android.util.Log under one tag. It turns PPCS result codes into their constant
 * names, so a failed P2P call shows both the number and its meaning.
 */
package com.p2p.manager;

import android.util.Log;

public class LogP2P {

    /**
     * A single tag lets all P2P output be filtered together in logcat.
     */
    private static final String TAG = "CC_P2P";

    /**
     * Debug level, for plain messages with no result code.
     */
    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    /**
     * Logs only the code and its name, with an empty message prefix.
     */
    public static void e(int errorCode) {
        e("", errorCode);
    }

    /**
     * Every call logs at error level, success code 0 included; the download loops pass each read
     * result here.
     */
    public static void e(String message, int errorCode) {
        String errorMsg = "";
        // Codes outside the table, such as 1 or -30, leave the name empty. -5000 is the only
        // listed code outside the range 0 to -25.
        switch (errorCode) {
            case -5000:
                errorMsg = "ER_ANDROID_NULL";
                break;
            case -18:
                errorMsg = "ERROR_PPCS_UDP_PORT_BIND_FAILED";
                break;
            case -17:
                errorMsg = "ERROR_PPCS_MAX_SESSION";
                break;
            case -16:
                errorMsg = "ERROR_PPCS_USER_LISTEN_BREAK";
                break;
            case -25:
                errorMsg = "ERROR_PPCS_FAIL_TO_ALLOCATE_MEMORY";
                break;
            case -24:
                errorMsg = "ERROR_PPCS_FAILED_TO_CONNECT_TCP_RELAY";
                break;
            case -23:
                errorMsg = "ERROR_PPCS_INVALID_DSK";
                break;
            case -22:
                errorMsg = "ERROR_PPCS_FAIL_TO_CREATE_THREAD";
                break;
            case -21:
                errorMsg = "ERROR_PPCS_INVALID_APILICENSE";
                break;
            case -20:
                errorMsg = "ERROR_PPCS_SESSION_CLOSED_INSUFFICIENT_MEMORY";
                break;
            case -19:
                errorMsg = "ERROR_PPCS_USER_CONNECT_BREAK";
                break;
            case -15:
                errorMsg = "ERROR_PPCS_REMOTE_SITE_BUFFER_FULL";
                break;
            case -14:
                errorMsg = "ERROR_PPCS_SESSION_CLOSED_CALLED";
                break;
            case -13:
                errorMsg = "ERROR_PPCS_SESSION_CLOSED_TIMEOUT";
                break;
            case -12:
                errorMsg = "ERROR_PPCS_SESSION_CLOSED_REMOTE";
                break;
            case -11:
                errorMsg = "ERROR_PPCS_INVALID_SESSION_HANDLE";
                break;
            case -10:
                errorMsg = "ERROR_PPCS_NO_RELAY_SERVER_AVAILABLE";
                break;
            case -9:
                errorMsg = "ERROR_PPCS_ID_OUT_OF_DATE";
                break;
            case -8:
                errorMsg = "ERROR_PPCS_INVALID_PREFIX";
                break;
            case -7:
                errorMsg = "ERROR_PPCS_FAIL_TO_RESOLVE_NAME";
                break;
            case -6:
                errorMsg = "ERROR_PPCS_DEVICE_NOT_ONLINE";
                break;
            case -5:
                errorMsg = "ERROR_PPCS_INVALID_PARAMETER";
                break;
            case -4:
                errorMsg = "ERROR_PPCS_INVALID_ID";
                break;
            case -3:
                errorMsg = "ERROR_PPCS_TIME_OUT";
                break;
            case -2:
                errorMsg = "ERROR_PPCS_ALREADY_INITIALIZED";
                break;
            case -1:
                errorMsg = "ERROR_PPCS_NOT_INITIALIZED";
                break;
            case 0:
                errorMsg = "ERROR_PPCS_SUCCESSFUL";
                break;
        }

        // Example: e("open", -3) logs "open    errorCode: -3    ERROR_PPCS_TIME_OUT".
        e(message + "    errorCode: " + errorCode + "    " + errorMsg);
    }

}
