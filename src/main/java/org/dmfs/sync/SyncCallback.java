package org.dmfs.sync;

/**
 * Handed by the caller of a {@link SyncRunner} to every {@link SyncCollection#commit(SyncCallback)}. Subclasses carry the caller's options; the runner and
 * the collections mark a run incomplete when an entity could not be synced.
 */
public class SyncCallback
{
	private boolean mIncomplete = false;


	/**
	 * Marks the run incomplete: at least one entity was left out.
	 */
	public void setIncomplete()
	{
		mIncomplete = true;
	}


	/**
	 * Returns whether at least one entity was left out of the run.
	 */
	public boolean isIncomplete()
	{
		return mIncomplete;
	}
}
