/*
 * Reacts to a sync-complete broadcast by starting CopyWorkerService with a bare intent, then
 * relaying the account from the incoming extras as a local "account_synced" broadcast.
 */
package org.dmfs.android.contactutils.broadcast;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.dmfs.android.contactutils.service.CopyWorkerService;
import org.dmfs.logging.Logger;

/**
 * Receiver for a broadcast from a sync adapter when the current sync is complete.
 * 
 */
public class SyncCompleteBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Logger.d("SyncCompleteBroadcastReceiver", "Sync complete received inform the service");
        // getExtras() is dereferenced directly, so the incoming intent is expected to carry an
        // extras bundle.
        final Account account = intent.getExtras().getParcelable("account");
        Intent service = new Intent(context, CopyWorkerService.class);
        context.startService(service);

        Intent syncComplete = new Intent("account_synced");
        syncComplete.putExtra("account", account);
        LocalBroadcastManager.getInstance(context).sendBroadcast(syncComplete);
    }
}
