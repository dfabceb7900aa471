/*
 * Shows the detail page for one investment item, identified by an id passed in the starting
 * Intent, and lets a logged-in user go on to place a tender. onCreate builds four tabs driven by a
 * radio group, then starts two HTTP requests through HttpRequestThread: one for the item details,
 * rendered by setTexts, and one for the tender history, rendered into a list by setListView.
 * Replies come back as Handler messages: what 1 carries the response body under the "data" key,
 * and on the shared handler what 2 reports a network error. The progress dialog, the image loader
 * and tenderLists are all set up in onCreate before any reply can be handled, and the reply code
 * relies on them.
 */
package com.zenrovel.trhsfund.Account;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrovel.trhsfund.R;
import com.zenrovel.trhsfund.Tender;
import com.zenrovel.trhsfund.UserLogin;
import com.zenrovel.trhsfund.unitil.HttpRequestThread;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZhaiBaoTender extends AppCompatActivity {

    /**
     * The item id read from the Intent extras. It is appended to both request paths and forwarded
     * to the tender screen.
     */
    private String zhaibao_id;
    private TextView name;
    private TextView apr;
    private TextView time_limit;
    private TextView account;
    private TextView other;
    private ProgressBar progressBar;
    private TextView tender_btn;
    private ProgressDialog progressDialog;
    private ListView listView;
    private List<TenderList> tenderLists;
    private LinearLayout pics;
    private LinearLayout programe_pic;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    private TabHost tabHost;
    /**
     * Each of these four strings serves as both the tab tag and its visible label. MyRadioOnclick
     * selects tabs by these same fields, so the tabs and the radio buttons stay matched.
     */
    private String pro_info = "项目详情";
    private String fengkong_info = "风控措施";
    private String pic_info = "证照合同";
    private String tender_user = "投标记录";

    private RadioGroup radioGroup;
    private RadioButton pro_rad;
    private RadioButton pic_rad;
    private RadioButton fk_rad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The starting Intent must carry extras. getExtras returns null when there are none, and
        // this line would then throw.
        zhaibao_id = intent.getExtras().getString("zhaibao_id");

        setContentView(R.layout.zhaibao_tender);

        tabHost = (TabHost) findViewById(R.id.tabHost);
        tabHost.setup();

        //项目详情
        TabHost.TabSpec tab1 = tabHost.newTabSpec(pro_info);
        tab1.setContent(R.id.linearLayout);
        tab1.setIndicator(pro_info);
        tabHost.addTab(tab1);

        //风控措施
        TabHost.TabSpec tab2 = tabHost.newTabSpec(fengkong_info);
        tab2.setContent(R.id.linearLayout2);
        tab2.setIndicator(fengkong_info);
        tabHost.addTab(tab2);

        //证照合同
        TabHost.TabSpec tab3 = tabHost.newTabSpec(pic_info);
        // The third tab's content is the same invest_pics layout later held in pics, so the
        // xmzl_images added in setTexts appear in this tab.
        tab3.setContent(R.id.invest_pics);
        tab3.setIndicator(pic_info);
        tabHost.addTab(tab3);

        //投标记录
        TabHost.TabSpec tab4 = tabHost.newTabSpec(tender_user);
        tab4.setContent(R.id.linearLayout4);
        tab4.setIndicator(tender_user);
        tabHost.addTab(tab4);

        // Must exist before the queued message 3 clears it and before setListView appends to it.
        tenderLists = new ArrayList<>();

        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(new MyRadioOnclick());
        pro_rad = (RadioButton) findViewById(R.id.first);
        // Checking this button after the listener is attached fires MyRadioOnclick, which selects
        // the details tab.
        pro_rad.setChecked(true);

        name = (TextView) findViewById(R.id.zhaibao_name);
        apr = (TextView) findViewById(R.id.zhaibao_apr);
        time_limit = (TextView) findViewById(R.id.zhaibao_time_limit);
        account = (TextView) findViewById(R.id.zhaibao_account);
        other = (TextView) findViewById(R.id.zhaibao_other);
        progressBar = (ProgressBar) findViewById(R.id.zhaibao_progress);
        tender_btn = (TextView) findViewById(R.id.btn_tender);
        pics = (LinearLayout) findViewById(R.id.invest_pics);
        programe_pic = (LinearLayout) findViewById(R.id.program_pic);

        //加载图片
        imageLoader = ImageLoader.getInstance();
        // The loader and options must be ready before setTexts runs, because setTexts uses them to
        // fetch every image.
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        //返回上一页
        TextView tv_back = (TextView) findViewById(R.id.btn_back);
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listView = (ListView) findViewById(R.id.tender_list);
        // Shows the spinner and requests the details. The dialog it creates is cancelled by the
        // shared handler on message 1 or 2.
        initData();

        // Queues the tender-history fetch on the main thread's message queue instead of calling
        // GetTenderLog directly. The handler clears tenderLists first.
        handle.sendEmptyMessage(3);
    }

    private void GetTenderLog(){
        // A private handler for the history request. It only acts on what 1, so a failed history
        // request leaves the list empty and shows no message.
        Handler MyHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 1:
                        String data = msg.getData().getString("data");
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            JSONArray jsonArray = jsonObject.getJSONArray("list");
                            // The reply must be an object holding a "list" array. A parse error is
                            // only printed, and the list view is left without an adapter.
                            setListView(jsonArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        HttpRequestThread tenderLog = new HttpRequestThread(MyHandler);
        String path = "http://fund-portal.example/port2/getLoanDetail.php?borrow_id="+zhaibao_id;
        tenderLog.post(path,null);
    }

    private void setListView(JSONArray jsonArray){
        // Each entry needs account, username and addtime. An entry missing any of them is skipped,
        // and the loop continues with the next entry.
        for(int i=0;i<jsonArray.length();i++){
            try {
                JSONObject jsb = jsonArray.getJSONObject(i);
                String tender_account = jsb.getString("account");
                String username = jsb.getString("username");
                String addtime = jsb.getString("addtime");

                TenderList tenderList = new TenderList(username,tender_account,addtime);
                tenderLists.add(tenderList);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A new adapter is attached after every fetch. It reads tenderLists directly, which is why
        // message 3 clears the list before fetching again.
        listView.setAdapter(new MyListAdapter());
    }

    private void initData(){
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("加载中...");
        progressDialog.setIndeterminate(false);
        progressDialog.show();

        HttpRequestThread httpThread = new HttpRequestThread(handle);
        String path ="http://fund-portal.example/port2/getInvestContent.php?borrow_id="+zhaibao_id;
        httpThread.post(path,null);
    }

    /**
     * Every field below is read with getString, so the reply must contain all of them. The first
     * missing field throws into the catch at the end, and no view after it is updated.
     */
    private void setTexts(String data){
        try {
            JSONObject jsb = new JSONObject(data);

            String zhaibao_name   = jsb.getString("name");

            String zhaibao_apr    = jsb.getString("apr");
            String zhaibao_isday  = jsb.getString("isday");
            String zhaibao_time_limit = jsb.getString("time_limit");
            String zhaibao_time_limit_day = jsb.getString("time_limit_day");

            String zhaibao_isdxb  = jsb.getString("is_dxb");
            String zhaibao_pwd    = jsb.getString("pwd");
            String zhaibao_account= jsb.getString("account");
            String zhaibao_other  = jsb.getString("other");
            String zhaibao_zsb    = jsb.getString("zsb");
            String zhaibao_lowest = jsb.getString("lowest_account");
            String zhaibao_most   = jsb.getString("most_account");
            String zhaibao_scale  = jsb.getString("scale");

            String zhaibao_style  = jsb.getString("style");
            String zhaibao_fk     = jsb.getString("fk");

            TextView lay_time  = (TextView) findViewById(R.id.lay_time_limit);
            TextView lay_style = (TextView) findViewById(R.id.lay_style);
            TextView lay_lowest = (TextView) findViewById(R.id.lay_lowest);
            TextView lay_most = (TextView) findViewById(R.id.lay_most);
            TextView lay_zsb = (TextView) findViewById(R.id.lay_zsb);

            // A maximum of "0" means no upper limit. Any other value is shown with the currency
            // unit, for example "5000" becomes "5000元".
            if(zhaibao_most.equals("0")){
                lay_most.setText("无限制");
            }else {
                lay_most.setText(zhaibao_most+"元");
            }

            // When isday is "1" the term is counted in days taken from time_limit_day, so "15"
            // shows as "15天". Otherwise the term is counted in months taken from time_limit, so
            // "6" shows as "6个月".
            if(zhaibao_isday.equals("1")){
                time_limit.setText(zhaibao_time_limit_day+"天");
                lay_time.setText(zhaibao_time_limit_day+"天");
            }else {
                lay_time.setText(zhaibao_time_limit+"个月");
                time_limit.setText(zhaibao_time_limit+"个月");
            }

            // Only style codes 1, 2 and 3 are mapped to text. Any other code leaves lay_style as
            // the layout defines it.
            if(zhaibao_style.equals("3")){
                lay_style.setText("到期还本,按季付息");
            }
            if(zhaibao_style.equals("2")){
                lay_style.setText("一次性还本付息");
            }
            if(zhaibao_style.equals("1")){
                lay_style.setText("到期还本,按月付息");
            }

            lay_zsb.setText("以"+zhaibao_zsb+"元整数倍递增");

            lay_lowest.setText(zhaibao_lowest+"元");

            name.setText(zhaibao_name);
            apr.setText(zhaibao_apr);
            account.setText("募集金额:￥" + zhaibao_account);
            other.setText("剩余金额:￥"+ zhaibao_other);

            // The field's string form is checked before it is read as an array. Each entry is a
            // path appended to the portal host and loaded asynchronously into a new ImageView.
            if(!jsb.getString("content_images").isEmpty()){
                JSONArray content_images = jsb.getJSONArray("content_images");
                for(int i=0;i<content_images.length();i++){
                    String url = "http://fund-portal.example"+content_images.getString(i);
                    ImageView imageView = new ImageView(getApplicationContext());
                    imageLoader.displayImage(url, imageView, options);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    programe_pic.addView(imageView);
                }
            }

            LinearLayout fk_lay = (LinearLayout) findViewById(R.id.linearLayout2);
            // The risk-control text is split on the full-width semicolon, with one TextView per
            // part. For example, "a；b；c" becomes three rows.
            String[] lay_content = zhaibao_fk.split("；");
            for (int i = 0; i < lay_content.length; i++) {
                TextView tv_view = new TextView(this);
                // The width is whatever fk_lay reports at this moment. The call happens in a
                // message handler, so it depends on whether the layout has been measured yet.
                tv_view.setWidth(fk_lay.getWidth());
                tv_view.setTextSize(20);
                tv_view.setPadding(0,10,0,10);
                tv_view.setText(lay_content[i]);
                fk_lay.addView(tv_view);
            }

            // The scale is floored to an int. For example, "87.6" becomes 87 and "99.99" becomes
            // 99, so only a value whose floor is exactly 100 marks the item full and disables the
            // button.
            int scale = (int) Math.floor(Double.parseDouble(zhaibao_scale));
            // This adds to the existing secondary progress rather than setting it.
            progressBar.incrementSecondaryProgressBy(scale);
            if (scale == 100) {
                tender_btn.setText("已满");
                tender_btn.setBackgroundResource(R.drawable.status_false);
                tender_btn.setEnabled(false);
            }else {
                tender_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The login flag is read at click time, so a user who logs in after the
                        // page opens can tender on the next click.
                        SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
                        boolean isLogin = sp.getBoolean("isLogin", false);
                    /*如果没有登录，让其登录*/
                        if(!isLogin){
                            AlertDialog.Builder alert=new AlertDialog.Builder(ZhaiBaoTender.this);
                            alert.setMessage("请先登录账户");
                            // The positive button only dismisses the dialog. The negative button
                            // opens UserLogin.
                            alert.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alert.setNegativeButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(getApplicationContext(), UserLogin.class));
                                }
                            });
                            alert.show();
                        }else{
                            // The tender screen receives the id plus the step, min, max, and the
                            // is_dxb and pwd values, all as strings taken from this same reply.
                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putString("zhaibao_id", zhaibao_id);
                            bundle.putString("zhaibao_zsb", zhaibao_zsb);
                            bundle.putString("zhaibao_isdxb", zhaibao_isdxb);
                            bundle.putString("zhaibao_pwd", zhaibao_pwd);
                            bundle.putString("zhaibao_lowest", zhaibao_lowest);
                            bundle.putString("zhaibao_most", zhaibao_most);
                            intent.putExtras(bundle);
                            intent.setClass(v.getContext(), Tender.class);
                            startActivity(intent);
                        }
                    }
                });
            }

            // These images go into pics, the content of the third tab.
            if(!jsb.getString("xmzl_images").isEmpty()) {
                JSONArray jsonArray = jsb.getJSONArray("xmzl_images");
                for (int i = 0; i < jsonArray.length(); i++) {
                    String url = "http://fund-portal.example"+jsonArray.getString(i);
                    ImageView im = new ImageView(getApplicationContext());
                    imageLoader.displayImage(url, im, options);
                    im.setScaleType(ImageView.ScaleType.FIT_XY);
                    pics.addView(im);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by initData, which expects 1 or 2 back, and by onCreate's message 3, which triggers
     * the history fetch.
     */
    private Handler handle=new Handler()
    {
        @Override
        public void handleMessage(Message msg){
            switch (msg.what){
                case 1:
                    String data = msg.getData().getString("data");
                    // The dialog is cancelled before parsing, so it closes even if setTexts fails
                    // partway through.
                    progressDialog.cancel();
                    setTexts(data);
                    break;
                case 2:
                    progressDialog.cancel();
                    Toast.makeText(ZhaiBaoTender.this,"网络连接错误",Toast.LENGTH_LONG).show();
                    break;
                case 3:
                    tenderLists.clear();
                    GetTenderLog();
                    break;
                default:
                    break;
            }
        }
    };

    //投标列表适配器
    private class MyListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The row count follows tenderLists, which is rebuilt on each history fetch.
            return tenderLists.size();
        }

        @Override
        public Object getItem(int position) {
            // No item object or stable id is exposed. Rows are built straight from tenderLists in
            // getView.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TenderList list = tenderLists.get(position);
            // A new row is inflated on every call.
            View view = View.inflate(ZhaiBaoTender.this,R.layout.tender_log_item,null);
            TextView id = (TextView) view.findViewById(R.id.tender_log_id);
            TextView username = (TextView) view.findViewById(R.id.tender_log_username);
            TextView account = (TextView) view.findViewById(R.id.tender_log_account);
            TextView time = (TextView) view.findViewById(R.id.tender_log_addtime);

            // The row number is 1-based, so position 0 shows "1".
            id.setText(""+(position+1));

            // Only the first three characters of the username are kept, followed by a mask. For
            // example, "alice" shows "ali***", and "bo" shows "bo***" because of the min with the
            // length.
            String user = list.getUsername().substring(0,Math.min(3,list.getUsername().length()));
            username.setText(user+"***");

            String tender_account = "￥:"+list.getTender_account();
            account.setText(tender_account);

            SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // addtime must be a numeric string in seconds. It is multiplied by 1000 because Date
            // expects milliseconds, so "60" becomes 60000. A non-numeric value makes parseLong
            // throw, and nothing here catches it.
            long times = Long.parseLong(list.getAddtime());
            String addtime = date.format(new Date(times*1000));
            time.setText(addtime);
            return view;
        }
    }

    //切换标签页
    private class MyRadioOnclick implements RadioGroup.OnCheckedChangeListener{

        @Override
        public void onCheckedChanged(RadioGroup group, int id) {
            // Each radio id selects the tab whose tag is the matching field. The id named thread
            // maps to the pictures tab.
            switch (id){
                case R.id.first:
                    tabHost.setCurrentTabByTag(pro_info);
                    break;
                case R.id.second:
                    tabHost.setCurrentTabByTag(fengkong_info);
                    break;
                case R.id.thread:
                    tabHost.setCurrentTabByTag(pic_info);
                    break;
                case R.id.four:
                    tabHost.setCurrentTabByTag(tender_user);
                    break;
                default:
                    break;
            }
        }
    }
}
