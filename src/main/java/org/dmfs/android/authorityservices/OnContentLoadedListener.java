package org.dmfs.android.authorityservices;

/**
 * Told by a {@link SettingsBinder} when its content has been loaded or could not be loaded.
 */
public interface OnContentLoadedListener
{
	public void onContentLoaded();


	public void onContentFailed();
}
