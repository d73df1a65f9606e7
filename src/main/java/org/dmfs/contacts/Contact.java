/*
 * Mirrors one raw contact of the Android contacts provider as a sync node. It is built either from
 * a raw-contacts cursor row or from an entity received from the server, and it holds its data rows
 * as DataEntity items. Static tables, filled once configuration is done, map each provider MIME
 * type to the item classes that may read such a row, and map each sync interface to the item class
 * that wraps it; loadDataItems and addEntity create these items by reflection. syncState comes
 * from the row's deleted, dirty and source-id columns, or is set to synchronized for server
 * contacts, and it decides in commit whether the raw contact is inserted, updated or deleted
 * through a ContactEditor from the store. Data rows are loaded lazily on the first getEntities
 * call.
 */
package org.dmfs.contacts;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dmfs.carddav.Config;
import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.contacts.entity.ContactEventEntity;
import org.dmfs.contacts.entity.CompanyEntity;
import org.dmfs.contacts.entity.DataEntity;
import org.dmfs.contacts.entity.EmailEntity;
import org.dmfs.contacts.entity.EventEntity;
import org.dmfs.contacts.entity.GroupMembershipEntity;
import org.dmfs.contacts.entity.ImEntity;
import org.dmfs.contacts.entity.NameEntity;
import org.dmfs.contacts.entity.NicknameEntity;
import org.dmfs.contacts.entity.NoteEntity;
import org.dmfs.contacts.entity.OrganizationEntity;
import org.dmfs.contacts.entity.PhoneEntity;
import org.dmfs.contacts.entity.PhoneticFamilyNameEntity;
import org.dmfs.contacts.entity.PhoneticGivenNameEntity;
import org.dmfs.contacts.entity.PhoneticMiddleNameEntity;
import org.dmfs.contacts.entity.PhotoEntity;
import org.dmfs.contacts.entity.PostalAddressEntity;
import org.dmfs.contacts.entity.RelationEntity;
import org.dmfs.contacts.entity.StructuredNameEntity;
import org.dmfs.contacts.entity.TitleEntity;
import org.dmfs.contacts.entity.WebsiteEntity;
import org.dmfs.dav.exception.DavAuthException;
import org.dmfs.dav.exception.DavException;
import org.dmfs.logging.Logger;
import org.dmfs.mimedir.exceptions.MimeDirException;
import org.dmfs.mimedir.exceptions.MimeDirParseException;
import org.dmfs.sync.SyncCallback;
import org.dmfs.sync.SyncException;
import org.dmfs.sync.SyncCollection;
import org.dmfs.sync.SyncNode;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.ContactEntity;
import org.dmfs.sync.entities.contacts.ImData;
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
import org.dmfs.util.VCardException;

/**
 * A contact.
 *
 */
public final class Contact implements SyncNode, ContactEntity, SyncCollection, CursorLoader
{
	/**
	 * Maps each sync interface class to the one DataEntity implementation that wraps it; a later
	 * registration for the same interface replaces the earlier one.
	 */
	private static final Map implementationsByInterface = new HashMap();
	/**
	 * Maps each provider MIME type to the set of DataEntity implementations that may be built from
	 * a data row of that type; several classes share a type, such as the name and phonetic name
	 * classes for structured names.
	 */
	private static final Map classesByMimeType = new HashMap();
	private final ContactEditorProvider store;
	/**
	 * Created lazily by getDataItems and never null after that.
	 */
	private Set dataItems;
	/**
	 * Stays -1 while the contact has no row in the provider, as after construction from a server
	 * entity; it selects how commit obtains its editor and whether getEntities loads rows.
	 */
	private long rawContactId = -1;
	private String syncMetadata;
	private String sourceId;
	/**
	 * One of the SyncEntity status constants. loadContact sets it from the row flags, the server
	 * constructor sets it to synchronized, and commit resets it to unmodified after an insert or
	 * update.
	 */
	private int syncState;
	private String etag;
	/**
	 * Set whenever the contact or its item set is modified in memory; commit's default case reads
	 * it to force an update even when no item reports changes.
	 */
	private boolean changed = false;
	/**
	 * Set by markChanged; makes commit queue a delete in the removed and default cases.
	 */
	private boolean deleteRequested = false;
	/**
	 * Becomes true only once store.loadMembers reports success, so data rows are read at most
	 * once.
	 */
	private boolean loaded = false;

