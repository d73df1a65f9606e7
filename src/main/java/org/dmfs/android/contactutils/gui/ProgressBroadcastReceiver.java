/*
 * Routes the three copy broadcasts to CopyProgressFragment: progress counts go to updateProgress,
 * waiting sets the fragment's flag and shows the waiting state, and complete shows the finished
 * state and drops the service binding.
 */
package org.dmfs.android.contactutils.gui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.dmfs.logging.Logger;

final class ProgressBroadcastReceiver extends BroadcastReceiver
{
    final CopyProgressFragment fragment;


    ProgressBroadcastReceiver(CopyProgressFragment fragment)
    {
        this.fragment = fragment;
    }


    @Override
    public void onReceive(Context context, Intent intent)
    {

        if (intent.getAction().equals("contact_copy_progress_broadcast"))
        {
            // Missing extras read as 0, e.g. a progress intent without counts yields (0, 0).
            int pendingContacts = intent.getIntExtra("pending_contacts", 0);
            int copiedContacts = intent.getIntExtra("copied_contacts", 0);

            // A copied count of exactly 1 marks the first contact, so only that broadcast logs the
            // start.
            if (copiedContacts == 1)
            {
                Logger.d(CopyProgressFragment.TAG, "Broadcast received: Copy started");
            }

            fragment.updateProgress(pendingContacts, copiedContacts);
        }
        else if (intent.getAction().equals("contact_copy_waiting_broadcast"))
        {
            Logger.d(CopyProgressFragment.TAG, "Broadcast received: Waiting to copy");

            fragment.waiting = true;
            fragment.showWaitingState();
        }
        else if (intent.getAction().equals("contact_copy_complete"))
        {
            Logger.d(CopyProgressFragment.TAG, "Broadcast received: Copy complete");

            fragment.showCompleteState();

            if (fragment.serviceBound)
            {
                // unbindService throws IllegalArgumentException when the connection is no longer
                // registered, so that case is swallowed.
                try
                {
                    fragment.hostActivity.unbindService(fragment.serviceConnection);
                }
                catch (IllegalArgumentException e)
                {
                    // ignored
                }
            }

            // Cleared in every case, so onDetach will not unbind again.
            fragment.serviceBound = false;
        }
    }
}
