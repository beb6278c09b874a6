/*
 * Shows a full-screen confirm/cancel dialog from the ok_cancle_dialog layout. The three
 * constructors differ only in how much text they set: the message-only one keeps the layout's own
 * button labels, the four-argument one sets both labels, and the five-argument one also fills
 * titleTxt. Each button dismisses the dialog and then calls ok or cancel on a static listener.
 * Because that listener is shared by every instance, the one most recently passed to
 * SetDialogListener receives the callbacks, even for dialogs opened before it was set. With no
 * listener set, the buttons only dismiss the dialog.
 */
package com.tutk.P2PCam264.DELUX;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.tutk.Kalay.Vtech.R;

public class Custom_OkCancle_Dialog extends Dialog
{
	private Context context;
	/**
	 * A class-wide field, so every open instance reports to whichever listener was set last.
	 */
	private static OkCancelDialogListener listener = null;

	public Custom_OkCancle_Dialog(Context context, String msg)
	{
		super(context, R.style.CustomedDialogFullScreen);
		this.context = context;

		this.setContentView(R.layout.ok_cancle_dialog);
		this.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		TextView msgText = (TextView) findViewById(R.id.tvText);
		Button okButton = (Button) findViewById(R.id.btnOK);
		Button cancelButton = (Button) findViewById(R.id.btnCancel);

		msgText.setText(msg);

		okButton.setOnClickListener(new Button.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Dismisses before notifying, so the dialog is already closing when ok runs.
				dismiss();
				if (listener != null)
					listener.ok();
			}

		});
		cancelButton.setOnClickListener(new Button.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				dismiss();
				if (listener != null)
					listener.cancel();
			}

		});
	}

	public Custom_OkCancle_Dialog(Context context, String msg, String confirm, String cancel)
	{
		super(context, R.style.CustomedDialogFullScreen);
		this.context = context;

		this.setContentView(R.layout.ok_cancle_dialog);
		this.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		TextView msgText = (TextView) findViewById(R.id.tvText);
		Button okButton = (Button) findViewById(R.id.btnOK);
		Button cancelButton = (Button) findViewById(R.id.btnCancel);

		msgText.setText(msg);
		okButton.setText(confirm);
		cancelButton.setText(cancel);

		okButton.setOnClickListener(new Button.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				dismiss();
				if (listener != null)
					listener.ok();
			}

		});
		cancelButton.setOnClickListener(new Button.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				dismiss();
				if (listener != null)
					listener.cancel();
			}

		});
	}

	/**
	 * Requires a titleTxt view in the ok_cancle_dialog layout; the other two constructors leave
	 * the title as the layout defines it.
	 */
	public Custom_OkCancle_Dialog(Context context, String title, String msg, String confirm, String cancel)
	{
		super(context, R.style.CustomedDialogFullScreen);
		this.context = context;

		this.setContentView(R.layout.ok_cancle_dialog);
		this.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		TextView titleText = (TextView) findViewById(R.id.titleTxt);
		TextView msgText = (TextView) findViewById(R.id.tvText);
		Button okButton = (Button) findViewById(R.id.btnOK);
		Button cancelButton = (Button) findViewById(R.id.btnCancel);

		titleText.setText(title);
		msgText.setText(msg);
		okButton.setText(confirm);
		cancelButton.setText(cancel);

		okButton.setOnClickListener(new Button.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				dismiss();
				if (listener != null)
					listener.ok();
			}

		});
		cancelButton.setOnClickListener(new Button.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				dismiss();
				if (listener != null)
					listener.cancel();
			}

		});
	}

	public interface OkCancelDialogListener
	{
		public void ok();

		public void cancel();
	}

	/**
	 * Replaces the listener for all instances; passing null turns the buttons into plain dismiss
	 * buttons.
	 */
	public static void SetDialogListener(OkCancelDialogListener l)
	{
		listener = l;
	}
}
