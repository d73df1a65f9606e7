/*
 * Wraps one vCard URL property as a SyncUrl with an address, a type and a custom type, together
 * with an optional X-ABLABEL that shares its group. The first constructor reads the address and
 * type from a parsed entry, and setLabel then refines the type from the label text. copyFrom takes
 * all three values from another SyncUrl and marks the entity modified. commit writes pending edits
 * into a VCard by replacing the URL entry and creating, updating or removing the label entry,
 * while getSource and isInSync let sync code match and compare entities.
 */
package org.dmfs.vcardadapter.entity;

import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.exceptions.UnknownEncodingException;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.URL;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncUrl;
import org.dmfs.utils.InvalidEncodingException;

/**
 * vCard URL entity
 * 
 * 
 */
public class VCardURLEntity extends VCardEntity implements SyncUrl
{
	private static final String TAG = "org.dmfs.vcardadapter.entity.VCardURLEntity";
	public final static String VCARD_PROPERTY = "URL";

	/**
	 * The source URL entry or null if none has been committed
	 */
	private TextEntity mSourceEntry = null;

	/**
	 * The ITEMx.X-ABLABEL corresponding to this URL
	 */
	private TextEntity mCustomLabel = null;

	public VCardURLEntity(MimeDirEntity entry) throws Exception
	{
		super();

		if (!VCARD_PROPERTY.equals(entry.getPropertyName()))
			throw new IOException("can not load url");
		TextEntity nEntry = (TextEntity) entry;
		mUrl = nEntry.getData();
		mType = nEntry.getType();
		mSourceEntry = (TextEntity) entry;
	}

	public VCardURLEntity(SyncEntity syncEntity) throws Exception
	{
		super(syncEntity);
	}

	@Override
	public void setLabel(TextEntity labelEntity) throws UnknownEncodingException, InvalidEncodingException
	{
		String label = labelEntity.getData();
		// A label that maps to a known type replaces the type from the URL entry. An unknown label
		// gives type 0, and its text becomes the custom type.
		mType = URL.mapLabelToType(label);
		// type 0 means a custom type
		if (mType == 0)
		{
			mCustomType = URL.getCustomLabel(label);
			org.dmfs.logging.Logger.v(TAG, "get custom type from label " + mCustomType);
		}
		// Stored so commit can reuse its group and keep the label paired with the URL.
		mCustomLabel = labelEntity;
	}

	@Override
	protected boolean isCompatible(SyncEntity syncEntity)
	{
		return SyncUrl.class.isInstance(syncEntity);
	}

	@Override
	public boolean commit(VCard card) throws Exception
	{
		// Returns false when no change is pending, so nothing in the card is touched.
		if (!mModified && !mRemoved)
			return false;

		if (mRemoved)
		{
			// Removal clears both entries and the flags, so the next commit does nothing.
			card.removeEntity(mSourceEntry);
			if (mCustomLabel != null)
			{
				card.removeEntity(mCustomLabel);
			}
			mRemoved = false;
			mModified = false;
			mSourceEntry = null;
			return true;
		}

		if (mModified)
		{
			if (mSourceEntry != null)
			{
				// The old entry is removed rather than edited. A null address leaves no URL entry
				// for this entity.
				card.removeEntity(mSourceEntry);
			}
			if (mUrl != null)
			{
				// A non-null label means the type is expressed through an X-ABLABEL that must
				// share the URL's group.
				String label = URL.getLabelFromType(mType, mCustomType);

				String group = "";
				if (mCustomLabel != null && label != null)
					group = mCustomLabel.getGroupName();
				// A new group keeps only the letters and digits of the address: "a.b/c-1" becomes
				// "itemurlabc1". Without a label, the group stays empty.
				if (mCustomLabel == null && label != null)
					group = "itemurl" + mUrl.replaceAll("[^a-zA-Z0-9]+", "");

				mSourceEntry = (TextEntity) VCard.createEntity(group, VCARD_PROPERTY, mUrl);
				mSourceEntry.setType(mType);
				card.addEntity(mSourceEntry);
				if (label != null)
				{
					org.dmfs.logging.Logger.v(TAG, "Committing label " + label);
					if (mCustomLabel != null)
					{
						// An existing label entity keeps its group and only gets new text.
						mCustomLabel.setData(label);
					}
					else
					{
						mCustomLabel = (TextEntity) VCard.createEntity(group, "X-ABLABEL", label);
						card.addEntity(mCustomLabel);
					}
				}
				else
				{
					// A type that no longer needs a label drops the previously paired X-ABLABEL.
					if (mCustomLabel != null)
					{
						card.removeEntity(mCustomLabel);
						mCustomLabel = null;
					}
				}
			}
		}
		mModified = false;

		return true;
	}

	@Override
	public void copyFrom(SyncEntity object) throws Exception
	{
		// Only values are copied; the card is rewritten on the next commit.
		this.mUrl = ((SyncUrl) object).getUrl();
		this.mType = ((SyncUrl) object).getType();
		this.mCustomType = ((SyncUrl) object).getCustomType();
		this.mModified = true;
	}

	@Override
	public String getSource()
	{
		// The address forms the matching key, so a change of type alone does not affect source
		// matching.
		return "org.dmfs.sync.entities.contacts.SyncUrl" + mUrl;
	}

	@Override
	public boolean sourceEquals(SyncEntity object) throws Exception
	{
		return isCompatible(object) && getSource().equals(object.getSource());
	}

	@Override
	public boolean isInSync(SyncEntity with) throws Exception
	{
		// A matching address plus equal type and custom type means no update is needed.
		// TextUtils.equals counts two nulls as equal.
		return sourceEquals(with) && mType == ((SyncUrl) with).getType() && TextUtils.equals(mCustomType, ((SyncUrl) with).getCustomType());
	}

	/** cached URL content */
	private String mUrl;
	/** cached URL type */
	private int mType;
	/** cached URL custom type */
	private String mCustomType;

	@Override
	public String getUrl()
	{
		return mUrl;
	}

	@Override
	public int getType()
	{
		return mType;
	}

	@Override
	public String getCustomType()
	{
		return mCustomType;
	}

}
