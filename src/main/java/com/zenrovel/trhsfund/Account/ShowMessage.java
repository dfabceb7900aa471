/*
 * Displays one message passed in the launching intent and calls the message endpoint with its
 * msg_id twice. A type=2 request is sent as soon as the screen opens, and a type=1 request is sent
 * when the user confirms the delete dialog. The delete reply finishes the screen with result code
 * 1 whether or not "login_status" is "1", so the caller can refresh its list. Only the success
 * case also shows a toast.
 */
package com.zenrovel.trhsfund.Account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrovel.trhsfund.MyConfig;
import com.zenrovel.trhsfund.R;
import com.zenrovel.trhsfund.unitil.HttpRequestThread;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowMessage extends AppCompatActivity {
    private TextView tv_content, tv_del;
    private String msg_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_message);
        Intent intent = getIntent();
        // getStringExtra returns null when an extra is absent, and string concatenation would then
        // put the text "null" into the view and the URL.
        String content = intent.getStringExtra("content");
        msg_id = intent.getStringExtra("msg_id");
        tv_content = (TextView) findViewById(R.id.Message_content);
        // The four leading spaces indent the first line of the message text.
        tv_content.setText("    " + content);
        //更新消息状态
        UpdateStatus();
        tv_del = (TextView) findViewById(R.id.message_delete);
        tv_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(ShowMessage.this);
                dialog.setMessage("是否删除此消息吗？");
                dialog.setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is cancelled right after the request starts; the reply
                        // arrives later through the handler in delMsg.
                        delMsg();
                        dialog.cancel();
                    }
                });
                dialog.setNegativeButton("否", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                dialog.create();
                dialog.show();
            }
        });
        TextView tv_back = (TextView) findViewById(R.id.btn_back);
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /*
     * 删除消息请求
     */
    private void delMsg() {
        String path = "http://app-server.example/port2/setMessage.php?type=1&id=" + msg_id;
        Handler handle = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        Bundle data = msg.getData();
                        String val = data.getString("data");

                        try {
                            JSONObject jsb = new JSONObject(val);
                            // Both branches set result 1 and finish. Only a reply that fails to
                            // parse keeps the screen open, with a toast.
                            if (jsb.getString("login_status").equals("1")) {
                                setResult(1);
                                finish();
                                Toast.makeText(ShowMessage.this, "删除成功", Toast.LENGTH_LONG).show();
                            } else {
                                //退出
                                setResult(1);
                                finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(ShowMessage.this, "获取数据失败", Toast.LENGTH_LONG).show();
                        }
                        break;
                }
            }

        };
        HttpRequestThread del = new HttpRequestThread(handle, MyConfig.MyCookie(), path);
        del.post(path, null);
    }

    /**
     * The handler discards every message, so nothing on this screen depends on the outcome of the
     * status request.
     */
    private void UpdateStatus() {
        String path = "http://app-server.example/port2/setMessage.php?type=2&id=" + msg_id;
        Handler handle = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    default:
                        break;
                }
            }

        };
        HttpRequestThread set = new HttpRequestThread(handle, MyConfig.MyCookie(), path);
        set.post(path, null);
    }

}
