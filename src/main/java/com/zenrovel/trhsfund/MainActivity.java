/*
 * Shows the intro screen that runs before Main. It asks the server for the newest Android version
 * and offers a download dialog if that version is newer than the installed one. It builds a
 * ViewPager of intro images, either from two bundled assets or from Loading_i.jpg files in
 * internal storage, with a row of dots that marks the current page. It also starts the MyScrollPic
 * and MyNotification services. Both the skip text and the start button, which appears on the last
 * page, open Main and finish this activity. listImage, dots and currentIndex are shared by the
 * adapter, the page listener and setCurrentDot.
 */
package com.zenrovel.trhsfund;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrovel.trhsfund.service.MyNotification;
import com.zenrovel.trhsfund.service.MyScrollPic;
import com.zenrovel.trhsfund.unitil.GetFromAssetsFile;
import com.zenrovel.trhsfund.unitil.HttpRequestThread;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private ViewPager extraPager;
    /**
     * Holds the page images in order; listImage holds one ImageView per entry, at the same index.
     */
    private List<Drawable> imgList; // 存放图片的list
    private List<ImageView> listImage; // 存放图片的list

    private ImageView[] dots; // 底部小点的图片
    /**
     * Index of the one dot that is currently disabled, which is how the selected page is marked.
     */
    private int currentIndex; // 记录当前选中位置

    private TextView bt_begin;
    private TextView bt_start;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.demo_xiaoma_intro);
        /*
        检测版本
         */
        String path=MyConfig.WebPort+"getVersion.php?type=android";
        // Created in onCreate, this handler runs on the main thread, so it may build dialogs. It
        // reacts only to what 1, so a failed version check stays silent.
        Handler handle=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 1:
                        String data = msg.getData().getString("data");
                        try {
                            JSONObject jsb=new JSONObject(data);
                            final String ver=jsb.getString("ver");
                            final String current=getVersion();
                            if (!current.equals('0')){
                                // The result is positive only when the server's "ver" is newer;
                                // for example "1.10" against "1.9" compares 10 with 9 and gives a
                                // positive value.
                                if (compareVersion(ver, current)>0){
                                    AlertDialog.Builder builder=new AlertDialog.Builder(MainActivity.this);
                                    builder.setTitle("版本更新");
                                    builder.setMessage("发现新版本"+ver+"(当前"+current+")"+"\n\n"+jsb.getString("desp"));
                                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The download link is built from the server's version
                                            // string and handed to whatever app handles
                                            // ACTION_VIEW for it.
                                            Uri uri = Uri.parse("http://api-host.example/app/app_"+ver+".apk");
                                            Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                            startActivity(it);
                                        }
                                    });
                                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                                    // The reply can arrive after the skip button has already
                                    // opened Main and called finish, and a dialog is not shown on
                                    // an activity that is finishing.
                                    if (!isFinishing()){
                                        builder.create().show();
                                    }
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        // This constructor is given no cookie manager, because the version check needs no login.
        HttpRequestThread httpRequest=new HttpRequestThread(handle);
        httpRequest.post(path, null);
        /*
        版本检测结束
         */


        bt_begin = (TextView) findViewById(R.id.through);
        bt_begin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, Main.class));
                finish();
            }
        });

        bt_start=(TextView)findViewById(R.id.startBt);
        // Stays hidden until setCurrentDot reaches the last page.
        bt_start.setVisibility(View.GONE);

        SharedPreferences sharedPreferences= getSharedPreferences("user",MODE_PRIVATE);
        // The number of Loading_i.jpg files to show; when it is 0 or the key is absent, the two
        // bundled assets are used instead.
        int loadPic=sharedPreferences.getInt("LoadPicCount",0);

        LinearLayout dot_lay = (LinearLayout) findViewById(R.id.dot_list);

        listImage = new ArrayList<ImageView>();
        imgList = new ArrayList<Drawable>();
        Drawable drawable=null;
        if (loadPic<1){
            imgList.clear();
            GetFromAssetsFile getFromAssetsFile=new GetFromAssetsFile(getApplicationContext());
            Drawable img_1=getFromAssetsFile.getImageFrom("bg.png");
            Drawable img_2=getFromAssetsFile.getImageFrom("newapp.png");
            imgList.add(img_1);
            imgList.add(img_2);
        }else {
            imgList.clear();
            // A count of 3 reads Loading_0.jpg, Loading_1.jpg and Loading_2.jpg. A file that is
            // missing or cannot be read still adds a null entry, which gives a page with no
            // background.
            for (int i=0;i<loadPic;i++){
                String filename="Loading_"+i+".jpg";
                drawable=GetDrawable(filename);
                imgList.add(drawable);
            }
        }

        // Each page adds one dot to dot_lay in the same order, so child i of dot_lay is the dot
        // for page i, as long as dot_list starts with no children.
        for (int i = 0; i < imgList.size(); i++) {
            ImageView imageView = new ImageView(this);
            imageView.setBackground(imgList.get(i));
            listImage.add(imageView);

            ImageView dot_view = new ImageView(this);
            dot_view.setImageResource(R.drawable.dote);
            dot_view.setMinimumWidth(30);
            dot_view.setMinimumHeight(20);
            dot_view.setPadding(10, 0, 0, 0);
            dot_lay.addView(dot_view);
        }

        dots = new ImageView[listImage.size()];

        for (int i = 0; i < listImage.size(); i++) {
            dots[i] = (ImageView) dot_lay.getChildAt(i);
            dots[i].setEnabled(true);//未选中

        }

        currentIndex = 0;
        dots[currentIndex].setEnabled(false);//选中当前位置
        // MyScrollPic is started with the action "MyPic", and MyNotification is started with no
        // action.
        Intent intents=new Intent(this, MyScrollPic.class);
        intents.setAction("MyPic");
        startService(intents);
        startService(new Intent(this, MyNotification.class));
        extraPager = (ViewPager) findViewById(R.id.extra_pager);
        extraPager.setAdapter(new MyViewPage());
        extraPager.setOnPageChangeListener(new MyPageChange());
    }


    /**
     * Returns the installed versionName, or "0" if the package lookup throws.
     */
    public String getVersion() {
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            String version = info.versionName;
            return version;
        } catch (Exception e) {
            return "0";
        }
    }
    //按点分的各段数字比较版本号,如1.10比1.9新
    private static int compareVersion(String a, String b) {
        // A segment missing on one side counts as "0", so "1.2" equals "1.2.0" and "2.0.1" beats
        // "2.0". Two all-digit segments compare as numbers; any other pair compares as text, so
        // only the sign of the result matters.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
            int diff = p.matches("\\d+") && q.matches("\\d+") ? Long.compare(Long.parseLong(p), Long.parseLong(q)) : p.compareTo(q);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    /**
     * Uses the ImageViews built in onCreate as pages. instantiateItem returns the view itself as
     * the page key, so isViewFromObject checks identity, and destroyItem removes that same view so
     * it can be added again later.
     */
    private class MyViewPage extends PagerAdapter {

        @Override
        public int getCount() {
            return listImage.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(listImage.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            container.addView(listImage.get(position), 0);
            return listImage.get(position);
        }

        @Override
        public int getItemPosition(Object object) {

            return super.getItemPosition(object);
        }
    }

    private class MyPageChange implements ViewPager.OnPageChangeListener {
        int oldposition = 0;

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int arg0) {
            // setCurrentDot does the visible work; the position is also logged under the
            // "position" tag.
            oldposition = arg0;
            Log.i("position", arg0 + "");
            setCurrentDot(arg0);
        }
    }

    private void setCurrentDot(int positon) {
        // Ignores positions outside the page range and a repeat of the current page, so
        // currentIndex always points to a valid dot.
        if (positon < 0 || positon > listImage.size() - 1 || currentIndex == positon) {
            return;
        }

        dots[positon].setEnabled(false);
        dots[currentIndex].setEnabled(true);

        currentIndex = positon;

        // With two images, selecting position 1 gives 1 + 1 == 2, so the start button appears.
        // Nothing hides it again when the user pages back.
        if ((currentIndex + 1) == listImage.size()){
            bt_start.setVisibility(View.VISIBLE);
            bt_start.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startActivity(new Intent(MainActivity.this, Main.class));
                    finish();
                }
            });

        }

    }

    /**
     * Reads a file from the app's private files directory. It returns null when the file is
     * missing or when reading or decoding throws.
     */
    private Drawable GetDrawable(String filename){
        File file=getFileStreamPath(filename);
        BitmapDrawable bitmap_drawable=null;
        if (file.exists())
            try {
                byte[] data=readStream(openFileInput(filename));
                Bitmap bitmap=BitmapFactory.decodeByteArray(data,0,data.length);
                bitmap_drawable=new BitmapDrawable(Resources.getSystem(),bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        return bitmap_drawable;
    }

    /**
     * Copies the stream in 1 KB chunks until read returns -1, then closes both streams and returns
     * the collected bytes.
     */
    private static byte[] readStream(InputStream inStream) throws Exception
    {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        while ((len = inStream.read(buffer)) != -1)
        {
            outStream.write(buffer, 0, len);
        }
        outStream.close();
        inStream.close();
        return outStream.toByteArray();
    }
}
