/*
 * Runs the driver's main screen: a left sliding menu, a custom title bar, and one of three order
 * pages (server, new, history) shown in a single container. Page changes go through mCurrentPage.
 * replaceFragment reads it to find or create the tagged fragment, and updateTitle reads it to set
 * the title and the right button. onAttachFragment also writes it and points mResultSet at the
 * attached page. A broadcast receiver handles new orders by refreshing the new-order page or
 * raising the unread badge, and handles session timeouts by offering a return to login. Filter
 * choices from the popup and badge updates travel as Message objects through the
 * DataSetResultListener handleMsg methods.
 */
package com.evbevex.driver;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evbevex.app.CarRentalDriverApplication;
import com.evbevex.framework.DataSetResultListener;
import com.evbevex.framework.DensityUtil;
import com.evbevex.framework.MyHandler;
import com.evbevex.net.NetWorkUtil;
import com.evbevex.util.DialogUtil;
import com.evbevex.util.GlobalConsts;
import com.evbevex.view.MyProgressDialog;
import com.evbevex.view.NotifyButton;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends SlidingFragmentActivity implements
		OnClickListener, DataSetResultListener {

	/**
	 * Page that receives filter messages from setMsg. It is set in onAttachFragment, so it holds
	 * whichever order fragment was attached last, and it must be set before the filter popup is
	 * used.
	 */
	public DataSetResultListener mResultSet;
	private Dialog toLoginDialog;
	private TextView title;
	private MainReceiver mReceiver;

	/**
	 * Filter popup, rebuilt on every tap of the right title button and dismissed in onDestroy if
	 * it is still showing.
	 */
	private PopupWindow mWindow;
	private NotifyButton button;
	/**
	 * Fragment currently shown in frame_container, which replaceFragment hides before it shows an
	 * existing page.
	 */
	private Fragment oldFragment;

	private FragmentMainMenu fragmentMainMenu;
	private FragmentServerOrder mFragServerOrder;
	private FragmentNewOrder mFragNewOrder;
	private FragmentHistoryOrder mFragHistoryOrder;

	/**
	 * Page indices held in mCurrentPage and saved in onSaveInstanceState. New orders is the
	 * default page.
	 */
	private final static int PAGE_SERVERORDER = 0;
	private final static int PAGE_NEWORDER = 1;
	private final static int PAGE_HISTORYORDER = 2;

	/**
	 * Unread new-order count shown on the menu button's badge. It is kept across state restore.
	 */
	private int msgCount;
	private int mCurrentPage = PAGE_NEWORDER;
	/**
	 * Filter last chosen in the popup, used to gray its row when the popup is rebuilt. It starts
	 * at all orders.
	 */
	private int popupSelectedIndex = GlobalConsts.MSG_LOAD_ALL;

	private MyProgressDialog mProgressDialog;
	public SlidingMenu mSlidingMenu;
	private MyHandler mHandler = new MyHandler() {

		@Override
		public void handleMessage(Message msg) {
			// Replies that arrive after onDestroy has set the exit flag are dropped, so no dialog
			// opens on a destroyed activity.
			if (mHandler.getExit())
				return;
			switch (msg.what) {
			case NetWorkUtil.CMD_GET_VERSION:
				try {
					// The reply is expected to be a JSON array whose first object carries verCode,
					// verName, des and apkname. Any parse failure or missing key lands in the
					// catch, and then no dialog is shown.
					JSONArray aryInfo = new JSONArray(String.valueOf(msg.obj));
					JSONObject objInfo = (JSONObject) aryInfo.get(0);
					int versionCode = objInfo.getInt("verCode");
					// The update prompt appears only when the server code is strictly greater than
					// the installed one. Equal codes show nothing.
					if (CarRentalDriverApplication.getVersionCode() < versionCode) {
						String versionName = objInfo.getString("verName");
						String des = objInfo.getString("des");
						String fileName = objInfo.getString("apkname");
						// Joins the semicolon-separated description so each part ends with a
						// semicolon and every part but the last is followed by CRLF. For des
						// "a;b", split gives ["a","b"], i=0 adds "a;\r\n", i=1 adds "b;". A
						// trailing semicolon adds no empty line, because split drops trailing
						// empty strings.
						String[] array = des.split(";");
						String message = "";
						for (int i = 0; i < array.length; i++) {
							if (i != array.length - 1) {
								message += array[i] + ";\r\n";
							} else {
								message += array[i] + ";";
							}
						}

						DialogUtil.initUpdateDialog(MainActivity.this,
								versionName, message, fileName);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the badge count, current page and popup filter so onCreate can restore them when
		// the activity is recreated.
		outState.putInt("msgCount", msgCount);
		outState.putInt("mCurrentPage", mCurrentPage);
		outState.putInt("popupSelectedIndex", popupSelectedIndex);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("carrental_driver", "main activity on create ");
		// A custom title must be requested before setContentView, and its layout is applied
		// afterwards with setFeatureInt.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_main);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.main_view_title_bar);
		CarRentalDriverApplication.startPushWork();
		String pushUserID = CarRentalDriverApplication.user.getPushUserId();
		String channelID = CarRentalDriverApplication.user.getChannelId();
		// Push identifiers are sent to the server only when both are non-empty and have not been
		// added before. In every other case nothing is sent.
		if (CarRentalDriverApplication.user.isAddedPushInfo()
				|| pushUserID == null || pushUserID.length() == 0
				|| channelID == null || channelID.length() == 0) {
		} else {
			new NetWorkUtil(mHandler).addUserPushInfo(pushUserID, channelID);
		}

		// 检查新版本更新
		new NetWorkUtil(mHandler).getVersionContent();

		// The receiver is registered here and unregistered in onDestroy, so it listens for the
		// whole life of the activity.
		mReceiver = new MainReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.evbevex.driver.ACTION_NEWORDER_REACHED");
		intentFilter.addAction("com.evbevex.driver.ACTION_SESSION_TIMEOUT");
		registerReceiver(mReceiver, intentFilter);

		// Restored values must be read before _initViews, which uses msgCount for the badge and
		// mCurrentPage to pick the page.
		if (savedInstanceState != null) {
			msgCount = savedInstanceState.getInt("msgCount");
			mCurrentPage = savedInstanceState.getInt("mCurrentPage");
			popupSelectedIndex = savedInstanceState
					.getInt("popupSelectedIndex");
		} else {
			mCurrentPage = PAGE_NEWORDER;
		}
		// The menu is set up first, then the views. _initViews ends by showing the page and
		// setting the title through the title view it has just found.
		_initMainMenu();
		_initViews();

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d("carrental_driver", "main activity onNewIntent");
		// An accepted order always installs a fresh server-order page by replace, even if one
		// already exists. replaceFragment instead reuses a page it can find by tag.
		if (intent.getBooleanExtra("newOrderAccepted", false)) {
			mCurrentPage = PAGE_SERVERORDER;
			mFragServerOrder = new FragmentServerOrder();
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.frame_container, mFragServerOrder,
							"FragmentServerOrder").commit();
			oldFragment = mFragServerOrder;
			updateTitle();
		} else if (intent.getBooleanExtra("newOrderNotify", false)) {
			// On the new-order page the shown fragment reloads its list. From any other page the
			// activity switches to the new-order page.
			if (mCurrentPage == PAGE_NEWORDER) {
				FragmentNewOrder fragment = (FragmentNewOrder) getSupportFragmentManager()
						.findFragmentByTag("FragmentNewOrder");
				fragment.refreshNewOrders();
			} else {
				mCurrentPage = PAGE_NEWORDER;
				replaceFragment();
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("carrental_driver", "main activity resume");
	    
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		String tag = fragment.getTag();
		// These tags match those given in replaceFragment and onNewIntent. A page that is added or
		// restored sets mCurrentPage and becomes the target of setMsg.
		if (tag.equals("FragmentServerOrder"))  {
			mCurrentPage = PAGE_SERVERORDER;
			mResultSet = (FragmentServerOrder) fragment;
		} else if (tag.equals("FragmentNewOrder")) {
			mCurrentPage = PAGE_NEWORDER;
			mResultSet = (FragmentNewOrder) fragment;
		} else if (tag.equals("FragmentHistoryOrder"))  {
			mCurrentPage = PAGE_HISTORYORDER;
			mResultSet = (FragmentHistoryOrder) fragment;
		}
	}

	private void _initMainMenu() {
		setBehindContentView(R.layout.main_menu_frame);

		// The menu goes in through the platform fragment manager, which is separate from the
		// support manager used for the order pages.
		fragmentMainMenu = new FragmentMainMenu();
		getFragmentManager().beginTransaction()
				.replace(R.id.main_menu_frame, fragmentMainMenu).commit();

		mSlidingMenu = getSlidingMenu();
		// The menu slides in from the left and opens only by dragging from the screen margin.
		mSlidingMenu.setMode(SlidingMenu.LEFT);
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		mSlidingMenu.setShadowWidthRes(R.dimen.slidingmenu_shadow_width);
		mSlidingMenu.setShadowDrawable(R.drawable.bg_sliding_menu);
		mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		mSlidingMenu.setFadeDegree(0.35f);
		mSlidingMenu.setBehindScrollScale(1.0f);

	}

	private void _initViews() {

		button = (NotifyButton) findViewById(R.id.btn_notify);
		button.setTextGravity(Gravity.CENTER);
		button.setTextViewTextSize(10.0F);
		// The badge is hidden for a zero or negative count and shows the number otherwise.
		if (msgCount <= 0) {
			button.setTextViewVisible(false);
		} else {
			button.setTextViewVisible(true);
			button.setTextViewText(String.valueOf(msgCount));
		}
		// The badge is 15 dp square, converted to pixels for the screen density.
		button.setTextViewSize(DensityUtil.dip2px(this, 15.0F),
				DensityUtil.dip2px(this, 15.0F));

		button.setOnClickListener(this);
		button.setImageResource(R.drawable.title_btn_user_center);

		Button btn = (Button) findViewById(R.id.btn_title_right);
		btn.setBackgroundColor(getTitleColor());
		btn.setOnClickListener(this);

		title = (TextView) findViewById(R.id.title_bar_text);
		mProgressDialog = new MyProgressDialog(this, mHandler);

		((LinearLayout) findViewById(R.id.ll_server_order))
				.setOnClickListener(this);
		((LinearLayout) findViewById(R.id.ll_new_order))
				.setOnClickListener(this);
		((LinearLayout) findViewById(R.id.ll_history_order))
				.setOnClickListener(this);

		replaceFragment();
	}

	/**
	 * Looks up the fragment for mCurrentPage by its tag. If none is found, it creates one and
	 * replaces the container; otherwise it hides the previous page and shows the found one. Either
	 * way the page becomes oldFragment and the title is refreshed.
	 */
	private void replaceFragment() {
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();

		switch (mCurrentPage) {
		case PAGE_SERVERORDER:
			mFragServerOrder = (FragmentServerOrder) getSupportFragmentManager()
					.findFragmentByTag("FragmentServerOrder");
			if (mFragServerOrder == null) {
				mFragServerOrder = new FragmentServerOrder();
				fragmentTransaction.replace(R.id.frame_container,
						mFragServerOrder, "FragmentServerOrder").commit();
			} else {
				if (oldFragment != null) {
					fragmentTransaction.hide(oldFragment);
				}
				fragmentTransaction.show(mFragServerOrder).commit();
			}
			oldFragment = mFragServerOrder;
			break;
		case PAGE_NEWORDER:

			mFragNewOrder = (FragmentNewOrder) getSupportFragmentManager()
					.findFragmentByTag("FragmentNewOrder");
			if (mFragNewOrder == null) {
				mFragNewOrder = new FragmentNewOrder();
				fragmentTransaction
						.replace(R.id.frame_container, mFragNewOrder,
								"FragmentNewOrder").commit();
			} else {
				if (oldFragment != null) {
					fragmentTransaction.hide(oldFragment);
				}
				fragmentTransaction.show(mFragNewOrder).commit();
			}
			oldFragment = mFragNewOrder;
			break;
		case PAGE_HISTORYORDER:
			mFragHistoryOrder = (FragmentHistoryOrder) getSupportFragmentManager()
					.findFragmentByTag("FragmentHistoryOrder");
			if (mFragHistoryOrder == null) {
				mFragHistoryOrder = new FragmentHistoryOrder();
				fragmentTransaction.replace(R.id.frame_container,
						mFragHistoryOrder, "FragmentHistoryOrder").commit();
			} else {
				if (oldFragment != null) {
					fragmentTransaction.hide(oldFragment);
				}
				fragmentTransaction.show(mFragHistoryOrder).commit();
			}
			oldFragment = mFragHistoryOrder;
			break;
		default:
			break;
		}
		updateTitle();
	}

	/**
	 * Only the history page enables the right title button and gives it the filter background. On
	 * the other pages the button takes the title color and ignores taps.
	 */
	private void updateTitle() {
		switch (mCurrentPage) {
		case PAGE_SERVERORDER:
			title.setText(R.string.title_server_order);
			((Button) findViewById(R.id.btn_title_right))
					.setBackgroundColor(getTitleColor());
			((Button) findViewById(R.id.btn_title_right)).setClickable(false);
			break;
		case PAGE_NEWORDER:
			title.setText(R.string.title_new_order);
			((Button) findViewById(R.id.btn_title_right))
					.setBackgroundColor(getTitleColor());
			((Button) findViewById(R.id.btn_title_right)).setClickable(false);
			break;
		case PAGE_HISTORYORDER:
			title.setText(R.string.title_history_order);
			((Button) findViewById(R.id.btn_title_right))
					.setBackgroundResource(R.drawable.title_filter_bg);
			((Button) findViewById(R.id.btn_title_right)).setClickable(true);
			break;

		default:
			break;
		}
	}

	/**
	 * Builds a new filter popup on each call. Each row sends a message with what 2 and its filter
	 * in arg1 to the current page through setMsg, closes the popup and records the choice.
	 */
	private PopupWindow showOrderSelectorWindow(View v) {
		LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.popuwindow_check_order_state, null);

		TextView tvCanceled = (TextView) layout.findViewById(R.id.tv_canceled);
		tvCanceled.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setMsg(2, GlobalConsts.MSG_LOAD_CANCELED, null);
				mWindow.dismiss();
				popupSelectedIndex = GlobalConsts.MSG_LOAD_CANCELED;
			}
		});

		TextView tvCompeleted = (TextView) layout
				.findViewById(R.id.tv_compeleted);
		tvCompeleted.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setMsg(2, GlobalConsts.MSG_LOAD_FINISHED, null);
				mWindow.dismiss();
				popupSelectedIndex = GlobalConsts.MSG_LOAD_FINISHED;
			}
		});

		TextView tvAll = (TextView) layout.findViewById(R.id.tv_all);
		tvAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setMsg(2, GlobalConsts.MSG_LOAD_ALL, null);
				mWindow.dismiss();
				popupSelectedIndex = GlobalConsts.MSG_LOAD_ALL;
			}
		});
		// Grays the row that matches the last chosen filter so the popup shows which choice is
		// active.
		switch (popupSelectedIndex) {
		case GlobalConsts.MSG_LOAD_ALL:
			tvCanceled.setBackgroundResource(R.color.bg_view_default);
			tvCompeleted.setBackgroundResource(R.color.bg_view_default);
			tvAll.setBackgroundResource(R.color.bg_view_gray);
			break;

		case GlobalConsts.MSG_LOAD_CANCELED:
			tvCanceled.setBackgroundResource(R.color.bg_view_gray);
			tvCompeleted.setBackgroundResource(R.color.bg_view_default);
			tvAll.setBackgroundResource(R.color.bg_view_default);
			break;

		case GlobalConsts.MSG_LOAD_FINISHED:
			tvCanceled.setBackgroundResource(R.color.bg_view_default);
			tvCompeleted.setBackgroundResource(R.color.bg_view_gray);
			tvAll.setBackgroundResource(R.color.bg_view_default);
			break;
		}

		// The popup spans the full width, is 138 dp tall, and opens 8 dp below the tapped button.
		int height = DensityUtil.dip2px(this, 138.0F);
		mWindow = new PopupWindow(layout, LayoutParams.MATCH_PARENT, height);
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
		mWindow.setTouchable(true);
		// The background drawable is set together with outside-touchable so that a tap outside the
		// popup closes it.
		mWindow.setBackgroundDrawable(new BitmapDrawable());

		int[] location = new int[2];
		v.getLocationOnScreen(location);
		mWindow.showAsDropDown(v, 0, DensityUtil.dip2px(this, 8.0F));

		return mWindow;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_server_order:
			// The page is rebuilt only when it changes, so tapping the page already shown does
			// nothing.
			if (mCurrentPage != PAGE_SERVERORDER) {
				mCurrentPage = PAGE_SERVERORDER;
				replaceFragment();
			}
			break;
		case R.id.ll_new_order:

			if (mCurrentPage != PAGE_NEWORDER) {
				mCurrentPage = PAGE_NEWORDER;
				replaceFragment();
			}
			break;
		case R.id.ll_history_order:
			if (mCurrentPage != PAGE_HISTORYORDER) {
				mCurrentPage = PAGE_HISTORYORDER;
				replaceFragment();
			}
			break;
		// Dialog buttons reach this method because the activity is passed as the listener to
		// DialogUtil.showDialog in MainReceiver.
		case R.id.btn_cancel_dialog:
			toLoginDialog.dismiss();
			break;
		// Confirming the timeout dialog clears all stored server orders, opens the login screen
		// and closes this activity.
		case R.id.btn_yes:
			toLoginDialog.dismiss();
			CarRentalDriverApplication.mDbHelper
					.deleteAllServerOrder();
			Intent in = new Intent(MainActivity.this, LoginActivity.class);
			startActivity(in);
			finish();
			break;

		case R.id.btn_notify:
			mSlidingMenu.toggle();
			break;

		case R.id.btn_title_right:
			mWindow = showOrderSelectorWindow(v);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("carrental_driver", "main activity distroy");
		// The exit flag stops mHandler from acting on network replies that arrive after
		// destruction.
		mHandler.setExit(true);
		unregisterReceiver(mReceiver);
		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
		if (toLoginDialog != null && toLoginDialog.isShowing())
			toLoginDialog.dismiss();
		if (mWindow != null && mWindow.isShowing())
			mWindow.dismiss();

	}

	/**
	 * Wraps the values in a pooled Message and passes it straight to the current page, not through
	 * mHandler.
	 */
	private void setMsg(int what, int arg1, Object obj) {
		Message msg = Message.obtain();
		msg.what = what;
		msg.arg1 = arg1;
		msg.obj = obj;
		mResultSet.handleMsg(msg);
	}

	@Override
	public void handleMsg(Message msg) {
		switch (msg.what) {
		case GlobalConsts.MSG_NEWORDER_REFRESH:
			// The page reports its new-order count in arg1. A count of zero hides the badge.
			msgCount = msg.arg1;
			if (msgCount == 0) {
				button.setTextViewVisible(false);
			} else {
				button.setTextViewText(String.valueOf(msgCount));
				button.setTextViewVisible(true);
			}
			break;

		// An accepted order moves the screen to the server-order page unless that page is already
		// shown.
		case GlobalConsts.MSG_SET_RESPONSE_ORDER_RESULT_ACCEPT:
			if (mCurrentPage != PAGE_SERVERORDER) {
				mCurrentPage = PAGE_SERVERORDER;
				replaceFragment();
			}
			break;
		}

	}

	class MainReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d("carrental_driver", "main receiver action " + action);
			// A new order first flags the menu. If another page is shown, the order is counted on
			// the badge; if the new-order page is shown, that page is refreshed and the badge is
			// cleared. For example, two arrivals while on history make the badge read 2.
			if ("com.evbevex.driver.ACTION_NEWORDER_REACHED".equals(action)) {
				fragmentMainMenu.setNewMsg();
				if (mCurrentPage != PAGE_NEWORDER) {
					msgCount++;
					button.setTextViewVisible(true);
					button.setTextViewText(String.valueOf(msgCount));
				} else {
					FragmentNewOrder fragment = (FragmentNewOrder) getSupportFragmentManager()
							.findFragmentByTag("FragmentNewOrder");
					if (fragment != null) {
						fragment.refreshNewOrders();
						msgCount = 0;
						button.setTextViewVisible(false);
					}
				}
			} else if ("com.evbevex.driver.ACTION_SESSION_TIMEOUT".equals(action)) {
				// Timeouts that arrive while the app is in the background show nothing.
				if (CarRentalDriverApplication.isBackground(MainActivity.this))
					return;
				// 已有提示框在显示时不再重复弹出
				if (toLoginDialog != null && toLoginDialog.isShowing())
					return;
				toLoginDialog = DialogUtil.showDialog(MainActivity.this,
						R.layout.dialog_normal, getResources().getString(
								R.string.msg_session_timeout), getResources()
								.getString(R.string.text_btn_cancel),
						getResources()
								.getString(R.string.text_btn_confirm), MainActivity.this);
			}
		}
	}

}
