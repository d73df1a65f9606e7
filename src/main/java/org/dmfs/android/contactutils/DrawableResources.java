/*
 * Exposes two drawable resource ids as static constants, each assigned once in the static
 * initializer.
 */
package org.dmfs.android.contactutils;

import org.dmfs.carddav.sync.R;

/**
 * Class to access drawable resources.
 * 
 */
public final class DrawableResources
{
    public final static int notificationIcon;

    public final static int copyIcon;

    static
    {
        notificationIcon = R.drawable.copy_notification_icon;
        copyIcon = 2130837679;
    }
}
