/*
 * Gives short names to the view ids that the fragments here look up: title, color preview and
 * button, the sync and visible switches, the layout container and the toolbar.
 */
package org.dmfs.android.authorityservices;

final class ViewIds
{
	final static int titleLayout = R.id.titleLayout;
	final static int titleEdit = R.id.titleEdit;
	final static int colorPreview = R.id.colorPreview;
	final static int colorButton = R.id.colorButton;
	final static int syncSwitch = R.id.syncSwitch;
	final static int visibleSwitch = R.id.visibleSwitch;
	final static int layoutContainer = R.id.layoutContainer;
	final static int toolbar = R.id.toolbar;
}
