/*
 * Reports audio support as always true, logging the device SDK level on each call.
 */
package com.quatalio.util;

import android.os.Build;
import android.util.Log;

public class Util {
    public static boolean isAudioSupported() {
        Log.i("Util", "isAudioSupported:true (SDK:"+Build.VERSION.SDK_INT+")");
        return true;
    }
}
