/*
 * Lets the user buy into one product. onCreate reads the product id from the launching Intent and
 * wires up the views. The button listener checks the amount and trade password fields, then posts
 * them with the stored user id and session cookies to the tender endpoint. The button stays
 * disabled while the request is out. The Handler re-enables it on any reply, then showMsg parses
 * the JSON and either closes the screen on success or shows the server's message in a dialog.
 */
package com.zenrovel.trhsfund;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrovel.trhsfund.MyView.MyDialog;
import com.zenrovel.trhsfund.unitil.HttpRequestThread;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HuoBaoTender extends AppCompatActivity {
    private TextView tv_account,tv_back;
    private TextView tv_pwd;
    private Button bt_tender;
    /**
     * Product id taken from the "huobao_id" extra in onCreate and sent unchanged as the huobao_id
     * form field.
     */
    private String huobao_id;

    /**
     * Built during field initialisation on the main thread, so its messages are handled there and
     * may touch the views.
     */
    private Handler handle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Re-enabled first, for every message code, so a failed or unrecognised reply never
            // leaves the button off after the click handler disabled it.
            bt_tender.setEnabled(true);
            switch (msg.what) {
                case 1:
                    String data = msg.getData().getString("data");
                    showMsg(data);
                    break;
                case 2:
                    Toast.makeText(HuoBaoTender.this,"网络连接失败",Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    private void showMsg(String data){
        try {
            JSONObject jsb = new JSONObject(data);
            //购买成功则提示并关闭页面。
            if ((jsb.getString("tender_status")).equals("1")){
                Toast.makeText(this,jsb.getString("msg"),Toast.LENGTH_LONG).show();
                finish();
            }else {
                final MyDialog dialog = new MyDialog(this);
                dialog.setTitle("购买错误");
                dialog.setMessage(jsb.getString("msg"));
                dialog.setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }

        } catch (JSONException e) {
            // A malformed body or a missing tender_status or msg key ends here, with a generic
            // toast and the page left open.
            e.printStackTrace();
            Toast.makeText(this,"获取数据失败",Toast.LENGTH_LONG).show();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The caller must put huobao_id into the extras; HuoBao_List.checkLogin does this before
        // starting this activity.
        Bundle bundle = intent.getExtras();
        huobao_id = bundle.getString("huobao_id");
        setContentView(R.layout.activity_huo_bao_tender);
        tv_back = (TextView) findViewById(R.id.btn_back);
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        tv_account = (TextView) findViewById(R.id.huobao_account);
        tv_pwd = (TextView) findViewById(R.id.tender_pwd);
        bt_tender = (Button) findViewById(R.id.huobao_btn);
        bt_tender.setOnClickListener(new HuoBaoClick());

    }


    private class HuoBaoClick implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Holds the purchase amount, which is sent as the money field.
            final String account = tv_account.getText().toString().trim();
            final String pwd = tv_pwd.getText().toString().trim();

            // The amount is checked before the password, so when both are blank only the amount
            // prompt appears, and no request is made on either error path.
            if (TextUtils.isEmpty(account)){
                final MyDialog dialog = new MyDialog(HuoBaoTender.this);
                dialog.setTitle("输入错误");
                dialog.setMessage("请输入购买金额");
                dialog.setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }else if (TextUtils.isEmpty(pwd)){
                final MyDialog dialog = new MyDialog(HuoBaoTender.this);
                dialog.setTitle("输入错误");
                dialog.setMessage("请输入交易密码");
                dialog.setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }else{
                SharedPreferences shared = getSharedPreferences("user",Context.MODE_PRIVATE);
                // Missing preference entries default to empty strings and are still sent as-is.
                String cookies = shared.getString("cookies", "");
                String user_id = shared.getString("userId","");
                String path  = "http://fund.example/port2/tenderHuobaoSubmit.php";
                CookieManager cookieManager = CookieManager.getInstance();
                // Cookies are set on the site root so they also cover the submit path beneath it.
                cookieManager.setCookie("http://fund.example",cookies);
                HttpRequestThread http = new HttpRequestThread(handle,cookieManager,"http://fund.example");
                HashMap<String,String> hashMap = new HashMap<>();
                hashMap.put("user_id",user_id);
                hashMap.put("huobao_id",huobao_id);
                hashMap.put("money",account);
                hashMap.put("paypassword",pwd);
                // Disabled just before posting to block repeat submissions; the Handler turns it
                // back on when a reply arrives.
                bt_tender.setEnabled(false);
                http.post(path,hashMap);
            }
        }
    }
}
