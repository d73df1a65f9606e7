package org.dmfs.vcardadapter;

import android.text.TextUtils;
import android.text.format.Time;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

import org.apache.http.conn.ConnectTimeoutException;
import org.dmfs.carddav.Config;
import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.dav.CardDav;
import org.dmfs.dav.exception.DavAuthException;
import org.dmfs.logging.Logger;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.exceptions.InvalidEntityException;
import org.dmfs.mimedir.exceptions.UnknownEncodingException;
import org.dmfs.mimedir.vcard.StructuredTextEntity;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.TextListEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.EntityException;
import org.dmfs.sync.SyncSource;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncAnniversary;
import org.dmfs.sync.entities.contacts.SyncBirthday;
import org.dmfs.sync.entities.contacts.SyncContact;
import org.dmfs.sync.entities.contacts.SyncDisplayName;
import org.dmfs.sync.entities.contacts.SyncEmail;
import org.dmfs.sync.entities.contacts.SyncGroup;
import org.dmfs.sync.entities.contacts.SyncIM;
import org.dmfs.sync.entities.contacts.SyncMember;
import org.dmfs.sync.entities.contacts.SyncNickname;
import org.dmfs.sync.entities.contacts.SyncNote;
import org.dmfs.sync.entities.contacts.SyncOrganization;
import org.dmfs.sync.entities.contacts.SyncPhone;
import org.dmfs.sync.entities.contacts.SyncPhoneticFirstName;
import org.dmfs.sync.entities.contacts.SyncPhoneticLastName;
import org.dmfs.sync.entities.contacts.SyncPhoneticMiddleName;
import org.dmfs.sync.entities.contacts.SyncPhoto;
import org.dmfs.sync.entities.contacts.SyncPostal;
import org.dmfs.sync.entities.contacts.SyncRelation;
import org.dmfs.sync.entities.contacts.SyncRole;
import org.dmfs.sync.entities.contacts.SyncStructuredName;
import org.dmfs.sync.entities.contacts.SyncTitle;
import org.dmfs.sync.entities.contacts.SyncUrl;
import org.dmfs.utils.InvalidEncodingException;
import org.dmfs.utils.StringUtils;
import org.dmfs.vcardadapter.entity.VCardADREntity;
import org.dmfs.vcardadapter.entity.VCardANNIVERSARYEntity;
import org.dmfs.vcardadapter.entity.VCardBDAYEntity;
import org.dmfs.vcardadapter.entity.VCardCATEGORIESEntity;
import org.dmfs.vcardadapter.entity.VCardEMAILEntity;
import org.dmfs.vcardadapter.entity.VCardEntity;
import org.dmfs.vcardadapter.entity.VCardFNEntity;
import org.dmfs.vcardadapter.entity.VCardIMEntity;
import org.dmfs.vcardadapter.entity.VCardMemberEntity;
import org.dmfs.vcardadapter.entity.VCardNEntity;
import org.dmfs.vcardadapter.entity.VCardNICKNAMEEntity;
import org.dmfs.vcardadapter.entity.VCardNOTEEntity;
import org.dmfs.vcardadapter.entity.VCardORGEntity;
import org.dmfs.vcardadapter.entity.VCardPHONETICFIRSTNAMEEntity;
import org.dmfs.vcardadapter.entity.VCardPHONETICLASTNAMEEntity;
import org.dmfs.vcardadapter.entity.VCardPHONETICMIDDLENAMEEntity;
import org.dmfs.vcardadapter.entity.VCardPHOTOEntity;
import org.dmfs.vcardadapter.entity.VCardROLEEntity;
import org.dmfs.vcardadapter.entity.VCardTELEntity;
import org.dmfs.vcardadapter.entity.VCardTITLEEntity;
import org.dmfs.vcardadapter.entity.VCardURLEntity;
import org.dmfs.vcardadapter.entity.VCardXABRELATEDNAMESEntity;

public class VCardAdapter implements SyncContact, SyncSource
{
	private final static String TAG = "org.dmfs.vcardadapter.VCardAdapter";
	private final static String VCARD_EXT = ".vcf";

	private final static int SOURCE_FEATURES = 5;
	private final static int ENTITY_FEATURES = 1;

