/*
 * Titleless dialog built from the my_dialog layout that shows itself as soon as it is constructed,
 * so setTitle, setMessage and setPositiveButton change a dialog that is already visible.
 */
package com.zenrovel.trhsfund.MyView;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zenrovel.trhsfund.R;

/**
 * 提示对话框:标题、内容和一个按钮,创建即显示
 */
public class MyDialog extends Dialog {
    private TextView tv_title;
    private TextView tv_message;
    private Button bt_positive;

    public MyDialog(Context context) {
        super(context);
        // The no-title feature has to be requested before setContentView, because Android throws
        // if a window feature is requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.my_dialog);
        tv_title = (TextView) findViewById(R.id.dialog_title);
        tv_message = (TextView) findViewById(R.id.dialog_message);
        bt_positive = (Button) findViewById(R.id.dialog_button);
        show();
    }

    @Override
    public void setTitle(CharSequence title) {
        tv_title.setText(title);
    }

    public void setMessage(String message) {
        tv_message.setText(message);
    }

    public void setMessage(int resId) {
        tv_message.setText(resId);
    }

    /**
     * A new listener replaces any earlier one; nothing here dismisses the dialog, so the listener
     * must call dismiss itself.
     */
    public void setPositiveButton(String text, View.OnClickListener listener) {
        bt_positive.setText(text);
        bt_positive.setOnClickListener(listener);
    }
}
