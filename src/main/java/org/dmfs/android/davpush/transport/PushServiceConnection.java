package org.dmfs.android.davpush.transport;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;


/**
 * Hands the {@link PushRegistry} of the bound push service to a {@link PushSubscriber} and wakes threads waiting for it.
 */
final class PushServiceConnection implements ServiceConnection
{
	private final PushSubscriber mSubscriber;


	PushServiceConnection(PushSubscriber subscriber)
	{
		mSubscriber = subscriber;
	}


	@Override
	public void onServiceConnected(ComponentName name, IBinder binder)
	{
		synchronized (mSubscriber)
		{
			mSubscriber.service = (PushRegistry) binder;
			mSubscriber.notifyAll();
		}
	}


	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		synchronized (mSubscriber)
		{
			mSubscriber.service = null;
		}
	}
}
