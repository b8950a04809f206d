/*
 * Lets the signed-in driver edit name, phone and sex, change the avatar and open the password
 * screen, all working on the shared CarRentalDriverApplication.user. Save sends the edited fields
 * through NetWorkUtil, and mHandler copies them into the shared user only after the server reports
 * success. A session timeout instead opens a dialog whose buttons come back to onClick. The avatar
 * comes either from the camera or from the gallery, and both routes return through
 * onActivityResult, which fixes orientation, shows the picture and stores its path as the user's
 * head picture.
 */
package com.evbevex.driver;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evbevex.app.CarRentalDriverApplication;
import com.evbevex.framework.MyHandler;
import com.evbevex.model.UserInfo;
import com.evbevex.net.NetWorkUtil;
import com.evbevex.util.BitMapUtil;
import com.evbevex.util.DialogUtil;
import com.evbevex.util.GlobalConsts;
import com.evbevex.util.JsonUtil;
import com.evbevex.view.ActionSheetDialog;
import com.evbevex.view.CircleImageView;
import com.evbevex.view.MyProgressDialog;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashMap;

/**
 * 个人信息设置
 */
public class PersonalCenterActivity extends BaseActivity implements
		RadioGroup.OnCheckedChangeListener {

	private EditText et_name;
	private TextView tv_name;
	private TextView tv_company;
	private EditText et_phone;
	/**
	 * Path of the current avatar image, always set together with file in onActivityResult.
	 */
	private String picturePath;
	private File file;

	public final static int SELECT_PIC_BY_TACK_PHOTO = 10;
	private final static int SELECT_PIC_FROM_PIC_DIR = 5; // 从图片目录获取一个图片
	/**
	 * Set by takePhoto before the camera starts and read back in onActivityResult, so a camera
	 * result can only be matched to its file after takePhoto has run in this activity instance.
	 */
	private String localTempImageFileName = "";// 照相机拍照得到的图片的本地文件名

	/**
	 * Sex code sent on save: 1 male, 2 female, kept in step with the radio group by
	 * onCheckedChanged.
	 */
	private int sex;

	/**
	 * Created only in the session-timeout branch of mHandler; the btn_cancel_dialog and btn_yes
	 * cases of onClick dismiss it.
	 */
	private Dialog toLoginDialog;
	private final static String IMAGE_PATH = "carrental";

	/**
	 * Both avatar routes write their final image under FILE_PIC_SCREENSHOT, the
	 * images/carrental_driver folder inside carrental on external storage.
	 */
	private File FILE_LOCAL = new File(Environment
			.getExternalStorageDirectory(), IMAGE_PATH);
	public File FILE_PIC_SCREENSHOT = new File(FILE_LOCAL,
			"images/carrental_driver");
	private MyProgressDialog mProgressDialog;
	private UserInfo user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_personal_center);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_bar);
		_initTitleBar();
		_initViews();
	}

	private void _initTitleBar() {
		Button btn_l = (Button) findViewById(R.id.btn_title_left);
		btn_l.setOnClickListener(this);
		btn_l.setBackgroundResource(R.drawable.title_btn_back);
		Button btn_r = (Button) findViewById(R.id.btn_title_right);
		btn_r.setBackgroundResource(getTitleColor());
		btn_r.setText(R.string.text_btn_save);
		btn_r.setOnClickListener(this);
		((TextView) findViewById(R.id.title_bar_text))
				.setText(R.string.title_activity_personal_center);
	}

	/**
	 * Fills the form from the shared user. The sex listener is registered before the radio buttons
	 * are checked, so checking the button for sex 1 or 2 fires onCheckedChanged and sets sex from
	 * the stored value. Any other stored value leaves both buttons unchecked and sex at 0.
	 */
	private void _initViews() {
		mProgressDialog = new MyProgressDialog(PersonalCenterActivity.this,
				mHandler);
		user = CarRentalDriverApplication.user;
		tv_name = (TextView) findViewById(R.id.personal_details_name);
		et_name = (EditText) findViewById(R.id.personal_details_name_editor);
		tv_company = (TextView) findViewById(R.id.personal_details_company_editor);
		et_phone = (EditText) findViewById(R.id.personal_details_number_editor);
		((RadioGroup) findViewById(R.id.radiogroup_sex))
				.setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.personal_details_radiobtn_male))
				.setChecked(user.getSex() == 1);
		((RadioButton) findViewById(R.id.personal_details_radiobtn_female))
				.setChecked(user.getSex() == 2);
		et_name.setText(user.getUsername());
		tv_company.setText(user.getCargroup());
		et_phone.setText(user.getPhone());
		tv_name.setText(user.getUsername());
		((TextView) findViewById(R.id.personal_details_name)).setText(user
				.getUsername());
		((TextView) findViewById(R.id.personal_details_upload_portrait))
				.setOnClickListener(this);
		((RelativeLayout) findViewById(R.id.ll_update_password))
				.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Handles the title buttons, the avatar and password rows, and the two buttons of the
		// session-timeout dialog, which DialogUtil was given this activity as click listener for.
		switch (v.getId()) {
		case R.id.btn_title_left:
			finish();
			break;
		case R.id.btn_title_right:// 保存基本信息
			// 修改基本资料（录入修改后的新手机号和个人信息）
			HashMap<String, Object> params = new HashMap<String, Object>();
			// The request carries the edited phone and name, the session id, the user id and the
			// sex. The progress dialog stays up until mHandler receives CMD_UPDATE_USER_INFO or
			// DIALOG_TIMEOUT.
			params.put("phoneNum", et_phone.getText().toString());
			params.put("sessionid", user.getSessionId());
			params.put("driverID", user.getUserId());
			params.put("name", et_name.getText().toString());
			params.put("sex", sex);

			mProgressDialog.show();
			new NetWorkUtil(mHandler).updateUserInfo(params);
			break;
		case R.id.personal_details_upload_portrait: // 上传人像
			// Offers a two-item sheet, take a photo or pick one from the gallery; both choices end
			// in onActivityResult.
			new ActionSheetDialog(PersonalCenterActivity.this).builder()
					.setCancelable(true).setCanceledOnTouchOutside(true).addSheetItem(getResources().getString(R.string.text_take_photo), ActionSheetDialog.SheetItemColor.Black,
					new ActionSheetDialog.OnSheetItemClickListener() {
						@Override
						public void onClick(int which) {
							takePhoto();

						}
					}).addSheetItem(getResources().getString(R.string.text_select_from_pic_dir), ActionSheetDialog.SheetItemColor.Black,
					new ActionSheetDialog.OnSheetItemClickListener() {
						@Override
						public void onClick(int which) {
							selectFromPicDir();

						}
					}).show();
			break;
		case R.id.ll_update_password:// 修改密码
			Intent intent = new Intent(PersonalCenterActivity.this,
					UpdatePasswordActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_cancel_dialog:// 取消
			toLoginDialog.dismiss();
			break;
		case R.id.btn_yes:// 确定
			// Confirming the timeout dialog clears every locally stored service order, then opens
			// login and closes this screen.
			toLoginDialog.dismiss();
			// 删除当前用户所有服务单
			CarRentalDriverApplication.mDbHelper.deleteAllServerOrder();
			// 转到登录页面
			Intent loginIntent = new Intent(
					PersonalCenterActivity.this,
					LoginActivity.class);
			startActivity(loginIntent);
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Gallery result: the picked content Uri is turned into a file path through the MediaStore
		// DATA column.
		if (requestCode == SELECT_PIC_FROM_PIC_DIR && resultCode == RESULT_OK
				&& data != null) {
			Uri selectedImage = data.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };

			Cursor cursor = getContentResolver().query(selectedImage,
					filePathColumn, null, null, null);
			// 图片没有本地文件路径时不换头像
			if (cursor == null) {
				return;
			}
			String path = null;
			// An empty cursor or a missing DATA column leaves path null. The cursor is closed
			// before that check, so it is never left open on the early return.
			if (cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				path = columnIndex == -1 ? null : cursor.getString(columnIndex);
			}
			cursor.close();
			if (path == null) {
				return;
			}

			file = new File(path);

			picturePath = file.getAbsolutePath();
			// Decoding and rotation read the original gallery file; only the rotated bitmap is
			// written to the app folder below.
			Bitmap bitmap = BitMapUtil.decodeFile(picturePath);
			bitmap = BitMapUtil.autoFixOrientation(bitmap, Uri.fromFile(file),
					picturePath);
			((CircleImageView) findViewById(R.id.personal_details_portrait))
					.setImageBitmap(bitmap);

			// 转正后的头像另存到应用的图片目录，图库里的原图不动
			FILE_PIC_SCREENSHOT.mkdirs();
			// The copy keeps the original file name inside FILE_PIC_SCREENSHOT. headpic is set
			// before the save, and a failed save only prints the stack trace.
			file = new File(FILE_PIC_SCREENSHOT, file.getName());
			picturePath = file.getAbsolutePath();
			CarRentalDriverApplication.user.setHeadpic(picturePath);
			try {
				BitMapUtil.save(bitmap, file);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (requestCode == SELECT_PIC_BY_TACK_PHOTO
				&& resultCode == RESULT_OK) {
			// Camera result: no Intent data is read, because takePhoto told the camera to write to
			// this exact file through EXTRA_OUTPUT.
			file = new File(FILE_PIC_SCREENSHOT, localTempImageFileName);
			picturePath = file.getAbsolutePath();
			Bitmap bitmap = BitMapUtil.decodeFile(picturePath);
			bitmap = BitMapUtil.autoFixOrientation(bitmap, Uri.fromFile(file),
					picturePath);
			((CircleImageView) findViewById(R.id.personal_details_portrait))
					.setImageBitmap(bitmap);

			CarRentalDriverApplication.user.setHeadpic(picturePath);
			try {
				// The rotated bitmap overwrites the camera's own file in place.
				BitMapUtil.save(bitmap, file);
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * 从图片目录获取一个图片 本方法执行将激活系统图片程序选择一张图片，实际上可以直接使用多媒体的Uri
	 * MediaStore.Images.Media.EXTERNAL_CONTENT_URI); 在根据其手机路径解析出文件
	 */

	private void selectFromPicDir() {
		// ACTION_PICK on the external images Uri returns a content Uri, which onActivityResult
		// turns into a path.
		Intent pickIntent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		startActivityForResult(pickIntent, SELECT_PIC_FROM_PIC_DIR);
	}

	/**
	 * 拍照 本Action执行将启动系统相机
	 */
	private void takePhoto() {
		// 执行拍照前，应该先判断SD卡是否存在
		String SDState = Environment.getExternalStorageState();
		// Without mounted external storage no target file can be prepared, so only a toast is
		// shown.
		if (SDState.equals(Environment.MEDIA_MOUNTED)) {
			try {
				// The temporary name is the current time in milliseconds plus ".jpeg", which gives
				// each capture a new file in FILE_PIC_SCREENSHOT.
				localTempImageFileName = String.valueOf((new Date()).getTime())
						+ ".jpeg";
				File filePath = FILE_PIC_SCREENSHOT;
				if (!filePath.exists()) {
					// The folder must exist before the camera app is asked to write into it.
					filePath.mkdirs();
				}
				Intent intent = new Intent(
						"android.media.action.IMAGE_CAPTURE");

				File uploadFile = new File(filePath, localTempImageFileName);
				Uri imageFileUri = Uri.fromFile(uploadFile);
				intent.putExtra(MediaStore.Images.Media.ORIENTATION, 0);
				// EXTRA_OUTPUT makes the camera save the full picture at uploadFile instead of
				// returning only a thumbnail.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
				startActivityForResult(intent, SELECT_PIC_BY_TACK_PHOTO);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			showToast(R.string.msg_externalstorage_not_exist);
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// 男为1，女为2，与界面初始化一致
		if (checkedId == R.id.personal_details_radiobtn_female) {
			sex = 2;
		} else {
			sex = 1;
		}

	}

	// 修改个人信息返回结果
	private MyHandler mHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			// getExit turns true in onDestroy, so replies that arrive after the screen is gone are
			// ignored.
			if (!this.getExit()) {
				switch (msg.what) {
				case NetWorkUtil.CMD_UPDATE_USER_INFO: // 修改基本信息
					if (mProgressDialog != null && mProgressDialog.isShowing())
						mProgressDialog.dismiss();
					// arg1 carries the HTTP status; only a 200 reply has its body parsed as JSON.
					if (msg.arg1 == HttpURLConnection.HTTP_OK) {
						try {
							JsonUtil json = new JsonUtil(msg.obj + "");
							// A missing result field reads as SYSTEM_RESPONSE_ERROR, which shows
							// the generic response-error toast.
							switch (json.getInt("result", NetWorkUtil.SYSTEM_RESPONSE_ERROR)) {
							case NetWorkUtil.SYSTEM_RESPONSE_ERROR:
								showToast(R.string.msg_system_response_error);
								break;
							case NetWorkUtil.RESULT_OK:
								showToast(R.string.msg_success);
								// The shared user is updated from the form only here, after the
								// server accepted the change, and RESULT_OK is returned to the
								// calling screen.
								String userName = et_name.getText().toString();
								String phone = et_phone.getText().toString();
								CarRentalDriverApplication.user
										.setUsername(userName);
								CarRentalDriverApplication.user.setPhone(phone);
								CarRentalDriverApplication.user.setSex(sex);
								setResult(RESULT_OK);
								finish();
								break;
							case NetWorkUtil.SYSTEM_ERROR:
								showMsg(json.getString("msg"));
								break;
							case NetWorkUtil.SESSION_TIMEOUT:// sessionId超时 需要重新登录
								// The dialog uses this activity as its listener, so its buttons
								// arrive in onClick as btn_cancel_dialog and btn_yes.
								toLoginDialog = DialogUtil
										.showDialog(
												PersonalCenterActivity.this,
												R.layout.dialog_normal,
												getResources()
														.getString(
																R.string.msg_session_timeout),
												getResources()
														.getString(
																R.string.text_btn_cancel),
												getResources()
														.getString(
																R.string.text_btn_confirm),
												PersonalCenterActivity.this);
								break;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						showToast(R.string.msg_network_error);
					}
					break;

				case GlobalConsts.DIALOG_TIMEOUT: // 请求超时
					// The timeout toast appears only while the progress dialog is still up, that
					// is, while no reply has been handled yet.
					if (mProgressDialog != null && mProgressDialog.isShowing())
						showToast(R.string.msg_network_timeout);

					break;
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Setting exit first stops mHandler from touching the views of the destroyed activity.
		mHandler.setExit(true);
		super.onDestroy();
	}
}
