/*
 * Runs the login screen and reports the outcome to whoever started it. LoginClick reads the
 * username and password, URL-encodes them as GBK into the query string of a login URL, and posts
 * it through HttpRequestThread. The reply comes back to the handler field as a Message: what 1
 * carries the response body and cookies, and what 2 carries error text. On code "0", goAccount
 * saves the login state in the private "user" preferences and finishes with result 1. The back
 * button and the back key both finish with result 0.
 */
package com.zenrovel.trhsfund;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrovel.trhsfund.MyView.MyDialog;
import com.zenrovel.trhsfund.unitil.GetFromAssetsFile;
import com.zenrovel.trhsfund.unitil.HttpRequestThread;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;
import org.json.JSONTokener;

public class UserLogin extends AppCompatActivity {

    private LinearLayout login_bg;
    private GetFromAssetsFile getFromAssetsFile;
    private ImageView logo;
    private EditText et_passWord;
    private EditText et_userName;
    private Button bt_login;
    private TextView tv_reg;


    /**
     * A Handler made with no arguments binds to the thread that creates it, here the activity's
     * main thread, so toasts and dialogs can be built directly in handleMessage.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    final String data = msg.getData().getString("data");
                    Log.i("data",data);
                    String cookies = msg.getData().getString("cookies");
                    // Bad JSON or a missing "code" field throws inside the try, and the catch only
                    // prints the stack trace, so the screen shows no message in that case.
                    JSONTokener jst=new JSONTokener(data);
                    try {
                        JSONObject jsb=new JSONObject(jst);
                        String code = jsb.getString("code");
                        if(code.equals("0")){
                            Toast.makeText(UserLogin.this,"登录成功",Toast.LENGTH_SHORT).show();
                            goAccount(jsb ,cookies);
                        }else{
                            final MyDialog dialog=new MyDialog(UserLogin.this);
                            dialog.setTitle("登录错误");
                            dialog.setMessage("用户名或密码错误");
                            dialog.setPositiveButton("关闭", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    // A what 2 message carries its text under "error", and that text is shown as a
                    // long toast.
                    String error = msg.getData().getString("error");
                    Toast.makeText(UserLogin.this,error,Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    /**
     * If "user_id" is missing, getString throws before anything is saved, so no login state is
     * stored and the activity stays open. On success it writes isLogin, userId and cookies
     * together, and commit writes them synchronously before the result is set.
     */
    private void goAccount(JSONObject jsb,String cookie) {
        //保存登录状态并返回登录结果
        try {
            String userId=jsb.getString("user_id");
            SharedPreferences shan = getSharedPreferences("user", MODE_PRIVATE);
            SharedPreferences.Editor editor = shan.edit();
            editor.putBoolean("isLogin", true);
            editor.putString("userId", userId);
            editor.putString("cookies", cookie);
            editor.commit();

            Bundle bundle=new Bundle();
            // The value 1 is used both as the activity result code and as the "checked" extra, so
            // a caller can test either one.
            int checkid=1;
            bundle.putInt("checked",checkid);
            bundle.putString("user_id",userId);
            Intent intent=new Intent();
            intent.putExtras(bundle);
            setResult(checkid, intent);
            this.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_login);
        login_bg=(LinearLayout)findViewById(R.id.login_bg);
        getFromAssetsFile=new GetFromAssetsFile(this);

        // Both background images are loaded from the assets folder through GetFromAssetsFile, not
        // from compiled resources.
        Drawable drawable = getFromAssetsFile.getImageFrom("login_bg.png");
        login_bg.setBackground(drawable);

        //logo
        logo=(ImageView)findViewById(R.id.logo_to_login);
        Drawable drawable1 = getFromAssetsFile.getImageFrom("logo.png");
        logo.setBackgroundDrawable(drawable1);
        et_userName=(EditText)findViewById(R.id.username);
        et_passWord=(EditText)findViewById(R.id.password);
        bt_login=(Button)findViewById(R.id.login);
        //tv_reg 打开注册页面

        tv_reg=(TextView)findViewById(R.id.user_reg);
        tv_reg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(UserLogin.this,UserReg.class));
            }
        });
        bt_login.setOnClickListener(new LoginClick());
        // The on-screen back button returns result 0 with "checked" 0 and no user_id, the same
        // result as the hardware back key.
        TextView tv_back = (TextView)findViewById(R.id.btn_back);
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle=new Bundle();
                int checkid=0;
                bundle.putInt("checked",checkid);
                Intent intent=new Intent();
                intent.putExtras(bundle);
                setResult(checkid, intent);
                UserLogin.this.finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press is handled, because held-key repeats have a non-zero repeat count.
        // Returning true consumes the event, so the default back handling never runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            Bundle bundle=new Bundle();
            int checkid=0;
            bundle.putInt("checked",checkid);
            Intent intent=new Intent();
            intent.putExtras(bundle);
            setResult(checkid, intent);
            this.finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Both fields are trimmed, and both must be non-empty before a request is sent. Otherwise an
     * error dialog is built from the loginUsernameError string.
     */
    private class LoginClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            final String UserName=et_userName.getText().toString().trim();
            final String PassWord=et_passWord.getText().toString().trim();
            if (!TextUtils.isEmpty(UserName)&&!TextUtils.isEmpty(PassWord)){
                //登录判断
                Log.i("username",UserName);
                // These start as null and the raw password. If GBK encoding throws, they keep
                // those values and the request is still sent.
                String UserGBK=null;
                String PassGBK=PassWord;
                try {

                     // With URL encoding, a space becomes "+", so "a b" is sent as "a+b".
                     // Non-ASCII characters become percent-escaped GBK bytes.
                     UserGBK = URLEncoder.encode(UserName, "GBK");
                    Log.i("usergbk",UserGBK);
                    PassGBK = URLEncoder.encode(PassWord, "GBK");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                HttpRequestThread thread = new HttpRequestThread(handler);
                // The credentials travel only in the query string, and null is passed as the body
                // parameter map.
                thread.post("http://api.example/port2/login.php?username="+UserGBK+"&password="+PassGBK, null);

            }else{
                final MyDialog dialog=new MyDialog(UserLogin.this);
                dialog.setTitle("错误信息");
                dialog.setMessage(R.string.loginUsernameError);
                dialog.setPositiveButton("关闭", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        }
    }
}
