package org.dmfs.android.contactutils.gui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.dmfs.logging.Logger;

/**
 * Service connection for the CopyWorkerService.
 * 
 */
final class WorkerServiceConnection implements ServiceConnection
{
    final CopyProgressFragment fragment;


    WorkerServiceConnection(CopyProgressFragment fragment)
    {
        this.fragment = fragment;
    }


    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {

        Logger.d(CopyProgressFragment.TAG, "onServiceConnected");

        // tell the worker service, that this fragment is "registered"
        Intent broadcast = new Intent("contact_copy_worker_service_broadcast");
        // The register broadcast is sent on connect. CopyProgressFragment sends the matching
        // unregister on teardown unless a cancel was requested.
        broadcast.putExtra("extra_register", true);

        LocalBroadcastManager.getInstance(fragment.appContext).sendBroadcast(broadcast);

        // Set after the broadcast. It guards the unbind calls in the fragment and in the receiver.
        fragment.serviceBound = true;
    }


    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        // service disconnected
        Logger.d(CopyProgressFragment.TAG, "onServiceDisconnected");
        // The binding stays registered after a lost connection, so teardown still calls unbindService.
        fragment.serviceBound = true;
    }
}
