/*
 * Plain holder of public fields, filled by one constructor. Online, connect_count, ChangePassword
 * and Mode start at false, 0, false and -1, and the main screen changes Status and ChangePassword
 * in place.
 */
package com.tutk.P2PCam264;

import android.graphics.Bitmap;

/**
 * One camera of the account as the screens show it, kept index-aligned with its MyCamera in
 * InitCamActivity's lists and matched to it by UUID.
 */
public class DeviceInfo {
	public String UUID;
	public String NickName;
	public String UID;
	public String View_Account;
	public String View_Password;
	/** The connection status text shown for the camera. */
	public String Status;
	public boolean Online = false;
	/** Automatic reconnects made since the camera was last connected. */
	public int connect_count = 0;
	/** A password change waits for the next full connect to be settled. */
	public boolean ChangePassword = false;
	/** The session mode the camera reported last. */
	public int Mode = -1;
	public int EventNotification;
	/** The cloud list's "channel" field, kept as the camera's time zone and its channel. */
	public int ChannelIndex;
	public Bitmap Snapshot;

	/**
	 * The arguments map one to one onto fields; snapshot may be null, as the main screen passes
	 * for a new camera.
	 */
	public DeviceInfo(String uuid, String nickName, String uid, String viewAccount, String viewPassword,
			String status, int eventNotification, int channelIndex, Bitmap snapshot) {
		UUID = uuid;
		NickName = nickName;
		UID = uid;
		View_Account = viewAccount;
		View_Password = viewPassword;
		Status = status;
		EventNotification = eventNotification;
		ChannelIndex = channelIndex;
		Snapshot = snapshot;
	}
}
