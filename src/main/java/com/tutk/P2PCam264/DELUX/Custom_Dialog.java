/*
 * Shows a full-screen two-button dialog from the ok_cancle_dialog layout, with the message and
 * both button labels taken from the constructor. Neither button reacts or dismisses the dialog
 * until a listener is supplied through setOKListen or setCancelListen. Each setter replaces the
 * handler for its own button only.
 */
package com.tutk.P2PCam264.DELUX;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.tutk.Kalay.Vtech.R;

public class Custom_Dialog extends Dialog
{
	private  Context context = null;
	Button okButton = null; 
	Button cancelButton = null; 
	public Custom_Dialog(Context context, String msg, String confirm, String cancel){
		super(context, R.style.CustomedDialogFullScreen);
		this.context = context;
		
		this.setContentView(R.layout.ok_cancle_dialog);
		this.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		TextView msgText = (TextView)findViewById(R.id.tvText);
		okButton=(Button)findViewById(R.id.btnOK);
		cancelButton=(Button)findViewById(R.id.btnCancel);
		
		msgText.setText(msg);
		okButton.setText(confirm);
		cancelButton.setText(cancel);		
	}
	
	public void setOKListen(View.OnClickListener listener) {
		if (okButton != null) {
			okButton.setOnClickListener(listener);
		}
	}
	
	/**
	 * Does not touch the OK button's handler; the two handlers are set independently.
	 */
	public void setCancelListen(View.OnClickListener listener) {
		if (cancelButton != null) {
			cancelButton.setOnClickListener(listener);
		}	
	}

}
