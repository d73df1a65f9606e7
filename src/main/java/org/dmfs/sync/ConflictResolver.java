package org.dmfs.sync;

import java.io.IOException;

import org.dmfs.dav.exception.DavAuthException;
import org.dmfs.dav.exception.DavException;
import org.dmfs.mimedir.exceptions.MimeDirException;
import org.dmfs.mimedir.exceptions.MimeDirParseException;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.util.VCardException;

/**
 * Interface implemented by classes that resolve conflicts during a synchronization.
 */
public interface ConflictResolver
{
	/**
	 * Bitmask value indicating that the version at the source has been modified.
	 */
	int SOURCE_MODIFIED = (1 << 1);
	/**
	 * Bitmask value indicating that the version at the source has been removed.
	 */
	int SOURCE_REMOVED = (1 << 0);
	/**
	 * Bitmask value indicating that the version at the destination has been modified.
	 */
	int DESTINATION_MODIFIED = (SOURCE_MODIFIED << 8);
	/**
	 * Bitmask value indicating that the version at the destination has been removed.
	 */
	int DESTINATION_REMOVED = (SOURCE_REMOVED << 8);

	/**
	 * Called when a conflict occurred. The resolution is reported through the given callback.
	 * 
	 * @param conflictId
	 *            An Id identifying the conflict.
	 * @param source
	 *            the SyncEntity for the source.
	 * @param destination
	 *            the SyncEntity for the destination.
	 * @param callback
	 *            The {@link ConflictResolutionCallback} that receives the resolution.
	 */
	void resolveConflict(int conflictId, SyncEntity source, SyncEntity destination, ConflictResolutionCallback callback) throws IOException, DavAuthException, DavException, SyncException, VCardException, MimeDirParseException,
		MimeDirException;

}
