/*
 * Holds one in-progress HTTP request as static fields and runs it through the OkHttpClient from
 * HttpClientBuilder. getinstance() resets those fields to HttpClientBuilder's default parameters,
 * headers and method, and the fluent setters then fill them in. One of the builder or asyncBuilder
 * overloads turns the fields into a Request via builderRequest and CommRequest, then executes it.
 * Because the state is static and shared, each chain must start with getinstance() and finish
 * before another begins. ResultCallback results are posted to a Handler and run on that Handler's
 * thread.
 */
package com.valmetra.networkutil.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.valmetra.networkutil.HttpClientBuilder;
import com.valmetra.networkutil.OnBitmapHelper;
import com.valmetra.networkutil.Response.DownloadHelper;
import com.valmetra.networkutil.Response.OnDownLoadListener;
import com.valmetra.networkutil.commrequest.CommRequest;
import com.valmetra.networkutil.commrequest.Method;
import com.valmetra.networkutil.convert.OnBitmapCallBack;
import com.valmetra.networkutil.convert.ResultCallback;
import com.valmetra.networkutil.log.LogUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;

public class NetWorkUtil {

    /**
     * volatile lets the double-checked locking in getinstance publish a fully constructed instance
     * to other threads.
     */
    private    static volatile NetWorkUtil netWorkUtil = null;
    /**
     * Rebuilt from HttpClientBuilder's default headers on every getinstance(); addheader appends
     * to it, and each build snapshots it with build().
     */
    private static Headers.Builder mHeaderbuilder;
    /**
     * Created in the constructor, then cleared and refilled with HttpClientBuilder's default
     * parameters by initRequest.
     */
    private static Map<Object, Object> mParams;
    private static String url ;// 请求地址
    /**
     * Read only in posttype mode, where CommRequest.doaPost chooses the body type from its runtime
     * class.
     */
    private static Object postBody = null;
    private static MediaType mediaType = null;
    /**
     * Static and not cleared by initRequest, so a tag set once is applied to every later request
     * until it is replaced.
     */
    private static Object tag =  null;
    /**
     * new Handler() binds to the Looper of the thread that constructs the singleton, so that
     * thread needs a Looper, and ResultCallback methods run there.
     */
    private static Handler sHandler =  null;
    private final Gson gson;
    /**
     * checkCall cancels a call whose request tag appears here and removes that entry.
     */
    private LinkedList<Object> cancelTags ;
    private String TAG = "Logutils : ";


    public NetWorkUtil() {

        cancelTags=new LinkedList<>();
        mParams = new HashMap<>();
        gson=new Gson();
        sHandler=new Handler();
    }

    /**
     * Every call, not just the first, runs initRequest, which discards any pending URL,
     * parameters, headers, body and mode, so each request chain starts here.
     */
    public static NetWorkUtil getinstance() {

        if (netWorkUtil == null) {
            synchronized (NetWorkUtil.class) {
                if (netWorkUtil == null) {
                    netWorkUtil = new NetWorkUtil();
                }
            }
        }
        initRequest();
        return netWorkUtil;
    }

    public  Handler getHandler(){
        return sHandler;
    }


    //  当前请求模式 get post
    static String current =  Method.get;
    static Context appContext ;

    /**
     * Stores the context, creates the singleton and loads CommRequest, then returns
     * HttpClientBuilder.getInstance() for client configuration.
     */
    public static HttpClientBuilder init(Context context) {
        appContext = context;
        getinstance();
        CommRequest.init();
        return HttpClientBuilder.getInstance();
    }


    public static HttpClientBuilder init() {
        return init(null);
    }


    // 提交模式1 post 表单提交
    public NetWorkUtil post() {
        current = Method.post;
        return this;
    }

    public NetWorkUtil get() {
        current = Method.get;
        return this;
    }


    // 提交模式3  删除某个资源
    public void delete() {
        current = Method.delete;
    }


    /**
     * Enqueues with a DownloadHelper given the listener and path; this path does not consult
     * checkCall.
     */
    public void builder(String path, OnDownLoadListener onDownLoadListener) {
        builderCall()
                .enqueue(new DownloadHelper(onDownLoadListener,path));
    }

    /**
     * Uses posttype mode with a null media type, so the string is sent without a Content-Type.
     */
    public  void postString(String string) {
        post(string, null);
    }


    /**
     * Writes the static body and media type and switches to posttype mode. It returns the
     * singleton field, which is the same object as this once getinstance() has run.
     */
    public     NetWorkUtil post(Object postBody,MediaType mediaType) {
        this.postBody = postBody;
        this.mediaType=mediaType;
        NetWorkUtil.current = Method.posto;
        return netWorkUtil;
    }


    public NetWorkUtil mutilpost() {
        current = Method.postMuilt;
        return this;
    }


