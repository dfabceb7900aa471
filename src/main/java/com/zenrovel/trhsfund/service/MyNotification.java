/*
 * Runs in the background, polling the server for messages for the stored user and raising a system
 * notification when the first entry of the list is new. onStartCommand reads the user id and calls
 * checkLogin. When the login check replies with an empty body, getMessage fetches the list. Every
 * parsed list reply arms a 60-tick countdown in handle, which calls checkLogin again, so the
 * fields time and ids carry over from one cycle to the next.
 */
package com.zenrovel.trhsfund.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.zenrovel.trhsfund.Account.ShowMessage;
import com.zenrovel.trhsfund.MyConfig;
import com.zenrovel.trhsfund.R;
import com.zenrovel.trhsfund.unitil.HttpRequestThread;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyNotification extends Service{
    /**
     * Seconds left before the next login check; getMessage sets it to 60 and handle decrements it
     * once per second.
     */
    private int time;//延时
    /**
     * Id of the last message notified. It starts as "0", so a first entry whose id is "0" counts
     * as already shown and raises no notification.
     */
    private String ids = "0";
    private String user_id;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {        return null;    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        user_id = getSharedPreferences("user", MODE_PRIVATE).getString("userId", "");
        checkLogin();
        return super.onStartCommand(intent, flags, startId);
    }

    private void checkLogin() {
        String path = "http://api.example/port2/checklogin.php";
        Handler Myhandle = new Handler(){
            // The login reply comes as what == 1 with its body under "data"; only an empty body
            // goes on to fetch the message list.
            public void handleMessage(Message msg) {                switch (msg.what){
                case 1:
                    String data = msg.getData().getString("data");
                    if(TextUtils.isEmpty(data)){
                        getMessage();
                    }
                    break;
            }            }        };
        HttpRequestThread check = new HttpRequestThread(Myhandle,MyConfig.MyCookie(),"http://api.example");
        check.post(path,null);
    }    private Handler handle = new Handler(){
        // Each what == 1 message decrements time and re-posts itself 1000 ms later, and checkLogin
        // runs once time reaches 0. Example: time = 12 * 5 = 60 gives 59 re-posts, then a login
        // check about 60 seconds after the list reply.
        public void handleMessage(Message msg) {            switch (msg.what){
                case 1:
                    time--;
                    if(time>0){
                        Log.i("time", "" + time);
                        handle.sendEmptyMessageDelayed(1, 1000);
                    }else {
                        checkLogin();
                    }
                    break;
            }
        }
    };
    private void getMessage() {
        Handler handler = new Handler(){
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 1:
                        String data = msg.getData().getString("data");
                        Log.i("data", data);                        try {
                            JSONArray jsonArray = new JSONArray(data);
                            if(jsonArray.length()>0){
                                JSONObject jsb = jsonArray.getJSONObject(0);
                                String id = jsb.getString("id");
                                String name = jsb.getString("name");
                                String content = jsb.getString("content");
                                // Only a repeat of the last notified id is skipped; an older id
                                // that comes back after a different one is notified again.
                                if(ids.equals(id)){
                                    time = 12 * 5;
                                    handle.sendEmptyMessageDelayed(1,1000);
                                }
                                else{
                                    ids = id;
                                    sendNote(id,name,content);
                                    time = 12 * 5;
                                    handle.sendEmptyMessageDelayed(1,1000);
                                }
                            }else{
                                time = 12 * 5;                                handle.sendEmptyMessageDelayed(1,1000);
                            }
                        } catch (JSONException e) {                            e.printStackTrace();
                        }                        break;
                }            }        };
        String path = "http://api.example/port2/getMessageList.php?receive_user="+user_id;
        HttpRequestThread httpRequestThread = new HttpRequestThread(handler, MyConfig.MyCookie(), path);
        httpRequestThread.post(path,null);
    }    private void sendNote(String id,String name, String Content){        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationCompat = new NotificationCompat.Builder(getApplicationContext());        notificationCompat.setContentTitle("系统通知");
        notificationCompat.setContentText(Content);        notificationCompat.setContentIntent(getDefaultIntent(id,Content));
        notificationCompat.setTicker(name);
        notificationCompat.setWhen(System.currentTimeMillis());//添加时间
        notificationCompat.setPriority(Notification.PRIORITY_DEFAULT);//设置属性
        notificationCompat.setOngoing(false);//false可以清除
        notificationCompat.setDefaults(Notification.DEFAULT_SOUND);//声音
        notificationCompat.setSmallIcon(R.drawable.notification_icon);
        // The message id is also the notification id, so a later message with the same id replaces
        // the one shown; the id must parse as an int or NumberFormatException is thrown.
        notificationManager.notify(Integer.parseInt(id), notificationCompat.build());    }    private PendingIntent getDefaultIntent(String id,String content){        Intent intent = new Intent();        intent.putExtra("msg_id", id);        intent.putExtra("content", content);        intent.setClass(getApplicationContext(), ShowMessage.class);

        // The PendingIntent opens ShowMessage with msg_id and content extras. Using the id as
        // request code gives one PendingIntent per message id, and FLAG_UPDATE_CURRENT refreshes
        // the extras of an existing one.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), Integer.parseInt(id), intent, PendingIntent.FLAG_UPDATE_CURRENT);        return pendingIntent;
    }}
