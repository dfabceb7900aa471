/*
 * Runs the app's main screen, which swaps three tab fragments into R.id.main_content as the bottom
 * RadioGroup changes. Choosing the account tab shows no fragment at once: when the "isLogin" flag
 * in the "user" preferences is set, CheckLogin posts the saved cookies to the account endpoint and
 * handler2 reads the reply. A reply with a "code" key brings up a login prompt, and any other JSON
 * object brings up a fresh account fragment. The login prompt starts UserLogin for a result, and
 * onActivityResult reads its "checked" extra to choose the tab to check again.
 */
package com.zenrovel.trhsfund;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.zenrovel.trhsfund.unitil.HttpRequestThread;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Main extends AppCompatActivity {
private RadioButton homeRad;
    private RadioButton moreRad;
    private RadioButton accountRad;
    private LinearLayout linearLayout;
    private RadioGroup radioGroup;
    /**
     * ins and mores are built once in onCreate and reused on every switch, while a successful
     * login check in handler2 shows a newly built account fragment rather than accounts.
     */
    private Fragment ins;
    private Fragment accounts;
    private Fragment mores;
    private SharedPreferences sharedPreferences;
    private String data;
    /**
     * Filled from the "userId" preference only once handler2 has accepted a login reply, and read
     * by AccountFresh to build its request path.
     */
    private String user_id;
    private boolean getCode=false;
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){

            }
            super.handleMessage(msg);
        }
    };

    /**
     * Receives the result of the request started in CheckLogin: what 1 carries the response body
     * under the "data" bundle key, and what 2 shows a network error toast.
     */
    private Handler handler2=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    //用户没有登陆的,提示
                    data=msg.getData().getString("data");
                    JSONTokener jsonTokener = new JSONTokener(data);
                    try {
                        JSONObject jsb = new JSONObject(jsonTokener);
                        // A "code" field in the reply counts as a session the server refused; if
                        // the body is not JSON, the exception is only printed and the fragment
                        // stays unchanged.
                        if (jsb.has("code")) {
                            showLoginDialog("请重新登录");
                        }else {
                            user_id=sharedPreferences.getString("userId","");
                            Fragment fragments=new account();
                            getSupportFragmentManager().beginTransaction().replace(R.id.main_content,fragments).commit();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                case 2:
                    Toast.makeText(Main.this,"网络连接错误",Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Confirming starts UserLogin with request code 1, so its result comes back through
     * onActivityResult. Cancelling checks the home button, which fires the group listener and
     * swaps the index fragment back in.
     */
    private void showLoginDialog(String mes){
        AlertDialog.Builder dialog=new AlertDialog.Builder(this);
        dialog.setTitle("提示");
        dialog.setMessage(mes);

        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent=new Intent(Main.this,UserLogin.class);
                startActivityForResult(intent,1);
            }
        });
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                homeRad.setChecked(true);
                dialog.dismiss();
            }
        });
        dialog.create();
        dialog.show();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        sharedPreferences=getSharedPreferences("user",MODE_PRIVATE);
        ins=new index();
        accounts=new account();
        mores=new more();
        homeRad=(RadioButton)findViewById(R.id.index);
        accountRad=(RadioButton)findViewById(R.id.account);
        moreRad=(RadioButton)findViewById(R.id.more);
        homeRad.setChecked(true);
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content,ins).commit();
        radioGroup=(RadioGroup)findViewById(R.id.menu_tab);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId){
                    case R.id.index:
                        homeRad.setChecked(true);
                        // commitAllowingStateLoss does not throw if the activity state has already
                        // been saved, which the plain commit used for the more tab would do.
                        getSupportFragmentManager().beginTransaction().replace(R.id.main_content,ins)
                                .commitAllowingStateLoss();
                        break;
                    case R.id.account:
                        // The account tab is never shown directly: it goes either through the
                        // server check or through the login prompt.
                        boolean isLogin = sharedPreferences.getBoolean("isLogin", false);
                        if (isLogin){
                            CheckLogin();
                        }
                        else {
                            showLoginDialog("请登录您的账户");
                        }
                        break;
                    case R.id.more:
                        moreRad.setChecked(true);
                        getSupportFragmentManager().beginTransaction().replace(R.id.main_content,mores).commit();
                        break;
                    default:
                        break;
                }
            }
        });

    }
    //刷新辅助
    private void CheckLogin(){
        // Copies the stored cookie string onto the request URL in the WebView CookieManager and
        // syncs it. The manager and the path then go to HttpRequestThread, and its reply arrives
        // in handler2.
        String cookies = sharedPreferences.getString("cookies", "");
        String userid = sharedPreferences.getString("userId", "");
        String path=MyConfig.WebPort+"getUserAccount.php?user_id="+userid;
        CookieSyncManager cookieSyncManager= CookieSyncManager.createInstance(getApplicationContext());
        cookieSyncManager.startSync();
        CookieManager cookieManager=CookieManager.getInstance();
        cookieManager.setCookie(path, cookies);
        cookieSyncManager.sync();
        HttpRequestThread httpRequestThread=new HttpRequestThread(handler2,cookieManager,path);
        httpRequestThread.post(path,null);
    }






    /**
     * Posts to the same account endpoint with user_id, using the cookie that MyConfig.MyCookie
     * applies. On what 1 it passes "user_id" and the raw body to the given fragment as arguments,
     * checks the account tab and shows that fragment.
     */
    private void AccountFresh(final Fragment fragment){
    String path=MyConfig.WebPort+"getUserAccount.php?user_id="+user_id;
        Handler handle=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 1:
                        String data = msg.getData().getString("data");
                        Bundle bundle=new Bundle();
                        bundle.putString("user_id",user_id);
                        bundle.putString("data",data);
                        fragment.setArguments(bundle);
                        accountRad.setChecked(true);
                        getSupportFragmentManager().beginTransaction().replace(R.id.main_content,fragment).commitAllowingStateLoss();
                        break;
                    case 2:
                        Toast.makeText(Main.this,"网络连接超时,再刷新一次",Toast.LENGTH_LONG).show();
                        break;
                    default:
                        break;
                }
            }
        };
        HttpRequestThread account=new HttpRequestThread(handle, MyConfig.MyCookie(),path);
        account.post(path, null);
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The "checked" extra picks the tab: 0 is home, 1 is account, 2 is more, and any other
        // value falls back to home.
        int check = data.getExtras().getInt("checked");
        switch (check){
            case 0:
                // If home is already checked, setChecked fires no change event, so the index
                // fragment is replaced here explicitly as well.
                homeRad.setChecked(true);
                getSupportFragmentManager().beginTransaction().replace(R.id.main_content,ins)
                        .commitAllowingStateLoss();
                break;
            case 1:
                // Checking an already checked button fires no listener, so in that case CheckLogin
                // is called directly. Otherwise checking the button makes the listener run the
                // login check.
                if (accountRad.isChecked()){
                    CheckLogin();
                }
                else {
                    accountRad.setChecked(true);
                }
                break;
            case 2:
                // Only the button is set here; the group listener is what puts the more fragment
                // in place.
                moreRad.setChecked(true);
                break;
            default:
                homeRad.setChecked(true);
                break;
        }
    }
}
