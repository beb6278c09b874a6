/*
 * Shows a full-screen single-button message dialog from the ok_dialog layout. Pressing OK reports
 * an int to the static DialogListener and then dismisses the dialog. The three-argument
 * constructor always reports -1992, while the four-argument one reports the caller's value, which
 * lets a listener tell dialogs apart; ChangePWSettingActivity closes only on 0. The listener is
 * shared by all instances: registDialogListener sets it and removeDialogListener clears it. With
 * no listener, OK only dismisses.
 */
package com.tutk.P2PCam264.DELUX;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.tutk.Kalay.Vtech.R;

public class Custom_Ok_Dialog extends Dialog
{
	private static DialogListener listener = null;
	private Context context;

	public Custom_Ok_Dialog(Context context, String msg, String confirm)
	{
		super(context, R.style.CustomedDialogFullScreen);
		this.context = context;

		this.setContentView(R.layout.ok_dialog);
		this.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		TextView msgText = (TextView) findViewById(R.id.tvText);
		Button okButton = (Button) findViewById(R.id.btnSingle);

		msgText.setText(msg);
		okButton.setText(confirm);

		okButton.setOnClickListener(new Button.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The listener runs before dismiss, so its click handler sees the dialog still
				// showing.
				if (listener != null)
					listener.click(-1992);
				dismiss();
			}
		});
	}

	/**
	 * result is final so that the click handler can capture it and report it when OK is pressed.
	 */
	public Custom_Ok_Dialog(Context context, String msg, String confirm, final int result)
	{
		super(context, R.style.CustomedDialogFullScreen);
		this.context = context;

		this.setContentView(R.layout.ok_dialog);
		this.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		TextView msgText = (TextView) findViewById(R.id.tvText);
		Button okButton = (Button) findViewById(R.id.btnSingle);

		msgText.setText(msg);
		okButton.setText(confirm);

		okButton.setOnClickListener(new Button.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (listener != null)
					listener.click(result);
				dismiss();
			}
		});
	}

	/**
	 * The last registration wins for every instance, including dialogs already on screen.
	 */
	public static void registDialogListener(DialogListener l)
	{
		listener = l;
	}

	public static void removeDialogListener()
	{
		listener = null;
	}

	public interface DialogListener
	{
		public void click(int result);
	}
}
