/*
 * Lets the user redeem part or all of one holding. The redeemable amount passed in by the
 * launching intent is shown as the cap, and the entered amount is checked against it. A valid
 * amount is posted to the server with the stored user id and cookies. The submit button is
 * disabled while a request runs, and the shared handler re-enables it when the background request
 * reports back, either with a JSON reply (what 1) or a network failure (what 2). A reply with
 * status "1" closes the screen with result code 1; any other status shows the server's message in
 * a dialog.
 */
package com.zenrovel.trhsfund.Account;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrovel.trhsfund.MyView.MyDialog;
import com.zenrovel.trhsfund.R;
import com.zenrovel.trhsfund.unitil.HttpRequestThread;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HuoBaoBack extends AppCompatActivity {
    /**
     * Holding id and redeemable amount as text, both read from the intent extras in onCreate;
     * tender_account must parse as a float, because the submit check compares the input against
     * it.
     */
    private String tender_id;
    private String tender_account;
    private TextView tv_account;
    private EditText et_account;
    private CheckBox cb_isall;
    private Button bt_back;
    /**
     * Runs on the main thread, so it can touch views. Re-enabling the button first means it comes
     * back after success, server refusal, bad JSON or network error alike.
     */
    private Handler handle=new Handler(){
        @Override
        public void handleMessage(Message message){
            bt_back.setEnabled(true);
            switch (message.what){
                case 1:
                    String data=message.getData().getString("data");
                    alertMsg(data);
                    break;
                case 2:
                    Toast.makeText(HuoBaoBack.this,"网络连接错误",Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };
    /**
     * Expects a JSON object with string fields status and msg. A malformed reply is only logged,
     * so the user sees no message but can press the button again.
     */
    private void alertMsg(String data){
        try {
            JSONObject jsb=new JSONObject(data);
            if(jsb.getString("status").equals("1")){
                Toast.makeText(this,jsb.getString("msg"),Toast.LENGTH_LONG).show();
                // Result code 1 tells the launching activity that the redemption went through.
                setResult(1);
                finish();
            }
            else
                showMyDialog("赎回失败", jsb.getString("msg"));

        }
        catch (JSONException e){
            e.printStackTrace();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle=getIntent().getExtras();
        tender_id=bundle.getString("tender_id");
        tender_account=bundle.getString("tender_account");
        setContentView(R.layout.activity_huo_bao_back);
        tv_account=(TextView)findViewById(R.id.tender_account);
        et_account=(EditText)findViewById(R.id.back_account);
        cb_isall=(CheckBox)findViewById(R.id.is_all);
        bt_back=(Button)findViewById(R.id.back_btn);
        tv_account.setText("可赎回金额:￥"+tender_account);
        // Checking the box fills in the full redeemable amount; unchecking clears the field even
        // if the user had edited it.
        cb_isall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked)
                    et_account.setText(tender_account);
                else
                    et_account.setText("");
            }
        });
        bt_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order and stop at the first failure: empty input, text that is not
                // a number, then an amount above the cap. For example, with a cap of "100.50" the
                // input "120" is refused, while "50" is sent unchanged as the string "50" rather
                // than as the parsed float.
                String get_account=et_account.getText().toString().trim();
                if(TextUtils.isEmpty(get_account)){
                    showMyDialog("输入错误", "输入金额不能为空");
                    return;
                }
              float num_account;
              try {
                  num_account=Float.parseFloat(get_account);
              } catch (NumberFormatException e) {
                  showMyDialog("输入错误", "输入金额错误");
                  return;
              }
              float num_tender=Float.parseFloat(tender_account);
                if(num_account>num_tender){
                    showMyDialog("输入错误", "输入金额错误");
                }
                else
                sendBack(tender_id,get_account);
            }
        });
        TextView tv_back=(TextView)findViewById(R.id.btn_back);
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    private void sendBack(String tender_id,String get_account) {
       // Reads the login state saved under the "user" preferences, and missing entries fall back
       // to empty strings. The saved cookies are set on the web CookieManager for the API host,
       // and that manager is handed to the request thread.
       SharedPreferences sharedPreferences=getSharedPreferences("user",MODE_PRIVATE);
        String user_id=sharedPreferences.getString("userId","");
        String cookies=sharedPreferences.getString("cookies","");
        CookieManager cookieManager=CookieManager.getInstance();
        cookieManager.setCookie("http://fundapp.example",cookies);
        HashMap<String,String>hashMap=new HashMap<String, String>();
        hashMap.put("user_id",user_id);
        hashMap.put("id",tender_id);
        hashMap.put("money",get_account);
        String path="http://fundapp.example/port2/callHuobaoSubmit.php";
        HttpRequestThread httpthread=new HttpRequestThread(handle,cookieManager,path);
        // Disabled before posting so repeated taps cannot start a second request; the handler
        // turns it back on.
        bt_back.setEnabled(false);
        httpthread.post(path,hashMap);
    }

    /**
     * Builds a one-button dialog whose button only dismisses it; used for input errors and for a
     * refused redemption.
     */
    private void showMyDialog(String title,String s){
        MyDialog dialog=new MyDialog(this);
        dialog.setTitle(title);
        dialog.setMessage(s);
        dialog.setPositiveButton("确定",new View.OnClickListener(){
            @Override
            public void onClick(View v){
                dialog.dismiss();
            }
        });

    }
}
