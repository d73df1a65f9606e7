package org.dmfs.dialogtoolbox;

/**
 * Theme attribute ids that are used by the dialogtoolbox.
 */
public final class AttrIds
{
    /**
     * The first attribute.
     */
    public static final int attrFirst = R.attr.org_dmfs_dialogtoolbox_first;

    /**
     * The second attribute.
     */
    public static final int attrSecond = R.attr.org_dmfs_dialogtoolbox_second;

    /**
     * The third attribute.
     */
    public static final int attrThird = R.attr.org_dmfs_dialogtoolbox_third;

}
