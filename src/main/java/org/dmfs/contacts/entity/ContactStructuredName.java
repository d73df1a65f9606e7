/*
 * Maps a contact's structured name (first, last and middle name, prefix, suffix) between an
 * Android contacts data row and a SyncStructuredName sync entity. An instance is either read from
 * a Cursor or built from a sync entity through the superclass constructor. copyFrom overwrites all
 * five fields and sets mModified. commit then queues one ContentProviderOperation builder on the
 * ContactEditor: a removed name is blanked, otherwise the row is inserted or updated by mRowId.
 * isInSync compares the source and all five fields.
 */
package org.dmfs.contacts.entity;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.contacts.ContactEditor;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncStructuredName;

/**
 * A {@link ContactEntity} sub-class for Names and Prefix, second/middle names, suffixes of contacts
 */
public class ContactStructuredName extends ContactEntity implements SyncStructuredName {
	private final static String TAG = "org.dmfs.contacts.entity.ContactStructuredName";

	public static final String MIMETYPE = "vnd.android.cursor.item/name";

    public static final String MARKER_STRUCTUREDNAME = "StructuredName";

	private String mFirstName;
	private String mLastName;
	private String mMiddleName;
	private String mSuffix;
	private String mPrefix;

	/**
	 * Reads the cursor's current row. A cursor without a MIMETYPE column fails in
	 * getColumnIndexOrThrow with IllegalArgumentException, and a row of another kind fails with
	 * IOException before any field is set.
	 */
	public ContactStructuredName(Cursor cursor) throws Exception
	{
		// make sure this is the right entity
		if (!MIMETYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(Data.MIMETYPE))))
		{
            throw new IOException("can not load contact");
		}

		// The row id is kept so that commit can update this same row instead of inserting a new
		// one.
		mRowId = cursor.getLong(cursor.getColumnIndex(Data._ID));
		mFirstName = cursor.getString(cursor.getColumnIndex(Data.DATA2));
		mLastName = cursor.getString(cursor.getColumnIndex(Data.DATA3));
		mMiddleName = cursor.getString(cursor.getColumnIndex(Data.DATA5));
		mSuffix = cursor.getString(cursor.getColumnIndex(Data.DATA6));
		mPrefix = cursor.getString(cursor.getColumnIndex(Data.DATA4));
	}

	public ContactStructuredName(SyncEntity syncStructuredName) throws Exception
	{
		super(syncStructuredName);
	}

	/**
	 * Accepts any SyncStructuredName implementation; a null argument gives false, because
	 * Class.isInstance(null) is false.
	 */
	protected boolean isCompatible(SyncEntity syncStructuredNameC)
	{
		return SyncStructuredName.class.isInstance(syncStructuredNameC);
	}

	/**
	 * There is no early return for an unchanged entity, so every call queues a builder and returns
	 * true, or throws.
	 */
	@Override
	public boolean commit(ContactEditor builder) throws Exception
	{
		boolean touched = false;
		// A removed name blanks the existing row with empty strings instead of deleting it. Both
		// flags are reset afterwards, so a later commit takes the insert/update branch with the
		// name fields still held.
		if (mRemoved)
		{
			// clear form
			ContentProviderOperation.Builder entry = builder.getEntityBuilder(mRowId, MARKER_STRUCTUREDNAME);
			entry.withValue(Data.DATA2, ""); // first name
			entry.withValue(Data.DATA3, ""); // last name
			entry.withValue(Data.DATA5, ""); // middle name/initial name
			entry.withValue(Data.DATA4, ""); // prefix, e.g. Mrs.
			entry.withValue(Data.DATA6, ""); // suffix, e.g. PhD
			builder.addEntityBuilder(entry);
			mRemoved = false;
			mModified = false;
			touched = true;
		}
		else
		{
			// insert or update
			ContentProviderOperation.Builder entry;
			// An id of -1 means the row is not yet in the provider, so an insert builder is
			// requested. An id of -2 is refused with IOException, and any other id is updated in
			// place.
			if (mRowId == -1)
			{
				entry = builder.getEntityBuilder(MARKER_STRUCTUREDNAME);
			}
			else if (mRowId == -2)
			{
                throw new IOException("can not update new entry");
			}
			else
			{
				entry = builder.getEntityBuilder(mRowId, MARKER_STRUCTUREDNAME);
			}

			// insert user data
			entry.withValue(Data.MIMETYPE, MIMETYPE);

			entry.withValue(Data.DATA2, mFirstName); // first name
			entry.withValue(Data.DATA3, mLastName); // last name
			entry.withValue(Data.DATA5, mMiddleName); // middle name/initial name
			entry.withValue(Data.DATA4, mPrefix); // prefix, e.g. Mrs.
			entry.withValue(Data.DATA6, mSuffix); // suffix, e.g. PhD

			builder.addEntityBuilder(entry);
			mModified = false;
			touched = true;
		}
		return touched;
	}

	/**
	 * The cast is unchecked, so a non-SyncStructuredName argument throws ClassCastException. Null
	 * values from the source are copied as they are and written as nulls by commit.
	 */
	@Override
	public void copyFrom(SyncEntity entity)
	{
		// copy values from a sync entity, e.g. a card
		mFirstName = ((SyncStructuredName) entity).getFirstName();
		mLastName = ((SyncStructuredName) entity).getLastName();
		mMiddleName = ((SyncStructuredName) entity).getMiddleName();
		mSuffix = ((SyncStructuredName) entity).getSuffix();
		mPrefix = ((SyncStructuredName) entity).getPrefix();
		mModified = true;
	}

	public String getFirstName()
	{
		return mFirstName;
	}

	public String getLastName()
	{
		return mLastName;
	}

	public String getMiddleName()
	{
		return mMiddleName;
	}

	public String getSuffix()
	{
		return mSuffix;
	}

	public String getPrefix()
	{
		return mPrefix;
	}

	@Override
	public String getSource()
	{
		return "org.dmfs.sync.entities.SyncStructuredName";
	}

	/**
	 * True only for a SyncStructuredName whose getSource() returns the same fixed string as
	 * getSource here.
	 */
	@Override
	public boolean sourceEquals(SyncEntity syncEntity) throws Exception
	{
		return isCompatible(syncEntity) && getSource().equals(syncEntity.getSource());
	}

	/**
	 * sourceEquals is checked first, so the casts below run only for SyncStructuredName instances.
	 * TextUtils.equals treats null and null as equal, but null and "" as different: a local null
	 * first name against a remote empty one is not in sync.
	 */
	@Override
	public boolean isInSync(SyncEntity syncEntity) throws Exception
	{
		return sourceEquals(syncEntity)
				&& TextUtils.equals(mFirstName, ((SyncStructuredName) syncEntity).getFirstName())
				&& TextUtils.equals(mLastName, ((SyncStructuredName) syncEntity).getLastName())
				&& TextUtils.equals(mMiddleName, ((SyncStructuredName) syncEntity).getMiddleName())
				&& TextUtils.equals(mSuffix, ((SyncStructuredName) syncEntity).getSuffix())
				&& TextUtils.equals(mPrefix, ((SyncStructuredName) syncEntity).getPrefix());
	}
}
