/*
 * Shows a full-screen single-button dialog from the ok_single_dialog layout, with the message and
 * button text taken from the constructor. The OK button has no click handler until setOKListen is
 * called, so it does not dismiss the dialog by itself; the supplied listener has to do that.
 */
package com.tutk.P2PCam264.DELUX;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.tutk.Kalay.Vtech.R;

public class CustomOK_Dialog extends Dialog
{
	private  Context context = null;
	Button okButton = null; 
	public CustomOK_Dialog(Context context, String msg, String confirm){
		super(context, R.style.CustomedDialogFullScreen);
		this.context = context;
		
		this.setContentView(R.layout.ok_single_dialog);
		this.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		TextView msgText = (TextView)findViewById(R.id.tvText);
		okButton=(Button)findViewById(R.id.btnOK);
		
		msgText.setText(msg);
		okButton.setText(confirm);	
	}

	/**
	 * Replaces any handler set earlier on the OK button.
	 */
	public void setOKListen(View.OnClickListener listener) {
		if (okButton != null) {
			okButton.setOnClickListener(listener);
		}
	}
}
