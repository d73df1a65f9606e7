/*
 * Wraps one postal-address data row with seven address parts, a type and a custom label. It is
 * loaded from a cursor or copied from a SyncAddress, and writeTo queues an insert, update or
 * delete through ContactEditor. The sync type joins all seven parts, so isSameKind matches only
 * addresses whose parts all match. isSameValue then compares just the type and the label. The
 * neighborhood column is exposed as the extended address, and the city column as the locality.
 */
package org.dmfs.contacts.entity;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.contacts.ContactEditor;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncAddress;
import org.dmfs.utils.StringUtils;

/**
 * A contact's postal address row, read from and written to the contacts provider and matched
 * against a SyncAddress.
 */
public class PostalAddressEntity extends DataEntity implements SyncAddress
{
	private final static String TAG = "org.dmfs.contacts.entity.PostalAddressEntity";
	public final static String MIMETYPE = "vnd.android.cursor.item/postal-address_v2";
	private String mPoBox;
	private String mExtAddr;
	private String mStreet;
	private String mCity;
	private String mRegion;
	private String mZip;
	private String mCountry;
	private int mType;
	private String mCustomType;


	public PostalAddressEntity(Cursor cursor) throws Exception
	{
		if (!MIMETYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(Data.MIMETYPE))))
		{
			throw new IOException("can not load contact");
		}
		
		id = cursor.getLong(cursor.getColumnIndex(Data._ID));
		mPoBox = cursor.getString(cursor.getColumnIndex(StructuredPostal.POBOX));
		// The NEIGHBORHOOD column is read into the extended-address field and is written back to
		// the same column.
		mExtAddr = cursor.getString(cursor.getColumnIndex(StructuredPostal.NEIGHBORHOOD));
		mStreet = cursor.getString(cursor.getColumnIndex(StructuredPostal.STREET));
		mCity = cursor.getString(cursor.getColumnIndex(StructuredPostal.CITY));
		mRegion = cursor.getString(cursor.getColumnIndex(StructuredPostal.REGION));
		mZip = cursor.getString(cursor.getColumnIndex(StructuredPostal.POSTCODE));
		mCountry = cursor.getString(cursor.getColumnIndex(StructuredPostal.COUNTRY));
		mType = cursor.getInt(cursor.getColumnIndex(StructuredPostal.TYPE));
		// Phone.TYPE_CUSTOM and StructuredPostal.TYPE_CUSTOM share the common custom type value,
		// so this detects custom postal types. The label is read only in that case.
		if (mType == Phone.TYPE_CUSTOM)
		{
			mCustomType = cursor.getString(cursor.getColumnIndex(StructuredPostal.LABEL));
		}
		else
		{
			mCustomType = null;
		}
	}


	public PostalAddressEntity(SyncEntity e) throws Exception
	{
		super(e);
	}


	@Override
	protected boolean accepts(SyncEntity entity)
	{
		return SyncAddress.class.isInstance(entity);
	}


	@Override
	public boolean writeTo(ContactEditor editor) throws IOException
	{
		// Returns false without queuing anything when neither flag is set.
		if (!modified && !deleted)
		{
			return false;
		}

		if (deleted)
		{
			// A delete takes precedence over a pending modification, and both flags are cleared.
			editor.deleteDataRow(id);
			deleted = false;
			modified = false;
		}
		else
		{
			ContentProviderOperation.Builder entityBuilder;
			// -1 marks a new row, -2 a new row that can't be updated
			if (id == -1L)
			{
				entityBuilder = editor.newDataInsert();
			}
			else if (id == -2L)
			{
				// The id -2 can be neither inserted nor updated, so writing it fails.
				throw new IOException("can not update new entry");
			}
			else
			{
				entityBuilder = editor.newDataUpdate(id);
			}
			// Every column is written, nulls included, so an update replaces all stored parts with
			// the entity's current values.
			entityBuilder.withValue(Data.MIMETYPE, MIMETYPE);
			entityBuilder.withValue(StructuredPostal.POBOX, mPoBox);
			entityBuilder.withValue(StructuredPostal.NEIGHBORHOOD, mExtAddr);
			entityBuilder.withValue(StructuredPostal.STREET, mStreet);
			entityBuilder.withValue(StructuredPostal.CITY, mCity);
			entityBuilder.withValue(StructuredPostal.REGION, mRegion);
			entityBuilder.withValue(StructuredPostal.POSTCODE, mZip);
			entityBuilder.withValue(StructuredPostal.COUNTRY, mCountry);
			entityBuilder.withValue(StructuredPostal.TYPE, mType);
			// The label is written even for non-custom types, in which case a loaded row carries
			// null here.
			entityBuilder.withValue(StructuredPostal.LABEL, mCustomType);

			editor.registerBuilder(entityBuilder);
			modified = false;
		}
		return true;
	}


	/**
	 * The entity is cast without a check and must be a SyncAddress. The row is marked modified even
	 * when the values are unchanged.
	 */
	@Override
	public void copyFrom(SyncEntity entity)
	{
		mPoBox = ((SyncAddress) entity).getPoBox();
		mExtAddr = ((SyncAddress) entity).getExtendedAddress();
		mStreet = ((SyncAddress) entity).getStreet();
		mCity = ((SyncAddress) entity).getLocality();
		mRegion = ((SyncAddress) entity).getRegion();
		mZip = ((SyncAddress) entity).getPostalCode();
		mCountry = ((SyncAddress) entity).getCountry();
		mType = ((SyncAddress) entity).getType();
		mCustomType = ((SyncAddress) entity).getCustomLabel();
		modified = true;
	}


	@Override
	public String getSyncType()
	{
		// The address parts are joined with ":" after a fixed prefix, so a change to any one part
		// produces a different kind. The type and the label are left out of the join.
		return StringUtils.joinWithDelimiter(":", new String[] { "org.dmfs.sync.entities.contacts.SyncPostal", mPoBox, mExtAddr, mStreet, mCity, mRegion, mZip, mCountry });
	}


	@Override
	public boolean isSameKind(SyncEntity entity)
	{
		return accepts(entity) && getSyncType().equals(entity.getSyncType());
	}


	@Override
	public boolean isSameValue(SyncEntity entity)
	{
		// Every address part already matched through isSameKind, so only the type and the custom
		// label are compared here.
		return isSameKind(entity) && mType == ((SyncAddress) entity).getType()
			&& TextUtils.equals(mCustomType, ((SyncAddress) entity).getCustomLabel());
	}


	@Override
	public String getPoBox()
	{
		return mPoBox;
	}


	@Override
	public String getExtendedAddress()
	{
		return mExtAddr;
	}


	@Override
	public String getStreet()
	{
		return mStreet;
	}


	@Override
	public String getLocality()
	{
		return mCity;
	}


	@Override
	public String getRegion()
	{
		return mRegion;
	}


	@Override
	public String getPostalCode()
	{
		return mZip;
	}


	@Override
	public String getCountry()
	{
		return mCountry;
	}


	@Override
	public int getType()
	{
		return mType;
	}


	@Override
	public String getCustomLabel()
	{
		return mCustomType;
	}

}