	/**
	 * Set only when initMappings actually registered the classes, so the constructors keep
	 * retrying until Config.CONFIG_DONE is true.
	 */
	private static boolean initialized = false;

	static
	{
		initMappings();
	}


	/**
	 * Reads the raw contact columns from the cursor's current row; data items are not read here
	 * but on the first getEntities call.
	 */
	public Contact(Cursor cursor, ContactEditorProvider store)
	{
		syncMetadata = null;
		if (!initialized)
		{
			initMappings();
		}

		loadContact(cursor);
		this.store = store;
	}


	/**
	 * Builds a contact for an entity from the server and throws IOException for anything that is
	 * not a ContactEntity. The contact has no raw contact id, and its synchronized state makes the
	 * next commit insert it together with the copied items.
	 */
	Contact(SyncEntity item, ContactEditorProvider store) throws IOException, DavAuthException, DavException, SyncException, VCardException,
		MimeDirParseException, MimeDirException
	{
		if (!ContactEntity.class.isInstance(item))
		{
			throw new IOException("incompatible syncClass");
		}

		if (!initialized)
		{
			initMappings();
		}

		// new contact received from the server
		syncState = SyncEntity.STATUS_SYNCHRONIZED;
		this.store = store;

		copyFrom(item);
	}


	/**
	 * Registers one implementation in both maps. Repeated calls for the same MIME type add to that
	 * type's set, and a class already in the set is kept once.
	 */
	private static void registerMapping(Class implementation, Class mapping, String mimeType)
	{
		implementationsByInterface.put(mapping, implementation);
		Set classes = (Set) classesByMimeType.get(mimeType);
		if (classes == null)
		{
			classes = new HashSet();
			classesByMimeType.put(mimeType, classes);
		}

		classes.add(implementation);
	}


	private Set getDataItems()
	{
		if (dataItems == null)
		{
			dataItems = new HashSet(8);
		}
		return dataItems;
	}


	/**
	 * Does nothing until Config.CONFIG_DONE is true. Some registrations depend on further flags:
	 * the contact event class on SyncAdapter.syncOnResume, the photo class on
	 * SyncAdapter.syncOnStartup, and the classes in the last block on Config.SYNC_ALL_ENTITIES. A
	 * type left unregistered is ignored both when reading rows and when adding server entities.
	 */
	private static void initMappings()
	{
		if (Config.CONFIG_DONE)
		{
			registerMapping(PostalAddressEntity.class, SyncAddress.class, StructuredPostal.CONTENT_ITEM_TYPE);

			if (SyncAdapter.syncOnResume)
			{
				registerMapping(ContactEventEntity.class, SyncBirthday.class, Event.CONTENT_ITEM_TYPE);
			}

			registerMapping(NameEntity.class, SyncDisplayName.class, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);

			registerMapping(EmailEntity.class, SyncEmail.class, Email.CONTENT_ITEM_TYPE);
			registerMapping(PhoneEntity.class, SyncPhone.class, Phone.CONTENT_ITEM_TYPE);

			if (SyncAdapter.syncOnStartup)
			{
				registerMapping(PhotoEntity.class, SyncPhoto.class, Photo.CONTENT_ITEM_TYPE);
			}

			registerMapping(StructuredNameEntity.class, StructuredNameData.class, StructuredName.CONTENT_ITEM_TYPE);

			if (Config.SYNC_ALL_ENTITIES)
			{
				registerMapping(EventEntity.class, SyncAnniversary.class, Event.CONTENT_ITEM_TYPE);
				registerMapping(OrganizationEntity.class, SyncRole.class, Organization.CONTENT_ITEM_TYPE);
				registerMapping(NoteEntity.class, NoteData.class, Note.CONTENT_ITEM_TYPE);
				registerMapping(CompanyEntity.class, OrganizationData.class, Organization.CONTENT_ITEM_TYPE);
				registerMapping(TitleEntity.class, SyncTitle.class, Organization.CONTENT_ITEM_TYPE);
				registerMapping(WebsiteEntity.class, SyncUrl.class, Website.CONTENT_ITEM_TYPE);
				registerMapping(NicknameEntity.class, NicknameData.class, Nickname.CONTENT_ITEM_TYPE);
				registerMapping(GroupMembershipEntity.class, SyncCategories.class, GroupMembership.CONTENT_ITEM_TYPE);
				registerMapping(ImEntity.class, ImData.class, Im.CONTENT_ITEM_TYPE);
				// ImEntity is registered for both Im and SipAddress rows. The interface map keeps
				// a single entry for ImData, while both MIME type sets get ImEntity.
				registerMapping(ImEntity.class, ImData.class, SipAddress.CONTENT_ITEM_TYPE);
				registerMapping(PhoneticGivenNameEntity.class, PhoneticFirstNameData.class, StructuredName.CONTENT_ITEM_TYPE);
				registerMapping(PhoneticFamilyNameEntity.class, PhoneticLastNameData.class, StructuredName.CONTENT_ITEM_TYPE);
				registerMapping(PhoneticMiddleNameEntity.class, SyncPhoneticMiddleName.class, StructuredName.CONTENT_ITEM_TYPE);
				registerMapping(RelationEntity.class, SyncRelatedName.class, Relation.CONTENT_ITEM_TYPE);
			}

			initialized = true;
		}
	}


