/*
 * Stand-in for Qualcomm's RIL hook library, which talks to the modem and can't be had here:
 * it only logs each reload it is asked for.
 */
package com.qualcomm.qcrilhook;

import android.content.Context;
import android.util.Log;

public class QcRilHook {
    public static final String TAG = "QcRilHook";

    public QcRilHook(Context context, QcRilHookCallback callback) {
    }

    public boolean qcRilReloadQcrilConfig(int phoneId) {
        Log.d(TAG, "qcRilReloadQcrilConfig phone " + phoneId);
        return true;
    }

    public void dispose() {
    }
}
