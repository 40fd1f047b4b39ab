// Stand-in for the crash-reporting vendor's SDK (not served by any registry here): with() starts
// each kit once for the application; no crash or event leaves the device.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Fabric {
    private static final List<Kit> kits = new ArrayList<>();

    private Fabric() {}

    public static synchronized void with(Context context, Kit... started) {
        for (Kit kit : started) {
            kit.onStart(context.getApplicationContext());
            kits.add(kit);
        }
    }

    public static synchronized List<Kit> getKits() {
        return Collections.unmodifiableList(kits);
    }
}
