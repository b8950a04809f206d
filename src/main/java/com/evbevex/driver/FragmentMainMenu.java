/*
 * Builds the driver's main menu as an eight-row list and reacts to taps on rows and on views
 * inside rows. Each row is a map from the adapter's key names to an icon, text or drawable id. Row
 * clicks open other screens, show a call dialog or start a version check. Clicks on views inside
 * rows come back through onClick, because the adapter is given this fragment as its listener; they
 * open an online/offline popup or log out. Every NetWorkUtil is built with mHandler, whose
 * handleMessage dismisses the progress dialog and then updates rows, shows toasts or opens
 * dialogs. Rows 0 and 1 are replaced by index in several places, so the row order from initView
 * must hold.
 */
package com.evbevex.driver;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evbevex.app.CarRentalDriverApplication;
import com.evbevex.framework.CarRentalAdapter;
import com.evbevex.framework.MyHandler;
import com.evbevex.model.UserInfo;
import com.evbevex.net.NetWorkUtil;
import com.evbevex.util.DialogUtil;
import com.evbevex.util.GlobalConsts;
import com.evbevex.util.JsonUtil;
import com.evbevex.util.PopuWindowUtil;
import com.evbevex.view.MyProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMainMenu extends Fragment implements AdapterView.OnItemClickListener,
		View.OnClickListener {
	/**
	 * onActivityResult rebuilds row 0 only when this code comes back with RESULT_OK.
	 */
	public static final int REQUEST_PERSONAL_CENTER = 10;
	private CarRentalAdapter mAdapter;
	private ListView mMenuLists;
	private PopupWindow mPopupWindow;
	/**
	 * Backing list for mAdapter; index 0 is the user row and index 1 the message row, and both are
	 * swapped in place by position.
	 */
	private ArrayList<HashMap<String, Object>> items;
	/**
	 * Shown on session timeout; its buttons report to onClick as btn_cancel_dialog and btn_yes.
	 */
	private Dialog toLoginDialog;
	private Dialog callPhoneDialog;
	private MyProgressDialog mProgressDialog;
	/**
	 * The status last requested from the server; on a RESULT_OK reply the handler uses it to
	 * choose the row 0 label, since the reply itself is not read for a status.
	 */
	private int currentState = NetWorkUtil.STATE_ONLINE;
	/**
	 * Cached root view, so the list is built once per fragment instance even if onCreateView runs
	 * again.
	 */
	private View mView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A new progress dialog is made on every call, even when the cached view is reused.
		mProgressDialog = new MyProgressDialog(getActivity(), mHandler);
		if (mView == null) {
			initView(inflater, container);
		}
		return mView;
	}

	private MyHandler mHandler = new MyHandler() {

		@Override
		public void handleMessage(Message msg) {
			// Once onDestroy has set the exit flag, late replies are dropped here.
			if (getExit())
				return;
			// arg1 carries the network outcome; any failure shows the same error toast, whatever
			// command is in what.
			if (msg.arg1 != NetWorkUtil.NETWORK_OK) {
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				showToast(R.string.msg_network_error);
			} else {
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				switch (msg.what) {
				case NetWorkUtil.CMD_LOGOUT:
					// logout
					try {
						JsonUtil jsonUtil = new JsonUtil(String.valueOf(msg.obj));
						// A missing result falls back to SYSTEM_RESPONSE_ERROR, which has no case
						// in this switch, so nothing is shown.
						switch (jsonUtil.getInt("result", NetWorkUtil.SYSTEM_RESPONSE_ERROR)) {
						case NetWorkUtil.SYSTEM_ERROR:
							showToast(R.string.msg_system_error);
							break;
						case NetWorkUtil.RESULT_OK:
							Intent intent = new Intent(getActivity(),
									LoginActivity.class);
							startActivity(intent);
							getActivity().finish();
							// These three values are read before removeAll clears the user record
							// and are then written back, so only they survive logout; the local
							// database is cleared and push work stopped.
							boolean isPullUpApp = CarRentalDriverApplication.user
									.getIsPullUpApp();
							boolean isSoundOff = CarRentalDriverApplication.user
									.getIsSoundOff();
							String userId = CarRentalDriverApplication.user.getUserId();
							CarRentalDriverApplication.user.removeAll();
							CarRentalDriverApplication.user.setIsPullUpApp(isPullUpApp);
							CarRentalDriverApplication.user.setIsSoundOff(isSoundOff);
							CarRentalDriverApplication.user.setUserId(userId);
							CarRentalDriverApplication.mDbHelper.clearDB();
							CarRentalDriverApplication.stopPushWork();
							break;
						default:
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case NetWorkUtil.CMD_GET_VERSION:
					// new version info
					try {
						// The reply is parsed as an array whose first object holds verCode,
						// verName, des and apkname; a parse failure is only printed, with no
						// toast.
						JSONArray array = new JSONArray(String.valueOf(msg.obj));
						JSONObject object = (JSONObject) array.get(0);
						int verCode = object.getInt("verCode");
						// The update dialog appears only when the server code is strictly greater
						// than the installed one.
						if (CarRentalDriverApplication.getVersionCode() >= verCode) {
							showToast(R.string.hint_newest_version_installed);
						} else {
							String verName = object.getString("verName");
							String des = object.getString("des");
							String fileName = object.getString("apkname");
							// Example: des "a;b" splits into "a" and "b" and becomes "a;\r\nb;",
							// so every part ends in a semicolon and parts sit on separate lines.
							String[] desc = des.split(";");
							String desDialog = "";
							for (int i = 0; i < desc.length; i++) {
								if (i != desc.length - 1) {
									desDialog += desc[i] + ";\r\n";
								} else {
									desDialog += desc[i] + ";";
								}
							}
							DialogUtil.initUpdateDialog(getActivity(), verName,
									desDialog, fileName);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case NetWorkUtil.CMD_CHANGE_DRIVER_STATUS:
					// driver status change
					try {
						JsonUtil jsonUtil = new JsonUtil(String.valueOf(msg.obj));
						// A missing result again defaults to SYSTEM_RESPONSE_ERROR, here shown as
						// a toast; a session timeout opens a dialog whose buttons report to this
						// fragment.
						switch (jsonUtil.getInt("result", NetWorkUtil.SYSTEM_RESPONSE_ERROR)) {
						case NetWorkUtil.SYSTEM_RESPONSE_ERROR:
							showToast(R.string.msg_system_response_error);
							break;
						case NetWorkUtil.SESSION_TIMEOUT:
							toLoginDialog = DialogUtil.showDialog(getActivity(),
									R.layout.dialog_normal, getResources()
											.getString(R.string.msg_session_timeout),
									getResources().getString(R.string.text_btn_cancel),
									getResources().getString(R.string.text_btn_confirm),
									FragmentMainMenu.this);
							break;
						case NetWorkUtil.SYSTEM_ERROR:
							showToast(R.string.msg_system_error);
							break;
						case NetWorkUtil.RESULT_OK:
							// The row 0 label and the user's online flag are both set from the
							// requested status in currentState.
							if (currentState == NetWorkUtil.STATE_ONLINE) {
								items.get(0).put(
										"list_item_title2",
										getActivity().getResources().getString(
												R.string.text_on_line));
								CarRentalDriverApplication.user.setIsOnline(true);
								mAdapter.notifyDataSetChanged();
								showToast(R.string.msg_online_success);
							} else {
								items.get(0).put(
										"list_item_title2",
										getActivity().getResources().getString(
												R.string.text_off_line));
								mAdapter.notifyDataSetChanged();
								CarRentalDriverApplication.user.setIsOnline(false);
								showToast(R.string.msg_offline_success);
							}
							break;
						default:
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case GlobalConsts.DIALOG_TIMEOUT:
					// request timed out
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
						showToast(R.string.msg_network_timeout);
					}
					break;
				default:
					break;
				}
			}

		}

	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions follow the order rows are added in initView; reordering rows there needs the
		// same change here.
		switch (position) {
		case 0:
			Intent intent = new Intent(getActivity(), PersonalCenterActivity.class);
			startActivityForResult(intent, REQUEST_PERSONAL_CENTER);
			break;
		case 1:
			// MESSAGE CENTER
			Intent intent1 = new Intent(getActivity(), PersonalMessageActivity.class);
			startActivity(intent1);
			// Opening the message center clears the unread marker by replacing row 1 with a copy
			// whose title2 is an empty string.
			items.remove(1);
			HashMap<String, Object> itemhashMap = new HashMap<String, Object>();
			itemhashMap.put("list_item_icon", R.drawable.icon_message_center);
			itemhashMap.put("list_item_title1", getActivity().getString(R.string.text_message_center));
			itemhashMap.put("list_item_title2", "");
			items.add(1, itemhashMap);
			mAdapter.notifyDataSetChanged();
			break;
		case 2:
			// Custom call dialog layout; both of its buttons report to onClick.
			RelativeLayout mRelativeLayout = (RelativeLayout) LayoutInflater
					.from(getActivity()).inflate(R.layout.dialog_menu, null);
			Button positiveButton = (Button) mRelativeLayout
					.findViewById(R.id.btn_positive_callPhone);
			positiveButton.setOnClickListener(this);
			Button negativeButton = (Button) mRelativeLayout
					.findViewById(R.id.btn_negative_callphone);
			negativeButton.setOnClickListener(this);

			callPhoneDialog = new AlertDialog.Builder(getActivity()).create();

			// The content view is set after show(), because AlertDialog sets up its own layout
			// when first shown, which would replace content set earlier.
			callPhoneDialog.show();
			callPhoneDialog.getWindow().setContentView(mRelativeLayout);
			break;
		case 3:
			// COMMON_PROBLEM
			Intent comIntent = new Intent(getActivity(), CommonProblemActivity.class);
			startActivity(comIntent);
			break;
		case 4:
			// SERVICEAGREENT
			Intent intent4 = new Intent(getActivity(), AgreementActivity.class);
			startActivity(intent4);
			break;
		case 5:
			// VERSION_UPDATE
			new NetWorkUtil(mHandler).getVersionContent();
			break;
		case 6:
			// ABOUT_US
			Intent intent6 = new Intent(getActivity(), AboutUsActivity.class);
			startActivity(intent6);
			break;
		case 7:
			// SET
			Intent intent7 = new Intent(getActivity(), PersonalSettingActivity.class);
			startActivity(intent7);
			break;
		default:
			break;
		}

	}

	/* initialize view */
	private void initView(LayoutInflater inflater, ViewGroup container) {
		UserInfo user = CarRentalDriverApplication.user;
		mView = inflater.inflate(R.layout.main_menu, container, false);
		mMenuLists = (ListView) mView.findViewById(R.id.main_menu_list_view);
		items = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> itemhashMap = null;

		Context context = getActivity();
		itemhashMap = new HashMap<String, Object>();
		itemhashMap.put("list_item_icon", R.drawable.main_menu_head_portrait_default);
		itemhashMap.put("list_item_title1", user.getUsername());
		if (user.getIsOnline()) {
			itemhashMap.put("list_item_title2", context.getString(R.string.text_on_line));
		} else {
			itemhashMap.put("list_item_title2", context.getString(R.string.text_off_line));
		}
		itemhashMap.put("list_item_title3", context.getString(R.string.text_quit));
		items.add(itemhashMap);

		itemhashMap = new HashMap<String, Object>();
		itemhashMap.put("list_item_icon", R.drawable.icon_message_center);
		itemhashMap.put("list_item_title1", context.getString(R.string.text_message_center));
		// Any unread count other than zero puts the red circle drawable id in title2.
		if (CarRentalDriverApplication.mDbHelper.getUnReadMsg() != 0) {
			itemhashMap.put("list_item_title2", R.drawable.bg_circle_shape_red);
		} else {
			itemhashMap.put("list_item_title2", "");
		}
		items.add(itemhashMap);

		itemhashMap = new HashMap<String, Object>();
		itemhashMap.put("list_item_icon", R.drawable.icon_contact_service);
		itemhashMap.put("list_item_title1", context.getString(R.string.text_conntact_service));
		itemhashMap.put("list_item_title2", context.getString(R.string.text_phone));
		items.add(itemhashMap);

		itemhashMap = new HashMap<String, Object>();
		itemhashMap.put("list_item_icon", R.drawable.icon_questions);
		itemhashMap.put("list_item_title1", context.getString(R.string.text_questions));
		items.add(itemhashMap);

		itemhashMap = new HashMap<String, Object>();
		itemhashMap.put("list_item_icon", R.drawable.icon_service_deal);
		itemhashMap.put("list_item_title1", context.getString(R.string.title_agreement));
		items.add(itemhashMap);

		itemhashMap = new HashMap<String, Object>();
		itemhashMap.put("list_item_icon", R.drawable.icon_version_update);
		itemhashMap.put("list_item_title1", context.getString(R.string.text_version_update));
		// Shows the label followed by the installed version name.
		itemhashMap.put("list_item_title2",
				getActivity().getString(R.string.text_current_version)
						+ CarRentalDriverApplication.getVersion());
		items.add(itemhashMap);

		itemhashMap = new HashMap<String, Object>();
		itemhashMap.put("list_item_icon", R.drawable.icon_give_grade);
		itemhashMap.put("list_item_title1", context.getString(R.string.text_about_us));
		items.add(itemhashMap);
		itemhashMap = new HashMap<String, Object>();

		itemhashMap.put("list_item_icon", R.drawable.icon_setting);
		itemhashMap.put("list_item_title1", context.getString(R.string.text_setting));
		items.add(itemhashMap);
		// The int array has eight entries, the same as the rows built above; the keys map in order
		// to the four view ids. Passing this as the listener sends clicks on views inside rows to
		// onClick.
		mAdapter = new CarRentalAdapter(context, items, new int[] { 0, 4, 2, 3, 3,
				2, 3, 3 }, new String[] { "list_item_icon", "list_item_title1",
				"list_item_title2", "list_item_title3" }, new int[] {
				R.id.list_item_icon, R.id.list_item_title1, R.id.list_item_title2,
				R.id.list_item_title3 }, this);
		mMenuLists.setAdapter(mAdapter);
		mMenuLists.setOnItemClickListener(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		UserInfo user = CarRentalDriverApplication.user;
		// RESULT_OK is the static Activity constant, read through the instance.
		if (requestCode == REQUEST_PERSONAL_CENTER && resultCode == getActivity().RESULT_OK) {
			HashMap<String, Object> itemhashMap = new HashMap<String, Object>();
			itemhashMap.put("list_item_icon", R.drawable.main_menu_head_portrait_default);

			itemhashMap.put("list_item_title1", user.getUsername());
			if (user.getIsOnline()) {
				itemhashMap.put("list_item_title2", getActivity().getString(R.string.text_on_line));
			} else {
				itemhashMap.put("list_item_title2", getActivity()
						.getString(R.string.text_off_line));
			}
			itemhashMap.put("list_item_title3", getActivity().getString(R.string.text_quit));
			// Row 0 is rebuilt so a username or status changed in the personal center shows up.
			items.remove(0);
			items.add(0, itemhashMap);
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Marks row 1 as having unread messages; it needs initView to have run, so that items and
	 * mAdapter exist, and an attached activity.
	 */
	public void setNewMsg() {

		items.remove(1);
		HashMap<String, Object> itemhashMap = new HashMap<String, Object>();
		itemhashMap.put("list_item_icon", R.drawable.icon_message_center);
		itemhashMap.put("list_item_title1", getActivity().getString(R.string.text_message_center));
		itemhashMap.put("list_item_title2", R.drawable.bg_circle_shape_red);
		items.add(1, itemhashMap);
		mAdapter.notifyDataSetChanged();

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// currentState is set before the request so the handler labels row 0 on success; a failed
		// request leaves the label as it was.
		case R.id.tv_online:
			mPopupWindow.dismiss();
			mProgressDialog.show();
			currentState = NetWorkUtil.STATE_ONLINE;
			new NetWorkUtil(mHandler).changeDriverStatus(NetWorkUtil.STATE_ONLINE);
			break;
		case R.id.tv_offline:
			mPopupWindow.dismiss();
			mProgressDialog.show();
			currentState = NetWorkUtil.STATE_OFFLINE;
			new NetWorkUtil(mHandler).changeDriverStatus(NetWorkUtil.STATE_OFFLINE);
			break;
		case R.id.btn_cancel_dialog:
			toLoginDialog.dismiss();
			break;
		case R.id.btn_yes:
			toLoginDialog.dismiss();
			// Confirming the session-timeout dialog deletes stored server orders and returns to
			// the login screen.
			CarRentalDriverApplication.mDbHelper.deleteAllServerOrder();
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
			getActivity().finish();
			break;
		// Opens the online/offline popup anchored to the tapped view; mPopupWindow is assigned
		// only here, so tv_online and tv_offline assume the popup was opened first.
		case R.id.list_item_title2:
			mPopupWindow = PopuWindowUtil.showPopuWindowDown(view, getActivity(),
					FragmentMainMenu.this);
			break;
		// Logs out through the server; the reply is handled as CMD_LOGOUT.
		case R.id.list_item_title3:
			mProgressDialog.show();
			new NetWorkUtil(mHandler).logout();
			break;
		case R.id.btn_positive_callPhone:
			// ACTION_CALL places the call directly rather than opening the dialer, which needs the
			// CALL_PHONE permission.
			Intent in = new Intent();
			in.setAction(Intent.ACTION_CALL);
			in.addCategory(Intent.CATEGORY_DEFAULT);
			in.setData(Uri.parse("tel:01234567890"));
			startActivity(in);
			callPhoneDialog.dismiss();
			break;
		case R.id.btn_negative_callphone:
			callPhoneDialog.dismiss();
			break;
		default:
			break;
		}

	}

	private void showToast(int id) {
		Toast.makeText(getActivity(), id, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onDestroy() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		// Sets the flag checked at the top of handleMessage, so replies after destruction are
		// ignored.
		mHandler.setExit(true);
		super.onDestroy();
	}
}
