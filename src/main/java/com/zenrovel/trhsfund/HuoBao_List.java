/*
 * Fetches the product list, shows it in a ListView and gates buying behind a login check.
 * onCreateView loads the "user" preferences, inflates the layout and calls initData, whose reply
 * reaches handle. setData then rebuilds hblist from the JSON array and installs a fresh adapter.
 * Tapping an open product's button reads isLogin; if it is set, checkLogin asks the account
 * endpoint about the session. Depending on the reply, it either opens HuoBaoTender with that
 * product id or shows the login prompt from showDialog.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrovel.trhsfund.DataGet.HuoBaoList;
import com.zenrovel.trhsfund.unitil.HttpRequestThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HuoBao_List extends Fragment{
    private ListView listView;
    /**
     * Backing list for the adapter; cleared and refilled on every setData call.
     */
    private List<HuoBaoList> hblist = new ArrayList<HuoBaoList>();
    private View hb_view;
    /**
     * Assigned in onCreateView and read later by row click handlers and checkLogin, which
     * therefore only run after the view exists.
     */
    private SharedPreferences shared;
    private ProgressDialog progressDialog;
    /**
     * Created on the main thread during field initialisation, so setData and the toasts run on the
     * UI thread.
     */
    private Handler handle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String data = msg.getData().getString("data");
                    setData(data);
                    break;
                case 2:
                    Toast.makeText(getContext(),"网络连接失败",Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };
    private void setData(String data){
        // Cleared before parsing, so stale rows never survive. If the third object lacks "status",
        // the first two products stay in the list and the rest are dropped.
        hblist.clear();
        try {
            JSONArray jsonArray = new JSONArray(data);
            for (int i = 0;i < jsonArray.length();i++){
                JSONObject jsb = jsonArray.getJSONObject(i);
                // Must be an integer string, since getView feeds it to Integer.parseInt.
                String scale = jsb.getString("scale");   // 进度
                String deadline = jsb.getString("deadline");
                String huobao_id = jsb.getString("huobao_id");  // 产品id
                String name = jsb.getString("name"); // 产品名称
                String account = jsb.getString("account"); // 金额
                String apr = jsb.getString("earnings_rate_min"); //收益率
                String status = jsb.getString("status");
                HuoBaoList huobao = new HuoBaoList(scale,deadline,huobao_id,name,account,apr,status);
                hblist.add(huobao);

            }

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getContext(),"获取数据失败",Toast.LENGTH_LONG).show();
        }
        // Runs after the catch as well, so the list always shows whatever was parsed, even when
        // that is nothing.
        setListView();
    }


    private void setListView(){
        // A new adapter each time makes the ListView reread hblist from scratch.
        listView.setAdapter(new MyListAdapter());
    }


    private class MyListAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return hblist.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            final HuoBaoList huoBaoList = hblist.get(i);
            // A fresh row is inflated on every call and convertView is not reused, so each row
            // starts from the layout's defaults.
            View huobaoView = View.inflate(getContext(), R.layout.huobao_list_item, null);
            TextView name = (TextView) huobaoView.findViewById(R.id.huobao_name);
            TextView apr = (TextView) huobaoView.findViewById(R.id.huobao_apr);
            ProgressBar progressBar = (ProgressBar) huobaoView.findViewById(R.id.huobao_progress);
            TextView tender = (TextView) huobaoView.findViewById(R.id.huobao_tender);
            TextView account = (TextView) huobaoView.findViewById(R.id.huobao_account);
            // Only status "2" leaves the buy button active. Any other value, e.g. "3", greys it
            // out and labels it full with no click listener.
            if (!huoBaoList.getStatus().equals("2")){
                tender.setBackgroundResource(R.drawable.status_false);
                tender.setText("已满");
            }else {
                tender.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Read at click time rather than when the row is built, so logging in
                        // later takes effect without reloading the list.
                        boolean isLogin = shared.getBoolean("isLogin", false);
                        if (isLogin) {
                            checkLogin(huoBaoList.getHuobao_id());
                        } else {
                            showDialog();
                        }
                    }
                });
            }
            name.setText(huoBaoList.getName());
            // The rate gets a percent sign appended, e.g. "8.5" shows as 8.5%.
            apr.setText(huoBaoList.getApr()+"%");
            account.setText(huoBaoList.getAccount());
            // Integer.parseInt throws NumberFormatException for a value like "45.5". A valid 45 is
            // added to the new row's starting secondary progress.
            progressBar.incrementSecondaryProgressBy(Integer.parseInt(huoBaoList.getScale()));
            return huobaoView;
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        shared = getActivity().getSharedPreferences("user",Context.MODE_PRIVATE);
        hb_view = inflater.inflate(R.layout.activity_huo_bao, null);//加入fragment布局
        listView = (ListView) hb_view.findViewById(R.id.huobao_listview);
        initData();
        return hb_view;
    }
    private void initData(){
        // No CookieManager is passed here, unlike the purchase and login-check requests.
        HttpRequestThread httpRequestThread = new HttpRequestThread(handle);
        String path = "http://fund.example/port2/getHuobaoList.php";
        httpRequestThread.post(path,null);

    }
    /**
     * Confirms the stored session with the server before opening the purchase screen; id is final
     * so the inner handler can forward it.
     */
    private void checkLogin(final String id){
        Handler checkHandle = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        String data = msg.getData().getString("data");
                        try {
                            JSONObject jsb = new JSONObject(data);

                            // Any reply carrying a "code" key counts as not logged in, whatever
                            // its value. Otherwise the reply is taken as account data and the
                            // purchase screen opens.
                            if (jsb.has("code")){
                                showDialog();
                            }else{
                                    Intent intent = new Intent();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("huobao_id",id);
                                    intent.putExtras(bundle);
                                    intent.setClass(getContext(), HuoBaoTender.class);
                                    startActivity(intent);
                            }
                        } catch (JSONException e) {
                            // A body that is not a JSON object is only logged, so nothing visible
                            // follows the tap.
                            e.printStackTrace();
                        }
                        break;

                    case 2:
                        Toast.makeText(getContext(), "网络连接错误", Toast.LENGTH_LONG).show();
                        break;
                }
            }
        };
        String cookies = shared.getString("cookies", "");
        String user_id = shared.getString("userId","");
        // The user id goes in the query string, so an empty stored id yields a bare "user_id="
        // parameter.
        String path  = "http://fund.example/port2/getUserAccount.php?user_id="+user_id;
        CookieManager cookieManager = CookieManager.getInstance();
        // Cookies are set against the full request URL here, whereas HuoBaoTender sets them on the
        // site root.
        cookieManager.setCookie(path,cookies);
        HttpRequestThread httpThread = new HttpRequestThread(checkHandle,cookieManager,path);
        httpThread.post(path,null);
    }
    private void showDialog(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setMessage("请登录您的账户");
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Opens the login screen; AlertDialog dismisses itself after a button click.
                startActivity(new Intent(getContext(), UserLogin.class));
            }
        });
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        dialog.create();
        dialog.show();
    }

}
