/*
 * Shows a help page: a WebView loads a fixed page under the shared custom title bar, while a
 * progress bar tracks its loading. getQuestions builds a numbered question list from the questions
 * XML resource into the list field. onItemClick shows one entry of that list in a dialog, and that
 * dialog's close icon is handled by onClick.
 */
package com.evbevex.driver;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * 常见问题
 */
public class CommonProblemActivity extends BaseActivity implements OnItemClickListener {
	private ListView mListView;
	/**
	 * Filled by getQuestions; onItemClick indexes into it by the clicked position, so it has to be
	 * built and in the same order as the clicked list.
	 */
	private ArrayList<HashMap<String, Object>> list = null;
	private Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_common_problem);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);

		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.myProgressBar);
		WebView webView = (WebView) findViewById(R.id.webview);
		// 加载完成前显示进度条
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// At 100 the bar is hidden; any lower value shows it again, so a later page load
				// brings it back.
				if (newProgress == 100) {
					progressBar.setVisibility(View.INVISIBLE);
				} else {
					if (View.INVISIBLE == progressBar.getVisibility()) {
						progressBar.setVisibility(View.VISIBLE);
					}
					progressBar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}
		});
		webView.loadUrl("http://www.carrental.example/driver/user-agreement.html");
		_initTitleBar();
	}

	private void _initTitleBar() {
		// 标题
		TextView titleView = (TextView) findViewById(R.id.title_bar_text);

		// 左侧按钮
		Button leftBtn = (Button) findViewById(R.id.btn_title_left);
		leftBtn.setBackgroundResource(R.drawable.title_btn_back);
		leftBtn.setOnClickListener(this);

		// 右侧按钮
		Button rightBtn = (Button) findViewById(R.id.btn_title_right);
		rightBtn.setBackgroundColor(getTitleColor());

		titleView.setText(R.string.title_activity_common_problem);
	}

	/**
	 * 获取常见问题列表
	 */
	private ArrayList<HashMap<String, Object>> getQuestions() {

		HashMap<String, Object> item = null;
		try {
			XmlResourceParser questions = getResources().getXml(R.xml.questions);
			list = new ArrayList<HashMap<String, Object>>();

			// Pull-parser loop: each item start tag creates a new map, question and answer text
			// fill it, and the item end tag appends it to the list.
			int eventType = questions.getEventType();
			// Numbering starts at 1 and advances once per closed item.
			int index = 1;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String tagName = "";
				switch (eventType) {
				case XmlPullParser.START_TAG:
					tagName = questions.getName();
					if ("item".equals(tagName)) {
						item = new HashMap<String, Object>();
						break;
					} else if ("question".equals(tagName)) {
						String question = questions.nextText();
						// Keeps only the text after the first full-width colon; with none, indexOf
						// gives -1 and the whole text stays. E.g. "Q：How" becomes "How", stored as
						// "1. How" for the first item.
						question = question.substring(question.indexOf("：") + 1, question.length());
						item.put("title", index + ". " + question);
						break;
					}

					if ("answer".equals(tagName)) {
						item.put("content", questions.nextText());
					}
					break;

				case XmlPullParser.END_TAG:
					tagName = questions.getName();
					if ("item".equals(tagName)) {
						index++;
						list.add(item);
					}
					break;
				default:
					break;
				}
				eventType = questions.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_title_left:
			finish();
			break;
		case R.id.iv_cancel:
			// dialog is set only by onItemClick, so this case assumes an item dialog was opened.
			dialog.dismiss();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		HashMap<String, Object> item = list.get(position);
		dialog = new AlertDialog.Builder(this).create();
		dialog.setCanceledOnTouchOutside(true);
		LinearLayout dialogView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_question, null);
		ImageView iv_cancel = (ImageView) dialogView.findViewById(R.id.iv_cancel);
		iv_cancel.setOnClickListener(this);
		String title = String.valueOf(item.get("title"));
		// Drops the number prefix: for "1. How", indexOf(". ") is 1, so the substring starts at 2
		// and gives " How", shown as "Q: How".
		title = title.substring(title.indexOf(". ") + 1, title.length());
		((TextView) dialogView.findViewById(R.id.tv_title)).setText("Q:" + title);
		((TextView) dialogView.findViewById(R.id.tv_answer)).setText(String.valueOf(item.get("content")));
		dialog.show();
		// The view is installed after show() for the same AlertDialog reason as in the other
		// screens: a view set earlier would be replaced.
		dialog.getWindow().setContentView(dialogView);
	}

}
