/*
 * Intercepts Parse push broadcasts and decodes the JSON under the "com.parse.Data" extra into a
 * Bundle using a Gson type adapter. Pushes whose action is "meeting_request" return early without
 * the default notification, and every other push falls through to the default handling. The
 * decoder is public and static so other code can read the same payload from an intent.
 */
package com.galnotro.maa.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.parse.ParsePushBroadcastReceiver;
import com.galnotro.maa.data.BundleTypeAdapter;

/**
 * Implements functionality required to intercept push notification actions.
 */
public class ParsePushReceiver extends ParsePushBroadcastReceiver {
	
	@Override
	protected void onPushReceive(Context context, Intent intent) {
		// Intents with any other action skip the payload check and get the default handling.
		if (intent.getAction().equals("com.parse.push.intent.RECEIVE")) {
			Bundle pushData = getParsePushBunle(intent);

			// A missing action defaults to "", which matches no case and falls through to the
			// default behavior.
			String action = pushData.getString("action", "");
			switch (action) {
				case "meeting_request":
					// meeting requests get no default notification
					return;
			}
		}
		
		// perform default behavior
		super.onPushReceive(context, intent);
	}
	
	/**
	 * Returns an empty Bundle when the intent has no extras or no "com.parse.Data" string, so
	 * callers can read keys without a null check.
	 */
	public static Bundle getParsePushBunle(Intent intent) {
		Bundle extras = intent.getExtras();
		Bundle channels = new Bundle();

		if (extras != null) {
			String data = extras.getString("com.parse.Data");
			if (data != null) {
				Gson gson = new GsonBuilder().registerTypeAdapter(Bundle.class, new BundleTypeAdapter()).create();
				channels = gson.fromJson(data, Bundle.class);
			}
		}
		
		return channels;
	}
}
