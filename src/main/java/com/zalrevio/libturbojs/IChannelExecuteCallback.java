/*
 * This file is auto-generated.  DO NOT MODIFY.
 * Source: com/zalrevio/libturbojs/IChannelExecuteCallback.aidl (oneway interface IChannelExecuteCallback { void onExecute(String action, String data, String callbackId); })
 */
package com.zalrevio.libturbojs;

/**
 * Carries a one-way call with three strings (action, data, callbackId) across a binder. A receiver
 * extends Stub, whose onTransact unpacks the parcel and calls its own onExecute. A sender obtains
 * an instance from asInterface, which returns the receiver object itself when the binder lives in
 * the same process and otherwise wraps the binder in Proxy, which writes the same three strings in
 * the same order. The call is sent with FLAG_ONEWAY, so the sender does not wait for onExecute to
 * run and nothing it throws comes back.
 */
public interface IChannelExecuteCallback extends android.os.IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements com.zalrevio.libturbojs.IChannelExecuteCallback {
        /**
         * Proxy writes this as the interface token and onTransact checks it with enforceInterface,
         * which throws on a mismatch, so both ends must use the same string.
         */
        private static final java.lang.String DESCRIPTOR = "com.zalrevio.libturbojs.IChannelExecuteCallback";

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // finds it when sender and receiver share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static com.zalrevio.libturbojs.IChannelExecuteCallback asInterface(android.os.IBinder obj) {
            // A null binder gives null, not a Proxy.
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.zalrevio.libturbojs.IChannelExecuteCallback))) {
                return ((com.zalrevio.libturbojs.IChannelExecuteCallback) iin);
            }
            // The binder belongs to another process, so calls go through Proxy and are marshalled
            // into parcels.
            return new com.zalrevio.libturbojs.IChannelExecuteCallback.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the standard interface query with the descriptor.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onExecute: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read in the exact order Proxy.onExecute writes them; changing the order on
                    // one side only would swap the arguments silently.
                    java.lang.String _arg0 = data.readString();
                    java.lang.String _arg1 = data.readString();
                    java.lang.String _arg2 = data.readString();
                    // Nothing is written to reply, because the sender passes no reply parcel and
                    // does not wait.
                    this.onExecute(_arg0, _arg1, _arg2);
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements com.zalrevio.libturbojs.IChannelExecuteCallback {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onExecute(java.lang.String action, java.lang.String data, java.lang.String callbackId) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(action);
                    _data.writeString(data);
                    _data.writeString(callbackId);
                    // A one-way transact returns once the call is handed to the binder driver, not
                    // after onExecute has run.
                    mRemote.transact(Stub.TRANSACTION_onExecute, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    // Returns the parcel to the pool whether or not transact throws.
                    _data.recycle();
                }
            }
        }

        /**
         * The only call code; Proxy and onTransact must agree on it.
         */
        static final int TRANSACTION_onExecute = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    /**
     * Any of the three strings may arrive as null, since Parcel.writeString accepts null.
     */
    public void onExecute(java.lang.String action, java.lang.String data, java.lang.String callbackId) throws android.os.RemoteException;
}
