/*
 * Turns edits of one raw contact and its data rows into ContentProviderOperations appended to a
 * shared BatchOperations, against provider URIs that carry the account and the sync-adapter flag.
 * The raw contact is addressed by its known id, or by the batch index of an insert queued through
 * insertRawContact (a back-reference resolved when the batch runs), or, in updateRawContact only,
 * by its encoded source id. Data builders are handed out by key and queued only through
 * registerBuilder, which remembers each keyed builder's batch position so that registering it
 * again replaces the queued operation. For a new contact, insertRawContact must come before any
 * data insert, or newDataInsert throws.
 */
package org.dmfs.contacts;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dmfs.logging.Logger;

/**
 * A wrapper to edit a contact.
 *
 */
public final class ContactEditor
{
	/**
	 * Account-scoped raw contacts URI with the sync-adapter flag; used for the insert and for
	 * updates or deletes that select by back-reference or source.
	 */
	private final Uri rawContactsUri;
	private final Uri dataUri;
	private final long rawContactId;
	private final BatchOperations batch;
	private final Account account;
	/**
	 * Batch index of this contact's raw contact operation, set by insertRawContact and
	 * updateRawContact; -1 until then.
	 */
	private int backReference = -1;

	/**
	 * Source URL given to the public constructor; only updateRawContact uses it, to select the row
	 * by encoded source id.
	 */
	private String source = null;

	/**
	 * Maps each builder key to its BuilderEntry; an entry's index stays -1 until registerBuilder
	 * first queues its builder.
	 */
	private final Map builders = new HashMap();

	/**
	 * Simple struct to hold an Builder and the position of the according insert operation in the current transaction.
	 *
	 */
	private class BuilderEntry
	{
		ContentProviderOperation.Builder builder;
		int index;
	}


