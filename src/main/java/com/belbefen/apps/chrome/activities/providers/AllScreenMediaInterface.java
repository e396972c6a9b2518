/*
 * Binder IPC contract with one call that returns a Uri, in the usual AIDL shape. A service hands
 * out an AllScreenMediaStub subclass, and a client turns the IBinder it receives into an
 * AllScreenMediaInterface through asInterface. In the same process that gives the stub itself;
 * otherwise it gives a proxy. The proxy writes the interface token and the transaction code. The
 * stub's onTransact checks the token, calls getUri and writes a presence flag followed by the Uri,
 * and the proxy reads them back in that order.
 */
package com.belbefen.apps.chrome.activities.providers;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface AllScreenMediaInterface extends IInterface {
    Uri getUri() throws RemoteException;

    abstract class AllScreenMediaStub extends Binder implements AllScreenMediaInterface {
        /**
         * Must match, character for character, the token the proxy writes in
         * getInterfaceDescriptor and getUri, or enforceInterface rejects the call.
         */
        private static final String DESCRIPTOR = "com.belbefen.apps.chrome.Activities.providers.IAllScreenMediaService";
        /**
         * Value 1 equals IBinder.FIRST_CALL_TRANSACTION, and the proxy and stub must agree on it.
         */
        static final int TRANSACTION_getUri = 1;

        public AllScreenMediaStub() {
            // Registering the descriptor lets queryLocalInterface on this binder return the stub
            // itself, so same-process callers skip parceling.
            attachInterface(this, DESCRIPTOR);
        }

        public static AllScreenMediaInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                // Non-null only when the binder lives in this process and was attached with the
                // same descriptor; a remote binder gives null and gets wrapped in a proxy.
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                if (iin != null && iin instanceof AllScreenMediaInterface) {
                    return (AllScreenMediaInterface) iin;
                } else {
                    return new AllScreenMediaInterface.AllScreenMediaStub.AllScreenMediaProxy(obj);
                }
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers the framework's descriptor query with the same token the proxy
                    // sends.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getUri:
                    // Throws SecurityException before getUri runs if the caller's token differs.
                    data.enforceInterface(DESCRIPTOR);
                    Uri _result = this.getUri();
                    reply.writeNoException();
                    // The int flag lets a null Uri cross the boundary: 1 means a Uri follows and 0
                    // means none, and the proxy reads the flag before deciding whether to
                    // unparcel.
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class AllScreenMediaProxy implements AllScreenMediaInterface {
            private IBinder remote;

            AllScreenMediaProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            public String getInterfaceDescriptor() {
                return "com.belbefen.apps.chrome.Activities.providers.IAllScreenMediaService";
            }

            @Override
            public Uri getUri() {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                Uri _result;
                try {
                    _data.writeInterfaceToken("com.belbefen.apps.chrome.Activities.providers.IAllScreenMediaService");
                    // Flags 0 makes a blocking two-way call, so the reply is filled before
                    // transact returns.
                    this.remote.transact(TRANSACTION_getUri, _data, _reply, 0);
                    // Rethrows any exception the stub wrote into the reply; here it lands in the
                    // catch below.
                    _reply.readException();
                    if (0 != _reply.readInt()) {
                        _result = Uri.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } catch (Throwable e) {
                    _result = null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }
        }
    }
}
