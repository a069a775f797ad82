/*
 * Runs on OkHttp's thread: it rejects non-200 responses, streams the body into a file in 2048-byte
 * chunks, and posts every progress step and the outcome through one main-looper Handler. Since
 * those posts run in order, the listener sees all progress calls before onResponse, and never gets
 * both onResponse and onError.
 */
package com.valmetra.networkutil.Response;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Writes a response body to the file at path, reporting progress, then hands on the file or the
 * failure. The listener is called on the main thread; only code 200 counts as success.
 */
public class DownloadHelper implements Callback {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final OnDownLoadListener listener;
    private final String path;

    public DownloadHelper(OnDownLoadListener listener, String path) {
        this.listener = listener;
        this.path = path;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        sendError(e);
    }

    @Override
    public void onResponse(Call call, Response response) {
        try {
            if (response.code() != 200) {
                sendError(new Exception(response.code() + ":" + response.message()));
                return;
            }
            final File file = new File(path);
            // contentLength is -1 when the server sends no length, so total can be -1 while
            // current still counts the bytes.
            final long total = response.body().contentLength();
            long current = 0;
            byte[] buffer = new byte[2048];
            int len;
            // try-with-resources closes both streams even on error; a missing parent directory
            // makes FileOutputStream throw FileNotFoundException, an IOException, which ends in
            // onError here.
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    current += len;
                    // Each Runnable captures its own final copy, so a queued update reports the
                    // count at that moment, e.g. 2048, 4096, then 5000 for a 5000-byte body if
                    // every read fills the buffer.
                    final long written = current;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProgress(written, total);
                        }
                    });
                }
            } catch (IOException e) {
                sendError(e);
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onResponse(file);
                }
            });
        } finally {
            // Frees the connection after success, after a non-200 status and after a write error.
            response.close();
        }
    }

    private void sendError(final Exception e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(e);
            }
        });
    }
}
