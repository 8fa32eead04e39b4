/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package android.service.euicc;
/**
 * Binder contract by which a caller asks a service for an activation code; both methods are
 * one-way, so the answer comes back later through the IGetActivationCodeCallback passed in, not as
 * a return value.
 */
public interface ICarrierEuiccProvisioningService extends android.os.IInterface
{
  /** Default implementation for ICarrierEuiccProvisioningService. */
  public static class Default implements android.service.euicc.ICarrierEuiccProvisioningService
  {
    /**
     * No-op fallback whose methods ignore their arguments; it can be installed with
     * Stub.setDefaultImpl for proxies whose transactions go unhandled.
     */
    @Override public void getActivationCode(android.service.euicc.IGetActivationCodeCallback callback) throws android.os.RemoteException
    {
    }
    @Override public void getActivationCodeForEid(java.lang.String eid, android.service.euicc.IGetActivationCodeCallback callback) throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      // No binder backs this object, so it is only for local use.
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements android.service.euicc.ICarrierEuiccProvisioningService
  {
    /**
     * Written as the interface token by the proxy and checked by enforceInterface here, so both
     * sides must use this exact string.
     */
    private static final java.lang.String DESCRIPTOR = "android.service.euicc.ICarrierEuiccProvisioningService";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Registers this object under DESCRIPTOR, so queryLocalInterface in asInterface finds it
      // when caller and service share a process.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an android.service.euicc.ICarrierEuiccProvisioningService interface,
     * generating a proxy if needed.
     */
    public static android.service.euicc.ICarrierEuiccProvisioningService asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      // A binder from this process yields the object itself, so calls skip parceling; a remote
      // binder, or one registered under another descriptor, gets a Proxy.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof android.service.euicc.ICarrierEuiccProvisioningService))) {
        return ((android.service.euicc.ICarrierEuiccProvisioningService)iin);
      }
      return new android.service.euicc.ICarrierEuiccProvisioningService.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_getActivationCode:
        {
          // Rejects a parcel whose token is not DESCRIPTOR before any argument is read.
          data.enforceInterface(descriptor);
          android.service.euicc.IGetActivationCodeCallback _arg0;
          // A null binder from the caller becomes a null callback that the implementation must
          // cope with.
          _arg0 = android.service.euicc.IGetActivationCodeCallback.Stub.asInterface(data.readStrongBinder());
          this.getActivationCode(_arg0);
          // Nothing goes into reply, since the proxy sends this call one-way and reads no answer.
          return true;
        }
        case TRANSACTION_getActivationCodeForEid:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          // Read order must match the proxy's write order: the EID string first, then the callback
          // binder.
          _arg0 = data.readString();
          android.service.euicc.IGetActivationCodeCallback _arg1;
          _arg1 = android.service.euicc.IGetActivationCodeCallback.Stub.asInterface(data.readStrongBinder());
          this.getActivationCodeForEid(_arg0, _arg1);
          return true;
        }
        default:
        {
          // Codes not listed here go to Binder, which handles its own codes and reports the rest
          // as unhandled.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements android.service.euicc.ICarrierEuiccProvisioningService
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public void getActivationCode(android.service.euicc.IGetActivationCodeCallback callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          // With FLAG_ONEWAY, transact returns without waiting for the service and no reply parcel
          // is used, so errors thrown by the implementation never reach this caller.
          boolean _status = mRemote.transact(Stub.TRANSACTION_getActivationCode, _data, null, android.os.IBinder.FLAG_ONEWAY);
          // A false status means the transaction was not handled; the call is then replayed on the
          // default implementation if one was set, and otherwise silently dropped.
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().getActivationCode(callback);
            return;
          }
        }
        finally {
          // Recycling in finally returns the pooled parcel even when transact throws.
          _data.recycle();
        }
      }
      @Override public void getActivationCodeForEid(java.lang.String eid, android.service.euicc.IGetActivationCodeCallback callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(eid);
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_getActivationCodeForEid, _data, null, android.os.IBinder.FLAG_ONEWAY);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().getActivationCodeForEid(eid, callback);
            return;
          }
        }
        finally {
          _data.recycle();
        }
      }
      /**
       * Static, so one fallback serves every proxy of this interface in the process.
       */
      public static android.service.euicc.ICarrierEuiccProvisioningService sDefaultImpl;
    }
    /**
     * These codes identify methods on the wire; both sides must agree on them, so reordering the
     * offsets breaks existing peers.
     */
    static final int TRANSACTION_getActivationCode = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_getActivationCodeForEid = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    public static boolean setDefaultImpl(android.service.euicc.ICarrierEuiccProvisioningService impl) {
      // Accepts only the first non-null implementation; later calls and null leave the current one
      // in place and return false.
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static android.service.euicc.ICarrierEuiccProvisioningService getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public void getActivationCode(android.service.euicc.IGetActivationCodeCallback callback) throws android.os.RemoteException;
  public void getActivationCodeForEid(java.lang.String eid, android.service.euicc.IGetActivationCodeCallback callback) throws android.os.RemoteException;
}
