package org.dmfs.dialogtoolbox;

/**
 * Ids of the buttons of a dialog.
 * 
 * The following buttons are available:
 * 
 * <dl>
 * <dt>{@link #buttonPrimary}</dt>
 * <dd>This id refers to the dialog's primary button.</dd>
 * <dt>{@link #buttonSecondary}</dt>
 * <dd>This id refers to the dialog's secondary button.</dd>
 * <dt>{@link #buttonNeutral}</dt>
 * <dd>This id refers to the dialog's neutral button.</dd>
 * <dt>{@link #buttonDestructive}</dt>
 * <dd>This id refers to the dialog's destructive button.</dd>
 * </dl>
 */
public final class ButtonIds
{
    /**
     * Id for the dialog's primary button.
     */
    public static final int buttonPrimary = R.id.org_dmfs_dialogtoolbox_button_primary;

    /**
     * Id for the dialog's secondary button.
     */
    public static final int buttonSecondary = R.id.org_dmfs_dialogtoolbox_button_secondary;

    /**
     * Id for the dialog's neutral button.
     */
    public static final int buttonNeutral = R.id.org_dmfs_dialogtoolbox_button_neutral;

    /**
     * Id for the dialog's destructive button.
     */
    public static final int buttonDestructive = R.id.org_dmfs_dialogtoolbox_button_destructive;

}
