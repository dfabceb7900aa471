package com.zenrovel.trhsfund;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrovel.trhsfund.Account.AccountLog;
import com.zenrovel.trhsfund.Account.BankInfo;
import com.zenrovel.trhsfund.Account.Cash;
import com.zenrovel.trhsfund.Account.CashLog;
import com.zenrovel.trhsfund.Account.MessageList;
import com.zenrovel.trhsfund.Account.Recharge;
import com.zenrovel.trhsfund.Account.RechargeLog;
import com.zenrovel.trhsfund.Account.SafeSet;
import com.zenrovel.trhsfund.Account.TenderLog;
import com.zenrovel.trhsfund.unitil.HttpRequestThread;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment with the account balances and the account menu. It reads the logged-in user's id from
 * the "user" preferences file, which onCreate opens.
 */
public class account extends Fragment {
    private SharedPreferences shard;
    private LinearLayout ly_login_out;
    private LinearLayout ly_tender_log;
    private LinearLayout ly_recharge_log;
    private LinearLayout ly_account_log;
    private LinearLayout ly_bank_info;
    private LinearLayout ly_cash_log;
    private LinearLayout ly_safe_info;
    private LinearLayout ly_message_list;
    private TextView tv_total;
    private TextView tv_use_money;
    private TextView tv_collection;
    private TextView tv_recharge;
    private TextView tv_cash;
    private Typeface fontType;
    /**
     * Number of messages whose status is "0". It is recomputed from zero on every message-list
     * reply.
     */
    private int msgCount;
    private ImageView msg_count;

    @Override
    public void onResume() {
        // This handler is created on the main thread, so GetAccount also runs there. It runs on
        // every resume, so the balances are fetched again each time the fragment comes back into
        // view.
        Handler handler = new Handler(){
            @Override
            public void handleMessage(final Message msg){
                switch (msg.what){
                    case 1:
                        GetAccount();
                        break;
                }
            }
        };
        // The message is only queued, so GetAccount runs after onResume has returned, not inside
        // it.
        handler.sendEmptyMessage(1);
        super.onResume();
    }

    /**
     * Fetches the totals for the stored user id and fills the three balance fields. An empty id
     * (logged out) is still sent, as an empty query value.
     */
    private void GetAccount() {
        final String user_id = shard.getString("userId","");
        // what 1 carries the response body under "data". what 2 shows the timeout toast. Any other
        // code is ignored.
        Handler myhand = new Handler(){
            @Override
            public void handleMessage(final Message msg){
                switch (msg.what){
                    case 1:
                        Bundle b = msg.getData();
                        String data = b.getString("data");
                        // A body that is not an object, or one missing a key, throws here. Fields
                        // set before the failing key keep their new text, the rest keep the old
                        // text, and GetMessage is skipped.
                        try {
                            JSONObject jsb = new JSONObject(data);
                            tv_total.setText(jsb.getString("total"));
                            tv_use_money.setText(jsb.getString("use_money"));
                            tv_collection.setText(jsb.getString("collection"));
                            // The message badge refreshes only after all three balance fields were
                            // set.
                            GetMessage(user_id);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        Toast.makeText(getContext(),"网络连接超时",Toast.LENGTH_LONG).show();
                        break;
                }
            }
        };
        String path = "http://backend.example/port2/getUserAccount.php?user_id="+user_id;
        HttpRequestThread httpRequest = new HttpRequestThread(myhand, MyConfig.MyCookie(),path);
        httpRequest.post(path,null);

    }

    public account() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
        // This must run before onCreateView. MyAccountClick reads shard in its field initializer,
        // and GetAccount reads it on resume.
        shard = getActivity().getSharedPreferences("user",Context.MODE_PRIVATE);

        String cookies = shard.getString("cookies","");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.activity_account,null);

        tv_total = (TextView) view.findViewById(R.id.total);
        tv_use_money = (TextView) view.findViewById(R.id.use_money);
        tv_collection = (TextView) view.findViewById(R.id.collection_money);
        tv_recharge = (TextView) view.findViewById(R.id.recharge);
        tv_cash = (TextView) view.findViewById(R.id.cash);
        ly_tender_log = (LinearLayout) view.findViewById(R.id.tender_log);
        ly_recharge_log = (LinearLayout) view.findViewById(R.id.recharge_log);
        ly_account_log = (LinearLayout) view.findViewById(R.id.account_log);
        ly_bank_info = (LinearLayout) view.findViewById(R.id.bank_info);
        ly_cash_log = (LinearLayout) view.findViewById(R.id.cash_log);
        ly_message_list = (LinearLayout) view.findViewById(R.id.Message_list);
        ly_safe_info = (LinearLayout) view.findViewById(R.id.safe_info);
        ly_login_out = (LinearLayout) view.findViewById(R.id.loginOut);

        msg_count = (ImageView) view.findViewById(R.id.message_count);
        // The badge stays hidden until GetMessage counts at least one message with status "0".
        msg_count.setVisibility(View.GONE);

