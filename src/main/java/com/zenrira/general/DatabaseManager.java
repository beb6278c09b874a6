/*
 * SQLite helper for device.db with three tables: device, snapshot and remove_list. Each instance
 * method opens the writable database, does one insert or delete and closes it, so callers create a
 * manager per operation. saveTimeZone does the same through a new helper of its own.
 */
package com.zenrira.general;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local store of the account's cameras, their snapshots and the UIDs still to be unmapped
 * from push (remove_list).
 */
public class DatabaseManager extends SQLiteOpenHelper {

	/**
	 * 1 while the main screen is started, 0 otherwise.
	 */
	public static int n_mainActivity_Status = 0;
	/**
	 * The push token that ThreadTPNS registers.
	 */
	public static String s_GCM_token = "";

	private static final String DB_NAME = "device.db";
	/**
	 * Raising this version runs onUpgrade, which is empty and leaves the tables as they are,
	 * instead of onCreate.
	 */
	private static final int DB_VERSION = 1;

	public DatabaseManager(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * IF NOT EXISTS: helpers on other threads may find the new file at version 0 at the same time,
	 * and each runs this.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS device (_id INTEGER PRIMARY KEY AUTOINCREMENT, dev_nickname TEXT, dev_uid TEXT, "
				+ "dev_name TEXT, dev_pwd TEXT, view_acc TEXT, view_pwd TEXT, event_notification INTEGER, "
				+ "camera_channel INTEGER, time_zone TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS snapshot (_id INTEGER PRIMARY KEY AUTOINCREMENT, dev_uid TEXT, file_path TEXT, time INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS remove_list (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public long addDevice(String devNickname, String devUid, String devName, String devPwd, String viewAccount,
			String viewPassword, int eventNotification, int channel) {
		ContentValues values = new ContentValues();
		values.put("dev_nickname", devNickname);
		values.put("dev_uid", devUid);
		values.put("dev_name", devName);
		values.put("dev_pwd", devPwd);
		values.put("view_acc", viewAccount);
		values.put("view_pwd", viewPassword);
		values.put("event_notification", eventNotification);
		values.put("camera_channel", channel);
		SQLiteDatabase db = getWritableDatabase();
		// Returns the new row id, or -1 if the insert failed. No uniqueness is enforced, so adding
		// the same UID twice gives two rows.
		long id = db.insert("device", null, values);
		db.close();
		return id;
	}

	public void removeDeviceByUID(String uid) {
		// Deletes every row with that UID, so duplicate rows go together.
		delete("device", "dev_uid = ?", uid);
	}

	public void removeSnapshotByUID(String uid) {
		delete("snapshot", "dev_uid = ?", uid);
	}

	/**
	 * Empties the device table; snapshots and remove_list stay.
	 */
	public void delete_database() {
		delete("device", null);
	}

	public void delete_remove_list(String uid) {
		delete("remove_list", "uid = ?", uid);
	}

	private void delete(String table, String where, String... args) {
		SQLiteDatabase db = getWritableDatabase();
		// No args gives a null selection-args array, and a null where makes db.delete remove all
		// rows.
		db.delete(table, where, args.length == 0 ? null : args);
		db.close();
	}

	/**
	 * Keeps the time zone name picked for the camera with this UID.
	 */
	public static void saveTimeZone(Context context, String uid, String zone) {
		ContentValues values = new ContentValues();
		values.put("time_zone", zone);
		SQLiteDatabase db = new DatabaseManager(context).getWritableDatabase();
		// Updates every device row with that UID; an unknown UID changes nothing.
		db.update("device", values, "dev_uid = ?", new String[] { uid });
		db.close();
	}
}
