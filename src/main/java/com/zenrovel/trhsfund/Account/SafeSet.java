/*
 * Shows the user's account security page. On creation it copies the saved login cookie into the
 * shared CookieManager, then asks the server for the user's profile and fills in the real-name,
 * phone and payment-password rows from the reply. The reply comes back through a Handler on the
 * main thread, so DataSet can update views directly. Each check that passes adds one to a 0-to-3
 * score, which picks the label and colour of the security level. Each row opens its own editing
 * screen, and coming back from one with result code 1 repeats the request.
 */
package com.zenrovel.trhsfund.Account;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrovel.trhsfund.R;
import com.zenrovel.trhsfund.unitil.HttpRequestThread;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SafeSet extends AppCompatActivity {
    private String user_id;
    private TextView tv_realname, tv_phone, tv_paypwd, tv_safe_type;
    private String phoneNum;
    private ImageView ig_realname, ig_phone, ig_paypwd;
    private int safe_style;//安全等级
    private String real_status_type, phone_status_type, paypwd_status_type;//认证状态，绑定状态，设置状态，0未认证/绑定/设置  1 已认证绑定设置
    private CookieManager cookieManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safe_set);
        //获取uid
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The activity must be started with extras that hold "user_id", because getExtras returns
        // null otherwise. The id goes into the request URL and is passed on to every child screen.
        user_id = bundle.getString("user_id");
        //初始化控件
        tv_realname = (TextView) findViewById(R.id.real_status);
        tv_phone = (TextView) findViewById(R.id.phone_status);
        tv_paypwd = (TextView) findViewById(R.id.paypwd_status);
        tv_safe_type = (TextView) findViewById(R.id.safe_type);
        //初始化图片
        ig_realname = (ImageView) findViewById(R.id.realstatus_img);
        ig_phone = (ImageView) findViewById(R.id.phonestatus_img);
        ig_paypwd = (ImageView) findViewById(R.id.paypwdstatus_img);


        //读取Cookie设置全局Cookie
        SharedPreferences share = getSharedPreferences("user", Context.MODE_PRIVATE);
        String str_Cookie = share.getString("cookies", "");
        cookieManager = CookieManager.getInstance();
        // The cookie string saved under "cookies" is copied into the process-wide CookieManager
        // for the server host before GetUserInfo runs, because that request is handed this manager
        // to send the login session.
        cookieManager.setCookie("http://app-server.example", str_Cookie);

        TextView tv_back = (TextView) findViewById(R.id.btn_back);
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        GetUserInfo();
    }

    /*
     *
     * 调用接口获取用户信息
     */
    private void GetUserInfo() {
        String path = "http://app-server.example/port2/getUserinfo.php?user_id=" + user_id;
        // The Handler is created on the main thread without an explicit Looper, so handleMessage
        // runs on the UI thread and may touch views. Message what 1 carries the response body
        // under "data", and what 2 only shows a timeout toast.
        Handler handle = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        Bundle data = msg.getData();
                        String val = data.getString("data");
                        DataSet(val);
                        break;
                    case 2:
                        Toast.makeText(SafeSet.this, "网络连接超时", Toast.LENGTH_LONG).show();
                        break;
                }
            }
        };
        HttpRequestThread httpRequestThread = new HttpRequestThread(handle, cookieManager, path);
        httpRequestThread.post(path, null);
    }

    /**
     * 填充数据
     */
    private void DataSet(String data) {
        // The score is reset on each call because the page reloads after a child screen returns;
        // without the reset it would keep growing.
        safe_style = 0;
        try {
            // All six keys are read before any view changes. A reply missing any of them jumps to
            // the catch block with the failure toast and leaves the views as they were.
            JSONObject jsb = new JSONObject(data);
            String realstatus = jsb.getString("real_status");
            String phonestatus = jsb.getString("phone_status");
            String pwdstatus = jsb.getString("paypassword");
            jsb.getString("realname");
            String card_id = jsb.getString("card_id");
            String phone = jsb.getString("phone");
            if (realstatus.equals("1")) {
                //说明已认证
                real_status_type = "1";
                safe_style++;
                if (TextUtils.isEmpty(card_id)) {
                    tv_realname.setText("无身份证号");
                } else {
                    // The ID is masked by keeping the first three characters and everything from
                    // index 14. For example, an 18-character value ABCDEFGHIJKLMNOPQR becomes
                    // ABC*********OPQR.
                    String s1 = card_id.substring(0, 3);
                    String s2 = "*********";
                    String s3 = card_id.substring(14);
                    tv_realname.setText(s1 + s2 + s3);

                    //隐藏菊花
                    tv_realname.setTextSize(18);
                    // A disabled view does not fire the click listener attached below, so a
                    // verified real-name row no longer opens RealStatus.
                    tv_realname.setEnabled(false);
                    ig_realname.setVisibility(View.GONE);

                }
            } else {
                //未认证
                real_status_type = "0";
            }
            //绑定手机号码
            if (phonestatus.equals("1")) {
                //绑定手机号
                safe_style++;
                phone_status_type = "1";


            } else {
                phone_status_type = "0";
            }
            //支付密码
            if (!pwdstatus.equals("null")) {
                //非null值说明已经设置
                paypwd_status_type = "1";
                safe_style++;
            } else {
                paypwd_status_type = "0";
            }
            //安全等级
            switch (safe_style) {
                case 0:
                    tv_safe_type.setText("危险");
                    tv_safe_type.setTextColor(Color.RED);
                    break;
                case 1:
                    tv_safe_type.setText("低");
                    tv_safe_type.setTextColor(Color.RED);
                    break;
                case 2:
                    tv_safe_type.setText("中");
                    tv_safe_type.setTextColor(Color.YELLOW);
                    break;
                case 3:
                    tv_safe_type.setText("高");
                    tv_safe_type.setTextColor(Color.GREEN);
                    break;
            }
            //手机号码处理
            if (phonestatus.equals("1")) {
                if (TextUtils.isEmpty(phone)) {
                    tv_phone.setText("无手机号");
                } else {
                    // An 11-character number keeps indexes 0-2 and 7-10, so abcdefghijk becomes
                    // abc****hijk.
                    String s1 = phone.substring(0, 3);
                    String s2 = "****";
                    String s3 = phone.substring(7);
                    tv_phone.setText(s1 + s2 + s3 + "(点击修改)");
                    //隐藏菊花
                    tv_phone.setTextSize(18);
                    ig_phone.setVisibility(View.GONE);
                    // This is the only place phoneNum is set, so child screens receive null for
                    // "phone" until a bound phone has been shown.
                    phoneNum = phone;
                    safe_style++;
                }
            }
            //支付密码处理
            if (!pwdstatus.equals("null")) {
                tv_paypwd.setText("已设置(点击修改)");
                //隐藏菊花
                ig_paypwd.setVisibility(View.GONE);
            }
            //设置点击事件
            tv_realname.setOnClickListener(new MySafeClick(0, real_status_type));
            tv_phone.setOnClickListener(new MySafeClick(1, phone_status_type));
            tv_paypwd.setOnClickListener(new MySafeClick(2, paypwd_status_type));

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(SafeSet.this, "获取数据失败", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the editing screen for one row and passes user_id, the row's status ("0" or "1") as
     * "style", and phoneNum.
     */
    private class MySafeClick implements View.OnClickListener {
        int id;
        String style;

        public MySafeClick(int i, String type) {
            id = i;
            style = type;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("user_id", user_id);
            bundle.putString("style", style);
            bundle.putString("phone", phoneNum);
            intent.putExtras(bundle);
            switch (id) {
                case 0:
                    //实名认证
                    intent.setClass(SafeSet.this, RealStatus.class);
                    // Every row uses request code 1, so onActivityResult cannot tell which screen
                    // returned and simply reloads everything.
                    startActivityForResult(intent, 1);
                    break;
                case 1:
                    //绑定手机号
                    intent.setClass(SafeSet.this, PhoneStatus.class);
                    startActivityForResult(intent, 1);
                    break;
                case 2:
                    //设置支付密码
                    intent.setClass(SafeSet.this, PayPwdSet.class);
                    startActivityForResult(intent, 1);
                    break;
            }

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 1 triggers a reload. A child screen that is backed out of returns
        // RESULT_CANCELED (0) and leaves the page unchanged.
        switch (resultCode) {
            case 1:
                //从下级页面返回，说明已经设置成功
                GetUserInfo();
                break;
        }
    }
}
