/*
 * OkHttp calls this from its own thread; it checks the status, decodes the body and posts exactly
 * one outcome to the callback through a main-looper Handler.
 */
package com.valmetra.networkutil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.valmetra.networkutil.convert.OnBitmapCallBack;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Decodes a response body into a Bitmap and hands it, or the failure, to the callback on the main
 * thread. As for the result callbacks, only code 200 counts as success.
 */
public class OnBitmapHelper implements Callback {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final OnBitmapCallBack callBack;

    public OnBitmapHelper(OnBitmapCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        sendError(call.request(), e);
    }

    @Override
    public void onResponse(Call call, Response response) {
        try {
            // Any status but 200 is an error, a 201 included, and the message is code and reason,
            // so a 404 gives "404:Client Error".
            if (response.code() != 200) {
                sendError(response.request(), new Exception(response.code() + ":" + response.message()));
                return;
            }
            // decodeStream returns null instead of throwing when the bytes are not an image, so
            // this check is what turns bad content into an error.
            final Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
            if (bitmap == null) {
                sendError(response.request(), new IOException("the body is not an image"));
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callBack.onResponse(bitmap);
                }
            });
        } finally {
            // Runs on every path, both early returns included, so the connection is released even
            // when decoding throws.
            response.close();
        }
    }

    private void sendError(final Request request, final Exception e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onError(request, e);
            }
        });
    }
}
