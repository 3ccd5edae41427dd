// Stand-in for the vendor push-service SDK's LogUtil.
package mykj.stg.aipn.lgUtil;

import android.util.Log;

public class LogUtil {
    public static void d(String msg) {
        Log.d("AiPN", msg);
    }
}
