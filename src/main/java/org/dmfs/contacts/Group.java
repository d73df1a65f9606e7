/*
 * Models one contact group as a raw contact row plus a set of GroupMember entries and an optional
 * GroupVCard. Its state comes either from a provider row (loadGroup) or from an incoming
 * ContactEntity (copyFrom), and the status, changed and deleted fields then decide what commit
 * writes. commit picks an editor from the provider by row id, by source id or as a new group, and
 * then inserts, updates or deletes through it. Existing members are loaded lazily through
 * provider.loadMembers the first time getEntities runs for a stored group.
 */
package org.dmfs.contacts;

import android.database.Cursor;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.contacts.entity.GroupMember;
import org.dmfs.contacts.entity.GroupVCard;
import org.dmfs.dav.exception.DavAuthException;
import org.dmfs.dav.exception.DavException;
import org.dmfs.logging.Logger;
import org.dmfs.mimedir.exceptions.MimeDirException;
import org.dmfs.mimedir.exceptions.MimeDirParseException;
import org.dmfs.sync.SyncCallback;
import org.dmfs.sync.SyncCollection;
import org.dmfs.sync.SyncNode;
import org.dmfs.sync.SyncException;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.ContactEntity;
import org.dmfs.sync.entities.contacts.MemberData;
import org.dmfs.sync.entities.contacts.SyncDisplayName;
import org.dmfs.util.VCardException;

