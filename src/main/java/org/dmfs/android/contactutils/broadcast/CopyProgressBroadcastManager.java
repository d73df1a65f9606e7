/*
 * Wraps a LocalBroadcastManager to send three in-process broadcasts about contact copying:
 * waiting, progress with pending and copied counts as extras, and complete. Each send also writes
 * a debug log line.
 */
package org.dmfs.android.contactutils.broadcast;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.dmfs.logging.Logger;

/**
 * Broadcast copy progress
 * 
 */
public final class CopyProgressBroadcastManager
{
    private static final String LOG_TAG = "CopyProgressBroadcastManager";
    private LocalBroadcastManager localBroadcastManager;


    /**
     * Takes the process-wide LocalBroadcastManager for the context, so these broadcasts reach only
     * receivers registered within this app's process.
     */
    public CopyProgressBroadcastManager(Context context)
    {
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
    }


    public final void sendWaitingBroadcast()
    {

        Logger.d(LOG_TAG, "waiting for sync");
        Intent intent = new Intent("contact_copy_waiting_broadcast");
        localBroadcastManager.sendBroadcast(intent);
    }


    public final void sendProgressBroadcast(int pendingContacts, int copiedContacts)
    {

        Logger.d(LOG_TAG, "" + copiedContacts + " of " + pendingContacts + " contacts copied");

        // A pending count of zero or less only logs; e.g. (0, 0) sends nothing, so no progress
        // intent with a zero total leaves this method.
        if (pendingContacts > 0)
        {
            Intent intent = new Intent("contact_copy_progress_broadcast");
            intent.putExtra("pending_contacts", pendingContacts);
            intent.putExtra("copied_contacts", copiedContacts);

            // send the broadcast event
            localBroadcastManager.sendBroadcast(intent);
        }
    }


    public final void sendCompleteBroadcast()
    {

        Logger.d(LOG_TAG, "Complete. All contacts copied.");

        // send the broadcast event
        Intent intent = new Intent("contact_copy_complete");
        localBroadcastManager.sendBroadcast(intent);
    }

}
