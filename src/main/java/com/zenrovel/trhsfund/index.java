package com.zenrovel.trhsfund;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrovel.trhsfund.unitil.GetFromAssetsFile;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

/**
 * A simple {@link Fragment} subclass.
 */
public class index extends Fragment{
    /**
     * Root view, kept so SetScroll can find the pager later, when it is started by the polling
     * handler.
     */
    private View indexView;
    private ViewPager viewPager; //对应的viewPager
    private List<View> views;//滑动的图片集合
    private LinearLayout dot_lay;
    private SharedPreferences sharedPreferences;
    private ProgressDialog progressDialog;
    private ScheduledExecutorService scheduledExecutorService;
    private GetFromAssetsFile getFromAssetsFile;
    private int time;
    private FragmentActivity fragmentManager;
    private int ScrollTime;
    private ImageView[] dots; //小圆点图片的集合
    /**
     * Page the auto-scroll moves to next. onPageSelected keeps it in step with manual swipes.
     */
    private int currentItem = 0; //当前图片的索引号
    private int currentIndex;
    /**
     * Applies currentItem to the pager on the main thread.
     */
    private Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            viewPager.setCurrentItem(currentItem);
        }
    };
    /**
     * Waits for banner images. what 1 counts down time once per second. At zero it checks
     * ImgCount: if it is above zero the banner starts and the dialog closes a second later,
     * otherwise the 2-second wait restarts.
     */
    private Handler handles = new Handler(){
        @Override
        public void handleMessage(Message msg){
            switch (msg.what){
                case 1:
                    time--;
                    if (time>0){
                        handles.sendEmptyMessageDelayed(1,1000);
                    }else {
                        // ImgCount is read from the "user" preferences. The files banner_0.png to
                        // banner_(n-1).png are expected to exist.
                        int pics = sharedPreferences.getInt("ImgCount",0);
                        if (pics>0){
                            SetScroll(pics);
                            ScrollPicTime();
                            handles.sendEmptyMessageDelayed(2,1000);
                        }else {
                            time = 2;
                            handles.sendEmptyMessageDelayed(1,1000);
                        }
                    }
                    break;
                case 2:
                    // progressDialog is only created in the no-image branch of onCreateView, which
                    // is the only path that leads to what 2.
                    progressDialog.cancel();
                    break;
            }
        }
    };
    /**
     * Ticks once per second and advances the page on every fourth tick, so the page changes every
     * 4 seconds. Each tick posts the next one, so it runs until onDestroyView removes its
     * messages.
     */
    private Handler Scrollhand = new Handler(){
      public void handleMessage(Message msg){
         switch (msg.what){
             case 1:
                 ScrollTime--;
                 if (ScrollTime>0){
                     Scrollhand.sendEmptyMessageDelayed(1,1000);
                 }else {
                     ScrollTask();
                     ScrollTime = 4;
                     Scrollhand.sendEmptyMessageDelayed(1,1000);
                 }
                 break;
         }
      }
    };

    public index() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        indexView = inflater.inflate(R.layout.activity_index,null);

        TextView login = (TextView) indexView.findViewById(R.id.loginIn);
        login.setOnClickListener(new MyLogin());

        sharedPreferences = getActivity().getSharedPreferences("user",Context.MODE_PRIVATE);
        boolean isLogin = sharedPreferences.getBoolean("isLogin",false);
        if(isLogin){
            login.setVisibility(View.GONE);
        }
        dot_lay = (LinearLayout) indexView.findViewById(R.id.dot_list);
        // If the image count is already stored, the banner starts at once. Otherwise a loading
        // dialog shows while handles polls for the count.
        int pics = sharedPreferences.getInt("ImgCount",0);
        if(pics>0){
            SetScroll(pics);
            ScrollPicTime();
        }else {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage("加载中...");
            progressDialog.show();
            // With time 2 the first count check comes after 2 seconds.
            time = 2;
            handles.sendEmptyMessageDelayed(1,1000);
        }

        //设置背景图片
        getFromAssetsFile = new GetFromAssetsFile(getActivity());
        ImageView huobao = (ImageView) indexView.findViewById(R.id.huoClick);
        Drawable huobaobg = getFromAssetsFile.getImageFrom("huobao.png");
        huobao.setBackgroundDrawable(huobaobg);
        huobao.setOnClickListener(new MyHuo(0));

        ImageView zhaibao = (ImageView) indexView.findViewById(R.id.zbClick);
        Drawable zhaibaobg = getFromAssetsFile.getImageFrom("zhaibao.png");
        zhaibao.setBackgroundDrawable(zhaibaobg);
        zhaibao.setOnClickListener(new MyHuo(1));

        ImageView gubao = (ImageView) indexView.findViewById(R.id.gbClick);
        Drawable gubaobg = getFromAssetsFile.getImageFrom("gubao.png");
        gubao.setBackgroundDrawable(gubaobg);
        gubao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(v.getContext(),gubao.class);
                startActivity(intent);
            }
        });

        return indexView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        //停止轮播和等待图片的计时,重建视图时再开始
        Scrollhand.removeCallbacksAndMessages(null);
        handles.removeCallbacksAndMessages(null);
    }

    //从本地文件加载轮播图片
    private void SetScroll(int ImgCount){
        viewPager = (ViewPager) indexView.findViewById(R.id.viewpager);
        views = new ArrayList<>();
        String filename;
        Drawable drawable;
        for (int i=0;i<ImgCount;i++){
            filename = "banner_"+i+".png";
            ImageView imageView = new ImageView(getContext());
            drawable = GetDrawable(filename);
            imageView.setBackgroundDrawable(drawable);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            views.add(imageView);

            ImageView dotView = new ImageView(getContext());
            //设置宽高
            dotView.setImageResource(R.drawable.dote);
            dotView.setMinimumWidth(30);
            dotView.setMinimumHeight(20);
            dotView.setPadding(10,0,0,0);
            dot_lay.addView(dotView);
        }
        // Dots are read back from dot_lay by position, so this relies on dot_lay having no
        // children before. Callers only pass a count above zero, so dots[0] exists.
        dots = new ImageView[views.size()];
        for (int i=0;i<views.size();i++){
            dots[i] = (ImageView) dot_lay.getChildAt(i);
            // Enabled means not selected. The selected dot is the disabled one.
            dots[i].setEnabled(true); //默认都设为未选中
        }
        currentIndex = 0;
        dots[currentIndex].setEnabled(false); //表示选中
        viewPager.setAdapter(new ImageAdapter());
        viewPager.setOnPageChangeListener(new MyPageChange());

    }

    private void setCurrentDot(int position){
        // Out-of-range positions and re-selecting the current dot are ignored.
        if (position < 0 || position>views.size()-1 || currentIndex == position){
            return;
        }
        dots[position].setEnabled(false);//选中
        dots[currentIndex].setEnabled(true);//恢复之前状态
        currentIndex = position;
    }

    private class MyPageChange implements ViewPager.OnPageChangeListener{
        int oldposition = 0;
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            currentItem = position;
            oldposition = position;
            setCurrentDot(position);
        }
        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }
    /**
     * Each page view is its own key object, so isViewFromObject compares identity.
     */
    private class ImageAdapter extends PagerAdapter{
        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(views.get(position),0);
            return views.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(views.get(position));
        }
    }
    private void ScrollPicTime(){
        ScrollTime = 4;
        Scrollhand.sendEmptyMessageDelayed(1,1000);
    }

    private void ScrollTask(){
        // Wraps to the first page. Example: with 3 images the order is 0, 1, 2, 0. views is
        // non-empty because the scroll only starts after SetScroll ran with a count above zero.
        currentItem = (currentItem+1)%views.size();
        handler.obtainMessage().sendToTarget();
    }

    /**
     * Returns null when the file is absent or cannot be read or decoded.
     */
    private Drawable GetDrawable(String name){
        if(getActivity().getFileStreamPath(name).exists()){
            try {
                byte[] data = readStream( getActivity().openFileInput( name ) );
                Bitmap bm = BitmapFactory.decodeByteArray(data,0,data.length);
                // Resources.getSystem() gives the system display metrics, not the app's resources.
                BitmapDrawable drawable = new BitmapDrawable(Resources.getSystem(),bm);
                return drawable;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }else {
            return null;
        }
    }

    /**
     * Reads the whole stream in 1024-byte chunks and closes both streams after a complete read.
     */
    private static byte[] readStream(InputStream inStream) throws Exception{
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        while( (len=inStream.read(buffer)) != -1){
            outStream.write(buffer, 0, len);
        }
        outStream.close();
        inStream.close();
        return outStream.toByteArray();
    }

    /**
     * Opens project_list with 0 or 1 under "index", matching the image that was clicked.
     */
    private class MyHuo implements View.OnClickListener{
        int index = 0;
        public MyHuo(int i){
            this.index = i;
        }
        @Override
        public void onClick(final View v) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("index",index);
            intent.putExtras(bundle);
            intent.setClass(v.getContext(),project_list.class);
            startActivity(intent);
        }
    }

    /**
     * Opens the login screen with request code 1.
     */
    private class MyLogin implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(v.getContext(),UserLogin.class);
            startActivityForResult(intent,1);
        }
    }
}
