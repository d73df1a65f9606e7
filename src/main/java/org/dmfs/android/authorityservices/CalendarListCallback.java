package org.dmfs.android.authorityservices;

/**
 * Gets the collection list of an authority loaded by a {@link CalendarListLoader}.
 */
public interface CalendarListCallback
{
	public void onListLoaded(String authority, CollectionListAdapter adapter);
}
