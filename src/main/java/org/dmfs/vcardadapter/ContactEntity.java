/*
 * Represents one vCard on a CardDAV server as a sync collection whose members are property
 * wrappers built from a static registry that maps vCard property names and sync classes to
 * VCardEntity classes. The card is downloaded lazily on the first entity access, then normalized:
 * a UID is added if missing, group and company cards are detected, and multi-valued CATEGORIES are
 * split. Changes arrive through addEntity, removeEntity, copyFrom or remove and set the modified
 * or removed flags. commit writes every entity back into the card, tidies it, and then deletes it,
 * creates it with up to three attempts, or updates it against the stored etag.
 */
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
import org.dmfs.dav.CardDavClient;
import org.dmfs.dav.exception.DavAuthException;
import org.dmfs.logging.Logger;
import org.dmfs.mimedir.MimeDir;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.exceptions.MimeDirFormatException;
import org.dmfs.mimedir.vcard.StructuredTextEntity;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.TextListEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.SyncCallback;
import org.dmfs.sync.SyncCollection;
import org.dmfs.sync.SyncException;
import org.dmfs.sync.SyncNode;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.ImData;
import org.dmfs.sync.entities.contacts.MemberData;
import org.dmfs.sync.entities.contacts.NicknameData;
import org.dmfs.sync.entities.contacts.NoteData;
import org.dmfs.sync.entities.contacts.OrganizationData;
import org.dmfs.sync.entities.contacts.PhoneticFirstNameData;
import org.dmfs.sync.entities.contacts.PhoneticLastNameData;
import org.dmfs.sync.entities.contacts.StructuredNameData;
import org.dmfs.sync.entities.contacts.SyncAddress;
import org.dmfs.sync.entities.contacts.SyncAnniversary;
import org.dmfs.sync.entities.contacts.SyncBirthday;
import org.dmfs.sync.entities.contacts.SyncCategories;
import org.dmfs.sync.entities.contacts.SyncDisplayName;
import org.dmfs.sync.entities.contacts.SyncEmail;
import org.dmfs.sync.entities.contacts.SyncPhone;
import org.dmfs.sync.entities.contacts.SyncPhoneticMiddleName;
import org.dmfs.sync.entities.contacts.SyncPhoto;
import org.dmfs.sync.entities.contacts.SyncRelatedName;
import org.dmfs.sync.entities.contacts.SyncRole;
import org.dmfs.sync.entities.contacts.SyncTitle;
import org.dmfs.sync.entities.contacts.SyncUrl;
import org.dmfs.utils.StringUtils;
import org.dmfs.vcardadapter.entity.AddressEntity;
import org.dmfs.vcardadapter.entity.AnniversaryEntity;
import org.dmfs.vcardadapter.entity.BirthdayEntity;
import org.dmfs.vcardadapter.entity.CategoriesEntity;
import org.dmfs.vcardadapter.entity.ContactPhotoEntity;
import org.dmfs.vcardadapter.entity.DisplayNameEntity;
import org.dmfs.vcardadapter.entity.EmailEntity;
import org.dmfs.vcardadapter.entity.ImEntity;
import org.dmfs.vcardadapter.entity.MemberEntity;
import org.dmfs.vcardadapter.entity.NicknameEntity;
import org.dmfs.vcardadapter.entity.NoteEntity;
import org.dmfs.vcardadapter.entity.OrganizationEntity;
import org.dmfs.vcardadapter.entity.PhoneEntity;
import org.dmfs.vcardadapter.entity.PhoneticFirstNameEntity;
import org.dmfs.vcardadapter.entity.PhoneticLastNameEntity;
import org.dmfs.vcardadapter.entity.PhoneticMiddleNameEntity;
import org.dmfs.vcardadapter.entity.RelatedNameEntity;
import org.dmfs.vcardadapter.entity.RoleEntity;
import org.dmfs.vcardadapter.entity.StructuredNameEntity;
import org.dmfs.vcardadapter.entity.TitleEntity;
import org.dmfs.vcardadapter.entity.UrlEntity;
import org.dmfs.vcardadapter.entity.VCardEntity;

