/*
 * One network policy rule: whether a given network type is allowed.
 */
package unnamed;

import com.drariro.sdk.enums.NetworkType;

public class NetworkPolicyEntry {

    protected boolean allowed;

    protected NetworkType networkType;

    /**
     * Equality covers both fields, so a HashSet can hold the same type twice with opposite allowed
     * flags.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NetworkPolicyEntry that = (NetworkPolicyEntry) o;

        if (allowed != that.allowed) return false;
        if (networkType != that.networkType) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = (allowed ? 1 : 0);
        result = 31 * result + (networkType != null ? networkType.hashCode() : 0);
        return result;
    }

}
