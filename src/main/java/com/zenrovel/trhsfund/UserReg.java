/*
 * Registers a phone-number account in two steps that share fields. SendCode validates the phone
 * number, then sendCode posts it to reg.php; a success response stores phone_code_enc and starts a
 * 60-second resend countdown on myHandle. MySub validates the form, stores the typed code in
 * get_volicode, and calls SubmitReg. SubmitReg posts the phone, password, code, saved
 * phone_code_enc and invite code to the same path. Each request gets its own Handler, which
 * receives what 1 with the body or what 2 on failure, and a successful registration finishes the
 * activity.
 */
package com.zenrovel.trhsfund;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrovel.trhsfund.unitil.HttpRequestThread;
import com.zenrovel.trhsfund.unitil.isPhoneNo;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserReg extends AppCompatActivity {

    private EditText et_phone;
    private EditText et_volicode;
    private EditText et_password;
    private EditText et_password_again;
    private EditText et_invite_code;
    private TextView tv_get_volicode;
    /**
     * Set only by a successful code-request response. Until then it is null, and SubmitReg sends
     * it in the map as it is.
     */
    private String phone_code_enc;
    private Button bt_sub;
    /**
     * The number of seconds left before another code can be requested. It is driven down by
     * myHandle.
     */
    private int reclen;


    /**
     * Each what 1 message lowers reclen by one, shows it on the label and disables the label.
     * While reclen is above 0 it reschedules itself one second later. For example, starting from
     * 60, the label reads 59 after 1 s, and at 60 s it reaches 0, is enabled again and shows its
     * original text.
     */
    private Handler myHandle=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    reclen--;
                    tv_get_volicode.setText(""+reclen+"秒后可重发");
                    tv_get_volicode.setEnabled(false);
                    if(reclen>0){
                        myHandle.sendEmptyMessageDelayed(1,1000);
                    }else {
                        tv_get_volicode.setEnabled(true);
                        tv_get_volicode.setText("获取手机验证码");
                    }
                    break;
            }
        }
    };
    /**
     * A new dialog is created on each sendCode call, and every branch of that call's handler
     * cancels it.
     */
    private ProgressDialog progressDialog;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_reg);

        tv_get_volicode=(TextView)findViewById(R.id.reg_get_volicode);
         tv_get_volicode.setOnClickListener(new SendCode());//发送验证码事件
         et_phone=(EditText)findViewById(R.id.reg_phone);
         et_volicode=(EditText)findViewById(R.id.reg_volicode);
         et_password=(EditText)findViewById(R.id.reg_password);
         et_password_again=(EditText)findViewById(R.id.reg_password_again);
         et_invite_code=(EditText)findViewById(R.id.reg_invite_code);
        //返回键的设置
        TextView tv_back = (TextView)findViewById(R.id.btn_back);
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserReg.this.finish();
            }
        });


        bt_sub=(Button)findViewById(R.id.reg_submit);//提交按钮响应
        bt_sub.setOnClickListener(new MySub());


    }
    //请求验证码函数
    private void sendCode(String phone){
        //请求验证码的回调
        Handler handle=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // Each outcome cancels the progress dialog: success, an error code shown with the
                // server's "msg", a JSON failure, or a what 2 failure.
                switch (msg.what) {
                    case 1:
                        String data = msg.getData().getString("data");
                        try {
                            JSONObject jsb=new JSONObject(data);
                            String code = jsb.getString("code");
                            if(code.equals("0")){
                                // Setting reclen to 60 and posting the first tick one second later
                                // starts the countdown in myHandle.
                                reclen=60;
                                myHandle.sendEmptyMessageDelayed(1,1000);
                                Toast.makeText(UserReg.this,"验证码已发送,5分钟内有效",Toast.LENGTH_LONG).show();
                                phone_code_enc=jsb.getString("phone_code_enc");
                                progressDialog.cancel();
                            }else {
                                Toast.makeText(UserReg.this,jsb.getString("msg"),Toast.LENGTH_LONG).show();
                                progressDialog.cancel();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(UserReg.this,"验证码发送失败",Toast.LENGTH_LONG).show();
                            progressDialog.cancel();
                        }
                        break;
                    // Every what 2 message is reported as a network timeout, whatever its actual
                    // error was.
                    case 2:
                        Toast.makeText(UserReg.this,"网络连接超时",Toast.LENGTH_LONG).show();
                        progressDialog.cancel();
                        break;
                }

            }

        };

        // The progress dialog is shown before the request starts, and the callback above is what
        // closes it.
        progressDialog  = new ProgressDialog(this);
        progressDialog.setMessage("手机号验证中...");
        progressDialog.show();

        HttpRequestThread send=new HttpRequestThread(handle);
        String path="http://api.example/port2/reg.php";
        HashMap<String, String> hashmap = new HashMap<>();
        hashmap.put("phone",phone);
        // Only the phone field is sent, unlike the registration post to the same path, which sends
        // five fields.
        send.post(path,hashmap);
    }
    //发送验证码事件
    private class SendCode implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The number is checked for emptiness first, then for format with isMobileNO, and only
            // then is a code requested.
            String phone = et_phone.getText().toString().trim();
            if(TextUtils.isEmpty(phone)){
                Toast.makeText(UserReg.this,"请填写手机号",Toast.LENGTH_LONG).show();
            }else if(!isPhoneNo.isMobileNO(phone)){
                Toast.makeText(UserReg.this,"请填写正确的手机号",Toast.LENGTH_LONG).show();
            }else{
                sendCode(phone);
            }
        }
    }
    //注册提交
    private void SubmitReg(String username,String password){
        Handler handle=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // Unlike sendCode, this request uses no progress dialog. JSON errors are only
                // printed, and a success closes the registration screen.
                switch (msg.what) {
                    case 1:
                        String data = msg.getData().getString("data");
                        try {
                            JSONObject jsb=new JSONObject(data);
                            String code = jsb.getString("code");
                            if(code.equals("0")){
                                Toast.makeText(UserReg.this,"注册成功",Toast.LENGTH_LONG).show();
                                UserReg.this.finish();
                            }else {
                                Toast.makeText(UserReg.this,jsb.getString("msg"),Toast.LENGTH_LONG).show();
                            }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                        break;
                    case 2:
                        Toast.makeText(UserReg.this,"网络连接超时",Toast.LENGTH_LONG).show();
                        break;
                }
            }
        };

        HttpRequestThread reg=new HttpRequestThread(handle);
        String path="http://api.example/port2/reg.php";
        // The invite code is optional and is sent even when it is an empty string.
        String invite_code = et_invite_code.getText().toString().trim();
        HashMap<String, String> hashmap = new HashMap<>();
        hashmap.put("phone",username);
        hashmap.put("password",password);
        // get_volicode is set by MySub just before this method is called, so it holds the code
        // typed at submit time.
        hashmap.put("phone_code",get_volicode);
        hashmap.put("phone_code_enc",phone_code_enc);
        hashmap.put("invite_code",invite_code);
        reg.post(path,hashmap);
    }
    private String get_volicode;
    /**
     * The checks run in order (phone empty, phone format, code empty, either password empty,
     * passwords different), and only the first failure is shown. Both passwords are trimmed before
     * comparing, so "abc" and "abc " count as equal.
     */
    private class MySub implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // This is stored in the field before validation, so it holds the latest typed code
            // even when a later check fails.
            get_volicode = et_volicode.getText().toString().trim();
            String username = et_phone.getText().toString().trim();
            String password = et_password.getText().toString().trim();
            String pwd_again = et_password_again.getText().toString().trim();
            if(TextUtils.isEmpty(username)){
                Toast.makeText(UserReg.this,"手机号不能为空", Toast.LENGTH_LONG).show();
            }else if(!isPhoneNo.isMobileNO(username)){
                Toast.makeText(UserReg.this,"请输入正确的手机号", Toast.LENGTH_LONG).show();
            }else if(TextUtils.isEmpty(get_volicode)){
                Toast.makeText(UserReg.this,"验证码不能为空", Toast.LENGTH_LONG).show();
            }else if(TextUtils.isEmpty(password)||TextUtils.isEmpty(pwd_again)){
                Toast.makeText(UserReg.this,"请输入登录密码", Toast.LENGTH_LONG).show();
            }else {
                if(!password.equals(pwd_again)){
                    Toast.makeText(UserReg.this,"两次输入的密码不一致,请重新确认", Toast.LENGTH_LONG).show();
                }else{
                    //提交注册
                    SubmitReg(username,password);
                }
            }

        }
    }
}
