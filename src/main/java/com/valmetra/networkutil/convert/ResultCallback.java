/*
 * On the queued path the tests show onBefore, then onResponse or onError, then onAfter; both hooks
 * default to doing nothing.
 */
package com.valmetra.networkutil.convert;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Request;

/**
 * Receives a request's result on the main thread. mType is the subclass's type argument: the raw
 * body is handed on for String, and Gson parses it into any other type.
 */
public abstract class ResultCallback<T> {

    public Type mType;

    public ResultCallback() {
        // Needs a direct subclass with a concrete argument, such as new ResultCallback<Item>(){};
        // a raw subclass fails this cast.
        mType = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public void onBefore(Request request) {
    }

    public void onAfter() {
    }

    public abstract void onError(Request request, Exception e);

    public abstract void onResponse(T response);
}
