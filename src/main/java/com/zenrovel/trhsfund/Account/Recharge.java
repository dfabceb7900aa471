/*
 * Lets a user submit an offline top-up request. It loads the receiving bank accounts from the
 * server, shows them as single-choice radio rows, and posts the amount, remark and chosen bank id.
 * onCreate must put the saved cookies into the shared CookieManager before the bank-list request
 * starts, since both requests hand that manager to HttpRequestThread. The selection lives in two
 * fields shared by the adapter and the radio listener: checkedId, the list position of the checked
 * row, and bankid, the server id that is sent. Both response handlers treat message 1 as a JSON
 * string under "data" and message 2 as a timeout.
 */
package com.zenrovel.trhsfund.Account;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrovel.trhsfund.DataGet.RechargeBankList;
import com.zenrovel.trhsfund.R;
import com.zenrovel.trhsfund.unitil.HttpRequestThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 线下充值
 *
 */
public class Recharge extends AppCompatActivity {

    /**
     * Filled only by the bank-list response and never cleared, so each response appends to it; the
     * adapter and the radio listener index it by list position.
     */
    private List<RechargeBankList> bankLists;
    private ListView lv_bank;
    /**
     * Position of the checked row, or -1 while none is checked. Each radio button's view id is set
     * to its position, so this value is also the id used to find and uncheck the previous button.
     */
    private int checkedId = -1;
    /**
     * Server id of the chosen bank; it stays null until a row is checked, which RechargeAdd treats
     * as no bank chosen.
     */
    private String bankid;
    private EditText et_money;
    private EditText et_comment;
    private Button bt_rechargerNew;
    private String user_id;
    private CookieManager cookieManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);
        // Throws if the intent has no extras, so callers must pass "user_id".
        user_id = getIntent().getExtras().getString("user_id");
        // Cookies saved under "cookies" in the "user" preferences; an absent value gives an empty
        // string.
        String cookies = getSharedPreferences("user", Context.MODE_PRIVATE)
                .getString("cookies", "");
        cookieManager = CookieManager.getInstance();
        cookieManager.setCookie("http://pay-server.example", cookies);
        lv_bank = (ListView) findViewById(R.id.recharge_bank_list);
        // Must exist before GetBankList runs, because its response handler adds to it.
        bankLists = new ArrayList<>();
        GetBankList();
        et_money = (EditText) findViewById(R.id.rechargeNew_money);
        et_money.addTextChangedListener(new MyMoney());
        et_comment = (EditText) findViewById(R.id.rechargeNew_comment);
        bt_rechargerNew = (Button) findViewById(R.id.rechargeNew_button);
        bt_rechargerNew.setOnClickListener(new RechargeAdd());

        TextView tv_back = (TextView) findViewById(R.id.btn_back);
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    //  获取充值银行列表
    private void GetBankList() {
        String path = "http://pay-server.example/port2/getOffLineBank.php";
        // Created on the main thread, so handleMessage runs there and may touch views directly.
        Handler handle = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        String data = msg.getData().getString("data");
                        Log.i("data", data);
                        try {
                            JSONArray jsonArray = new JSONArray(data);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsb = jsonArray.getJSONObject(i);
                                String id = jsb.getString("id");
                                String name = jsb.getString("name");
                                String bank = jsb.getString("bank");
                                String account = jsb.getString("account");
                                String username = jsb.getString("bank_username");
                                RechargeBankList banks = new RechargeBankList(id, name, bank, account, username);
                                bankLists.add(banks);
                            }
                            // The adapter is attached only after the whole array parses. A
                            // JSONException on any entry leaves the list without an adapter,
                            // though entries parsed before it stay in bankLists.
                            setRadioView();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;

                    case 2:
                        Toast.makeText(Recharge.this, "网络连接超时", Toast.LENGTH_LONG).show();
                        break;
                }
            }
        };

        HttpRequestThread httpRequestThread = new HttpRequestThread(handle, cookieManager, path);
        // A null body is passed; the request relies on the cookies set in onCreate.
        httpRequestThread.post(path, null);

    }

    //    添加ListView
    private void setRadioView() {
        lv_bank.setAdapter(new MyRadio());
    }

    /*实现radiobutton的适配器*/
    private class MyRadio extends BaseAdapter {
        @Override
        public int getCount() {
            return bankLists.size();
        }

        @Override
        public Object getItem(int position) {
            return bankLists.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RechargeBankList bank = bankLists.get(position);
            // A fresh row is inflated on every call and convertView is ignored, so the check state
            // must be restored from checkedId each time.
            View view = View.inflate(Recharge.this, R.layout.recharge_bank_radio_item, null);
            RadioButton radioButton = (RadioButton) view.findViewById(R.id.radioButton);
            TextView bank_name = (TextView) view.findViewById(R.id.rechargeNew_bank_name);
            TextView bank_card = (TextView) view.findViewById(R.id.rechargeNew_bank_card);
            TextView user_name = (TextView) view.findViewById(R.id.rechargeNew_user_name);
            TextView id = (TextView) view.findViewById(R.id.rechargeNew_bank_id);
//          添加不同的数据
            radioButton.setText(bank.getName());
            // The view id equals the position so that MyRadioClick can later find this button with
            // findViewById(checkedId).
            radioButton.setId(position);
            // The listener is attached before setChecked, so checking a restored row fires it
            // again; it just records the same position and bank id.
            radioButton.setOnCheckedChangeListener(new MyRadioClick(position));
            if (position == checkedId) {
                radioButton.setChecked(true);
            } else {
                radioButton.setChecked(false);
            }

            id.setText(bank.getId());
            bank_name.setText(bank.getBank());
            bank_card.setText(bank.getAccount());
            user_name.setText(bank.getUsername());
            return view;
        }
    }


    /*Radio点击事件*/
    private class MyRadioClick implements CompoundButton.OnCheckedChangeListener {
        int index;

        public MyRadioClick(int position) {
            index = position;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            RechargeBankList bank = bankLists.get(index);
            // Emulates a radio group across list rows. On check, the previously checked button,
            // found by its position id, is unchecked, and then the new position and bank id are
            // stored. Unchecking does nothing, so bankid keeps the last choice. The lookup returns
            // null when the old row is not in the view tree, hence the null check.
            if (isChecked) {
                if (checkedId != -1) {
                    RadioButton checkedButton = (RadioButton) Recharge.this.findViewById(checkedId);
                    if (checkedButton != null) {
                        checkedButton.setChecked(false);
                    }
                }
                checkedId = buttonView.getId();
                bankid = bank.getId();
            }
        }
    }

    // 限制金额最多两位小数
    private class MyMoney implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Keeps at most two digits after the first dot by deleting the character right after
            // the second decimal. For "12.345" the dot is at 2 and 6-2-1 = 3 digits follow, so
            // delete(5, 6) removes "5", giving "12.34". Editing inside afterTextChanged calls the
            // watcher again, so a paste such as "1.2345" loses one digit per pass until two
            // remain.
            String money = s.toString();
            int num = money.indexOf(".");
            if (num >= 0 && money.length() - num - 1 > 2) {
                s.delete(num + 3, num + 4);// 保留2位小数
            }

        }
    }

    // 点击充值
    private class RechargeAdd implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            String money = et_money.getText().toString().trim();
            String comment = et_comment.getText().toString().trim();

            // Checks run in a fixed order and only the first failing rule is reported: empty
            // amount, empty remark, non-positive amount, then no bank chosen.
            if (TextUtils.isEmpty(money)) {
                Toast.makeText(Recharge.this, "充值金额不能为空", Toast.LENGTH_LONG).show();
            } else if (TextUtils.isEmpty(comment)) {
                Toast.makeText(Recharge.this, "请填写充值备注", Toast.LENGTH_LONG).show();
            } else {
                float num_money;
                try {
                    num_money = Float.parseFloat(money);
                } catch (NumberFormatException e) {
                    // Text that is not a number, such as ".", is treated as zero and gets the
                    // zero-amount message.
                    num_money = 0;
                }
                if (num_money <= 0) {
                    Toast.makeText(Recharge.this, "充值金额不能为零", Toast.LENGTH_LONG).show();
                } else if (TextUtils.isEmpty(bankid)) {
                    Toast.makeText(Recharge.this, "请选择转入银行", Toast.LENGTH_LONG).show();
                } else {
                    // The trimmed text, not the parsed float, is sent, so the server receives the
                    // amount as typed.
                    sendData(money, comment);
                }
            }
        }
    }

    //    发送数据到服务器
    private void sendData(String money, String comment) {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("user_id", user_id);
        hashMap.put("money", money);
        hashMap.put("remark", comment);
        // The chosen bank's id goes out under the key "payment".
        hashMap.put("payment", bankid);

        String path = "http://pay-server.example/port2/rechargeNew.php";
        Handler handle = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Re-enabled on any reply, whether success, failure or timeout, undoing the
                // disable done just before the request.
                bt_rechargerNew.setEnabled(true);
                switch (msg.what) {
                    case 1:
                        String data = msg.getData().getString("data");
                        try {
                            JSONObject jsb = new JSONObject(data);
                            String status = jsb.getString("status");
                            // Only status "1" counts as accepted and closes the screen; any other
                            // status keeps the form so the user can resubmit.
                            if (status.equals("1")) {
                                Toast.makeText(Recharge.this, "提交充值成功,请等待审核", Toast.LENGTH_LONG).show();
                                finish();
                            } else {
                                Toast.makeText(Recharge.this, "提交充值失败,请重新提交", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        Toast.makeText(Recharge.this, "网络连接超时", Toast.LENGTH_LONG).show();
                        break;
                }


            }
        };
        HttpRequestThread recharge = new HttpRequestThread(handle, cookieManager, path);
        // Disabled before posting so repeated taps cannot send duplicate requests while one is
        // pending.
        bt_rechargerNew.setEnabled(false);
        recharge.post(path, hashMap);
    }
}
