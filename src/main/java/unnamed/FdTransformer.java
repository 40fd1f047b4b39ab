/*
 * Contract for mapping one ParcelFileDescriptor to another and releasing held resources.
 */
package unnamed;

import android.os.ParcelFileDescriptor;

public interface FdTransformer {

    ParcelFileDescriptor transform(final ParcelFileDescriptor fd);

    void release();

}
