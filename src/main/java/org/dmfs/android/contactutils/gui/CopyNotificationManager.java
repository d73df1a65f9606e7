/*
 * Drives one notification with id 0 through the copy lifecycle: indeterminate waiting, a
 * determinate progress bar, a finished state, and cancellation. A single builder is reused, and
 * each show or update first reapplies the shared setup (ongoing, title, icon, tap intent opening
 * DisplayProgressActivity with its parent stack) before setting its own text and progress.
 */
package org.dmfs.android.contactutils.gui;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import org.dmfs.android.contactutils.DrawableResources;
import org.dmfs.android.contactutils.StringResources;

public final class CopyNotificationManager
{
    private Context context;
    private NotificationManager notificationManager;
    /**
     * Shared across calls, so a setting persists into later states unless overwritten, e.g.
     * setOngoing(false) from completion lasts until setupNotification runs again.
     */
    private NotificationCompat.Builder notificationBuilder;


    public CopyNotificationManager(Context context)
    {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.notificationBuilder = new NotificationCompat.Builder(context);
    }


    private void setupNotification()
    {
        notificationBuilder.setOngoing(true);
        // Repeated posts under the same id alert only the first time, so progress ticks stay
        // silent.
        notificationBuilder.setOnlyAlertOnce(true);
        notificationBuilder.setContentTitle(context.getString(StringResources.notificationTitle)).setSmallIcon(DrawableResources.notificationIcon);

        // create an intent and a pending intent to open displays progress activity
        Intent go = new Intent(context, DisplayProgressActivity.class);
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
        taskStackBuilder.addParentStack(DisplayProgressActivity.class);
        taskStackBuilder.addNextIntent(go);
        // FLAG_UPDATE_CURRENT keeps one pending intent for request code 0 and refreshes its
        // extras.
        PendingIntent goPendingIntent = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(goPendingIntent);
    }


    public final void showIndeterminateNotification()
    {

        if (notificationManager != null && notificationBuilder != null)
        {
            setupNotification();

            notificationBuilder.setContentText(context.getString(StringResources.copyWaiting));

            // indeterminate progress
            notificationBuilder.setProgress(0, 0, true);

            // Posting under id 0 replaces any earlier copy notification instead of adding another.
            notificationManager.notify(0, notificationBuilder.build());
        }
    }


    /**
     * Max is totalContacts and progress is copiedContacts, e.g. (42, 23) fills about 55% and
     * formats the text with 23 then 42.
     */
    public final void updateProgressNotification(int totalContacts, int copiedContacts)
    {

        if (context != null && notificationBuilder != null)
        {
            setupNotification();

            // display a progress bar
            notificationBuilder.setProgress(totalContacts, copiedContacts, false).setContentText(
                    String.format(context.getString(StringResources.copyProgress), copiedContacts, totalContacts));

            notificationManager.notify(0, notificationBuilder.build());
        }
    }


    public final void showCompleteNotification()
    {

        if (notificationManager != null && notificationBuilder != null)
        {
            setupNotification();
            notificationBuilder.setContentText(context.getString(StringResources.copyComplete));

            // no progress display
            notificationBuilder.setProgress(0, 0, false);

            // Cleared after setupNotification set it to true, so the finished notification can be
            // dismissed.
            notificationBuilder.setOngoing(false);

            // remove progress intent
            Intent empty = new Intent();
            // Request code -1 keeps this pending intent apart from the code-0 one built in
            // setupNotification.
            PendingIntent emptyPendingIntent = PendingIntent.getActivity(context, -1, empty, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(emptyPendingIntent);

            // display the notification
            notificationManager.notify(0, notificationBuilder.build());
        }
    }


    public final void cancelNotification()
    {

        if (notificationManager != null)
        {
            notificationManager.cancel(0);
        }
    }
}
