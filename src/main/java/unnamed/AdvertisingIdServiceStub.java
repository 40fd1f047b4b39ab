/*
 * Abstract server-side base whose asInterface turns an IBinder into an AdvertisingIdService.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;

public abstract class AdvertisingIdServiceStub extends BinderStub implements AdvertisingIdService {
    public AdvertisingIdServiceStub() {
    }

    public static AdvertisingIdService asInterface(IBinder iBinder) {
        // A null binder gives null. A binder in this process that already implements the interface
        // is returned as it is; any other binder is wrapped in a proxy.
        if (iBinder == null) {
            return null;
        }
        IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        if (localInterface instanceof AdvertisingIdService) {
            return (AdvertisingIdService) localInterface;
        } else {
            return new AdvertisingIdServiceProxy(iBinder);
        }
    }
}