    /**
     * 将请求返回结果对象转变回调
     *
     * @param callBack 将网络接收回来的inputstream转变为bitmap
     */
    public void builder(OnBitmapCallBack callBack) {
        Call call = builderCall();
        // A null call, or one whose tag is queued in cancelTags, is dropped before enqueueing, so
        // the callback never fires.
        if(checkCall(call)) return;
        call.enqueue(new OnBitmapHelper(callBack));
    }


    public NetWorkUtil url(String url, String... params) {
        this.url = getUrl(url, params);
        return this;
    }

    /**
     * Each argument replaces the text running from the first start marker through the first end
     * marker, both taken from HttpClientBuilder. String.replace swaps every occurrence of that
     * text, so a repeated placeholder gets the same value. Each argument needs a remaining marker
     * pair; otherwise subSequence gets a negative or reversed range and throws.
     */
    private String getUrl(String url, String[] params) {
        HttpClientBuilder hc = HttpClientBuilder.getInstance();
        for (int i = 0; i < params.length; i++) {
            url = url.replace(url.subSequence(url.indexOf(hc.getStart()), url.indexOf(hc.getEnd()) + 1), params[i]);
        }
        return url;
    }


    /**
     * @param key key
     * @param val   值
     * @return 添加post请求的参数
     */
    public NetWorkUtil addPrmas(Object key, Object val) {
        // Keys are unique in the HashMap, so reusing a key, including a default parameter's key,
        // replaces its value.
        mParams.put(key, val);
        return this;
    }


    /**
     * Headers.Builder.add appends, so a name already set by the defaults is sent twice rather than
     * replaced.
     */
    public NetWorkUtil addheader(String key, String val) {
        mHeaderbuilder.add(key, val);
        return this;
    }


    /**
     * Resets only per-request state; tag and cancelTags survive.
     */
    private static void initRequest() {
        mParams.clear();
        HttpClientBuilder hc = HttpClientBuilder.getInstance();
        mParams.putAll(hc.getParms());
        mHeaderbuilder = new Headers.Builder();
        for (Map.Entry<String, List<String>> entry : hc.getheader().entrySet()) {
            String key = entry.getKey();
            List<String> vals = entry.getValue();
            for (String val : vals) {
                mHeaderbuilder.add(key, val);
            }
        }
        // The mode reverts to HttpClientBuilder's default method, not necessarily get.
        current = HttpClientBuilder.getInstance().getDefaultMethod();
        mediaType = null;
        postBody = null;
        url = null;
    }


