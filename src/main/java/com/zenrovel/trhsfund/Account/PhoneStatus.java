/*
 * Sends the user either to the phone-change wizard or to a form that asks the server to text a
 * verification code to a number the user types. When the incoming style is "1", it passes the user
 * id and current phone to PhoneUpdate and closes itself. Otherwise its click listener validates
 * the number and starts an HttpRequestThread. Replies come back through the shared handle Handler,
 * which also runs a 120-second resend countdown by posting delayed messages to itself.
 */
package com.zenrovel.trhsfund.Account;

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

import com.zenrovel.trhsfund.R;
import com.zenrovel.trhsfund.unitil.HttpRequestThread;
import com.zenrovel.trhsfund.unitil.isPhoneNo;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneStatus extends AppCompatActivity {
    private String user_id,style,phone;
    private TextView tv_send_volicode;
    private EditText et_new_phone,et_volicode;
    private int update;
    private Button bt_phone_submit;
    private String volicode;
    private int reclen;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_status);
        // The launching intent is expected to supply user_id, style and phone as extras; style
        // alone decides which branch below runs.
        Bundle bundle = getIntent().getExtras();
        user_id = bundle.getString("user_id");
        style = bundle.getString("style");
        phone = bundle.getString("phone");

        TextView tv_back = (TextView) findViewById(R.id.btn_back);
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Style "1" skips this screen: finish() right after startActivity removes it, so going
        // back from PhoneUpdate returns to whatever launched this activity.
        if(style.equals("1")){
            Intent intent = new Intent();
            intent.putExtra("user_id",user_id);
            intent.putExtra("phone",phone);
            intent.setClass(PhoneStatus.this,PhoneUpdate.class);
            startActivity(intent);
            finish();
        }else{
            tv_send_volicode = (TextView) findViewById(R.id.bt_set_volicode);
            et_new_phone = (EditText) findViewById(R.id.set_phone_num);
            et_volicode = (EditText) findViewById(R.id.set_volicode);
            tv_send_volicode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                //判断手机号是否正确
                    String phone = et_new_phone.getText().toString().trim();
                    // The local phone shadows the field of the same name, so the number received
                    // in the intent is left untouched by this listener.
                    if(TextUtils.isEmpty(phone)){
                        Toast.makeText(PhoneStatus.this,"手机号不能为空",Toast.LENGTH_LONG).show();
                    }else{
                        if(!isPhoneNo.isMobileNO(phone)){
                            Toast.makeText(PhoneStatus.this,"请填写正确的手机号",Toast.LENGTH_LONG).show();
                        }else{
                            // The number is put in the query string and post gets no body map; the
                            // reply comes back to handle as a message with what 1.
                            String path = "http://api.example/port2/sendPhoneCode.php?phone="+phone;
                            HttpRequestThread send =new HttpRequestThread(handle);
                            send.post(path,null);
                        }
                    }

                }
            });
        }

    }

    /**
     * Serves both the request and the countdown: what 1 carries the server reply under the "data"
     * key, and what 3 is a one-second tick this handler schedules for itself.
     */
    private Handler handle = new Handler(){
        public void handleMessage(Message message){
            switch (message.what){
                case 1: String data = message.getData().getString("data");
                        JSONObject jsb = null;
                        try {
                            jsb = new JSONObject(data);
                            if(jsb.getString("code").equals("0")){
                                Toast.makeText(PhoneStatus.this,"验证码发送成功,5分钟内有效",Toast.LENGTH_LONG).show();
                                volicode = jsb.getString("phone_code_enc");
                                // Disabling the button blocks repeat sends during the countdown;
                                // reclen is set after the first tick is queued, which works
                                // because that tick runs on this same handler at least a second
                                // later.
                                tv_send_volicode.setEnabled(false);
                                handle.sendEmptyMessageDelayed(3,1000);
                                reclen = 120;
                            }else{
                                Toast.makeText(PhoneStatus.this,"验证码发送失败",Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            // Malformed JSON or a missing code key only logs the stack trace; no
                            // toast appears and the button stays enabled.
                            e.printStackTrace();
                        }
                        break;
                // Each tick lowers reclen by one: from 120, the first tick shows "119秒后可重发" and
                // the 120th reaches 0, restoring the label and re-enabling the button about two
                // minutes after the send.
                case 3: reclen--;
                        if(reclen>0){
                            handle.sendEmptyMessageDelayed(3,1000);
                            tv_send_volicode.setText( reclen+"秒后可重发");
                        }else{
                            tv_send_volicode.setText("获取手机验证码");
                            tv_send_volicode.setEnabled(true);
                        }

            }
        }
    };
}
