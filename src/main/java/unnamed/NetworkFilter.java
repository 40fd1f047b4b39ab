package unnamed;

import com.drariro.sdk.enums.NetworkType;

import java.util.HashSet;
import java.util.Set;

/**
 * Network policy filter that looks a a list of {@link NetworkPolicyEntry}
 * and provides an easy way to whether a specific network type is allowed
 * (by policy).
 * <p/>
 * By default, any networks that is not specifically denied will be allowed.
 */
public class NetworkFilter {

    /**
     * List of network allow/deny rules
     */
    private Set<NetworkPolicyEntry> rules = new HashSet<>();

    /**
     * If no rules were applied, the network would be allowed
     */
    private boolean defaultAllowed = true;

    /**
     * The set is kept as given, not copied. A null set is accepted and treated as having no rules.
     */
    public NetworkFilter(Set<NetworkPolicyEntry> rules) {
        this.rules = rules;
    }

    /**
     * Determines if a specific type of network connection is allowed by the
     * set of rules enforced when this object instance was created. The default
     * behavior is {@code true}
     *
     * @param networkType The type of network connection to check
     * @return {@code true} if allowed; {@code false} otherwise
     */
    public boolean isAllowed(NetworkType networkType) {
        // With no rules, every network is allowed whatever defaultAllowed holds.
        if (rules == null || rules.isEmpty()) {
            return true;
        }

        // check if the policy has any rules related to cellular and convert the given networkType if needed
        if (hasCellularRule() && networkType.isPartOfCellularNetwork()) {
            // With a CONNECTION_CELLULAR rule present, every cellular subtype is judged by that
            // rule, and rules for individual subtypes are never matched.
            networkType = NetworkType.CONNECTION_CELLULAR;
        }

        // iterate all rules to find a matching rule
        for (NetworkPolicyEntry rule : rules) {
            if (rule.networkType == networkType) {
                return rule.allowed;
            }
        }

        // return default rule
        return defaultAllowed;
    }

    /**
     * Determine if the policy has a rule for CONNECTION_CELLULAR
     *
     * @return {@code true} if a rule exists; {@code false} otherwise.
     */
    private boolean hasCellularRule() {
        for (NetworkPolicyEntry rule : rules) {
            if (NetworkType.CONNECTION_CELLULAR == rule.networkType) {
                return true;
            }
        }

        return false;
    }

    /**
     * Filters out any network policies that deal with a cellular network type. If no
     * CONNECTION_CELLULAR rule exists, this method will return all rules as is.
     */
    public static Set<NetworkPolicyEntry> withoutCellularRules(Set<NetworkPolicyEntry> policy) {
        // The input set itself is returned when it has no CONNECTION_CELLULAR rule. Otherwise a
        // new set is built that drops every rule whose type is part of the cellular network.
        Set<NetworkPolicyEntry> withoutCarrierNetworks = new HashSet<>();

        if (containsCellularRule(policy)) {
            for (NetworkPolicyEntry rule : policy) {
                if (!rule.networkType.isPartOfCellularNetwork()) {
                    withoutCarrierNetworks.add(rule);
                }
            }
        } else {
            return policy;
        }

        return withoutCarrierNetworks;
    }

    /**
     * policy must not be null.
     */
    public static boolean containsCellularRule(Set<NetworkPolicyEntry> policy) {
        for (NetworkPolicyEntry rule : policy) {
            if (NetworkType.CONNECTION_CELLULAR == rule.networkType) {
                return true;
            }
        }

        return false;
    }
}
