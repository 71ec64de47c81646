package com.gardalio.mobile.android.backup;

import java.util.HashMap;
import java.util.Map;

/**
 * An analytics event hit: category, action, and an optional label and value, built into the
 * parameter map the tracker sends.
 */
public class TrackingEvent
{
	private final Map<String, String> params = new HashMap<String, String>();

	public static TrackingEvent create(String category, String action, String label, Long value)
	{
		TrackingEvent event = new TrackingEvent();
		event.params.put("&t", "event");
		event.params.put("&ec", category);
		event.params.put("&ea", action);
		if (label != null)
		{
			event.params.put("&el", label);
		}
		if (value != null)
		{
			event.params.put("&ev", Long.toString(value));
		}
		return event;
	}

	public Map<String, String> build()
	{
		return new HashMap<String, String>(params);
	}
}
