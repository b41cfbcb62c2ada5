/*
 * This file is auto-generated.  DO NOT MODIFY.
 * Source: com/zalrevio/libturbojs/IResultCallback.aidl (oneway interface IResultCallback { void onResult(in Result result); })
 */
package com.zalrevio.libturbojs;

/**
 * Passes one optional Result from one process to another as a one-way call. The receiver extends
 * Stub and gets onResult calls after onTransact rebuilds the Result from the parcel. The sender
 * uses asInterface, which returns a local Stub when available and a Proxy otherwise. The Proxy
 * writes a presence int before the Result so that null can be sent, and it sends with FLAG_ONEWAY,
 * so the sender neither waits nor hears of failures in onResult.
 */
public interface IResultCallback extends android.os.IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements com.zalrevio.libturbojs.IResultCallback {
        /**
         * Must equal on both ends: Proxy writes it and enforceInterface throws if it differs.
         */
        private static final java.lang.String DESCRIPTOR = "com.zalrevio.libturbojs.IResultCallback";

        public Stub() {
            // Lets asInterface hand back this object directly to callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static com.zalrevio.libturbojs.IResultCallback asInterface(android.os.IBinder obj) {
            // No binder, no interface: null is returned.
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.zalrevio.libturbojs.IResultCallback))) {
                return ((com.zalrevio.libturbojs.IResultCallback) iin);
            }
            // Any other binder is treated as remote and wrapped in Proxy.
            return new com.zalrevio.libturbojs.IResultCallback.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Standard interface query answer.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onResult: {
                    data.enforceInterface(DESCRIPTOR);
                    com.zalrevio.libturbojs.bean.Result _arg0;
                    // A leading int marks presence: 0 means the sender passed null; any other
                    // value means a Result follows and is rebuilt through Result.CREATOR.
                    if ((0 != data.readInt())) {
                        _arg0 = com.zalrevio.libturbojs.bean.Result.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    // Receives null when the sender passed null.
                    this.onResult(_arg0);
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements com.zalrevio.libturbojs.IResultCallback {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onResult(com.zalrevio.libturbojs.bean.Result result) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes 1 and then the Result, or just 0 for null, matching the check in
                    // onTransact; the 0 passed to writeToParcel means no special write flags.
                    if ((result != null)) {
                        _data.writeInt(1);
                        result.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // One-way: transact returns without waiting for onResult.
                    mRemote.transact(Stub.TRANSACTION_onResult, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    // Released on every path, including when writeToParcel or transact throws.
                    _data.recycle();
                }
            }
        }

        /**
         * The only call code, shared by Proxy and onTransact.
         */
        static final int TRANSACTION_onResult = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    public void onResult(com.zalrevio.libturbojs.bean.Result result) throws android.os.RemoteException;
}
