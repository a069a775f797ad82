/*
 * OnBitmapHelper calls exactly one of these per request, passing the request along with any
 * failure.
 */
package com.valmetra.networkutil.convert;

import android.graphics.Bitmap;

import okhttp3.Request;

/**
 * Receives an image request's result on the main thread.
 */
public interface OnBitmapCallBack {

    void onResponse(Bitmap bitmap);

    void onError(Request request, Exception e);
}
