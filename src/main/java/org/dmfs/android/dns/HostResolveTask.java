/*
 * Looks up a host name off the UI thread with InetAddress.getByName and, through AsyncTask,
 * reports the name and the address, or null when it can't be resolved, to a listener on the UI
 * thread. The listener is held weakly, so it can be collected during the lookup and the result is
 * then dropped.
 */
package org.dmfs.android.dns;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Resolves a host name in the background and passes the result to a weakly referenced {@link ResolveListener}.
 */
public final class HostResolveTask extends AsyncTask
{
	private final WeakReference listenerRef;


	public HostResolveTask(ResolveListener listener)
	{
		this.listenerRef = new WeakReference(listener);
	}


	private ResolveResult resolve(String... params)
	{
		// Only the first parameter is used; doInBackground passes its first argument, which must
		// be a String.
		String hostname = params[0];
		ResolveResult result;
		try
		{
			InetAddress address = InetAddress.getByName(hostname);
			result = new ResolveResult(this, hostname, address);
		}
		catch (UnknownHostException e)
		{
			result = new ResolveResult(this, hostname, null);
		}

		return result;
	}


	@Override
	protected Object doInBackground(Object... params)
	{
		return resolve((String) params[0]);
	}


	@Override
	protected void onPostExecute(Object result)
	{
		ResolveResult rr = (ResolveResult) result;

		// Null once the listener has been garbage collected.
		ResolveListener listener = (ResolveListener) listenerRef.get();

		if (listener != null)
		{
			listener.onResolved(rr.hostname, rr.address);
		}
	}


}
