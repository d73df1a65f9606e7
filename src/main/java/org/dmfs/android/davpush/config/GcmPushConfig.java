package org.dmfs.android.davpush.config;

import android.util.Base64;

import java.net.URI;
import java.security.SecureRandom;

import org.dmfs.android.davpush.store.GatewayHandler;


/**
 * The {@link PushConfig} of the Google Cloud Messaging transport, named by the push service's transport handler list
 * (res/xml/push_transport_handlers.xml). Push messages of this transport reach the push service as GCM messages.
 */
public final class GcmPushConfig implements PushConfig
{
	private final GatewayHandler mHandler;
	private String mClientId;


	public GcmPushConfig(GatewayHandler handler)
	{
		mHandler = handler;
	}


	@Override
	public boolean isEnabled()
	{
		return mHandler.uri != null;
	}


	/**
	 * Returns the transport URI of the handler list.
	 */
	@Override
	public URI getUri()
	{
		return mHandler.uri;
	}


	/**
	 * Returns the client data the server hands back with each push through this transport: a random id of this client,
	 * made once per handler.
	 */
	@Override
	public synchronized String getClientId()
	{
		if (mClientId == null)
		{
			byte[] bytes = new byte[24];
			new SecureRandom().nextBytes(bytes);
			mClientId = Base64.encodeToString(bytes, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
		}
		return mClientId;
	}
}
