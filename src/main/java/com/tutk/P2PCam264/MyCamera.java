/*
 * Extends the SDK camera with the identity the app uses to find it again: a random UUID fixed at
 * construction, plus the name, UID and view credentials given to the constructor. UID and account
 * are final. Name and password have setters, so a rename or a new password is applied in place.
 */
package com.tutk.P2PCam264;

import com.tutk.IOTC.Camera;

import java.util.UUID;

/**
 * A camera of the account: the SDK's Camera with its name, UID and view credentials. The UUID is
 * made per instance and is what the screens match their DeviceInfo by.
 */
public class MyCamera extends Camera {
	/** Audio mode last used with this camera. */
	public int LastAudioMode = 0;
	public boolean mEnableDither = false;

	private final String uuid = UUID.randomUUID().toString();
	private String name;
	private final String uid;
	private final String account;
	private String password;

	public MyCamera(String name, String uid, String account, String password) {
		this.name = name;
		this.uid = uid;
		this.account = account;
		this.password = password;
	}

	public String getUUID() {
		return uuid;
	}

	public String getUID() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
