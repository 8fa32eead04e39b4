/*
 * Defines a Binder contract for controlling a VPN service from another process: starting,
 * restarting and stopping it, adding and removing remote listeners, querying state, traffic and
 * counters, and passing Bundle-based operations. A client gets an implementation from
 * Stub.asInterface, which returns the service object itself when it lives in the same process and
 * a Proxy otherwise. The Proxy writes an interface token and the arguments into a Parcel and calls
 * transact with a numeric code. The service's Stub.onTransact checks the token, reads the
 * arguments back in the same order, calls the real method, then writes a no-exception marker and
 * any result. Nullable Parcelables travel through _Parcel, which puts a presence flag in front of
 * each one, and Default provides do-nothing implementations.
 */
package unified.vpn.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Every method declares RemoteException because a call through Proxy crosses a process boundary,
 * and the transport can fail even when the service method itself would not.
 */
public interface IVpnControlService extends IInterface {
    /**
     * Identifies this interface on the wire. Proxy writes it as the token of every call,
     * onTransact enforces it, and attachInterface and queryLocalInterface use it as the lookup
     * key, so both processes must use exactly this string.
     */
    String DESCRIPTOR = "unified.vpn.sdk.IVpnControlService";

    /**
     * The NotificationData argument may be null; it is sent after a presence flag, so the service
     * sees null rather than an empty object.
     */
    void update(NotificationData data) throws RemoteException;

    void performStartVpnAlwaysOn() throws RemoteException;

    void performReconnection() throws RemoteException;

    /**
     * The credentials Bundle is optional on the wire. The callback is sent as a strong binder
     * reference, which gives the service a way to call back into the caller's process after this
     * call has already returned.
     */
    void start(android.os.Bundle credentials, IRemoteCompletableCallback callback) throws RemoteException;

    /**
     * Sent the same way as start, a nullable Bundle first and then the callback binder, but under
     * its own transaction code.
     */
    void restart(android.os.Bundle arg, IRemoteCompletableCallback callback) throws RemoteException;

    /**
     * cause is written as a plain string, so a null cause arrives at the service as null.
     */
    void stop(String cause, IRemoteCompletableCallback callback) throws RemoteException;

    /**
     * Registration passes only the listener's binder. The call returns once the service method
     * returns, and later notifications are separate calls from the service into the listener.
     */
    void listenVpnState(IRemoteVpnStateListener listener) throws RemoteException;

    void listenTraffic(IRemoteTrafficListener listener) throws RemoteException;

    void listenMessages(IRemoteServerMessageListener listener) throws RemoteException;

    void listenVpnCallback(IRemoteVpnDataCallback callback) throws RemoteException;

    /**
     * The remove methods send the listener's binder again, so the caller should pass the same
     * listener object it registered.
     */
    void removeVpnStateListener(IRemoteVpnStateListener listener) throws RemoteException;

    void removeTrafficListener(IRemoteTrafficListener listener) throws RemoteException;

    void removeMessageListener(IRemoteServerMessageListener listener) throws RemoteException;

    void removeVpnCallback(IRemoteVpnDataCallback callback) throws RemoteException;

    /**
     * May return null: the reply carries a presence flag, and Default returns null.
     */
    VpnState getState() throws RemoteException;

    /**
     * Sent back as a raw long with no presence flag, so it is never null; Default reports 0.
     */
    long getStartVpnTimestamp() throws RemoteException;

    TrafficStats getTrafficStats() throws RemoteException;

    ConnectionStatus getConnectionStatus() throws RemoteException;

    void requestVpnPermission(IRemoteCompletableCallback callback) throws RemoteException;

    /**
     * The string argument is forwarded unchanged, and the count comes back as a raw int.
     */
    int getScannedConnectionsCount(String direction) throws RemoteException;

    int getSessionScannedConnectionsCount() throws RemoteException;

    void resetScannedConnectionsCount() throws RemoteException;

    void updateConfig(android.os.Bundle config, IRemoteCompletableCallback callback) throws RemoteException;

    String getLogDump() throws RemoteException;

    /**
     * The result may be null; it travels with a presence flag like the other Bundle results.
     */
    android.os.Bundle getLastStartCredentials() throws RemoteException;

