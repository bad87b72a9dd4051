// A small stand-in for the Fast Android Networking library (com.androidnetworking), written from
// this app's callers: only the file download they use.
package com.androidnetworking.error;

/**
 * Why a download failed.
 */
public class ANError extends Exception {

    public ANError(String message) {
        super(message);
    }

    public ANError(Throwable cause) {
        super(cause);
    }
}
