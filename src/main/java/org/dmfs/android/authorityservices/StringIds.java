/*
 * Names the string resource about a missing color picker.
 */
package org.dmfs.android.authorityservices;

final class StringIds
{
	final static int noColorPicker = R.string.authorityservices_no_color_picker;
}
