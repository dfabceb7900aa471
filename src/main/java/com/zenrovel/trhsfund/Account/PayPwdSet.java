/*
 * Changes the user's payment password. The screen collects the old password and the new one twice,
 * checks them locally, and posts them with the user id from the intent. A reply whose set_status
 * is "1" shows a success toast and closes with result code 1; otherwise the server's msg is
 * toasted and the form stays open. The style extra only changes the hint on the old-password
 * field. The phone extra is passed on to ForgetPayPwd when the user asks to recover the password.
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

import com.zenrovel.trhsfund.MyConfig;
import com.zenrovel.trhsfund.R;
import com.zenrovel.trhsfund.unitil.HttpRequestThread;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PayPwdSet extends AppCompatActivity {
    /**
     * Read from the intent in onCreate; style must be present, since it is compared with "1"
     * before any input.
     */
    private String style;
    private String user_id;
    private String phone;
    private EditText et_oldPay;
    private EditText et_againPay;
    private EditText et_newPay;
    private Button bt_paySub;
    private TextView tv_getBack;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_pwd_set);
        Bundle bundle=getIntent().getExtras();
        user_id=bundle.getString("user_id");
        style=bundle.getString("style");
        phone=bundle.getString("phone");
        et_oldPay=(EditText)findViewById(R.id.old_paypwd);
        et_newPay=(EditText)findViewById(R.id.new_paypwd);
        et_againPay=(EditText)findViewById(R.id.again_paypwd);
        bt_paySub=(Button)findViewById(R.id.pay_submit);
        tv_getBack=(TextView)findViewById(R.id.getback_paypwd);
        // For any style other than "1", the hint tells the user that the old payment password is
        // the login password.
        if(style.equals("1"))
            et_oldPay.setHint("请输入原交易密码");
        else
            et_oldPay.setHint("请输入原交易密码(登录密码)");
        TextView tv_back = (TextView) findViewById(R.id.btn_back);
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               finish();
            }
        });
        bt_paySub.setOnClickListener(new SubMit());
        tv_getBack.setOnClickListener(new GetBackPay());

    }
    /**
     * Each call builds its own handler for this one request: what 1 carries the JSON reply under
     * "data", and what 2 signals a network failure.
     */
    private void PaySubMit(String newpay,String oldpay){
        String path="http://fundapp.example/port2/setPayPassword.php";
        Handler handle=new Handler(){
            @Override
            public void handleMessage(Message msg){
                switch (msg.what){
                    case 1:
                        String data=msg.getData().getString("data");
                        try{
                            // A malformed reply, or one missing set_status (or missing msg on
                            // failure), is only logged, and the form stays open with no feedback.
                            JSONObject jsb=new JSONObject(data);
                            if(jsb.getString("set_status").equals("1"))
                            {
                                Toast.makeText(PayPwdSet.this,"修改成功",Toast.LENGTH_LONG).show();
                                // Result code 1 tells the launching activity that the password was
                                // changed.
                                setResult(1);
                                finish();
                            }
                            else
                            {
                                Toast.makeText(PayPwdSet.this,jsb.getString("msg"),Toast.LENGTH_LONG).show();
                            }
                        }
                        catch(JSONException e){
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        Toast.makeText(PayPwdSet.this,"网络连接超时",Toast.LENGTH_LONG).show();
                        break;
                }
            }
        };
       HttpRequestThread paypwd= new HttpRequestThread(handle,MyConfig.MyCookie(),path);
        HashMap<String,String>hashMap=new HashMap<String, String>();
        // The old and new passwords are sent as the trimmed text from the fields.
        hashMap.put("oldpaypassword",oldpay);
        hashMap.put("user_id",user_id);
        hashMap.put("newpaypassword",newpay);
        paypwd.post(path,hashMap);
    }
    /**
     * Opens ForgetPayPwd with the same user id and phone. It is started without a result, so this
     * screen stays open underneath.
     */
    private class GetBackPay implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Intent intent=new Intent();
            Bundle bundle=new Bundle();
            bundle.putString("user_id",user_id);
            bundle.putString("phone",phone);
            intent.putExtras(bundle);
            intent.setClass(PayPwdSet.this,ForgetPayPwd.class);
            startActivity(intent);
        }
    }

    private  class SubMit implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            String  old_pay=et_oldPay.getText().toString().trim();
            String new_pay=et_newPay.getText().toString().trim();
            String again_pay=et_againPay.getText().toString().trim();
            // Checks run in order and only the first failure is shown: old empty, new empty,
            // confirmation empty, then new and confirmation differing. For example, "abc123" and
            // "abc124" fail the last check. Input is trimmed before comparing, so "abc123 "
            // matches "abc123".
            if(TextUtils.isEmpty(old_pay))
                Toast.makeText(PayPwdSet.this,"原交易密码不能为空",Toast.LENGTH_LONG).show();
            else if(TextUtils.isEmpty(new_pay))
                Toast.makeText(PayPwdSet.this,"新交易密码不能为空",Toast.LENGTH_LONG).show();
            else if(TextUtils.isEmpty(again_pay))
                Toast.makeText(PayPwdSet.this,"请再输入一次新交易密码",Toast.LENGTH_LONG).show();
            else if(!new_pay.equals(again_pay))
                Toast.makeText(PayPwdSet.this,"请确认新交易密码一致",Toast.LENGTH_LONG).show();
            else
            PaySubMit(new_pay,old_pay);
        }
    }
}
