package unnamed;

/**
 * The subscriber's account state and whether the account is a free one.
 */
public class UsageData {
    private final String accountState;
    private final boolean free;

    public UsageData(String accountState, boolean free) {
        this.accountState = accountState;
        this.free = free;
    }

    public String getAccountState() {
        return accountState;
    }

    public boolean isFree() {
        return free;
    }
}
