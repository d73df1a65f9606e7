/*
 * Counts contacts still pending copy through ContactCopyHelper and, only when some remain, opens
 * DisplayProgressActivity carrying a CopyWorkerService intent with the "boot" action and the
 * notification turned off. The helper is opened before counting and closed before any activity is
 * started.
 */
package org.dmfs.android.contactutils.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.dmfs.android.contactutils.data.ContactCopyHelper;
import org.dmfs.android.contactutils.gui.DisplayProgressActivity;
import org.dmfs.android.contactutils.service.CopyWorkerService;
import org.dmfs.logging.Logger;

public class BootCompleteReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        ContactCopyHelper helper = new ContactCopyHelper(context);
        helper.open();
        int pendingContacts = helper.countPendingContacts(true, false);
        Logger.d("BootCompleteReceiver", "" + pendingContacts + " pending contacts");
        helper.close();

        if (pendingContacts > 0)
        {
            Intent worker = new Intent(context, CopyWorkerService.class);
            worker.setAction("boot");
            worker.putExtra("extra_show_notification", false);

            // the progress activity starts the worker service with the passed intent
            Intent progress = new Intent(context, DisplayProgressActivity.class);
            // The receiver's context is not an activity, so starting an activity from it needs a
            // new task.
            progress.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            progress.putExtra("extra_service_start_intent", worker);
            context.startActivity(progress);
        }
    }
}
