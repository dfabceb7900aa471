/*
 * Collects a real name and an ID card number, checks them locally and posts them with the user id
 * to the server's real-name endpoint. MyClick runs the checks in order and calls SubMit only when
 * all of them pass. SubMit's Handler reports the outcome with a toast. On success it sets result
 * code 1 and closes, so an activity that started this one for a result can react.
 */
package com.zenrovel.trhsfund.Account;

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
import com.zenrovel.trhsfund.unitil.IDCardValidate;

import java.text.ParseException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RealStatus extends AppCompatActivity {

    private String user_id,realname,real_card;
    private EditText et_realname,et_cardid;
    private Button bt_submit;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_real_status);
        // The launching intent is expected to carry a user_id extra, which is sent unchanged with
        // the request.
        Bundle bundle = getIntent().getExtras();
        user_id = bundle.getString("user_id");
        
        et_realname = (EditText) findViewById(R.id.real_name);
        et_cardid = (EditText) findViewById(R.id.real_cardid);
        bt_submit = (Button) findViewById(R.id.button);
        bt_submit.setOnClickListener(new MyClick());

        TextView tv_back = (TextView) findViewById(R.id.btn_back);
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private class MyClick implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // These locals shadow the realname field, so only the trimmed values typed for this
            // click are validated and sent.
            String realname = et_realname.getText().toString().trim();
            String card_id = et_cardid.getText().toString().trim();

            if(TextUtils.isEmpty(realname)){
                Toast.makeText(RealStatus.this,"真实姓名不能为空",Toast.LENGTH_LONG).show();
            }else{
                if(TextUtils.isEmpty(card_id)){
                    Toast.makeText(RealStatus.this,"身份证号不能为空",Toast.LENGTH_LONG).show();
                }else{
                    //验证身份证号码是否有效
                    if(card_id.length()>18){
                        Toast.makeText(RealStatus.this,"身份证号超过18位",Toast.LENGTH_LONG).show();
                    }else{
                        // Input over 18 characters is rejected before the validator runs. Anything
                        // of 18 or fewer goes to IDCardValidate, where an empty return means valid
                        // and any other string is shown to the user as-is.
                        IDCardValidate idCardValidate = new IDCardValidate();
                        try {
                            String code = idCardValidate.IDCardValidate(card_id);
                            if(TextUtils.isEmpty(code)){
                                SubMit(realname,card_id);
                            }else{
                                Toast.makeText(RealStatus.this,code,Toast.LENGTH_LONG).show();
                            }
                        } catch (ParseException e) {
                            // A ParseException from the validator only logs its stack trace; no
                            // toast appears and nothing is submitted.
                            e.printStackTrace();
                        }
                    }

                }
            }

        }
    }
    /**
     * Posts user_id, realname and card_id with MyConfig's cookie. Success here is judged by status
     * equal to "1", not by code "0" as on the phone screens; any other status shows the server's
     * msg and keeps the form open.
     */
    private void SubMit(String realname,String card_id){
        String path = "http://api.example/port2/setRealname.php";
        Handler handle = new Handler(){
            public void handleMessage(Message message){
                switch (message.what){
                    case 1:String data = message.getData().getString("data");
                        JSONObject jsb = null;
                        try {
                            jsb = new JSONObject(data);
                            if(jsb.getString("status").equals("1")){
                                Toast.makeText(RealStatus.this,"实名认证成功",Toast.LENGTH_LONG).show();
                                // Result code 1 is set before finish() so that an activity which
                                // started this one for a result receives it.
                                setResult(1);
                                finish();
                            }else{
                                Toast.makeText(RealStatus.this,jsb.getString("msg"),Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    // what 2 is reported as a connection timeout; the form keeps its input so the
                    // user can submit again.
                    case 2:Toast.makeText(RealStatus.this,"网络连接超时",Toast.LENGTH_LONG).show();
                        break;
                }
            }
        };
        HttpRequestThread submit = new HttpRequestThread(handle,MyConfig.MyCookie(),path);
        HashMap<String,String> hashMap = new HashMap<String,String>();
        hashMap.put("user_id",user_id);
        hashMap.put("realname",realname);
        hashMap.put("card_id",card_id);
        submit.post(path,hashMap);
    }
}
