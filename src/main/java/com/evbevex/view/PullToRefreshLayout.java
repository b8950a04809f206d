/*
 * Moves a content list with the finger for pull-down refresh and pull-up load. The touch methods
 * watch a vertical drag, and startDrag fixes its direction once the finger passes the touch slop
 * and the list is at that end. pull turns finger travel into a halved offset and a state. release
 * then starts refreshing or loading and calls the listener, or snaps back. updatePosition is the
 * one place that applies the offset to the list, the header above it and the footer below it.
 */
package com.evbevex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evbevex.driver.R;

/**
 * 下拉刷新、上拉加载的布局，内部放一个 Pullable 的列表（content_view）。
 * 列表在顶部时下拉超过头部高度后松开调用 onRefresh；列表在底部时上拉超过尾部高度后松开调用
 * onLoadMore。刷新或加载期间保持展开，直到 refreshFinish 后回到原位。
 */
public class PullToRefreshLayout extends FrameLayout {
	// 状态
	private static final int STATE_INIT = 0;
	/**
	 * 1 and 3 mean pulled far enough to trigger on release; 2 and 4 hold the layout open until
	 * refreshFinish; 0 covers both rest and a pull that is still short.
	 */
	private static final int STATE_RELEASE_TO_REFRESH = 1;
	private static final int STATE_REFRESHING = 2;
	private static final int STATE_RELEASE_TO_LOAD = 3;
	private static final int STATE_LOADING = 4;
	// 手指移动距离与布局移动距离之比
	private static final float RATIO = 2f;
	// 头部、尾部高度（dp），也是触发刷新、加载的距离
	private static final int HEADER_HEIGHT_DP = 50;

	private int mState = STATE_INIT;
	private OnRefreshListener mListener;
	private Pullable mContentView;
	private TextView mHeaderView;
	private TextView mFooterView;
	/**
	 * Header height in pixels, 50 dp rounded to nearest, so 100 px at density 2. It is also the
	 * footer height and the offset that triggers a refresh or load.
	 */
	private int mHeaderHeight;
	private int mTouchSlop;
	private float mDownY;
	// 正在拖动：1 下拉，-1 上拉，0 没有拖动
	private int mDragDirection;
	// 当前移动距离，下拉为正，上拉为负
	private float mPullDistance;

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A drag starts only after the finger moves more than this many pixels from the down
		// point.
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeaderHeight = (int) (HEADER_HEIGHT_DP
				* context.getResources().getDisplayMetrics().density + 0.5f);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Precondition: a child with id content_view that implements Pullable; startDrag and
		// updatePosition use it with no null check.
		mContentView = (Pullable) findViewById(R.id.content_view);

