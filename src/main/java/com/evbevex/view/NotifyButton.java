/*
 * Builds a compound button from an inflated layout holding an image and a text label. Clicks on
 * the image are forwarded to whichever click listener was last set on the button. The setters
 * style the label directly. Only the attribute constructor inflates the child views, and those
 * setters depend on them.
 */
package com.evbevex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evbevex.driver.R;

/**
 * A RelativeLayout which has an ImageView and a TextView.
 */
public class NotifyButton extends RelativeLayout {
    private ImageView imageView;
    private TextView textView;

    /**
     * Default handler: it calls performClick() on the view it receives, which dispatches to that
     * view's own listener.
     */
    private OnClickListener myClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            View parent = (View) v.getParent();
            if (parent != null) {
                v.performClick();
            }
        }

    };

    public NotifyButton(Context context) {
        super(context);
    }

    public NotifyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.widget_notify_btn, this);
        imageView = (ImageView) findViewById(R.id.widget_notify_btn_bg);
        // A tap on the image is passed to the current listener as the image's grandparent view,
        // skipped if there is none.
        imageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                View rl = (View) v.getParent()
                        .getParent();
                if (rl != null) {
                    myClickListener.onClick(rl);
                }
            }
        });
        textView = (TextView) findViewById(R.id.widget_notify_btn_text);
    }

    /**
     * The listener is stored as well as registered, so taps on the image reach the same listener
     * as taps on the button itself.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        super.setOnClickListener(listener);
        this.myClickListener = listener;
    }

    public void setImageResource(int id) {
        imageView.setImageResource(id);
    }

    public void setTextViewVisible(boolean isVisible) {
        if (isVisible) {
            textView.setVisibility(VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the label's space in the layout.
            textView.setVisibility(INVISIBLE);
        }
    }

    public void setTextViewText(String text) {
        textView.setText(text);
    }

    public void setTextViewTextSize(float size) {
        textView.setTextSize(size);
    }

    public void setTextViewSize(int width, int height) {
        textView.setWidth(width);
        textView.setHeight(height);
    }

    public void setTextGravity(int gravity) {
        textView.setGravity(gravity);
    }

    public void setTextViewBackgroundResource(int resid) {
        textView.setBackgroundResource(resid);
    }
}
