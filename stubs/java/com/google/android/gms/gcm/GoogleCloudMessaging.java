/*
 * Stand-in for Google Cloud Messaging (com.google.android.gms.gcm of Google Play services), which no registry serves.
 * It is not the app's code: the build compiles the app against it (pom.xml puts stubs/java on the source path) as it
 * would against the real library. Only the members the app calls are here. GCM hands a message to the app as an
 * Intent with the action com.google.android.c2dm.intent.RECEIVE whose extras hold the message ("from", the payload
 * and, for anything but a plain message, "message_type"); a test hands the push service such an Intent.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;


public class GoogleCloudMessaging
{
	private static GoogleCloudMessaging sInstance;


	public static synchronized GoogleCloudMessaging getInstance(Context context)
	{
		if (sInstance == null)
		{
			sInstance = new GoogleCloudMessaging();
		}
		return sInstance;
	}


	/**
	 * Returns the type of a message Intent: "gcm" for a message, "deleted_messages" or "send_error" when the Intent
	 * says so, <code>null</code> for an Intent that is no GCM message.
	 */
	public String getMessageType(Intent intent)
	{
		if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()))
		{
			return null;
		}
		String messageType = intent.getStringExtra("message_type");
		return messageType == null ? "gcm" : messageType;
	}
}
