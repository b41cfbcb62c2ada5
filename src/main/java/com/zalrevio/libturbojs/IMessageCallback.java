/*
 * This file is auto-generated.  DO NOT MODIFY.
 * Source: com/zalrevio/libturbojs/IMessageCallback.aidl (oneway interface IMessageCallback { void onMessage(String id, String type, String data); })
 */
package com.zalrevio.libturbojs;

/**
 * Delivers a one-way message made of three strings (id, type, data) from one process to another.
 * Stub is what the receiver extends: its onTransact reads the strings and passes them to
 * onMessage. asInterface gives a sender either the local Stub, found through queryLocalInterface,
 * or a Proxy around a remote binder. The Proxy sends with FLAG_ONEWAY, so a sender never blocks on
 * the receiver and receives no reply or exception from it.
 */
public interface IMessageCallback extends android.os.IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements com.zalrevio.libturbojs.IMessageCallback {
        /**
         * Checked by enforceInterface on every onMessage transaction and written first by Proxy;
         * both sides must hold the same value.
         */
        private static final java.lang.String DESCRIPTOR = "com.zalrevio.libturbojs.IMessageCallback";

        public Stub() {
            // Makes this object discoverable by queryLocalInterface, so in-process callers skip
            // marshalling.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static com.zalrevio.libturbojs.IMessageCallback asInterface(android.os.IBinder obj) {
            // A null binder yields null.
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.zalrevio.libturbojs.IMessageCallback))) {
                return ((com.zalrevio.libturbojs.IMessageCallback) iin);
            }
            // A remote binder is wrapped so each call is packed into a parcel.
            return new com.zalrevio.libturbojs.IMessageCallback.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Reply to the standard interface query.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    // Order must match Proxy.onMessage: id, then type, then data.
                    java.lang.String _arg0 = data.readString();
                    java.lang.String _arg1 = data.readString();
                    java.lang.String _arg2 = data.readString();
                    // The call returns true without touching reply, since the sender waits for
                    // nothing.
                    this.onMessage(_arg0, _arg1, _arg2);
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements com.zalrevio.libturbojs.IMessageCallback {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onMessage(java.lang.String id, java.lang.String type, java.lang.String data) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(id);
                    _data.writeString(type);
                    _data.writeString(data);
                    // FLAG_ONEWAY: transact does not wait for onMessage to finish.
                    mRemote.transact(Stub.TRANSACTION_onMessage, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    // The parcel goes back to the pool even if transact throws.
                    _data.recycle();
                }
            }
        }

        /**
         * Shared code for onMessage; both Stub and Proxy read it.
         */
        static final int TRANSACTION_onMessage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    /**
     * Null strings survive the trip, so implementations must allow null for id, type and data.
     */
    public void onMessage(java.lang.String id, java.lang.String type, java.lang.String data) throws android.os.RemoteException;
}
