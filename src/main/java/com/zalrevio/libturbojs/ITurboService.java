/*
 * This file is auto-generated.  DO NOT MODIFY.
 * Source: com/zalrevio/libturbojs/ITurboService.aidl (interface ITurboService { void executeScript(String runtimeId, String script, IResultCallback resultCallback); void executeMethod(String runtimeId, String functionName, String functionArgs); void startTurboExecutor(String runtimeId, String path, IResultCallback resultCallback, IMessageCallback messageCallback); void shutdownTurboExecutor(String runtimeId); void load(String runtimeId, String path, String uid, String programId, IResultCallback resultCallback); void setChannelExecuteCallback(IChannelExecuteCallback iChannelExecuteCallback); void dispatchToChannel(String callbackId, String params, boolean keepCallback); })
 */
package com.zalrevio.libturbojs;

/**
 * Defines the binder interface of a script-running service, with seven calls that address a
 * runtime by runtimeId or a channel entry by callbackId. Several calls also pass callback binders
 * (IResultCallback, IMessageCallback, IChannelExecuteCallback), which the service side receives as
 * live interfaces and can call into later. Unlike those callbacks, every call here is synchronous.
 * Proxy fills a data parcel and blocks in transact until the service's onTransact has run the
 * method and written a reply. readException then rethrows any exception reported in that reply.
 * Argument order and transaction codes are the contract between the two halves and must change
 * together.
 */
public interface ITurboService extends android.os.IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements com.zalrevio.libturbojs.ITurboService {
        /**
         * Proxy writes it as the first item of each call and each case in onTransact enforces it,
         * so a parcel meant for another interface is refused.
         */
        private static final java.lang.String DESCRIPTOR = "com.zalrevio.libturbojs.ITurboService";

