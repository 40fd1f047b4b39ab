package com.drariro.sdk.observables;

import unnamed.ErrorStatus;

/**
 * An API call that answered with an error status; LoginRepository hands it to the subscriber.
 */
public class ApiException extends Exception {

    private final ErrorStatus status;

    public ApiException(ErrorStatus status) {
        super(String.valueOf(status));
        this.status = status;
    }

    public ErrorStatus getStatus() {
        return status;
    }
}
