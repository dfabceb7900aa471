/*
 * Shows the signed-in user's two investment lists in a tabbed screen, one tab per product, each
 * filled from an HTTP endpoint keyed by the user_id passed in the launching intent. Each tab
 * follows the same path: a loader builds a one-off Handler and starts an HttpRequestThread, the
 * handler parses the returned JSON into the matching list field, and a BaseAdapter renders that
 * list. Pull-to-refresh and reaching the end of a list post messages to a shared per-tab Handler,
 * which calls the full reload or the next-page loader. The page counters and the scroll-tracking
 * fields are shared between the scroll listeners and those loaders.
 */
package com.zenrovel.trhsfund.Account;

import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrovel.trhsfund.DataGet.HuoBaoTenderData;
import com.zenrovel.trhsfund.DataGet.ZhaiBaoTenderData;
import com.zenrovel.trhsfund.MyConfig;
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

/**
 * 我的投资
 */

public class TenderLog extends AppCompatActivity {
    /**
     * Each string is both the tag and the visible indicator of one tab; MyRadio switches tabs by
     * these same tags, so renaming one means both uses must match.
     */
    private String huobao = "huobapo_log",zhaibao = "zhaibao_log";
    private TabHost tabHost;
    private String user_id,cookies;
    private TextView tv_huobao_fresh_text,tv_huobao_fresh_time,tv_zhaibao_fresh_time,tv_zhaibao_more;
    private LinearLayout huobao_fresh_lay,huobao_more_lay,zhaibao_fresh_lay;
    private ListView huobao_listView,zhaibao_listView;
    /**
     * Backing lists for the two adapters; full loads clear and refill them, and the load-more
     * handlers append to them in place.
     */
    private List<HuoBaoTenderData> huobaoList = new ArrayList<HuoBaoTenderData>();
    private List<ZhaiBaoTenderData> zhaibaoList = new ArrayList<ZhaiBaoTenderData>();
    /**
     * Written by the scroll listeners' onScroll and read in onScrollStateChanged to tell whether
     * the last row is on screen; the first-item fields are stored but not read in this class.
     */
    private int huobao_firstItem,huobao_lastItem,huobao_count,zhaibao_firstItem,zhaibao_lastItem,zhaibao_count;
    private SwipeRefreshLayout swp_huobao,swp_zhaibao;
    /**
     * Page numbers for paging requests; a refresh resets them to 1 and each load-more trigger
     * increments them before the request is built.
     */
    private int huobao_page = 1,zhaibao_page = 1;
    private RadioGroup radioGroup;
    private RadioButton rb_huobao,rb_zhaibao;
    /**
     * Kept so the paging and ZhaiBao requests can hand the same cookie store to HttpRequestThread.
     */
    private CookieManager cookieManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry extras with a "user_id" string; it is appended to every
        // request URL in this screen.
        Bundle bundle = this.getIntent().getExtras();
        user_id = bundle.getString("user_id");
        setContentView(R.layout.activity_tender_log);
        tabHost = (TabHost)findViewById(R.id.tabHost2);
        // setup() must run before addTab when the TabHost is found by id rather than hosted in a
        // TabActivity.
        tabHost.setup();
        TabHost.TabSpec tab1=tabHost.newTabSpec(huobao);//创建tab  参数必须是字符串
        tab1.setContent(R.id.linearLayout4);
        tab1.setIndicator(huobao);
        tabHost.addTab(tab1);
        TabHost.TabSpec tab2=tabHost.newTabSpec(zhaibao);
        tab2.setContent(R.id.linearLayout5);
        tab2.setIndicator(zhaibao);
        tabHost.addTab(tab2);
        rb_huobao = (RadioButton)findViewById(R.id.radio_huobao);
        // Checked before the listener is attached, so this does not fire MyRadio; the first tab
        // added is already the current one.
        rb_huobao.setChecked(true);
        radioGroup = (RadioGroup)findViewById(R.id.radio_group);
        radioGroup.setOnCheckedChangeListener(new MyRadio());
        huobao_listView = (ListView)findViewById(R.id.huobao_list);
        zhaibao_listView = (ListView)findViewById(R.id.zhaibao_list);
        // Cookies saved under "cookies" in the "user" preferences (empty string if absent) are
        // pushed into the shared CookieManager for the tender host before any request starts.
        SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
        cookies = sp.getString("cookies", "");
        cookieManager = CookieManager.getInstance();
        cookieManager.setCookie("http://tender.example", cookies);
        huobao_fresh_lay = (LinearLayout)findViewById(R.id.huobao_fresh);
        tv_huobao_fresh_text = (TextView)findViewById(R.id.huobao_fresh_text);
        tv_huobao_fresh_time = (TextView)findViewById(R.id.huobao_fresh_time);
        // The "refreshing" banners and load-more footers start hidden and are shown only while a
        // request is in flight.
        huobao_fresh_lay.setVisibility(View.GONE);
        huobao_more_lay = (LinearLayout)findViewById(R.id.huobao_more);
        huobao_more_lay.setVisibility(View.GONE);
        zhaibao_fresh_lay = (LinearLayout)findViewById(R.id.zhaibao_fresh);
        tv_zhaibao_fresh_time = (TextView)findViewById(R.id.zhaibao_fresh_time);
        zhaibao_fresh_lay.setVisibility(View.GONE);
        tv_zhaibao_more = (TextView)findViewById(R.id.zhaibao_more);
        tv_zhaibao_more.setVisibility(View.GONE);
        swp_huobao = (SwipeRefreshLayout)findViewById(R.id.huobao_swp_fresh);
        swp_huobao.setOnRefreshListener(new HuoBaoFresh());
        swp_huobao.setSize(SwipeRefreshLayout.LARGE);
        swp_huobao.setColorScheme(android.R.color.holo_blue_light,android.R.color.holo_green_light,android.R.color.holo_orange_light,android.R.color.holo_red_light);
        swp_zhaibao = (SwipeRefreshLayout)findViewById(R.id.zhaibao_swp_fresh);
        swp_zhaibao.setColorScheme(android.R.color.holo_blue_light,android.R.color.holo_green_light,android.R.color.holo_orange_light,android.R.color.holo_red_light);
        swp_zhaibao.setOnRefreshListener(new ZhaiBaoFresh());
        swp_zhaibao.setSize(SwipeRefreshLayout.LARGE);
        TextView tv_back = (TextView)findViewById(R.id.btn_back);
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TenderLog.this.finish();
            }
        });
        // Both tabs load immediately, so both requests run in parallel on creation even though
        // only the first tab is visible.
        HuoBaoData();
        ZhaiBaoData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the result code is checked: any returning activity that sets result 1 triggers a
        // HuoBao reload, which is how the redemption screen started by MyHuoBaoBack refreshes this
        // list.
        switch (resultCode)
        {
            case 1:
                HuoBaoData();
                break;
        }
    }

    /**
     * Keeps the radio buttons and the TabHost in step by mapping each button id to a tab tag;
     * other ids are ignored.
     */
    private class MyRadio implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch(checkedId) {
                case R.id.radio_huobao:
                    tabHost.setCurrentTabByTag(huobao);
                    break;
                case R.id.radio_zhaibao:
                    tabHost.setCurrentTabByTag(zhaibao);
                    break;
            }
        }
    }

    /**
     * Created on the main thread with this activity, so messages run there after the posting
     * callback returns: what 1 reloads the first HuoBao page, what 2 fetches the next page.
     */
    private Handler MyHuoBaoHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    HuoBaoData();
                    break;
                case 2:
                    GetMoreHuoBao();
                    break;
            }
        }
    };

    /**
     * Pull-to-refresh on the HuoBao tab: shows the banner, queues a full reload, and resets
     * paging.
     */
    private class HuoBaoFresh implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            huobao_fresh_lay.setVisibility(View.VISIBLE);
            MyHuoBaoHandle.sendEmptyMessage(1);
            // Safe to set after sending because the message is only handled once this callback
            // returns; HuoBaoData itself does not read the page.
            huobao_page = 1;
        }
    }

    /**
     * Detects scrolling to the bottom of the HuoBao list and requests the next page.
     */
    private class MyHuoBaoScroll implements ListView.OnScrollListener{

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // True only once scrolling stops with the last row visible, e.g. first row 5 plus 10
            // visible rows equals a total of 15.
            if(huobao_lastItem == huobao_count && scrollState == SCROLL_STATE_IDLE)
            {
                huobao_more_lay.setVisibility(View.VISIBLE);
                MyHuoBaoHandle.sendEmptyMessage(2);
                // Incremented after queueing, but GetMoreHuoBao runs later on the same thread and
                // so reads the new value: the first trigger requests page 2.
                huobao_page = huobao_page + 1;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            // Index one past the last visible row, compared against the total count above.
            huobao_lastItem = firstVisibleItem + visibleItemCount;
            huobao_firstItem = firstVisibleItem;
            huobao_count = totalItemCount;
        }
    }


    /**
     * 获取货宝出借列表数据
     */
    private void HuoBaoData(){
        // HttpRequestThread reports through this handler: what 1 carries the response body under
        // "data", what 2 means the request failed; both hide the banner and stop the swipe
        // spinner.
        Handler handle = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what)
                {
                    case 1:
                        Bundle bundle = msg.getData();
                        String data = bundle.getString("data");
                        HuoBaoListView(data);
                        huobao_fresh_lay.setVisibility(View.GONE);
                        swp_huobao.setRefreshing(false);
                        break;
                    case 2:
                        huobao_fresh_lay.setVisibility(View.GONE);
                        swp_huobao.setRefreshing(false);
                        Toast.makeText(TenderLog.this,"网络连接错误",Toast.LENGTH_LONG).show();
                        break;
                }
            }
        };
        // Shows the refresh banner with the current time formatted as yyyy-MM-dd HH:mm:ss.
        huobao_fresh_lay.setVisibility(View.VISIBLE);
        tv_huobao_fresh_text.setText("刷新中...");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = dateFormat.format(new Date());
        tv_huobao_fresh_time.setText(time);
        String path = "http://tender.example/port2/getHuobaoTenderList.php?user_id="+user_id;
        Log.i("path", path);
        // This first-page request takes its cookie from MyConfig.MyCookie(), while the other
        // requests pass the activity's cookieManager.
        HttpRequestThread httpThread = new HttpRequestThread(handle,MyConfig.MyCookie(),path);
        httpThread.post(path, null);
    }

    /**
     * 出借列表数据请求回来执行
     * @param data JSON的String数据
     */
    private void HuoBaoListView(String data){
        // Cleared before parsing, so a JSONException partway through leaves only the rows read so
        // far and skips the adapter rebind.
        huobaoList.clear();
        try {
            JSONArray jsonArray = new JSONArray(data);
            // The first-page response is expected to be a bare JSON array of objects with id,
            // name, account, interest_total and earnings_rate_min; a missing key throws and stops
            // the loop.
            for(int i = 0; i < jsonArray.length(); i++){
                JSONObject  jsb = jsonArray.getJSONObject(i);
                String tender_id = jsb.getString("id");
                String name = jsb.getString("name");
                String account = jsb.getString("account");
                String interest = jsb.getString("interest_total");
                String apr = jsb.getString("earnings_rate_min");
                HuoBaoTenderData huobao = new HuoBaoTenderData(tender_id,name,account,interest,apr);
                huobaoList.add(huobao);
            }
            // Rebinding a new adapter resets the list view to the freshly parsed data.
            setHuoBaoList();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Seeds the count from the list size; onScroll then overwrites it with the list view's own
     * total.
     */
    private void setHuoBaoList(){
        huobao_count = huobaoList.size();
        huobao_listView.setAdapter(new MyHuoBaoList());
        // A new scroll listener is attached on every rebind, replacing the previous one.
        huobao_listView.setOnScrollListener(new MyHuoBaoScroll());
    }


    /**
     * Reads huobaoList directly, so rows added through addItem appear only after
     * notifyDataSetChanged.
     */
    private class MyHuoBaoList extends BaseAdapter {

        @Override
        public int getCount() {
            return huobaoList.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId return placeholders; rows are looked up from huobaoList by
            // position inside getView.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HuoBaoTenderData list = huobaoList.get(position);
            // Each call inflates a new row view; convertView is not reused.
            View view = View.inflate(TenderLog.this,R.layout.huobao_tender_item,null);
            TextView tv_name = (TextView)view.findViewById(R.id.huobao_name);
            TextView tv_apr = (TextView)view.findViewById(R.id.huobao_tender_apr);
            TextView tv_time = (TextView)view.findViewById(R.id.huobao_tender_time);
            TextView tv_account = (TextView)view.findViewById(R.id.huobao_tender_account);
            TextView tv_invest = (TextView)view.findViewById(R.id.huobao_tender_interest);
            TextView tv_back = (TextView)view.findViewById(R.id.huobao_getBack);
            tv_name.setText(list.getName());
            // The rate is shown as received with a percent sign, e.g. "8.5" becomes "8.5%"; the
            // term text is fixed.
            tv_apr.setText(list.getApr() + "%");
            tv_time.setText("随存随取");
            tv_account.setText("购买总额:￥" + list.getAccount());
            tv_invest.setText("产生利息:￥" + list.getInterest());
            // Each row's redeem button gets its own listener holding that row's tender id and
            // amount.
            tv_back.setOnClickListener(new MyHuoBaoBack(list.getTender_id(),list.getAccount()));
            return view;
        }
        public void addItem(HuoBaoTenderData huobao){
            huobaoList.add(huobao);
        }
    }

    /**
     * 货宝赎回按钮监听
     */
    private class MyHuoBaoBack implements View.OnClickListener{
        /**
         * Values captured when the row is drawn and passed to the redemption screen.
         */
        String id,tender_account;
        public MyHuoBaoBack(String tender_id,String account){
            id = tender_id;
            tender_account = account;
        }
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("tender_id", id);
            bundle.putString("tender_account",tender_account);
            intent.putExtras(bundle);
            intent.setClass(TenderLog.this, HuoBaoBack.class);
            // Request code 1 is sent, but onActivityResult checks only the result code.
            startActivityForResult(intent,1);
        }
    }

    /**
     * 查看货宝出借列表更多
     */
    private void GetMoreHuoBao(){
        // Handles the next-page HuoBao response: what 1 appends rows, what 2 shows a network
        // failure toast.
        Handler handle = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what)
                {
                    case 1:
                        Bundle bundle = msg.getData();
                        String data = bundle.getString("data");
                        // Assumes the list view already holds a MyHuoBaoList, i.e. the first load
                        // has bound its adapter.
                        MyHuoBaoList huobaolist = (MyHuoBaoList) huobao_listView.getAdapter();
                        huobao_more_lay.setVisibility(View.GONE);
                        try {
                            // The paged response is read as an object whose "list" field holds the
                            // array, unlike the bare array the first load parses.
                            JSONObject jsb = new JSONObject(data);
                            JSONArray jsonArray = jsb.getJSONArray("list");
                            // An empty page leaves the list unchanged and tells the user there is
                            // no more data.
                            if(jsonArray.length() < 1) {
                                Toast.makeText(TenderLog.this, "无更多数据", Toast.LENGTH_LONG).show();
                            }else {
                                for(int i = 0; i < jsonArray.length(); i++){
                                    JSONObject  jsbs = jsonArray.getJSONObject(i);
                                    String tender_id = jsbs.getString("id");
                                    String name = jsbs.getString("name");
                                    String account = jsbs.getString("account");
                                    String interest = jsbs.getString("interest_total");
                                    String apr = jsbs.getString("earnings_rate_min");
                                    HuoBaoTenderData huobao = new HuoBaoTenderData(tender_id,name,account,interest,apr);
                                    huobaolist.addItem(huobao);
                                }
                                // Needed because addItem only appends to huobaoList; without it
                                // the new rows would not be drawn.
                                huobaolist.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        Toast.makeText(TenderLog.this,"网络连接失败",Toast.LENGTH_LONG).show();
                }
            }
        };
        // Uses huobao_page as already incremented by the scroll listener, e.g. page=2 on the first
        // load-more.
        String path = "http://tender.example/port2/getHuobaoTenderList.php?user_id="+user_id+"&page="+huobao_page;
        HttpRequestThread huobao = new HttpRequestThread(handle,cookieManager,path);
        huobao.post(path,null);
    }

    /**
     * 摘宝listview开始加载数据
     */
    private void ZhaiBaoData(){
        // The first ZhaiBao request has no page parameter; GetMoreZhaiBao adds one.
        String path = "http://tender.example/port2/getBorrowSuccess.php?user_id="+user_id;
        Handler handle = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what)
                {
                    case 1:
                        Bundle bundle = msg.getData();
                        String data = bundle.getString("data");
                        ZhaiBaoListView(data);
                        zhaibao_fresh_lay.setVisibility(View.GONE);
                        swp_zhaibao.setRefreshing(false);
                        break;
                    case 2:
                        zhaibao_fresh_lay.setVisibility(View.GONE);
                        swp_zhaibao.setRefreshing(false);
                        Toast.makeText(TenderLog.this,"网络连接错误",Toast.LENGTH_LONG).show();
                        break;
                }
            }
        };
        zhaibao_fresh_lay.setVisibility(View.VISIBLE);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String times = dateFormat.format(new Date());
        tv_zhaibao_fresh_time.setText(times);
        // Handler what 1 parses the body under "data", what 2 reports a failure; both hide the
        // banner and stop the spinner.
        HttpRequestThread httpd = new HttpRequestThread(handle,cookieManager,path);
        httpd.post(path, null);
    }

    /**
     * 摘宝数据加载完
     * @param data  JSON的String
     */
    private void ZhaiBaoListView(String data){
        // Cleared before parsing; a JSONException keeps the rows parsed before it.
        zhaibaoList.clear();
        try {
            JSONArray jsa = new JSONArray(data);
            for(int i = 0; i < jsa.length(); i++){
                JSONObject jsb = jsa.getJSONObject(i);
                String zb_name = jsb.getString("borrow_name");
                String zb_account = jsb.getString("tender_account");
                String zb_time_limit = jsb.getString("time_limit");
                String zb_isday = jsb.getString("isday");
                String zb_time_limit_day = jsb.getString("time_limit_day");
                String zb_apr = jsb.getString("apr");
                ZhaiBaoTenderData zhaibao = new ZhaiBaoTenderData(zb_time_limit,zb_name,zb_account,zb_isday,zb_time_limit_day,zb_apr);
                zhaibaoList.add(zhaibao);
                // Called once per parsed element, so the adapter and scroll listener are rebuilt
                // after every add; for an empty array it is not called at all.
                setZhaiBaoList();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 绑定摘宝数据到listview
     */
    private void setZhaiBaoList(){
        // Seeds the count from the list size until onScroll reports the list view's total.
        zhaibao_count = zhaibaoList.size();
        zhaibao_listView.setAdapter(new MyZhaiBaoList());
        zhaibao_listView.setOnScrollListener(new MyZhaiBaoScroll());
    }

    /**
     * Main-thread dispatcher for the ZhaiBao tab: what 1 reloads from the first page, what 2
     * fetches the next page.
     */
    private Handler MyZhaiBaoHandle = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                case 1:
                    ZhaiBaoData();
                    break;
                case 2:
                    GetMoreZhaiBao();
                    break;
            }
        }
    };

    /**
     * Loads the next ZhaiBao page using zhaibao_page as already incremented by the scroll
     * listener.
     */
    private void GetMoreZhaiBao(){
        String path = "http://tender.example/port2/getBorrowSuccess.php?user_id="+user_id+"&page="+zhaibao_page;
        Log.i("path",path);
        Handler handle = new Handler(){
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what){
                    case 1:
                        Bundle bundle = msg.getData();
                        String data = bundle.getString("data");
                        try {
                            // Assumes the adapter bound by setZhaiBaoList is in place; the cast
                            // happens inside the try but only JSONException is caught.
                            MyZhaiBaoList zhaibaolist = (MyZhaiBaoList) zhaibao_listView.getAdapter();
                            // Paged ZhaiBao responses are a bare array with the same fields as the
                            // first load.
                            JSONArray jsonArray = new JSONArray(data);
                            if(jsonArray.length() < 1){
                                Toast.makeText(TenderLog.this,"无更多数据",Toast.LENGTH_LONG).show();
                                tv_zhaibao_more.setVisibility(View.GONE);
                            }else {
                                for(int i = 0; i < jsonArray.length(); i++){
                                    JSONObject jsb = jsonArray.getJSONObject(i);
                                    String zb_name = jsb.getString("borrow_name");
                                    String zb_account = jsb.getString("tender_account");
                                    String zb_time_limit = jsb.getString("time_limit");
                                    String zb_isday = jsb.getString("isday");
                                    String zb_time_limit_day = jsb.getString("time_limit_day");
                                    String zb_apr = jsb.getString("apr");
                                    ZhaiBaoTenderData zhaibao = new ZhaiBaoTenderData(zb_time_limit,zb_name,zb_account,zb_isday,zb_time_limit_day,zb_apr);
                                    zhaibaolist.addItem(zhaibao);
                                }
                                zhaibaolist.notifyDataSetChanged();
                                // The load-more footer is hidden after both an empty and a
                                // non-empty page; the network failure branch leaves it visible.
                                tv_zhaibao_more.setVisibility(View.GONE);
                            }
                        }catch (JSONException e) {
                            e.printStackTrace();
                        }

                        break;
                    case 2:
                        Toast.makeText(TenderLog.this,"网络连接失败",Toast.LENGTH_LONG).show();
                        break;
                }
            }
        };
        HttpRequestThread zhaibao = new HttpRequestThread(handle,cookieManager,path);
        zhaibao.post(path,null);
    }

    /**
     * Pull-to-refresh on the ZhaiBao tab; resetting the page after queueing works because the
     * reload runs only after this callback returns.
     */
    private class ZhaiBaoFresh implements SwipeRefreshLayout.OnRefreshListener {

        @Override
        public void onRefresh() {
            zhaibao_fresh_lay.setVisibility(View.VISIBLE);
            MyZhaiBaoHandle.sendEmptyMessage(1);
            zhaibao_page = 1;
        }
    }

    /**
     * Adapter over zhaibaoList; like the HuoBao adapter, it has no item or id lookup and inflates
     * a fresh row for each call.
     */
    private class MyZhaiBaoList extends BaseAdapter {

        @Override
        public int getCount() {
            return zhaibaoList.size();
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
            ZhaiBaoTenderData list = zhaibaoList.get(position);
            View view = View.inflate(TenderLog.this,R.layout.zhaibao_tender_item,null);
            TextView zb_name = (TextView)view.findViewById(R.id.zhaibao_tender_name);
            TextView zb_apr = (TextView)view.findViewById(R.id.zhaibao_tender_apr);
            TextView zb_time = (TextView)view.findViewById(R.id.zhaibao_tender_limit);
            TextView zb_account = (TextView)view.findViewById(R.id.zhaibao_tender_account);
            // isday "1" selects a term in days, e.g. time_limit_day "30" shows "30天"; any other
            // value uses time_limit in months, e.g. "3" shows "3个月". A null isday would throw
            // here.
            if(list.getIsday().equals("1")){
                zb_time.setText(list.getTime_limit_day()+"天");
            }else {
                zb_time.setText(list.getTime_limit() + "个月");
            }
            zb_name.setText(list.getName());
            zb_apr.setText(list.getApr()+"%");
            // The amount is shown exactly as the server sent it, after a currency prefix.
            zb_account.setText("￥:"+list.getAccount());
            return view;
        }

        public void addItem(ZhaiBaoTenderData zhaibao){
            zhaibaoList.add(zhaibao);
        }
    }

    /**
     * Same bottom-of-list detection as the HuoBao listener, but it shows the text footer and
     * queues GetMoreZhaiBao.
     */
    private class MyZhaiBaoScroll implements ListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Fires only when scrolling has stopped and the last visible index reaches the total
            // count reported by onScroll.
            if(zhaibao_lastItem == zhaibao_count && scrollState == SCROLL_STATE_IDLE)
            {
                tv_zhaibao_more.setVisibility(View.VISIBLE);
                MyZhaiBaoHandle.sendEmptyMessage(2);
                zhaibao_page = zhaibao_page + 1;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            zhaibao_firstItem = firstVisibleItem;
            // One past the last visible row, e.g. first row 0 with 8 visible gives 8, which
            // matches a total of 8.
            zhaibao_lastItem = firstVisibleItem + visibleItemCount;
            zhaibao_count = totalItemCount;
        }
    }
}
