package org.dmfs.android.authorityservices;

/**
 * The list of the collections of an account, whose sync is switched item by item.
 */
public interface CollectionListAdapter
{
	/**
	 * Writes the switched items back.
	 */
	public void saveChanges();


	/**
	 * Switches the item at the given position, returns its new state.
	 */
	public boolean toggle(int position);
}
