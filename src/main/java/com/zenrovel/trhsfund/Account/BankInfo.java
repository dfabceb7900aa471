/*
 * Displays the user's bound bank card and opens BankUpdate to add or edit it. onCreate copies the
 * saved cookies into the CookieManager and calls GetBankInfo. When the response code is "0", its
 * handler fills the text views and caches the card's id, name, account and branch; any other code
 * brings up a dialog offering to bind a card. The edit button passes the cached fields to
 * BankUpdate, and a result code of 1 from that screen runs GetBankInfo again.
 */
package com.zenrovel.trhsfund.Account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrovel.trhsfund.R;
import com.zenrovel.trhsfund.unitil.HttpRequestThread;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BankInfo extends AppCompatActivity {
    private String user_id;
    private TextView tv_realname;
    private TextView tv_bank;
    private TextView tv_city;
    private TextView tv_number;
    private TextView tv_branch;
    private TextView tv_update;
    /**
     * Cached from the last successful response so MyClick can pass them to BankUpdate; they stay
     * null until that response arrives.
     */
    private String bank_realname;
    private String bank_id;
    private String bank_num;
    private String bank_branch;
    private CookieManager cookieManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_info);
        // Expects the launching intent to carry extras with this key.
        user_id=getIntent().getExtras().getString("user_id");
        SharedPreferences preferences=getSharedPreferences("user",MODE_PRIVATE);
        String cookies=preferences.getString("cookies","");
        cookieManager=CookieManager.getInstance();
        // Makes the saved login cookies available to the request through the CookieManager passed
        // to HttpRequestThread.
        cookieManager.setCookie("http://fund-portal.example",cookies);
        tv_realname=(TextView)findViewById(R.id.bankinfo_realname);
        tv_bank=(TextView)findViewById(R.id.bankinfo_name);
        tv_number=(TextView)findViewById(R.id.bankinfo_number);
        tv_branch=(TextView)findViewById(R.id.bankinfo_branch);
        tv_city=(TextView)findViewById(R.id.bankinfo_city);
        tv_update=(TextView)findViewById(R.id.bank_update);
        tv_update.setOnClickListener(new MyClick());
        //返回键
        TextView tv_back=(TextView)findViewById(R.id.btn_back);
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        GetBankInfo();
    }
    private void GetBankInfo(){
        String path = "http://fund-portal.example/port2/getUserBank.php?user_id=" + user_id;
        // what 1 carries the response body under "data"; what 2 only shows a timeout toast and
        // leaves the views empty.
        Handler handle=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 1:
                        String data=msg.getData().getString("data");
                        try {
                            JSONObject jsb=new JSONObject(data);
                            // Code "0" means a card is bound and its details are under "msg"; any
                            // other code is handled as no card.
                            if (jsb.getString("code").equals("0")){
                                JSONObject jsbs=jsb.getJSONObject("msg");
                                bank_realname=jsbs.getString("realname");
                                bank_id=jsbs.getString("id");
                                bank_branch=jsbs.getString("branch");
                                bank_num=jsbs.getString("account");
                                tv_realname.setText(bank_realname);
                                tv_bank.setText(jsbs.getString("bankname"));
                                tv_number.setText(bank_num);
                                tv_branch.setText(bank_branch);
                                // The three region names are joined with no separator, so "A", "B"
                                // and "C" show as "ABC".
                                tv_city.setText(jsbs.getString("province_name")+jsbs.getString("city_name")+jsbs.getString("area_name"));
                            }else {
                                AlertDialog.Builder dialog=new AlertDialog.Builder(BankInfo.this);
                                dialog.setTitle("未绑定银行卡");
                                dialog.setMessage("未绑定银行卡,是否绑定");
                                // This negative button is the accept choice. It opens BankUpdate
                                // with bank_id "0000" in place of a card id, then closes this
                                // screen.
                                dialog.setNegativeButton("是", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent=new Intent();
                                        Bundle bundle=new Bundle();
                                        bundle.putString("user_id",user_id);
                                        bundle.putString("bank_id","0000");
                                        intent.putExtras(bundle);
                                        intent.setClass(BankInfo.this,BankUpdate.class);
                                        startActivityForResult(intent,1);
                                        finish();
                                    }
                                });
                                // This positive button is the decline choice and only closes the
                                // screen.
                                dialog.setPositiveButton("否", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                                dialog.create();
                                dialog.show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        Toast.makeText(BankInfo.this,"网络连接超时",Toast.LENGTH_LONG).show();
                        break;
                    default:
                        break;
                }
            }
        };
        HttpRequestThread bank=new HttpRequestThread(handle,cookieManager,path);
        bank.post(path,null);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode){
            case 1:
                GetBankInfo();
                break;
            default:
                break;
        }
    }

    /**
     * Edit button. It forwards the cached card fields, which are null if the load has not yet
     * succeeded.
     */
    private class MyClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent=new Intent();
            Bundle bundle=new Bundle();
            bundle.putString("user_id",user_id);
            bundle.putString("bank_id",bank_id);
            bundle.putString("bank_realname",bank_realname);
            bundle.putString("bank_num",bank_num);
            bundle.putString("bank_branch",bank_branch);
            intent.putExtras(bundle);
            intent.setClass(BankInfo.this,BankUpdate.class);
            startActivityForResult(intent,1);
        }
    }
}