    /**
     * Takes an int operation code and an optional Bundle payload and returns nothing. The code is
     * written before the payload, and onTransact reads them in that order.
     */
    void callVoidOperation(int operation, android.os.Bundle payload) throws RemoteException;

    /**
     * Same encoding as callVoidOperation, but the reply carries a Bundle that may be null.
     */
    android.os.Bundle callBundleOperation(int operation, android.os.Bundle payload) throws RemoteException;

    /**
     * The two strings travel by position only. The first one written is the first one read and
     * goes to the first parameter; the second follows it.
     */
    void startPerformanceTest(String target, String mode) throws RemoteException;

    void abortPerformanceTest() throws RemoteException;

    void crashVpn() throws RemoteException;

    /**
     * The descriptor is written with flags 0, so the write does not close the caller's
     * ParcelFileDescriptor. The boolean result comes back as an int, where any nonzero value means
     * true.
     */
    boolean bypassSocket(ParcelFileDescriptor fd) throws RemoteException;

    /**
     * Service-side base class. A subclass supplies the interface methods, and incoming Binder
     * transactions reach them through onTransact.
     */
    public static abstract class Stub extends Binder implements unified.vpn.sdk.IVpnControlService {
        /**
         * Each call code is FIRST_CALL_TRANSACTION plus a fixed offset. FIRST_CALL_TRANSACTION is
         * 1, so update is code 1 and bypassSocket, at offset 30, is code 31. Proxy and onTransact
         * use the same constants, so both processes must share this numbering. Changing an offset
         * on one side only would send calls to the wrong case.
         */
        static final int TRANSACTION_abortPerformanceTest = (IBinder.FIRST_CALL_TRANSACTION + 28);
        static final int TRANSACTION_bypassSocket = (IBinder.FIRST_CALL_TRANSACTION + 30);
        static final int TRANSACTION_callBundleOperation = (IBinder.FIRST_CALL_TRANSACTION + 26);
        static final int TRANSACTION_callVoidOperation = (IBinder.FIRST_CALL_TRANSACTION + 25);
        static final int TRANSACTION_crashVpn = (IBinder.FIRST_CALL_TRANSACTION + 29);
        static final int TRANSACTION_getConnectionStatus = (IBinder.FIRST_CALL_TRANSACTION + 17);
        static final int TRANSACTION_getLastStartCredentials = (IBinder.FIRST_CALL_TRANSACTION + 24);
        static final int TRANSACTION_getLogDump = (IBinder.FIRST_CALL_TRANSACTION + 23);
        static final int TRANSACTION_getScannedConnectionsCount = (IBinder.FIRST_CALL_TRANSACTION + 19);
        static final int TRANSACTION_getSessionScannedConnectionsCount = (IBinder.FIRST_CALL_TRANSACTION + 20);
        static final int TRANSACTION_getStartVpnTimestamp = (IBinder.FIRST_CALL_TRANSACTION + 15);
        static final int TRANSACTION_getState = (IBinder.FIRST_CALL_TRANSACTION + 14);
        static final int TRANSACTION_getTrafficStats = (IBinder.FIRST_CALL_TRANSACTION + 16);
        static final int TRANSACTION_listenMessages = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_listenTraffic = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_listenVpnCallback = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_listenVpnState = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_performReconnection = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_performStartVpnAlwaysOn = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_removeMessageListener = (IBinder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_removeTrafficListener = (IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_removeVpnCallback = (IBinder.FIRST_CALL_TRANSACTION + 13);
        static final int TRANSACTION_removeVpnStateListener = (IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_requestVpnPermission = (IBinder.FIRST_CALL_TRANSACTION + 18);
        static final int TRANSACTION_resetScannedConnectionsCount = (IBinder.FIRST_CALL_TRANSACTION + 21);
        static final int TRANSACTION_restart = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_start = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_startPerformanceTest = (IBinder.FIRST_CALL_TRANSACTION + 27);
        static final int TRANSACTION_stop = (IBinder.FIRST_CALL_TRANSACTION + 5);
        /**
         * Offset 0, the lowest code in the range that onTransact checks for an interface token.
         */
        static final int TRANSACTION_update = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_updateConfig = (IBinder.FIRST_CALL_TRANSACTION + 22);

        /**
         * Registering this object under DESCRIPTOR lets queryLocalInterface find it. That is what
         * allows asInterface to skip the Proxy for callers in the same process.
         */
        public Stub() {
            attachInterface(this, unified.vpn.sdk.IVpnControlService.DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. It returns the local object when the binder belongs to
         * this process and implements the interface, with calls then made directly and no
         * parceling. Otherwise it returns a new Proxy that marshals each call through transact.
         */
        public static unified.vpn.sdk.IVpnControlService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(unified.vpn.sdk.IVpnControlService.DESCRIPTOR);
            if (iin == null || !(iin instanceof unified.vpn.sdk.IVpnControlService)) {
                return new Proxy(obj);
            }
            return (unified.vpn.sdk.IVpnControlService) iin;
        }

        /**
         * The Stub is its own binder, so sending a local implementation across processes sends
         * this object.
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case reads its arguments in exactly the order the matching Proxy method wrote them;
         * a different order or type would misread the parcel. Returning true marks the code as
         * handled. Codes not listed fall through to Binder's own handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only ordinary call codes carry an interface token. enforceInterface throws when the
            // caller's token is not DESCRIPTOR, and it also moves the read position past the
            // token, so the argument reads below start at the first argument.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(unified.vpn.sdk.IVpnControlService.DESCRIPTOR);
            }
            // INTERFACE_TRANSACTION lies outside the call range, so it skips the token check and
            // is answered with the descriptor string alone.
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(unified.vpn.sdk.IVpnControlService.DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_update:
                    // A zero presence flag yields null here, and update is then called with null.
                    NotificationData notificationData = _Parcel.readTypedObject(data, NotificationData.CREATOR);
                    update(notificationData);
                    // Every reply starts with writeNoException so that the Proxy's readException
                    // has a marker to consume before it reads any result.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_performStartVpnAlwaysOn:
                    performStartVpnAlwaysOn();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_performReconnection:
                    performReconnection();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_start:
                    android.os.Bundle startBundle = _Parcel.readTypedObject(data, android.os.Bundle.CREATOR);
                    // The Bundle is read before the binder because Proxy.start writes it first.
                    // The binder returned by readStrongBinder is wrapped so the service can call
                    // back into the client.
                    IRemoteCompletableCallback startCallback = IRemoteCompletableCallback.Stub.asInterface(data.readStrongBinder());
                    start(startBundle, startCallback);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_restart:
                    android.os.Bundle restartBundle = _Parcel.readTypedObject(data, android.os.Bundle.CREATOR);
                    IRemoteCompletableCallback restartCallback = IRemoteCompletableCallback.Stub.asInterface(data.readStrongBinder());
                    restart(restartBundle, restartCallback);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_stop:
                    // A string written as null by the Proxy reads back as null.
                    String stopCause = data.readString();
                    IRemoteCompletableCallback stopCallback = IRemoteCompletableCallback.Stub.asInterface(data.readStrongBinder());
                    stop(stopCause, stopCallback);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_listenVpnState:
                    // Each listener case reads one binder and wraps it in that listener's own
                    // interface type before handing it to the service method.
                    IRemoteVpnStateListener stateListener = IRemoteVpnStateListener.Stub.asInterface(data.readStrongBinder());
                    listenVpnState(stateListener);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_listenTraffic:
                    IRemoteTrafficListener trafficListener = IRemoteTrafficListener.Stub.asInterface(data.readStrongBinder());
                    listenTraffic(trafficListener);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_listenMessages:
                    IRemoteServerMessageListener messageListener = IRemoteServerMessageListener.Stub.asInterface(data.readStrongBinder());
                    listenMessages(messageListener);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_listenVpnCallback:
                    IRemoteVpnDataCallback dataCallback = IRemoteVpnDataCallback.Stub.asInterface(data.readStrongBinder());
                    listenVpnCallback(dataCallback);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_removeVpnStateListener:
                    // Removal receives the binder freshly read from this parcel, not an object
                    // kept from the earlier listen call.
                    IRemoteVpnStateListener removedStateListener = IRemoteVpnStateListener.Stub.asInterface(data.readStrongBinder());
                    removeVpnStateListener(removedStateListener);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_removeTrafficListener:
                    IRemoteTrafficListener removedTrafficListener = IRemoteTrafficListener.Stub.asInterface(data.readStrongBinder());
                    removeTrafficListener(removedTrafficListener);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_removeMessageListener:
                    IRemoteServerMessageListener removedMessageListener = IRemoteServerMessageListener.Stub.asInterface(data.readStrongBinder());
                    removeMessageListener(removedMessageListener);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_removeVpnCallback:
                    IRemoteVpnDataCallback removedDataCallback = IRemoteVpnDataCallback.Stub.asInterface(data.readStrongBinder());
                    removeVpnCallback(removedDataCallback);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getState:
                    // The result is written after the no-exception marker. A null state becomes a
                    // single int 0; otherwise the flag 1 is followed by the object's own fields.
                    VpnState state = getState();
                    reply.writeNoException();
                    // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, which tells the object
                    // it is being written as a return value and not as an argument.
                    _Parcel.writeTypedObject(reply, state, 1);
                    return true;
                case TRANSACTION_getStartVpnTimestamp:
                    long startTimestamp = getStartVpnTimestamp();
                    reply.writeNoException();
                    // Written raw with no presence flag, matching the Proxy's readLong.
                    reply.writeLong(startTimestamp);
                    return true;
                case TRANSACTION_getTrafficStats:
                    TrafficStats trafficStats = getTrafficStats();
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, trafficStats, 1);
                    return true;
                case TRANSACTION_getConnectionStatus:
                    ConnectionStatus connectionStatus = getConnectionStatus();
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, connectionStatus, 1);
                    return true;
                case TRANSACTION_requestVpnPermission:
                    // The permission request carries only a callback binder and returns no value
                    // in the reply.
                    IRemoteCompletableCallback permissionCallback = IRemoteCompletableCallback.Stub.asInterface(data.readStrongBinder());
                    requestVpnPermission(permissionCallback);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getScannedConnectionsCount:
                    // Read before the call because Proxy.getScannedConnectionsCount writes this
                    // single string after the token.
                    String scanType = data.readString();
                    int scannedCount = getScannedConnectionsCount(scanType);
                    reply.writeNoException();
                    // A raw int, read back by the Proxy with readInt.
                    reply.writeInt(scannedCount);
                    return true;
                case TRANSACTION_getSessionScannedConnectionsCount:
                    int sessionScannedCount = getSessionScannedConnectionsCount();
                    reply.writeNoException();
                    reply.writeInt(sessionScannedCount);
                    return true;
                case TRANSACTION_resetScannedConnectionsCount:
                    // Takes no arguments and returns nothing, so the reply holds only the
                    // no-exception marker.
                    resetScannedConnectionsCount();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_updateConfig:
                    // The configuration Bundle may be null, and the callback binder follows it,
                    // the same layout as start and restart.
                    android.os.Bundle configBundle = _Parcel.readTypedObject(data, android.os.Bundle.CREATOR);
                    IRemoteCompletableCallback configCallback = IRemoteCompletableCallback.Stub.asInterface(data.readStrongBinder());
                    updateConfig(configBundle, configCallback);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getLogDump:
                    String logDump = getLogDump();
                    reply.writeNoException();
                    // writeString accepts null, so a null log dump reaches the client as null.
                    reply.writeString(logDump);
                    return true;
                case TRANSACTION_getLastStartCredentials:
                    android.os.Bundle lastStartCredentials = getLastStartCredentials();
                    reply.writeNoException();
                    // The stored credentials may be null, in which case the client receives null.
                    _Parcel.writeTypedObject(reply, lastStartCredentials, 1);
                    return true;
                case TRANSACTION_callVoidOperation:
                    // The operation code comes first because the Proxy writes it before the
                    // payload. Reading the payload first would treat the code as the presence
                    // flag.
                    int voidOperation = data.readInt();
                    android.os.Bundle voidPayload = _Parcel.readTypedObject(data, android.os.Bundle.CREATOR);
                    callVoidOperation(voidOperation, voidPayload);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_callBundleOperation:
                    int bundleOperation = data.readInt();
                    android.os.Bundle bundlePayload = _Parcel.readTypedObject(data, android.os.Bundle.CREATOR);
                    // The Bundle result is written with a presence flag, so the service may return
                    // null.
                    android.os.Bundle bundleResult = callBundleOperation(bundleOperation, bundlePayload);
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, bundleResult, 1);
                    return true;
                case TRANSACTION_startPerformanceTest:
                    // If the client calls startPerformanceTest with x and y, x is written first
                    // and read here into testType, and y lands in testHost. The call then passes
                    // them on in the same order.
                    String testType = data.readString();
                    String testHost = data.readString();
                    startPerformanceTest(testType, testHost);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_abortPerformanceTest:
                    abortPerformanceTest();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_crashVpn:
                    crashVpn();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_bypassSocket:
                    // A zero flag gives a null descriptor; otherwise ParcelFileDescriptor.CREATOR
                    // rebuilds it in this process.
                    ParcelFileDescriptor socketFd = _Parcel.readTypedObject(data, ParcelFileDescriptor.CREATOR);
                    boolean bypassed = bypassSocket(socketFd);
                    reply.writeNoException();
                    // The boolean is encoded as an int: true becomes 1 and false becomes 0.
                    reply.writeInt(bypassed ? 1 : 0);
                    return true;
                default:
                    // Unknown codes, including ones above offset 30, go to Binder's default
                    // handling, which returns false for codes it does not recognise.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements unified.vpn.sdk.IVpnControlService {
            /**
             * The binder of the service process; it is set once in the constructor and used for
             * every call.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            /**
             * Returns the wrapped remote binder, so passing this proxy onwards sends the service's
             * original binder rather than a new one.
             */
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Returns the same string the Stub enforces, without asking the remote side.
             */
            public String getInterfaceDescriptor() {
                return unified.vpn.sdk.IVpnControlService.DESCRIPTOR;
            }

            @Override
            public void update(NotificationData notificationData) throws RemoteException {
                // Parcels come from a shared pool. Recycling them in finally returns them to the
                // pool, and neither may be used after that.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token must be the first thing written, because onTransact's
                    // enforceInterface reads it before any argument.
                    _data.writeInterfaceToken(unified.vpn.sdk.IVpnControlService.DESCRIPTOR);
                    // Flags 0 marks this as an argument, not a return value.
                    _Parcel.writeTypedObject(_data, notificationData, 0);
                    // Flags 0 makes this a two-way call: the calling thread blocks until the
                    // service's onTransact returns and the reply is filled.
                    mRemote.transact(Stub.TRANSACTION_update, _data, _reply, 0);
                    // Rethrows an exception the service recorded in the reply. Otherwise it
                    // consumes the no-exception marker, leaving the read position at the result.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void performStartVpnAlwaysOn() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(unified.vpn.sdk.IVpnControlService.DESCRIPTOR);
                    // With no arguments, the data parcel holds only the interface token.
                    mRemote.transact(Stub.TRANSACTION_performStartVpnAlwaysOn, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void performReconnection() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(unified.vpn.sdk.IVpnControlService.DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_performReconnection, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void start(android.os.Bundle start, IRemoteCompletableCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(unified.vpn.sdk.IVpnControlService.DESCRIPTOR);
                    _Parcel.writeTypedObject(_data, start, 0);
                    // writeStrongInterface sends the callback's binder, or a null binder when
                    // callback is null.
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_start, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void restart(android.os.Bundle reconnect, IRemoteCompletableCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(unified.vpn.sdk.IVpnControlService.DESCRIPTOR);
                    // Same layout as start: the optional Bundle with its presence flag, then the
                    // callback binder.
                    _Parcel.writeTypedObject(_data, reconnect, 0);
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_restart, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stop(String cause, IRemoteCompletableCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(unified.vpn.sdk.IVpnControlService.DESCRIPTOR);
                    // Written before the callback so it lines up with the read order in
                    // onTransact's stop case.
                    _data.writeString(cause);
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_stop, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void listenVpnState(IRemoteVpnStateListener listenerBinder) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(unified.vpn.sdk.IVpnControlService.DESCRIPTOR);
                    // Only the binder crosses. The service receives a reference through which it
                    // can call the listener's methods in this process.
                    _data.writeStrongInterface(listenerBinder);
                    mRemote.transact(Stub.TRANSACTION_listenVpnState, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void listenTraffic(IRemoteTrafficListener listenerBinder) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(unified.vpn.sdk.IVpnControlService.DESCRIPTOR);
                    _data.writeStrongInterface(listenerBinder);
                    mRemote.transact(Stub.TRANSACTION_listenTraffic, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void listenMessages(IRemoteServerMessageListener listenerBinder) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(unified.vpn.sdk.IVpnControlService.DESCRIPTOR);
                    _data.writeStrongInterface(listenerBinder);
                    mRemote.transact(Stub.TRANSACTION_listenMessages, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void listenVpnCallback(IRemoteVpnDataCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(unified.vpn.sdk.IVpnControlService.DESCRIPTOR);
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_listenVpnCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void removeVpnStateListener(IRemoteVpnStateListener listenerBinder) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(unified.vpn.sdk.IVpnControlService.DESCRIPTOR);
                    // The binder is sent again so the service can find the listener it stored.
                    _data.writeStrongInterface(listenerBinder);
                    mRemote.transact(Stub.TRANSACTION_removeVpnStateListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void removeTrafficListener(IRemoteTrafficListener listenerBinder) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(unified.vpn.sdk.IVpnControlService.DESCRIPTOR);
                    _data.writeStrongInterface(listenerBinder);
                    mRemote.transact(Stub.TRANSACTION_removeTrafficListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void removeMessageListener(IRemoteServerMessageListener listenerBinder) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(unified.vpn.sdk.IVpnControlService.DESCRIPTOR);
                    _data.writeStrongInterface(listenerBinder);
                    mRemote.transact(Stub.TRANSACTION_removeMessageListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void removeVpnCallback(IRemoteVpnDataCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(unified.vpn.sdk.IVpnControlService.DESCRIPTOR);
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_removeVpnCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public VpnState getState() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(unified.vpn.sdk.IVpnControlService.DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getState, _data, _reply, 0);
                    _reply.readException();
                    // The presence flag decides between null and a VpnState built by CREATOR. The
                    // read happens inside try, so the reply is still valid while it is parsed.
                    return _Parcel.readTypedObject(_reply, VpnState.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public long getStartVpnTimestamp() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(unified.vpn.sdk.IVpnControlService.DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getStartVpnTimestamp, _data, _reply, 0);
                    _reply.readException();
                    // No presence flag precedes the long, so this reads the value directly after
                    // the marker.
                    return _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public TrafficStats getTrafficStats() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(unified.vpn.sdk.IVpnControlService.DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getTrafficStats, _data, _reply, 0);
                    _reply.readException();
                    // Null when the service returned no statistics; the flag written by onTransact
                    // tells the two cases apart.
                    return _Parcel.readTypedObject(_reply, TrafficStats.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public ConnectionStatus getConnectionStatus() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(unified.vpn.sdk.IVpnControlService.DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getConnectionStatus, _data, _reply, 0);
                    _reply.readException();
                    // Parsed like getState: a zero flag gives null, otherwise CREATOR builds the
                    // status.
                    return _Parcel.readTypedObject(_reply, ConnectionStatus.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void requestVpnPermission(IRemoteCompletableCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(unified.vpn.sdk.IVpnControlService.DESCRIPTOR);
                    // The permission request sends only the callback binder, and the reply holds
                    // only the no-exception marker.
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_requestVpnPermission, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getScannedConnectionsCount(String type) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(unified.vpn.sdk.IVpnControlService.DESCRIPTOR);
                    // The argument string is the only value after the token.
                    _data.writeString(type);
                    mRemote.transact(Stub.TRANSACTION_getScannedConnectionsCount, _data, _reply, 0);
                    _reply.readException();
                    // The count is read with readInt because onTransact wrote it as a raw int.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getSessionScannedConnectionsCount() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(unified.vpn.sdk.IVpnControlService.DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getSessionScannedConnectionsCount, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void resetScannedConnectionsCount() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(unified.vpn.sdk.IVpnControlService.DESCRIPTOR);
                    // Only the token is sent, and only the exception marker is read back.
                    mRemote.transact(Stub.TRANSACTION_resetScannedConnectionsCount, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void updateConfig(android.os.Bundle data, IRemoteCompletableCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(unified.vpn.sdk.IVpnControlService.DESCRIPTOR);
                    // The parameter named data is the configuration Bundle, separate from the
                    // local _data parcel it is written into.
                    _Parcel.writeTypedObject(_data, data, 0);
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_updateConfig, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getLogDump() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(unified.vpn.sdk.IVpnControlService.DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getLogDump, _data, _reply, 0);
                    _reply.readException();
                    // May return null, since a null string round-trips through writeString and
                    // readString.
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public android.os.Bundle getLastStartCredentials() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(unified.vpn.sdk.IVpnControlService.DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getLastStartCredentials, _data, _reply, 0);
                    _reply.readException();
                    // The Bundle is rebuilt by Bundle.CREATOR in this process, after the presence
                    // flag has been checked.
                    return _Parcel.readTypedObject(_reply, android.os.Bundle.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void callVoidOperation(int requestId, android.os.Bundle payload) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(unified.vpn.sdk.IVpnControlService.DESCRIPTOR);
                    // The int goes in before the payload, the order onTransact's callVoidOperation
                    // case reads them.
                    _data.writeInt(requestId);
                    _Parcel.writeTypedObject(_data, payload, 0);
                    mRemote.transact(Stub.TRANSACTION_callVoidOperation, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public android.os.Bundle callBundleOperation(int requestId, android.os.Bundle payload) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(unified.vpn.sdk.IVpnControlService.DESCRIPTOR);
                    _data.writeInt(requestId);
                    _Parcel.writeTypedObject(_data, payload, 0);
                    mRemote.transact(Stub.TRANSACTION_callBundleOperation, _data, _reply, 0);
                    _reply.readException();
                    // Returns null when the service returned no Bundle; the presence flag is
                    // consumed either way.
                    return _Parcel.readTypedObject(_reply, android.os.Bundle.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void startPerformanceTest(String testType, String host) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(unified.vpn.sdk.IVpnControlService.DESCRIPTOR);
                    // The two strings are written in parameter order, and onTransact reads them in
                    // that same order.
                    _data.writeString(testType);
                    _data.writeString(host);
                    mRemote.transact(Stub.TRANSACTION_startPerformanceTest, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void abortPerformanceTest() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(unified.vpn.sdk.IVpnControlService.DESCRIPTOR);
                    // Only the token is sent, and the reply carries nothing but the exception
                    // marker.
                    mRemote.transact(Stub.TRANSACTION_abortPerformanceTest, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void crashVpn() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(unified.vpn.sdk.IVpnControlService.DESCRIPTOR);
                    // Like the other calls, this blocks until the service's method returns or the
                    // transaction fails. Any remote exception is rethrown by readException below.
                    mRemote.transact(Stub.TRANSACTION_crashVpn, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean bypassSocket(ParcelFileDescriptor fd) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(unified.vpn.sdk.IVpnControlService.DESCRIPTOR);
                    // Flags 0 leave the caller's descriptor open after writing. A null descriptor
                    // is sent as the single int 0.
                    _Parcel.writeTypedObject(_data, fd, 0);
                    mRemote.transact(Stub.TRANSACTION_bypassSocket, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int counts as true; onTransact only ever writes 1 or 0.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Do-nothing implementation. Void methods return at once, reference results are null, numbers
     * are 0 and bypassSocket is false. Because asBinder returns null, it has no binder to send to
     * another process.
     */
    public static class Default implements unified.vpn.sdk.IVpnControlService {
        @Override
        public void update(NotificationData notificationData) throws RemoteException {
        }

        @Override
        public void performStartVpnAlwaysOn() throws RemoteException {
        }

        @Override
        public void performReconnection() throws RemoteException {
        }

        @Override
        public void start(android.os.Bundle start, IRemoteCompletableCallback callback) throws RemoteException {
        }

        @Override
        public void restart(android.os.Bundle reconnect, IRemoteCompletableCallback callback) throws RemoteException {
        }

        @Override
        public void stop(String cause, IRemoteCompletableCallback callback) throws RemoteException {
        }

        @Override
        public void listenVpnState(IRemoteVpnStateListener listenerBinder) throws RemoteException {
        }

        @Override
        public void listenTraffic(IRemoteTrafficListener listenerBinder) throws RemoteException {
        }

        @Override
        public void listenMessages(IRemoteServerMessageListener listenerBinder) throws RemoteException {
        }

        @Override
        public void listenVpnCallback(IRemoteVpnDataCallback callback) throws RemoteException {
        }

        @Override
        public void removeVpnStateListener(IRemoteVpnStateListener listenerBinder) throws RemoteException {
        }

        @Override
        public void removeTrafficListener(IRemoteTrafficListener listenerBinder) throws RemoteException {
        }

        @Override
        public void removeMessageListener(IRemoteServerMessageListener listenerBinder) throws RemoteException {
        }

        @Override
        public void removeVpnCallback(IRemoteVpnDataCallback callback) throws RemoteException {
        }

        @Override
        public VpnState getState() throws RemoteException {
            // Callers of Default must handle a null state, just as for a null state in a remote
            // reply.
            return null;
        }

        @Override
        public long getStartVpnTimestamp() throws RemoteException {
            // 0 is also what a remote service would report for a timestamp it never set.
            return 0;
        }

        @Override
        public TrafficStats getTrafficStats() throws RemoteException {
            return null;
        }

        @Override
        public ConnectionStatus getConnectionStatus() throws RemoteException {
            return null;
        }

        @Override
        public void requestVpnPermission(IRemoteCompletableCallback callback) throws RemoteException {
        }

        @Override
        public int getScannedConnectionsCount(String type) throws RemoteException {
            // Zero for any string argument, including null.
            return 0;
        }

        @Override
        public int getSessionScannedConnectionsCount() throws RemoteException {
            return 0;
        }

        @Override
        public void resetScannedConnectionsCount() throws RemoteException {
        }

        @Override
        public void updateConfig(android.os.Bundle data, IRemoteCompletableCallback callback) throws RemoteException {
        }

        @Override
        public String getLogDump() throws RemoteException {
            // Null log dump; callers must tolerate it as they would a null string in a remote
            // reply.
            return null;
        }

        @Override
        public android.os.Bundle getLastStartCredentials() throws RemoteException {
            return null;
        }

        @Override
        public void callVoidOperation(int requestId, android.os.Bundle payload) throws RemoteException {
        }

        @Override
        public android.os.Bundle callBundleOperation(int requestId, android.os.Bundle payload) throws RemoteException {
            // No operation is carried out, and no result Bundle is produced.
            return null;
        }

        @Override
        public void startPerformanceTest(String testType, String host) throws RemoteException {
        }

        @Override
        public void abortPerformanceTest() throws RemoteException {
        }

        @Override
        public void crashVpn() throws RemoteException {
        }

        @Override
        public boolean bypassSocket(ParcelFileDescriptor fd) throws RemoteException {
            // Reports that no socket was bypassed, without reading the descriptor.
            return false;
        }

        @Override
        public IBinder asBinder() {
            // Null here means Default cannot be passed through writeStrongInterface as a live
            // binder; the receiving side would read a null binder.
            return null;
        }
    }

    /**
     * Helpers for nullable Parcelables, shared by Stub and Proxy. As a class nested in an
     * interface it is implicitly static, and its private methods are still reachable from the
     * other nested types of IVpnControlService.
     */
    class _Parcel {
        // A leading int flag marks whether a non-null object follows.
        private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T value, int parcelableFlags) {
            if (value != null) {
                parcel.writeInt(1);
                // parcelableFlags is passed straight through: Proxy uses 0 for arguments, and Stub
                // uses 1 for return values.
                value.writeToParcel(parcel, parcelableFlags);
            } else {
                parcel.writeInt(0);
            }
        }

        /**
         * Mirrors writeTypedObject: it reads the flag int and lets creator build the object from
         * the following bytes only when the flag is nonzero. For example, a null Bundle is written
         * as one int 0. Reading it consumes that int and returns null without calling creator, so
         * the next read starts at the following field.
         */
        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }
    }
}