	protected ContactEditor(Account account, long rawContactId, BatchOperations batch)
	{
		this.batch = batch;
		this.account = account;
		this.rawContactsUri = RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, this.account.name)
			.appendQueryParameter(RawContacts.ACCOUNT_TYPE, this.account.type).appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		this.dataUri = Data.CONTENT_URI.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, this.account.name)
			.appendQueryParameter(RawContacts.ACCOUNT_TYPE, this.account.type).appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		this.rawContactId = rawContactId;
	}


	public ContactEditor(Account account, String source, BatchOperations batch)
	{
		this(account, -1, batch);
		this.source = source;
	}


	protected ContactEditor(Account account, BatchOperations batch)
	{
		this(account, -1, batch);
	}


	/**
	 * The first builder stored under an id is kept, and later ones for the same id are dropped.
	 */
	private void putBuilder(String id, ContentProviderOperation.Builder builder)
	{
		if (!builders.containsKey(id))
		{
			BuilderEntry entry = new BuilderEntry();
			entry.builder = builder;
			entry.index = -1;
			builders.put(id, entry);
		}
	}


	/**
	 * Data URI for one existing data row, with the same account and sync-adapter parameters.
	 */
	private final Uri dataUriFor(long id)
	{
		return Data.CONTENT_URI.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name).appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
			.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").appendEncodedPath(String.valueOf(id)).build();
	}


	/**
	 * id is the data row id, where -1 means the row is not stored yet and an insert is created.
	 * builderKey is the key for reusing the builder.
	 */
	public final ContentProviderOperation.Builder getBuilderWithId(long id, String builderKey) throws IOException
	{
		ContentProviderOperation.Builder result;

		// A builder cached under the key is returned as it is, even if it was made for a different
		// row id. Otherwise an update for an existing row or an insert for a new one is created
		// and cached. In both cases the builder is not queued until registerBuilder.
		if (builders.containsKey(builderKey))
		{
			result = ((BuilderEntry) builders.get(builderKey)).builder;
		}
		else
		{
			if (id != -1)
			{
				result = newDataUpdate(id);
				this.putBuilder(builderKey, result);
			}
			else
			{
				result = newDataInsert();
				this.putBuilder(builderKey, result);
			}
		}

		return result;
	}


	/**
	 * Always creates an insert for a new key, so it throws IOException through newDataInsert when
	 * the editor has neither a raw contact id nor a back-reference.
	 */
	public final ContentProviderOperation.Builder getBuilder(String id) throws IOException
	{
		ContentProviderOperation.Builder result;

		if (builders.containsKey(id))
		{
			result = ((BuilderEntry) builders.get(id)).builder;
		}
		else
		{
			result = newDataInsert();
			this.putBuilder(id, result);
		}

		return result;
	}


	/**
	 * Deletes by id when it is known. Otherwise the selection argument is replaced, when the batch
	 * runs, with the id returned by the insert at backReference; with neither, it throws
	 * IOException.
	 */
	public final void deleteRawContact() throws IOException
	{
		ContentProviderOperation.Builder builder;
		if (rawContactId != -1)
		{
			final Uri thisRawContactsUri = RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
				.appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type).appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
				.appendEncodedPath(String.valueOf(rawContactId)).build();

			builder = ContentProviderOperation.newDelete(thisRawContactsUri).withYieldAllowed(true);
		}
		else if (backReference != -1)
		{
			builder = ContentProviderOperation.newDelete(rawContactsUri).withYieldAllowed(true);
			builder.withSelection(RawContacts._ID + "=?", new String[] { "-1" });
			builder.withSelectionBackReference(0, backReference);
		}
		else
			throw new IOException("No contact to update set!");

		batch.addOperation(builder.build());
	}


	/**
	 * Queues the delete at once, without going through the builder map.
	 */
	public final void deleteDataRow(long id)
	{
		ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(dataUriFor(id));

		batch.addOperation(builder.build());
	}


	/**
	 * Finds the builder's key by identity comparison. A keyed builder is queued on its first call
	 * and its batch index recorded; later calls rebuild it and overwrite the operation at that
	 * index, so values added in between end up in one operation. A builder not obtained from this
	 * editor is appended on every call. Recorded indexes assume the batch list is not cleared or
	 * reordered in between.
	 */
	public final void registerBuilder(ContentProviderOperation.Builder builder)
	{

		String id = null;
		Iterator it = builders.keySet().iterator();
		while (it.hasNext())
		{
			String str = (String) it.next();
			if (((BuilderEntry) builders.get(str)).builder == builder)
			{
				id = str;
				break;
			}
		}
		BuilderEntry entry = null;
		if (id != null)
		{
			entry = (BuilderEntry) builders.get(id);
		}

		if (entry != null)
		{
			if (entry.index == -1)
			{
				entry.index = batch.operations.size();
				batch.addOperation(entry.builder.build());
			}
			else
			{
				batch.operations.set(entry.index, entry.builder.build());
			}
		}
		else
		{
			batch.addOperation(builder.build());
		}
	}


	/**
	 * Queues the raw contact insert and records its batch index as backReference, so later data
	 * inserts and deletes can refer to the new row's id. It throws if the editor already addresses
	 * a row, so each editor inserts at most once. source is encoded as Contact.loadContact expects
	 * and must not be null; etag goes to SYNC1.
	 */
	protected final void insertRawContact(String source, String etag, String metaSync, boolean mode) throws IOException
	{
		if (rawContactId != -1 || backReference != -1)
		{
			throw new IOException("reference already set");
		}
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(rawContactsUri).withYieldAllowed(true);

		builder.withValue(RawContacts.ACCOUNT_TYPE, account.type);
		builder.withValue(RawContacts.ACCOUNT_NAME, account.name);

		builder.withValue(RawContacts.SOURCE_ID, Base64.encodeToString(source.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
		builder.withValue(RawContacts.SYNC1, etag);
		// true keeps default aggregation; false suspends it.
		builder.withValue(RawContacts.AGGREGATION_MODE, (mode ? RawContacts.AGGREGATION_MODE_DEFAULT : RawContacts.AGGREGATION_MODE_SUSPENDED));
		if (!TextUtils.isEmpty(metaSync))
		{
			builder.withValue(RawContacts.SYNC2, metaSync);
		}
		batch.addOperation(builder.build());
		backReference = batch.operations.size() - 1;

		Logger.v("org.dmfs.contacts.ContactEditor", "create in db " + (source == null ? null : source.substring(source.lastIndexOf('/') + 1)));
	}


	/**
	 * Update the raw contact (source id, sync1 - etag, aggregation mode) and clear its dirty and deleted flags.
	 *
	 * @param source
	 *            the source URL, not written if empty
	 * @param etag
	 *            the etag, not written if empty
	 * @param mode
	 *            true to use the default aggregation mode, false to suspend aggregation
	 * @throws IOException
	 *             if no raw contact to update is known
	 */
	public final void updateRawContact(String source, String etag, boolean mode) throws IOException
	{

		ContentProviderOperation.Builder builder;
		if (rawContactId != -1)
		{
			final Uri thisRawContactsUri = RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
				.appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type).appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
				.appendEncodedPath(String.valueOf(rawContactId)).build();

			builder = ContentProviderOperation.newUpdate(thisRawContactsUri).withYieldAllowed(true);

			String sourceUrl = source == null ? null : source.substring(source.lastIndexOf('/') + 1);
			Logger.v("org.dmfs.contacts.ContactEditor", "update by id " + rawContactId + " " + sourceUrl);
			// Records where this update lands in the batch; this also makes a later
			// insertRawContact on this editor throw.
			backReference = batch.operations.size();
		}
		else if (backReference != -1)
		{
			builder = ContentProviderOperation.newUpdate(rawContactsUri).withYieldAllowed(true);

			Logger.v("org.dmfs.contacts.ContactEditor", "update by backref");

			// The "-1" argument is a placeholder that, when the batch runs, is replaced by the id
			// returned from the operation at backReference.
			builder.withSelection(RawContacts._ID + "=?", new String[] { "-1" });
			builder.withSelectionBackReference(0, backReference);

		}
		else if (!TextUtils.isEmpty(this.source))
		{
			// Selects the row by the source given to the constructor, encoded the same way; the
			// source parameter written below is the new value.
			builder = ContentProviderOperation.newUpdate(rawContactsUri).withYieldAllowed(true);

			Logger.v("org.dmfs.contacts.ContactEditor", "update by source");

			builder.withSelection(RawContacts.SOURCE_ID + "=?", new String[] { Base64.encodeToString(this.source.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP) });
		}
		else
			throw new IOException("No contact to update set!");

		if (!TextUtils.isEmpty(source))
		{
			builder.withValue(RawContacts.SOURCE_ID, Base64.encodeToString(source.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
		}

		if (!TextUtils.isEmpty(etag))
		{
			builder.withValue(RawContacts.SYNC1, etag);
		}

		String metaSync = null;
		if (!TextUtils.isEmpty(metaSync))
		{
			builder.withValue(RawContacts.SYNC2, metaSync);
		}

		builder.withValue(RawContacts.DIRTY, 0);
		builder.withValue(RawContacts.AGGREGATION_MODE, (mode ? RawContacts.AGGREGATION_MODE_DEFAULT : RawContacts.AGGREGATION_MODE_SUSPENDED));
		builder.withValue(RawContacts.DELETED, 0);

		batch.addOperation(builder.build());
	}


	/**
	 * Ties the new data row to the raw contact by id, or, for a contact inserted in the same
	 * batch, by a back-reference to that insert's result; only RAW_CONTACT_ID is set here.
	 */
	public final ContentProviderOperation.Builder newDataInsert() throws IOException
	{
		ContentProviderOperation.Builder result = ContentProviderOperation.newInsert(dataUri);

		if (rawContactId != -1)
		{
			result.withValue(Data.RAW_CONTACT_ID, rawContactId);
		}
		else if (backReference != -1)
		{
			result.withValueBackReference(Data.RAW_CONTACT_ID, backReference);
		}
		else
			throw new IOException("No contact to update set!");

		return result;
	}


	/**
	 * Has no selection, because the row is addressed by its id in the URI.
	 */
	public final ContentProviderOperation.Builder newDataUpdate(long id)
	{
		return ContentProviderOperation.newUpdate(dataUriFor(id));
	}
}
