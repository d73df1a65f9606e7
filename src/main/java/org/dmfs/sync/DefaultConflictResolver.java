package org.dmfs.sync;

import org.dmfs.sync.entities.SyncEntity;

/**
 * Default implementation of the {@link ConflictResolver} interface that resolves all conflicts with a given resolution.
 * 
 * 
 */
public class DefaultConflictResolver implements ConflictResolver
{

	/**
	 * Resolves conflicts by letting the entity at the destination win.
	 */
	public final static int RESOLVE_DEST_WINS = ConflictResolutionCallback.RESOLVE_DEST_WINS;
	/**
	 * Resolves conflicts by letting the entity at the source win.
	 */
	public final static int RESOLVE_SOURCE_WINS = ConflictResolutionCallback.RESOLVE_SOURCE_WINS;

	public final static int RESOLVE_SKIP = ConflictResolutionCallback.RESOLVE_SKIP;

	private final int mResolution;


	/**
	 * The value is passed through unchecked, so it should be one of the RESOLVE_* constants.
	 */
	public DefaultConflictResolver(int resolution)
	{
		mResolution = resolution;
	}


	@Override
	public void resolveConflict(int conflictId, SyncEntity source, SyncEntity dest, ConflictResolutionCallback callback) throws Exception
	{
		// Every conflict gets the same answer, reported synchronously; source and dest are never
		// inspected.
		callback.resolveConflict(conflictId, mResolution);
	}
}
