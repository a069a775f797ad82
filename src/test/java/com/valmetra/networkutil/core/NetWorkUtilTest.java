/*
 * Drives NetWorkUtil end to end against a MockWebServer started for each test, and records what
 * callbacks receive in the shared events list. Robolectric's main looper does not run posted work
 * by itself, so awaitEvents idles it until the expected number of events has arrived; many events
 * also record whether the callback ran on the main thread. Because NetWorkUtil and
 * HttpClientBuilder keep settings between calls, setUp restores every setting and clears the tag
 * before each test.
 */
package com.valmetra.networkutil.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.google.gson.JsonParseException;
import com.valmetra.networkutil.HttpClientBuilder;
import com.valmetra.networkutil.Response.OnDownLoadListener;
import com.valmetra.networkutil.commrequest.Method;
import com.valmetra.networkutil.convert.OnBitmapCallBack;
import com.valmetra.networkutil.convert.ResultCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/** Each job of NetWorkUtil run as an app runs it, against MockWebServer on loopback. */
@RunWith(RobolectricTestRunner.class)
public class NetWorkUtilTest {

    /**
     * Gson fills these fields by name from JSON such as {"name":"box","count":3}.
     */
    static class Item {
        String name;
        int count;
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final MockWebServer server = new MockWebServer();
    /**
     * Synchronized because raw OkHttp callbacks add to it from OkHttp's threads while the test
     * thread reads its size.
     */
    private final List<Object> events = Collections.synchronizedList(new ArrayList<Object>());

    @Before
    public void setUp() throws IOException {
        server.start();
        // Resets every setting, with a fresh OkHttpClient, so one test's client, parameters,
        // headers, default method, markers or debug flag cannot leak into the next.
        NetWorkUtil.init(RuntimeEnvironment.getApplication())
                .setHttpClien(new OkHttpClient())
                .setParms(new HashMap<Object, Object>())
                .setheader(new HashMap<String, List<String>>())
                .setDefaultMethod(Method.get)
                .setStart("{")
                .setEnd("}")
                .setDebug(false);
        // The tag is kept on the shared NetWorkUtil instance, as tagIsCarriedByTheRequest shows,
        // so it is cleared here too.
        NetWorkUtil.getinstance().setTag(null);
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    /** Runs the main looper until n events have arrived. */
    private void awaitEvents(int n) throws InterruptedException {
        // Gives up after ten seconds; the assertion after the loop then fails and prints what did
        // arrive, instead of hanging the run.
        long end = System.currentTimeMillis() + 10000;
        while (events.size() < n && System.currentTimeMillis() < end) {
            // idle runs every Runnable already posted to the paused main looper, which is how
            // Handler posts from callback threads get delivered in a test.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle delivers anything posted during the last sleep, and the exact-count check
        // also catches extra callbacks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(events.toString(), n, events.size());
    }

    private static boolean onMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Records each hook in order: "before", the parsed Item or the exception, then "after:" with
     * whether it ran on the main thread.
     */
    private ResultCallback<Item> itemCallback() {
        return new ResultCallback<Item>() {
            @Override
            public void onBefore(Request request) {
                events.add("before");
            }

            @Override
            public void onAfter() {
                events.add("after:" + onMainThread());
            }

            @Override
            public void onError(Request request, Exception e) {
                events.add(e);
            }

            @Override
            public void onResponse(Item response) {
                events.add(response);
            }
        };
    }

    @Test
    public void initSettingsReachEveryRequest() throws Exception {
        Map<Object, Object> parms = new HashMap<>();
        parms.put("key", "k1");
        Map<String, List<String>> headers = new HashMap<>();
        headers.put("X-App", Arrays.asList("demo"));
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain ->
                chain.proceed(chain.request().newBuilder().header("X-Client", "mine").build())).build();
        NetWorkUtil.init(RuntimeEnvironment.getApplication())
                .setHttpClien(client).setParms(parms).setheader(headers)
                .setDefaultMethod(Method.post).setStart("<").setEnd(">").setDebug(true);
        server.enqueue(new MockResponse());

        // "s/<id>" with the argument "9" becomes "/s/9"; the response is closed so its connection
        // is freed.
        NetWorkUtil.getinstance().url(url("/") + "s/<id>", "9").builder().close();

        RecordedRequest request = server.takeRequest();
        assertEquals("POST /s/9 HTTP/1.1", request.getRequestLine());
        assertEquals("key=k1", request.getBody().readUtf8());
        assertEquals("demo", request.getHeader("X-App"));
        assertEquals("mine", request.getHeader("X-Client"));
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            logged |= item.msg.startsWith("url :") && item.msg.contains("/s/9");
        }
        assertTrue(logged);
    }

