/*
 * Shows two fragment pages in a ViewPager under two tab labels, with a cursor view beneath the
 * tabs that marks the current page. The starting page comes from the "index" extra of the
 * launching intent, and it sets both the cursor's first position and the pager's first item.
 * Tapping a tab moves the cursor and switches the pager. Swiping drags the cursor through the
 * page-change listener, which tracks the selected page to decide how far to shift it.
 */
package com.zenrovel.trhsfund;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class project_list extends FragmentActivity {
    private TextView tv_back,tv_huobao,tv_zhaibao,cursors;
    private ViewPager vp_viewPage;
    /**
     * Both start from the "index" extra: currIndex picks the pager's first item and seeds the page
     * listener, and getIndex places the cursor.
     */
    private int currIndex,getIndex; //当前界面
    private ArrayList<Fragment> frageMent;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        // The launching intent must carry extras, because b is dereferenced at once; if "index" is
        // absent, Bundle.getInt returns 0, so the first page opens.
        Bundle b =getIntent().getExtras();
        getIndex = b.getInt("index"); //获取是那个页面，
        currIndex =getIndex;
        tv_back = (TextView) this.findViewById(R.id.btn_back);
        tv_back.setOnClickListener(new Back());
        // InitTextView has to run before InitTextBar, since InitTextBar reads the cursors view's
        // layout params.
        InitTextView();
        InitTextBar(getIndex);
        InitViewPager();

    }
    private void InitViewPager(){
        vp_viewPage= (ViewPager) findViewById(R.id.viewpager);
        frageMent = new ArrayList<Fragment>();
        Fragment huobao = new HuoBao_List();
        Fragment zhaibao = new zhaibao_list();
        frageMent.add(huobao);
        frageMent.add(zhaibao);
        // The adapter gets the same list that getCount reads through the activity's field, so both
        // see two pages.
        vp_viewPage.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(),frageMent));
        vp_viewPage.setCurrentItem(currIndex);
        // The listener starts with the opening page so its first drag computes the cursor offset
        // from the right tab.
        vp_viewPage.setOnPageChangeListener(new MyChangePager(currIndex));
    }
    private void InitTextView(){
        tv_huobao = (TextView) findViewById(R.id.huobao);
        tv_zhaibao = (TextView) findViewById(R.id.zaibao);
        cursors = (TextView) findViewById(R.id.cursor);
        tv_huobao.setOnClickListener(new TextViewOnclick(0));
        tv_zhaibao.setOnClickListener(new TextViewOnclick(1));
    }
    private void InitTextBar(int getIndex){
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // With a 1080 px wide screen, each half is 540 px, so on page 1 the cursor is 540 wide
        // with a 540 px left margin.
        int width =dm.widthPixels/2;   //获取当前屏幕的宽度，将cursor分为两份，使和tab对齐
        //改变cursor长度
        LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) cursors.getLayoutParams();
        ll.width = width;
        ll.leftMargin = getIndex*width;
        cursors.setLayoutParams(ll);
    }  
    /**
     * Each tab holds its own page number, 0 or 1, set in InitTextView.
     */
    private class TextViewOnclick implements View.OnClickListener{
        private int index = 0;
        public TextViewOnclick(int i){
            index = i;
        }
        @Override
        public void onClick(View v) {
            //点击的时候，cursor也要改变长度，距离左边的长度
            InitTextBar(index);
            vp_viewPage.setCurrentItem(index);
        }
    }
    private class MyChangePager implements ViewPager.OnPageChangeListener{
        private  int selectedIndex;
        public MyChangePager(int currIndex){
            selectedIndex=currIndex;
        }
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Moving from page 0, the margin follows the drag: with a 540 px cursor and offset
                // 0.5 it is 270. Dragging back from page 1 (position 0) at offset 0.25 gives 540 −
                // 0.75·540 = 135. Any other case leaves the margin unchanged.
                LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) cursors.getLayoutParams(); //设置cursor滑动
                     if(selectedIndex==0){
                         ll.leftMargin = (int) (selectedIndex*cursors.getWidth()+cursors.getWidth()*positionOffset);
                     }else if(selectedIndex>position){
                         ll.leftMargin=(int) (selectedIndex*cursors.getWidth() -(1-positionOffset)*cursors.getWidth());
         }
                cursors.setLayoutParams(ll);
                }
        @Override
        public void onPageSelected(int position) {
            // Only this update changes selectedIndex, so the next drag starts from the newly
            // settled page.
            selectedIndex = position;
        }
        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
    private class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {
      private  ArrayList<Fragment> fragments;
        public MyFragmentPagerAdapter(FragmentManager fm,ArrayList<Fragment> frage) {
            super(fm);
            fragments=frage;
        }
        @Override
        public int getCount() {
            return frageMent.size();
        }

        @Override
        public Fragment getItem(int position) {

            // The same fragment instances built in InitViewPager are returned for each position.
            return fragments.get(position);
        }
        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

    }

    private class Back implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // Closing the activity returns to whatever screen launched it.
            project_list.this.finish();
        }
    }
}
