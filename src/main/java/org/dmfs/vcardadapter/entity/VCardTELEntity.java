/*
 * Wraps one vCard TEL or X-MS-TEL property as a SyncPhone with a number, a type and a custom type,
 * together with any X-ABLABEL that shares its group. Values come either from a parsed card entry,
 * through the first constructor and setLabel, or from another SyncPhone through copyFrom, which
 * marks the entity modified. commit writes pending changes back into a VCard by replacing the TEL
 * entry and creating, updating or removing the paired label. getSource keys the entity by its
 * number so sync code can pair it with a counterpart, and isInSync also requires the same type and
 * custom type.
 */
package org.dmfs.vcardadapter.entity;

import android.text.TextUtils;

import java.io.IOException;
import java.util.Set;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.exceptions.UnknownEncodingException;
import org.dmfs.mimedir.vcard.TEL;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncPhone;
import org.dmfs.utils.InvalidEncodingException;

/**
 * vCard TEL entity
 *
 */
public class VCardTELEntity extends VCardEntity implements SyncPhone
{
	private static final String TAG = "org.dmfs.vcardadapter.entity.VCardTELEntity";
	public final static String VCARD_PROPERTY = "TEL";
	public final static String VCARD_PROPERTY_MS = "X-MS-TEL";

	/**
	 * The source TEL entry or null if none has been committed
	 */
	private TextEntity mSourceEntry = null;
	/**
	 * The ITEM1.X-ABLABEL corresponding to this TEL
	 */
	private TextEntity mLabelEntity = null;

	/**
	 * Create a VCardTELEntity based on a vCard entity
	 * 
	 * @param entry
	 * @throws Exception
	 */
	public VCardTELEntity(MimeDirEntity entry) throws Exception
	{
		// Both property names are accepted on load, but commit always writes the new entry as TEL.
		if (!VCARD_PROPERTY.equals(entry.getPropertyName()) && !VCARD_PROPERTY_MS.equals(entry.getPropertyName()))
			throw new IOException("can not load contact");
		TextEntity nEntry = (TextEntity) entry;
		mPhone = nEntry.getData();
		mType = nEntry.getType();
		// type 0 means a custom type
		if (mType == 0)
		{
			// A type of 0 leaves the meaning to the raw TYPE parameter set, which is mapped to a
			// custom label string.
			mCustomType = TEL.mapParamsToCustom((Set) nEntry.getParams("TYPE"));
			org.dmfs.logging.Logger.v(TAG, "get custom type " + mCustomType);
		}
		mSourceEntry = (TextEntity) entry;
	}

	/**
	 * Create a new VCardTELEntity from a generic SyncEntity
	 * 
	 * @param syncEntity
	 * @throws Exception
	 */
	public VCardTELEntity(SyncEntity syncEntity) throws Exception
	{
		super(syncEntity);
	}

	@Override
	protected boolean isCompatible(SyncEntity syncEntity)
	{
		return SyncPhone.class.isInstance(syncEntity);
	}

	/**
	 * Set the X-ABLABEL entity on this TEL object
	 */
	@Override
	public void setLabel(TextEntity labelEntity) throws UnknownEncodingException, InvalidEncodingException
	{
		String label = labelEntity.getData();
		// A label that maps to a known type overrides the type read from the TEL entry. Only an
		// unmapped label, giving type 0, yields a custom type.
		mType = TEL.mapLabelToType(label);
		if (mType == 0)
		{
			mCustomType = TEL.getCustomLabel(label);
			org.dmfs.logging.Logger.v(TAG, "get custom type from label " + mCustomType);
		}
		// Kept so commit can reuse its group name, update its text or remove it along with the
		// TEL.
		mLabelEntity = labelEntity;
	}

	@Override
	public boolean commit(VCard card) throws Exception
	{
		// Returns false when nothing is pending, so the caller can skip unchanged entries.
		if (!mModified && !mRemoved)
			return false;

		if (mRemoved)
		{
			// Removal drops both the TEL and its paired label and clears the flags, so a second
			// commit returns false.
			card.removeEntity(mSourceEntry);
			if (mLabelEntity != null)
			{
				card.removeEntity(mLabelEntity);
			}
			mRemoved = false;
			mModified = false;
			mSourceEntry = null;
			return true;
		}

		if (mModified)
		{
			// An existing entry is removed rather than edited. A null number leaves the card with
			// no TEL for this entity.
			if (mSourceEntry != null)
			{
				card.removeEntity(mSourceEntry);
			}
			if (mPhone != null)
			{

				// A non-null label means the type needs an X-ABLABEL, which must sit in the same
				// group as the TEL to stay paired with it.
				String label = TEL.getLabelFromType(mType, mCustomType);

				String group = "";
				if (mLabelEntity != null && label != null)
					group = mLabelEntity.getGroupName();
				// Without a label entity, the group is built from the digits of the number: "+49
				// (30) 123-45" gives "itemtel493012345". With no label at all, the group stays
				// empty.
				if (mLabelEntity == null && label != null)
					group = "itemtel" + mPhone.replaceAll("[^\\d]+", "");

				mSourceEntry = (TextEntity) VCard.createEntity(group, VCARD_PROPERTY, mPhone);
				// A custom type (0) is written as a fallback standard type derived from the custom
				// label, while the label entry carries the custom text.
				mSourceEntry.setType(mType != 0 ? mType : TEL.mapFallbackType(mCustomType));
				card.addEntity(mSourceEntry);

				if (label != null)
				{
					org.dmfs.logging.Logger.v(TAG, "Committing label " + label);
					if (mLabelEntity != null)
					{
						mLabelEntity.setData(label);
					}
					else
					{
						mLabelEntity = (TextEntity) VCard.createEntity(group, "X-ABLABEL", label);
						card.addEntity(mLabelEntity);
					}
				}
				else
				{
					// The type no longer needs a label, so a previously paired X-ABLABEL is
					// dropped.
					if (mLabelEntity != null)
					{
						card.removeEntity(mLabelEntity);
						mLabelEntity = null;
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
		// Only the values are copied here; the card entries are rewritten on the next commit.
		this.mPhone = ((SyncPhone) object).getNumber();
		this.mType = ((SyncPhone) object).getType();
		this.mCustomType = ((SyncPhone) object).getCustomType();
		this.mModified = true;
	}

	@Override
	public String getSource()
	{
		// The number alone identifies the phone, so a change of type is caught by isInSync, not by
		// source matching.
		return "org.dmfs.sync.entities.contacts.SyncPhone:" + mPhone;
	}

	@Override
	public boolean sourceEquals(SyncEntity object) throws Exception
	{
		return isCompatible(object) && getSource().equals(object.getSource());
	}

	@Override
	public boolean isInSync(SyncEntity with) throws Exception
	{
		// The cast runs only after sourceEquals has confirmed a SyncPhone. TextUtils.equals treats
		// two null custom types as equal.
		return sourceEquals(with) && mType == ((SyncPhone) with).getType() && TextUtils.equals(mCustomType, ((SyncPhone) with).getCustomType());
	}

	/** cached phone number */
	private String mPhone;
	/** cached type */
	private int mType;
	/** cached custom type */
	private String mCustomType;

	@Override
	public String getNumber()
	{
		return mPhone;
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
