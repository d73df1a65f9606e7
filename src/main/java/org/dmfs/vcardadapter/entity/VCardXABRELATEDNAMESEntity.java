/*
 * Wraps one vCard X-ABRELATEDNAMES property as a SyncRelation with a related name, a type and a
 * custom type, together with an optional paired X-ABLABEL. Values come from a parsed card entry
 * through the first constructor and setLabel, or from another SyncRelation through copyFrom, which
 * flags the entity modified. commit writes pending changes back into a VCard under a shared group,
 * but only while SyncAdapter.SYNC_RELATIONS is true. getSource keys the entity by the name, and
 * isInSync also compares type and custom type.
 */
package org.dmfs.vcardadapter.entity;

import android.text.TextUtils;

import java.io.IOException;
import java.util.Set;

import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.exceptions.UnknownEncodingException;
import org.dmfs.mimedir.vcard.Relations;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncRelation;
import org.dmfs.utils.InvalidEncodingException;

/**
 * vCard X-ABRELATEDNAMES entity
 * 
 * 
 */
public class VCardXABRELATEDNAMESEntity extends VCardEntity implements SyncRelation
{
	private static final String TAG = "org.dmfs.vcardadapter.entity.VCardXABRELATEDNAMESEntity";
	public final static String VCARD_PROPERTY = "X-ABRELATEDNAMES";

	/**
	 * The source X-ABRELATEDNAMES entry or null if none has been committed
	 */
	private TextEntity mSourceEntry = null;

	/**
	 * The ITEM1.X-ABLABEL corresponding to this X-ABRELATEDNAMES
	 */
	private TextEntity mLabelEntity = null;

	/**
	 * Create a VCardXABRELATEDNAMESEntity based on a vCard entity
	 * 
	 * @param entry
	 * @throws Exception
	 */
	public VCardXABRELATEDNAMESEntity(MimeDirEntity entry) throws Exception
	{
		// Only X-ABRELATEDNAMES entries are accepted; any other property raises an IOException.
		if (!VCARD_PROPERTY.equals(entry.getPropertyName()))
			throw new IOException("can not load contact");
		TextEntity nEntry = (TextEntity) entry;
		mRelatedName = nEntry.getData();
		mType = nEntry.getType();
		// type 0 means a custom type
		if (mType == 0)
		{
			// Type 0 is resolved from the raw TYPE parameter set into a custom label string.
			mCustomType = Relations.mapParamsToCustom((Set) nEntry.getParams("TYPE"));
			org.dmfs.logging.Logger.v(TAG, "get custom type " + mCustomType);
		}
		mSourceEntry = (TextEntity) entry;
		org.dmfs.logging.Logger.v(TAG, "Create VCardentity Relation from entry " + mRelatedName + " type " + mType);
	}

	/**
	 * Create a new VCardXABRELATEDNAMESEntity from a generic SyncEntity
	 * 
	 * @param syncEntity
	 * @throws Exception
	 */
	public VCardXABRELATEDNAMESEntity(SyncEntity syncEntity) throws Exception
	{
		super(syncEntity);
	}

	@Override
	protected boolean isCompatible(SyncEntity syncEntity)
	{
		return SyncRelation.class.isInstance(syncEntity);
	}

	/**
	 * Set the X-ABLABEL entity on this X-ABRELATEDNAMES object
	 */
	@Override
	public void setLabel(TextEntity labelEntity) throws UnknownEncodingException, InvalidEncodingException
	{
		String label = labelEntity.getData();
		// A known label replaces the type read from the entry. An unknown label yields type 0 and
		// keeps its text as the custom type.
		mType = Relations.mapLabelToType(label);
		if (mType == 0)
		{
			mCustomType = Relations.getCustomLabel(label);
			org.dmfs.logging.Logger.v(TAG, "get custom type from label " + mCustomType);
		}
		// Held so commit can reuse its group, update its text or remove it together with the
		// relation.
		mLabelEntity = labelEntity;
	}

	@Override
	public boolean commit(VCard card) throws Exception
	{
		// With SYNC_RELATIONS false, nothing is written and false is returned even when edits are
		// pending, so the modified and removed flags stay set.
		if (!SyncAdapter.SYNC_RELATIONS || (!mModified && !mRemoved))
			return false;

		if (mRemoved)
		{
			// Deletion removes the relation and its label and clears the flags, so a repeated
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
			// The old entry is replaced, not edited. A null name leaves no relation entry in the
			// card.
			if (mSourceEntry != null)
			{
				card.removeEntity(mSourceEntry);
			}
			if (mRelatedName != null)
			{

				// A non-null label means the type needs an X-ABLABEL in the same group as the
				// relation.
				String label = Relations.getLabelFromType(mType, mCustomType);

				String group = "";
				if (mLabelEntity != null && label != null)
					group = mLabelEntity.getGroupName();
				// A new group is built from the letters and digits of the name: "A. B-C" gives
				// "itemrelABC". With no label, the group stays empty.
				if (mLabelEntity == null && label != null)
					group = "itemrel" + mRelatedName.replaceAll("[^a-zA-Z\\d]+", "");

				mSourceEntry = (TextEntity) VCard.createEntity(group, VCARD_PROPERTY, mRelatedName);
				// A custom type (0) is written as a fallback standard type derived from the custom
				// label, while the label entry holds the custom text.
				mSourceEntry.setType(mType != 0 ? mType : Relations.mapFallbackType(mCustomType));
				card.addEntity(mSourceEntry);

				if (label != null)
				{
					org.dmfs.logging.Logger.v(TAG, "Committing label " + label);
					if (mLabelEntity != null)
					{
						// An existing label entity keeps its group and only receives the new text.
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
					// When the type no longer needs a label, any paired X-ABLABEL is removed from
					// the card.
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
		// Only values are copied; the card is updated on the next commit.
		this.mRelatedName = ((SyncRelation) object).getName();
		this.mType = ((SyncRelation) object).getType();
		this.mCustomType = ((SyncRelation) object).getCustomType();
		this.mModified = true;
	}

	@Override
	public String getSource()
	{
		// The name alone is the matching key; differences in type are checked by isInSync.
		return "org.dmfs.sync.entities.contacts.SyncRelatedName:" + mRelatedName;
	}

	@Override
	public boolean sourceEquals(SyncEntity object) throws Exception
	{
		return isCompatible(object) && getSource().equals(object.getSource());
	}

	@Override
	public boolean isInSync(SyncEntity with) throws Exception
	{
		// The cast is reached only after sourceEquals has confirmed a SyncRelation, and two null
		// custom types compare equal.
		return sourceEquals(with) && mType == ((SyncRelation) with).getType() && TextUtils.equals(mCustomType, ((SyncRelation) with).getCustomType());
	}

	/** cached relation */
	private String mRelatedName;
	/** cached type */
	private int mType;
	/** cached custom type */
	private String mCustomType;

	@Override
	public String getName()
	{
		return mRelatedName;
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
