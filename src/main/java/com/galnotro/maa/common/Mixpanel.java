/*
 * Sends analytics events to Mixpanel through one lazily created MixpanelAPI client, whose token
 * depends on the build type. Each track call builds a JSON property object from alternating name
 * and value strings. In non-production builds it also logs the event and shows it in a toast. It
 * then re-registers super properties (user id, badge type and event id read from ServiceManager)
 * before sending the event. Exceptions thrown while tracking are caught and printed rather than
 * passed to callers.
 */
package com.galnotro.maa.common;

import android.widget.Toast;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.galnotro.maa.App;
import com.galnotro.maa.connection.ServiceManager;
import com.galnotro.maa.data.CurrentEvent;
import com.galnotro.maa.data.User;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Helper class for tracking events with Mixpanel.
 */
public class Mixpanel {
	private static final String PROD_TOKEN = "YOUR_MIXPANEL_PROD_TOKEN";
	private static final String DEV_TOKEN = "YOUR_MIXPANEL_DEV_TOKEN";
	
	/**
	 * Null until the first getInstance call; every later call reuses this client.
	 */
	private static MixpanelAPI sMixpanel;
	
	private Mixpanel() {
	}
	
	private static MixpanelAPI getInstance() {
		if (sMixpanel == null) {
			String token = (Utils.buildType == Utils.BuildType.PRODUCTION)
					? PROD_TOKEN : DEV_TOKEN;
			sMixpanel = MixpanelAPI.getInstance(App.getContext(), token);
		}
		return sMixpanel;
	}
	
	/**
	 * Skips any null user, event or field, so those keys are left out of the registered properties
	 * rather than set to null.
	 */
	private static void setGlobalProperties() {
		try {
			JSONObject props = new JSONObject();
			User currentUser = ServiceManager.getInstance().currentUser();
			if (currentUser != null) {
				if (currentUser.id != null) {
					props.put("senderId", currentUser.id);
				}
				if (currentUser.badgeType != null) {
					props.put("badgeType", currentUser.badgeType);
				}
			}
			CurrentEvent currentEvent = ServiceManager.getInstance().currentEvent();
			if (currentEvent != null) {
				if (currentEvent.id != null) {
					props.put("eventId", currentEvent.id);
				}
			}
			getInstance().registerSuperProperties(props);
		} catch (Exception e) {
			Utils.printStackTrace(e);
		}
	}
	
	public static final void track(String event, String... params) {
		try {
			JSONObject props = null;
			if (params != null) {
				props = new JSONObject();
				// Reads params as name/value pairs and stops before a trailing unpaired entry, so
				// ("screen", "home", "x") yields only screen=home.
				for (int i = 0; i < params.length - 1; i += 2) {
					String param = params[i];
					String value = params[i + 1];
					props.put(param, value);
				}
			}
			
			// Debug builds show every tracked event as a log line and a long toast, for example
			// "mixpanel: login [screen, home]".
			if (Utils.buildType != Utils.BuildType.PRODUCTION) {
				StringBuilder data = new StringBuilder();
				data.append("mixpanel: ").append(event);
				if (params != null && params.length > 0) {
					data.append(" ").append(Arrays.toString(params));
				}
				final String dbgtx = data.toString();
				Utils.logInfo(dbgtx);
				
				Toast toast = Toast.makeText(App.getContext(), dbgtx, Toast.LENGTH_LONG);
				toast.show();
			}

			// Runs before each track so the event carries the user and event ids current at send
			// time.
			setGlobalProperties();
			getInstance().track(event, props);
		} catch (Exception e) {
			Utils.printStackTrace(e);
		}
	}
}