/**
 * One card on the server as a sync entry: its properties are the entries of a {@link VCardEntity} each, loaded on first use. Its key is its href.
 */
public final class ContactEntity implements org.dmfs.sync.entities.contacts.ContactEntity, SyncCollection, SyncNode
{
	private final static String TAG = "org.dmfs.vcardadapter.ContactEntity";
	private final static String VCARD_EXT = ".vcf";

	/**
	 * Feature masks: supportsMode and isFlagClear accept a request only if all its bits lie inside
	 * the mask. With 5 (binary 101), requests 1, 4 and 5 pass, while 2 and 3 fail because 3 & 5
	 * gives 1, not 3.
	 */
	private final static int SOURCE_FEATURES = 5;
	private final static int ENTITY_FEATURES = 1;

	/**
	 * Holds one VCardEntity class per sync class, used by addEntity; registering the same sync
	 * class again replaces the entry.
	 */
	private final static Map<Class<? extends SyncEntity>, Class<? extends VCardEntity>> sSyncClassMap =
		new HashMap<Class<? extends SyncEntity>, Class<? extends VCardEntity>>();
	/**
	 * Maps a property name to every VCardEntity class registered for it, used by createEntity when
	 * parsing a downloaded card.
	 */
	private final static Map<String, Set<Class<? extends VCardEntity>>> sPropertyMap = new HashMap<String, Set<Class<? extends VCardEntity>>>();
	/**
	 * Set only once registerEntities has actually run, so constructors retry registration if
	 * Config was not ready when the class was initialized.
	 */
	private static boolean ENTITIES_LOADED = false;

	static
	{
		registerEntities();
		// The entity classes must be registered before any card is parsed, because createEntity
		// and addEntity depend only on the two static maps.
		VCard.register();
	}

	private final CardDavClient mCardDav;

	private VCard mSourceVCard;
	private String mSource;
	private String mEtag;

	/**
	 * Both maps are keyed by the upper-cased vCard group name, so a label and its property match
	 * regardless of letter case.
	 */
	private Map<String, TextEntity> mGroupLabels;
	private Map<String, VCardEntity> mGroupElements;

	private String mUID;

	/**
	 * group flag and type.
	 */
	private boolean mIsGroup;
	/**
	 * Set to "apple" when a downloaded card is a group, or copied from the source entity's group
	 * key in copyFrom.
	 */
	private String mGroupType;

	/**
	 * The sync status.
	 */
	private int mStatus = SyncEntity.STATUS_UNKNOWN;

	/**
	 * Created on first use by getVCardEntities; members marked deleted stay in the set.
	 */
	private Set<VCardEntity> mEntities;

	/**
	 * IM entries as returned by source.
	 */

	private Map<String, Set<VCardEntity>> mAliases;

	/**
	 * The source contact.
	 */
	private org.dmfs.sync.entities.contacts.ContactEntity mSourceSyncEntity = null;

	/**
	 * Set by remove(); commit then deletes the card on the server.
	 */
	private boolean mRemoved = false;
	private boolean mModified = false;

	/**
	 * Used for a card that already exists on the server; nothing is downloaded until the entities
	 * are first requested.
	 */
	public ContactEntity(CardDavClient cardDav, String source, String etag, int status)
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

	/**
	 * Builds a new card from a local contact. Setting STATUS_SYNCHRONIZED stops loadEntities from
	 * downloading anything and makes commit create the card, since no href is known yet. The href
	 * is taken from the contact's sync type.
	 */
	public ContactEntity(SyncEntity syncEntity, CardDavClient cardDav) throws IOException
	{
		mIsGroup = false;
		mGroupType = null;

		// This check has to come first, because the constructor casts syncEntity to ContactEntity
		// further down.
		if (!isCompatible(syncEntity))
		{
			throw new IOException("incompatible syncClass");
		}
		if (!ENTITIES_LOADED)
		{
			registerEntities();
		}
		mSource = syncEntity.getSyncType();
		mCardDav = cardDav;
		mStatus = SyncEntity.STATUS_SYNCHRONIZED;

		copyFrom(syncEntity);
	}

