package org.dmfs.android.contactutils;

/**
 * Class to access drawable resources.
 * 
 */
public final class DrawableResources
{
    public final static int notificationIcon;

    public final static int copyIcon;

    /**
     * Both ids are assigned once in this static initializer and never change afterwards.
     */
    static
    {
        notificationIcon = 2130837650;
        copyIcon = 2130837679;
    }
}
