/*
 * This GCM client only keeps state in memory: register builds the id locally and send only appends
 * to sent, where the real client contacts GCM's servers.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for GCM's client and service, which are not served (play-services-gcm): it makes and
 * keeps the app's registration id, and keeps the upstream messages where a test can read them.
 */
public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

	/** Each upstream message, in order: to, message id, data. */
	public static final List<Object[]> sent = new ArrayList<Object[]>();

	private static GoogleCloudMessaging instance;
	private final String packageName;
	private String registrationId;

	private GoogleCloudMessaging(String packageName) {
		this.packageName = packageName;
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null)
			instance = new GoogleCloudMessaging(context.getPackageName());
		return instance;
	}

	public String getMessageType(Intent intent) {
		if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()))
			return null;
		String type = intent.getStringExtra("message_type");
		return type == null ? "gcm" : type;
	}

	public synchronized String register(String... senderIds) throws IOException {
		if (senderIds.length == 0)
			throw new IOException("INVALID_SENDER");
		for (String senderId : senderIds)
			if (senderId == null || senderId.isEmpty())
				throw new IOException("INVALID_SENDER");
		registrationId = String.join(",", senderIds) + ":" + packageName;
		return registrationId;
	}

	public synchronized void unregister() {
		registrationId = null;
	}

	public void send(String to, String msgId, Bundle data) {
		synchronized (sent) {
			sent.add(new Object[] { to, msgId, data });
		}
	}
}
