/*
 * Changes the account's phone number in three steps against a single UpdatePhone endpoint, with
 * one LinearLayout per step. Step 1 posts the trade password, step 2 posts the new number with the
 * code the user received, and step 3 posts a second code to confirm. Each step builds its own
 * Handler and an HttpRequestThread carrying MyConfig's cookie. The phone_code_enc returned by one
 * step is kept in volicode and sent back with the next, so the steps must run in order, and each
 * layout is revealed only after the previous step gets code "0".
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrovel.trhsfund.MyConfig;
import com.zenrovel.trhsfund.R;
import com.zenrovel.trhsfund.unitil.HttpRequestThread;
import com.zenrovel.trhsfund.unitil.isPhoneNo;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneUpdate extends AppCompatActivity {
    private Button bt_step1_sub,bt_step2_sub,bt_step3_sub;
    private LinearLayout ly_step1,ly_step2,ly_step3;
    /**
     * volicode holds the latest phone_code_enc from the server and new_phone holds the number
     * typed in step 2; both carry state from one click to the next request.
     */
    private String phone,user_id,volicode,new_phone;
    private EditText et_step1_paypassword,et_step2_volicode,
            et_step3_volicode,step2_new_phone;
    private TextView tv_step1_phone;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_update);
        ly_step1 = (LinearLayout) findViewById(R.id.step_1);
        ly_step2 = (LinearLayout) findViewById(R.id.step_2);
        ly_step3 = (LinearLayout) findViewById(R.id.step_3);

        Intent intent = getIntent();
        user_id = intent.getStringExtra("user_id");
        phone = intent.getStringExtra("phone");

        // Only step 1 starts visible, and GONE layouts cannot be tapped, so the step 2 and 3
        // buttons can be reached only after the previous step's success handler shows them.
        ly_step2.setVisibility(View.GONE);
        ly_step3.setVisibility(View.GONE);

        bt_step1_sub = (Button) findViewById(R.id.step_1_sub);
        bt_step1_sub.setOnClickListener(new Step_1());
        bt_step2_sub = (Button) findViewById(R.id.step_2_sub);
        bt_step2_sub.setOnClickListener(new Step_2());
        bt_step3_sub = (Button) findViewById(R.id.step_3_sub);
        bt_step3_sub.setOnClickListener(new Step_3());

        tv_step1_phone = (TextView) findViewById(R.id.step_1_phone);
        // The current number from the intent is only displayed here; none of the three requests
        // sends it.
        tv_step1_phone.setText("手机号:"+phone);
        et_step1_paypassword = (EditText) findViewById(R.id.step_1_paypassword);
        et_step3_volicode = (EditText) findViewById(R.id.step_3_volidcode);
        et_step2_volicode = (EditText) findViewById(R.id.step_2_volicode);
        step2_new_phone = (EditText) findViewById(R.id.step_2_newphone);

        // Each step layout has its own back control and all three just close the screen, so
        // leaving partway through discards volicode and new_phone.
        TextView tv_back = (TextView) findViewById(R.id.btn_back);
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tv_back1 = (TextView) findViewById(R.id.btn_back1);
        tv_back1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tv_back2 = (TextView) findViewById(R.id.btn_back2);
        tv_back2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The password is trimmed before the empty check, so input made only of spaces is rejected
     * with a toast and nothing is sent.
     */
    private class Step_1 implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            String paypassword = et_step1_paypassword.getText().toString().trim();
            if(TextUtils.isEmpty(paypassword)){
                Toast.makeText(PhoneUpdate.this,"交易密码不能为空",Toast.LENGTH_LONG).show();
            }else{
                Step_1_SendCode(paypassword);
            }
        }
    }
    /**
     * Posts step=1 with the password. On code "0" it stores the returned phone_code_enc and swaps
     * step 1 for step 2; on any other code it shows the server's msg.
     */
    private void Step_1_SendCode(String password){
        String path = "http://api.example/port2/UpdatePhone.php";
        // This handler reacts only to what 1; messages with what 2, which steps 2 and 3 report as
        // a connection timeout, are ignored here without a toast.
        Handler handle = new Handler(){
            public void handleMessage(Message message){
                switch (message.what){
                    case 1:String data = message.getData().getString("data");
                        JSONObject jsb = null;
                        try {
                            jsb = new JSONObject(data);
                            if(jsb.getString("code").equals("0")){
                                Toast.makeText(PhoneUpdate.this,"发送验证码成功",Toast.LENGTH_LONG).show();
                                volicode = jsb.getString("phone_code_enc");
                                ly_step1.setVisibility(View.GONE);
                                ly_step2.setVisibility(View.VISIBLE);
                            }else{
                                // On failure step 1 stays visible for another try; a reply without
                                // a msg key throws JSONException, which is only logged.
                                Toast.makeText(PhoneUpdate.this,jsb.getString("msg"),Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        };
        HttpRequestThread step1 = new HttpRequestThread(handle, MyConfig.MyCookie(),path);
        HashMap<String,String> hashmap = new HashMap<String, String>();
        hashmap.put("step", "1");
        hashmap.put("password", password);
        step1.post(path,hashmap);
    }

    /**
     * Checks run in order: number present, number accepted by isPhoneNo.isMobileNO, code present.
     * The first failing check shows its toast and nothing is sent. The trimmed number is written
     * to the new_phone field before validation, so step 3 later sends whatever was last typed
     * here.
     */
    private class Step_2 implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            new_phone = step2_new_phone.getText().toString().trim();
            String new_volicode = et_step2_volicode.getText().toString().trim();
            if(TextUtils.isEmpty(new_phone)){
                Toast.makeText(PhoneUpdate.this,"请填写新手机号",Toast.LENGTH_LONG).show();
            }else{
                if(!isPhoneNo.isMobileNO(new_phone)){
                    Toast.makeText(PhoneUpdate.this,"请正确的手机号",Toast.LENGTH_LONG).show();
                }else{
                    if(TextUtils.isEmpty(new_volicode)){
                        Toast.makeText(PhoneUpdate.this,"请获取到的手机验证码",Toast.LENGTH_LONG).show();
                    }else{
                        Step_2_SendCode(new_phone,new_volicode);
                    }
                }
            }

        }
    }

    /**
     * The new_phone parameter shadows the field but holds the same value. On code "0", volicode is
     * overwritten with step 2's phone_code_enc and step 3 is shown.
     */
    private void Step_2_SendCode(String new_phone,String new_volicode){
        String path = "http://api.example/port2/UpdatePhone.php";
        Handler handle = new Handler(){
            public void handleMessage(Message message){
                switch (message.what){
                    case 1:String data = message.getData().getString("data");
                        JSONObject jsb = null;
                        try {
                            jsb = new JSONObject(data);
                            if(jsb.getString("code").equals("0")){
                                Toast.makeText(PhoneUpdate.this,"手机验证码发送成功",Toast.LENGTH_LONG).show();
                                volicode = jsb.getString("phone_code_enc");
                                ly_step2.setVisibility(View.GONE);
                                ly_step3.setVisibility(View.VISIBLE);
                            }else{
                                Toast.makeText(PhoneUpdate.this,jsb.getString("msg"),Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    // what 2 is reported as a connection timeout; the layout stays on step 2 so
                    // the button can be tapped again.
                    case 2:Toast.makeText(PhoneUpdate.this,"网络连接超时",Toast.LENGTH_LONG).show();
                        break;

                }
            }
        };


        HttpRequestThread step2 = new HttpRequestThread(handle, MyConfig.MyCookie(),path);
        HashMap<String,String> hashmap = new HashMap<String, String>();
        hashmap.put("new_phone", new_phone);
        hashmap.put("step", "2");
        hashmap.put("phone_code",new_volicode);
        // volicode already holds step 1's phone_code_enc whenever this runs, because the step 2
        // button becomes visible only after step 1 succeeds.
        hashmap.put("phone_code_enc",volicode);


        step2.post(path,hashmap);
    }

    /**
     * Only checks that a code was entered; the new number was already validated in step 2.
     */
    private class Step_3 implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            String code = et_step3_volicode.getText().toString().trim();
            if(TextUtils.isEmpty(code)){
                Toast.makeText(PhoneUpdate.this,"手机验证码不能为空",Toast.LENGTH_LONG).show();
            }else{
                Step_3_Sub(code);
            }
        }
    }

    /**
     * Final step: posts step=3 with new_phone from step 2, the code just typed and step 2's
     * phone_code_enc. Code "0" closes the screen; anything else shows the server's msg and keeps
     * step 3 open for another try.
     */
    private void Step_3_Sub(String code){
        String path = "http://api.example/port2/UpdatePhone.php";
        Handler handle = new Handler(){
            public void handleMessage(Message message){
                switch (message.what){
                    case 1:String data = message.getData().getString("data");
                        JSONObject jsb = null;
                        try {
                            jsb = new JSONObject(data);
                            if(jsb.getString("code").equals("0")){
                                Toast.makeText(PhoneUpdate.this,"手机号修改成功",Toast.LENGTH_LONG).show();
                                finish();
                            }else{
                                Toast.makeText(PhoneUpdate.this,jsb.getString("msg"),Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:Toast.makeText(PhoneUpdate.this,"网络连接超时",Toast.LENGTH_LONG).show();
                        break;

                }
            }
        };


        HttpRequestThread step3 = new HttpRequestThread(handle, MyConfig.MyCookie(),path);
        HashMap<String,String> hashmap = new HashMap<String, String>();
        hashmap.put("new_phone", new_phone);
        hashmap.put("step", "3");
        hashmap.put("phone_code",code);
        hashmap.put("phone_code_enc",volicode);
        step3.post(path,hashmap);
    }
}
