/*
 * Sends URL-encoded POST forms and plain GET downloads over HttpURLConnection, each with 15-second
 * connect and read timeouts. post attaches the cookies that the CookieManager holds for webRoot
 * and writes the form. It then returns the body under "data" and the name=value part of each
 * Set-Cookie header under "cookies"; call and postData only build particular forms for it. All
 * requests go through open and read, and read turns any non-2xx status into an IOException. The
 * cookie store and webRoot are instance state; when they are not set, no Cookie header is sent.
 */
package com.zenrovel.trhsfund.unitil;

import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * HTTP请求:POST表单并返回正文(data)和响应设置的Cookie(cookies),或下载文件
 */
public class HttpRequest {
    /**
     * Milliseconds, applied separately to connecting and to each wait for data, so a slow body can
     * take longer than 15 seconds in total.
     */
    private static final int TIMEOUT = 15000;
    private CookieManager cookieManager;
    private String webRoot;

    public HttpRequest() {
    }

    public HttpRequest(CookieManager cookieManager, String webRoot) {
        setCookieManager(cookieManager, webRoot);
    }

    public void setCookieManager(CookieManager cookieManager, String webRoot) {
        this.cookieManager = cookieManager;
        this.webRoot = webRoot;
    }

    /**
     * 以表单方式POST参数(可为null),带上cookieManager中webRoot的Cookie
     * @return data: 响应正文; cookies: 响应Set-Cookie的name=value
     */
    public HashMap<String, String> post(String actionUrl, HashMap<String, String> params) throws IOException {
        HttpURLConnection conn = open(actionUrl);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        // Request headers must be set here, before getOutputStream connects; an empty cookie
        // string is skipped so that no blank Cookie header is sent.
        if (cookieManager != null) {
            String cookie = cookieManager.getCookie(webRoot);
            if (cookie != null && cookie.length() > 0) {
                conn.setRequestProperty("Cookie", cookie);
            }
        }
        StringBuilder form = new StringBuilder();
        if (params != null) {
            // HashMap gives no fixed order, so the fields may go out in any order, and the server
            // must match them by name; a null value is sent as empty, for example {a=null} becomes
            // "a=".
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
        }
        OutputStream out = conn.getOutputStream();
        out.write(form.toString().getBytes("UTF-8"));
        out.close();

        HashMap<String, String> result = new HashMap<String, String>();
        // A non-2xx status throws from read at this point, so callers get either the full body and
        // cookies or an IOException, never an error page.
        result.put("data", new String(read(conn), "UTF-8"));
        StringBuilder cookies = new StringBuilder();
        // The status line appears with a null key, which equalsIgnoreCase treats as no match. Each
        // Set-Cookie keeps only the part before its first ';', so "sid=abc; Path=/" and "u=1" give
        // "sid=abc; u=1".
        for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                for (String setCookie : header.getValue()) {
                    if (cookies.length() > 0) {
                        cookies.append("; ");
                    }
                    cookies.append(setCookie.split(";", 2)[0].trim());
                }
            }
        }
        result.put("cookies", cookies.toString());
        return result;
    }

    /**
     * 调用接口的function方法,参数依次为param0、param1...
     */
    public HashMap<String, String> call(String actionUrl, String function, ArrayList<String> params) throws IOException {
        HashMap<String, String> form = new HashMap<String, String>();
        form.put("function", function);
        if (params != null) {
            // Positions become field names, for example ["x","y"] gives param0=x and param1=y
            // alongside function.
            for (int i = 0; i < params.size(); i++) {
                form.put("param" + i, params.get(i));
            }
        }
        return post(actionUrl, form);
    }

    /**
     * 提交一段数据,finish为最后一段
     */
    public HashMap<String, String> postData(String actionUrl, String key, String data, boolean finish) throws IOException {
        HashMap<String, String> form = new HashMap<String, String>();
        form.put(key, data);
        // finish is sent as "1" or "0", while the key argument names the field that carries data.
        form.put("finish", finish ? "1" : "0");
        return post(actionUrl, form);
    }

    /**
     * 通过字节流下载文件
     */
    public byte[] download(String actionUrl) throws IOException {
        return read(open(actionUrl));
    }

    /**
     * 通过输出流下载文件
     */
    public void download(File file, String actionUrl) throws IOException {
        // The body is fetched completely before the file is opened, so a failed request leaves the
        // file untouched; an existing file is overwritten.
        byte[] data = download(actionUrl);
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    private HttpURLConnection open(String actionUrl) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(actionUrl).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        return conn;
    }

    private static byte[] read(HttpURLConnection conn) throws IOException {
        int code = conn.getResponseCode();
        // The status is checked before getInputStream is called; a 404, for example, becomes
        // IOException "HTTP 404 " followed by the URL.
        if (code < 200 || code >= 300) {
            conn.disconnect();
            throw new IOException("HTTP " + code + " " + conn.getURL());
        }
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        // The whole body is collected in memory, in chunks of up to 4096 bytes, until read returns
        // -1.
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        in.close();
        return out.toByteArray();
    }
}