        // These numbers are the case keys in MyAccountClick.onClick. There is no 9, and the
        // message list uses 10. A new entry needs a matching case there.
        ly_tender_log.setOnClickListener(new MyAccountClick(0));
        ly_recharge_log.setOnClickListener(new MyAccountClick(1));
        ly_account_log.setOnClickListener(new MyAccountClick(2));
        ly_bank_info.setOnClickListener(new MyAccountClick(3));
        ly_cash_log.setOnClickListener(new MyAccountClick(4));
        ly_safe_info.setOnClickListener(new MyAccountClick(5));
        ly_login_out.setOnClickListener(new MyAccountClick(6));
        tv_recharge.setOnClickListener(new MyAccountClick(7));
        tv_cash.setOnClickListener(new MyAccountClick(8));
        ly_message_list.setOnClickListener(new MyAccountClick(10));
        return view;
    }

    /**
     * Sends the logout request. The reply is not read, and the local login data is already cleared
     * before this is called.
     */
    private void LoginOut() {
        String path = "http://backend.example/port2/logout.php";
        Handler handle = new Handler(){
            @Override
            public void handleMessage(Message message){
                switch (message.what){
                    case 1:

                        break;
                }
            }
        };
        // This request uses the constructor without the cookie argument, unlike the account and
        // message requests.
        HttpRequestThread logout = new HttpRequestThread(handle);
        logout.post(path,null);
    }

    /**
     * Opens the screen picked by index. Every intent carries the stored user id under "user_id".
     */
    private class MyAccountClick implements View.OnClickListener{
        /**
         * Read once, when the listener is built in onCreateView. A login or logout after that is
         * not seen until the view is created again.
         */
        String user_id = shard.getString("userId","");
        int index = 0;
        public MyAccountClick(int i){
            index = i;
        }
        @Override
        public void onClick(final View v) {
            final Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("user_id",user_id);
            intent.putExtras(bundle);
            switch (index){
                case 0:
                    intent.setClass(v.getContext(),TenderLog.class);
                    startActivity(intent);
                    break;
                case 1:
                    intent.setClass(v.getContext(),RechargeLog.class);
                    startActivity(intent);
                    break;
                case 2:
                    intent.setClass(v.getContext(),AccountLog.class);
                    startActivity(intent);
                    break;
                case 3:
                    intent.setClass(v.getContext(),BankInfo.class);
                    startActivity(intent);
                    break;
                case 4:
                    intent.setClass(v.getContext(),CashLog.class);
                    startActivity(intent);
                    break;
                case 5:
                    intent.setClass(v.getContext(),SafeSet.class);
                    startActivity(intent);
                    break;
                case 6:
                    // The activity and the editor are captured before the dialog is shown, so the
                    // confirm button can use them later.
                    final Activity activity = getActivity();
                    final SharedPreferences shared = activity.getSharedPreferences("user",Context.MODE_PRIVATE);
                    final SharedPreferences.Editor editor = shared.edit();
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                    dialog.setMessage("确认退出当前账户？");
                    dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Login flag, user id and cookies are cleared and written
                            // synchronously with commit. This happens before the logout request
                            // and before the login screen opens.
                            editor.putBoolean("isLogin",false);
                            editor.putString("userId","");
                            editor.putString("cookies","");
                            editor.commit();
                            LoginOut();
                            // This reuses the outer intent, so the login screen still gets the old
                            // "user_id" extra.
                            intent.setClass(v.getContext(),UserLogin.class);
                            startActivityForResult(intent,1);
                            // Sets result code 0 with "checked" = 0 on the host activity, for
                            // whatever started it.
                            Bundle b = new Bundle();
                            int checkid = 0;
                            b.putInt("checked",checkid);
                            Intent intents = new Intent();
                            intents.putExtras(b);
                            activity.setResult(checkid,intents);
                        }
                    });
                    dialog.show();
                    break;
                case 7:
                    intent.setClass(v.getContext(),Recharge.class);
                    startActivity(intent);
                    break;
                case 8:
                    intent.setClass(v.getContext(),Cash.class);
                    startActivity(intent);
                    break;
                case 10:
                    intent.setClass(v.getContext(),MessageList.class);
                    startActivity(intent);
                    break;
            }
        }
    }

    /**
     * Counts the messages with status "0" and shows the badge when the count is above zero.
     * Example: statuses "0", "1", "0" give 2 and a visible badge. An empty array gives 0 and hides
     * it.
     */
    private void GetMessage(String user_id){
        String path = "http://backend.example/port2/getMessageList.php?user_id="+user_id;
        Handler handle = new Handler(){
            @Override
            public void handleMessage(Message msg){
                switch (msg.what){
                    case 1:
                        String data = msg.getData().getString("data");
                        // Reset before parsing, so a failed parse leaves the count at 0 but the
                        // badge as it was.
                        msgCount = 0;
                        try {
                            JSONArray jsonArray = new JSONArray(data);
                            for (int i=0;i<jsonArray.length();i++){
                                JSONObject jsb = jsonArray.getJSONObject(i);
                                // A missing "status" throws and ends the loop before the badge is
                                // updated.
                                if (jsb.getString("status").equals("0")){
                                    msgCount +=1;
                                }
                            }
                            if (msgCount>0){
                                msg_count.setVisibility(View.VISIBLE);
                            }else {
                                msg_count.setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        break;
                }
            }
        };
        HttpRequestThread message = new HttpRequestThread(handle,MyConfig.MyCookie(),path);
        message.post(path,null);
    }

}
