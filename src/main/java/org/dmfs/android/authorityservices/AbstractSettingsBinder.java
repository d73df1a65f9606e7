/*
 * Keeps one row of a content provider's settings in memory and writes edits back to it.
 * startLoading runs a CursorLoader on the uri under id 1, and onLoadComplete copies the first row
 * into loadedValues through the subclass's column mappings and marks the data loaded. getValue and
 * setValue work only after that load. Edits go into pendingValues, and only while they differ from
 * the loaded value. save turns the pending entries into ContentValues, updates the row at
 * getUpdateUri, may request a sync, and then merges the edits into loadedValues; release detaches
 * the loader.
 */
package org.dmfs.android.authorityservices;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dmfs.android.authorityservices.keys.SyncKeys;
import org.dmfs.android.columns.mappings.ColumnMapping;
import org.dmfs.xml.Property;

/**
 * Subclasses supply the key-to-column mappings, the update uri and the decision whether a saved
 * change needs a sync.
 */
public abstract class AbstractSettingsBinder extends Binder implements android.support.v4.content.Loader.OnLoadCompleteListener, SettingsBinder
{

	protected Uri uri;
	/**
	 * Held weakly, so the binder does not keep the service alive; save and startLoading throw once
	 * it has been collected.
	 */
	protected final WeakReference serviceRef;
	private android.support.v4.content.CursorLoader loader;
	private OnContentLoadedListener contentListener;
	/**
	 * Values as read from the cursor or as last saved; setValue compares edits against these.
	 */
	private Map loadedValues = new HashMap<Object, Object>(16);
	/**
	 * Unsaved edits; a key stays here only while its value differs from the loaded one.
	 */
	private Map pendingValues = new HashMap<Object, Object>(16);
	/**
	 * Becomes true on the first load that returns a row and is not set back to false by this
	 * class.
	 */
	private boolean loaded = false;

	public AbstractSettingsBinder(Service service, Uri uri)
	{
		if (service == null)
		{
			throw new IllegalArgumentException(
					"The given service must not be null.");
		}
		if (uri == null)
		{
			throw new IllegalArgumentException(
					"The given uri must not be null.");
		}

		this.serviceRef = new WeakReference(service);
		this.uri = uri;
	}

	@Override
	public final Object getValue(Property key)
	{
		if (!loaded)
		{
			throw new IllegalStateException(
					"Data is not loaded yet. Register an OnContentLoadedListener to the service to get informed about it.");
		}

		// Pending edits override loaded values, and a key found in neither gives null; for
		// example, a loaded title "Work" with a pending "Home" returns "Home".
		return pendingValues.containsKey(key) ? pendingValues.get(key)
				: loadedValues.containsKey(key) ? loadedValues.get(key) : null;
	}

	@Override
	public boolean isEditable(Property key)
	{
		// Every key is editable unless a subclass overrides this; setValue consults it before
		// recording an edit.
		return true;
	}

	@Override
	public final Object setValue(Property key, Object value)
	{
		if (!loaded)
		{
			throw new IllegalStateException(
					"Data is not loaded yet. Register an OnContentLoadedListener to the service to get informed about it.");
		}

		Object oldValue;

		if (!isEditable(key))
		{
			// A non-editable key is left unchanged and its current value is returned.
			return getValue(key);
		}

		// Comparing against the loaded value means that reverting an edit removes it. Loaded true,
		// then set false, puts false in pendingValues; set true again and the entry is dropped.
		// The equal branch returns the loaded value, and the other branch returns the previous
		// pending value or null.
		oldValue = loadedValues.get(key);

		if (oldValue == null && value == null
				|| oldValue != null && oldValue.equals(value))
		{
			pendingValues.remove(key);
		}
		else
		{
			oldValue = pendingValues.put(key, value);
		}

		return oldValue;
	}

