package com.talderex.push;

/**
 * Binder interface of the push service, read by PushMonitor and the debug ControlFragment.
 * The service runs in the process of its clients, so asInterface hands back the local object
 * and no marshalling proxy is needed.
 */
public interface IPushService extends android.os.IInterface {
    public boolean isConnected() throws android.os.RemoteException;

    public long getActiveTime() throws android.os.RemoteException;

    public long getConnectedTime() throws android.os.RemoteException;

    public int getMqttStatus() throws android.os.RemoteException;

    public int getStatus() throws android.os.RemoteException;

    public int getVersion() throws android.os.RemoteException;

    public java.lang.String getClientId() throws android.os.RemoteException;

    public java.lang.String getDeviceId() throws android.os.RemoteException;

    public java.lang.String getProcessName() throws android.os.RemoteException;

    public android.os.Bundle getDebug(boolean verbose) throws android.os.RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements com.talderex.push
            .IPushService {
        private static final java.lang.String DESCRIPTOR = "com.talderex.push.IPushService";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.talderex.push.IPushService interface. Only a binder
         * of this process is accepted; any other gives null, which callers treat as unbound.
         */
        public static com.talderex.push.IPushService asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.talderex.push.IPushService))) {
                return ((com.talderex.push.IPushService) iin);
            }
            return null;
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }
}
