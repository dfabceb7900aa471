/*
 * Takes an investment amount for one item, whose id and settings arrive as intent extras. The
 * directed-item password field is shown only when the item's isdxb extra is "1". On a tap,
 * MyTender checks the inputs in a fixed order and shows a MyDialog for the first problem it finds.
 * If all checks pass, it posts the form with the stored cookies and disables the button. handle
 * turns the button back on, and alertMsg shows the server's message, closing the activity only
 * when tender_status is "1".
 */
package com.zenrovel.trhsfund;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrovel.trhsfund.MyView.MyDialog;
import com.zenrovel.trhsfund.unitil.HttpRequestThread;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Tender extends AppCompatActivity {
    private TextView tv_tender;
    private EditText et_dxbpwd,et_account,et_tenderpwd;//用户输入的
    private String lowest;
    private String most;
    private String isdxb;
    /**
     * The expected directed-item password, taken from the extras and compared on the device with
     * the user's entry.
     */
    private String pwd;//标的密码
    /**
     *选择项目传过来的
     */
    private String zhaibao_id;
    private String zsb;
    private class MyTender implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            HashMap<String, String> hashMap = new HashMap<String, String>();
            SharedPreferences sharedPreferences=getSharedPreferences("user",MODE_PRIVATE);
            String user_id=sharedPreferences.getString("userId","");
            /**
             * 输入信息
             */
            String money = et_account.getText().toString().trim();
            String password=et_tenderpwd.getText().toString().trim();
            String dxbpwd = et_dxbpwd.getText().toString().trim();
            if (TextUtils.isEmpty(money)){
                final MyDialog dialog=new MyDialog(Tender.this);
                dialog.setTitle("输入错误");
                dialog.setMessage("请输入投资金额");
                dialog.setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }else if (TextUtils.isEmpty(password)){
                final MyDialog dialog=new MyDialog(Tender.this);
                dialog.setTitle("输入错误");
                dialog.setMessage("请输入交易密码");
                dialog.setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }else if (isdxb.equals("1") && (TextUtils.isEmpty(dxbpwd) || !dxbpwd.equals(pwd))){
                //true  --> 1
                if (TextUtils.isEmpty(dxbpwd)){
                    final MyDialog dialog=new MyDialog(Tender.this);
                    dialog.setTitle("输入错误");
                    dialog.setMessage("请输入定向标密码");
                    dialog.setPositiveButton("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                }else if (!dxbpwd.equals(pwd)){
                    final MyDialog dialog=new MyDialog(Tender.this);
                    dialog.setTitle("输入错误");
                    dialog.setMessage("定向标密码错误");
                    dialog.setPositiveButton("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                }
            }else {
                // dxbPWD is sent even for items that are not directed, in which case it may be
                // empty.
                hashMap.put("id",zhaibao_id);
                hashMap.put("user_id",user_id);
                hashMap.put("money",money);
                hashMap.put("dxbPWD",dxbpwd);
                hashMap.put("paypassword",password);
                String cookies=sharedPreferences.getString("cookies","");
                String path="http://api-host.example/port2/tender.php";
                CookieManager cookieManager=CookieManager.getInstance();
                // The cookies are set on the host root, so they also apply to the tender path
                // under it.
                cookieManager.setCookie("http://api-host.example",cookies);
                HttpRequestThread tender=new HttpRequestThread(handle,cookieManager,path);
                // The button stays disabled until handle receives any message, which blocks a
                // second submit while the first is pending.
                tv_tender.setEnabled(false);
                tender.post(path, hashMap);
            }
        }
    }

    private Handler handle = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // This runs before the switch, so the button comes back on for every message, errors
            // included.
            tv_tender.setEnabled(true);
            switch (msg.what){
                case  1:
                    final String data=msg.getData().getString("data");
                    alertMsg(data);
                    break;
                case 2:
                    Toast.makeText(
                            Tender.this ,
                            "出错了",
                            Toast.LENGTH_LONG
                                  ).show();
                    break;
                default:
            }
        }
    };

    /**
     * When tender_status is "1", confirming finishes the activity. Any other status only dismisses
     * the dialog so the user can try again. A reply without "tender_status" or "msg" throws and is
     * only printed, so no dialog appears.
     */
    private void alertMsg(String data){
        try {
            final JSONObject jsb=new JSONObject(data);
            if (jsb.getString("tender_status").equals("1")){
                final MyDialog dialog=new MyDialog(Tender.this);
                dialog.setTitle("投标提示");
                dialog.setMessage(jsb.getString("msg"));
                dialog.setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }else {
                final MyDialog dialog=new MyDialog(Tender.this);
                dialog.setTitle("投标提示");
                dialog.setMessage(jsb.getString("msg"));
                dialog.setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tender);
        Bundle bundle=getIntent().getExtras();
        zhaibao_id =bundle.getString("zhaibao_id");
        zsb=bundle.getString("zhaibao_zsb");
        isdxb=bundle.getString("zhaibao_isdxb");
        pwd=bundle.getString("zhaibao_pwd");
        lowest=bundle.getString("zhaibao_lowest");
        most=bundle.getString("zhaibao_most");
        et_dxbpwd=(EditText)findViewById(R.id.dxb_pwd);
        et_account=(EditText)findViewById(R.id.account);
        et_tenderpwd=(EditText)findViewById(R.id.tender_pwd);
        tv_tender=(TextView)findViewById(R.id.tender_yes);
        TextView tv_back=(TextView)findViewById(R.id.btn_back);
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (isdxb.equals("1")){
            et_dxbpwd.setVisibility(View.VISIBLE);
        }else {
            et_dxbpwd.setVisibility(View.GONE);
        }

        // All form checks and the request happen in MyTender when the user taps this view.
        tv_tender.setOnClickListener(new MyTender());
    }
}
