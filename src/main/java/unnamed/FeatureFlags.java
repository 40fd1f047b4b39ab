/*
 * Holds one package-wide static switch, false until something sets it.
 */
package unnamed;

public class FeatureFlags {
    static boolean enabled;
}
