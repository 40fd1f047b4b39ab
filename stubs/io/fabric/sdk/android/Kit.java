// Stand-in for the crash-reporting vendor's SDK (not served by any registry here): a kit that
// Fabric.with starts. Nothing is reported anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {
    protected Context context;

    void onStart(Context context) {
        this.context = context;
    }
}
