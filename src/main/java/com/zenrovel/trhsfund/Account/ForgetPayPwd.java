/*
 * Checks the user's phone with an SMS code before the payment password can be set again. If no
 * phone number is passed in, it offers to open PhoneStatus for binding, or else closes. Otherwise
 * SendCode requests an SMS, keeps the returned phone_code_enc in volicode and starts the Myhandle
 * resend countdown. MyCheckCode then posts the typed code with volicode and, when the reply code
 * is "0", opens SetPayPwd with the user id and closes.
 */
package com.zenrovel.trhsfund.Account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.zenrovel.trhsfund.MyConfig;
import com.zenrovel.trhsfund.R;
import com.zenrovel.trhsfund.unitil.HttpRequestThread;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPayPwd extends AppCompatActivity {
    private TextView tv_phone, tv_send;
    private Button bt_submit;
    private EditText et_volicode;
    /**
     * volicode holds phone_code_enc from the latest successful send reply and is posted beside the
     * typed code when checking.
     */
    private String phone, user_id, volicode;
    /**
     * Seconds left before another code may be requested. The countdown handler counts it down.
     */
    private int reclen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pay_pwd);
        Bundle bundle = getIntent().getExtras();
        user_id = bundle.getString("user_id");
        phone = bundle.getString("phone");
        et_volicode = (EditText) findViewById(R.id.volidcode);
        tv_phone = (TextView) findViewById(R.id.user_phone);
        tv_send = (TextView) findViewById(R.id.get_valicode);
        bt_submit = (Button) findViewById(R.id.volid_submit);
        // TextUtils.isEmpty treats null and "" alike, so a missing phone extra also leads to the
        // binding prompt.
        if(TextUtils.isEmpty(phone)){
            // Both buttons finish this screen, so it does not stay open without a phone number.
            AlertDialog.Builder dia = new AlertDialog.Builder(this);
            dia.setMessage("请先绑定手机");
            dia.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("user_id", user_id);
                    bundle.putString("style", "0");
                    intent.putExtras(bundle);
                    intent.setClass(ForgetPayPwd.this, PhoneStatus.class);
                    ForgetPayPwd.this.startActivity(intent);
                    dialog.dismiss();
                    ForgetPayPwd.this.finish();
                }
            });
            dia.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ForgetPayPwd.this.finish();
                }
            });
            dia.create();
            dia.show();
        }
        else {
            tv_phone.setText(phone);
            tv_send.setOnClickListener(new SendCode());
            bt_submit.setOnClickListener(new MyCheckCode());
        }

        TextView tv_back = (TextView) findViewById(R.id.btn_back);
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private class MyCheckCode implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // Trimmed input. A blank code is rejected here and no request is sent.
            String get_code = et_volicode.getText().toString().trim();
            if(TextUtils.isEmpty(get_code)){
                Toast.makeText(ForgetPayPwd.this, "请输入获取到的验证码", Toast.LENGTH_LONG).show();
            }
            else {
                String path = "http://fundapp.example/port2/virifyPhoneCode.php";
                Handler handle = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        switch (msg.what) {
                            case 1:
                                String data = msg.getData().getString("data");
                                try {
                                    JSONObject jsb = new JSONObject(data);
                                    String code = jsb.getString("code");
                                    // Reply code "0" means the code matched. The user id is passed
                                    // on to SetPayPwd, and this screen closes so Back does not
                                    // return to it.
                                    if (code.equals("0")) {
                                        Intent intent = new Intent();
                                        Bundle bundle = new Bundle();
                                        bundle.putString("user_id", user_id);
                                        intent.putExtras(bundle);
                                        intent.setClass(ForgetPayPwd.this, SetPayPwd.class);
                                        startActivity(intent);
                                        finish();
                                    } else {
                                        Toast.makeText(ForgetPayPwd.this, "验证码错误", Toast.LENGTH_LONG).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(ForgetPayPwd.this, "获取数据失败", Toast.LENGTH_LONG).show();
                                }
                                break;
                            case 2:
                                Toast.makeText(ForgetPayPwd.this, "网络连接超时", Toast.LENGTH_LONG).show();
                                break;
                        }
                    }
                };
                HttpRequestThread virify = new HttpRequestThread(handle);
                HashMap<String, String> hashmap = new HashMap<>();
                hashmap.put("phone", phone);
                hashmap.put("phone_code", get_code);
                // Sends the value set by the last successful SendCode reply, which pairs this
                // check with that SMS.
                hashmap.put("phone_code_enc", volicode);
                virify.post(path, hashmap);
            }
        }
    }

    private class SendCode implements View.OnClickListener{


        @Override
        public void onClick(View v) {
            // The phone number goes both in the query string and in the posted form map below.
            String path = "http://fundapp.example/port2/sendPhoneCode.php?phone="+phone;
            Handler handle = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what){
                        case 1:
                            String data = msg.getData().getString("data");
                            try {
                                JSONObject jsb = new JSONObject(data);
                                if(jsb.getString("code").equals("0")){
                                    Toast.makeText(ForgetPayPwd.this, "短信发送成功,5分钟内有效", Toast.LENGTH_LONG).show();
                                    volicode = jsb.getString("phone_code_enc");
                                    // Starts a 120-second lockout. The first tick, 1 s later,
                                    // shows 119, and after 120 ticks reclen reaches 0 and the
                                    // button is restored.
                                    reclen = 120;
                                    Myhandle.sendEmptyMessageDelayed(1, 1000);
                                }
                                else {
                                    Toast.makeText(ForgetPayPwd.this, jsb.getString("msg"), Toast.LENGTH_LONG).show();
                                    // Each failure path re-enables the send button so the user can
                                    // retry at once.
                                    tv_send.setEnabled(true);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                tv_send.setEnabled(true);
                            }
                            break;
                        case 2:
                            Toast.makeText(ForgetPayPwd.this, "网络连接超时", Toast.LENGTH_LONG).show();
                            tv_send.setEnabled(true);
                            break;
                    }
                }
            };
            HttpRequestThread send = new HttpRequestThread(handle, MyConfig.MyCookie(), path);
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("phone", phone);
            // Disabled before posting, so further taps cannot request another SMS while this one
            // is pending.
            tv_send.setEnabled(false);
            send.post(path, hashMap);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending countdown tick so Myhandle stops rescheduling itself and updating
        // views after the activity is destroyed.
        Myhandle.removeCallbacksAndMessages(null);
    }

    // Counts down the resend delay once per second, then re-enables the send button
    private Handler Myhandle = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    reclen--;
                    tv_send.setText(reclen+"秒后可重发");
                    // Re-disabled on every tick so the button stays off for the whole countdown.
                    tv_send.setEnabled(false);
                    if (reclen>0){
                        Myhandle.sendEmptyMessageDelayed(1, 1000);
                    }else {
                        tv_send.setText("获取手机验证码");
                        tv_send.setEnabled(true);
                    }
                    break;
            }
        }
    };
}
