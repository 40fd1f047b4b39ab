/*
 * Holds either a body with reason None or a reason with a null body, as built by the two
 * factories.
 */
package com.jalvibex.library.network.data;

/**
 * A read body, or the reason there is none.
 */
public class BodyInfo {
    public String Body;
    public NoBodyReason NoBodyReason;

    public static BodyInfo fromBody(String body) {
        BodyInfo result = new BodyInfo();
        result.Body = body;
        // Fully qualified because the field NoBodyReason shadows the type name here.
        result.NoBodyReason = com.jalvibex.library.network.data.NoBodyReason.None;
        return result;
    }

    public static BodyInfo fromNoBodyReason(NoBodyReason reason) {
        BodyInfo result = new BodyInfo();
        result.NoBodyReason = reason;
        return result;
    }
}
