/*
 * Holds the server base addresses and process-wide helpers. onCreate loads the saved "cookies"
 * string and the asset manager into static fields. MyCookie applies that cookie to WebPath in the
 * WebView CookieManager, and MyFont loads the icon font from assets. Both depend on onCreate
 * having run, and the cookie is read only at startup.
 */
package com.zenrovel.trhsfund;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

public class MyConfig extends Application{
    public static final String WebPath="http://api.example";//网站
    public static final String WebPort="http://api.example/port2/";//端口
    private static String cookie;
    private static CookieManager cookieManager;
    public static CookieSyncManager cookieSyncManager;
    private static AssetManager assetManager;
    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences sharedPreferences = getSharedPreferences("user", MODE_PRIVATE);
        cookie          = sharedPreferences.getString("cookies","");
        sharedPreferences.getString("user_id","");
        assetManager=this.getResources().getAssets();
    }

    public static CookieManager MyCookie(){
        cookieManager=CookieManager.getInstance();
        cookieManager.setCookie(MyConfig.WebPath,cookie);
        return cookieManager;
    }

    public static Typeface MyFont(){
        Typeface fontFace=Typeface.createFromAsset(assetManager,"fontawesome-webfont.ttf");
        return fontFace;
    }
}