	/**
	 * Tries each implementation registered for the row's MIME type through its Cursor constructor
	 * and keeps each one that constructs. One row can therefore yield several items; for example,
	 * an organization row gives organization, company and title items when all three are
	 * registered. Rows of unregistered types are skipped, and a missing Data.MIMETYPE column makes
	 * getColumnIndexOrThrow throw.
	 */
	@Override
	public final void loadDataItems(Cursor cursor)
	{
		// load data item
		String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(Data.MIMETYPE));
		Set classes = (Set) classesByMimeType.get(mimeType);
		if (classes != null)
		{
			Iterator it = classes.iterator();
			DataEntity newItem = null;
			while (it.hasNext())
			{
				try
				{
					Class o = (Class) it.next();
					Constructor constructor = o.getConstructor(new Class[] { Cursor.class });
					newItem = (DataEntity) constructor.newInstance(new Object[] { cursor });
					getDataItems().add(newItem);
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
					// this implementation does not accept the row, skip it
				}
				catch (Exception e)
				{
					// Any other failure is only logged, and the loop goes on to the next
					// implementation.
					Logger.v("org.dmfs.contacts.Contact", e.getMessage());
				}
			}
		}
	}


	/**
	 * Compares the etags null-safely. Only an etag that differs from the stored one replaces both
	 * fields and marks the contact changed, so a new source id with an equal etag is ignored.
	 */
	@Override
	public final void setSourceAndEtag(String sourceId, String etag)
	{
		if (!TextUtils.equals(this.etag, etag))
		{
			this.etag = etag;
			this.sourceId = sourceId;

			changed = true;
		}
	}


	/**
	 * Ignores the list; items come only from cursors, addEntity or copyFrom.
	 */
	@Override
	public final void setItems(List list)
	{
	}


	/**
	 * Replaces the contact's content with that of a server contact. getEntities runs first so that
	 * the existing rows of a stored contact are loaded before each one is reset. The incoming
	 * members are then wrapped through addEntity. Only the first member for each getSyncType value
	 * is added: of two members with the same type the second is skipped, and a null type also
	 * counts once.
	 */
	@Override
	public final void copyFrom(SyncEntity item) throws IOException, DavAuthException, DavException, SyncException, VCardException,
		MimeDirParseException, MimeDirException
	{
		if (!ContactEntity.class.isInstance(item))
		{
			throw new IOException("incompatible syncclass");
		}

		SyncEntity[] oldItems = getEntities();
		for (int n = 0, count = oldItems.length; n < count; ++n)
		{
			((DataEntity) oldItems[n]).reset();
		}

		// make sure we're not adding doubles.
		Set existingIds = new HashSet();

		ContactEntity itemArray = (ContactEntity) item;
		SyncEntity[] addedItems = itemArray.getMemberArray();
		for (int n = 0, count = addedItems.length; n < count; ++n)
		{
			SyncEntity data = addedItems[n];

			String sourceId = data.getSyncType();
			if (!existingIds.contains(sourceId))
			{
				addEntity(data);
				existingIds.add(sourceId);
			}
		}

		changed = true;
		// Source id, etag and sync metadata are taken from the server contact only after the items
		// are in place.
		this.sourceId = item.getSyncType();
		this.etag = ((ContactEntity) item).getEtag();
		this.syncMetadata = ((ContactEntity) item).getAlternateId();
	}


	@Override
	public final boolean supportsMode(int flags)
	{
		// True only when flags has no bits other than 1 and 8. For example, flags 9 gives true,
		// while flags 3 gives 3 & 9 = 1, which is not 3, so false.
		return (flags & 9) == flags;
	}


	@Override
	public final boolean isFlagClear(int flags)
	{
		// True only for 0 and 2. For example, flags 6 gives 6 & 2 = 2, which is not 6, so false.
		return (flags & 2) == flags;
	}


	/**
	 * Queues this contact's operations on the editor's batch; nothing is written until that batch
	 * runs. The editor is looked up by raw contact id when known, otherwise by source id, and
	 * otherwise a new one is created. callback must be a SyncOptions, whose value picks the
	 * aggregation mode, or the cast throws. Returns false when a server contact has no items or an
	 * unchanged contact has nothing to write, and true otherwise.
	 */
	@Override
	public final boolean commit(SyncCallback callback) throws IOException
	{
		boolean result = true;
		// Do Insert, Update, Delete in a batchoperation
		ContactEditor editor;
		if (rawContactId != -1)
		{
			editor = store.getGroup(rawContactId);
		}
		else if (!TextUtils.isEmpty(sourceId))
		{
			editor = store.getGroupBySource(sourceId);
		}
		else
		{
			editor = store.newGroup();
		}

		switch (syncState)
		{
			// deleted locally
			case SyncEntity.STATUS_REMOVED:
				// A removed row is deleted only after markChanged requested it.
				if (deleteRequested)
				{
					editor.deleteRawContact();
					changed = false;
					deleteRequested = false;
				}
				break;
			// new contact from the server
			case SyncEntity.STATUS_SYNCHRONIZED:
				// A server contact without any item is not inserted; it is marked unmodified and
				// reported as not written.
				if (getDataItems().size() == 0)
				{
					changed = false;
					syncState = SyncEntity.STATUS_UNMODIFIED;
					result = false;
				}
				else
				{
					// The raw contact insert is queued first, so each item's writeTo can refer
					// back to the new row through the editor.
					editor.insertRawContact(sourceId, etag, syncMetadata, ((SyncOptions) callback).getValue());
					Iterator iterator = getDataItems().iterator();
					while (iterator.hasNext())
					{
						final DataEntity item = (DataEntity) iterator.next();
						item.writeTo(editor);
					}
					changed = false;
					syncState = SyncEntity.STATUS_UNMODIFIED;
				}
				break;
			// dirty
			case SyncEntity.STATUS_MODIFIED:
				// A locally modified contact is always rewritten, which also clears its dirty
				// flag.
				editor.updateRawContact(sourceId, etag, ((SyncOptions) callback).getValue());
				Iterator iterator2 = getDataItems().iterator();
				while (iterator2.hasNext())
				{
					final DataEntity item = (DataEntity) iterator2.next();
					item.writeTo(editor);
				}
				changed = false;
				syncState = SyncEntity.STATUS_UNMODIFIED;
				break;
			// Handles the remaining states, such as unmodified contacts and new local ones.
			default:
				if (deleteRequested)
				{
					editor.deleteRawContact();
					editor.deleteRawContact();
					changed = false;
					deleteRequested = false;
				}
				else
				{
					// Writes only when the contact was flagged changed or at least one item
					// reports changes; hasChanges is still called on every item.
					boolean updated = false;

					if (changed)
					{
						updated = true;
					}

					for (Iterator it = getDataItems().iterator(); it.hasNext();)
					{
						final DataEntity item = (DataEntity) it.next();
						updated |= item.hasChanges();
					}

					result = updated;

					if (updated)
					{
						// Logs only the part after the last '/' of the source id; without a '/',
						// lastIndexOf gives -1 and the whole id is logged.
						Logger.v("org.dmfs.contacts.Contact", "update Contact " + (sourceId == null ? null : sourceId.substring(sourceId.lastIndexOf('/') + 1))
							+ " etag: " + etag);
						editor.updateRawContact(sourceId, etag, ((SyncOptions) callback).getValue());

						for (Iterator it2 = getDataItems().iterator(); it2.hasNext();)
						{
							final DataEntity item = (DataEntity) it2.next();
							item.writeTo(editor);
						}
					}
					changed = false;
				}

		}
		return result;
	}


	/**
	 * Returns the items as an array in the set's iteration order. It first asks the store to load
	 * data rows when the contact is stored and not yet loaded; a failed load is retried on the
	 * next call.
	 */
	@Override
	public final SyncEntity[] getEntities()
	{
		if (!loaded && rawContactId != -1)
		{
			loaded = store.loadMembers(rawContactId, this);
		}

		return (SyncEntity[]) getDataItems().toArray(new SyncEntity[getDataItems().size()]);
	}


	@Override
	public final int getStatus()
	{
		return syncState;
	}


	/**
	 * Wraps entity in the implementation registered for a sync interface it is an instance of,
	 * found in HashMap iteration order, through that class's SyncEntity constructor, and marks the
	 * contact changed. If construction fails, later matching keys are still tried. If nothing
	 * matches or every construction fails, nothing is added and null is returned.
	 */
	@Override
	public final SyncEntity addEntity(SyncEntity entity)
	{
		DataEntity result = null;
		Iterator it = implementationsByInterface.keySet().iterator();
		while (it.hasNext())
		{
			Class mapping = (Class) it.next();
			if (mapping.isInstance(entity))
			{
				try
				{
					Class impl = (Class) implementationsByInterface.get(mapping);
					Constructor constructor = impl.getConstructor(new Class[] { SyncEntity.class });
					result = (DataEntity) constructor.newInstance(new Object[] { entity });
					getDataItems().add(result);
					changed = true;
					return result;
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
			}
		}

		return result;
	}


	@Override
	public final void loadGroup(Cursor cursor)
	{
		// a contact loads no groups
	}


	@Override
	public final void loadMember(Cursor cursor)
	{
		// a contact loads no members
	}


	/**
	 * The source id is stored Base64-encoded, URL-safe and without line wraps, matching
	 * ContactEditor. A value that fails to decode, or whose decoded text does not start with
	 * "http", is dropped, which makes the contact count as new. The etag is read from SYNC1 and
	 * the sync metadata from SYNC2.
	 */
	@Override
	public final void loadContact(Cursor cursor)
	{
		rawContactId = cursor.getLong(cursor.getColumnIndex(RawContacts._ID));
		String base64SourceId = cursor.getString(cursor.getColumnIndex(RawContacts.SOURCE_ID));
		if (!TextUtils.isEmpty(base64SourceId))
		{
			try
			{
				sourceId = new String(Base64.decode(base64SourceId, Base64.URL_SAFE | Base64.NO_WRAP));
				if (!sourceId.startsWith("http"))
				{
					Logger.w("org.dmfs.contacts.Contact", "illegal source '" + sourceId + "' in contact " + rawContactId + " - assuming new contact");
					sourceId = null;
				}
			}
			catch (Exception e)
			{
				Logger.w("org.dmfs.contacts.Contact", "illegal base-64 '" + base64SourceId + "' in contact: " + rawContactId + " - assuming new contact");
				sourceId = null;
			}
		}

		etag = cursor.getString(cursor.getColumnIndex(RawContacts.SYNC1));

		// In the state below, deleted wins over a missing source id, which wins over dirty: a row
		// both deleted and dirty is removed, and one with a source id and dirty 0 is unmodified.
		boolean dirty = cursor.getInt(cursor.getColumnIndex(RawContacts.DIRTY)) != 0;
		boolean deleted = cursor.getInt(cursor.getColumnIndex(RawContacts.DELETED)) != 0;

		// 4: deleted, 2: new local contact, 3: dirty, 1: unchanged
		syncState = deleted ? SyncEntity.STATUS_REMOVED : (TextUtils.isEmpty(sourceId) ? SyncEntity.STATUS_NEW : (dirty ? SyncEntity.STATUS_MODIFIED : SyncEntity.STATUS_UNMODIFIED));

		syncMetadata = cursor.getString(cursor.getColumnIndex(RawContacts.SYNC2));

		// Only rows that need syncing are logged.
		if (deleted || dirty || sourceId == null)
		{
			Logger.v("org.dmfs.contacts.Contact", "raw contact: " + (sourceId == null ? null : sourceId.substring(sourceId.lastIndexOf('/') + 1)) + " " + etag
				+ " " + syncState + " " + dirty + " " + deleted);
		}
	}


	/**
	 * The item stays in the set after reset, so the next commit still passes it to writeTo; items
	 * this contact does not hold are ignored.
	 */
	@Override
	public final void removeEntity(SyncEntity changedItem)
	{
		if (getDataItems().contains(changedItem))
		{
			((DataEntity) changedItem).reset();
			changed = true;
		}

	}


	@Override
	public final String getEtag()
	{
		return etag;
	}


	/**
	 * Same kind means another contact with the same source id, compared null-safely, so two
	 * contacts without a source id also match.
	 */
	@Override
	public final boolean isSameKind(SyncEntity item)
	{
		return (ContactEntity.class.isInstance(item) && TextUtils.equals(sourceId, item.getSyncType()));
	}


	/**
	 * Equal only when nothing changed locally and the etags match, so a changed server etag or a
	 * dirty local row makes them differ.
	 */
	@Override
	public final boolean isSameValue(SyncEntity item)
	{
		return (syncState == SyncEntity.STATUS_UNMODIFIED && isSameKind(item) && TextUtils.equals(etag, ((ContactEntity) item).getEtag()));
	}


	/**
	 * Built from the raw contact id, so contacts not stored yet all share the key ending in ":-1".
	 */
	@Override
	public final String getKey()
	{
		return Contact.class.getCanonicalName() + ":" + rawContactId;
	}


	@Override
	public final boolean isClean()
	{
		return false;
	}


	@Override
	public final boolean isGroup()
	{
		return false;
	}


	@Override
	public final String getAlternateId()
	{
		return syncMetadata;
	}


	@Override
	public final String getGroupKey()
	{
		return null;
	}


	@Override
	public final SyncEntity[] getMemberArray()
	{
		return this.getEntities();
	}


	@Override
	public final String getSyncType()
	{
		return sourceId;
	}


	@Override
	public final String getEtagValue()
	{
		return etag;
	}


	/**
	 * Returns the first item, in set iteration order, whose isSameKind accepts item, or null; the
	 * call to getEntities may load rows first.
	 */
	@Override
	public final SyncEntity findEntity(SyncEntity item)
	{
		SyncEntity[] candidates = getEntities();
		for (SyncEntity candidate : candidates)
		{
			if (candidate.isSameKind(item))
			{
				return candidate;
			}
		}
		return null;
	}


	/**
	 * Requests deletion. changed is raised only when no deletion was requested yet, so a repeated
	 * call leaves changed as it is.
	 */
	public final void markChanged()
	{
		changed |= !deleteRequested;
		deleteRequested = true;
	}

}
