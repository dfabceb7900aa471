/*
 * Runs in the background and keeps two sets of server images cached as app files: loading pictures
 * and banners. Two countdowns share one handler, each tick re-posting itself after 1000 ms. What 1
 * counts time down and then calls GetVer, and what 2 counts time2 down and then calls
 * GetLoadingPic. GetLoadingPic replaces the loading pictures every two hours. GetVer compares the
 * server version with the stored oldVer and calls StartGetPic to replace the banners when it is
 * newer. Image counts and the last version are written to the "user" preferences.
 */
package com.zenrovel.trhsfund.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;

import com.zenrovel.trhsfund.unitil.AsyncImageLoader;
import com.zenrovel.trhsfund.unitil.HttpRequestThread;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyScrollPic extends Service{
    /**
     * Seconds left before the next version check, counted by what 1 messages.
     */
    private int time;
    /**
     * Seconds left before the next loading-picture fetch, counted by what 2 messages.
     */
    private int time2;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Example: time2 = 7200 re-posts 7199 times and calls GetLoadingPic about two hours later.
     * Both codes share this handler, so removing messages of one code leaves the other countdown
     * running.
     */
    private Handler handler = new Handler(){
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 1:
                        time --;
                        if(time > 0){
                            handler.sendEmptyMessageDelayed(1, 1000);
                        }
                        else{
                            GetVer();
                        }
                        break;                     case 2:
                        time2 --;
                        if(time2 > 0 ){
                            Log.i("time2",""+time2);
                            handler.sendEmptyMessageDelayed(2,1000);
                        }
                        else{
                            GetLoadingPic();
                        }
                        break;
                }
            }
    };
    /**
     * Every reply code rearms the 2 * 60 * 60 = 7200-tick countdown, about two hours; the default
     * branch covers codes other than 1, and what 1 saves the list before rearming.
     */
    private void GetLoadingPic() {        Handler handles = new Handler(){
        public void handleMessage(Message msg) {            switch (msg.what){
                case 1:
                    String data = msg.getData().getString("data");
                    Log.i("data", data);
                    saveLoadingPic(data);
                    time2 = 2 * 60 * 60;
                    handler.sendEmptyMessageDelayed(2, 1000);
                    break;
                default:
                    time2 = 2 * 60 * 60;
                    handler.sendEmptyMessageDelayed(2,1000);

            }        }    };        HttpRequestThread loading = new HttpRequestThread(handles);
        String path = "http://api.example/port2/getLoadingPic.php";
        loading.post(path, null);
    }    private void saveLoadingPic(String data) {        try {
        // The count is committed before any download starts. Example: three entries store
        // LoadPicCount 3 and target the files Loading_0, Loading_1 and Loading_2, each followed by
        // its URL's extension.
        JSONArray jsonArray = new JSONArray(data);
        SharedPreferences sharedPreferences = getSharedPreferences("user",MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("LoadPicCount",jsonArray.length());
        editor.commit();
        for(int i = 0;i < jsonArray.length();i++){
            JSONObject jsb = jsonArray.getJSONObject(i);
            // AsyncImageLoader reads an existing file instead of downloading, so the old file is
            // deleted first. The name uses the same extension the loader appends, so both point at
            // one file.
            String filename = "Loading_"+i;
            String url = "http://api.example/"+jsb.getString("pic");
            deleteFile(filename + AsyncImageLoader.extension(url));
            // A new loader starts with an empty memory cache, so each request goes to the file
            // check and then the download. The empty callback drops the decoded drawable, and the
            // saved file is what remains.
            AsyncImageLoader asyncImageLoader = new AsyncImageLoader(getApplicationContext());
            asyncImageLoader.loadDrawable(url,filename, new AsyncImageLoader.ImageCallback() {                    @Override
            public void imageLoaded(Drawable imageDrawable, String imageUrl) {                }            });
        }
    } catch (JSONException e) {            e.printStackTrace();
    }    }    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {        time = 5;        time2 = 5;
        // Both countdowns start at 5, so the first version check and loading fetch run about five
        // seconds after the start command.
        handler.sendEmptyMessageDelayed(1,1000);        handler.sendEmptyMessageDelayed(2,1000);
        return super.onStartCommand(intent, flags, startId);
    }    private void GetVer() {        SharedPreferences sharedPreferences = getSharedPreferences("user",MODE_PRIVATE);
        // oldVer defaults to 0, so the first reply with any version above 0 triggers a banner
        // download.
        final int oldVer = sharedPreferences.getInt("oldVer",0);
        Handler handle = new Handler(){
            public void handleMessage(Message msg) {                switch (msg.what){
                case 1:
                    String data = msg.getData().getString("data");
                    try {                        JSONObject json = new JSONObject(data);
                        int newVer = Integer.parseInt(json.getString("ver"));
                        if(newVer > oldVer){
                            SharedPreferences sharedPreferences = getSharedPreferences("user",MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // The version is stored before the banners are fetched, so a later
                            // check that sees the same version skips the download.
                            editor.putInt("oldVer",newVer);
                            editor.commit();
                            StartGetPic();
                            // 12 * 60 * 60 = 43200 one-second ticks, about twelve hours until the
                            // next version check.
                            time = 12 * 60 * 60;
                            handler.sendEmptyMessageDelayed(1,1000);
                        }else {
                            time = 12 * 60 * 60;
                            handler.sendEmptyMessageDelayed(1, 1000);
                        }
                    } catch (JSONException e) {                        e.printStackTrace();
                    }                    break;
                // A what 2 reply skips the version comparison and only rearms the 12-hour
                // countdown.
                case 2:
                    time = 12 * 60 * 60;
                    handler.sendEmptyMessageDelayed(1,1000);
                    break;
            }            }        };
        HttpRequestThread getVer = new HttpRequestThread(handle);
        String path = "http://api.example/port2/getLoadingVer.php";
        getVer.post(path,null);
    }    private void StartGetPic() {        Handler handle = new Handler(){
        public void handleMessage(Message msg) {            switch (msg.what){
                case 1:
                    String data = msg.getData().getString("data");
                    try {                        JSONArray jsonArray = new JSONArray(data);
                        SharedPreferences sharedPreferences = getSharedPreferences("user", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putInt("ImgCount", jsonArray.length());
                        editor.commit();
                        for(int i = 0; i < jsonArray.length(); i++){
                            JSONObject jsb = jsonArray.getJSONObject(i);
                            String filename = "banner_"+i;
                            String url = "http://api.example/"+jsb.getString("pic");
                            deleteFile(filename + AsyncImageLoader.extension(url));
                            AsyncImageLoader asyncImageLoader = new AsyncImageLoader(getApplicationContext());
                            asyncImageLoader.loadDrawable(url,filename,new AsyncImageLoader.ImageCallback() {                                    @Override
                            public void imageLoaded(Drawable imageDrawable, String imageUrl) {                                }                            });
                        }
                    } catch (JSONException e) {                        e.printStackTrace();
                    }                    break;
                case 2:
                    time = 12 * 60 * 60;
                    // GetVer has already posted a what 1 tick, so pending what 1 messages are
                    // removed first. Without this, two chains would decrement time together and
                    // reach 0 in half the time.
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1,1000);
                    break;

            }


        }    };
        HttpRequestThread ver = new HttpRequestThread(handle);
        String path = "http://api.example/port2/getScrollPic.php";
        ver.post(path, null);
    }}