public final class Group implements SyncNode, ContactEntity,
	SyncCollection, CursorLoader
{

	/**
	 * -1 means there is no stored row yet, so commit falls back to the source id or to a new
	 * editor, and getEntities loads nothing.
	 */
	private long groupId = -1;
	private boolean changed = false;
	private boolean deleted = false;
	private int status;
	private Set members;
	private String sourceId;
	private String etag;
	/**
	 * Holds the result of loadMembers, so a load that reports no rows is tried again on the next
	 * getEntities call.
	 */
	private boolean membersLoaded = false;
	private GroupVCard groupVCard;
	private String alternateId = null;
	private final GroupEditorProvider provider;
	private String groupType;


	/**
	 * loadGroup runs before provider is assigned and can throw IllegalArgumentException for an
	 * unsupported group type.
	 */
	public Group(Cursor cursor, GroupEditorProvider provider)
	{
		loadGroup(cursor);
		this.provider = provider;
	}


	/**
	 * Create a new Group from a SyncClass-Entity.
	 * 
	 * @param entity
	 *            The Entity providing the source data
	 * @throws MimeDirParseException
	 * @throws VCardException
	 * @throws SyncException
	 * @throws DavException
	 * @throws DavAuthException
	 * @throws IOException
	 * @throws MimeDirException
	 */
	Group(SyncEntity entity, GroupEditorProvider provider) throws IOException, DavAuthException, DavException,
		SyncException, VCardException, MimeDirParseException, MimeDirException
	{
		if (!(entity instanceof ContactEntity))
		{
			throw new IOException("incompatible syncClass");
		}
		// A group built from an entity starts as synchronized, so its first commit inserts it.
		status = SyncEntity.STATUS_SYNCHRONIZED;
		this.provider = provider;
		copyFrom(entity);
		Logger.v("org.dmfs.contacts.Group", "create Group from SyncClass status: " + status);
	}


	private Set getMembers()
	{
		if (members == null)
		{
			members = new HashSet(8);
		}
		return members;
	}


	@Override
	public String getKey()
	{
		// Every unsaved group shares the key suffix -1.
		return "org.dmfs.contacts.Group:" + groupId;
	}


	@Override
	public int getStatus()
	{
		return status;
	}


	@Override
	public boolean isClean()
	{
		return false;
	}


	@Override
	public boolean isGroup()
	{
		return true;
	}


	public void markChanged()
	{
		// changed is raised only on the first call, while deleted is still false; later calls
		// leave both flags as they are.
		changed |= !deleted;
		deleted = true;
	}


	@Override
	public String getEtagValue()
	{
		return etag;
	}


	@Override
	public boolean isSameKind(SyncEntity syncClass)
	{
		return syncClass instanceof ContactEntity && TextUtils.equals(sourceId, syncClass.getSyncType());
	}


	@Override
	public boolean isSameValue(SyncEntity syncClass)
	{
		// Two groups count as equal only when this one is unmodified and both the source id and
		// the etag match.
		return status == SyncEntity.STATUS_UNMODIFIED && isSameKind(syncClass)
			&& TextUtils.equals(etag, ((ContactEntity) syncClass).getEtag());
	}


	@Override
	public SyncEntity findEntity(SyncEntity syncClass)
	{
		// getMemberArray may trigger the lazy member load; the first member of the same kind wins.
		for (SyncEntity dataItem : getMemberArray())
		{
			if (dataItem.isSameKind(syncClass))
			{
				return dataItem;
			}
		}
		return groupVCard != null && groupVCard.isSameKind(syncClass) ? groupVCard : null;
	}


	@Override
	public boolean supportsMode(int mode)
	{
		// True only when mode sets no bits outside 9, that is, bits 1 and 8.
		return (mode & 9) == mode;
	}


	@Override
	public boolean commit(SyncCallback callback) throws IOException
	{
		// Starts true, so the insert, update and remove branches always report a change; only the
		// default branch computes it.
		boolean modified = true;
		GroupEditor groupEditor;
		if (groupId != -1)
		{
			groupEditor = provider.getGroup(this.groupId);
		}
		else if (!TextUtils.isEmpty(sourceId))
		{
			groupEditor = provider.getGroupBySource(sourceId);
		}
		else
		{
			groupEditor = provider.newGroup();
		}

		switch (status)
		{
		case SyncEntity.STATUS_MODIFIED:
			groupEditor.update(sourceId, etag, groupType);
			for (GroupMember member : (Set<GroupMember>) getMembers())
			{
				member.writeTo(groupEditor);
			}
			if (groupVCard != null)
			{
				groupVCard.writeTo(groupEditor);
			}
			changed = false;
			status = SyncEntity.STATUS_UNMODIFIED;
			break;

		case SyncEntity.STATUS_REMOVED:
			// Nothing is deleted unless markChanged set the deleted flag, yet the result is still
			// true.
			if (deleted)
			{
				groupEditor.delete();
				deleted = changed = false;
			}
			break;

		case SyncEntity.STATUS_SYNCHRONIZED:
			// Unlike update, insert also receives alternateId.
			groupEditor.insert(sourceId, etag, alternateId, groupType);
			for (GroupMember member : (Set<GroupMember>) getMembers())
			{
				member.writeTo(groupEditor);
			}
			if (groupVCard != null)
			{
				groupVCard.writeTo(groupEditor);
			}
			changed = false;
			status = SyncEntity.STATUS_UNMODIFIED;
			break;

		// Covers unmodified, new and any other status: a pending delete wins; otherwise the group
		// is written only if it or any member changed.
		default:
			if (deleted)
			{
				groupEditor.delete();
				deleted = changed = false;
				break;
			}
			modified = changed;
			for (GroupMember member : (Set<GroupMember>) getMembers())
			{
				modified |= member.isChanged();
			}
			if (modified)
			{
				Logger.v("org.dmfs.contacts.Group", "update Group " + sourceId + " etag: " + etag);
				groupEditor.update(sourceId, etag, groupType);
				for (GroupMember member : (Set<GroupMember>) getMembers())
				{
					member.writeTo(groupEditor);
				}
				if (groupVCard != null)
				{
					groupVCard.writeTo(groupEditor);
				}
			}
			// status is not touched here, so a new group stays new after the update.
			changed = false;
			break;
		}
		return modified;
	}


	@Override
	public SyncEntity[] getEntities()
	{
		if (!membersLoaded && groupId != -1)
		{
			membersLoaded = provider.loadMembers(groupId, this);
		}

		// the group vcard, if any, is the last element
		SyncEntity[] array = (SyncEntity[]) getMembers().toArray(
			new SyncEntity[getMembers().size() + (groupVCard != null ? 1 : 0)]);
		if (groupVCard != null)
		{
			array[array.length - 1] = groupVCard;
		}
		return array;
	}


	@Override
	public boolean isFlagClear(int mode)
	{
		return (mode & 2) == mode;
	}


	@Override
	public void loadGroup(Cursor cursor)
	{
		// All columns are looked up by name, so the cursor must provide _ID, SOURCE_ID, SYNC1,
		// DIRTY, DELETED, SYNC2 and SYNC3.
		groupId = cursor.getLong(cursor.getColumnIndex(RawContacts._ID));

		String sourceEncoded = cursor.getString(cursor.getColumnIndex(RawContacts.SOURCE_ID));
		if (!TextUtils.isEmpty(sourceEncoded))
		{
			// the source string may be base64 encoded, try to decode
			try
			{
				sourceId = new String(Base64.decode(sourceEncoded, Base64.URL_SAFE | Base64.NO_WRAP));
				// make sure its starts with http (i.e the source should be an url
				if (!sourceId.startsWith("http"))
				{
					Logger.w("org.dmfs.contacts.Group", "illegal source '" + sourceId + "' in group " + groupId
						+ " - assuming new group");
					sourceId = null;
				}
			}
			catch (Exception groupuid)
			{
				// if anything goes wrong, we assume a new group
				Logger.w("org.dmfs.contacts.Group", "illegal base-64 '" + sourceEncoded + "' in group: " + groupId
					+ " - assuming new group");
				sourceId = null;
			}
		}

		etag = cursor.getString(cursor.getColumnIndex(RawContacts.SYNC1));
		boolean dirty = cursor.getInt(cursor.getColumnIndex(RawContacts.DIRTY)) != 0;
		boolean deleted = cursor.getInt(cursor.getColumnIndex(RawContacts.DELETED)) != 0;
		// Precedence runs deleted, then missing source, then dirty. For example, a dirty row whose
		// source decodes to something not starting with "http" is new, not modified.
		status = deleted ? SyncEntity.STATUS_REMOVED : TextUtils.isEmpty(sourceId) ? SyncEntity.STATUS_NEW : dirty ? SyncEntity.STATUS_MODIFIED : SyncEntity.STATUS_UNMODIFIED;

		// SYNC2 holds the uid that ContactsManager.assignUids writes.
		alternateId = cursor.getString(cursor.getColumnIndex(RawContacts.SYNC2));

		groupVCard = new GroupVCard(cursor);
		groupType = cursor.getString(cursor.getColumnIndex(RawContacts.SYNC3));

		if (TextUtils.isEmpty(groupType))
		{
			// no group type stored, use the default type
			groupType = SyncAdapter.groupType;
		}

		// Any type other than "apple" aborts construction; ContactsSource.loadGroup catches this
		// and skips the row.
		if (!"apple".equals(groupType))
		{
			throw new IllegalArgumentException(groupVCard + " has an unsupported grouptype: " + groupType);
		}

		// Only the text after the last '/' of the source is logged.
		Logger.v("org.dmfs.contacts.Group", "group: "
			+ (sourceId == null ? null : sourceId.substring(sourceId.lastIndexOf('/') + 1)) + " " + etag + " " + status
			+ " " + dirty + " " + deleted);
	}


	@Override
	public void removeEntity(SyncEntity syncClass)
	{
		// A removed member stays in the set with its deleted mark, so the next commit passes it to
		// writeTo; unknown entities are ignored.
		if (getMembers().contains(syncClass))
		{
			((GroupMember) syncClass).markDeleted();
			changed = true;
		}
		else if (syncClass == groupVCard)
		{
			groupVCard.markDeleted();
			changed = true;
		}
	}


	@Override
	public void loadContact(Cursor cursor)
	{
		// a group loads no contacts
	}


	@Override
	public void loadDataItems(Cursor cursor)
	{
		// a group has no data items
	}


	@Override
	public void loadMember(Cursor cursor)
	{
		try
		{
			// The member takes the current groupType, so loadGroup must have run first; a failing
			// row is logged and skipped.
			GroupMember member = new GroupMember(cursor, groupType);
			getMembers().add(member);
		}
		catch (Exception e)
		{
			Logger.e("org.dmfs.contacts.Group", "couldn't load member from cursor");
			e.printStackTrace();
		}
	}


	@Override
	public String getSyncType()
	{
		return sourceId;
	}


	@Override
	public String getEtag()
	{
		return etag;
	}


	@Override
	public void setSourceAndEtag(String sourceId, String etag)
	{
		// Only an etag change counts; for example, a new source id with the same etag is ignored.
		if (!TextUtils.equals(this.etag, etag))
		{
			this.etag = etag;
			this.sourceId = sourceId;
			changed = true;
		}
	}


	@Override
	public void setItems(List list)
	{
	}


	@Override
	public String getAlternateId()
	{
		return alternateId;
	}


	@Override
	public void copyFrom(SyncEntity source) throws IOException, DavAuthException, DavException, SyncException,
		VCardException, MimeDirParseException, MimeDirException
	{
		if (!(source instanceof ContactEntity))
		{
			throw new IOException("incompatible syncclass");
		}
		ContactEntity group = (ContactEntity) source;
		if (!group.isGroup())
		{
			throw new IOException("incompatible syncclass");
		}
		// delete our current members
		SyncEntity[] buffer = getEntities();
		// Old members are only marked deleted. They stay in the set next to the new ones. The last
		// element may be the group vcard, which is replaced below.
		for (SyncEntity member : buffer)
		{
			if (member instanceof GroupMember)
			{
				((GroupMember) member).markDeleted();
			}
		}

		// convert all members from the given syncclass
		Set newEntities = new HashSet();
		changed = true;
		sourceId = group.getSyncType();
		etag = group.getEtag();
		alternateId = group.getAlternateId();
		// groupType must be set before the loop, because addEntity builds each GroupMember with
		// this.groupType.
		groupType = group.getGroupKey();
		Logger.v("org.dmfs.contacts.Group", "copy group of type " + groupType);
		for (SyncEntity member : group.getMemberArray())
		{
			if (member instanceof MemberData)
			{
				String sourceUrl = member.getSyncType();
				// A duplicate source URL is added only once. The last SyncDisplayName replaces any
				// earlier vcard.
				if (!newEntities.contains(sourceUrl))
				{
					addEntity(member);
					newEntities.add(sourceUrl);
				}
			}
			else if (member instanceof SyncDisplayName)
			{
				groupVCard = new GroupVCard(member);
			}
		}
	}


	@Override
	public SyncEntity[] getMemberArray()
	{
		// The array may end with the group vcard.
		return getEntities();
	}


	@Override
	public SyncEntity addEntity(SyncEntity member) throws IOException
	{
		SyncEntity syncMember = null;
		if (member instanceof MemberData)
		{
			// Only MemberData produces a return value; a SyncDisplayName replaces the vcard and
			// returns null, and any other type is ignored.
			syncMember = new GroupMember(member, this.groupType);
			getMembers().add(syncMember);
		}
		else if (member instanceof SyncDisplayName)
		{
			groupVCard = new GroupVCard(member);
		}
		return syncMember;
	}


	@Override
	public String getGroupKey()
	{
		return groupType;
	}

}
