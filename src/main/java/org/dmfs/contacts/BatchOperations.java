package org.dmfs.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import java.util.ArrayList;

import org.dmfs.logging.Logger;

/**
 * Utility class to allow a set of operations to be batch processed, i.e. to be written to the database at once.
 *
 */
public final class BatchOperations
{
	private final ContentResolver resolver;
	/**
	 * Package-private because ContactEditor reads its size to record operation indices and
	 * replaces entries in place. A position in this list is the index applyBatch reports a result
	 * for.
	 */
	ArrayList operations;
	private ContentProviderResult[] results;
	private final String authority;
	private final String tag = "org.dmfs.carddav.syncadapter.BatchOperations";


	public BatchOperations(ContentResolver resolver, String authority)
	{
		this.resolver = resolver;
		operations = new ArrayList();
		this.authority = authority;
	}


	/**
	 * Return the ID of an inserted row as long value.
	 *
	 * @param operationId
	 *            the number of the operation that was created the row
	 *
	 * @return the ID as long value
	 */
	public final long getResultId(int operationId)
	{
		long result = -1;
		if (results != null)
		{
			// operationId is the position of the operation in the last successful batch; a failed
			// execute leaves the previous results in place.
			ContentProviderResult theResult = results[operationId];
			if (theResult.uri != null)
			{
				try
				{
					// Update and delete results carry a count instead of a uri, so they yield -1,
					// as does a uri without a numeric id.
					result = ContentUris.parseId(theResult.uri);
				}
				catch (Exception e)
				{
					result = -1;
				}
			}
		}
		return result;
	}


	/**
	 * Add an operation to this batch.
	 *
	 * @param op
	 *            the operation to execute.
	 */
	public final void addOperation(ContentProviderOperation op)
	{
		operations.add(op);
	}


	/**
	 * Executes all operations in this batch.
	 *
	 * @return true if all operations were executed successfully, false otherwise.
	 */
	public final boolean execute()
	{
		// let's see if we have anything to do
		boolean result = operations.size() != 0;
		if (result)
		{
			Logger.i(tag, "executing " + operations.size() + " database operations");
			try
			{
				results = resolver.applyBatch(authority, operations);
			}
			catch (OperationApplicationException e)
			{
				// drop the pending operations and report the failure
				Logger.e2(tag, "storing contact data failed", e);
				// The list is cleared on every path, so operation indices recorded by an editor
				// are meaningless after execute.
				operations.clear();
				return false;
			}
			catch (RemoteException e)
			{
				// can't do anything about this, so we just remember it happened
				Logger.e2(tag, "storing contact data failed", e);
				operations.clear();
				return false;
			}
			Logger.v(tag, "execution finished");
			operations.clear();
		}
		// Also false when the batch was empty.
		return result;
	}
}
