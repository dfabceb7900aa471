/*
 * Shows the user's top-up history in a list with pull-to-refresh and paging when the user scrolls
 * to the bottom. The first load and every refresh call initData, which fetches without a page
 * parameter and rebuilds the list through setData. Reaching the bottom calls getMore, which
 * fetches the current page and appends the rows through setMoreData. Refresh and load-more are
 * queued through Myhandle, and the page counter is changed right after posting, so the queued
 * request already sees the new value. The adapter reads rechargeLists directly.
 */
package com.zenrovel.trhsfund.Account;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrovel.trhsfund.DataGet.RechargeList;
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

public class RechargeLog extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout swp_recharge;
    private LinearLayout fresh_lay;
    private ListView recharge_view;
    /**
     * Shared by setData, which clears and refills it, and by the adapter, whose getCount and
     * getView read it and whose addItem appends to it.
     */
    private List<RechargeList> rechargeLists = new ArrayList<>();
    private String user_id;
    private Myadapter myadapter;
    /**
     * Index just past the last visible row, updated on every scroll.
     */
    private int lastItem;
    private int firstItem;
    /**
     * Total rows the ListView reports; set from the list size when the adapter is attached and
     * refreshed on each scroll.
     */
    private int count;
    private LinearLayout more_lay;
    /**
     * Page number for the next load-more request. It is reset to 1 on refresh and incremented once
     * per bottom hit, so the first load-more asks for page 2.
     */
    private int page = 1;
    private TextView tv_more;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_log);
        // Throws if the intent carries no extras, so callers must pass "user_id".
        user_id = getIntent().getExtras().getString("user_id");
        recharge_view = (ListView) findViewById(R.id.recharge_list);
        fresh_lay = (LinearLayout) findViewById(R.id.fresh_lay);
        // The refresh header is visible during the first load; setData or the error branch hides
        // it.
        fresh_lay.setVisibility(View.VISIBLE);
        more_lay = (LinearLayout) findViewById(R.id.more_lay);
        more_lay.setVisibility(View.GONE);
        tv_more = (TextView) findViewById(R.id.more_text);

        swp_recharge = (SwipeRefreshLayout) findViewById(R.id.recharge_swp_fresh);
        swp_recharge.setSize(SwipeRefreshLayout.LARGE);
        swp_recharge.setOnRefreshListener(this);
        swp_recharge.setColorScheme(android.R.color.holo_blue_light, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        TextView tv_back = (TextView) findViewById(R.id.btn_back);
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initData();
    }

    // 第一次获取数据
    private void initData() {
        Handler handle = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        String data = msg.getData().getString("data");
                        setData(data);
                        break;
                    case 2:
                        fresh_lay.setVisibility(View.GONE);
                        swp_recharge.setRefreshing(false);
                        Toast.makeText(RechargeLog.this, "网络连接错误", Toast.LENGTH_LONG).show();
                        break;
                }
            }
        };
        String cookies = getSharedPreferences("user", Context.MODE_PRIVATE)
                .getString("cookies", "");
        // No page parameter, so this returns the first batch, which setData uses to replace the
        // whole list.
        String Path = "http://pay-server.example/port2/getRechargeList.php?user_id=" + user_id;
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie("http://pay-server.example", cookies);
        HttpRequestThread httpRequestThread = new HttpRequestThread(handle, cookieManager, Path);
        httpRequestThread.post(Path, null);
    }

    // 设置数据源
    public void setData(String data) {
        // Clearing first makes a refresh replace the rows rather than append to them; a new
        // adapter is built on each load.
        rechargeLists.clear();
        myadapter = new Myadapter();
        try {
            JSONArray jsonArray = new JSONArray(data);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsb = jsonArray.getJSONObject(i);
                String status = jsb.getString("status");
                String money = jsb.getString("money");
                String type = jsb.getString("type");
                String addtime = jsb.getString("addtime");
                RechargeList recharge = new RechargeList(status, money, type, addtime);
                rechargeLists.add(recharge);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "获取数据失败", Toast.LENGTH_LONG).show();
        }
        // Hides the header and stops the spinner whether or not parsing worked.
        fresh_lay.setVisibility(View.GONE);
        swp_recharge.setRefreshing(false);
        setListView();
    }

    // 添加ListView
    private void setListView() {
        count = rechargeLists.size();
        recharge_view.setAdapter(myadapter);
        // A new scroll listener is attached on each load.
        recharge_view.setOnScrollListener(new MyScroll());
    }

    // ListView滚动监听
    private class MyScroll implements AbsListView.OnScrollListener{
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Fires when scrolling stops with the last row visible. Example: first visible 10 and
            // visible count 6 with total 16 give lastItem 16, which equals count, so more rows are
            // requested.
            if (lastItem == count && scrollState == SCROLL_STATE_IDLE) {
                more_lay.setVisibility(View.VISIBLE);
                tv_more.setText("加载更多...");
                Myhandle.sendEmptyMessage(2);
                // Incremented after posting, but the Handler runs getMore only after this method
                // returns, so the request uses the new page.
                page++;
            }
        }
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            lastItem = firstVisibleItem + visibleItemCount;
            firstItem = firstVisibleItem;
            count = totalItemCount;
            Log.i("lastItem",String.valueOf(lastItem));
            Log.i("firstItem",String.valueOf(firstItem));

        }
    }

    // 刷新监听
    @Override
    public void onRefresh() {
        fresh_lay.setVisibility(View.VISIBLE);
        TextView time_text = (TextView) findViewById(R.id.fresh_time);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String times = dateFormat.format(new Date());
        time_text.setText(times);
        Myhandle.sendEmptyMessage(1);
        // Reset after posting message 1 but before initData runs on a later turn of the queue.
        page = 1;
    }

    /**
     * Created with the activity on the main thread; message 1 reloads from the start and message 2
     * fetches the next page.
     */
    private Handler Myhandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    initData();
                    break;

                case 2:
                    getMore();
                    break;
            }
        }
    };

    private void getMore() {
        Handler handle = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        String data = msg.getData().getString("data");
                        setMoreData(data);
                        // Hides the footer after every parsed or empty response; on a network
                        // failure it stays visible.
                        more_lay.setVisibility(View.GONE);
                        break;

                    case 2:
                        Toast.makeText(RechargeLog.this, "网络连接失败", Toast.LENGTH_LONG).show();
                        break;

                }

            }

        };
        String cookies = getSharedPreferences("user", Context.MODE_PRIVATE)
                .getString("cookies", "");
        // The page travels in the query string, so the post below sends no body.
        String Path = "http://pay-server.example/port2/getRechargeList.php?user_id=" + user_id + "&page=" + page;
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie("http://pay-server.example", cookies);
        HttpRequestThread httpRequestThread = new HttpRequestThread(handle, cookieManager, Path);
        httpRequestThread.post(Path, null);
    }

    private void setMoreData(String data) {
        try {
            JSONArray jsonArray = new JSONArray(data);
            // An empty page only shows a notice. page has already been advanced, so a later bottom
            // hit asks for the page after it.
            if (jsonArray.length() < 1) {
                Toast.makeText(this, "无更多数据", Toast.LENGTH_LONG).show();
            } else {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsb = jsonArray.getJSONObject(i);
                    String status = jsb.getString("status");
                    String money = jsb.getString("money");
                    String type = jsb.getString("type");
                    String addtime = jsb.getString("addtime");
                    RechargeList recharge = new RechargeList(status, money, type, addtime);
                    myadapter.addItem(recharge);
                }
                more_lay.setVisibility(View.GONE);
                // One notify redraws the list once for the whole batch.
                myadapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 自定义适配器
    private class Myadapter extends BaseAdapter {
        @Override
        public int getCount() {
            return rechargeLists.size();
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
            RechargeList list = rechargeLists.get(position);
            View view = View.inflate(RechargeLog.this, R.layout.recharge_item, null);
            TextView type = (TextView) view.findViewById(R.id.recharge_type);
            TextView addtime = (TextView) view.findViewById(R.id.recharge_time);
            TextView money = (TextView) view.findViewById(R.id.recharge_money);
            TextView status = (TextView) view.findViewById(R.id.recharge_status);
            String types = list.getType();
            String statu = list.getStatus();
            // Type "1" is shown as online recharge and any other value as offline.
            if (types.equals("1")) {
                type.setText("线上充值");
            } else {
                type.setText("线下充值");
            }

            // Status "0" is under review and keeps the default money colour, "1" is success in
            // green, and any other value is failure in red. Each row is freshly inflated, so no
            // colour carries over between rows.
            if (statu.equals("0")) {
                status.setText("审核中");
            } else if (statu.equals("1")) {
                status.setText("充值成功");
                money.setTextColor(Color.GREEN);
            } else {
                money.setTextColor(Color.RED);
                status.setText("充值失败");
            }

            addtime.setText(list.getAddtime());
            money.setText(list.getMoney());
            return view;
        }

        /**
         * Appends without notifying; setMoreData calls notifyDataSetChanged once the batch is
         * added.
         */
        public void addItem(RechargeList recharge) {
            rechargeLists.add(recharge);
        }
    }
}