	/**
	 * Records the wrapper created for a grouped property, for example item1.TEL, so a label in the
	 * same group can be applied later. If a group has several properties, only the last one is
	 * kept.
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

	/**
	 * Lazily creates the entity set, so callers never see null.
	 */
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
		return org.dmfs.sync.entities.contacts.ContactEntity.class.isInstance(syncEntity);
	}

	/**
	 * The status is set by the constructors and changed only by commit.
	 */
	@Override
	public int getStatus()
	{
		return mStatus;
	}

	/**
	 * Groups IM wrappers by their sync type, so that removeEntity can mark every alias that shares
	 * a sync type.
	 */
	private void addIm(VCardEntity entity)
	{
		if (mAliases == null)
		{
			mAliases = new HashMap<String, Set<VCardEntity>>();
		}

		String source = entity.getSyncType();
		Set<VCardEntity> entityset = mAliases.get(source);
		if (entityset == null)
		{
			entityset = new HashSet<VCardEntity>();
			mAliases.put(source, entityset);
		}
		entityset.add(entity);
	}

	/**
	 * Wraps a local sync entity in the VCardEntity class registered for its sync class. Keys are
	 * checked in HashMap order, and the first class that is an instance match and constructs
	 * without error wins. Reflection failures are printed, and the loop moves on to the next key.
	 */
	@Override
	public SyncEntity addEntity(SyncEntity syncEntity)
	{
		VCardEntity newentity;

		for (Class<? extends SyncEntity> c : sSyncClassMap.keySet())
		{
			try
			{
				if (c.isInstance(syncEntity))
				{
					Class<? extends VCardEntity> entity = sSyncClassMap.get(c);
					// Each registered class needs a public constructor that takes a SyncEntity;
					// without one, NoSuchMethodException is printed and the entity is skipped.
					Constructor<? extends VCardEntity> constr = entity.getConstructor(new Class[] { SyncEntity.class });

					newentity = (VCardEntity) constr.newInstance(new Object[] { syncEntity });
					getVCardEntities().add(newentity);
					if (newentity instanceof ImEntity)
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

		// No registered sync class matched, or every match failed to construct; the contact is
		// left unmodified.
		return null;
	}

	/**
	 * Turns one parsed vCard property into a wrapper, trying each class registered for its name
	 * until one constructs. It returns null when the property name is unregistered or no class
	 * succeeds.
	 */
	private SyncEntity createEntity(MimeDirEntity vcardEntry)
	{
		VCardEntity newentity;

		String propName = vcardEntry.getPropertyName();

		// An X-ABLABEL line is stored as a label even when it also has a registered wrapper, and
		// is then processed further.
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
					if (newentity instanceof ImEntity)
					{
						addIm(newentity);
					}
					// A property without a group name is not recorded as a group member.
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

	/**
	 * Errors of the download are thrown as they are, though not declared (as {@link SyncCollection#getEntities()} declares none).
	 */
	@Override
	public SyncEntity[] getEntities()
	{
		// sneakyThrow never returns; the throw keeps the compiler's flow analysis satisfied while
		// checked exceptions pass through unchanged.
		try
		{
			return loadEntities();
		}
		catch (Exception e)
		{
			throw sneakyThrow(e);
		}
	}

	/**
	 * Downloads and parses the card on the first call only. Later calls, new contacts and calls
	 * with an empty href just return the current set. If getCard throws or returns null,
	 * mSourceVCard stays null, so the next call tries again.
	 */
	private SyncEntity[] loadEntities() throws Exception
	{
		// The vCard is downloaded at most once: only when none is loaded, the contact is not new
		// (status 6), and a source is known.
		if (mSourceVCard == null && mStatus != SyncEntity.STATUS_SYNCHRONIZED && !TextUtils.isEmpty(mSource))
		{
			mSourceVCard = mCardDav.getCard(mSource);

			if (mSourceVCard == null)
			{
				Logger.e(TAG, "no vCard data returned for: " + mSource);
				throw new SyncException("no vCard data returned for: " + mSource);
			}
			// An etag passed to the constructor takes precedence over the one returned with the
			// card.
			if (TextUtils.isEmpty(mEtag))
			{
				mEtag = mSourceVCard.getEtag();
			}

			// Adds a random UUID, so every downloaded card has a UID for mUID and for later
			// uploads.
			if (mSourceVCard.getFirstEntity("UID") == null)
			{
				Logger.w(TAG, "VCard has no uid! Adding one right now.");
				mSourceVCard.addEntity(VCard.createEntity("", "UID", UUID.randomUUID().toString()));
			}

			TextEntity abKind = (TextEntity) mSourceVCard.getFirstEntity("X-ADDRESSBOOKSERVER-KIND");
			TextEntity vcard4Kind = (TextEntity) mSourceVCard.getFirstEntity("KIND");
			// A card is a group if either X-ADDRESSBOOKSERVER-KIND or KIND equals "group",
			// ignoring case.
			mIsGroup = (abKind != null && "group".equalsIgnoreCase(abKind.getValue())) || (vcard4Kind != null && "group".equalsIgnoreCase(vcard4Kind.getValue()));

			if (mIsGroup)
			{
				mGroupType = "apple";
			}

			// A card counts as a company if any X-ABSHOWAS is COMPANY, if KIND is ORG, or if it
			// has an ORG but its N is missing or empty.
			boolean isCompany = false;
			for (MimeDirEntity entity : mSourceVCard.getEntities("X-ABSHOWAS"))
			{
				isCompany |= "COMPANY".equalsIgnoreCase(((TextEntity) entity).getValue());
			}

			isCompany |= (vcard4Kind != null && "ORG".equalsIgnoreCase(vcard4Kind.getValue()));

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

			if (Config.SYNC_ALL_ENTITIES)
			{
				// remove empty content of categories entities
				for (MimeDirEntity categories : new HashSet<MimeDirEntity>(mSourceVCard.getEntities("CATEGORIES")))
				{
					// The loop runs over a copy because it removes and adds CATEGORIES entries on
					// the card itself. For example, "a,,b" is removed and replaced by separate
					// CATEGORIES entries a and b in the same group, with the empty value dropped;
					// a single non-empty value stays as it is.
					String[] cats = ((TextListEntity) categories).getValues(",");

					// Check if there is zero category
					if (cats == null || cats.length == 0)
					{
						mSourceVCard.removeEntity(categories);
						continue;
					}

					// Check if category is empty string
					if (cats.length == 1)
					{
						if (TextUtils.isEmpty(cats[0]))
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
						for (String cat : cats)
						{
							if (TextUtils.isEmpty(cat))
							{
								Logger.v(TAG, "not adding empty category");
								continue;
							}
							mSourceVCard.addEntity(VCard.createEntity(categories.getGroupName(), "CATEGORIES", cat));
							Logger.v(TAG, "adding " + cat);
						}
						continue;
					}
				}
			}

			// If UID is missing or not a TextEntity, the exception is ignored and mUID keeps its
			// previous value.
			try
			{
				TextEntity uid = (TextEntity) mSourceVCard.getFirstEntity("UID");
				mUID = uid.getValue();
			}
			catch (Exception e)
			{ // an exception means there was no valid uid

			}
			// Every property is wrapped before labels are applied, because an X-ABLABEL may appear
			// before or after the property it names.
			for (MimeDirEntity entry : mSourceVCard.getEntities())
			{
				createEntity(entry);
			}
			// Each label is applied only to the property stored under the same upper-cased group
			// name; labels without a matching property are ignored.
			if (mGroupLabels != null && mGroupElements != null)
			{
				for (String group : mGroupLabels.keySet())
				{
					TextEntity label = mGroupLabels.get(group);
					VCardEntity element = mGroupElements.get(group);
					if (element != null)
					{
						element.applyLabel(label);
					}
				}
			}
		}
		// The array is built from a HashSet, so its order is unspecified.
		return getVCardEntities().toArray(new SyncEntity[0]);
	}

	/**
	 * Only entities owned by this card are affected; they are marked deleted rather than taken out
	 * of the set.
	 */
	@Override
	public void removeEntity(SyncEntity entity)
	{
		if (getVCardEntities().contains(entity))
		{
			((VCardEntity) entity).markDeleted();
			mModified = true;

			// if im was removed, also remove all its aliases
			if (mAliases != null)
			{
				// IM wrappers with the same sync type as the removed entity, including the removed
				// entity itself, are all marked deleted.
				String source = entity.getSyncType();
				Set<VCardEntity> set = mAliases.get(source);
				if (set != null)
				{
					for (VCardEntity e : set)
					{
						e.markDeleted();
					}
				}
			}
		}
	}

	/**
	 * Errors of the upload other than {@link IOException}s are thrown as they are, though not declared.
	 */
	@Override
	public boolean commit(SyncCallback callback) throws IOException
	{
		try
		{
			return commitUpdates();
		}
		catch (Exception e)
		{
			throw sneakyThrow(e);
		}
	}

	/**
	 * For a group card, commitGroupUpdates is the only step and the modified flag is left set.
	 * Otherwise the card is deleted, created or updated. The result is true after a delete and
	 * otherwise tells whether anything was written.
	 */
	private boolean commitUpdates() throws Exception
	{
		boolean result = true;

		// check if this entity is flagged to update a group or contact
		if (mIsGroup)
		{
			result = commitGroupUpdates();
		}
		else
		{
			// mod starts from mRemoved; when the card is already STATUS_REMOVED and flagged again,
			// nothing is sent and true is returned.
			boolean mod = mRemoved;

			// Deletion goes by href only, without an etag.
			if (mRemoved && mStatus != SyncEntity.STATUS_REMOVED)
			{
				// contact to be updated is removed

				mCardDav.deleteCard(mSource);
				mRemoved = false;
				mModified = false;
				mStatus = SyncEntity.STATUS_REMOVED;
			}
			else
			{
				// contact has been modified or is new
				if (mStatus != SyncEntity.STATUS_REMOVED)
				{
					if (mSourceVCard == null)
					{
						// A card that was never downloaded, such as a new contact, is written into
						// an empty vCard.
						mSourceVCard = new VCard((SyncAdapter.noSplitTypes ? MimeDir.NO_SPLIT_TYPES : 0) | 29);
					}
					// Every wrapper writes itself into the card, and mod becomes true if any
					// wrapper reports a change.
					for (SyncEntity s : getVCardEntities())
					{
						mod |= ((VCardEntity) s).writeTo(mSourceVCard);
					}

					// A card whose status is synchronized and whose href is empty has never been
					// uploaded, so it is created at a URL resolved from its UID plus ".vcf".
					if (mStatus == SyncEntity.STATUS_SYNCHRONIZED && TextUtils.isEmpty(mSource))
					{
						fixVCardEntities(mSourceVCard);

						mSource = mCardDav.resolveUrl(mUID + VCARD_EXT);
						// i counts the remaining attempts and is decremented before each try, so
						// there are at most three; a network or TLS error is rethrown as is only
						// when it happens on the last try.
						int i = 3;
						boolean success = false;
						// Sets the UID on the card to mUID, so the uploaded card matches the name
						// of its resource.
						mSourceVCard.replaceEntities(VCard.createEntity("", "UID", mUID));
						do
						{
							--i;
							try
							{
								mEtag = mCardDav.createCard(mSource, mSourceVCard);
								Logger.v(TAG, "new etag:" + mEtag);
								// A missing or empty etag counts as a failed attempt and causes
								// another try while attempts remain.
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
								// An authentication error is not retried; it is wrapped and thrown
								// immediately.
								throw (Exception) new Exception("something went terribly wrong!").initCause(e);
							}
							catch (Exception e)
							{
								// Any other error is logged and retried, and is wrapped only when
								// it happens on the last attempt.
								Logger.v(TAG, e.toString());
								if (i <= 0)
								{
									throw (Exception) new Exception("could not upload new resource").initCause(e);
								}
							}
						}
						while (i > 0 && !success);

						// Reached when every attempt returned no etag without throwing.
						if (!success)
						{
							throw new Exception("could not upload new resource");
						}

						mStatus = SyncEntity.STATUS_UNMODIFIED;
						mod = true;
					}
					else if (mod)
					{
						// An existing card is sent back only if some entity wrote a change, using
						// the stored etag, and the etag returned replaces it.
						fixVCardEntities(mSourceVCard);

						mEtag = mCardDav.updateCard(mSource, mEtag, mSourceVCard);
						mStatus = SyncEntity.STATUS_UNMODIFIED;
					}

					// The local contact learns the href and new etag; it must implement SyncNode,
					// or the cast fails.
					if (mod && mSourceSyncEntity != null)
					{
						((SyncNode) mSourceSyncEntity).setSourceAndEtag(getSyncType(), mEtag);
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
		return false;
	}

	/**
	 * Prepares a card for upload: it sets PRODID, stamps REV with the current UTC time, merges
	 * CATEGORIES, and makes sure FN and N exist. A MimeDirFormatException is printed, and the
	 * remaining steps are skipped.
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

			// This reverses the split done in loadEntities by merging several CATEGORIES entries
			// into one.
			if (categories != null && categories.size() > 1)
			{
				vcard.replaceEntities(VCard.createEntity("", "CATEGORIES", categories));
			}

			// Sanitize vcard before writing it

			// add FN entry if necessary

			TextEntity first_fn = (TextEntity) vcard.getFirstEntity("FN");

			// FN is derived only when it is missing or empty: first from the first non-empty N,
			// then from ORG, and finally it falls back to an empty string.
			if (first_fn == null || TextUtils.isEmpty(first_fn.getValue()))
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
						// Takes the components of the N in index order 3, 1, 2, 0, 4 and joins
						// them with spaces. For example, data {"Doe","John","Q","Dr.","Jr."} gives
						// "Dr. John Q Doe Jr.".
						fn = StringUtils.orderedJoin(((StructuredTextEntity) name).getData(), " ", new int[] { 3, 1, 2, 0, 4 });
						break;
					}
				}

				// if still no fn try to get it from ORG

				List<MimeDirEntity> orgs = vcard.getEntities("ORG");
				if (TextUtils.isEmpty(fn) && orgs != null)
				{
					// Every ORG is visited, so the first component of the last ORG becomes FN.
					for (MimeDirEntity org : orgs)
					{
						fn = ((StructuredTextEntity) org).getComponent(0);
					}
					if (!TextUtils.isEmpty(fn))
					{
						// A card named after its organization is marked as a company, matching the
						// check in loadEntities.
						vcard.replaceEntities(VCard.createEntity("", "X-ABSHOWAS", "COMPANY"));
					}
				}

				if (fn == null)
				{
					fn = "";
				}
				vcard.replaceEntities(VCard.createEntity("", "FN", fn));

			}

			// add empty structured name if necessary

			if (vcard.getEntities("N").size() == 0)
			{
				// The empty N is added after FN has been derived, so it never affects FN.
				Logger.w(TAG, "adding N");
				vcard.addEntity(VCard.createEntity("", "N", new String[] { "" }));
			}
			else
			{
				// If any N is non-empty, X-ABSHOWAS is dropped, so a card with a real name is not
				// shown as a company.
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
		catch (MimeDirFormatException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the card's content with the members of a local contact. getEntities may download
	 * the card first, so the existing server properties are loaded and then marked deleted, and
	 * any download error escapes from here.
	 */
	@Override
	public void copyFrom(SyncEntity syncEntity) throws IOException
	{
		if (!isCompatible(syncEntity))
		{
			throw new IOException("incompatible entity");
		}

		for (SyncEntity e : getEntities())
		{
			((VCardEntity) e).markDeleted();
		}

		for (SyncEntity c : ((org.dmfs.sync.entities.contacts.ContactEntity) syncEntity).getMemberArray())
		{
			addEntity(c);
		}

		mSourceSyncEntity = (org.dmfs.sync.entities.contacts.ContactEntity) syncEntity;
		mModified = true;

		// The contact's alternate id becomes the UID used when creating the card.
		mUID = syncEntity.getAlternateId();

		mIsGroup = ((org.dmfs.sync.entities.contacts.ContactEntity) syncEntity).isGroup();
		mGroupType = syncEntity.getGroupKey();
	}

	/**
	 * A card counts as clean only while it is neither modified nor flagged for removal.
	 */
	@Override
	public boolean isClean()
	{
		return !(mModified || mRemoved);
	}

	/**
	 * Delegates to getEntities, so the first call may download the card.
	 */
	@Override
	public SyncEntity[] getMemberArray()
	{
		return getEntities();
	}

	// entity methods
	@Override
	public String getEtag()
	{
		return mEtag;
	}

	@Override
	public String getEtagValue()
	{
		return mEtag;
	}

	// source methods
	@Override
	public String getSyncType()
	{
		return mSource;
	}

	/**
	 * Two entries are of the same kind when the other is a contact and both have the same href.
	 */
	@Override
	public boolean isSameKind(SyncEntity syncEntity)
	{
		return isCompatible(syncEntity) && TextUtils.equals(getSyncType(), syncEntity.getSyncType());
	}

	@Override
	public boolean isSameValue(SyncEntity syncEntity)
	{
		// The cast to a contact runs only after isSameKind has confirmed the other entry is one,
		// because of short-circuit evaluation.
		return syncEntity.getStatus() == SyncEntity.STATUS_UNMODIFIED && isSameKind(syncEntity)
			&& TextUtils.equals(mEtag, ((org.dmfs.sync.entities.contacts.ContactEntity) syncEntity).getEtag());
	}

	@Override
	public String getKey()
	{
		return mSource;
	}

	@Override
	public boolean supportsMode(int feature)
	{
		// Returns true only if every bit of the requested feature is in the mask (see the
		// constants above).
		return (feature & SOURCE_FEATURES) == feature;
	}

	@Override
	public boolean isFlagClear(int features)
	{
		return (features & ENTITY_FEATURES) == features;
	}

	@Override
	public void setSourceAndEtag(String sourceId, String entityTag)
	{
		// we don't use this
	}

	/**
	 * Only sets flags; the delete happens on the next commit.
	 */
	public void remove()
	{
		mRemoved = true;
		mModified = true;
	}

	@Override
	public SyncEntity findEntity(SyncEntity sourceEntity)
	{
		// Returns the first wrapper of the same kind; since the set is unordered, any one of
		// several matches may be returned.
		for (SyncEntity e : getVCardEntities())
		{
			if (e.isSameKind(sourceEntity))
			{
				return e;
			}
		}

		return null;
	}

	/**
	 * Registers a wrapper class under both a sync class and a property name. For example,
	 * PhoneEntity registered for TEL and X-MS-TEL gives one sSyncClassMap entry and two
	 * sPropertyMap keys, and repeating a registration changes nothing.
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

	private static void registerEntities()
	{
		// Nothing is registered, and ENTITIES_LOADED stays false, until Config.CONFIG_DONE is set;
		// some properties also depend on SyncAdapter and Config flags.
		if (Config.CONFIG_DONE)
		{
			registerEntityClass(AddressEntity.class, SyncAddress.class, "ADR");

			if (SyncAdapter.syncOnResume)
			{
				registerEntityClass(BirthdayEntity.class, SyncBirthday.class, "BDAY");
			}

			registerEntityClass(EmailEntity.class, SyncEmail.class, "EMAIL");
			registerEntityClass(DisplayNameEntity.class, SyncDisplayName.class, "FN");
			registerEntityClass(StructuredNameEntity.class, StructuredNameData.class, "N");

			if (SyncAdapter.syncOnStartup)
			{
				registerEntityClass(ContactPhotoEntity.class, SyncPhoto.class, "PHOTO");
			}

			registerEntityClass(PhoneEntity.class, SyncPhone.class, "TEL");
			registerEntityClass(PhoneEntity.class, SyncPhone.class, "X-MS-TEL");

			registerEntityClass(MemberEntity.class, MemberData.class, "MEMBER");
			registerEntityClass(MemberEntity.class, MemberData.class, "X-ADDRESSBOOKSERVER-MEMBER");

			if (Config.SYNC_ALL_ENTITIES)
			{
				registerEntityClass(AnniversaryEntity.class, SyncAnniversary.class, "X-ANNIVERSARY");
				registerEntityClass(AnniversaryEntity.class, SyncAnniversary.class, "ANNIVERSARY");
				registerEntityClass(NoteEntity.class, NoteData.class, "NOTE");
				registerEntityClass(OrganizationEntity.class, OrganizationData.class, "ORG");
				registerEntityClass(RoleEntity.class, SyncRole.class, "ROLE");
				registerEntityClass(TitleEntity.class, SyncTitle.class, "TITLE");
				registerEntityClass(UrlEntity.class, SyncUrl.class, "URL");
				registerEntityClass(NicknameEntity.class, NicknameData.class, "NICKNAME");
				registerEntityClass(CategoriesEntity.class, SyncCategories.class, "CATEGORIES");
				registerEntityClass(ImEntity.class, ImData.class, "IMPP");
				registerEntityClass(ImEntity.class, ImData.class, "X-AIM");
				registerEntityClass(ImEntity.class, ImData.class, "X-GADUGADU");
				registerEntityClass(ImEntity.class, ImData.class, "X-GROUPWISE");
				registerEntityClass(ImEntity.class, ImData.class, "X-ICQ");
				registerEntityClass(ImEntity.class, ImData.class, "X-JABBER");
				registerEntityClass(ImEntity.class, ImData.class, "X-MSN");
				registerEntityClass(ImEntity.class, ImData.class, "X-SKYPE");
				registerEntityClass(ImEntity.class, ImData.class, "X-SKYPE-USERNAME");
				registerEntityClass(ImEntity.class, ImData.class, "X-TWITTER");
				registerEntityClass(ImEntity.class, ImData.class, "X-QQ");
				registerEntityClass(ImEntity.class, ImData.class, "X-YAHOO");
				registerEntityClass(PhoneticFirstNameEntity.class, PhoneticFirstNameData.class, "X-PHONETIC-FIRST-NAME");
				registerEntityClass(PhoneticMiddleNameEntity.class, SyncPhoneticMiddleName.class, "X-PHONETIC-MIDDLE-NAME");
				registerEntityClass(PhoneticLastNameEntity.class, PhoneticLastNameData.class, "X-PHONETIC-LAST-NAME");
				registerEntityClass(RelatedNameEntity.class, SyncRelatedName.class, "X-ABRELATEDNAMES");
			}

			ENTITIES_LOADED = true;
		}
	}

	@Override
	public void setItems(List entities)
	{
		// do nothing
	}

	/**
	 * Loads the card first, because mIsGroup is only known after the download.
	 */
	@Override
	public boolean isGroup()
	{
		// make sure mIsGroup is up-to-date
		getEntities();
		return mIsGroup;
	}

	@Override
	public String getAlternateId()
	{
		return mUID;
	}

	@Override
	public String getGroupKey()
	{
		return mGroupType;
	}

	// throws the given throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast is erased at runtime, so a checked exception leaves the method without being
		// declared, and no RuntimeException is ever returned.
		throw (T) thrown;
	}
}
