/*
 * Plain stand-in for GoogleCloudMessaging of Google's push service client (Play services), in
 * stubs/ because no registry serves it. register() answers a registration id made on this device
 * (package, sender ids and a random UUID), the same one for the same sender ids while the process
 * lives; getMessageType() reads the "message_type" extra of a received push intent.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static GoogleCloudMessaging instance;
	private final Map<String, String> ids = new HashMap<String, String>();
	private final String packageName;

	private GoogleCloudMessaging(Context context) {
		packageName = context.getPackageName();
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null)
			instance = new GoogleCloudMessaging(context);
		return instance;
	}

	public synchronized String register(String... senderIds) throws IOException {
		String senders = String.join(",", senderIds);
		String id = ids.get(senders);
		if (id == null) {
			id = packageName + ":" + senders + ":" + UUID.randomUUID();
			ids.put(senders, id);
		}
		return id;
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
