/*
 * Shows a user's withdrawal history with pull-to-refresh, load-more on scroll and cancelling of
 * pending withdrawals. onCreate reads the user id from the intent and the saved cookies, then
 * InitData fetches the first page and rebuilds the adapter over cashLogDataList. Once a first page
 * is shown, the scroll listener queues a message to MyScrollHandler when the list rests at its
 * end, and GetMoreCash appends the next page to the same list. Cancelling asks for confirmation,
 * posts the request and reloads from page one on success. Each reply arrives on a main-thread
 * Handler: message 1 carries the body, and message 2 is handled as a timeout.
 */
package com.zenrovel.trhsfund.Account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrovel.trhsfund.DataGet.CashLogData;
import com.zenrovel.trhsfund.R;
import com.zenrovel.trhsfund.unitil.HttpRequestThread;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CashLog extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener{
    LinearLayout ly_cash_fresh, ly_cash_more;
    SwipeRefreshLayout cash_swp;
    ListView cashView;
    /**
     * Backing list for MyCashAdapter. InitData clears and refills it and GetMoreCash appends to
     * it, so both paths share this one list.
     */
    List<CashLogData> cashLogDataList = new ArrayList<>();
    private CookieManager cookieManager;
    private SimpleDateFormat dateFormat;
    TextView tv_fresh_time;
    private String user_id;
    /**
     * Set by MyCashScroll.onScroll on every scroll: cashLastItem is the index just past the last
     * visible row and cashCount is the total row count. When the two are equal, the final row is
     * on screen.
     */
    private int cashFirstItem, cashLastItem, cashCount;
    /**
     * Page number for the next GetMoreCash request. InitData resets it to 1, and the scroll
     * listener raises it before each load-more request runs.
     */
    private int cashPage = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cash_log);
        // getExtras() must be non-null here, so whoever starts this activity has to pass user_id
        // or this line throws.
        user_id = getIntent().getExtras().getString("user_id");
        ly_cash_fresh = (LinearLayout) findViewById(R.id.cash_log_fresh);
        tv_fresh_time = (TextView) findViewById(R.id.cash_log_fresh_time);
        ly_cash_more = (LinearLayout) findViewById(R.id.cash_log_more);
        // Footer stays hidden until a load-more request is in flight.
        ly_cash_more.setVisibility(View.GONE);
        cashView = (ListView) findViewById(R.id.cash_log_list);
        cash_swp = (SwipeRefreshLayout) findViewById(R.id.cash_swp_fresh);;
        cash_swp.setSize(SwipeRefreshLayout.LARGE);
        cash_swp.setOnRefreshListener(this);
        cash_swp.setColorScheme(android.R.color.holo_blue_light,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // Cookies saved under the "user" preferences are copied into the shared CookieManager for
        // the API host, and the requests below are given cookieManager. A missing entry yields an
        // empty string.
        SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
        final String cookies = sp.getString("cookies", "");
        cookieManager = CookieManager.getInstance();
        cookieManager.setCookie("http://fundapp.example", cookies);
        TextView tv_back = (TextView) findViewById(R.id.btn_back);
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        InitData();
    }

    /**
     * Loads the first page, with no page parameter, and replaces the whole list. It is used for
     * the first display, for pull-to-refresh and after a successful cancel. The refresh banner
     * shows the start time until a reply or a timeout hides it and stops the swipe spinner.
     */
    private void InitData(){
        cashPage = 1;
        String path;
        path = "http://fundapp.example/port2/getCashList.php?user_id="+user_id;
        // Created on the main thread, so handleMessage runs there and may update views directly.
        Handler handle = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    case 1:
                        String data = msg.getData().getString("data");
                        ly_cash_fresh.setVisibility(View.GONE);
                        cash_swp.setRefreshing(false);
                        try {
                            JSONArray jsonArray = new JSONArray(data);
                            // Cleared only after the body has parsed as an array, so a reply that
                            // is not an array keeps the previous rows.
                            cashLogDataList.clear();
                            for (int i=0;i<jsonArray.length();i++){
                                JSONObject jsb = jsonArray.getJSONObject(i);
                                String id = jsb.getString("id");
                                String user_id = jsb.getString("user_id");
                                String status = jsb.getString("status");
                                String bankname = jsb.getString("bankname");
                                String card = jsb.getString("account");
                                String money = jsb.getString("credited");
                                String addtime = jsb.getString("addtime");
                                CashLogData cash = new CashLogData(id, user_id, status, bankname, card, money, addtime);
                                cashLogDataList.add(cash);
                            }
                            // A fresh adapter resets the list's scroll position. This call also
                            // attaches the scroll listener, so load-more can only start after a
                            // first successful load.
                            setListView();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        ly_cash_fresh.setVisibility(View.GONE);
                        cash_swp.setRefreshing(false);
                        Toast.makeText(CashLog.this, "网络连接超时", Toast.LENGTH_LONG).show();
                        break;
                }
            }
        };
        // Records when this refresh started, shown in the banner beside the refresh indicator.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = dateFormat.format(new Date());
        tv_fresh_time.setText(time);
        ly_cash_fresh.setVisibility(View.VISIBLE);
        HttpRequestThread cash = new HttpRequestThread(handle, cookieManager, path);
        cash.post(path, null);
    }

    private void setListView(){
        cashView.setAdapter(new MyCashAdapter());
        cashView.setOnScrollListener(new MyCashScroll());
    }

    /**
     * Reads cashLogDataList directly. getCount follows the list size, so rows added through
     * addItem appear once notifyDataSetChanged is called.
     */
    private class MyCashAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return cashLogDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CashLogData log = cashLogDataList.get(position);
            // A new row view is inflated on every call, so a text colour set for one status never
            // carries over to another row.
            View view = View.inflate(CashLog.this, R.layout.cash_log_list_item, null);
            TextView log_bank = view.findViewById(R.id.cash_log_bank);
            TextView log_card = view.findViewById(R.id.cash_log_card);
            TextView log_addtime = view.findViewById(R.id.cash_log_addtime);
            TextView log_money = view.findViewById(R.id.cash_log_money);
            TextView log_status = view.findViewById(R.id.cash_log_status);
            TextView log_cancel = view.findViewById(R.id.cash_log_cancel);
            // Status codes 0 to 3 map to pending, succeeded, failed and cancelled. Only pending
            // (0) shows the cancel control, bound to this entry's id and user id. Any other value
            // keeps the label, colour and cancel visibility from the layout.
            switch (log.getStatus()){
                case "0":
                    log_status.setText("提现待审");
                    log_cancel.setVisibility(View.VISIBLE);
                    log_cancel.setOnClickListener(new MyCashCancel(log.getId(), log.getUser_id()));
                    break;
                case "1":
                    log_status.setText("提现成功");
                    log_money.setTextColor(Color.GREEN);
                    log_cancel.setVisibility(View.GONE);
                    break;
                case "2":
                    log_status.setText("提现失败");
                    log_money.setTextColor(getResources().getColor(R.color.colorPrimary));
                    log_cancel.setVisibility(View.GONE);
                    break;
                case "3":
                    log_status.setText("提现取消");
                    log_money.setTextColor(getResources().getColor(R.color.colorPrimary));
                    log_cancel.setVisibility(View.GONE);
                    break;
            }

            log_bank.setText(log.getBankname());
            log_card.setText("帐号:"+log.getAccount());
            // Amounts get a leading minus sign; for example, a credited value of "100" is shown as
            // "-100".
            log_money.setText("-" + log.getMoney());
            log_addtime.setText(log.getAddtime());
            return view;
        }

        public void addItem(CashLogData cash){
            cashLogDataList.add(cash);
        }
    }
    /**
     * Holds one pending entry's id and user id, so the dialog's positive button cancels exactly
     * that entry.
     */
    private class MyCashCancel implements View.OnClickListener{
        String id, user_id;
        public MyCashCancel(String id, String user_id){
            this.id = id;
            this.user_id = user_id;
        }
        @Override
        public void onClick(View v) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(CashLog.this);
            dialog.setMessage("是否取消提现？");
            dialog.setPositiveButton("是", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CashCancel(id, user_id);
                }
            });
            dialog.setNegativeButton("否", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.create();
            dialog.show();
        }

    }

    @Override
    public void onRefresh() {
        InitData();
    }

    /**
     * Posts the cancel for one entry. A reply whose cash_status is "1" counts as success and calls
     * InitData, which returns to page one. Any other value shows a failure toast and does not
     * reload.
     */
    private void CashCancel(String id, String user_id){
        String path;
        path = "http://fundapp.example/port2/cashCancel.php?user_id="+user_id+"&id="+id;
        Handler cancelHandle = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    case 1:
                        String data = msg.getData().getString("data");
                        try {
                            JSONObject jsb = new JSONObject(data);
                            String cash_status = jsb.getString("cash_status");
                            if(cash_status.equals("1")){
                                Toast.makeText(CashLog.this, "提现取消成功", Toast.LENGTH_LONG).show();
                                InitData();
                            }
                            else {
                                Toast.makeText(CashLog.this, "取消失败", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        Toast.makeText(CashLog.this, "网络连接超时", Toast.LENGTH_LONG).show();
                        break;
                }
            }
        };
        HttpRequestThread cancel = new HttpRequestThread(cancelHandle, cookieManager, path);
        cancel.post(path, null);
    }

    /**
     * Requests page cashPage and appends its rows to the current adapter. The cast of getAdapter
     * holds because this method is reached only through the scroll listener, and setListView
     * attaches that listener together with a MyCashAdapter.
     */
    private void GetMoreCash(){
        String path = "http://fundapp.example/port2/getCashList.php?user_id="+user_id+"&page="+cashPage;
        Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    case 1:
                        String data = msg.getData().getString("data");
                        ly_cash_more.setVisibility(View.GONE);
                        try {
                            JSONArray jsonArray = new JSONArray(data);
                            if(jsonArray.length()<1){
                                Toast.makeText(CashLog.this, "无更多数据", Toast.LENGTH_LONG).show();
                                // This break exits the switch, so an empty page skips the append
                                // and the notify and leaves the list unchanged.
                                break;
                            }
                            MyCashAdapter adapter = (MyCashAdapter) cashView.getAdapter();
                            for (int i=0;i<jsonArray.length();i++){
                                JSONObject jsb = jsonArray.getJSONObject(i);
                                String id = jsb.getString("id");
                                String user_id = jsb.getString("user_id");
                                String status = jsb.getString("status");
                                String bankname = jsb.getString("bankname");
                                String card = jsb.getString("account");
                                String money = jsb.getString("credited");
                                String addtime = jsb.getString("addtime");
                                CashLogData cash = new CashLogData(id, user_id, status, bankname, card, money, addtime);
                                adapter.addItem(cash);
                            }
                            // Makes the ListView re-read getCount and draw the appended rows.
                            adapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        Toast.makeText(CashLog.this, "网络连接超时", Toast.LENGTH_LONG).show();
                        break;
                }
            }
        };
        // Shows the load-more footer until a reply arrives.
        ly_cash_more.setVisibility(View.VISIBLE);
        HttpRequestThread more = new HttpRequestThread(handler, cookieManager, path);
        more.post(path, null);
    }

    // Loads the next page once the list comes to rest at its last item
    private class MyCashScroll implements AbsListView.OnScrollListener{

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Example: with first visible row 10 and 5 visible rows, cashLastItem is 15. If the
            // total is also 15, the last row is on screen, and once scrolling stops a load is
            // queued.
            if((cashLastItem == cashCount) && (scrollState == SCROLL_STATE_IDLE)){
                MyScrollHandler.sendEmptyMessage(2);
                // Raised after the message is queued but before it runs on this same thread, so
                // GetMoreCash already sees the new value. After a first load, the first trigger
                // therefore requests page 2.
                cashPage++;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            cashFirstItem = firstVisibleItem;
            cashLastItem = firstVisibleItem + visibleItemCount;
            cashCount = totalItemCount;
        }
    }

    /**
     * Moves GetMoreCash out of the scroll callback through the main looper. Only message 2 is
     * acted on.
     */
    private Handler MyScrollHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 2:
                    GetMoreCash();
                    break;
            }
        }
    };
}
