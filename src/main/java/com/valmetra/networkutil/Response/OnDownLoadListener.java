/*
 * DownloadHelper reports byte counts here, then exactly one of the file or the error.
 */
package com.valmetra.networkutil.Response;

import java.io.File;

/**
 * Receives a download's progress and result on the main thread.
 */
public interface OnDownLoadListener {

    void onProgress(long current, long total);

    void onResponse(File file);

    void onError(Exception e);
}
