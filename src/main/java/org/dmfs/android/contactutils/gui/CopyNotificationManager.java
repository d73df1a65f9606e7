package org.dmfs.android.contactutils.gui;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import org.dmfs.android.contactutils.DrawableResources;
import org.dmfs.android.contactutils.StringResources;

/**
 * Every notify and cancel uses id 0, so each call replaces the single copy notification.
 */
public final class CopyNotificationManager
{
    private Context context;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;


    public CopyNotificationManager(Context context)
    {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.notificationBuilder = new NotificationCompat.Builder(context);
    }


    /**
     * Called before every notify, so title, icon and tap target are reapplied to the shared
     * builder each time.
     */
    private void setupNotification()
    {
        notificationBuilder.b(true);
        notificationBuilder.d(true);
        notificationBuilder.a((CharSequence) context.getString(StringResources.notificationTitle)).a(DrawableResources.notificationIcon);

        // create an intent and a pending intent to open displays progress activity
        Intent go = new Intent(context, DisplayProgressActivity.class);
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.a(context);
        taskStackBuilder.a(DisplayProgressActivity.class);
        taskStackBuilder.a(go);
        PendingIntent goPendingIntent = taskStackBuilder.b();
        notificationBuilder.a(goPendingIntent);
    }


    public final void showIndeterminateNotification()
    {

        if (notificationManager != null && notificationBuilder != null)
        {
            setupNotification();

            notificationBuilder.b(context.getString(StringResources.copyWaiting));

            // indeterminate progress
            notificationBuilder.a(0, 0, true);

            notificationManager.notify(0, notificationBuilder.a());
        }
    }


    public final void updateProgressNotification(int totalContacts, int copiedContacts)
    {

        if (context != null && notificationBuilder != null)
        {
            setupNotification();

            // display a progress bar
            notificationBuilder.a(totalContacts, copiedContacts, false).b(
                    String.format(context.getString(StringResources.copyProgress), copiedContacts, totalContacts));

            notificationManager.notify(0, notificationBuilder.a());
        }
    }


    public final void showCompleteNotification()
    {

        if (notificationManager != null && notificationBuilder != null)
        {
            setupNotification();
            notificationBuilder.b(context.getString(StringResources.copyComplete));

            // no progress display
            notificationBuilder.a(0, 0, false);

            notificationBuilder.b(false);

            // remove progress intent
            Intent empty = new Intent();
            // The empty intent replaces the tap target so the finished notification no longer
            // opens the progress screen. Request code -1 keeps it apart from other pending
            // intents.
            PendingIntent emptyPendingIntent = PendingIntent.getActivity(context, -1, empty, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.a(emptyPendingIntent);

            // display the notification
            notificationManager.notify(0, notificationBuilder.a());
        }
    }


    public final void cancelNotification()
    {

        if (notificationManager != null)
        {
            // Removes the one notification with id 0 that every other method posts.
            notificationManager.cancel(0);
        }
    }
}