	private final static Map<Class<? extends SyncEntity>, Class<? extends VCardEntity>> sSyncClassMap =
		new HashMap<Class<? extends SyncEntity>, Class<? extends VCardEntity>>();
	private final static Map<String, Set<Class<? extends VCardEntity>>> sPropertyMap = new HashMap<String, Set<Class<? extends VCardEntity>>>();
	private static boolean ENTITIES_LOADED = false;

	/**
	 * Registration runs before VCard.register(). If Config.CONFIG_DONE is still false at class
	 * load, nothing is registered here and ENTITIES_LOADED stays false, so the constructors retry.
	 */
	static
	{
		registerEntities();
		VCard.register();
	}

	private final CardDav mCardDav;

	private VCard mSourceVCard;
	private String mSource;
	private String mEtag;

	private Map<String, TextEntity> mGroupLabels;
	private Map<String, VCardEntity> mGroupElements;

	private String mUID;

	/**
	 * group flag and type.
	 */
	private boolean mIsGroup;
	private String mGroupType;

	/**
	 * The sync status.
	 */
	private int mStatus = 5;

	private Set<VCardEntity> mEntities;

	/**
	 * IM entries as returned by source.
	 */

	private Map<String, Set<VCardEntity>> mAliases;

	/**
	 * The source contact.
	 */
	private SyncContact mSourceSyncEntity = null;

	private boolean mRemoved = false;
	private boolean mModified = false;

	public VCardAdapter(CardDav cardDav, String source, String etag, int status)
	{
		mIsGroup = false;
		mGroupType = null;

		mSourceVCard = null;
		if (!ENTITIES_LOADED)
		{
			registerEntities();
		}
		mSource = source;
		mEtag = etag;
		mCardDav = cardDav;

		mStatus = status;
	}

	public VCardAdapter(SyncEntity syncEntity, CardDav cardDav) throws Exception
	{
		mIsGroup = false;
		mGroupType = null;

		// This check has to come first, because the constructor casts syncEntity to SyncContact
		// further down.
		if (!isCompatible(syncEntity))
		{
			throw new IOException("incompatible syncClass");
		}
		if (!ENTITIES_LOADED)
		{
			registerEntities();
		}
		mSource = ((SyncContact) syncEntity).getSource();
		mCardDav = cardDav;
		// The status must be set before copyFrom(). copyFrom() calls getEntities(), which
		// downloads only when the status is not 6, so a new contact never fetches anything from
		// the server.
		mStatus = 6;

		copyFrom(syncEntity);
	}

	/**
	 * Group names are upper-cased, so matching is case-insensitive. A later entity in the same
	 * group replaces the earlier one, so only the last one receives the label.
	 */
	private void putGroupMember(String group, VCardEntity entity)
	{
		if (!TextUtils.isEmpty(group))
		{
			if (mGroupElements == null)
			{
				mGroupElements = new HashMap<String, VCardEntity>();
			}
			mGroupElements.put(group.toUpperCase(), entity);
		}
	}

	private void putLabel(String group, TextEntity label)
	{
		if (!TextUtils.isEmpty(group))
		{
			if (mGroupLabels == null)
			{
				mGroupLabels = new HashMap<String, TextEntity>();
			}
			mGroupLabels.put(group.toUpperCase(), label);
		}
	}

	private Set<VCardEntity> getVCardEntities()
	{
		if (mEntities == null)
		{
			mEntities = new HashSet<VCardEntity>();
		}
		return mEntities;
	}

	protected boolean isCompatible(SyncEntity syncEntity)
	{
		return SyncContact.class.isInstance(syncEntity);
	}

	@Override
	public int getStatus()
	{
		return mStatus;
	}

	/**
	 * IM entities are collected by their source, so that removing one of them also removes every
	 * alias that shares the same source.
	 */
	private void addIm(VCardEntity entity) throws Exception
	{
		if (mAliases == null)
		{
			mAliases = new HashMap<String, Set<VCardEntity>>();
		}

		String source = entity.getSource();
		Set<VCardEntity> entityset = mAliases.get(source);
		if (entityset == null)
		{
			entityset = new HashSet<VCardEntity>();
			mAliases.put(source, entityset);
		}
		entityset.add(entity);
	}

