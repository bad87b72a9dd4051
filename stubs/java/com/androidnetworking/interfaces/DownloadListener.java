// A small stand-in for the Fast Android Networking library (com.androidnetworking), written from
// this app's callers: only the file download they use.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

/**
 * Hears how a download ended, on the main thread.
 */
public interface DownloadListener {
    void onDownloadComplete();

    void onError(ANError error);
}
