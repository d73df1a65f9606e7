package org.dmfs.android.authorityservices;

import android.graphics.drawable.Drawable;
import android.os.IBinder;

import org.dmfs.xml.Property;

/**
 * A binder that provides access to the service's settings and informs the caller when the settings are ready.
 */
public interface SettingsBinder extends IBinder
{
	/**
	 * Get the settings value identified by the given key.
	 * <p/>
	 * @param key
	 *            The key
	 * @return The value or <code>null</code> if no such value is available.
	 */
	public Object getValue(Property key);

	/**
	 * Set the settings value identified by the given key.
	 *
	 * @param key
	 *            The key
	 * @param value
	 *            The value, can be null.
	 * @return The old value or <code>null</code> if no previous value existed.
	 */
	public Object setValue(Property key, Object value);

	/**
	 * Save the settings back to the client application.
	 */
	public void save();

	/**
	 * Start asynchronously loading of the data. {@link OnContentLoadedListener} has to be implemented by the caller to get informed when the data is loaded.
	 *
	 * @param listener
	 *            The listener
	 */
	public void startLoading(OnContentLoadedListener listener);

	/**
	 * @return true if it is possible to modify a value.
	 */
	public boolean isEditable(Property key);

	/**
	 * May return null, and AbstractSettingsBinder always does. In that implementation, getValue
	 * and setValue throw IllegalStateException until loading has finished, so callers wait for
	 * OnContentLoadedListener before touching values.
	 */
	public Drawable getIcon();

	/**
	 * Call this after {@link #startLoading(OnContentLoadedListener)} to release all references held by the service.
	 */
	public void release();
}
