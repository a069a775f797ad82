/*
 * Calls CommRequest's static builders directly and inspects each returned Request without sending
 * it: method, URL, headers, tag and the exact bytes its body writes.
 */
package com.valmetra.networkutil.commrequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;
import okio.Buffer;
import okio.ByteString;

/** CommRequest's public calls, each building the Request an app sends. */
@RunWith(RobolectricTestRunner.class)
public class CommRequestTest {

    private static final String URL = "http://localhost/r";
    private static final MediaType TEXT = MediaType.parse("text/plain");
    private static final Headers HEADERS = Headers.of("X-A", "b");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the body into an okio Buffer and reads it back as UTF-8, so assertions compare the
     * bytes a server would receive.
     */
    private static String body(Request request) throws IOException {
        Buffer buffer = new Buffer();
        request.body().writeTo(buffer);
        return buffer.readUtf8();
    }

    /**
     * LinkedHashMap keeps insertion order so "a" is written before "b", and the null value shows
     * how a missing value is rendered: as the text "null".
     */
    private static Map<Object, Object> params() {
        Map<Object, Object> map = new LinkedHashMap<>();
        map.put("a", 1);
        map.put("b", null);
        return map;
    }

    @Test
    public void getAndFormPostCarryTheParameters() throws IOException {
        Request get = CommRequest.doGet(URL, params(), HEADERS, "g");
        // With null parameters the URL still ends in a bare "?", as asserted below.
        Request bare = CommRequest.doGet(URL, null, HEADERS, null);
        Request post = CommRequest.doPost(URL, params(), HEADERS, "p");

        assertEquals("GET", get.method());
        assertEquals(URL + "?a=1&b=null", get.url().toString());
        assertEquals("b", get.header("X-A"));
        assertEquals("g", get.tag());
        assertEquals(URL + "?", bare.url().toString());
        assertEquals("POST", post.method());
        assertEquals("a=1&b=null", body(post));
        assertEquals("p", post.tag());
    }

    @Test
    public void bodyCallsSendTheirBodyWithItsMediaType() throws IOException {
        File file = folder.newFile("f.txt");
        Files.write(file.toPath(), "from file".getBytes("UTF-8"));
        byte[] bytes = "0123456789".getBytes("UTF-8");

        Request postFile = CommRequest.doPost(URL, TEXT, file, HEADERS, "f");
        // The cast picks the Object overload: a ByteString is sent as its bytes, and any other
        // object as its text, so 42 becomes "42".
        Request byteString = CommRequest.doaPost(URL, TEXT, (Object) ByteString.encodeUtf8("bs"), HEADERS, null);
        Request other = CommRequest.doaPost(URL, TEXT, (Object) Integer.valueOf(42), HEADERS, null);
        Request posted = CommRequest.doaPost(URL, TEXT, bytes, HEADERS, "b");
        // Offset 2 and count 3 over "0123456789" select bytes 2, 3 and 4, so the body is "234".
        Request range = CommRequest.doaPost(URL, TEXT, bytes, 2, 3, HEADERS, null);
        Request put = CommRequest.doPut(URL, TEXT, bytes, HEADERS, "u");
        Request deleteWithBody = CommRequest.doDelete(URL, TEXT, bytes, HEADERS, "d");
        // With a null media type the asserted body has length zero, so the given bytes are not
        // sent.
        Request delete = CommRequest.doDelete(URL, null, bytes, HEADERS, null);

        assertEquals("from file", body(postFile));
        assertEquals(TEXT, postFile.body().contentType());
        assertEquals("f", postFile.tag());
        assertEquals("bs", body(byteString));
        assertEquals("42", body(other));
        assertEquals("0123456789", body(posted));
        assertEquals("234", body(range));
        assertEquals("PUT", put.method());
        assertEquals("0123456789", body(put));
        assertEquals(TEXT, put.body().contentType());
        assertEquals("DELETE", deleteWithBody.method());
        assertEquals("0123456789", body(deleteWithBody));
        assertEquals("DELETE", delete.method());
        assertEquals(0, delete.body().contentLength());
    }

    /**
     * doPut with a null media type must throw IllegalArgumentException rather than build a
     * request.
     */
    @Test(expected = IllegalArgumentException.class)
    public void putRefusesAMissingMediaType() {
        CommRequest.doPut(URL, null, new byte[1], HEADERS, null);
    }

    @Test
    public void multipartCallsCarryTheirFieldsHeadersAndTag() throws IOException {
        Request multi = CommRequest.doMultPost(URL, params(), HEADERS, "m");
        // bulider takes an existing Request.Builder and a method constant; with Method.postMuilt
        // it must give the same multipart shape as doMultPost.
        Request built = CommRequest.bulider(new Request.Builder().url(URL), params(), HEADERS, Method.postMuilt, null, "u");

        for (Request request : new Request[]{multi, built}) {
            assertEquals("POST", request.method());
            assertEquals("multipart", request.body().contentType().type());
            assertEquals("b", request.header("X-A"));
            String body = body(request);
            // The message argument prints the body when the check fails; the null value of "b"
            // appears as the text "null" in its part.
            assertTrue(body, body.contains("name=\"a\"") && body.contains("name=\"b\"") && body.contains("null"));
        }
        assertEquals("m", multi.tag());
        assertEquals("u", built.tag());
        // A null builder makes bulider return null instead of throwing.
        assertNull(CommRequest.bulider(null, params(), HEADERS, Method.postMuilt, null, "u"));
    }
}
