/*
 * Provides the client side of a Binder interface with one remote call that takes a phone id and
 * returns a boolean. Stub.asInterface returns the local implementation when the binder belongs to
 * this process, or else wraps the binder in Proxy. Proxy writes the id into a Parcel, sends it as
 * a blocking transaction and reads the reply.
 */
package com.samsung.slsi.telephony.oem.oemrilhook;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IOemRilHook extends IInterface {
    boolean vendorRilUpdateEccList(int phoneId) throws RemoteException;

    public static abstract class Stub extends Binder implements IOemRilHook {
        public static IOemRilHook asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }

            // A null result means the binder is remote, so calls must go through Proxy.
            IInterface iInterface = binder.queryLocalInterface("com.samsung.slsi.telephony.oem.oemrilhook.IOemRilHook");
            if (iInterface != null && iInterface instanceof IOemRilHook) {
                return (IOemRilHook) iInterface;
            } else {
                return new Proxy(binder);
            }
        }

        private static class Proxy implements IOemRilHook {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public boolean vendorRilUpdateEccList(int phoneId) throws RemoteException {
                Parcel data = Parcel.obtain(asBinder());
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.samsung.slsi.telephony.oem.oemrilhook.IOemRilHook");
                    data.writeInt(phoneId);

                    // Flags 0 makes the call wait for the reply; code 12 and the token written
                    // above must match what the receiving side checks.
                    mRemote.transact(12, data, reply, 0);
                    // Rethrows any exception the remote side wrote, before the boolean is read.
                    reply.readException();
                    return reply.readBoolean();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }
    }
}
