/*
 * Client-side proxy. Each method builds a request headed by the interface token, sends it with a
 * fixed transaction code through BinderProxy.transact, reads one value from the reply and then
 * recycles the reply.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AdvertisingIdServiceProxy extends BinderProxy implements AdvertisingIdService {
    AdvertisingIdServiceProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    @Override
    public final String getId() throws RemoteException {
        // transact recycles the request. The returned reply belongs to this method, which recycles
        // it after reading.
        Parcel reply = transact(1, createRequest());
        String string = reply.readString();
        reply.recycle();
        return string;
    }

    @Override
    public final boolean setLimitAdTracking(boolean limit) throws RemoteException {
        Parcel request = createRequest();
        ParcelUtils.writeBoolean(request, limit);
        Parcel reply = transact(2, request);
        boolean result = ParcelUtils.readBoolean(reply);
        reply.recycle();
        return result;
    }

    @Override
    public final boolean isLimitAdTrackingEnabled() throws RemoteException {
        Parcel reply = transact(6, createRequest());
        boolean result = ParcelUtils.readBoolean(reply);
        reply.recycle();
        return result;
    }
}
