/*
 * Lists borrow entries fetched as a JSON array from a remote endpoint, with pull-to-refresh and
 * load-more on scrolling to the bottom. HttpRequestThread replies to a Handler with what 1,
 * carrying a "data" string, or with what 2 on failure. The first load and refreshes replace
 * borrowList through handler. Load-more goes through MyHandler, which appends to the adapter.
 * Tapping a row or an open action button calls startTender, which copies stored cookies into
 * CookieManager, requests the user account, and opens ZhaiBaoTender when the reply has no "code"
 * key. borrowList is shared by the adapter, both handlers and the click listeners.
 */
package com.zenrovel.trhsfund;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrovel.trhsfund.Account.ZhaiBaoTender;
import com.zenrovel.trhsfund.DataGet.BorrowList;
import com.zenrovel.trhsfund.unitil.HttpRequestThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class zhaibao_list extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private List<BorrowList> borrowList = new ArrayList<BorrowList>();
    private ListView listview;
    private LinearLayout layoutHeader;
    private MyListViewAdapter adapter;
    private ProgressDialog progressDialog;
    /**
     * lastItem and count are kept by the scroll listener to spot the list's end; curpage is the
     * next page number to ask for in load-more requests.
     */
    private int lastItem,firstItem,count,curpage=1;
    private TextView timenew;
    private SwipeRefreshLayout swp_lay;
    private View zb_view;
    private SharedPreferences sharedPreferences;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
         zb_view=inflater.inflate(R.layout.activity_zhaibao_list,container,false);
	    listview=(ListView) zb_view.findViewById(R.id.listView);
        swp_lay=(SwipeRefreshLayout) zb_view.findViewById(R.id.swp_layout);
        swp_lay.setOnRefreshListener(this);//监听器
        //设置刷新样式
        swp_lay.setColorScheme(android.R.color.holo_blue_light,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        swp_lay.setSize(SwipeRefreshLayout.LARGE);//刷新样式大小
        // The "user" preferences supply the "cookies", "userId" and "isLogin" values read in
        // startTender and by the action button.
        sharedPreferences=getActivity().getSharedPreferences("user",Context.MODE_PRIVATE);
	    initData(0);
        return zb_view;
	}
  /**
   * An argument of 0 (first load) shows a blocking progress dialog. A refresh passes 1 and relies
   * on the swipe spinner, while the handler still cancels the dialog made earlier.
   */
  private void initData(int a){
      if(a==0){
          progressDialog= new ProgressDialog(getContext());
          progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
          progressDialog.setMessage("加载中......");
          progressDialog.setIndeterminate(false);
          progressDialog.show();
      }
      String path="http://p2p-platform.example/port2//getBorrowList.php?order=jindu_down";
      HttpRequestThread httpRequestThread = new HttpRequestThread(handler);
      httpRequestThread.post(path,null);
    }

    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // The swipe spinner is stopped and the dialog cancelled on both success and failure,
            // so neither stays on screen.
            switch (msg.what){
                case 1:
                    Bundle bundle = msg.getData();
                    String data = bundle.getString("data");
                    swp_lay.setRefreshing(false);//如果刷新成功，则关闭刷新动画
                    Log.i("data",data);
                    progressDialog.cancel();
                    addBorrowList(data);
                    break;
                case 2:
                    swp_lay.setRefreshing(false);
                    progressDialog.cancel();
                    Toast.makeText(getContext(),"网络连接失败",Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Clearing first makes a reply replace the list rather than add to it. Each getString throws
     * when a key is missing, which ends the loop, keeps the entries parsed so far, and still
     * rebuilds the adapter.
     */
    private void addBorrowList(String data){
        borrowList.clear(); //清空数据，
        try {
            JSONArray json = new JSONArray(data);
            for(int i=0;i<json.length();i++){
                JSONObject jsb = json.getJSONObject(i);
                String name = jsb.getString("name");
                String id = jsb.getString("id");
                String scale = jsb.getString("scale");
                String other=jsb.getString("other");
                String account=jsb.getString("account");
                String apr=jsb.getString("apr");
                String time_limit=jsb.getString("time_limit");
                String isday=jsb.getString("isday");
                String time_limit_day=jsb.getString("time_limit_day");
                String status = jsb.getString("status");
                BorrowList borrow = new BorrowList(name,id,scale,other,account,apr,time_limit,
                                                   isday,time_limit_day,status);
                borrowList.add(borrow);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A new adapter and fresh listeners are set each time, so the list redraws from the
        // rebuilt borrowList.
        adapter = new MyListViewAdapter();
        setListView();
    }
    private void setListView(){
        // count starts at the row total so the end-of-list check has a value before the first
        // onScroll call replaces it.
        count =borrowList.size();
        listview.setAdapter(adapter);
        listview.setOnScrollListener(new MyListViewListener());
        listview.setOnItemClickListener(new MyItemClick()); //list 的item的点击事件
    }
    @Override
    public void onRefresh() {
   // Resetting curpage means the next load-more after a refresh asks for page 2 again.
   curpage=1;
   initData(1);
    }
    private class MyItemClick implements AdapterView.OnItemClickListener{

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row position indexes borrowList directly, since the adapter maps rows to list
            // entries one to one.
            BorrowList borrow=  borrowList.get(position);
            startTender(borrow.getId());

        }
    }
    private void startTender(final String zhaibao_id){
        Handler Inhandle=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 1:
                        Bundle b=msg.getData();
                        String data=b.getString("data");
                        try {
                            JSONObject msb =new JSONObject(data);
                            // Only a reply without a "code" key opens the tender screen; a reply
                            // with one, or one that is not a JSON object, does nothing.
                            if(!msb.has("code")){
                                Intent intent=new Intent();
                                Bundle bundle=new Bundle();
                                bundle.putString("zhaibao_id",zhaibao_id);
                                intent.putExtras(bundle);
                                intent.setClass(getContext(), ZhaiBaoTender.class);
                                startActivity(intent);

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        Toast.makeText(getContext(),"网络连接错误",Toast.LENGTH_LONG).show();
                        break;
                    default:
                        break;
                }
            }
        };
        // The saved cookie string is attached to the request URL in CookieManager and synced
        // before the request thread is given the manager and path.
        String cookies = sharedPreferences.getString("cookies", "");
        String user_id=sharedPreferences.getString("userId","");
        String path="http://p2p-platform.example/port2/getUserAccount.php?user_id="+user_id;
        CookieSyncManager cookieSyncManager=CookieSyncManager.createInstance(getContext());
        cookieSyncManager.startSync();
        CookieManager manager = CookieManager.getInstance();
        manager.setCookie(path, cookies);
        cookieSyncManager.sync();
        HttpRequestThread http=new HttpRequestThread(Inhandle,manager,path);
        http.post(path,null);
    }
    private class MyListViewAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return borrowList.size();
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
            final BorrowList list = borrowList.get(position);
            View view = View.inflate(getContext(),R.layout.list_item,null);
           TextView tv_name = (TextView) view.findViewById(R.id.pro_name);
           TextView tv_apr=(TextView) view.findViewById(R.id.apr);
           TextView tv_time_limit=(TextView) view.findViewById(R.id.time_limit);
           TextView tv_account=(TextView) view.findViewById(R.id.account);
           TextView  tv_other=(TextView) view.findViewById(R.id.other);
           TextView tv_touzhi=(TextView) view.findViewById(R.id.tender);
            ProgressBar progressBar= (ProgressBar) view.findViewById(R.id.progressBar);
            // An isday of "1" shows the term in days from time_limit_day; any other value shows
            // time_limit in months.
            if(list.getIsday().equals("1")){
               tv_time_limit.setText(list.getTime_limit_day()+"天");
           }else{
               tv_time_limit.setText(list.getTime_limit()+"个月");
           }
            final String status = list.getStatus();
            String scale=list.getScale();
            // The button is shown as full when status is not "1" or scale is exactly "100"; only
            // rows with status "1" and scale below "100" get a click listener.
            if(!status.equals("1")){
                tv_touzhi.setBackgroundResource(R.drawable.status_false);
                tv_touzhi.setText("已满");
            }else if(scale.equals("100")){
                tv_touzhi.setBackgroundResource(R.drawable.status_false);
                tv_touzhi.setText("已满");
            }else{
                tv_touzhi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without a stored login flag the user is sent to the login prompt instead
                        // of the account request.
                        boolean isLogin= sharedPreferences.getBoolean("isLogin",false);
                        if(isLogin){
                           startTender(list.getId());
                        }else{
                               showDialog();
                        }

                    }
                });
            }
            tv_name.setText(list.getName());
            tv_apr.setText(list.getApr()+"%");
            tv_account.setText("￥:"+list.getAccount());
            tv_other.setText("￥:"+list.getOther());
            // scale must parse as an integer or this throws. On a freshly inflated bar it sets the
            // secondary progress to that value, for example "45" gives 45.
            progressBar.incrementSecondaryProgressBy(Integer.parseInt(list.getScale()));
            return view;
        }
     /**
      * Used by addNewData to append load-more results to the same borrowList the adapter reads.
      */
     private void addItem(BorrowList b){
         borrowList.add(b);
     }
    }
    private class MyListViewListener implements AbsListView.OnScrollListener{
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Example: first visible row 3 with 7 visible gives lastItem 10, equal to 10 total
            // rows, so the end is reached. The message is queued before curpage++ runs, so getMore
            // reads the incremented page, for example page 2 after the first load.
            if(lastItem==count && scrollState==SCROLL_STATE_IDLE){
                MyHandler.sendEmptyMessage(4);
                curpage++;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // lastItem is one past the last visible row index, so it equals the row total only
            // when the final row is showing.
            lastItem =firstVisibleItem+visibleItemCount;
            firstItem=firstVisibleItem;
            count =totalItemCount;
        }
    }

    /**
     * Handles load-more replies (1 and 2) and the end-of-list trigger (4) on the main thread.
     */
    private Handler MyHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    Bundle bundle = msg.getData();
                    String data = bundle.getString("data");
                    // getMore always makes a new dialog before posting, so this cancels the one
                    // shown for this request.
                    progressDialog.cancel();
                    addNewData(data);
                    break;
                case 2:
                    progressDialog.cancel();
                    Toast.makeText(getContext(),"获取数据失败",Toast.LENGTH_LONG).show();
                    break;
                case 4:
                    getMore();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Entries are appended without clearing. The list is notified only after every object parses;
     * on a JSONException, rows added before the failure stay in borrowList but the view is not
     * told to refresh.
     */
    private void addNewData(String data){
        try {
            JSONArray jsonArray = new JSONArray(data);
            for(int i=0;i<jsonArray.length();i++){
                JSONObject jsb = jsonArray.getJSONObject(i);
                String name = jsb.getString("name");
                String id = jsb.getString("id");
                String scale = jsb.getString("scale");
                String other=jsb.getString("other");
                String account=jsb.getString("account");
                String apr=jsb.getString("apr");
                String time_limit=jsb.getString("time_limit");
                String isday=jsb.getString("isday");
                String time_limit_day=jsb.getString("time_limit_day");
                String status = jsb.getString("status");
                BorrowList borrow = new BorrowList(name,id,scale,other,account,apr,time_limit,isday,time_limit_day,status);
                adapter.addItem(borrow);
            }
            adapter.notifyDataSetChanged();//刷新listView
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void getMore(){
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("加载中......");
        progressDialog.setIndeterminate(false);
        progressDialog.show();
       // curpage has already been increased by the scroll listener when this runs.
       String path="http://p2p-platform.example/port2/getBorrowList.php?order=jindu_down&page="+ curpage;
        HttpRequestThread httpRequestThread = new HttpRequestThread(MyHandler);
        httpRequestThread.post(path,null);
    }
    /**
     * The positive button opens UserLogin; the negative one only closes the dialog.
     */
    private void showDialog(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setMessage("请登录您的账户");
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(getContext(), UserLogin.class));
            }
        });
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.create();
        dialog.show();
    }

}
