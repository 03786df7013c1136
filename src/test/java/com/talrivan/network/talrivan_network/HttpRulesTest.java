/*
 * Pins the pure helpers of the network library: query building in its strict and tolerant forms,
 * the four request body converters, and the MD5 helpers used by uploads. Each test builds its
 * inputs by hand and compares exact strings. A LinkedHashMap keeps parameter order, and with it
 * the expected query, fixed.
 */
package com.talrivan.network.talrivan_network;

import com.talrivan.cupid.CupidTestRunner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.talrivan.network.talrivan_network.http.BaseRequest;
import com.talrivan.network.talrivan_network.http.NewNetworkManager;
import com.talrivan.network.talrivan_network.http.RequestBodyConvert;
import com.talrivan.network.talrivan_network.http.UrlHelper;
import com.talrivan.network.talrivan_network.upload.utils.IKUploadMd5Utils;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.RequestBody;
import okio.Buffer;

@RunWith(CupidTestRunner.class)
public class HttpRulesTest {

    /**
     * Writes the body into an okio Buffer and reads it back as UTF-8, so any body can be compared
     * as text.
     */
    private static String text(RequestBody body) throws Exception {
        Buffer buffer = new Buffer();
        body.writeTo(buffer);
        return buffer.readUtf8();
    }

    @Test
    public void makeUrlPicksTheSeparatorAndEncodesValues() {
        // Insertion order puts k before n; the null value under skip must be left out of the query
        // altogether.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("k", "a b");
        params.put("skip", null);
        params.put("n", "1");
        assertEquals("http://h/p?k=a+b&n=1", UrlHelper.makeUrl("http://h/p", params));
        String withQuery = UrlHelper.makeUrl("http://h/p?x=1", params);
        // A "?" already in the base makes makeUrl join with "&" rather than add a second "?"; only
        // the prefix and suffix are checked.
        assertTrue(withQuery, withQuery.startsWith("http://h/p?x=1&") && withQuery.endsWith("&k=a+b&n=1"));
        // An empty base URL throws IllegalAccessError instead of returning a string.
        assertThrows(IllegalAccessError.class, () -> UrlHelper.makeUrl("", params));
    }

    @Test
    public void makeUrlSafelyDropsEmptyKeysAndRejectsBadUrls() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("", "x");
        params.put("k", null);
        params.put("q", "a&b");
        // Unlike makeUrl, the safe form drops the empty key, keeps k with an empty value, and
        // percent-encodes "&" as %26 so it cannot split the query.
        assertEquals("http://h/p?k=&q=a%26b", UrlHelper.makeUrlSafely("http://h/p", params));
        assertEquals("http://h/p", UrlHelper.makeUrlSafely("http://h/p", new HashMap<>()));
        // Input that does not parse as a URL, or an empty string, yields null instead of throwing.
        assertNull(UrlHelper.makeUrlSafely("not a url", params));
        assertNull(UrlHelper.makeUrlSafely("", params));
    }

    @Test
    public void bodyConvertersProduceTheirFourBodies() throws Exception {
        BaseRequest request = new BaseRequest();
        request.reqUrl = "http://h/p";
        request.reqType = NewNetworkManager.REQ_TYPE.POST;
        request.reqBody = new HashMap<>();
        // An empty map gives an empty JSON body, not "{}".
        assertEquals("", text(RequestBodyConvert.convertForJSON(request)));
        request.reqBody.put("a", 1);
        RequestBody json = RequestBodyConvert.convertForJSON(request);
        assertEquals("application/json; charset=utf-8", json.contentType().toString());
        assertEquals("{\"a\":1}", text(json));

        RequestBody textBody = RequestBodyConvert.mapForBody(request.reqBody);
        assertEquals("text/plain; charset=utf-8", textBody.contentType().toString());
        assertEquals("{\"a\":1}", text(textBody));

        // The form body carries reqUrl as a field beside the map entries, and the integer 1 is
        // sent as "1"; fields go into a map because their order is not asserted.
        FormBody form = (FormBody) RequestBodyConvert.convertForForm(request);
        Map<String, String> fields = new HashMap<>();
        for (int i = 0; i < form.size(); i++) {
            fields.put(form.name(i), form.value(i));
        }
        assertEquals("http://h/p", fields.get("reqUrl"));
        assertEquals("1", fields.get("a"));

        HashMap<String, Object> bytes = new HashMap<>();
        bytes.put("data", new byte[]{'h', 'i'});
        assertEquals("hi", text(RequestBodyConvert.convertForByte(bytes)));
        // With a second entry convertForByte throws IllegalArgumentException, so the map must hold
        // a single array.
        bytes.put("more", new byte[0]);
        assertThrows(IllegalArgumentException.class, () -> RequestBodyConvert.convertForByte(bytes));
    }

    @Test
    public void md5OfAFileAndOfAMissingFile() throws Exception {
        File file = File.createTempFile("md5", ".txt");
        Files.write(file.toPath(), "hello".getBytes("UTF-8"));
        // The expected value is the MD5 of the five bytes "hello" in lowercase hex; the streaming
        // helper and the digest-then-encode path must agree.
        assertEquals("5d41402abc4b2a76b9719d911017c592", IKUploadMd5Utils.md5ForLargeFile(file));
        assertEquals("5d41402abc4b2a76b9719d911017c592",
                IKUploadMd5Utils.encodeToString(IKUploadMd5Utils.getMd5Digest(file)));
        File missing = new File(file.getPath() + ".gone");
        // A missing file gives "" from md5ForLargeFile and null from getMd5Digest, without an
        // exception.
        assertEquals("", IKUploadMd5Utils.md5ForLargeFile(missing));
        assertNull(IKUploadMd5Utils.getMd5Digest(missing));
    }
}
