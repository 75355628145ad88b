/*
 * Defines five callbacks carried across processes over Binder: device id, message, status, command
 * result and debug text. Stub is the receiving side: a subclass implements the five methods, and
 * onTransact unpacks each incoming Parcel by transaction code and calls the matching one.
 * asInterface gives a caller either the local object or a Proxy. The Proxy packs the arguments in
 * the same order and sends them as one-way transactions, so the caller never waits and gets no
 * reply.
 */
package com.talderex.push;

public interface IPushServiceCallback extends android.os.IInterface {
    public void onNewDeviceId(java.lang.String deviceId) throws android.os.RemoteException;

    public void onMessageReceived(java.lang.String message, java.lang.String producer) throws android.os.RemoteException;

    public void onStatusChanged(int status) throws android.os.RemoteException;

    public void onCommandResult(String command, int error, String trace) throws
            android.os.RemoteException;

    public void onDebugMessage(String message) throws android.os.RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements com.talderex.push
            .IPushServiceCallback {
        /**
         * Interface token that every Proxy call writes and that enforceInterface checks in
         * onTransact; both sides must use the identical string or the check rejects the call.
         */
        private static final java.lang.String DESCRIPTOR = "com.talderex.push.IPushServiceCallback";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // finds it when caller and stub share a process, and calls then skip Parcel
            // marshalling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.talderex.push.IPushServiceCallback interface,
         * generating a proxy if needed.
         */
        public static com.talderex.push.IPushServiceCallback asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A non-null local interface means the binder lives in this process, so the stub
            // itself is returned and calls are direct method calls.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.talderex.push.IPushServiceCallback))) {
                return ((com.talderex.push.IPushServiceCallback) iin);
            }
            // Otherwise the binder belongs to another process and each call has to be marshalled
            // through a Proxy.
            return new com.talderex.push.IPushServiceCallback.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * Codes follow declaration order from FIRST_CALL_TRANSACTION, so onStatusChanged is
         * FIRST_CALL_TRANSACTION + 2; Proxy and onTransact must agree, and inserting a code in the
         * middle shifts every later one.
         */
        static final int TRANSACTION_onNewDeviceId = (android.os.IBinder.FIRST_CALL_TRANSACTION +
                0);
        static final int TRANSACTION_onMessageReceived = (android.os.IBinder.FIRST_CALL_TRANSACTION +
                1);
        static final int TRANSACTION_onStatusChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION +
                2);
        static final int TRANSACTION_onCommandResult = (android.os.IBinder.FIRST_CALL_TRANSACTION +
                3);
        static final int TRANSACTION_onDebugMessage = (android.os.IBinder.FIRST_CALL_TRANSACTION +
                4);

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int
                flags) throws android.os.RemoteException {
            switch (code) {
                // Answers a descriptor query by writing DESCRIPTOR into the reply; the other cases
                // write nothing to reply because their calls are one-way.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onNewDeviceId: {
                    // Checks the token the Proxy wrote before reading any argument; every read
                    // below must follow the write order of the matching Proxy method.
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    this.onNewDeviceId(_arg0);
                    return true;
                }
                case TRANSACTION_onMessageReceived: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    this.onMessageReceived(_arg0, _arg1);
                    return true;
                }
                case TRANSACTION_onStatusChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    this.onStatusChanged(_arg0);
                    return true;
                }
                // Reads command string, error int and trace string in the order Proxy writes them;
                // reading the int first would misparse the Parcel.
                case TRANSACTION_onCommandResult: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    int _arg1;
                    _arg1 = data.readInt();
                    String _arg2;
                    _arg2 = data.readString();
                    this.onCommandResult(_arg0, _arg1, _arg2);
                    return true;
                }
                case TRANSACTION_onDebugMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    this.onDebugMessage(_arg0);
                    return true;
                }
            }
            // Codes not matched above fall through to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements com.talderex.push.IPushServiceCallback {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onNewDeviceId(java.lang.String deviceId) throws android.os.RemoteException {
                // The Parcel comes from a pool; the finally block returns it even when transact
                // throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(deviceId);
                    // FLAG_ONEWAY with a null reply makes the call asynchronous: transact returns
                    // without waiting, and exceptions thrown by the receiver's method do not come
                    // back here.
                    mRemote.transact(Stub.TRANSACTION_onNewDeviceId, _data, null, android.os
                            .IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onMessageReceived(java.lang.String message, java.lang.String producer)
                    throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(message);
                    // Message comes before producer, matching the reads in onTransact.
                    _data.writeString(producer);
                    mRemote.transact(Stub.TRANSACTION_onMessageReceived, _data, null, android.os
                            .IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onStatusChanged(int s) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The status travels as a plain int; its meaning is left to the receiving
                    // implementation.
                    _data.writeInt(s);
                    mRemote.transact(Stub.TRANSACTION_onStatusChanged, _data, null, android.os
                            .IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onCommandResult(String command, int error, String trace) throws
                    android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(command);
                    // The int sits between the two strings; this order must match the reads in
                    // onTransact.
                    _data.writeInt(error);
                    _data.writeString(trace);
                    mRemote.transact(Stub.TRANSACTION_onCommandResult, _data, null, android.os
                            .IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onDebugMessage(String message) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(message);
                    mRemote.transact(Stub.TRANSACTION_onDebugMessage, _data, null, android.os
                            .IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

        }
    }
}
