package org.dmfs.dialogtoolbox;

/**
 * String ids that are used by the dialogtoolbox.
 */
public final class StringIds
{

    /**
     * The first string.
     */
    public static final int stringFirst = R.string.org_dmfs_dialogtoolbox_first;
    
    /**
     * The second string.
     */
    public static final int stringSecond = R.string.org_dmfs_dialogtoolbox_second;

}
