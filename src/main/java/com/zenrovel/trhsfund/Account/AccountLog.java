/*
 * Shows a user's account log as a paged list with pull-to-refresh and load-more on scroll.
 * onCreate copies the saved cookie string into the CookieManager, then initData requests the first
 * page. Its handler parses the JSON array into accountLogList through setData, and setListView
 * attaches a fresh adapter and scroll listener. When the list comes to rest with its last row on
 * screen, MyLogScroll queues a message that runs GetMoreData for the next page, whose rows are
 * appended to the same list. log_page, log_count and accountLogList are the state shared between
 * these paths.
 */
package com.zenrovel.trhsfund.Account;

import android.content.SharedPreferences;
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

import com.zenrovel.trhsfund.DataGet.AccountLogData;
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

public class AccountLog extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout swp_lay;
    private LinearLayout fresh_lay;
    private LinearLayout more_lay;
    private TextView fresh_time;
    private ListView account_list;
    /**
     * Read from the launching intent in onCreate, which expects extras carrying this key, and
     * appended to every request URL.
     */
    private String user_id;
    /**
     * Scroll bookkeeping written by MyLogScroll.onScroll: log_lastItem is one past the last
     * visible position and log_count the row total, so equality means the bottom row is on screen.
     */
    private int log_lastItem;
    private int log_firstItem;
    private int log_count;
    /**
     * Page number for the next load-more request. initData resets it to 1 and MyLogScroll
     * increments it before GetMoreData reads it, so the first load-more asks for page 2.
     */
    private int log_page=1;
    /**
     * Backing rows shared by setData (clears and refills), MyLogAdapter (reads) and addItem
     * (appends).
     */
    private List<AccountLogData> accountLogList=new ArrayList<>();
    /**
     * Deferred load-more trigger: what 2 calls GetMoreData. Because it is a queued message, it
     * runs after the scroll callback that sent it has already incremented log_page.
     */
    private Handler MyScrollhandle=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                //上拉刷新
                case 2:
                    GetMoreData();
                    break;
                default:
                    break;
            }
        }
    };
    private CookieManager cookieManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_log);
        // Assumes the launching intent carries extras; onCreate expects them to be there.
        user_id=getIntent().getExtras().getString("user_id");
        SharedPreferences preferences=getSharedPreferences("user",MODE_PRIVATE);
        String cookies=preferences.getString("cookies","");
        cookieManager=CookieManager.getInstance();
        // Puts the saved login cookies into the CookieManager that is handed to each
        // HttpRequestThread below.
        cookieManager.setCookie("http://fund-portal.example",cookies);
        fresh_lay=(LinearLayout)findViewById(R.id.log_fresh);
        more_lay =(LinearLayout)findViewById(R.id.log_more);
        fresh_time=(TextView)findViewById(R.id.log_fresh_time);
        account_list=(ListView)findViewById(R.id.account_log_list);
        // Both banners stay hidden until a request is in flight.
        fresh_lay.setVisibility(View.GONE);
        more_lay.setVisibility(View.GONE);
        swp_lay=(SwipeRefreshLayout)findViewById(R.id.swp_account_fresh);
        swp_lay.setOnRefreshListener(this);
        swp_lay.setColorScheme(android.R.color.holo_blue_light, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        swp_lay.setSize(SwipeRefreshLayout.LARGE);
        TextView tv_back=(TextView)findViewById(R.id.btn_back);
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initData();
    }
    private void initData(){
        // Restarting at page 1 makes a pull-to-refresh begin paging again from the top.
        log_page=1;
        String path="http://fund-portal.example/port2/getAccountLog.php?user_id="+user_id;
        // Request callback: what 1 carries the response body under the key "data", and what 2 is
        // the failure path. Both cases stop the swipe spinner and hide the refresh banner.
        Handler handle=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 1:
                        String data=msg.getData().getString("data");
                        setData(data);
                        swp_lay.setRefreshing(false);
                        fresh_lay.setVisibility(View.GONE);
                        break;
                    case 2:
                        swp_lay.setRefreshing(false);
                        fresh_lay.setVisibility(View.GONE);
                        Toast.makeText(AccountLog.this,"网络连接超时,请重新进入",Toast.LENGTH_LONG).show();
                        break;
                    default:
                        break;
                }
            }
        };
        // The banner shows when the request started, in local time, not when it finished.
        SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time=dateFormat.format(new Date());
        fresh_lay.setVisibility(View.VISIBLE);
        fresh_time.setText(time);
        // Results come back through handle; post is called with the same path and no body.
        HttpRequestThread account=new HttpRequestThread(handle,cookieManager,path);
        account.post(path,null);
    }
    private void setData(String data){
        // Clearing first means a refresh shows only the first page, dropping rows added by earlier
        // load-mores.
        accountLogList.clear();
        try {
            JSONArray jsonArray=new JSONArray(data);
            for (int i=0;i<jsonArray.length();i++) {
                JSONObject jsb=jsonArray.getJSONObject(i);
                String addtime=jsb.getString("addtime");
                String type_name=jsb.getString("account_name");
                String money=jsb.getString("money");
                String total=jsb.getString("total");
                String use_money=jsb.getString("use_money");
                String no_use_money=jsb.getString("no_use_money");
                String collection=jsb.getString("collection");
                AccountLogData logData=new AccountLogData(addtime,money,total,use_money,type_name,no_use_money,collection);
                accountLogList.add(logData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(AccountLog.this,"获取数据失败",Toast.LENGTH_LONG).show();
        }
        setListView();
    }
    private void setListView(){
        // Seeds log_count before the first onScroll callback overwrites it with the adapter's
        // total.
        log_count=accountLogList.size();
        account_list.setAdapter(new MyLogAdapter());
        account_list.setOnScrollListener(new MyLogScroll());
    }
    @Override
    public void onRefresh() {
        initData();
    }
    private void GetMoreData(){
        // Same endpoint as initData, with an added page parameter taken from log_page.
        String path="http://fund-portal.example/port2/getAccountLog.php?user_id="+user_id+"&page="+log_page;
        Handler morehandle=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 1:
                        String data=msg.getData().getString("data");
                        try {
                            MyLogAdapter adapter=(MyLogAdapter)account_list.getAdapter();
                            JSONArray jsonArray=new JSONArray(data);
                            // An empty array means there are no more pages. break leaves the
                            // switch, so the append and notify below are skipped.
                            if (jsonArray.length()<1){
                                Toast.makeText(AccountLog.this,"无更多数据",Toast.LENGTH_LONG).show();
                                more_lay.setVisibility(View.GONE);
                                break;
                            }
                            for (int i=0;i<jsonArray.length();i++){
                                JSONObject jsb=jsonArray.getJSONObject(i);
                                String addtime=jsb.getString("addtime");
                                String type_name=jsb.getString("account_name");
                                String money=jsb.getString("money");
                                String total=jsb.getString("total");
                                String use_money=jsb.getString("use_money");
                                String no_use_money=jsb.getString("no_use_money");
                                String collection=jsb.getString("collection");
                                AccountLogData logData=new AccountLogData(addtime,money,total,use_money,type_name,no_use_money,collection);
                                // Each row is appended to accountLogList; the single
                                // notifyDataSetChanged after the loop redraws them all at once.
                                adapter.addItem(logData);
                            }
                            more_lay.setVisibility(View.GONE);
                            adapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        Toast.makeText(AccountLog.this,"网络连接超时,请重新加载",Toast.LENGTH_LONG).show();
                        break;
                    default:
                        break;
                }
            }
        };
        // The footer stays visible while loading and is hidden once a response with rows or an
        // empty array arrives.
        more_lay.setVisibility(View.VISIBLE);
        HttpRequestThread more=new HttpRequestThread(morehandle,cookieManager,path);
        more.post(path,null);
    }
    private class MyLogScroll implements AbsListView.OnScrollListener{
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // For example, with 10 rows, firstVisibleItem 4 and 6 visible rows, log_lastItem is
            // 10, which equals log_count, so an idle stop at the bottom triggers load-more.
            if (log_lastItem==log_count && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                MyScrollhandle.sendEmptyMessage(2);
                // Incremented here but read later, when the queued message runs GetMoreData.
                log_page++;
            }
        }
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Keeps log_count in step with the adapter as load-more appends rows.
            log_count=totalItemCount;
            log_firstItem=firstVisibleItem;
            log_lastItem=firstVisibleItem + visibleItemCount ;
        }
    }
    /**
     * Adapter that reads accountLogList directly. Each getView inflates a new row layout and fills
     * six text views from the entry at that position.
     */
    private class MyLogAdapter extends BaseAdapter {
        @Override
        public int getCount() {return accountLogList.size();}
        @Override
        public Object getItem(int position) {return null;}
        @Override
        public long getItemId(int position) {return 0;}
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AccountLogData log=accountLogList.get(position);
            View view=View.inflate(AccountLog.this,R.layout.account_log_item,null);
            TextView type_name=(TextView)view.findViewById(R.id.log_type_name);
            TextView addtime=(TextView)view.findViewById(R.id.log_addtime);
            TextView total=(TextView)view.findViewById(R.id.log_total);
            TextView money=(TextView)view.findViewById(R.id.log_money);
            TextView use_money=(TextView)view.findViewById(R.id.log_use_money);
            TextView collection=(TextView)view.findViewById(R.id.log_collection);
            type_name.setText(log.getType_name());
            addtime.setText(log.getTime());
            total.setText(log.getTotal());
            money.setText(log.getMoney());
            use_money.setText(log.getUse_money());
            collection.setText(log.getCollection());
            return view;
        }
        /**
         * Appends to the shared list only; the caller must call notifyDataSetChanged for the rows
         * to appear.
         */
        public void addItem(AccountLogData accountLog){
            accountLogList.add(accountLog);
        }
    }
}
