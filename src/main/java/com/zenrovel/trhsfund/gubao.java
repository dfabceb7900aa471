package com.zenrovel.trhsfund;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

/**
 * Detail screen whose only control, the back button, finishes the activity and returns to the
 * caller.
 */
public class gubao extends AppCompatActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gubao);

        //返回列表
        TextView tv_btn = (TextView) findViewById(R.id.btn_back);
        tv_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
