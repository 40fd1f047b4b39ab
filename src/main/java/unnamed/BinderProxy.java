/*
 * Base for client proxies. createRequest starts a parcel with the interface token, and transact
 * sends it to the remote binder and returns the reply. transact always recycles the request. On
 * success the caller owns the reply and must recycle it; on failure the reply is recycled here
 * before the exception is rethrown.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BinderProxy implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected BinderProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return this.remote;
    }

    protected final Parcel transact(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();

        Parcel result;
        try {
            // Flags 0 make this a blocking two-way call. readException then rethrows any exception
            // the remote side wrote into the reply.
            this.remote.transact(code, data, reply, 0);
            reply.readException();
            result = reply;
        } catch (RuntimeException | RemoteException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }

        return result;
    }

    protected final Parcel createRequest() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(this.descriptor);
        return data;
    }
}
