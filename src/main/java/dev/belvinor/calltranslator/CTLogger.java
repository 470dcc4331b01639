/*
 * Writes the app's trace lines to the Android log under "CT_" plus the caller's tag, so that
 * LogUploadReceiver's filter on 'CT_' finds them. The form with a throwable logs an error with its
 * stack trace.
 */
package dev.belvinor.calltranslator;

import android.util.Log;

public class CTLogger {

    public static void log(String tag, String msg) {
        Log.d("CT_" + tag, msg);
    }

    public static void log(String tag, String msg, Throwable t) {
        Log.e("CT_" + tag, msg, t);
    }
}
