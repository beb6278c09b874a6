/*
 * Shows a full-screen dialog that asks for a password in the etPwd field. OK passes the field's
 * text, which may be empty, to the static PwdDialogListener and then dismisses the dialog. Cancel
 * only dismisses and notifies no one. The listener is shared by all instances and set through
 * SetDialogListener, where the last one set wins.
 */
package com.tutk.P2PCam264.DELUX;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tutk.Kalay.Vtech.R;

public class Custom_Pwd_Dialog extends Dialog
{
	private Context context;
	private static PwdDialogListener listener = null;

	public Custom_Pwd_Dialog(Context context, String msg)
	{
		super(context, R.style.CustomedDialogFullScreen);
		this.context = context;

		this.setContentView(R.layout.pwd_dialog);
		this.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		TextView msgText = (TextView) findViewById(R.id.tvText);
		final EditText passwordInput = (EditText) findViewById(R.id.etPwd);
		Button okButton = (Button) findViewById(R.id.btnOK);
		Button cancelButton = (Button) findViewById(R.id.btnCancel);

		msgText.setText(msg);

		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Reads the text before dismissing, and passes nothing when no listener is set.
				if (listener != null)
					listener.ok(passwordInput.getText().toString());
				dismiss();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Cancel has no callback, so a listener cannot tell a cancel apart from the dialog
				// never being answered.
				dismiss();
			}
		});
	}

	public interface PwdDialogListener
	{
		public void ok(String pwd);
	}

	public static void SetDialogListener(PwdDialogListener l)
	{
		listener = l;
	}
}
