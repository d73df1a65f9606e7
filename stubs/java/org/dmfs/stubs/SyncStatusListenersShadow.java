package org.dmfs.stubs;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import android.content.ContentResolver;
import android.content.SyncStatusObserver;


/**
 * STAND-IN for the sync status listeners of Android's ContentResolver (addStatusChangeListener/removeStatusChangeListener), which Robolectric
 * does not have. Not part of the app. It keeps the registered observers; everything else is Robolectric's ShadowContentResolver. Tests use it with
 * {@code @Config(shadows = SyncStatusListenersShadow.class)}.
 */
@Implements(ContentResolver.class)
public class SyncStatusListenersShadow extends ShadowContentResolver
{
	static final Set<SyncStatusObserver> observers = new HashSet<SyncStatusObserver>();


	@Implementation
	protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback)
	{
		observers.add(callback);
		return callback;
	}


	@Implementation
	protected static void removeStatusChangeListener(Object handle)
	{
		observers.remove(handle);
	}
}
