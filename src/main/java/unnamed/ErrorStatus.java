/*
 * Carries a numeric error code with an optional message and attached data, and turns the code into
 * text for the user. Shared constants cover session and telemetry states. Equality and hashing use
 * the code alone, so two statuses compare equal whenever their codes match, whatever their
 * messages or data.
 */
package unnamed;

import android.content.Context;

public class ErrorStatus {
    /**
     * PAUSED_SERVER_ERRORS and PAUSED_SERVER_ERRORS_RETRY share a message but have different
     * codes, so they are not equal to each other.
     */
    public static final ErrorStatus BATCH_SENDING = new ErrorStatus(10017, "Telemetry batch is currently sending. Try again later");
    public static final ErrorStatus NO_ACTIVE_SESSION = new ErrorStatus(7000, "No active session found. Please log in and try again.");
    public static final ErrorStatus PAUSED_SERVER_ERRORS = new ErrorStatus(10013, "Telemetry is currently paused due to server errors. Events are not being processed. Try again later.");
    public static final ErrorStatus PAUSED_SERVER_ERRORS_RETRY = new ErrorStatus(10016, "Telemetry is currently paused due to server errors. Events are not being processed. Try again later.");
    public static final ErrorStatus RATE_LIMITED = new ErrorStatus(10012, "Telemetry is currently rate limited. Events are not being processed. Try again later");
    /**
     * In this class errorData is read only by toString.
     */
    private ApiData errorData = null;
    public final int errorCode;
    private String errorMessage;

    public ErrorStatus(int errorCode) {
        this.errorCode = errorCode;
    }

    public ErrorStatus(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "DrariRoStatus{errorcode=" + this.errorCode + ", errmessage='" + this.errorMessage + '\'' + ", errorData=" + this.errorData + '}';
    }

    // Prefers a localized "error_code_<code>" string resource, then the message, then a generic text
    public String getLocalizedMessage() {
        Context context = DependencyContainer.getInstance().getContext();
        String codeString = "error_code_" + this.errorCode;
        // getIdentifier returns 0 when no such resource exists. Example: code 10012 looks up
        // error_code_10012, and if that resource exists the result is its text followed by "
        // (10012)".
        int resourceId = context.getResources().getIdentifier(codeString, "string", context.getPackageName());
        if (resourceId != 0) {
            return context.getString(resourceId) + String.format(" (%d)", this.errorCode);
        } else if (this.errorMessage == null || this.errorMessage.length() <= 0) {
            return context.getString(ResourceIds.StringRes.error_code_1) + String.format(" (%d)", this.errorCode);
        } else {
            // A non-empty message is returned without the code suffix that the two resource
            // branches add.
            return this.errorMessage;
        }
    }

    public void setErrorData(ApiData errorData) {
        this.errorData = errorData;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ErrorStatus)) {
            return false;
        }
        if (this.errorCode != ((ErrorStatus) o).errorCode) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, which compares only errorCode, so statuses that are equal always
        // hash alike.
        return this.errorCode;
    }
}
