package org.dmfs.sync;

import java.io.IOException;

import org.dmfs.dav.exception.DavAuthException;
import org.dmfs.dav.exception.DavException;
import org.dmfs.mimedir.exceptions.MimeDirException;
import org.dmfs.mimedir.exceptions.MimeDirParseException;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.util.VCardException;

/**
 * The {@link ConflictResolver} a {@link SyncRunner} runs with: it resolves all conflicts with a given resolution, 1 the source (server) wins, 2 the
 * destination (phone) wins.
 * 
 * 
 */
public class SyncStrategy implements ConflictResolver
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
	public SyncStrategy(int resolution)
	{
		mResolution = resolution;
	}


	@Override
	public void resolveConflict(int conflictId, SyncEntity source, SyncEntity dest, ConflictResolutionCallback callback) throws IOException, DavAuthException, DavException, SyncException, VCardException, MimeDirParseException,
		MimeDirException
	{
		// Every conflict gets the same answer, reported synchronously; source and dest are never
		// inspected.
		callback.resolveConflict(conflictId, mResolution);
	}
}
