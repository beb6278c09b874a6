/*
 * Shows the event_interval options for one camera under the dev_name header, with the row given by
 * the interval extra checked. Tapping a row saves it at once and finishes with RESULT_OK, and back
 * finishes without a result. Nothing is sent to any camera here.
 */
package com.tutk.Kalay.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tutk.Kalay.Vtech.R;

/**
 * Picks how often a camera's events are notified (event_interval, the last entry being off). The
 * pick is kept in the "Interval" preferences under the camera's UID and returned as "interval".
 */
public class SetIntervalActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.titlebar);
		TextView title = (TextView) findViewById(R.id.bar_text);
		title.setText(getText(R.string.txt_interval));
		setContentView(R.layout.time_zone_settings);

		final String uid = getIntent().getStringExtra("dev_uid");
		// Defaults to -1 when the extra is missing, so no row is checked.
		final int index = getIntent().getIntExtra("interval", -1);
		final String[] options = getResources().getStringArray(R.array.event_interval);

		((TextView) findViewById(R.id.tvTimeZone)).setText(getIntent().getStringExtra("dev_name"));
		findViewById(R.id.tv_msg).setVisibility(View.GONE);
		ListView list = (ListView) findViewById(R.id.lvTimeZone);
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.item_settings_wifi, R.id.txtName, options) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				// index never changes, since the screen closes on the first pick.
				view.findViewById(R.id.imgRight).setVisibility(position == index ? View.VISIBLE : View.GONE);
				return view;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// commit writes synchronously, so the value is stored before the caller resumes.
				getSharedPreferences("Interval", MODE_PRIVATE).edit().putInt(uid, position).commit();
				Intent intent = new Intent();
				// The row index itself is returned; e.g. tapping the third row returns 2.
				intent.putExtra("interval", position);
				setResult(RESULT_OK, intent);
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Leaves without setResult, so the caller sees RESULT_CANCELED.
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
