/*
 * Stand-in for the vendor OEM RIL hook service, a device's: it only logs each ECC list reload
 * that it is asked for.
 */
package standins;

import android.os.IBinder;
import android.util.Log;

import com.samsung.slsi.telephony.oem.oemrilhook.IOemRilHook;

public class OemRilHookService implements IOemRilHook {
    public static final String TAG = "OemRilHookService";

    @Override
    public boolean vendorRilUpdateEccList(int phoneId) {
        Log.d(TAG, "vendorRilUpdateEccList phone " + phoneId);
        return true;
    }

    @Override
    public IBinder asBinder() {
        return null;
    }
}
