/*
 * Stands in for Samsung's device SDK (SAFE/Knox), which ships in the device firmware and is served
 * by no registry: a plain in-memory device with only the members that the plug-in calls.
 */
package com.sec.enterprise.knox;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The Knox attestation service's interface, as its AIDL compiler would write it: an app binds to
 * the service and turns the binder it gets into this with Stub.asInterface. The service answers
 * with its result broadcast.
 */
public interface IAttestation extends IInterface {

    /** Starts an attestation that carries the attestation server's nonce. */
    void startAttestation_nonce(String nonce) throws RemoteException;

    /** What the service implements; its binder. */
    abstract class Stub extends Binder implements IAttestation {

        private static final String DESCRIPTOR = "com.sec.enterprise.knox.IAttestation";
        private static final int TRANSACTION_startAttestation_nonce = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service itself when it runs in this process, else a proxy that calls it. */
        public static IAttestation asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IAttestation) {
                return (IAttestation) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code == TRANSACTION_startAttestation_nonce) {
                data.enforceInterface(DESCRIPTOR);
                startAttestation_nonce(data.readString());
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IAttestation {

            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void startAttestation_nonce(String nonce) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(nonce);
                    remote.transact(TRANSACTION_startAttestation_nonce, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