    public void builder(final ResultCallback resCallBack) {


        Call call = builderCall();
        if(checkCall(call)) return;

        // onBefore runs on the calling thread before sending, while the Callback methods below run
        // on okhttp's dispatcher threads.
        resCallBack.onBefore(call.request());

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onError(call.request(), e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                onResponse(response);
            }

            public void onError(Request request, Exception e) {
                sendFailedStringCallback(request, e, resCallBack);
            }

            public void onResponse(Response response) {
                try {
                    // string() reads the whole body into memory and closes it, so the response
                    // needs no separate close.
                    String body = response.body().string();
                    int code = response.code();
                    if (HttpClientBuilder.getInstance().isDebug()) {
                        LogUtil.e("code:" + code + " body:" + body);
                    }
                    // Only status 200 counts as success; a 201 Created, for example, reaches
                    // onError as Exception("201:Created").
                    if (code == 200) {
                        // A String mType receives the raw text; any other type is parsed with
                        // Gson, and a JsonParseException becomes onError.
                        if (resCallBack.mType == String.class) {
                            sendSuccessResultCallback(body, resCallBack);
                        } else {
                            sendSuccessResultCallback(gson.fromJson(body, resCallBack.mType), resCallBack);
                        }
                    } else {
                        sendFailedStringCallback(response.request(), new Exception(response.code() + ":" + response.message()), resCallBack);
                    }
                } catch (IOException e) {
                    sendFailedStringCallback(response.request(), e, resCallBack);
                } catch (JsonParseException e) {
                    sendFailedStringCallback(response.request(), e, resCallBack);
                }
            }
        });
    }


    /**
     * Success and failure both post to sHandler, so onResponse or onError, then onAfter, run on
     * the Handler's thread.
     */
    private void sendSuccessResultCallback(final Object object,final ResultCallback callback) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(object);
                callback.onAfter();
            }
        });
    }

    private void sendFailedStringCallback(final Request request, final Exception e,final ResultCallback resCallBack) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                resCallBack.onError(request, e);
                resCallBack.onAfter();
            }
        });
    }


    /**
     * Runs the call with execute(), blocking the calling thread until the response arrives.
     * Results still reach the callback through sHandler, and onBefore is not called here.
     */
    public void asyncBuilder(ResultCallback resCallBack) {
        Call call = builderCall();
        if(checkCall(call)) return;

        Request request = call.request();

        try {
            Response response = call.execute();
            String body = response.body().string();
            if (response.code()== 200) {
                if (resCallBack.mType == String.class) {
                    sendSuccessResultCallback(body, resCallBack);
                } else {
                    sendSuccessResultCallback(gson.fromJson(body, resCallBack.mType), resCallBack);
                }
            } else {
                sendFailedStringCallback(response.request(), new Exception(response.code() + ":" + response.message()),resCallBack);
            }

        } catch (IOException e) {
            sendFailedStringCallback(request, e,resCallBack);
        } catch (JsonParseException e) {
            sendFailedStringCallback(request, e,resCallBack);
        }



    }

    /**
     * Builds from the current shared state.
     */
    private Call builderCall() {
        LogUtil.e("logu-----" + mParams.size() + mParams.toString());
        // The Request is built from the fields as they are now, so later setter calls do not
        // change this call.
        Request request = builderRequest(url, mParams, mHeaderbuilder.build(), current,mediaType ,tag);
        return  HttpClientBuilder.getInstance().getHttpClien().newCall(request);
    }


    /**
     * Executes synchronously without checkCall. It returns the open Response, which the caller
     * must close, or null after an IOException.
     */
    public Response builder() {
        Request request = builderRequest(url, mParams, mHeaderbuilder.build(), current,mediaType ,tag);
        try {
            return HttpClientBuilder.getInstance().getHttpClien().newCall(request).execute();
        } catch (IOException e) {
            System.out.print(e.getMessage());
            return null;
        }
    }



    /**
     * Modes matched by no branch and other than put, such as postString, postJson or postFile,
     * fall back to a GET with the parameters in the query string. delete passes no media type or
     * bytes, so the DELETE goes out with an empty body.
     */
    private Request builderRequest ( String url ,Map<Object, Object> params, Headers headers, String current, MediaType type, Object tag) {
       Request request = null;
        if (current.equals(Method.get)) {
            LogUtil.e("logu---  build--"+params.size()+mParams.toString());
            request=CommRequest.doGet( url,params,headers,tag);
            LogUtil.e("logu---  build-enf--"+params.size()+mParams.toString());
        } else if (current.equals(Method.post)) {
            request=CommRequest.doPost( url,params,headers,tag);
        } else if (current.equals(Method.posto)) {
            request=CommRequest.doaPost( url,type,postBody,headers,tag);
        } else if (current.equals(Method.delete)) {
            request=CommRequest.doDelete( url,null,null,headers,tag);
        } else if (current.equals(Method.postMuilt)) {
            request=CommRequest.doMultPost( url,params,headers,tag);
        } else if (!current.equals(Method.put)) {
            request=CommRequest.doGet( url,params,headers,tag);
        }
        if (HttpClientBuilder.getInstance().isDebug()) {
            Log.e(TAG, "url :" + request.toString());
        }

        return request;
    }


    /**
     * callbak 请求
     */
    public void builder(Callback callback) {

        // The okhttp Callback is enqueued as given, so its methods run on okhttp's dispatcher
        // thread rather than through sHandler.
        Request request=builderRequest ( url , mParams,mHeaderbuilder.build() , current,mediaType ,tag);
        CallBuild(request, callback);
    }


    /**
     * asynccallback 请求
     */
    public void asyncBuilder(Callback callback) {
        Request request = builderRequest(url, mParams, mHeaderbuilder.build() , current,mediaType,tag);
        AsyncCallBuild(request, callback);
    }

    private void CallBuild(final Request request, final Callback callback) {
        Call call = HttpClientBuilder.getInstance().getHttpClien().newCall(request);

        if (checkCall(call)) return;

        call.enqueue(callback);
    }


    /**
     * Blocks on the calling thread. A non-2xx response is closed and goes to onFailure as an
     * IOException "code:message".
     */
    private  void AsyncCallBuild(final Request request, final Callback callback) {

        Call call= HttpClientBuilder.getInstance().getHttpClien().newCall(request);

        if (checkCall(call)) return;

        try {
           Response response=call.execute();
            if (response.isSuccessful()){
                // On success the callback receives the open response and must close it.
                callback.onResponse(call,response);
            }else{
                response.close();
                callback.onFailure(call,new IOException(response.code() + ":" + response.message()));
            }

        } catch (IOException e) {
           callback.onFailure(call,e);
        }

    }



    /**
     * Writes the static tag used by every later request and matched against cancelTags in
     * checkCall.
     */
    public  NetWorkUtil setTag(Object tag){
        NetWorkUtil.tag=tag;
        return this;
    }

public Object getTag(){
    return tag;
}


    /**
     * Sets the same tag field as setTag and does nothing else.
     */
    public NetWorkUtil cancern(Object tag) {
        this.tag=tag;
        return this;
    }


    /**
     * LinkedList.contains matches with equals and remove drops only the first match, so one queued
     * tag cancels one call. Callers then return without invoking any callback.
     */
    private boolean checkCall(Call call) {
        if (call==null)return true;
        if(cancelTags.contains(call.request().tag())){
            cancelTags.remove(call.request().tag());
            call.cancel();
            return true;
        }
        return false;
    }

    /**
     * A thread with no Looper gets null from myLooper(), so this returns false for it.
     */
    private static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }


}
