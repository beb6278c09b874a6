/*
 * Shows one level of a help menu as a list of titles chosen by the integer "type" extra, and
 * routes taps either to a deeper level of this same activity or to HelpWebViewActivity with a page
 * URL. onCreate reads "title" and "type", picks the titles array from HelpActivity, and binds
 * MyAdapter, which reads that array directly. onItemClick builds a bundle with the tapped title,
 * the next type and, for web pages, a "url". startPage then launches it with a left-slide
 * animation, which the back key reverses.
 */
package com.tutk.P2PCam264.zenrira;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.tutk.Kalay.Vtech.R;
import com.zenrira.help.HelpActivity;
import com.zenrira.help.HelpWebViewActivity;

public class HelpLevenlActivity extends Activity implements AdapterView.OnItemClickListener{
	
	private ListView helpList;
	private ImageButton backButton;
	
	private MyAdapter adapter;
	/**
	 * Shared with MyAdapter, which takes its row count and row text from this array, so it must be
	 * set before the adapter is bound.
	 */
	private String[] titles;
	
	private int type = -1;
	/**
	 * Only a type 1 page ever assigns this, so every other page passes -1 as the next "type".
	 */
	private int nextType = -1;
	private String title = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 	
		// The title text and back button live in the action bar's custom view, which is why they
		// can be looked up before setContentView.
		ActionBar barTitle = getActionBar();
		barTitle.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		barTitle.setCustomView(R.layout.titlebar);
		TextView mTitle = (TextView) findViewById(R.id.bar_text);
		backButton = (ImageButton)findViewById(R.id.bar_left_imgbtn);
		backButton.setVisibility(View.VISIBLE);
		backButton.setImageResource(R.drawable.btn_back);
		setContentView(R.layout.help_level_activity);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			title = extras.getString("title", "");
			type = extras.getInt("type", -1);
		}
		mTitle.setText(title);
		
		Log.i("Alex", "type===" + type);
		// Type 1 lists the level2_1 titles, types 2 and 3 share level2_2, and the four type 1
		// sub-types share level3. Without extras, type stays -1 and no array is chosen.
		switch (type) {
		case HelpActivity.type1:
			titles = HelpActivity.level2_1;
			break;
		case HelpActivity.type2:
		case HelpActivity.type3:
			titles = HelpActivity.level2_2;
			break;
		case HelpActivity.type1_1:
		case HelpActivity.type1_2:
		case HelpActivity.type1_3:
		case HelpActivity.type1_4:
			titles = HelpActivity.level3;
			break;
		default:
			break;
		}
		helpList = (ListView) findViewById(R.id.help_lv);
		adapter = new MyAdapter();
		helpList.setAdapter(adapter);
		helpList.setOnItemClickListener(this);
	}
	
	/**
	 * Back finishes with the right-slide transition, the reverse of startPage's left slide.
	 * Returning false skips the default back handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			return false;

		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public Object getItem(int position) {
			return titles[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Row views are reused. The holder stored as the tag saves looking up the title and
			// divider views on every bind.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(HelpLevenlActivity.this,
						R.layout.help__level_item, null);
				holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
				holder.view_line = convertView.findViewById(R.id.view_line);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tv_title.setText(titles[position]);
			// Hides the divider under the final row only. The else branch resets recycled rows
			// that were last used as the final row.
			if (position == titles.length - 1) {
				holder.view_line.setVisibility(View.GONE);
			} else {
				holder.view_line.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

		public class ViewHolder {
			public TextView tv_title;
			public View view_line;
		}
	}
	
	/**
	 * A type 1 tap opens this activity again with nextType 4 to 7, chosen by position. Types 2 to 7
	 * open HelpWebViewActivity. Each passes a "url" extra chosen by position 0 or 1.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		Intent intent = null;
		Bundle bundle = new Bundle();
		switch (type) {
		case HelpActivity.type1:
			switch (position) {
			case 0:
				nextType = HelpActivity.type1_1;
				break;
			case 1:
				nextType = HelpActivity.type1_2;
				break;
			case 2:
				nextType = HelpActivity.type1_3;
				break;
			case 3:
				nextType = HelpActivity.type1_4;
				break;
			default:
				break;
			}
			// Reopens this same activity. The new instance reads nextType as its type, so tapping
			// row 0 gives type1_1 and the level3 titles.
			intent = new Intent(this, HelpLevenlActivity.class);
			break;
		case HelpActivity.type2:
			switch (position) {
			case 0:
				bundle.putString("url", "https://help.example/wireless-monitoring/mvb/vm991/mobile/guides/interactive/en");
				break;
			case 1:
				bundle.putString("url", "https://help.example/wireless-monitoring/mvb/vm981/mobile/guides/interactive/en");
				break;
			default:
				break;
			}
			intent = new Intent(this, HelpWebViewActivity.class);
			break;
		case HelpActivity.type3:
			switch (position) {
			case 0:
				bundle.putString("url", "https://help.example/wireless-monitoring/mvb/vm991/mobile/faq/en");
				break;
			case 1:
				bundle.putString("url", "https://help.example/wireless-monitoring/mvb/vm981/mobile/faq/en");
				break;
			default:
				break;
			}
			intent = new Intent(this, HelpWebViewActivity.class);
			break;
		case HelpActivity.type1_1:
			switch (position) {
			case 0:
				bundle.putString("url", "https://help.example/wireless-monitoring/mvb/vm991/mobile/guides/user/en");
				break;
			case 1:
				bundle.putString("url", "https://help.example/wireless-monitoring/mvb/vm991/mobile/guides/user/fr");
				break;
			default:
				break;
			}
			intent = new Intent(this, HelpWebViewActivity.class);
			break;
		case HelpActivity.type1_2:
			switch (position) {
			case 0:
				bundle.putString("url", "https://help.example/wireless-monitoring/mvb/vm990/mobile/guides/user/en");
				break;
			case 1:
				bundle.putString("url", "https://help.example/wireless-monitoring/mvb/vm990/mobile/guides/user/fr");
				break;
			default:
				break;
			}
			intent = new Intent(this, HelpWebViewActivity.class);
			break;
		case HelpActivity.type1_3:
			switch (position) {
			case 0:
				bundle.putString("url", "https://help.example/wireless-monitoring/mvb/vm981/mobile/guides/user/en");
				break;
			case 1:
				bundle.putString("url", "https://help.example/wireless-monitoring/mvb/vm981/mobile/guides/user/fr");
				break;
			default:
				break;
			}
			intent = new Intent(this, HelpWebViewActivity.class);
			break;
		case HelpActivity.type1_4:
			switch (position) {
			case 0:
				bundle.putString("url", "https://help.example/wireless-monitoring/mvb/vm980/mobile/guides/user/en");
				break;
			case 1:
				bundle.putString("url", "https://help.example/wireless-monitoring/mvb/vm980/mobile/guides/user/fr");
				break;
			default:
				break;
			}
			intent = new Intent(this, HelpWebViewActivity.class);
			break;

		default:
			break;
		}
		// The tapped row's text becomes the next page's "title", which a HelpLevenlActivity shows
		// in its title bar.
		bundle.putString("title", titles[position]);
		bundle.putInt("type", nextType);
		startPage(intent, bundle);
	}
	
	/**
	 * Extras are attached before the start, so the target can read "title", "type" and "url" from
	 * its intent.
	 */
	private void startPage(Intent intent, Bundle bundle) {
		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
	}
}
