/*
 * Robolectric tests for the app's helper classes: the ID-card and mobile-number checks, HTTP
 * requests and their session cookie, image compression and asset reading. The HTTP tests send real
 * requests to api.example and depend on its login.php, checklogin.php and a missing nosuch.php
 * answering as asserted here.
 */
package com.zenrovel.trhsfund;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.content.Context;
import android.webkit.CookieManager;

import com.zenrovel.trhsfund.unitil.GetFromAssetsFile;
import com.zenrovel.trhsfund.unitil.HttpRequest;
import com.zenrovel.trhsfund.unitil.HttpRequestThread;
import com.zenrovel.trhsfund.unitil.IDCardValidate;
import com.zenrovel.trhsfund.unitil.ImageCompressor;
import com.zenrovel.trhsfund.unitil.isPhoneNo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;

/** The helpers that the screens rest on: ID card and phone checks, HTTP requests. */
public class UnitilTest extends AppHost {

    @Test
    public void idCardValidation() throws Exception {
        IDCardValidate validate = new IDCardValidate();
        // An empty string means the number passed; both the 18-digit and the 15-digit form are
        // accepted.
        assertEquals("", validate.IDCardValidate("110105199003071239"));
        assertEquals("", validate.IDCardValidate("110105900307123"));
        // Seventeen digits fails on length before any other check runs.
        assertEquals("身份证号码长度应该为15位或18位", validate.IDCardValidate("11010519900307123"));
        assertEquals("身份证15位号码都应为数字,18位号码除最后一位(数字或X)外都应为数字", validate.IDCardValidate("11010519900307123A"));
        // This is the valid number above with its last character changed from 9 to 0, so only the
        // check digit is wrong.
        assertEquals("身份证校验码错误,不是合法的身份证号码", validate.IDCardValidate("110105199003071230"));
        // The date part 19900230 is 30 February, which does not exist.
        assertEquals("身份证生日无效", validate.IDCardValidate("110105199002301239"));
        assertEquals("身份证生日不在有效范围", validate.IDCardValidate("110105209901011239"));
        // Only the first two digits differ from the valid number, so the area-code check is what
        // rejects it.
        assertEquals("身份证地区编码错误", validate.IDCardValidate("990105199003071239"));
    }

    @Test
    public void phoneNumbers() {
        assertTrue(isPhoneNo.isMobileNO("15912345678"));
        // The three rejections are a 129 prefix, ten digits, and a +86 country prefix.
        assertFalse(isPhoneNo.isMobileNO("12912345678"));
        assertFalse(isPhoneNo.isMobileNO("1591234567"));
        assertFalse(isPhoneNo.isMobileNO("+8615912345678"));
        assertFalse(isPhoneNo.isMobileNO(""));
    }

    @Test
    public void sessionCookieReceivedThenSent() throws Exception {
        HashMap<String, String> login = new HttpRequest()
                .post("http://api.example/port2/login.php?username=13800138000&password=abc123", null);
        // The cookies entry holds only the name=value pair of the session, with no attributes.
        assertTrue(login.get("cookies").matches("PHPSESSID=\\w+"));
        // An HttpRequest built without a CookieManager sends no session, so checklogin answers
        // with a code field rather than the empty body returned at 66.
        assertTrue(new HttpRequest().post("http://api.example/port2/checklogin.php", null).get("data").contains("code"));

        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie("http://api.example", login.get("cookies"));
        assertEquals("", new HttpRequest(cookies, "http://api.example").post("http://api.example/port2/checklogin.php", null).get("data"));
    }

    @Test
    public void imageCompressorReportsAFailedReadOrWrite() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File src = new File(app.getFilesDir(), "src.png");
        Files.write(src.toPath(), app.getAssets().open("huobao.png").readAllBytes());
        // The output directory does not exist, so the write fails after the source has been read.
        assertThrows(IOException.class, () -> ImageCompressor.compress(src.getPath(), "/nosuch/dir/out.jpg"));
        assertThrows(IOException.class, () -> ImageCompressor.compress(new FileInputStream(src), "/nosuch/dir/out.jpg"));
        FileInputStream closed = new FileInputStream(src);
        closed.close();
        // The output path is writable here, so the IOException can only come from reading the
        // closed stream.
        assertThrows(IOException.class, () -> ImageCompressor.compress(closed, new File(app.getFilesDir(), "out.jpg").getPath()));
    }

    @Test
    public void closingAnAssetReaderKeepsTheAppsAssets() {
        Context app = RuntimeEnvironment.getApplication();
        new GetFromAssetsFile(app).Close();
        assertNotNull(new GetFromAssetsFile(app).getImageFrom("bg.png"));
    }

    @Test
    public void failedRequestSendsWhat2() {
        Message[] got = new Message[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The copy is needed because the looper recycles msg once handleMessage returns.
                got[0] = Message.obtain(msg);
            }
        };
        new HttpRequestThread(handler).post("http://api.example/port2/nosuch.php", null);
        // The request runs off the test thread, so the assertions must wait until the handler has
        // stored a message.
        until(() -> got[0] != null);
        assertEquals(2, got[0].what);
        // The error text carries the HTTP status of the failed request.
        assertTrue(got[0].getData().getString("error").contains("404"));
    }
}