	@Override
	public final void save()
	{
		// Nothing was edited, so no provider call is made.
		if (pendingValues.size() == 0)
		{
			return;
		}

		Service service = (Service) serviceRef.get();

		if (service == null)
		{
			throw new IllegalStateException("Not connected to service.");
		}

		ContentValues values = new ContentValues(10);

		Map columnMapping = getColumnMappings();

		Iterator iterator = pendingValues.entrySet().iterator();
		while (iterator.hasNext())
		{
			Map.Entry entry = (Map.Entry) iterator.next();
			// Each mapping receives the whole pending map and writes its columns into values;
			// pending keys without a mapping add nothing.
			ColumnMapping column = (ColumnMapping) columnMapping.get(entry.getKey());

			if (column != null)
			{
				column.toContentValues(pendingValues, values);
			}
		}
		// The pending-operations mapping is run once more even when its own key was not edited, so
		// it sees the pending map of every save.
		ColumnMapping column = (ColumnMapping) columnMapping
				.get(SyncKeys.pendingOperationsKey);

		if (column != null)
		{
			column.toContentValues(pendingValues, values);
		}

		// If no mapping produced a column there is no update, and the edits stay pending.
		if (values.size() == 0)
		{
			return;
		}

		// No selection is passed; the uri alone picks the row.
		service.getContentResolver().update(getUpdateUri(),
				values, null, null);

		if (shouldRequestSync(values))
		{
			// only request a sync if necessary

			Bundle syncParams = new Bundle();
			syncParams.putBoolean("org.dmfs.SYNC_PENDING_OPERATIONS", true);
			syncParams.putBoolean(ContentResolver.SYNC_EXTRAS_FORCE, true);
			// The account comes from the loaded settings, and the authority is that of the uri
			// that was loaded.
			ContentResolver.requestSync(
					(Account) getValue(SyncKeys.accountKey), uri.getAuthority(),
					syncParams);
		}

		// After the update the saved edits become the new loaded state, so later setValue calls
		// compare against them.
		loadedValues.putAll(pendingValues);
		pendingValues.clear();
	}

	/**
	 * Receives exactly the columns written by the update.
	 */
	protected abstract boolean shouldRequestSync(ContentValues values);

	@Override
	public final Drawable getIcon()
	{
		return null;
	}

	/**
	 * Call this after {@link #startLoading(OnContentLoadedListener)} to release all references held by this object.
	 */
	public final void release()
	{
		// Without a prior startLoading there is no loader and nothing to release.
		if (loader != null)
		{
			loader.unregisterListener(this);
			loader.stopLoading();
			loader.reset();
		}
	}

	/**
	 * Maps each settings key to its column mapping; onLoadComplete runs every entry, while save
	 * runs only those of pending keys plus the pending-operations key.
	 */
	protected abstract Map getColumnMappings();

	/**
	 * Called during save, only when at least one column is to be written.
	 */
	protected abstract Uri getUpdateUri();

	@Override
	public final void onLoadComplete(android.support.v4.content.Loader loader, Object result)
	{
		Cursor cursor = (Cursor) result;

		// Only results for the listener id 1 registered in startLoading are handled.
		if (loader == null || 1 != loader.getId())
		{
			return;
		}

		// A null cursor or one without rows is reported as a failure and leaves loaded as it was.
		if (cursor == null)
		{
			if (contentListener != null)
			{
				contentListener.onContentFailed();
			}
			return;
		}

		if (!cursor.moveToFirst())
		{
			if (contentListener != null)
			{
				contentListener.onContentFailed();
			}
			return;
		}
		loaded = true;

		Map columnMapping = getColumnMappings();
		Iterator map = columnMapping.entrySet().iterator();

		boolean changed = false;

		while (map.hasNext())
		{
			Map.Entry entry = (Map.Entry) map.next();

			ColumnMapping column = (ColumnMapping) entry.getValue();

			// The |= keeps every mapping running even after one reports a change; the listener is
			// told only when at least one did.
			changed |= column.fromCursor(cursor, loadedValues);
		}

		if (contentListener != null && changed)
		{
			contentListener.onContentLoaded();
		}
	}

	public final void startLoading(OnContentLoadedListener listener)
	{
		Service service = (Service) serviceRef.get();

		if (service == null)
		{
			throw new IllegalStateException("Not connected to service.");
		}
		// The listener is stored before loading starts, so it is in place when the first result
		// arrives.
		contentListener = listener;
		loader = new android.support.v4.content.CursorLoader(service, uri, null, null,
				null, null);

		// Id 1 is the value onLoadComplete checks for.
		loader.registerListener(1, this);
		loader.startLoading();
	}

}
