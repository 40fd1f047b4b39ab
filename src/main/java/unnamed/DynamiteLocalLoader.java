/*
 * Empty class with a public no-argument constructor that implements DynamiteModule.a.
 */
package unnamed;

import com.google.android.gms.dynamite.DynamiteModule;

public final class DynamiteLocalLoader implements DynamiteModule.a {
    public DynamiteLocalLoader() {
    }
}
