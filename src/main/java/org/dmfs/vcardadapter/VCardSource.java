/*
 * Adapts a CardDavClient to the sync framework's node and collection interfaces by keeping a map
 * from string keys to ContactEntity objects built on that client. setItems asks the client to
 * fetch cards for the given sync types before entities are read. getEntities fills the map from
 * the client's added, updated and deleted URL lists, and findEntity and addEntity insert entries
 * on demand. commit then passes the callback to every stored entity and reports whether any of
 * them changed.
 */
package org.dmfs.vcardadapter;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dmfs.dav.CardDavClient;
import org.dmfs.logging.Logger;
import org.dmfs.sync.SyncCallback;
import org.dmfs.sync.SyncCollection;
import org.dmfs.sync.SyncNode;
import org.dmfs.sync.entities.SyncEntity;

public final class VCardSource implements SyncNode, SyncCollection
{
	private final CardDavClient syncSource;
	private Map entities = new HashMap();
	private boolean dirty = false;


	public VCardSource(CardDavClient cardDavClient)
	{
		syncSource = cardDavClient;
	}


	@Override
	public final void setSourceAndEtag(String name, String value)
	{
		// nothing to do
	}


	@Override
	public final void setItems(List entities)
	{
		// Only non-empty sync types are collected, so null or empty keys are dropped, and no fetch
		// is requested when none remain.
		List keys = new ArrayList();

		for (Iterator iterator = entities.iterator(); iterator.hasNext();)
		{
			final SyncEntity entity = (SyncEntity) iterator.next();
			final String key = entity.getSyncType();
			if (!TextUtils.isEmpty(key))
			{
				keys.add(key);
			}
		}

		Logger.v("org.dmfs.vcardadapter.VCardSource", "preloading " + keys.size() + " entities");
		if (keys.size() > 0)
		{
			syncSource.fetchCards(keys);
		}
	}


	@Override
	public final boolean supportsMode(int flags)
	{
		if (syncSource.isIncremental())
		{
			// 0x12 allows only bits 0x02 and 0x10, so the flags pass only if they set no other
			// bit: 0x10 gives 0x10 and passes, while 0x11 gives 0x10, which differs from 0x11 and
			// fails. Flags of 0 pass in both branches.
			return ((flags & 0x12) == flags);
		}
		else
		{
			// Non-incremental clients accept only bit 0x01 or no flags at all.
			return (flags & 1) == flags;
		}
	}


	@Override
	public final boolean commit(SyncCallback syncItem) throws IOException
	{
		boolean modified = false;
		for (Iterator it = entities.values().iterator(); it.hasNext();)
		{
			// commit is called before the ||, so every entity is updated. Writing modified
			// || ... would skip the rest once one entity reports a change.
			modified = ((ContactEntity) it.next()).commit(syncItem) || modified;
		}

		// dirty is reset only after every entity has committed; if an entity's commit throws, the
		// flag keeps its value.
		dirty = false;
		return modified;
	}


	@Override
	public final SyncEntity[] getEntities()
	{
		// The three loops run in order and put overwrites earlier entries, so a URL that is both
		// added and deleted ends with STATUS_REMOVED. Entries stored by earlier calls, findEntity
		// or addEntity remain in the map and are returned too.
		for (Iterator iterator = syncSource.getAddedUrls(); iterator.hasNext();)
		{
			String key = (String) iterator.next();
			entities.put(key, new ContactEntity(syncSource, key, syncSource.getEtag(key), SyncEntity.STATUS_MODIFIED));
		}

		for (Iterator iterator = syncSource.getUpdatedUrls(); iterator.hasNext();)
		{
			String key = (String) iterator.next();
			entities.put(key, new ContactEntity(syncSource, key, syncSource.getEtag(key), SyncEntity.STATUS_UNKNOWN));
		}

		for (Iterator iterator = syncSource.getDeletedUrls(); iterator.hasNext();)
		{
			String key = (String) iterator.next();
			entities.put(key, new ContactEntity(syncSource, key, syncSource.getEtag(key), SyncEntity.STATUS_REMOVED));
		}

		return (SyncEntity[]) entities.values().toArray(new SyncEntity[0]);
	}


	@Override
	public final String getKey()
	{
		return "org.dmfs.vcardadapter.VCardSource";
	}


	@Override
	public final SyncEntity findEntity(SyncEntity entity)
	{
		// An unknown key gets a placeholder with an empty etag. In incremental mode an entry the
		// client did not report is treated as unmodified; otherwise it is treated as removed. The
		// placeholder is stored so that later lookups and commit see the same object.
		String key = entity.getSyncType();
		SyncEntity result = (SyncEntity) entities.get(key);
		if (result == null)
		{
			result = new ContactEntity(syncSource, key, "", syncSource.isIncremental() ? SyncEntity.STATUS_UNMODIFIED : SyncEntity.STATUS_REMOVED);
			entities.put(key, result);
		}

		return result;
	}


	@Override
	public final SyncEntity addEntity(SyncEntity template) throws IOException
	{

		// Only instances of the contacts ContactEntity class are wrapped, and the local
		// ContactEntity is built from the template and the client.
		if (org.dmfs.sync.entities.contacts.ContactEntity.class.isInstance(template))
		{
			// we handle only params of class ContactEntity
			SyncEntity result = new ContactEntity(template, syncSource);

			String key = result.getSyncType();
			// A template without a sync type is stored under its toString value, so it still
			// reaches commit.
			if (TextUtils.isEmpty(key))
			{
				key = result.toString();
			}

			entities.put(key, result);

			return result;
		}
		else
		{
			// Only ContactEntity templates are handled; anything else adds nothing and returns null.
			return null;
		}
	}


	@Override
	public final void removeEntity(SyncEntity entity)
	{
		// A null entity is ignored; any other argument must be a ContactEntity or the cast throws
		// ClassCastException.
		if (entity != null)
		{
			((ContactEntity) entity).remove();
			dirty = true;
		}
	}


	@Override
	public final String getEtagValue()
	{
		return null;
	}

}
