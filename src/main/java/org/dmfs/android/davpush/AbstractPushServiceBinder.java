package org.dmfs.android.davpush;

import android.app.Service;
import android.os.Binder;

import org.dmfs.android.davpush.transport.PushRegistry;


/**
 * The binder of a push service: a {@link PushRegistry} that clients in the same process get from binding the service.
 */
public abstract class AbstractPushServiceBinder extends Binder implements PushRegistry
{
	/**
	 * @param service
	 *            The service that returns this binder.
	 */
	public AbstractPushServiceBinder(Service service)
	{
	}
}
