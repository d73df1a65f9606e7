package org.dmfs.sync;

import java.io.IOException;

import org.dmfs.dav.exception.DavAuthException;
import org.dmfs.dav.exception.DavException;
import org.dmfs.mimedir.exceptions.MimeDirException;
import org.dmfs.mimedir.exceptions.MimeDirParseException;
import org.dmfs.util.VCardException;

/**
 * Interface that allows a {@link ConflictResolver} to report the resolution of a conflict.
 *
 */
public interface ConflictResolutionCallback
{
	/**
	 * Resolves conflicts by letting the entity at the destination win.
	 */
	int RESOLVE_DEST_WINS = 2;
	/**
	 * Resolves conflicts by letting the entity at the source win.
	 */
	int RESOLVE_SOURCE_WINS = 1;
	/**
	 * The conflict is to be resolved manually.
	 */
	int RESOLVE_MANUALLY = 3;

	/**
	 * Cancels the synchronization.
	 */
	int RESOLVE_CANCEL_SYNC = 4;

	/**
	 * Leaves the conflicting entities unresolved.
	 */
	int RESOLVE_SKIP = 5;


	/**
	 * Resolve the conflict with the given id.
	 * 
	 * @param conflictId
	 *            An Id identifying the conflict. Use the value passed to
	 *            {@link ConflictResolver#resolveConflict(int, org.dmfs.sync.entities.SyncEntity, org.dmfs.sync.entities.SyncEntity, ConflictResolutionCallback)}.
	 * @param resolution
	 *            One of the RESOLVE_* resolution constants.
	 */
	void resolveConflict(int conflictId, int resolution) throws IOException, DavAuthException, DavException, SyncException, VCardException, MimeDirParseException,
		MimeDirException;
}
