/*
 * Collects the account's contacts and groups into one map keyed by source id and exposes them as a
 * sync collection. The map is filled lazily on the first getEntities call: manager.loadGroups
 * passes each raw contact row back to loadContact, and memberSource.loadGroups is handed this same
 * loader. addEntity adds Group or Contact instances for incoming entities. commit writes every
 * member and then flushes the queued operations of both the manager and the helper.
 */
package org.dmfs.contacts;

import android.database.Cursor;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dmfs.sync.SyncCallback;
import org.dmfs.sync.SyncCollection;
import org.dmfs.sync.SyncNode;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.ContactEntity;

public final class ContactsSource implements org.dmfs.contacts.CursorLoader, SyncNode,
	SyncCollection
{

	private final ContactsManager manager;
	private final ContactsProviderHelper memberSource;
	/**
	 * Keys are source ids, or an entity's toString value when its source id is empty; values are
	 * Contact or Group instances.
	 */
	private final Map members = new HashMap();


	public ContactsSource(ContactsManager manager, ContactsProviderHelper contactsProviderHelper)
	{
		this.manager = manager;
		this.memberSource = contactsProviderHelper;
	}


	@Override
	public String getKey()
	{
		return "org.dmfs.contacts.ContactsSource";
	}


	@Override
	public void loadContact(Cursor cursor)
	{
		// Each call receives one raw contact row from ContactsManager.loadGroups.
		Contact contact = new Contact(cursor, manager);
		String sourceId = contact.getSyncType();
		// An empty source id is replaced by the object's string form, so the map never gets a null
		// or empty key.
		if (TextUtils.isEmpty(sourceId))
		{
			sourceId = contact.toString();
		}
		members.put(sourceId, contact);
	}


	@Override
	public void loadGroup(Cursor cursor)
	{
		// A row that fails to become a Group, such as one whose group type is not "apple"
		// (Group.loadGroup throws then), is printed and skipped.
		try
		{
			Group group = new Group(cursor, memberSource);
			String sourceId = group.getSyncType();
			if (TextUtils.isEmpty(sourceId))
			{
				sourceId = group.toString();
			}
			members.put(sourceId, group);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	@Override
	public boolean commit(SyncCallback callback) throws IOException
	{
		// Since modified starts false, true is returned only when a member changed. The flushes always
		// run, because nested syncs may have queued operations that no member reports here.
		// The commit call comes before || so every member is committed.
		boolean modified = false;
		for (Object member : members.values())
		{
			if (member instanceof Contact)
			{
				Contact contact = (Contact) member;
				modified = contact.commit(callback) || modified;
			}
			else if (member instanceof Group)
			{
				Group group = (Group) member;
				modified = group.commit(callback) || modified;
			}
		}
		manager.flush();
		memberSource.flush();
		return modified;
	}


	@Override
	public boolean supportsMode(int mode)
	{
		// True only when mode sets no bits outside 0x43; for example 0x41 passes and 0x04 fails.
		return (mode & 0x43) == mode;
	}


	@Override
	public SyncEntity[] getEntities()
	{
		// An empty map triggers the load, so a collection that is still empty after loading
		// queries again on the next call.
		if (members.size() == 0)
		{
			// load the contacts and groups on first access
			manager.loadGroups(this);
			memberSource.loadGroups(this);
		}
		// Every value is a Contact or a Group, which lets the values be copied into a SyncEntity
		// array.
		return (SyncEntity[]) members.values().toArray(new SyncEntity[members.size()]);
	}


	@Override
	public SyncEntity addEntity(SyncEntity syncClass)
	{
		// checked exceptions of the constructors are rethrown unchanged
		try
		{
			SyncEntity member = null;
			if (syncClass instanceof ContactEntity)
			{
				if (((ContactEntity) syncClass).isGroup())
				{
					member = new Group(syncClass, memberSource);
					String sourceId = syncClass.getSyncType();
					if (TextUtils.isEmpty(sourceId))
					{
						sourceId = syncClass.toString();
					}
					members.put(sourceId, member);
				}
				else
				{
					member = new Contact(syncClass, manager);
					String sourceId = syncClass.getSyncType();
					if (TextUtils.isEmpty(sourceId))
					{
						sourceId = syncClass.toString();
					}
					members.put(sourceId, member);
				}
			}
			else
			{
				// Anything that is not a ContactEntity reaches the caller as this plain Exception,
				// through sneakyThrow.
				throw new Exception("Incompatible Source Entity: " + syncClass.getClass().getName());
			}
			return member;
		}
		catch (Throwable t)
		{
			// sneakyThrow never returns; the throw keyword only tells the compiler that the method
			// ends here.
			throw sneakyThrow(t);
		}
	}


	@Override
	public String getEtagValue()
	{
		return null; // the source has no etag
	}


	@Override
	public void loadDataItems(Cursor cursor)
	{
		// ignore data items (member sources)
	}


	@Override
	public void setItems(List list)
	{
		// ignore members
	}


	@Override
	public void setSourceAndEtag(String sourceId, String etag)
	{
		// ignore etag
	}


	@Override
	public void removeEntity(SyncEntity syncClass)
	{
		// The entity stays in the map and is only flagged; for a Group, the actual delete happens
		// in its next commit.
		if (members.containsValue(syncClass))
		{
			if (syncClass instanceof Contact)
			{
				((Contact) syncClass).markChanged();
			}
			else if (syncClass instanceof Group)
			{
				((Group) syncClass).markChanged();
			}
		}
	}


	@Override
	public void loadMember(Cursor cursor)
	{
		// members are not loaded by the source
	}


	@Override
	public SyncEntity findEntity(SyncEntity syncClass)
	{
		// Only entities stored under their real source id can be found; an entry keyed by its
		// toString value is missed unless that string equals the source id.
		return (SyncEntity) members.get(syncClass.getSyncType());
	}


	// throws the given throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast is erased at runtime, so the original throwable propagates without wrapping
		// even when it is a checked exception.
		throw (T) thrown;
	}

}
