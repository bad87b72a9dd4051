// A small stand-in for the Fast Android Networking library (com.androidnetworking), written from
// this app's callers: only the file download they use.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One download of a URL into dirPath/fileName, run on a background thread and reported on the
 * main thread.
 */
public class ANRequest {

    private final String url;
    private final String dirPath;
    private final String fileName;

    private ANRequest(DownloadBuilder builder) {
        url = builder.url;
        dirPath = builder.dirPath;
        fileName = builder.fileName;
    }

    /**
     * Starts the download. The listener hears onDownloadComplete, or onError on any failure (bad
     * URL, unknown host, a non-2xx answer, a file that cannot be written). A failed download may
     * leave a partial file behind.
     */
    public void startDownload(final DownloadListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ANError failure = null;
                try {
                    download();
                } catch (Exception e) {
                    failure = e instanceof ANError ? (ANError) e : new ANError(e);
                }
                final ANError error = failure;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (error == null)
                            listener.onDownloadComplete();
                        else
                            listener.onError(error);
                    }
                });
            }
        }, "download " + fileName);
        thread.setDaemon(true);
        thread.start();
    }

    private void download() throws IOException, ANError {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            int code = connection.getResponseCode();
            if (code < 200 || code > 299)
                throw new ANError("HTTP " + code + " for " + url);
            File dir = new File(dirPath);
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException("Cannot create " + dir);
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(new File(dir, fileName))) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1)
                    out.write(buffer, 0, read);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * What AndroidNetworking.download returns; build() makes the request.
     */
    public static class DownloadBuilder {
        private final String url;
        private final String dirPath;
        private final String fileName;

        public DownloadBuilder(String url, String dirPath, String fileName) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
