/*
 * Shows the user's messages in a paged list with pull-to-refresh and load-more on reaching the
 * bottom. Both gestures go through scrollHandle. What 1 reloads page one via GetList, which
 * rebuilds messageDataList and attaches a new adapter and listeners. What 2 fetches the next page
 * via GetMore, which appends through that adapter. The page counter is reset by GetList and
 * advanced by the scroll listener, so load-more only works once a first load has succeeded and
 * installed that listener. Tapping a message opens ShowMessage, and a child activity returning
 * result code 1 triggers a full reload.
 */
package com.zenrovel.trhsfund.Account;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrovel.trhsfund.DataGet.MessageData;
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

public class MessageList extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Backing data for the adapter: GetList clears and refills it, and GetMore appends to it
     * through the adapter.
     */
    private List<MessageData> messageDataList=new ArrayList<MessageData>();
    private LinearLayout ly_header;
    private LinearLayout ly_footer;

    private TextView tv_header;
    private TextView tv_header_time;
    private SwipeRefreshLayout swp_message;
    private SimpleDateFormat dateFormat;
    private  String user_id;
    /**
     * Last page requested by load-more; GetList resets it to 1 and MyScroll increments it.
     */
    private int page=1;
    private ListView lv_list;
    /**
     * Scroll position captured by MyScroll.onScroll. lastItem is one past the last visible row, so
     * it equals itemCount exactly when the final row is on screen.
     */
    private int firstItem;
    private int lastItem;
    private int itemCount;
    /**
     * Both cases run on the main thread, so the header and footer views are shown before the
     * request starts.
     */
    private Handler scrollHandle=new Handler() {
        @Override
        public void handleMessage(Message message){

            switch (message.what)

            {
                case 1:
                    tv_header.setText("刷新中....");
                    // Stamps the header with the time of this refresh.
                    String fresh=dateFormat.format(new Date());
                    tv_header_time.setText(fresh);
                    ly_header.setVisibility(View.VISIBLE);
                    GetList();
                    break;
                case 2:
                    ly_footer.setVisibility(View.VISIBLE);
                   GetMore();
                    break;

            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState)

    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_list);
        Bundle bundle=getIntent().getExtras();
        user_id=bundle.getString("user_id");
        ly_header=(LinearLayout)findViewById(R.id.message_list_header);
        ly_footer=(LinearLayout)findViewById(R.id.message_list_footer);
        // The footer stays hidden until a load-more starts, and a load-more that returns data
        // hides it again.
        ly_footer.setVisibility(View.GONE);
        tv_header=(TextView)findViewById(R.id.message_list_header_text);
        tv_header_time=(TextView)findViewById(R.id.message_list_header_time);
        swp_message=(SwipeRefreshLayout)findViewById(R.id.message_swp_fresh);
        swp_message.setSize(SwipeRefreshLayout.LARGE);
        swp_message.setOnRefreshListener(this);
        swp_message.setColorScheme(android.R.color.holo_blue_light,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // Must exist before scrollHandle can process a refresh, since case 1 formats the header
        // time with it.
        dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time=dateFormat.format(new Date());
        tv_header_time.setText(time);
        lv_list=(ListView)findViewById(R.id.message_list_view);
        TextView tv_back = (TextView) findViewById(R.id.btn_back);
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Initial load; the list has no adapter until this succeeds.
        GetList();


    }

    private void GetList() {
        // Reset here so that the next load-more asks for page 2 (see MyScroll).
        page=1;
        String path="http://fundapp.example/port2/getMessageList.php"
        +"?user_id="+user_id;
        Handler handle=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what)
                {
                    case 1:
                        String data = msg.getData().getString("data");
                        // Both outcomes hide the header and stop the refresh spinner, so a failed
                        // reload never leaves the indicator running.
                        ly_header.setVisibility(View.GONE);
                        swp_message.setRefreshing(false);
                        try {

                            // Expects a JSON array of objects, each with string fields status, id,
                            // name, type and content. A reply that is not an array leaves the old
                            // list untouched. A missing field partway through leaves the list
                            // cleared and partly refilled, without the view being rebuilt.
                            JSONArray jsonArray=new JSONArray(data);
                            messageDataList.clear();
                            for(int i=0;i<jsonArray.length();i++) {
                                JSONObject jsb=jsonArray.getJSONObject(i);
                                String status=jsb.getString("status");
                                String id=jsb.getString("id");
                                String name=jsb.getString("name");
                                String type=jsb.getString("type");
                                String content=jsb.getString("content");
                                MessageData messageData=new MessageData(status,id,name,type,content);
                                messageDataList.add(messageData);

                            }
                            // A new adapter and fresh listeners are installed after every
                            // successful reload instead of notifying the old adapter.
                            setListView();
                        }
                        catch(JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(MessageList.this,"获取数据失败",Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 2:
                        ly_header.setVisibility(View.GONE);
                        swp_message.setRefreshing(false);
                        Toast.makeText(MessageList.this,"网络连接超时",Toast.LENGTH_LONG).show();
                        break;
                }
            }
        };
        // Cookies come from MyConfig.MyCookie(); the user id is already in the query string, so
        // the posted body is null.
        HttpRequestThread message=new HttpRequestThread(handle, MyConfig.MyCookie(),path);

        message.post(path,null);
    }

    private void setListView() {
        lv_list.setAdapter(new MyMessageAdapter());
        lv_list.setOnItemClickListener(new MyItemClick());
        lv_list.setOnScrollListener(new MyScroll());
    }

    @Override
    public void onRefresh(){
        // Routed through scrollHandle so pull-to-refresh shares the header update and reload of
        // case 1.
        scrollHandle.sendEmptyMessage(1);

    }


    private void GetMore() {
        // Same endpoint as GetList, plus the page number already advanced by MyScroll.
        String path="http://fundapp.example/port2/getMessageList.php"
                +"?user_id="+user_id+"&page="+page;
        Handler handle=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 1:
                        // the adapter attached to the list must be notified of the new items
                        MyMessageAdapter adapter=(MyMessageAdapter)lv_list.getAdapter();
                        // The cast above holds because GetMore is only reached through MyScroll,
                        // which setListView installs together with a MyMessageAdapter after a
                        // successful load.
                        String data=msg.getData().getString("data");
                        ly_footer.setVisibility(View.GONE);
                        try{
                          JSONArray jsonArray=new JSONArray(data);
                            for(int i=0;i<jsonArray.length();i++){
                                JSONObject jsb=jsonArray.getJSONObject(i);
                                String status=jsb.getString("status");
                                String id=jsb.getString("id");
                                String name=jsb.getString("name");
                                String type=jsb.getString("type");
                                String content=jsb.getString("content");
                                MessageData messageData=new MessageData(status,id,name,type,content);
                               adapter.addItem(messageData);
                            }
                            // One notify after the whole page is appended; an empty array adds
                            // nothing and leaves the list as it was.
                            adapter.notifyDataSetChanged();
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        Toast.makeText(MessageList.this,"网络连接超时",Toast.LENGTH_LONG).show();
                        break;
                }

            }
        };
        HttpRequestThread message=new HttpRequestThread(handle, MyConfig.MyCookie(),path);
        message.post(path,null);

    }

    /**
     * Reads messageDataList directly; item clicks use the position, not getItem or getItemId.
     */
    private class MyMessageAdapter extends BaseAdapter

    {
        @Override
        public int getCount()

        {

            return messageDataList.size();
        }

        @Override
        public Object getItem(int position)
        {

            return null;
        }
        @Override
        public long getItemId(int position)
        {
                return 0;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup)

        {
            MessageData data=messageDataList.get(position);
            // A new row is inflated on every call instead of reusing convertView, so the red
            // colour set for an unread row never carries over to a read one.
            View view=View.inflate(MessageList.this,R.layout.message_list_item,null);
            TextView tv_id=(TextView)view.findViewById(R.id.message_item_id);
            TextView tv_type=(TextView)view.findViewById(R.id.message_item_title);
            TextView tv_content=(TextView)view.findViewById(R.id.message_item_content);
            tv_id.setText(data.getId());
            // Type label: "system" and "recharge" each get their own title, and any other type
            // gets the generic one.
            if(data.getType().equals("system"))
            tv_type.setText("系统消息");
            else if(data.getType().equals("recharge"))
            tv_type.setText("充值通知");
            else
                tv_type.setText("其他消息");
            // Status "0" marks an unread message: the title turns red and gains an unread suffix.
            if(data.getStatus().equals("0")){
                tv_type.setTextColor(Color.RED);
                if(data.getType().equals("system"))
                    tv_type.setText("系统消息-未读");
                else if(data.getType().equals("recharge"))
                    tv_type.setText("充值通知-未读");
                else
                    tv_type.setText("其他消息-未读");
            }
            // The row shows the message name; the full content is only passed on when the row is
            // tapped.
            tv_content.setText(data.getName());
            return view;

        }
        public void addItem(MessageData data){
            messageDataList.add(data);

        }
    }

    /**
     * Only result code 1 from a child activity reloads the list from page one; the request code is
     * ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode){
            case 1:
                GetList();
                break;
        }
    }


    private class MyScroll implements AbsListView.OnScrollListener{
        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState){
            // Load-more fires only when scrolling settles with the last row visible. The message
            // is queued, so page++ runs before GetMore reads the page. After a reload page is 1,
            // so the first load-more requests page 2 and the next requests page 3.
            if(lastItem==itemCount&&scrollState==SCROLL_STATE_IDLE){
                scrollHandle.sendEmptyMessage(2);
                page++;
            }
        }
        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int itemCounts){
            firstItem=firstVisibleItem;
            // One past the last visible index. For example, rows 10 to 19 visible gives 20, which
            // matches an item count of 20 when the bottom is shown.
            lastItem=firstVisibleItem+visibleItemCount;
            itemCount=itemCounts;
        }
    }
    private class MyItemClick implements AdapterView.OnItemClickListener{
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id){
            // The id comes from the tapped row's own view, while the content is looked up by
            // position in messageDataList.
            TextView textView=(TextView)view.findViewById(R.id.message_item_id);
           String ids=textView.getText().toString().trim();
                        MessageData datas=messageDataList.get(position);
                        Intent intent=new Intent();
                        intent.putExtra("msg_id",ids);
                        intent.putExtra("content",datas.getContent());
                        intent.setClass(MessageList.this,ShowMessage.class);
                        // Request code 0 is never checked; onActivityResult only looks at the
                        // result code.
                        startActivityForResult(intent,0);
        }
    }

}
