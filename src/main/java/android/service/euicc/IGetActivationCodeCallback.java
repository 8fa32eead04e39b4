/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package android.service.euicc;
/**
 * Reply channel for the provisioning calls: the service reports a code through onSuccess or
 * reports failure through onFailure, each as a one-way binder call.
 */
public interface IGetActivationCodeCallback extends android.os.IInterface
{
  /** Default implementation for IGetActivationCodeCallback. */
  public static class Default implements android.service.euicc.IGetActivationCodeCallback
  {
    /**
     * These no-ops drop the result; they are meant only as the fallback given to
     * Stub.setDefaultImpl.
     */
    @Override public void onSuccess(java.lang.String activationCode) throws android.os.RemoteException
    {
    }
    @Override public void onFailure() throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements android.service.euicc.IGetActivationCodeCallback
  {
    /**
     * Token written by the proxy and checked by enforceInterface; both ends must use this exact
     * string.
     */
    private static final java.lang.String DESCRIPTOR = "android.service.euicc.IGetActivationCodeCallback";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Lets asInterface hand back this object directly when the callback lives in the caller's
      // process.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an android.service.euicc.IGetActivationCodeCallback interface,
     * generating a proxy if needed.
     */
    public static android.service.euicc.IGetActivationCodeCallback asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      // Same-process binders return the local object, so onSuccess and onFailure run directly on
      // the calling thread; others are wrapped in a Proxy.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof android.service.euicc.IGetActivationCodeCallback))) {
        return ((android.service.euicc.IGetActivationCodeCallback)iin);
      }
      return new android.service.euicc.IGetActivationCodeCallback.Stub.Proxy(obj);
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
        case TRANSACTION_onSuccess:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          // readString yields null if the sender wrote null, so onSuccess may receive a null code.
          _arg0 = data.readString();
          this.onSuccess(_arg0);
          return true;
        }
        case TRANSACTION_onFailure:
        {
          data.enforceInterface(descriptor);
          // No arguments follow the token; a failure carries no reason.
          this.onFailure();
          return true;
        }
        default:
        {
          // Codes this stub does not know go to Binder's own handling.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements android.service.euicc.IGetActivationCodeCallback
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
      @Override public void onSuccess(java.lang.String activationCode) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Only the code string follows the interface token; the order must match the reads in
          // onTransact.
          _data.writeString(activationCode);
          // One-way: the call returns once queued, and nothing comes back from the receiver, not
          // even its exceptions.
          boolean _status = mRemote.transact(Stub.TRANSACTION_onSuccess, _data, null, android.os.IBinder.FLAG_ONEWAY);
          // An unhandled transaction is retried on the process-wide default implementation when
          // one is set; otherwise the result is lost.
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onSuccess(activationCode);
            return;
          }
        }
        finally {
          // Returns the parcel to the pool on every path, including a thrown RemoteException.
          _data.recycle();
        }
      }
      @Override public void onFailure() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_onFailure, _data, null, android.os.IBinder.FLAG_ONEWAY);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onFailure();
            return;
          }
        }
        finally {
          _data.recycle();
        }
      }
      public static android.service.euicc.IGetActivationCodeCallback sDefaultImpl;
    }
    /**
     * Must match the codes the peer uses: onSuccess is offset 0 and onFailure offset 1.
     */
    static final int TRANSACTION_onSuccess = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_onFailure = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    public static boolean setDefaultImpl(android.service.euicc.IGetActivationCodeCallback impl) {
      // Only the first non-null implementation is kept; later calls return false without replacing
      // it.
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static android.service.euicc.IGetActivationCodeCallback getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public void onSuccess(java.lang.String activationCode) throws android.os.RemoteException;
  public void onFailure() throws android.os.RemoteException;
}
