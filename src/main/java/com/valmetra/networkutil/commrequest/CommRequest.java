/*
 * Turns a URL, headers, a tag and a payload into okhttp3 Request objects, with one static factory
 * per HTTP verb and body shape. NetWorkUtil's builderRequest picks the factory from its current
 * mode string. Each factory builds its body first, then sets the URL, headers and tag on a fresh
 * Request.Builder. Form and multipart maps turn keys and non-file values into text with
 * String.valueOf. The private helpers build the same bodies as the public factories but return the
 * body without wrapping it in a Request.
 */
package com.valmetra.networkutil.commrequest;

import com.valmetra.networkutil.core.NetWorkUtil;

import java.io.File;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import okio.ByteString;

public class CommRequest {


    /**
     * Initialising this at class load calls NetWorkUtil.getinstance(), which creates that
     * singleton if needed and resets its pending request state. The field keeps the tag seen at
     * that moment, not later ones.
     */
    static Object TAG = NetWorkUtil.getinstance().getTag();

    /**
     * The body is empty; calling it only ensures the class is loaded, which runs the TAG
     * initialiser above.
     */
    public static void init() {

    }



    /////   ----------- get only---------
    public static Request doGet(String url, Map<Object, Object> map, Headers mHeader, Object tag) {
        StringBuffer sbf = new StringBuffer(url + (url.contains("/") ? "" : "/")).append("?");
        if (map != null) {
            for (Map.Entry<Object, Object> item :
                    map.entrySet()) {
                // Pairs are joined as key=value& with String.valueOf, so a null key or value
                // becomes the text "null".
                sbf.append(String.valueOf(item.getKey())+"="+String.valueOf(item.getValue())).append("&");
            }
        }
       return  new Request.Builder()
                .url(sbf.substring(0, map == null ? sbf.length() : sbf.length() - 1))
                .headers(mHeader)
                .get()
                .tag(tag)
                .build();
    }



