/*
 * Activity screen for adding or editing a user's bank card. It reads the card record from the
 * launching intent, prefills the text fields, and loads a bank list and a province list from the
 * server into spinners. Choosing a province requests its cities and choosing a city requests its
 * areas, so the spinners form a chain whose listeners store the chosen ids in fields. Each reply
 * reaches a Handler made here: what 1 carries the JSON body under "data", and what 2 shows a
 * timeout toast. Submit checks the card fields and posts them with the stored ids; a reply code of
 * "0" sets result 1 and closes the screen.
 */
package com.zenrovel.trhsfund.Account;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrovel.trhsfund.DataGet.AreaData;
import com.zenrovel.trhsfund.DataGet.BankListData;
import com.zenrovel.trhsfund.DataGet.CityData;
import com.zenrovel.trhsfund.DataGet.ProviceData;
import com.zenrovel.trhsfund.R;
import com.zenrovel.trhsfund.unitil.HttpRequestThread;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the parsed lists, the ids picked in the spinners and the record values from the intent as
 * fields, because each reply handler and each inner listener reads or writes them across separate
 * callbacks.
 */
public class BankUpdate extends AppCompatActivity {

    /**
     * Shared WebView cookie store, loaded with the saved session cookies in onCreate and handed to
     * the requests that pass it.
     */
    private CookieManager cookiesManager;
    private Spinner spinner;
    private Spinner provice_spinner;
    private Spinner city_spinner;
    private Spinner area_spinner;
    /**
     * Bank entries parsed from the server; MySpinner draws from this list and MySpinnerItem
     * indexes it by the spinner position.
     */
    private List<BankListData> spinnerList;
    private List<ProviceData> proviceList;
    /**
     * Cleared and refilled on each province choice, so it only ever holds the cities of the latest
     * province.
     */
    private List<CityData> cityList;
    /**
     * Cleared and refilled on each city choice, in the same way as cityList.
     */
    private List<AreaData> areaList;
    private EditText et_card_num;
    private EditText et_card_num_again;
    private EditText et_bank_branch;
    /**
     * Record id of the card being edited; it is posted back unchanged as the "id" field on submit.
     */
    private String id;
    private String user_id;
    private String type;
    private String bank_realname;
    private String bank_num;
    private String bank_branch;
    /**
     * Set only by MySpinnerItem; it stays null until the bank spinner reports a selection.
     */
    private String bank_id ;
    /**
     * These three ids are written by the spinner listeners and sent as province, city and area on
     * submit.
     */
    private String provice_id;
    private String city_id;
    private String area_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_update);
        //获得传递值
        Bundle bundle = this.getIntent().getExtras();
        this.user_id = bundle.getString("user_id");
        this.id = bundle.getString("bank_id");
        // The id "0000" puts the screen in add mode; any other id puts it in edit mode.
        if (this.id.equals("0000")){
            this.type = "add";
        }else{
            this.type = "edit";
        }
        this.bank_realname = bundle.getString("bank_realname");
        this.bank_num = bundle.getString("bank_num");
        this.bank_branch = bundle.getString("bank_branch");

        this.spinner = (Spinner) this.findViewById(R.id.spinner);
        this.provice_spinner = (Spinner) this.findViewById(R.id.provice_spinner);
        this.city_spinner = (Spinner) this.findViewById(R.id.city_spinner);
        this.area_spinner = (Spinner) this.findViewById(R.id.area_spinner);
        this.et_card_num = (EditText) this.findViewById(R.id.bank_number);
        // Only the first card field is prefilled, so the user must type the number again in the
        // confirmation field before Submit accepts it.
        this.et_card_num.setText(this.bank_num);
        this.et_card_num_again = (EditText) this.findViewById(R.id.bank_number_again);
        this.et_bank_branch = (EditText) this.findViewById(R.id.bank_branch);
        this.et_bank_branch.setText(this.bank_branch);

        this.spinnerList = new ArrayList<BankListData>();
        this.proviceList = new ArrayList<ProviceData>();
        this.cityList = new ArrayList<CityData>();
        this.areaList = new ArrayList<AreaData>();

        //cookies同步
        SharedPreferences preferences = getSharedPreferences("user",MODE_PRIVATE);
        // Session cookies are kept in the "user" preferences under "cookies" and are copied into
        // the CookieManager before any request is built.
        String cookies = preferences.getString("cookies","");
        this.cookiesManager = CookieManager.getInstance();
        this.cookiesManager.setCookie("http://fund-portal.example",cookies);

        //返回按钮
        TextView tv_back = (TextView) this.findViewById(R.id.btn_back);
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BankUpdate.this.finish();
            }
        });

        //加载银行列表
        this.BankList();

        //加载省份开始
        this.provice();
    }

    //加载省份
    private void provice(){
        // The pid=0 query returns the top level of the region tree; city() and area() call the
        // same endpoint with a parent id.
        String path = "http://fund-portal.example/port2/getAreaList.php?pid=0";
        // Created on the UI thread, so handleMessage runs there and may update the spinners and
        // show toasts directly.
        Handler handle = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 1:
                        String data = msg.getData().getString("data");
                        try {
                            JSONArray jsonArray = new JSONArray(data);
                            for(int i=0;i<jsonArray.length();i++){
                                JSONObject jsb = jsonArray.getJSONObject(i);
                                String id = jsb.getString("id");
                                String name = jsb.getString("name");
                                ProviceData provice = new ProviceData(id,name);
                                // Appends without clearing first, since this list is filled only
                                // by the single call made from onCreate.
                                proviceList.add(provice);
                            }
                            //显示省份列表
                            provice_spinner.setAdapter(new MyProvice());
                            provice_spinner.setOnItemSelectedListener(new MyProviceItem());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        Toast.makeText(BankUpdate.this,"网络连接超时",Toast.LENGTH_LONG).show();
                        break;
                }
            }
        };
        // Unlike the bank list and submit requests, the region requests pass no cookie manager or
        // path to the constructor.
        HttpRequestThread provice = new HttpRequestThread(handle);
        provice.post(path,null);
    }

    //加载银行列表
    private void BankList(){
        // Bank names are read from a linkage list; each entry has an "id" and a "value" field, not
        // a "name".
        String path = "http://fund-portal.example/port2/getLinkages.php?type_id=25";
        Handler bankHandle = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 1:
                        String data = msg.getData().getString("data");
                        try {
                            JSONArray jsonArray = new JSONArray(data);
                            for(int i=0;i<jsonArray.length();i++){
                                JSONObject jsb = jsonArray.getJSONObject(i);
                                String id = jsb.getString("id");
                                String value = jsb.getString("value");
                                BankListData bank = new BankListData(id,value);
                                spinnerList.add(bank);
                            }
                            //银行列表
                            spinner.setAdapter(new MySpinner());
                            spinner.setOnItemSelectedListener(new MySpinnerItem());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        Toast.makeText(BankUpdate.this,"网络连接超时",Toast.LENGTH_LONG).show();
                        break;
                }
            }
        };
        // This request passes the cookie manager and path, as StartSubmit does.
        HttpRequestThread bank = new HttpRequestThread(bankHandle,this.cookiesManager,path);
        bank.post(path,null);
    }

    //加载城市列表
    private void city(String provice_id){
        // Example: choosing a province with id "5" requests the entries whose parent is "5", which
        // fill the city spinner.
        String path = "http://fund-portal.example/port2/getAreaList.php?pid="+provice_id;
        Handler handle = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 1:
                        String data = msg.getData().getString("data");
                        try {
                            JSONArray array = new JSONArray(data);
                            // Clearing first means switching province replaces the old cities
                            // rather than adding to them.
                            cityList.clear();
                            for(int i=0;i<array.length();i++){
                                JSONObject jsb = array.getJSONObject(i);
                                String id = jsb.getString("id");
                                String name = jsb.getString("name");
                                CityData city = new CityData(id,name);
                                cityList.add(city);
                            }
                            // A new adapter resets the selection to the first city, which fires
                            // MyCityItem and reloads the areas for that city.
                            city_spinner.setAdapter(new MyCity());
                            city_spinner.setOnItemSelectedListener(new MyCityItem());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        Toast.makeText(BankUpdate.this,"网络连接超时",Toast.LENGTH_LONG).show();
                        break;
                }
            }
        };
        HttpRequestThread city = new HttpRequestThread(handle);
        city.post(path,null);
    }

    //加载区域列表
    private  void area(String city_id){
        // A city id is used as the parent id, so this returns the areas under that city.
        String path = "http://fund-portal.example/port2/getAreaList.php?pid="+city_id;
        Handler handle = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 1:
                        String data = msg.getData().getString("data");
                        try {
                            JSONArray array = new JSONArray(data);
                            // Clearing first means switching city replaces the old areas.
                            areaList.clear();
                            for(int i=0;i<array.length();i++){
                                JSONObject jsb = array.getJSONObject(i);
                                String id = jsb.getString("id");
                                String name = jsb.getString("name");
                                AreaData area = new AreaData(id,name);
                                areaList.add(area);
                            }
                            area_spinner.setAdapter(new MyArea());
                            area_spinner.setOnItemSelectedListener(new MyAreaItem());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        Toast.makeText(BankUpdate.this,"网络连接超时",Toast.LENGTH_LONG).show();
                        break;
                }
            }
        };
        HttpRequestThread area = new HttpRequestThread(handle);
        area.post(path,null);
    }

    //提交信息
    public void Submit(View view) throws UnsupportedEncodingException {
        // Both card fields are trimmed, so spaces typed around the number do not cause a mismatch.
        String card_num = this.et_card_num.getText().toString().trim();
        String card_num_again = this.et_card_num_again.getText().toString().trim();
        String branch = this.et_bank_branch.getText().toString().trim();
        // The checks run in order, and only the first failure shows a toast; nothing is sent
        // unless all four pass.
        if(TextUtils.isEmpty(card_num)){
            Toast.makeText(view.getContext(),"卡号不能为空", Toast.LENGTH_LONG).show();
        }else if(TextUtils.isEmpty(card_num_again)){
            Toast.makeText(view.getContext(),"请在输入一次开好", Toast.LENGTH_LONG).show();
        }else if(!card_num.equals(card_num_again)){
            Toast.makeText(view.getContext(),"两次输入的卡号不正确", Toast.LENGTH_LONG).show();
        }else if(TextUtils.isEmpty(branch)){
            Toast.makeText(view.getContext(),"开户支行不能为空", Toast.LENGTH_LONG).show();
        }else{
            HashMap<String,String> hashMap = new HashMap<String, String>();
            // In add mode this sends "0000" as the id.
            hashMap.put("id",this.id);
            hashMap.put("user_id",this.user_id);
            // The bank and region values are whatever the spinner listeners last stored, or null
            // if that list has not reported a selection yet.
            hashMap.put("bank",this.bank_id);
            hashMap.put("account",card_num);
            hashMap.put("branch",branch);
            hashMap.put("province",this.provice_id);
            hashMap.put("city",this.city_id);
            hashMap.put("area",this.area_id);
            this.StartSubmit(hashMap);
        }
    }

    //提交更改
    private void StartSubmit(HashMap<String,String> hashMap){
        String path = "http://fund-portal.example/port2/BankUpdate.php";
        Handler handle = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 1:
                        String data = msg.getData().getString("data");
                        // Logs the raw reply body before it is parsed.
                        Log.i("data",data);
                        try {
                            JSONObject jsb = new JSONObject(data);
                            String status = jsb.getString("code");
                            String alert = jsb.getString("msg");
                            // Only code "0" counts as success; the server's "msg" is shown either
                            // way, but the screen closes only on success.
                            if(status.equals("0")){
                                Toast.makeText(BankUpdate.this,alert,Toast.LENGTH_LONG).show();
                                // Result 1 is returned to the caller on success; the back key
                                // returns the same value.
                                setResult(1);
                                finish();
                            }else{
                                Toast.makeText(BankUpdate.this,alert,Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        Toast.makeText(BankUpdate.this,"网络连接超时",Toast.LENGTH_LONG).show();
                        break;
                }
            }
        };
        HttpRequestThread update = new HttpRequestThread(handle,this.cookiesManager,path);
        update.post(path,hashMap);
    }

    //物理按键的返回键关闭界面
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key also sets result 1 before finishing, and the event is still passed to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.setResult(1);
            this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    //银行列表加载
    private class MySpinner extends BaseAdapter{
        @Override
        public int getCount() {
            return spinnerList.size();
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
            BankListData bank = spinnerList.get(position);
            // A fresh row is inflated on every call and convertView is ignored.
            View view = View.inflate(BankUpdate.this,R.layout.bank_list_item,null);
            TextView bankid = (TextView) view.findViewById(R.id.bank_id);
            // The id is written to a hidden view, so only the bank name shows in the row.
            bankid.setVisibility(View.GONE);
            bankid.setText(bank.getId());
            TextView bankname = (TextView) view.findViewById(R.id.bank_name);
            bankname.setText(bank.getValue());
            return view;
        }
    }

    //银行列表点击事件
    private class MySpinnerItem implements AdapterView.OnItemSelectedListener{
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Keeps the chosen bank's id for Submit, looked up by the same position the adapter
            // drew from.
            BankUpdate.this.bank_id = spinnerList.get(position).getId();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Shows a "please select" toast when the spinner loses its selection.
            Toast.makeText(BankUpdate.this,"请选择",Toast.LENGTH_LONG).show();
        }
    }

    //加载省份
    private class MyProvice extends BaseAdapter{
        @Override
        public int getCount() {
            return proviceList.size();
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
            ProviceData provice = proviceList.get(position);
            View view = View.inflate(BankUpdate.this,R.layout.provice_list_item,null);
            TextView provice_id = (TextView) view.findViewById(R.id.provice_id);
            provice_id.setVisibility(View.GONE);
            provice_id.setText(provice.getId());
            TextView provice_name = (TextView) view.findViewById(R.id.provice_name);
            provice_name.setText(provice.getName());
            return view;
        }
    }

    //选择省份
    private class MyProviceItem implements  AdapterView.OnItemSelectedListener{
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Stores the province id, then loads that province's cities, which in turn loads areas
            // through MyCityItem.
            BankUpdate.this.provice_id = proviceList.get(position).getId();
            BankUpdate.this.city(BankUpdate.this.provice_id);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    //加载城市列表
    private class MyCity extends BaseAdapter{
        @Override
        public int getCount() {
            return cityList.size();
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
            CityData city = cityList.get(position);
            View view = View.inflate(BankUpdate.this,R.layout.city_list_item,null);
            TextView city_id = (TextView) view.findViewById(R.id.city_id);
            city_id.setText(city.getId());
            city_id.setVisibility(View.GONE);
            TextView city_name = (TextView) view.findViewById(R.id.city_name);
            city_name.setText(city.getName());
            return view;
        }
    }

    //选择城市
    private class MyCityItem implements AdapterView.OnItemSelectedListener{
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Stores the city id, then loads the areas under it.
            BankUpdate.this.city_id = cityList.get(position).getId();
            BankUpdate.this.area(BankUpdate.this.city_id);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    //加载区县列表
    private class MyArea extends BaseAdapter{
        @Override
        public int getCount() {
            return areaList.size();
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
            AreaData area = areaList.get(position);
            View view = View.inflate(BankUpdate.this,R.layout.area_list_item,null);
            TextView area_id = (TextView) view.findViewById(R.id.area_id);
            area_id.setVisibility(View.GONE);
            area_id.setText(area.getId());
            TextView area_name = (TextView) view.findViewById(R.id.area_name);
            area_name.setText(area.getName());
            return view;
        }
    }

    //选择区县
    private class MyAreaItem implements AdapterView.OnItemSelectedListener{
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Last link in the chain: it only stores the area id and starts no further load.
            BankUpdate.this.area_id = areaList.get(position).getId();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }
}
