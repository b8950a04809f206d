/*
 * Wraps a spinner ProgressDialog that the user cannot cancel and whose window shows an inflated
 * custom layout instead of the stock progress view. The layout is inflated once, so setMessage can
 * fill it before or after show. With a non-null handler, each call to show starts its own timeout
 * thread.
 */
package com.evbevex.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evbevex.driver.R;
import com.evbevex.framework.MyHandler;
import com.evbevex.util.GlobalConsts;

public class MyProgressDialog {
    private ProgressDialog mDialog;
    private Context mContext;
    private MyHandler mHandler;
    private LinearLayout layout;

    public MyProgressDialog(Context context, MyHandler handler) {
        mContext = context;
        layout = (LinearLayout) LayoutInflater.from(mContext).inflate(
                R.layout.dialog_progress, null);
        // create() does not touch the handler, so assigning mHandler after it changes nothing.
        create();
        mHandler = handler;
    }

    public void create() {
        mDialog = new ProgressDialog(mContext);
        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mDialog.setIndeterminate(false);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
    }

    public ProgressDialog setCancelable(boolean isEnabled) {
        mDialog.setCancelable(isEnabled);
        return mDialog;
    }

    public ProgressDialog setCanceledOnTouchOutside(boolean isEnabled) {
        mDialog.setCanceledOnTouchOutside(isEnabled);
        return mDialog;
    }

    public void show() {
        mDialog.show();
        // The content view is swapped only after show(), once the dialog's window exists, so the
        // inflated layout becomes the whole dialog content.
        mDialog.getWindow().setContentView(layout);
        if (mHandler != null)
            startClock();
    }

    public ProgressDialog setMessage(String message) {
        TextView msg = (TextView) layout.findViewById(R.id.tv_msg);
        msg.setVisibility(View.VISIBLE);
        msg.setText(message);
        return mDialog;
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }

    private void startClock() {
        new Thread() {
            public void run() {
                try {
                    // The loop continues while the dialog is showing or the handler has not
                    // exited. It ends early only when both are false; otherwise it runs to the
                    // 25th tick.
                    for (int i = 0; mDialog.isShowing()
                            || !mHandler.getExit(); i++) {
                        // i reaches 25 after 25 sleeps of 1000 ms, roughly 25 seconds after show.
                        if (i == 25) {
                            // 25秒时间到
                            if (mDialog.isShowing() && !mHandler.getExit()) {
                                // The timeout is posted only if the dialog is still up and the
                                // handler has not exited at that moment.
                                mHandler.sendEmptyMessage(GlobalConsts.DIALOG_TIMEOUT);
                            }
                            break;
                        }
                        Thread.sleep(1000);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
        }.start();
    }

}
