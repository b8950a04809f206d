/*
 * Shows the locally stored messages as a list and marks them all read when the screen opens. Rows
 * from DBHelper.getMessage become maps keyed by the names that SimpleAdapter binds to the title,
 * content and time views. They are shown in reverse order of the returned list. Only the back
 * button reacts to clicks.
 */
package com.evbevex.driver;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.evbevex.app.CarRentalDriverApplication;
import com.evbevex.db.DBHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class PersonalMessageActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	private ListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_personal_message);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_bar);
		_initTitleBar();
		_initViews();
		//将本地所有新消息设置为全部已读
		CarRentalDriverApplication.mDbHelper.setAllMessageRead();
	}

	private void _initTitleBar() {
		Button btn_l = (Button) findViewById(R.id.btn_title_left);
		btn_l.setOnClickListener(this);
		btn_l.setBackgroundResource(R.drawable.title_btn_back);
		Button btn_r = (Button) findViewById(R.id.btn_title_right);
		// The right title button has no role here, so it is hidden while still keeping its space
		// in the bar.
		btn_r.setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.title_bar_text))
				.setText(R.string.title_activity_personal_message);
	}

	private void _initViews() {

		mListView = (ListView) findViewById(R.id.personal_message_list_view);
		// 消息按倒序显示
		ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
		// A separate DBHelper instance marks messages read again and then loads them, so every
		// loaded row is already read.
		DBHelper db=new DBHelper(PersonalMessageActivity.this);
		//将本地所有新消息设置为全部已读
		db.setAllMessageRead();
		ArrayList<ContentValues> messageList=db.getMessage();
		// Walking from the last index down to 0 reverses getMessage's order: with three rows the
		// list shows rows 2, 1, 0. An empty result gives an empty list.
		for(int i=messageList.size()-1;i>=0;i--){
			HashMap<String, Object> map = new HashMap<String, Object>();	
			ContentValues cv=messageList.get(i);
			// The title is wrapped in 【】 brackets before display.
			map.put("text_title", "【"+cv.getAsString("title")+"】");
			map.put("text_content", cv.getAsString("description"));
			map.put("text_time", cv.getAsString("ctime"));
			listItem.add(map);
		}
		// Keys and view ids are matched by position: text_title goes to the title view,
		// text_content to the content view, text_time to the time view.
		SimpleAdapter mSimAdapter = new SimpleAdapter(this, listItem,
				R.layout.personal_mesage_list_item, new String[] {
						"text_title", "text_content", "text_time" },
				new int[] { R.id.message_center_text_title,
						R.id.message_center_text_content,
						R.id.message_center_text_time });
		mListView.setAdapter(mSimAdapter);
		mListView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_title_left:
			finish();
			break;
		}
	}

}