	/**
	 * The first registered sync class that syncEntity is an instance of decides which entity is
	 * created. HashMap iteration order is unspecified. Failures are printed and the next class is
	 * tried; if nothing matches, the method returns null.
	 */
	@SuppressWarnings("unchecked")
	public SyncEntity createEntity(SyncEntity syncEntity)
	{
		VCardEntity newentity;

		for (Class<? extends SyncEntity> c : sSyncClassMap.keySet())
		{
			try
			{
				if (c.isInstance(syncEntity))
				{
					Class<? extends VCardEntity> entity = sSyncClassMap.get(c);
					Constructor<? extends VCardEntity> constr = entity.getConstructor(new Class[] { SyncEntity.class });

					newentity = (VCardEntity) constr.newInstance(new Object[] { syncEntity });
					getVCardEntities().add(newentity);
					if (newentity instanceof VCardIMEntity)
					{
						addIm(newentity);
					}
					mModified = true;
					return newentity;
				}
			}
			catch (SecurityException e)
			{
				e.printStackTrace();
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (NoSuchMethodException e)
			{
				e.printStackTrace();
			}
			catch (InstantiationException e)
			{
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
			catch (InvocationTargetException e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}

		return null;
	}

	/**
	 * Entities parsed from the server do not set mModified; only entities created from local data
	 * do.
	 */
	public SyncEntity createEntity(MimeDirEntity vcardEntry)
	{
		@SuppressWarnings("unchecked")
		VCardEntity newentity;

		String propName = vcardEntry.getPropertyName();

		// An X-ABLABEL is stored as a label for its group and can still become an entity if its
		// property is registered.
		if (vcardEntry instanceof TextEntity && TextUtils.equals(propName, "X-ABLABEL"))
		{
			putLabel(vcardEntry.getGroupName(), (TextEntity) vcardEntry);
		}

		Set<Class<? extends VCardEntity>> entities = sPropertyMap.get(propName);
		if (entities != null)
		{
			for (Class<? extends VCardEntity> c : entities)
			{
				try
				{
					Constructor<? extends VCardEntity> constr = c.getConstructor(new Class[] { MimeDirEntity.class });

					newentity = (VCardEntity) constr.newInstance(new Object[] { vcardEntry });
					getVCardEntities().add(newentity);
					if (newentity instanceof VCardIMEntity)
					{
						addIm(newentity);
					}
					putGroupMember(vcardEntry.getGroupName(), newentity);
					return newentity;
				}
				catch (SecurityException e)
				{
					e.printStackTrace();
				}
				catch (IllegalArgumentException e)
				{
					e.printStackTrace();
				}
				catch (NoSuchMethodException e)
				{
					e.printStackTrace();
				}
				catch (InstantiationException e)
				{
					e.printStackTrace();
				}
				catch (IllegalAccessException e)
				{
					e.printStackTrace();
				}
				catch (InvocationTargetException e)
				{
					e.printStackTrace();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	@Override
	public SyncEntity[] getEntities() throws Exception
	{
		// The vCard is downloaded at most once: only when none is loaded, the contact is not new
		// (status 6), and a source is known. After releaseUnusedResources() it is fetched again.
		if (mSourceVCard == null && mStatus != 6 && !TextUtils.isEmpty(mSource))
		{
			mSourceVCard = mCardDav.receiveVCard(mSource);

			if (mSourceVCard == null)
			{
				Logger.e(TAG, "no vCard data returned for: " + mSource);
				throw new EntityException("no vCard data returned for: " + mSource);
			}
			// An etag given to the constructor takes precedence over the one returned with the
			// data.
			if (TextUtils.isEmpty(mEtag))
			{
				mEtag = mSourceVCard.getEtag();
			}

			// A UID is added when missing, so a UID entity is always present by the time mUID is
			// read below.
			if (mSourceVCard.getFirstEntity("UID") == null)
			{
				Logger.w(TAG, "VCard has no uid! Adding one right now.");
				mSourceVCard.addEntity(VCard.createEntity("", "UID", UUID.randomUUID().toString()));
			}

			TextEntity abKind = (TextEntity) mSourceVCard.getFirstEntity("X-ADDRESSBOOKSERVER-KIND");
			TextEntity vcard4Kind = (TextEntity) mSourceVCard.getFirstEntity("KIND");
			// A vCard is treated as a group if either the X-ADDRESSBOOKSERVER-KIND or the KIND
			// property equals "group", ignoring case.
			mIsGroup = (abKind != null && "group".equalsIgnoreCase(abKind.getData())) || (vcard4Kind != null && "group".equalsIgnoreCase(vcard4Kind.getData()));

			if (mIsGroup)
			{
				mGroupType = "apple";
			}

			boolean isCompany = false;
			for (MimeDirEntity entity : mSourceVCard.getEntities("X-ABSHOWAS"))
			{
				isCompany |= "COMPANY".equalsIgnoreCase(((TextEntity) entity).getData());
			}

			// A contact counts as a company if X-ABSHOWAS is COMPANY, KIND is ORG, or it has an
			// ORG but no N (or an empty N). For companies FN is dropped, but only when
			// SYNC_ALL_ENTITIES is set.
			isCompany |= (vcard4Kind != null && "ORG".equalsIgnoreCase(vcard4Kind.getData()));

			// Check if entry contains ORG-field but not a N-field
			if (mSourceVCard.getEntities("ORG").size() > 0)
			{
				MimeDirEntity e = mSourceVCard.getFirstEntity("N");
				// entry is company if there is no name entry.
				isCompany |= (e == null || ((StructuredTextEntity) e).isEmpty());
			}

			// remove the "FN" property of company contacts
			if (isCompany && Config.SYNC_ALL_ENTITIES)
			{
				Logger.v(TAG, "is company contact");
				mSourceVCard.removeEntities("FN");
			}

			// A CATEGORIES property holding several comma-separated values is split into one
			// entity per value. Empty values are dropped, and an entity that is entirely empty is
			// removed. The loop runs over a copy because it removes entities from the vCard while
			// iterating.
			if (Config.SYNC_ALL_ENTITIES)
			{
				// remove empty content of categories entities
				for (MimeDirEntity categories : new HashSet<MimeDirEntity>(mSourceVCard.getEntities("CATEGORIES")))
				{
					TextListEntity[] cats = ((TextListEntity) categories).separate(",");

					// Check if there is zero category
					if (cats == null || cats.length == 0)
					{
						mSourceVCard.removeEntity(categories);
						continue;
					}

					// Check if category is empty string
					if (cats.length == 1)
					{
						String[] data = cats[0].getData(",");
						if (data.length == 0 || TextUtils.isEmpty(data[0]))
						{
							mSourceVCard.removeEntity(categories);
							continue;
						}
					}

					// Check if more than one category
					if (cats.length > 1)
					{
						mSourceVCard.removeEntity(categories);
						Logger.v(TAG, "removing " + categories.toString());
						for (TextListEntity cat : cats)
						{
							String[] data = cat.getData(",");
							if (data.length == 0 || TextUtils.isEmpty(data[0]))
							{
								Logger.v(TAG, "not adding empty category");
								continue;
							}
							mSourceVCard.addEntity(cat);
							Logger.v(TAG, "adding " + cat.toString());
						}
						continue;
					}
				}
			}

			try
			{
				TextEntity uid = (TextEntity) mSourceVCard.getFirstEntity("UID");
				mUID = uid.getData();
			}
			catch (Exception e)
			{ // an exception means there was no valid uid

			}
			// All properties are parsed before any labels are applied, since an X-ABLABEL can come
			// before or after the property it labels.
			for (MimeDirEntity entry : mSourceVCard.getEntities())
			{
				createEntity(entry);
			}
			// Labels are matched to entities by their upper-cased group name. A group with a label
			// but no entity is ignored.
			if (mGroupLabels != null && mGroupElements != null)
			{
				for (String group : mGroupLabels.keySet())
				{
					TextEntity label = mGroupLabels.get(group);
					VCardEntity element = mGroupElements.get(group);
					if (element != null)
					{
						element.setLabel(label);
					}
				}
			}
		}
		return getVCardEntities().toArray(new SyncEntity[0]);
	}

	/**
	 * Entities that do not belong to this adapter are ignored. Removing an IM entity also removes
	 * all entities in its alias set.
	 */
	public void removeEntity(SyncEntity entity) throws Exception
	{
		if (getVCardEntities().contains(entity))
		{
			((VCardEntity) entity).remove();
			mModified = true;

			// if im was removed, also remove all its aliases
			if (mAliases != null)
			{
				String source = entity.getSource();
				Set<VCardEntity> set = mAliases.get(source);
				if (set != null)
				{
					for (VCardEntity e : set)
					{
						e.remove();
					}
				}
			}
		}
	}

	public boolean commitUpdates() throws Exception
	{
		boolean result = true;

		// check if this entity is flagged to update a group or contact
		if (mIsGroup)
		{
			// For groups nothing is uploaded, because commitGroupUpdates() always returns false.
			result = commitGroupUpdates();
		}
		else
		{
			boolean mod = mRemoved;

			// The status is set to 4 after the delete, so a second commit does not send another
			// delete.
			if (mRemoved && mStatus != 4)
			{
				// contact to be updated is removed

				mCardDav.deleteResource(mSource);
				mRemoved = false;
				mModified = false;
				mStatus = 4;
			}
			else
			{
				// contact has been modified or is new
				if (mStatus != 4)
				{
					if (mSourceVCard == null)
					{
						mSourceVCard = new VCard((SyncAdapter.NO_SPLIT_TYPES ? 128 : 0) | 29);
					}
					// Each entity writes itself into mSourceVCard, and the results are OR-ed so
					// that any single change triggers an upload.
					for (SyncEntity s : getVCardEntities())
					{
						mod |= ((VCardEntity) s).commit(mSourceVCard);
					}

					// A status of 6 (set by the copying constructor) with no source means the
					// contact has never been uploaded, so it gets created instead of updated.
					if (mStatus == 6 && TextUtils.isEmpty(mSource))
					{
						fixVCardEntities(mSourceVCard);

						mSource = mCardDav.makeUrl(mUID + VCARD_EXT);
						// This allows three attempts: i becomes 2, 1, 0 and the loop stops once it
						// reaches 0. Network and SSL errors are thrown only on the last attempt. A
						// null or empty etag counts as a failed attempt and is retried.
						int i = 3;
						boolean success = false;
						// The UID is written again so that the UID in the vCard matches the
						// resource name "<uid>.vcf" built above.
						mSourceVCard.replaceEntities(VCard.createEntity("", "UID", mUID));
						do
						{
							--i;
							try
							{
								mEtag = mCardDav.createResource(mSource, mSourceVCard);
								Logger.v(TAG, "new etag:" + mEtag);
								if (mEtag != null && mEtag.length() > 0)
								{
									success = true;
								}
								else
								{
									success = false;
								}
							}
							catch (ConnectTimeoutException e)
							{
								if (i <= 0)
								{
									throw e;
								}
							}
							catch (UnknownHostException e)
							{
								if (i <= 0)
								{
									throw e;
								}
							}
							catch (SocketTimeoutException e)
							{
								if (i <= 0)
								{
									throw e;
								}
							}
							catch (SocketException e)
							{
								if (i <= 0)
								{
									throw e;
								}
							}
							catch (SSLProtocolException e)
							{
								if (i <= 0)
								{
									throw e;
								}
							}
							catch (SSLException e)
							{
								if (i <= 0)
								{
									throw e;
								}
							}
							catch (DavAuthException e)
							{
								// A read-only collection is not retried and fails at once.
								throw (Exception) new Exception("something went terribly wrong!").initCause(e);
							}
							catch (Exception e)
							{
								Logger.v(TAG, e.toString());
								if (i <= 0)
								{
									throw (Exception) new Exception("could not upload new resource").initCause(e);
								}
							}
						}
						while (i > 0 && !success);

						if (!success)
						{
							throw new Exception("could not upload new resource");
						}

						mStatus = 1;
						mod = true;
					}
					else if (mod)
					{
						fixVCardEntities(mSourceVCard);

						// The known etag is passed with the update, and the etag the server
						// returns replaces it.
						mEtag = mCardDav.updateResource(mSource, mEtag, mSourceVCard);
						mStatus = 1;
					}

					// This tells the originating side the new etag, so both sides agree on the
					// version. It only happens if this adapter was filled by copyFrom().
					if (mod && mSourceSyncEntity != null)
					{
						((SyncSource) mSourceSyncEntity).setRemoteEntityTag(getSource(), mEtag);
					}
				}

				mModified = false;
				result = mod;
			}
		}
		return result;
	}

	/**
	 * Handles all operations needed for the source after updating the group with the given SyncEntities. Nothing is done here.
	 * 
	 * @return always <code>false</code>.
	 * @throws Exception
	 */
	public boolean commitGroupUpdates() throws Exception
	{
		boolean mod = false;
		return mod;
	}

	/**
	 * This runs right before every upload. PRODID and REV are replaced each time, with REV set to
	 * the current UTC time. On an encoding or entity error the remaining steps are skipped, but
	 * the caller still uploads the vCard.
	 */
	private void fixVCardEntities(VCard vcard)
	{
		try
		{
			vcard.replaceEntities(VCard.createEntity("", "PRODID", "-//dmfs.org//mimedir.vcard//EN"));

			Time time = new Time(Time.TIMEZONE_UTC);
			time.setToNow();

			vcard.replaceEntities(VCard.createEntity("", "REV", time.format2445()));

			Collection<MimeDirEntity> categories = vcard.getEntities("CATEGORIES");

			// Several CATEGORIES entities are merged into one, which undoes the split performed in
			// getEntities().
			if (categories != null && categories.size() > 1)
			{
				vcard.replaceEntities(VCard.createEntity("", "CATEGORIES", categories));
			}

			// Sanitize vcard before writing it

			// add FN entry if necessary

			TextEntity first_fn = (TextEntity) vcard.getFirstEntity("FN");

			if (first_fn == null || TextUtils.isEmpty(first_fn.getData()))
			{
				Logger.w(TAG, "adding FN");

				String fn = null;

				// add data from first N if not empty

				List<MimeDirEntity> names = vcard.getEntities("N");
				if (names != null)
				{
					for (MimeDirEntity name : names)
					{
						if (((StructuredTextEntity) name).isEmpty())
						{
							continue;
						}
						// The components are joined with spaces in the order 3, 1, 2, 0, 4. For
						// example, components "F;G;A;P;S" produce "P G A F S".
						fn = StringUtils.orderedJoin(((StructuredTextEntity) name).getData(), " ", new int[] { 3, 1, 2, 0, 4 });
						break;
					}
				}

				// if still no fn try to get it from ORG

				List<MimeDirEntity> orgs = vcard.getEntities("ORG");
				if (TextUtils.isEmpty(fn) && orgs != null)
				{
					// Every ORG overwrites fn, so the first component of the last ORG is used.
					for (MimeDirEntity org : orgs)
					{
						fn = ((StructuredTextEntity) org).getData(0);
					}
					if (!TextUtils.isEmpty(fn))
					{
						vcard.replaceEntities(VCard.createEntity("", "X-ABSHOWAS", "COMPANY"));
					}
				}

				if (fn == null)
				{
					fn = "";
				}
				// FN is always written, as an empty string if neither N nor ORG supplied a value.
				vcard.replaceEntities(VCard.createEntity("", "FN", fn));

			}

			// add empty structured name if necessary

			if (vcard.getEntities("N").size() == 0)
			{
				Logger.w(TAG, "adding N");
				// This guarantees that the vCard has at least one N, even an empty one.
				vcard.addEntity(VCard.createEntity("", "N", new String[] { "" }));
			}
			else
			{
				// Once any non-empty N exists, X-ABSHOWAS is removed, so a contact with a name is
				// never shown as a company.
				for (MimeDirEntity sname : vcard.getEntities("N"))
				{
					if (((StructuredTextEntity) sname).isEmpty())
					{
						continue;
					}

					// remove X-ABSHOWAS if name is present

					vcard.removeEntities("X-ABSHOWAS");

					break;
				}
			}
		}
		catch (UnknownEncodingException e)
		{
			e.printStackTrace();
		}
		catch (InvalidEncodingException e)
		{
			e.printStackTrace();
		}
		catch (InvalidEntityException e)
		{
			e.printStackTrace();
		}
	}

	public void copyFrom(SyncEntity syncEntity) throws Exception
	{
		if (!isCompatible(syncEntity))
		{
			throw new Exception("incompatible entity");
		}

		// Existing entities are marked for removal before the source contact's entities are added.
		for (SyncEntity e : getEntities())
		{
			((VCardEntity) e).remove();
		}

		for (SyncEntity c : ((SyncContact) syncEntity).getContactEntities())
		{
			createEntity(c);
		}

		mSourceSyncEntity = (SyncContact) syncEntity;
		mModified = true;

		mUID = ((SyncContact) syncEntity).getUID();

		mIsGroup = ((SyncContact) syncEntity).isGroup();
		mGroupType = ((SyncContact) syncEntity).getGroupType();
	}

	public boolean isModified()
	{
		return mModified || mRemoved;
	}

	public SyncEntity[] getContactEntities() throws Exception
	{
		return getEntities();
	}

	// entity methods
	public String getEntityTag()
	{
		return mEtag;
	}

	// source methods
	public String getSource() throws Exception
	{
		return mSource;
	}

	public boolean sourceEquals(SyncEntity syncEntity) throws Exception
	{
		return isCompatible(syncEntity) && TextUtils.equals(getSource(), syncEntity.getSource());
	}

	/**
	 * In sync means the other entity has status 1, the same source, and the same etag.
	 */
	public boolean isInSync(SyncEntity syncEntity) throws Exception
	{
		return syncEntity.getStatus() == 1 && sourceEquals(syncEntity) && TextUtils.equals(mEtag, ((SyncContact) syncEntity).getEntityTag());
	}

	public String getSyncSourceId()
	{
		return mSource;
	}

	/**
	 * Returns true only if every requested bit is set in SOURCE_FEATURES (5). For example, 4 and 5
	 * give true, 2 gives false, and 0 always gives true.
	 */
	public boolean hasSourceFeatures(int feature)
	{
		return (feature & SOURCE_FEATURES) == feature;
	}

	public boolean hasEntityFeatures(int features)
	{
		return (features & ENTITY_FEATURES) == features;
	}

	public void setRemoteEntityTag(String sourceId, String entityTag) throws Exception
	{
		// we don't use this
	}

	/**
	 * This only sets flags. The actual deletion happens in commitUpdates().
	 */
	public void remove()
	{
		mRemoved = true;
		mModified = true;
	}

	public SyncEntity getEntity(SyncEntity sourceEntity) throws Exception
	{
		for (SyncEntity e : getVCardEntities())
		{
			if (e.sourceEquals(sourceEntity))
			{
				return e;
			}
		}

		return null;
	}

	public String getRemoteEntityTag(String source)
	{
		return null;
	}

	public boolean releaseUnusedResources()
	{
		// only release resources when all sub entities allow to do as well
		boolean result = true;
		for (SyncEntity e : getVCardEntities())
		{
			// Using &= instead of && makes every entity get its chance to release, even after one
			// has refused.
			result &= e.releaseUnusedResources();
		}
		if (result)
		{
			// all entities are safe to be freed.
			mSourceVCard = null;
			if (mEntities != null)
			{
				getVCardEntities().clear();
				mEntities = null;
			}
		}
		return result;
	}

	/**
	 * Each sync class maps to one entity class, so registering it again replaces the earlier
	 * mapping. Property names collect a set of entity classes.
	 */
	public static void registerEntityClass(Class<? extends VCardEntity> entityClass, Class<? extends SyncEntity> syncClass, String property)
	{
		sSyncClassMap.put(syncClass, entityClass);
		Set<Class<? extends VCardEntity>> classes = sPropertyMap.get(property);
		if (classes == null)
		{
			classes = new HashSet<Class<? extends VCardEntity>>();
			sPropertyMap.put(property, classes);
		}
		classes.add(entityClass);
	}

	/**
	 * What gets registered depends on the SyncAdapter and Config flags at the moment this runs.
	 */
	private static void registerEntities()
	{
		if (Config.CONFIG_DONE)
		{
			registerEntityClass(VCardADREntity.class, SyncPostal.class, "ADR");

			if (SyncAdapter.SYNC_BDAY)
			{
				registerEntityClass(VCardBDAYEntity.class, SyncBirthday.class, "BDAY");
			}

			registerEntityClass(VCardEMAILEntity.class, SyncEmail.class, "EMAIL");
			registerEntityClass(VCardFNEntity.class, SyncDisplayName.class, "FN");
			registerEntityClass(VCardNEntity.class, SyncStructuredName.class, "N");

			if (SyncAdapter.SYNC_PHOTO)
			{
				registerEntityClass(VCardPHOTOEntity.class, SyncPhoto.class, "PHOTO");
			}

			registerEntityClass(VCardTELEntity.class, SyncPhone.class, "TEL");
			registerEntityClass(VCardTELEntity.class, SyncPhone.class, "X-MS-TEL");

			registerEntityClass(VCardMemberEntity.class, SyncMember.class, "MEMBER");
			registerEntityClass(VCardMemberEntity.class, SyncMember.class, "X-ADDRESSBOOKSERVER-MEMBER");

			if (Config.SYNC_ALL_ENTITIES)
			{
				registerEntityClass(VCardANNIVERSARYEntity.class, SyncAnniversary.class, "X-ANNIVERSARY");
				registerEntityClass(VCardNOTEEntity.class, SyncNote.class, "NOTE");
				registerEntityClass(VCardORGEntity.class, SyncOrganization.class, "ORG");
				registerEntityClass(VCardROLEEntity.class, SyncRole.class, "ROLE");
				registerEntityClass(VCardTITLEEntity.class, SyncTitle.class, "TITLE");
				registerEntityClass(VCardURLEntity.class, SyncUrl.class, "URL");
				registerEntityClass(VCardNICKNAMEEntity.class, SyncNickname.class, "NICKNAME");
				registerEntityClass(VCardCATEGORIESEntity.class, SyncGroup.class, "CATEGORIES");
				registerEntityClass(VCardIMEntity.class, SyncIM.class, "IMPP");
				registerEntityClass(VCardIMEntity.class, SyncIM.class, "X-AIM");
				registerEntityClass(VCardIMEntity.class, SyncIM.class, "X-GADUGADU");
				registerEntityClass(VCardIMEntity.class, SyncIM.class, "X-GROUPWISE");
				registerEntityClass(VCardIMEntity.class, SyncIM.class, "X-ICQ");
				registerEntityClass(VCardIMEntity.class, SyncIM.class, "X-JABBER");
				registerEntityClass(VCardIMEntity.class, SyncIM.class, "X-MSN");
				registerEntityClass(VCardIMEntity.class, SyncIM.class, "X-SKYPE");
				registerEntityClass(VCardIMEntity.class, SyncIM.class, "X-SKYPE-USERNAME");
				registerEntityClass(VCardIMEntity.class, SyncIM.class, "X-TWITTER");
				registerEntityClass(VCardIMEntity.class, SyncIM.class, "X-QQ");
				registerEntityClass(VCardIMEntity.class, SyncIM.class, "X-YAHOO");
				registerEntityClass(VCardPHONETICFIRSTNAMEEntity.class, SyncPhoneticFirstName.class, "X-PHONETIC-FIRST-NAME");
				registerEntityClass(VCardPHONETICMIDDLENAMEEntity.class, SyncPhoneticMiddleName.class, "X-PHONETIC-MIDDLE-NAME");
				registerEntityClass(VCardPHONETICLASTNAMEEntity.class, SyncPhoneticLastName.class, "X-PHONETIC-LAST-NAME");
				registerEntityClass(VCardXABRELATEDNAMESEntity.class, SyncRelation.class, "X-ABRELATEDNAMES");
			}

			ENTITIES_LOADED = true;
		}
	}

	public void preloadEntities(List<SyncEntity> entities) throws Exception
	{
		// do nothing
	}

	/**
	 * This can trigger a download, because group detection happens in getEntities().
	 */
	public boolean isGroup() throws Exception
	{
		// make sure mIsGroup is up-to-date
		getEntities();
		return mIsGroup;
	}

	public String getUID()
	{
		return mUID;
	}

	public String getGroupType()
	{
		return mGroupType;
	}
}
