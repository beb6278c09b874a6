/*
 * Adapts a list of string maps to rows that show each map's "val" text, with a check mark that is
 * hidden when "flg" is "0". The list passed to the constructor is used directly rather than
 * copied, so changes to it appear after notifyDataSetChanged.
 */
package com.tutk.P2PCam264.zenrira;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tutk.Kalay.Vtech.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SleepModeAdapter extends BaseAdapter {

	private LayoutInflater inflater;
    List<Map<String, String>> items = new ArrayList<Map<String, String>>();

	public class ViewHolder {
		public TextView tv_wifi;
		public ImageView iv_check;
	}

	/**
	 * Leaves the inflater unset and the list empty, so getCount returns 0.
	 */
	public SleepModeAdapter() {	}
	
	public SleepModeAdapter(List<Map<String, String>> list,  Context context) {
		inflater = LayoutInflater.from(context);
        items = list;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup arg2) {

		Map<String, String> map = items.get(position);
		// A null entry gives a null row view.
		if(null == map)
			return null;
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.sleep_mode_item, null);

			holder.tv_wifi = (TextView) view.findViewById(R.id.ssid_tv);
			holder.iv_check = (ImageView) view.findViewById(R.id.iv_check);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		holder.tv_wifi.setText(map.get("val").toString());
		// "flg" of "0" hides the check mark
		if(map.get("flg").toString().equals("0")){
			holder.iv_check.setVisibility(View.INVISIBLE);
		}else{
			holder.iv_check.setVisibility(View.VISIBLE);
		}
		return view;
	}
}
