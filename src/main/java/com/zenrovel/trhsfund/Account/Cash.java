/*
 * Screen for a withdrawal request: the user enters an amount and a trade password, the click
 * listener checks that both are non-empty, and CashAdd posts them with the user id from the intent
 * using the saved session cookies. The button is disabled while a request is pending and the reply
 * handler enables it again. A cash_status of "1" shows the server message and closes the screen;
 * any other status only shows the message.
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrovel.trhsfund.R;
import com.zenrovel.trhsfund.unitil.HttpRequestThread;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Cash extends AppCompatActivity {

    private EditText et_money;
    private EditText et_pwd;
    private Button bt_cash;
    private CookieManager cookieManager;
    private String user_id;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cash);

        //获取传递的user_id
        this.user_id = this.getIntent().getExtras().getString("user_id");
        this.et_money = (EditText) this.findViewById(R.id.cash_money);
        this.et_pwd = (EditText) this.findViewById(R.id.cash_pwd);
        this.bt_cash = (Button) this.findViewById(R.id.cash_button);
        this.bt_cash.setOnClickListener(new MyCash());

        //cookies同步
        SharedPreferences preferences = getSharedPreferences("user",MODE_PRIVATE);
        String cookies = preferences.getString("cookies","");
        this.cookieManager = CookieManager.getInstance();
        // Copies the saved session cookies into the shared store before CashAdd passes it to the
        // request.
        this.cookieManager.setCookie("http://fund-portal.example",cookies);
        //返回按钮
        TextView tv_back = (TextView) this.findViewById(R.id.btn_back);
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Cash.this.finish();
            }
        });
    }

    //提现申请
    private void CashAdd(String user_id,String money,String pwd){
        String path = "http://fund-portal.example/port2/cashNew.php";
        HashMap<String,String> hashMap = new HashMap<String,String>();
        hashMap.put("user_id",user_id);
        hashMap.put("money",money);
        hashMap.put("paypassword",pwd);
        Handler cashHandle = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // Every reply enables the button again, whatever its what value; only what 1 is
                // parsed.
                bt_cash.setEnabled(true);
                switch (msg.what){
                    case 1:
                        String data = msg.getData().getString("data");
                        try {
                            JSONObject jsb = new JSONObject(data);
                            // Success closes the screen without setting a result, unlike
                            // BankUpdate.
                            if(jsb.getString("cash_status").equals("1")){
                                Toast.makeText(Cash.this,jsb.getString("msg"),Toast.LENGTH_LONG).show();
                                Cash.this.finish();
                            }else{
                                Toast.makeText(Cash.this,jsb.getString("msg"),Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A reply that is not valid JSON, or lacks cash_status or msg, shows a
                            // "failed to get data" toast.
                            Toast.makeText(Cash.this,"获取数据失败",Toast.LENGTH_LONG).show();
                        }
                        break;
                }
            }
        };
        HttpRequestThread cash = new HttpRequestThread(cashHandle,this.cookieManager,path);
        // The button is disabled before posting, so repeated taps cannot send a second request
        // until a reply arrives.
        this.bt_cash.setEnabled(false);
        cash.post(path,hashMap);
    }

    private class MyCash implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            String money = Cash.this.et_money.getText().toString().trim();
            String pwd = Cash.this.et_pwd.getText().toString().trim();
            // The amount is checked only for being empty; its format is left to the server.
            if(TextUtils.isEmpty(money)){
                Toast.makeText(Cash.this,"提现金额不能为空",Toast.LENGTH_LONG).show();
            }else if(TextUtils.isEmpty(pwd)){
                Toast.makeText(Cash.this,"交易密码不能为空",Toast.LENGTH_LONG).show();
            }else{
                Cash.this.CashAdd(Cash.this.user_id,money,pwd);
            }
        }
    }
}
