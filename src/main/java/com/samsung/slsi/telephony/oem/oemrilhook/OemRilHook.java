package com.samsung.slsi.telephony.oem.oemrilhook;

import android.content.Context;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

/**
 * Client of the vendor OEM RIL hook service, looked up by name in the service manager.
 */
public class OemRilHook {
    private static final String TAG = "OemRilHook";
    public static final String SERVICE_NAME = "oemrilhook";

    private final IOemRilHook mService;

    public OemRilHook(Context context) {
        mService = IOemRilHook.Stub.asInterface(ServiceManager.getService(SERVICE_NAME));
    }

    /** Asks the RIL of the given phone to reload its ECC list; false when that fails. */
    public boolean vendorRilUpdateEccList(int phoneId) {
        if (mService == null) {
            Log.e(TAG, "No " + SERVICE_NAME + " service");
            return false;
        }
        try {
            return mService.vendorRilUpdateEccList(phoneId);
        } catch (RemoteException e) {
            Log.e(TAG, "vendorRilUpdateEccList failed: " + e);
            return false;
        }
    }
}