		mHeaderView = createTipView(Gravity.TOP);
		mFooterView = createTipView(Gravity.BOTTOM);
		// At offset 0 the header is placed one height above the list and the footer one height
		// below it, both off the layout's edges.
		updatePosition();
	}

	private TextView createTipView(int gravity) {
		TextView tv = new TextView(getContext());
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(14);
		tv.setTextColor(0xFF888888);
		// Gravity pins each tip view to the top or the bottom edge before translation. Its height
		// equals the trigger distance, so the tip is fully in view just when a release would
		// trigger.
		addView(tv, new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight, gravity));
		return tv;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.mListener = listener;
	}

	/**
	 * 刷新或加载结束，回到原位
	 * @param refreshResult 0 成功，1 失败
	 */
	public void refreshFinish(int refreshResult) {
		// Clears state, direction and offset and redraws. release also comes here when a pull ends
		// short of the trigger distance.
		mState = STATE_INIT;
		mDragDirection = 0;
		mPullDistance = 0;
		updatePosition();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returns true only once a drag has started. Taps and short or disallowed moves still
		// reach the list, and after that the rest of the gesture comes to onTouchEvent.
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mDragDirection = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mDragDirection == 0) {
				startDrag(ev.getY() - mDownY);
			}
			break;
		default:
			break;
		}
		// 开始拖动后由本布局处理后面的事件
		return mDragDirection != 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// 列表没有接收的按下（如点在列表外），也要接着处理后面的移动
			mDownY = ev.getY();
			mDragDirection = 0;
			// Returning true on the down keeps this layout as the target for the moves that
			// follow.
			return true;
		case MotionEvent.ACTION_MOVE:
			// Covers gestures delivered here directly, whose drag direction has not been decided
			// yet.
			if (mDragDirection == 0) {
				startDrag(ev.getY() - mDownY);
			}
			if (mDragDirection != 0) {
				// dy is measured from the down point, so the offset follows the finger's total
				// travel, not each step.
				pull(ev.getY() - mDownY);
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (mDragDirection != 0) {
				// The lift position is applied first, so release decides on where the finger
				// actually ended.
				pull(ev.getY() - mDownY);
				release();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (mDragDirection != 0) {
				// A cancel skips the final pull and decides from the state the last move left.
				release();
			}
			return true;
		default:
			return super.onTouchEvent(ev);
		}
	}

	/** 移动超过 touchSlop 且列表允许时开始拖动；刷新或加载中不再拖动 */
	private void startDrag(float dy) {
		// No new drag starts during a refresh or load. A move of exactly touchSlop or less is not
		// a drag yet, and the next move tries again.
		if (mState == STATE_REFRESHING || mState == STATE_LOADING
				|| Math.abs(dy) <= mTouchSlop) {
			return;
		}
		// If the list cannot go that way, direction stays 0 and the following moves re-check.
		if (dy > 0 && mContentView.canPullDown()) {
			mDragDirection = 1;
		} else if (dy < 0 && mContentView.canPullUp()) {
			mDragDirection = -1;
		}
	}

	private void pull(float dy) {
		// With a 100 px header, 120 px of finger travel gives an offset of 60 and state INIT; 200
		// px gives 100 and RELEASE_TO_REFRESH.
		float distance = dy / RATIO;
		// 只能向开始拖动的方向移动
		if (mDragDirection > 0) {
			// Clamped at 0, so a down-drag that moves back above its start stops at rest and never
			// turns into a pull-up.
			mPullDistance = Math.max(0, distance);
			mState = mPullDistance >= mHeaderHeight ? STATE_RELEASE_TO_REFRESH : STATE_INIT;
		} else {
			mPullDistance = Math.min(0, distance);
			// Up-pulls are negative, so the threshold is checked on the negated offset.
			mState = -mPullDistance >= mHeaderHeight ? STATE_RELEASE_TO_LOAD : STATE_INIT;
		}
		updatePosition();
	}

	/** 松手：超过距离则开始刷新或加载，否则回到原位 */
	private void release() {
		// Cleared first so the next gesture decides its direction afresh.
		mDragDirection = 0;
		if (mState == STATE_RELEASE_TO_REFRESH) {
			mState = STATE_REFRESHING;
			// Held at exactly the header height while refreshing, however far the finger went, so
			// the header stays fully shown.
			mPullDistance = mHeaderHeight;
			updatePosition();
			if (mListener != null) {
				mListener.onRefresh(this);
			}
		} else if (mState == STATE_RELEASE_TO_LOAD) {
			mState = STATE_LOADING;
			// Mirrored for loading: held at minus one height so the footer stays fully shown.
			mPullDistance = -mHeaderHeight;
			updatePosition();
			if (mListener != null) {
				mListener.onLoadMore(this);
			}
		} else {
			// A pull that ended short resets the same way as a finished refresh.
			refreshFinish(0);
		}
	}

	/** 按移动距离摆放列表、头部和尾部，并更新提示文字 */
	private void updatePosition() {
		((View) mContentView).setTranslationY(mPullDistance);
		// The header and footer exist only after onFinishInflate; the list is moved in any case.
		if (mHeaderView != null) {
			// Always one height above the list's top edge. At offset 0 it is fully out of view,
			// and at an offset of one height it is fully in.
			mHeaderView.setTranslationY(mPullDistance - mHeaderHeight);
			mHeaderView.setText(mState == STATE_REFRESHING ? R.string.ptr_refreshing
					: mState == STATE_RELEASE_TO_REFRESH ? R.string.ptr_release_to_refresh
							: R.string.ptr_pull_to_refresh);
		}
		if (mFooterView != null) {
			// Mirrors the header below the list and comes into view as the offset goes negative.
			mFooterView.setTranslationY(mPullDistance + mHeaderHeight);
			mFooterView.setText(mState == STATE_LOADING ? R.string.ptr_loading
					: mState == STATE_RELEASE_TO_LOAD ? R.string.ptr_release_to_load
							: R.string.ptr_pull_to_load);
		}
	}

	/**
	 * Called from release at most once per triggered gesture. The implementer must call
	 * refreshFinish to close the layout again.
	 */
	public interface OnRefreshListener {
		/** 刷新 */
		void onRefresh(PullToRefreshLayout pullToRefreshLayout);

		/** 加载更多 */
		void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
	}
}
