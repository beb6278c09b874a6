/*
 * Builds an event's snapshot file name from the camera UID and the event's zero-padded time
 * fields; Locale.US keeps the digits ASCII.
 */
package com.zenrira.event;

import android.app.Activity;

import com.tutk.IOTC.AVIOCTRLDEFs;

import java.util.Locale;

/**
 * The event list's naming of an event's snapshot file, which cloud playback saves to.
 */
public class EventListActivity extends Activity {

	/**
	 * Example: uid "ABC" and 2024-03-05 14:07:09 give "ABC_20240305140709.jpg".
	 */
	public static String getEventFileName(String uid, AVIOCTRLDEFs.STimeDay time) {
		return String.format(Locale.US, "%s_%04d%02d%02d%02d%02d%02d.jpg", uid, time.year, time.month, time.day,
				time.hour, time.minute, time.second);
	}
}
