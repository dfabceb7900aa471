/*
 * Lets the user set a payment password. The submit listener checks that both fields are non-empty
 * after trimming and that they match, then Submit sends the new password with the session cookie
 * from MyConfig. A Handler on the main thread parses the reply. A "set_status" of "1" shows a
 * confirmation dialog whose button closes the screen, any other value shows the server's "msg",
 * and a reply that cannot be parsed shows a failure toast.
 */
package com.zenrovel.trhsfund.Account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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

public class SetPayPwd extends AppCompatActivity {
    private String user_id;
    private EditText et_new_pwd,et_again_pwd;
    private Button bt_submit;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_pay_pwd);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The activity requires extras with "user_id", which is placed in the request URL.
        user_id = bundle.getString("user_id");
        et_new_pwd= (EditText) findViewById(R.id.set_new_pay);
        et_again_pwd= (EditText) findViewById(R.id.set_again_pay);

        bt_submit= (Button) findViewById(R.id.set_submit);
        bt_submit.setOnClickListener(new MyPaySet());//提交按钮点击事件
        TextView tv_back= (TextView) findViewById(R.id.btn_back);
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    /*
     * 功能 提交设置支付密码
     *String new_pay 支付密码
     */
    private void Submit(final String new_pay) {
        // Uri.encode percent-encodes the password so characters such as & or = cannot split the
        // query string.
        String path="http://app-server.example/port2/resetPayPassword.php?user_id="+user_id+"&newpaypassword="+Uri.encode(new_pay);
        Handler handle=new Handler()
        {
            public void handleMessage(Message msg) {
                // Only what 1 is handled here; any other message code is ignored without feedback.
                switch(msg.what){
                    case 1:
                        Bundle data=msg.getData();
                        String val=data.getString("data");
                        try {
                            JSONObject jsb=new JSONObject(val);
                            if(jsb.getString("set_status").equals("1")){
                                //AlertDialog
                                AlertDialog.Builder dialog=new AlertDialog.Builder(SetPayPwd.this);
                                dialog.setMessage("您设置的交易密码为"+new_pay+",请牢记！");
                                dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // finish runs only after the user presses the button, so
                                        // the screen stays open while the dialog is up.
                                        finish();
                                    }
                                });
                                dialog.create();
                                dialog.show();
                            }else{
                                Toast.makeText(SetPayPwd.this, jsb.getString("msg"),Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(SetPayPwd.this, "获取数据失败",Toast.LENGTH_LONG).show();
                        }
                        break;
                }
            }

        };
        HttpRequestThread httpRequestThread = new HttpRequestThread(handle, MyConfig.MyCookie(), path);
        httpRequestThread.post(path,null);
    }

    /*
	 * 功能：设置支付密码
	 */
    private class MyPaySet implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // Both inputs are trimmed, so surrounding spaces are dropped from the password and a
            // field of only spaces counts as empty. The checks run in order, and only the first
            // failure's toast is shown.
            String new_pay=et_new_pwd.getText().toString().trim();
            String again_pay=et_again_pwd.getText().toString().trim();
            if(TextUtils.isEmpty(new_pay)){
                Toast.makeText(SetPayPwd.this, "请输入交易密码",Toast.LENGTH_LONG).show();
            }else if(TextUtils.isEmpty(again_pay)){
                Toast.makeText(SetPayPwd.this, "请在输入一次交易密码",Toast.LENGTH_LONG).show();
            }else if(!new_pay.equals(again_pay)){
                Toast.makeText(SetPayPwd.this, "交易密码不一致,请重新输入",Toast.LENGTH_LONG).show();
            }else{
                //添加支付设置提交数据操作

                Submit(new_pay);

            }
        }

    }

}
