// A small stand-in for the Fast Android Networking library (com.androidnetworking), written from
// this app's callers: only the file download they use.
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

/**
 * Entry point of the downloader: download(url, dir, file).build().startDownload(listener).
 */
public class AndroidNetworking {

    private AndroidNetworking() {
    }

    public static ANRequest.DownloadBuilder download(String url, String dirPath, String fileName) {
        return new ANRequest.DownloadBuilder(url, dirPath, fileName);
    }
}
