/*
 * Stand-in for Fast Android Networking's ANError (the library is not served): the failure of a
 * request, with what caused it (a SocketTimeoutException, an HTTP error, a body that isn't JSON).
 */
package com.androidnetworking.error;

/**
 * Carries only a cause here; the library's ANError also gives getErrorCode, getErrorBody and
 * getErrorDetail.
 */
public class ANError extends Exception {

    public ANError(Throwable cause) {
        super(cause);
    }
}
