/*
 * Shows the top-level help menu with four tappable rows and sends each tap to a further screen.
 * The three help rows start HelpLevenlActivity with a title string and an integer type code in the
 * extras. The contact row starts HelpWebViewActivity with the customer service URL and a title.
 * The URL constants and the model and language arrays are public and static, so other classes can
 * read them, but level3 is filled only once onCreate has run. Each forward navigation uses a
 * slide-left animation, and leaving through the hardware back key slides right.
 */
package com.zenrira.help;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tutk.Kalay.Vtech.R;

public class HelpActivity extends Activity implements View.OnClickListener{
	
	/**
	 * These are public so other help screens can pick a page by model and language; within this
	 * class only CS_URL_EN is used.
	 */
	public static final String Terms_and_Conditions_EN="https://www.help.example/about-us/policies/terms-conditions-wireless-monitoring-system-mvb";
	public static final String CS_URL_EN ="https://www.help.example/wireless-monitoring/mvb/contact-us/en";
	public static final String FR_PDF_URL_980="https://www.help.example/wireless-monitoring/mvb/vm980/mobile/guides/user/fr";
	public static final String FR_PDF_URL_981="https://www.help.example/wireless-monitoring/mvb/vm981/mobile/guides/user/fr";
	public static final String FR_PDF_URL_990="https://www.help.example/wireless-monitoring/mvb/vm990/mobile/guides/user/fr";
	public static final String FR_PDF_URL_991="https://www.help.example/wireless-monitoring/mvb/vm991/mobile/guides/user/fr";
	
	public static final String EN_PDF_URL_980="https://www.help.example/wireless-monitoring/mvb/vm980/mobile/guides/user/en";
	public static final String EN_PDF_URL_981="https://www.help.example/wireless-monitoring/mvb/vm981/mobile/guides/user/en";
	public static final String EN_PDF_URL_990="https://www.help.example/wireless-monitoring/mvb/vm990/mobile/guides/user/en";
	public static final String EN_PDF_URL_991="https://www.help.example/wireless-monitoring/mvb/vm991/mobile/guides/user/en";
	
	/**
	 * Direct PDF addresses; HelpWebViewActivity sends any URL ending in .pdf through its online
	 * viewer prefix instead of loading the file itself.
	 */
	public static final String EN_PDF_URL_981_PDF="https://media.example/wms-temp/vm981/mobile/guides/user/en/vm981-ig.pdf";
	public static final String EN_PDF_URL_980_PDF="https://media.example/wms-temp/vm980/mobile/guides/user/en/vm980-cib.pdf";
	public static final String EN_PDF_URL_991_PDF="https://media.example/wms-temp/vm991/mobile/guides/user/en/vm991-ig.pdf";
	public static final String EN_PDF_URL_990_PDF="https://media.example/wms-temp/vm990/mobile/guides/user/en/vm990-cib.pdf";
	
	public static final String FR_PDF_URL_981_PDF="https://media.example/wms-temp/vm981/mobile/guides/user/en/vm981-ig.pdf";
	public static final String FR_PDF_URL_980_PDF="https://media.example/wms-temp/vm980/mobile/guides/user/en/vm980-cib.pdf";
	public static final String FR_PDF_URL_991_PDF="https://media.example/wms-temp/vm991/mobile/guides/user/en/vm991-ig.pdf";
	public static final String FR_PDF_URL_990_PDF="https://media.example/wms-temp/vm990/mobile/guides/user/en/vm990-cib.pdf";
	
	
	public static final String PHONEAPP_URL_981="https://www.help.example/wireless-monitoring/mvb/vm981/mobile/guides/interactive/en";
	public static final String PHONEAPP_URL_991="https://www.help.example/wireless-monitoring/mvb/vm991/mobile/guides/interactive/en";
	
	public static final String PHONEFAQ_URL_981="https://www.help.example/wireless-monitoring/mvb/vm981/mobile/faq/en";
	public static final String PHONEFAQ_URL_991="https://www.help.example/wireless-monitoring/mvb/vm991/mobile/faq/en";
	
	private LinearLayout levelOneLayout;
	private LinearLayout levelTwoLayout;
	private LinearLayout levelThreeLayout;
	private LinearLayout contactLayout;
	private ImageButton  backButton;
	
	/**
	 * Codes sent under the "type" extra; onClick sends type1, type2 and type3 for rows ll1, ll2
	 * and ll3.
	 */
	public static final int type1 = 1;
	public static final int type2 = 2;
	public static final int type3 = 3;
	
