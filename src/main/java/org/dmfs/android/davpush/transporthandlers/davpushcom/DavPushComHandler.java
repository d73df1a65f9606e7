/*
 * Connects the DavPush gateway to the app's push registration: it decides when to register with
 * the push service, builds the JSON body sent to the gateway, and routes incoming messages to
 * listeners. register compares the sender id kept in the gateway settings with the previous one
 * and re-registers through RegistrationManager when they differ. It then writes the sender and
 * registration ids back into the settings, which buildRegistrationJson and onMessage later read.
 * The handler configuration supplies the fallback sender id and the gateway URI.
 */
package org.dmfs.android.davpush.transporthandlers.davpushcom;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.net.URI;
import java.util.List;

import org.dmfs.android.davpush.PushListener;
import org.dmfs.android.davpush.PushProvider;
import org.dmfs.android.davpush.config.GatewaySettings;
import org.dmfs.android.davpush.config.PushHandlerConfig$Handler;
import org.dmfs.android.davpush.config.SettingsParserContext;
import org.dmfs.android.davpush.gateway.GatewayProperties;
import org.dmfs.android.davpush.registration.RegistrationManager;
import org.dmfs.android.davpush.transporthandlers.TransportHandler;
import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.StringObjectBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link TransportHandler} for the DavPush gateway.
 */
public class DavPushComHandler implements TransportHandler
{

	/**
	 * Settings key under which the registration id from RegistrationManager is stored and later
	 * read back when the request is built.
	 */
	public final static ElementDescriptor regIdProperty = ElementDescriptor.register(
		QualifiedName.get("http://org.dmfs/ns/davpush", "regid"), StringObjectBuilder.INSTANCE, SettingsParserContext.INSTANCE);

	/**
	 * Same qualified name as senderIdProperty, but registered without the settings context;
	 * register uses it to read the sender id from the previous GatewayProperties.
	 */
	public final static ElementDescriptor senderIdKey = ElementDescriptor.register(
		QualifiedName.get("http://org.dmfs/ns/davpush", "sender-id"), StringObjectBuilder.INSTANCE);

	public final static ElementDescriptor senderIdProperty = ElementDescriptor.register(
		QualifiedName.get("http://org.dmfs/ns/davpush", "sender-id"), StringObjectBuilder.INSTANCE, SettingsParserContext.INSTANCE);

	private final PushHandlerConfig$Handler config;


	public DavPushComHandler(PushHandlerConfig$Handler config)
	{
		this.config = config;
	}


	@Override
	public final boolean isAvailable(Context context)
	{

		// RegistrationManager serves as the PushProvider; the result is false when no instance
		// exists or it reports itself unavailable.
		PushProvider state = RegistrationManager.getInstance(context);
		return (state != null && state.isAvailable());
	}


	@Override
	public final String register(Context context, GatewaySettings api, GatewayProperties oldSettings, boolean reactivation)
	{
		// In case the sender id changes for this gateway before the old registration was removed remove it now.
		RegistrationManager registrationState = RegistrationManager.getInstance(context);
		String oldSenderId;
		if (oldSettings != null)
		{
			oldSenderId = (String) oldSettings.get(DavPushComHandler.senderIdKey);
		}
		else
		{
			oldSenderId = config.senderId;
		}
		String currentSenderIdPref = (String) api.get(DavPushComHandler.senderIdProperty);

		String registerJson = null;
		// Example: stored id "A", old id "B" unregisters "A", registers "B", stores "B" and the
		// new registration id, then builds the JSON. A stored null skips the unregister step. With
		// equal ids a request is built only on reactivation; otherwise null is returned.
		if (currentSenderIdPref == null || !TextUtils.equals(oldSenderId, currentSenderIdPref))
		{
			if (currentSenderIdPref != null)
			{
				registrationState.unregister(currentSenderIdPref);
			}
			registrationState.register(oldSenderId);

			api.put(DavPushComHandler.senderIdProperty, oldSenderId);
			// Stored after registering so that buildRegistrationJson below reads it from the
			// settings.
			api.put(regIdProperty, registrationState.getRegistrationId());

			registerJson = buildRegistrationJson(api);

		}
		else if (reactivation)
		{
			registerJson = buildRegistrationJson(api);
		}
		return registerJson;
	}


	/**
	 * Build the json string that is used to register with DavPush.
	 * 
	 * @param config
	 *            The current settings.
	 * @return The registration request as a JSON string.
	 */
	private static String buildRegistrationJson(GatewaySettings config)
	{
		String regId = (String) config.get(regIdProperty);
		JSONObject request = new JSONObject();
		try
		{
			// org.json drops a key whose value is null, so a missing registration id leaves the
			// field out instead of writing null.
			request.put("registration-id", regId);
			request.put("client-id", config.getClientId());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return request.toString();
	}


	@Override
	public final void onMessage(GatewaySettings api, Bundle message, PushListener callback)
	{
		String from = message.getString("from");

		// only accept messages without a sender or from the sender we registered with
		if (from == null || from.equals(api.get(DavPushComHandler.senderIdProperty)))
		{
			// The message's topic is mapped to the subscribed topics, and the listener gets one
			// onPush call for each topic returned.
			List<String> topics = (List<String>) api.getTopicSubscriptions(message.getString("topic"));
			for (String topic : topics)
			{
				callback.onPush(api, topic);
			}
		}
	}


	@Override
	public final URI getUri()
	{
		// The gateway address comes straight from the uri attribute of the handler configuration.
		return config.uri;
	}

}
