/*
 * Draws the image clipped to a circle centred in the padded content area, using the shorter side
 * as diameter. Each onDraw rebuilds the circle path, clips the canvas to it, lets ImageView draw,
 * then restores the canvas.
 */
package com.evbevex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形头像：图片按圆形裁剪后显示。
 */
public class CircleImageView extends ImageView {
	/**
	 * Reused on every draw and reset before each circle is added, so circles from earlier frames
	 * never pile up in the clip.
	 */
	private Path mPath = new Path();

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		// With no content area, for example when padding takes the whole view, nothing is drawn,
		// not even the unclipped image.
		if (w <= 0 || h <= 0) {
			return;
		}
		// 以内容区的中心为圆心，短边为直径
		mPath.reset();
		mPath.addCircle(getPaddingLeft() + w / 2f, getPaddingTop() + h / 2f,
				Math.min(w, h) / 2f, Path.Direction.CW);
		// Saving first and restoring to this count afterwards keeps the circular clip from
		// reaching anything drawn on the canvas after the image.
		int count = canvas.save();
		canvas.clipPath(mPath);
		super.onDraw(canvas);
		canvas.restoreToCount(count);
	}
}