    /////   ----------- doPost only---------
    public static Request doPost(String url, Map<Object, Object> map, Headers mHeader, Object tag) {

        // map must be non-null because the loop dereferences it; an empty map yields an empty form
        // body.
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<Object, Object> item :
                map.entrySet()) {
            builder.add(String.valueOf(item.getKey()), String.valueOf(item.getValue()));
        }
       return  new Request.Builder()
                .url(url)
                .post(builder.build())
                .headers(mHeader)
                .tag(tag)
                .build();
    }

    /////   ----------- doPost only---------file
    public static Request doPost(String url, MediaType mediaType, File file, Headers mHeader, Object tag) {
        // okhttp reads the file when the body is written rather than here, so the file must still
        // exist when the call runs.
        RequestBody requestBody = RequestBody.create(mediaType, file);
       return new Request.Builder()
                .url(url)
                .post(requestBody)
                .headers(mHeader)
                .tag(tag)
                .build();
    }

    /////   ----------- doaPost only---------string
    public static Request doaPost(String url, MediaType mediaType, Object content, Headers mHeader, Object tag) {
        // String, ByteString and File each get their matching create overload; anything else is
        // sent as its toString(), so content must be non-null.
        RequestBody body= null;
        if (content instanceof String){
            body=RequestBody.create(mediaType, (String) content);
        }else if (content instanceof ByteString){
            body=RequestBody.create(mediaType, (ByteString) content);
        }else if (content instanceof File){
            body=RequestBody.create(mediaType, (File) content);
        }else {
            body=RequestBody.create(mediaType, content.toString());
        }
       return  new Request.Builder()
                .url(url)
                .post(body)
                .headers(mHeader)
                .tag(tag)
                .build();
    }

    /////   ----------- doDelete only---------string
    public static Request doDelete(String url, MediaType mediaType, byte[] bytes, Headers mHeader, Object tag) {
        Request.Builder builder = new Request.Builder()
                .url(url);
        // A body is attached only when both mediaType and bytes are given; otherwise
        // builder.delete() sends a DELETE with an empty body.
        if (mediaType != null&&bytes!=null) {
           RequestBody body = RequestBody.create(mediaType, bytes);
            builder.delete(body);
        }else {
            builder.delete();
        }
       return builder.headers(mHeader)
                .tag(tag)
                .build();
    }


    /////   ----------- put only---------string
    public static Request doPut(String url, MediaType mediaType, byte[] bytes, Headers mHeader, Object tag) {
        Request.Builder builder = new Request.Builder()
                .url(url);
        // A null mediaType is rejected with IllegalArgumentException before building; null bytes
        // become a zero-length body.
        if (mediaType == null) {
            throw new IllegalArgumentException("参数异常：MediaType ="+(mediaType == null));
        }else {
            builder.put(RequestBody.create(mediaType, bytes!=null?bytes:new byte[0]));
        }
       return builder.headers(mHeader)
                .tag(tag)
                .build();
    }


    /////   ----------- doaPost only---------string byte
    public static Request doaPost(String url, MediaType mediaType, byte[] bytes, Headers mHeader, Object tag) {
        RequestBody body=RequestBody.create(mediaType, bytes);

        return new Request.Builder()
                .url(url)
                .post(body)
                .headers(mHeader)
                .tag(tag)
                .build();
    }

    /////   ----------- doaPost only---------string byte
    public static Request doaPost(String url, MediaType mediaType, byte[] bytes, int offset, int byteCount, Headers mHeader, Object tag) {
        // offset and byteCount choose the slice that is sent; for example, offset 2 and byteCount
        // 3 on a 10-byte array send bytes 2, 3 and 4.
        RequestBody body=RequestBody.create(mediaType, bytes, offset, byteCount);

        return new Request.Builder()
                .url(url)
                .post(body)
                .headers(mHeader)
                .tag(tag)
                .build();
    }


    ////////   ---->>>>>>>>>>>>>>>>> 多表单提交
    public static Request doMultPost(String url, Map<Object, Object> param, Headers mHeader, Object tag) {

        // Each File value becomes a file part carrying the file's name and this octet-stream type,
        // and every other value becomes a plain text field. param must be non-null.
        MediaType mediaType = MediaType.parse("application/octet-stream");
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        for (Map.Entry<Object, Object> item :
                param.entrySet()) {
            if (item.getValue() instanceof File) {
                builder.addPart(MultipartBody.Part.createFormData(String.valueOf(item.getKey()), ((File) item.getValue()).getName(),
                        RequestBody.create(mediaType, (File) item.getValue())));
            } else {
                builder.addPart(MultipartBody.Part.createFormData(String.valueOf(item.getKey()),
                        String.valueOf(item.getValue())));
            }
        }
       return new Request.Builder()
                .url(url)
                .post(builder.build())
                .headers(mHeader)
                .tag(tag)
                .build();
    }







    /**
     * Posts a multipart body built from params onto the caller's builder and sets the headers and
     * tag. A null builder returns null, and the builder must already hold a URL because build()
     * requires one.
     */
    public static Request bulider(Request.Builder builder, Map<Object, Object> params, Headers headers, String current,MediaType type, Object tag) {
        if (builder!=null) {
            return builder.post(builderMultBody(builder, params)).headers(headers).tag(tag).build();
        }
        return null;
    }


    /////   ----------- mult only---------
    private static MultipartBody builderMultBody(Request.Builder builder, Map<Object, Object> param) {
        // Same part layout as doMultPost: files become octet-stream parts with their file name,
        // and other values become text fields.
        MediaType mediaType = MediaType.parse("application/octet-stream");
        MultipartBody.Builder mbuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        for (Map.Entry<Object, Object> item :
                param.entrySet()) {
            if (item.getValue() instanceof File) {
                mbuilder.addPart(MultipartBody.Part.createFormData(String.valueOf(item.getKey()), ((File) item.getValue()).getName(),
                        RequestBody.create(mediaType, (File) item.getValue())));
            } else {
                mbuilder.addPart(MultipartBody.Part.createFormData(String.valueOf(item.getKey()), String.valueOf(item.getValue())));
            }
        }
        return mbuilder.build();
    }

    /////   ----------- post only---------
    private static RequestBody builderFormBody(Request.Builder builder, Map<Object, Object> param) {
        FormBody.Builder mbuilder = new FormBody.Builder();
        for (Map.Entry<Object, Object> item :
                param.entrySet()) {
            mbuilder.add(String.valueOf(item.getKey()), String.valueOf(item.getValue()));
        }
        return mbuilder.build();
    }

    /////   ----------- doaPost only---------string
    private static RequestBody builderBody(MediaType mediaType, Object content) {
        RequestBody body = null;
        if (content instanceof String) {
            body = RequestBody.create(mediaType, (String) content);
        } else if (content instanceof ByteString) {
            body = RequestBody.create(mediaType, (ByteString) content);
        } else if (content instanceof File) {
            body = RequestBody.create(mediaType, (File) content);
        } else {
            body = RequestBody.create(mediaType, content.toString());
        }
        return body;
    }

    /////   ----------- doaPost only---------string byte
    private static RequestBody builderBody(MediaType mediaType, byte[] bytes) {
       return RequestBody.create(mediaType,bytes);

    }

    /////   ----------- doaPost only---------string byte
    private static RequestBody builderBody(MediaType mediaType, byte[] bytes, int offset, int byteCount) {
        return RequestBody.create(mediaType, bytes, offset, byteCount);

    }
}
