package org.dmfs.contacts;

import org.dmfs.sync.SyncCallback;

/**
 * The flag passed to the contact during sync, see {@link Contact#commit(SyncCallback)}. It selects whether raw contacts are written with
 * the default aggregation mode.
 * 
 */
public final class SyncOptions extends SyncCallback
{
	/**
	 * True uses the default aggregation mode, false suspends aggregation.
	 */
	private final boolean value;


	public SyncOptions(boolean value)
	{
		this.value = value;
	}


	public final boolean getValue()
	{
		return value;
	}
}
