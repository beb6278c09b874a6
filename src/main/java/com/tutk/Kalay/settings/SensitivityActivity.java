/*
 * Shows a single-choice list of motion-detection sensitivity labels and returns the position the
 * user taps. The current choice arrives in the "sens" extra and is kept in index, and
 * NicnameAdapter marks that row with a check image. A tap returns the row position in the same
 * extra with RESULT_OK. The time-zone settings layout is reused, with its time-zone and message
 * text views hidden.
 */
package com.tutk.Kalay.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tutk.Kalay.Vtech.R;

public class SensitivityActivity extends Activity {
	ListView lvTimeZone;
	TextView tvTimeZone, tvMsg;
	/**
	 * Position of the currently selected label; a value outside the array's range marks no row.
	 */
	private int index;
	private String[] mStrQuality;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.titlebar);
        
        // bar_text belongs to the action bar's custom view, so it can be found before
        // setContentView.
        TextView text = (TextView) findViewById(R.id.bar_text);
        text.setText(getText(R.string.txtSens));
        setContentView(R.layout.time_zone_settings);
		
		
        // Defaults to row 0 when the caller passes no "sens" extra.
        index = getIntent().getIntExtra("sens", 0);
        
        // List positions map one-to-one to this array's indexes, and that index is the value sent
        // back.
        mStrQuality = getResources().getStringArray(R.array.motion_detection_ignore);
        
        lvTimeZone = (ListView) findViewById(R.id.lvTimeZone);
        
		NicnameAdapter adapter = new NicnameAdapter(this);

		lvTimeZone.setAdapter(adapter);
		lvTimeZone.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent();
				// Returns the position, not the label text.
				i.putExtra("sens", position);
				setResult(RESULT_OK, i);
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
        });
		
		tvTimeZone = (TextView) findViewById(R.id.tvTimeZone);
		tvTimeZone.setVisibility(View.GONE);
		tvMsg = (TextView) findViewById(R.id.tv_msg);
		tvMsg.setVisibility(View.GONE);
	}

	/**
	 * Adapter over mStrQuality that reads the enclosing activity's index to decide which row shows
	 * the check mark.
	 */
	public class NicnameAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public NicnameAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}


		public int getCount() {
			return mStrQuality.length;
		}

		public Object getItem(int position) {
			return mStrQuality[position];
		}


		/**
		 * Every row reports id -1, so only the position identifies a choice.
		 */
		public long getItemId(int position) {
			return -1;
		}


		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row is inflated only when no recycled view is given, and its views are cached in a
			// ViewHolder stored as the tag.
			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.item_settings_wifi, null);
				holder = new ViewHolder();
				holder.Nickname = (TextView) convertView.findViewById(R.id.txtName);
				holder.imgCheck = (ImageView) convertView.findViewById(R.id.imgRight);
				holder.split = (ImageView) convertView.findViewById(R.id.split);

				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();

			}

			if (holder != null) {


				holder.Nickname.setText(mStrQuality[position]);
				// Visibility is set in both branches because a recycled row may still carry
				// another row's check mark.
				if (position == index) {
					holder.imgCheck.setVisibility(View.VISIBLE);
				} else {
					holder.imgCheck.setVisibility(View.GONE);
				}

				// The last row's divider runs full width and the others are indented by
				// split_margin. Both branches set margins, since a recycled view may come from
				// either kind of position.
				if (position == getCount() -1 ) {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.split.getLayoutParams();
					params.setMargins(0, 0, 0,0);
					holder.split.setLayoutParams(params);
				}
				else 
				{
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.split.getLayoutParams();
				    params.setMargins((int)getResources().getDimension(R.dimen.split_margin), 0, 0,0);
				    holder.split.setLayoutParams(params);
					
				}

			}

			return convertView;
		}

		public class ViewHolder {
			public TextView Nickname;
			public ImageView imgCheck;
			public ImageView split;
		}

	}
	 /**
	  * Back finishes without calling setResult, so the caller receives the default RESULT_CANCELED
	  * and no "sens" extra.
	  */
	 @Override
     public boolean onKeyDown(int keyCode, KeyEvent event) {
		 boolean ret = false;
		 switch(keyCode)
         {
			 case KeyEvent.KEYCODE_BACK:
				 finish();
				 overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				 ret = false;
				 break;
			 default:
				 ret = super.onKeyDown(keyCode, event);
				 break;
		 }
		 return ret;
	 }
	 
}