	/**
	 * These continue the numbering at 4 to 7, so they never equal type1 to type3 when sent under
	 * the same key.
	 */
	public static final int type1_1 = 4;
	public static final int type1_2 = 5;
	public static final int type1_3 = 6;
	public static final int type1_4 = 7;
	
	/**
	 * Model labels; level2_2 holds the same four models, two to an entry.
	 */
	public static final String  []level2_1 = {"VM991","VM990","VM981","VM980"};
	public static final String  []level2_2 = {"VM991/VM990","VM981/VM980"};
	/**
	 * Filled in onCreate with localized language names, English at index 0 and French at index 1;
	 * both entries are null until then, and because the array is static, the strings from the last
	 * created instance persist.
	 */
	public static final String  []level3 = new String[2];
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title bar is a custom action bar view, so its title and back button are looked up
		// right after it is installed.
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.titlebar);
		TextView title = (TextView) findViewById(R.id.bar_text);
		title.setText(getText(R.string.help));
		
		backButton=(ImageButton)findViewById(R.id.bar_left_imgbtn);
		backButton.setVisibility(View.VISIBLE);
		backButton.setImageResource(R.drawable.btn_back);
				
		setContentView(R.layout.zenrira_help_activity);
		
		String eng = getText(R.string.English).toString();
		String fra = getText(R.string.French).toString();
		
		level3[0]=eng;
		level3[1]=fra;
		// The title bar back button only finishes, without the slide-right animation that the
		// hardware back key applies.
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		levelOneLayout = (LinearLayout)findViewById(R.id.ll1);
		levelTwoLayout = (LinearLayout)findViewById(R.id.ll2);
		levelThreeLayout = (LinearLayout)findViewById(R.id.ll3);
		contactLayout = (LinearLayout)findViewById(R.id.ll4);
		
		// The activity itself handles all four rows, and onClick dispatches on the view id.
		levelOneLayout.setOnClickListener(this);
		levelTwoLayout.setOnClickListener(this);
		levelThreeLayout.setOnClickListener(this);
		contactLayout.setOnClickListener(this);
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean ret = false;
		
		switch (keyCode) {
		
		// Back finishes with the slide-right transition, reversing the slide-left used when a row
		// opens a child screen.
		case KeyEvent.KEYCODE_BACK:
			
			finish();
			overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
			ret = false;
			break;

		default:
			
			// Other keys keep their default handling.
			ret = super.onKeyDown(keyCode, event);
			
			break;
		}

		return ret;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ll1:
			// Each help row builds the same intent and differs only in its title string and type
			// code; for example, ll2 sends help_2 with type 2.
			Intent intent1 = new Intent(HelpActivity.this, com.tutk.P2PCam264.zenrira.HelpLevenlActivity.class);
			Bundle bundle1 = new Bundle();
			bundle1.putString("title", getString(R.string.help_1));
			bundle1.putInt("type", type1);
			intent1.putExtras(bundle1);
			startActivity(intent1);
			overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
			break;

		case R.id.ll2:
			
			Intent intent3 = new Intent(HelpActivity.this, com.tutk.P2PCam264.zenrira.HelpLevenlActivity.class);
			Bundle bundle3 = new Bundle();
			
			bundle3.putString("title", getString(R.string.help_2));
			bundle3.putInt("type", type2);
			intent3.putExtras(bundle3);
			startActivity(intent3);
			overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
			break;

		case R.id.ll3:

			Intent intent4 = new Intent(HelpActivity.this, com.tutk.P2PCam264.zenrira.HelpLevenlActivity.class);
			Bundle bundle4 = new Bundle();
			bundle4.putString("title", getString(R.string.help_3));
			bundle4.putInt("type", type3);
			intent4.putExtras(bundle4);
			startActivity(intent4);
			overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
			break;

		case R.id.ll4:
				// The contact row skips the level screen and opens the customer service page
				// directly in the web view, with help_4 as its title.
				Intent intent2 = new Intent(HelpActivity.this,
						HelpWebViewActivity.class);
				Bundle bundle2 = new Bundle();
				bundle2.putString("url",CS_URL_EN);
				bundle2.putString("title", getString(R.string.help_4));
				intent2.putExtras(bundle2);
				startActivity(intent2);
				overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
			break;

		default:
			break;
		}
	}
}