        public Stub() {
            // Lets asInterface find this object directly when the client lives in the same
            // process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static com.zalrevio.libturbojs.ITurboService asInterface(android.os.IBinder obj) {
            // A null binder gives null.
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // In-process: the caller gets the service object itself and calls run without parcels.
            if (((iin != null) && (iin instanceof com.zalrevio.libturbojs.ITurboService))) {
                return ((com.zalrevio.libturbojs.ITurboService) iin);
            }
            // Cross-process: calls are marshalled by Proxy.
            return new com.zalrevio.libturbojs.ITurboService.Stub.Proxy(obj);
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
                case TRANSACTION_executeScript: {
                    // Each case first checks the token, then reads arguments in the order the
                    // matching Proxy method wrote them.
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0 = data.readString();
                    java.lang.String _arg1 = data.readString();
                    // readStrongBinder returns the binder that Proxy wrote, and asInterface turns
                    // it into a usable callback. A caller that passed null gets null here, so the
                    // service must accept a null callback.
                    com.zalrevio.libturbojs.IResultCallback _arg2 = com.zalrevio.libturbojs.IResultCallback.Stub.asInterface(data.readStrongBinder());
                    this.executeScript(_arg0, _arg1, _arg2);
                    // Reached only after executeScript returns, so the client stays blocked for
                    // the whole call. If the method throws, this line is skipped and the binder
                    // runtime reports the exception instead.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_executeMethod: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0 = data.readString();
                    java.lang.String _arg1 = data.readString();
                    // The third string is passed as functionArgs with no parsing here; its format
                    // is whatever executeMethod expects.
                    java.lang.String _arg2 = data.readString();
                    this.executeMethod(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startTurboExecutor: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0 = data.readString();
                    java.lang.String _arg1 = data.readString();
                    // Two binders are read back in the order Proxy wrote them: result callback
                    // first, then message callback.
                    com.zalrevio.libturbojs.IResultCallback _arg2 = com.zalrevio.libturbojs.IResultCallback.Stub.asInterface(data.readStrongBinder());
                    com.zalrevio.libturbojs.IMessageCallback _arg3 = com.zalrevio.libturbojs.IMessageCallback.Stub.asInterface(data.readStrongBinder());
                    this.startTurboExecutor(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_shutdownTurboExecutor: {
                    data.enforceInterface(DESCRIPTOR);
                    // shutdownTurboExecutor carries only the runtime id.
                    java.lang.String _arg0 = data.readString();
                    this.shutdownTurboExecutor(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_load: {
                    data.enforceInterface(DESCRIPTOR);
                    // Four strings in order: runtimeId, path, uid, programId; swapping any two on
                    // one side only would go unnoticed, since all are strings.
                    java.lang.String _arg0 = data.readString();
                    java.lang.String _arg1 = data.readString();
                    java.lang.String _arg2 = data.readString();
                    java.lang.String _arg3 = data.readString();
                    // The callback comes after the four strings, as Proxy.load writes it.
                    com.zalrevio.libturbojs.IResultCallback _arg4 = com.zalrevio.libturbojs.IResultCallback.Stub.asInterface(data.readStrongBinder());
                    this.load(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setChannelExecuteCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // The only argument is a binder; a null one arrives as null.
                    com.zalrevio.libturbojs.IChannelExecuteCallback _arg0 = com.zalrevio.libturbojs.IChannelExecuteCallback.Stub.asInterface(data.readStrongBinder());
                    this.setChannelExecuteCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_dispatchToChannel: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0 = data.readString();
                    java.lang.String _arg1 = data.readString();
                    // The boolean travels as an int, so any nonzero value reads as true.
                    boolean _arg2 = (0 != data.readInt());
                    this.dispatchToChannel(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Unknown codes fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements com.zalrevio.libturbojs.ITurboService {
            /**
             * The remote service binder; every Proxy method sends through it.
             */
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void executeScript(java.lang.String runtimeId, java.lang.String script, com.zalrevio.libturbojs.IResultCallback resultCallback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                // A reply parcel is needed because these calls are not one-way; it carries the
                // exception status back.
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(runtimeId);
                    _data.writeString(script);
                    // A null callback is sent as a null binder.
                    _data.writeStrongBinder((((resultCallback != null)) ? (resultCallback.asBinder()) : (null)));
                    // Flags 0 makes this a blocking call: it returns only once the service has
                    // handled the transaction and written its reply.
                    mRemote.transact(Stub.TRANSACTION_executeScript, _data, _reply, 0);
                    // Rethrows an exception that the service wrote into the reply; after
                    // writeNoException it returns quietly.
                    _reply.readException();
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void executeMethod(java.lang.String runtimeId, java.lang.String functionName, java.lang.String functionArgs) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(runtimeId);
                    _data.writeString(functionName);
                    _data.writeString(functionArgs);
                    // Same blocking pattern as executeScript, but no callback is sent, so only the
                    // exception status comes back.
                    mRemote.transact(Stub.TRANSACTION_executeMethod, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void startTurboExecutor(java.lang.String runtimeId, java.lang.String path, com.zalrevio.libturbojs.IResultCallback resultCallback, com.zalrevio.libturbojs.IMessageCallback messageCallback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(runtimeId);
                    _data.writeString(path);
                    _data.writeStrongBinder((((resultCallback != null)) ? (resultCallback.asBinder()) : (null)));
                    // The message callback is written after the result callback; onTransact reads
                    // them in that order.
                    _data.writeStrongBinder((((messageCallback != null)) ? (messageCallback.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_startTurboExecutor, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void shutdownTurboExecutor(java.lang.String runtimeId) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(runtimeId);
                    // Blocks until the service has processed the shutdown request.
                    mRemote.transact(Stub.TRANSACTION_shutdownTurboExecutor, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void load(java.lang.String runtimeId, java.lang.String path, java.lang.String uid, java.lang.String programId, com.zalrevio.libturbojs.IResultCallback resultCallback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(runtimeId);
                    _data.writeString(path);
                    _data.writeString(uid);
                    _data.writeString(programId);
                    // The callback is written last, after the four strings.
                    _data.writeStrongBinder((((resultCallback != null)) ? (resultCallback.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_load, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setChannelExecuteCallback(com.zalrevio.libturbojs.IChannelExecuteCallback iChannelExecuteCallback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sends only the callback binder; passing null sends a null binder, which the
                    // service receives as null.
                    _data.writeStrongBinder((((iChannelExecuteCallback != null)) ? (iChannelExecuteCallback.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_setChannelExecuteCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void dispatchToChannel(java.lang.String callbackId, java.lang.String params, boolean keepCallback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(callbackId);
                    _data.writeString(params);
                    // Encoded as 1 or 0 to match the nonzero test in onTransact.
                    _data.writeInt(((keepCallback) ? (1) : (0)));
                    mRemote.transact(Stub.TRANSACTION_dispatchToChannel, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION in the order the calls are declared. Proxy
         * and onTransact must use the same numbers, so inserting a call in the middle would change
         * every later code on both sides.
         */
        static final int TRANSACTION_executeScript = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_executeMethod = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_startTurboExecutor = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_shutdownTurboExecutor = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_load = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_setChannelExecuteCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_dispatchToChannel = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
    }

    /**
     * Returns void, so resultCallback is the only way this call can send a value back.
     */
    public void executeScript(java.lang.String runtimeId, java.lang.String script, com.zalrevio.libturbojs.IResultCallback resultCallback) throws android.os.RemoteException;

    /**
     * Takes no callback; the caller learns nothing beyond whether an exception came back.
     */
    public void executeMethod(java.lang.String runtimeId, java.lang.String functionName, java.lang.String functionArgs) throws android.os.RemoteException;

    /**
     * Passes two callback binders that the service side can keep and call after this method has
     * returned.
     */
    public void startTurboExecutor(java.lang.String runtimeId, java.lang.String path, com.zalrevio.libturbojs.IResultCallback resultCallback, com.zalrevio.libturbojs.IMessageCallback messageCallback) throws android.os.RemoteException;

    /**
     * Takes only the runtime id.
     */
    public void shutdownTurboExecutor(java.lang.String runtimeId) throws android.os.RemoteException;

    /**
     * Like executeScript, any value goes back only through resultCallback.
     */
    public void load(java.lang.String runtimeId, java.lang.String path, java.lang.String uid, java.lang.String programId, com.zalrevio.libturbojs.IResultCallback resultCallback) throws android.os.RemoteException;

    /**
     * Carries one binder and no runtime id.
     */
    public void setChannelExecuteCallback(com.zalrevio.libturbojs.IChannelExecuteCallback iChannelExecuteCallback) throws android.os.RemoteException;

    /**
     * Addressed by callbackId rather than runtime id; keepCallback crosses the binder as an int.
     */
    public void dispatchToChannel(java.lang.String callbackId, java.lang.String params, boolean keepCallback) throws android.os.RemoteException;
}