    @Test
    public void getSendsParametersAndHeadersAndReturnsTheResponse() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));

        // On a GET the added parameter goes into the query string as "?page=2", and builder()
        // blocks and returns the response.
        Response response = NetWorkUtil.getinstance().get().url(url("/items"))
                .addPrmas("page", 2).addheader("X-Token", "t").builder();

        assertEquals("ok", response.body().string());
        RecordedRequest request = server.takeRequest();
        assertEquals("GET /items?page=2 HTTP/1.1", request.getRequestLine());
        assertEquals("t", request.getHeader("X-Token"));

        // With the server down the blocking builder returns null instead of throwing, so callers
        // must check for null.
        server.shutdown();
        assertNull(NetWorkUtil.getinstance().get().url(url("/items")).builder());
    }

    @Test
    public void formPostSendsTheParameters() throws Exception {
        server.enqueue(new MockResponse());

        NetWorkUtil.getinstance().post().url(url("/form")).addPrmas("a", "1").builder().close();

        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("application/x-www-form-urlencoded", request.getHeader("Content-Type"));
        assertEquals("a=1", request.getBody().readUtf8());
    }

    @Test
    public void multipartPostSendsFilesAsPartsAndOthersAsFields() throws Exception {
        File file = folder.newFile("note.txt");
        Files.write(file.toPath(), "hello".getBytes("UTF-8"));
        server.enqueue(new MockResponse());

        // A File value becomes a file part named by its key with the file's name as filename,
        // while other values become plain fields.
        NetWorkUtil.getinstance().mutilpost().url(url("/upload"))
                .addPrmas("file", file).addPrmas("name", "n1").builder().close();

        RecordedRequest request = server.takeRequest();
        assertTrue(request.getHeader("Content-Type").startsWith("multipart/form-data"));
        String body = request.getBody().readUtf8();
        assertTrue(body, body.contains("name=\"file\"; filename=\"note.txt\""));
        assertTrue(body, body.contains("hello"));
        assertTrue(body, body.contains("name=\"name\""));
        assertTrue(body, body.contains("n1"));
    }

    @Test
    public void bodyPostSendsTheBodyWithItsMediaType() throws Exception {
        File file = folder.newFile("data.txt");
        Files.write(file.toPath(), "file body".getBytes("UTF-8"));
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());

        // The JSON header is matched by prefix because a charset can be appended to a String
        // body's media type, while the File body's "text/plain" must match exactly.
        NetWorkUtil.getinstance().url(url("/json"))
                .post("{\"a\":1}", MediaType.parse("application/json")).builder().close();
        NetWorkUtil.getinstance().url(url("/file")).post(file, MediaType.parse("text/plain")).builder().close();
        NetWorkUtil util = NetWorkUtil.getinstance().url(url("/string"));
        // postString's result is unused and builder is called on the same reference, so the body
        // it sets is held in that instance.
        util.postString("plain");
        util.builder().close();

        RecordedRequest json = server.takeRequest();
        assertEquals("POST", json.getMethod());
        assertTrue(json.getHeader("Content-Type").startsWith("application/json"));
        assertEquals("{\"a\":1}", json.getBody().readUtf8());
        RecordedRequest posted = server.takeRequest();
        assertEquals("text/plain", posted.getHeader("Content-Type"));
        assertEquals("file body", posted.getBody().readUtf8());
        RecordedRequest string = server.takeRequest();
        assertEquals("POST", string.getMethod());
        assertEquals("plain", string.getBody().readUtf8());
    }

    @Test
    public void deleteSendsADelete() throws Exception {
        server.enqueue(new MockResponse());

        NetWorkUtil util = NetWorkUtil.getinstance().url(url("/items/3"));
        // Likewise delete() changes the method held by util before builder sends it.
        util.delete();
        util.builder().close();

        assertEquals("DELETE /items/3 HTTP/1.1", server.takeRequest().getRequestLine());
    }

    @Test
    public void urlPlaceholdersAreReplacedInOrder() throws Exception {
        server.enqueue(new MockResponse());

        // Arguments replace placeholders left to right: {id} takes "7" and {part} takes "a",
        // giving "/items/7/a".
        NetWorkUtil.getinstance().url(url("/") + "items/{id}/{part}", "7", "a").builder().close();

        assertEquals("/items/7/a", server.takeRequest().getPath());
    }

    @Test
    public void resultCallbackParsesJsonOrHandsOnTheRawBodyOnTheMainThread() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"name\":\"box\",\"count\":3}"));
        server.enqueue(new MockResponse().setBody("raw text"));

        // builder with a ResultCallback returns at once and delivers later, so the three events
        // before, Item and after are awaited before the next call.
        NetWorkUtil.getinstance().url(url("/item")).builder(itemCallback());
        awaitEvents(3);
        // With String as the type argument the body "raw text" is passed on unparsed; this
        // callback keeps the default hooks, so it adds only one event.
        NetWorkUtil.getinstance().url(url("/text")).builder(new ResultCallback<String>() {
            @Override
            public void onError(Request request, Exception e) {
                events.add(e);
            }

            @Override
            public void onResponse(String response) {
                events.add(response + ":" + onMainThread());
            }
        });
        awaitEvents(4);

        assertEquals("before", events.get(0));
        Item item = (Item) events.get(1);
        assertEquals("box", item.name);
        assertEquals(3, item.count);
        assertEquals("after:true", events.get(2));
        assertEquals("raw text:true", events.get(3));
    }

    @Test
    public void resultCallbackErrorsReachOnErrorThenOnAfter() throws Exception {
        // Three failures each give before, error, after: a 404 yields the message "404:Client
        // Error", invalid JSON a Gson JsonParseException, and a stopped server an IOException, at
        // indices 1, 4 and 7.
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setBody("not json {"));

        NetWorkUtil.getinstance().url(url("/missing")).builder(itemCallback());
        awaitEvents(3);
        NetWorkUtil.getinstance().url(url("/bad")).builder(itemCallback());
        awaitEvents(6);
        server.shutdown();
        NetWorkUtil.getinstance().url(url("/down")).builder(itemCallback());
        awaitEvents(9);

        assertEquals("404:Client Error", ((Exception) events.get(1)).getMessage());
        assertTrue(events.get(4) instanceof JsonParseException);
        assertTrue(events.get(7) instanceof IOException);
        assertEquals(Arrays.asList("before", "after:true", "before", "after:true", "before", "after:true"),
                Arrays.asList(events.get(0), events.get(2), events.get(3), events.get(5), events.get(6), events.get(8)));
    }

    @Test
    public void asyncResultCallbackRunsOnTheCallingThread() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"name\":\"cup\",\"count\":1}"));

        // asyncBuilder has sent the request before it returns, as the count shows right after, yet
        // results still arrive through the main looper; only two events arrive, Item then after,
        // so this path does not call onBefore.
        NetWorkUtil.getinstance().url(url("/item")).asyncBuilder(itemCallback());

        assertEquals(1, server.getRequestCount());
        awaitEvents(2);
        assertEquals("cup", ((Item) events.get(0)).name);
        assertEquals("after:true", events.get(1));
    }

    @Test
    public void rawCallbacksGetTheOkHttpResponse() throws Exception {
        server.enqueue(new MockResponse().setBody("queued"));
        server.enqueue(new MockResponse().setBody("blocking"));
        server.enqueue(new MockResponse().setResponseCode(500).setBody("boom"));
        final CountDownLatch latch = new CountDownLatch(1);
        // Counts down in both methods so the test can wait for the queued call whichever way it
        // ends.
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                events.add("failure:" + e);
                latch.countDown();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                events.add(response.body().string());
                latch.countDown();
            }
        };

        // builder(callback) is queued and needs the latch, while asyncBuilder runs the call and
        // its callback before returning, so "blocking" and the 500 failure are already in events
        // when checked.
        NetWorkUtil.getinstance().url(url("/a")).builder(callback);
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        NetWorkUtil.getinstance().url(url("/b")).asyncBuilder(callback);
        NetWorkUtil.getinstance().url(url("/c")).asyncBuilder(callback);

        // A 500 reaches onFailure as an IOException with the message "500:Server Error", not
        // onResponse.
        assertEquals(Arrays.asList("queued", "blocking", "failure:java.io.IOException: 500:Server Error"), events);
        // Exactly one idle connection in the shared client's pool shows the three calls left no
        // connection held open.
        assertEquals(1, HttpClientBuilder.getInstance().getHttpClien().connectionPool().idleConnectionCount());
    }

    @Test
    public void imageIsDecodedToABitmapOrReachesOnError() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encodes a 3x2 PNG so the decoded size proves the body was read as an image.
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        // The 404 must reach onError with "404:Client Error", also on the main thread.
        server.enqueue(new MockResponse().setResponseCode(404));
        OnBitmapCallBack callBack = new OnBitmapCallBack() {
            @Override
            public void onResponse(Bitmap bitmap) {
                events.add(bitmap.getWidth() + "x" + bitmap.getHeight() + ":" + onMainThread());
            }

            @Override
            public void onError(Request request, Exception e) {
                events.add(e.getMessage() + ":" + onMainThread());
            }
        };

        NetWorkUtil.getinstance().get().url(url("/image.png")).builder(callBack);
        awaitEvents(1);
        NetWorkUtil.getinstance().get().url(url("/none.png")).builder(callBack);
        awaitEvents(2);

        assertEquals(Arrays.asList("3x2:true", "404:Client Error:true"), events);
    }

    @Test
    public void downloadWritesTheBodyToTheFileWithProgress() throws Exception {
        // 5000 bytes is more than two 2048-byte buffers, so progress is reported several times; i
        // * 31 makes the bytes vary so a misplaced chunk would fail the comparison.
        byte[] content = new byte[5000];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 31);
        }
        server.enqueue(new MockResponse().setBody(new Buffer().write(content)));
        // This body is sent, but its target directory does not exist, so opening the file fails
        // and onError gets an IOException.
        server.enqueue(new MockResponse().setBody("lost"));
        final List<long[]> progress = new ArrayList<>();
        OnDownLoadListener listener = new OnDownLoadListener() {
            @Override
            public void onProgress(long current, long total) {
                progress.add(new long[]{current, total});
            }

            @Override
            public void onResponse(File file) {
                events.add(file);
            }

            @Override
            public void onError(Exception e) {
                events.add(e);
            }
        };
        File target = new File(folder.getRoot(), "download.bin");

        NetWorkUtil.getinstance().url(url("/file")).builder(target.getPath(), listener);
        awaitEvents(1);
        NetWorkUtil.getinstance().url(url("/file"))
                .builder(new File(folder.getRoot(), "no/such/dir.bin").getPath(), listener);
        awaitEvents(2);

        assertEquals(target, events.get(0));
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
        // The last progress call reports 5000 of 5000 because the server sent the body's length.
        assertArrayEquals(new long[]{5000, 5000}, progress.get(progress.size() - 1));
        assertTrue(events.get(1) instanceof IOException);
    }

    @Test
    public void tagIsCarriedByTheRequest() throws Exception {
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());

        // setTag and cancern both return the instance for chaining and put their argument on the
        // next request as its tag.
        Response tagged = NetWorkUtil.getinstance().setTag("first").url(url("/t")).builder();
        Response cancern = NetWorkUtil.getinstance().cancern("second").url(url("/t")).builder();

        assertEquals("first", tagged.request().tag());
        assertEquals("second", cancern.request().tag());
        // The last tag set stays on the shared instance after the request, which is why setUp
        // clears it.
        assertEquals("second", NetWorkUtil.getinstance().getTag());
        tagged.close();
        cancern.close();
    }
}
