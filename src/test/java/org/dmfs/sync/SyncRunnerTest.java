package org.dmfs.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dmfs.sync.entities.SyncEntity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * Drives {@link SyncRunner} the way {@code SyncAdapter.doSync} does, between a server side with the mode bits of an incremental {@code VCardSource}
 * (0x12) and a phone side with those of {@code ContactsSource} (0x43). The two sides are minimal doubles of the sync interfaces, because the real sources
 * don't compile yet.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncRunnerTest
{
	// entity status values: 1 unchanged, 2 new, 3 modified/added, 4 removed, 5 unknown
	private final Side server = new Side("server", 0x12);
	private final Side phone = new Side("phone", 0x43);
	private final SyncCallback callback = new SyncCallback();


	private boolean sync(boolean oneWay, boolean strict, int strategy, int limit) throws Exception
	{
		SyncRunner runner = new SyncRunner(server, phone, oneWay, strict, callback);
		runner.setCommitInterval(2);
		boolean synced = runner.run(new SyncStrategy(strategy), limit);
		runner.commit();
		return synced;
	}


	@Test
	public void twoWaySyncCreatesUploadsAndRemoves() throws Exception
	{
		server.put("http://h/new.vcf", "new card", 3);
		server.put("http://h/gone.vcf", null, 4);
		phone.put("http://h/gone.vcf", "old card", 1);
		phone.put("http://h/edited.vcf", "edited on the phone", 3);

		assertTrue(sync(false, false, 2, 80));

		// a new server entry is created locally, after being preloaded
		assertEquals("new card", phone.value("http://h/new.vcf"));
		assertTrue(server.preloaded.contains("http://h/new.vcf"));
		// the server deletion is applied on the phone
		assertFalse(phone.entries.containsKey("http://h/gone.vcf"));
		// the local change goes to the server entry the server side hands out for it
		assertEquals("edited on the phone", server.value("http://h/edited.vcf"));
		assertEquals(2, server.commits);
		assertEquals(2, phone.commits);
		assertFalse(callback.isIncomplete());
	}


	@Test
	public void conflictsAreResolvedByTheStrategy() throws Exception
	{
		server.put("http://h/c.vcf", "server version", 5);
		phone.put("http://h/c.vcf", "phone version", 3);
		sync(false, false, 1, 80);
		assertEquals("server version", phone.value("http://h/c.vcf"));
		assertEquals("server version", server.value("http://h/c.vcf"));

		server.put("http://h/c.vcf", "server version", 5);
		phone.put("http://h/c.vcf", "phone version", 3);
		sync(false, false, 2, 80);
		assertEquals("phone version", phone.value("http://h/c.vcf"));
		assertEquals("phone version", server.value("http://h/c.vcf"));
	}


	@Test
	public void oneWaySyncKeepsThePhoneSideFromTheServer() throws Exception
	{
		server.put("http://h/c.vcf", "server version", 5);
		phone.put("http://h/c.vcf", "phone version", 3);
		phone.put("http://h/edited.vcf", "edited on the phone", 3);
		phone.put(null, "local only", 2);

		sync(true, false, 1, 80);

		// the server wins a conflict, local changes and new local entries are not uploaded but kept
		assertEquals("server version", phone.value("http://h/c.vcf"));
		assertNull(server.value("http://h/edited.vcf"));
		assertEquals("edited on the phone", phone.value("http://h/edited.vcf"));
		assertEquals("local only", phone.value(null));
		assertFalse(server.entries.containsKey(null));
	}


	@Test
	public void strictOneWaySyncRevertsAndRemovesLocalChanges() throws Exception
	{
		phone.put("http://h/edited.vcf", "edited on the phone", 3);
		phone.put(null, "local only", 2);

		sync(true, true, 1, 80);

		// the local change is overwritten by the server entry and the local-only entry is removed
		assertEquals(null, phone.value("http://h/edited.vcf"));
		assertTrue(phone.entries.containsKey("http://h/edited.vcf"));
		assertFalse(phone.entries.containsKey(null));
		assertNull(server.value("http://h/edited.vcf"));
	}


	@Test
	public void runStopsAtTheLimitAndReturnsFalse() throws Exception
	{
		for (int i = 0; i < 5; ++i)
		{
			server.put("http://h/" + i + ".vcf", "card " + i, 3);
		}

		// chunks of 2 are synced until the limit of 3 is reached
		assertFalse(sync(false, false, 2, 3));
		assertEquals(4, phone.entries.size());

		// the next run, with the entries written on the phone, syncs the rest
		for (Entry entry : phone.entries.values())
		{
			entry.status = 1;
		}
		assertTrue(sync(false, false, 2, 80));
		assertEquals(5, phone.entries.size());
	}


	@Test
	public void anEntityThatCannotBeCreatedMakesTheRunIncomplete() throws Exception
	{
		server.put("http://h/bad.vcf", "refused", 3);
		server.put("http://h/good.vcf", "accepted", 3);
		phone.refused = "refused";

		assertTrue(sync(false, false, 2, 80));

		assertTrue(callback.isIncomplete());
		assertEquals("accepted", phone.value("http://h/good.vcf"));
		assertFalse(phone.entries.containsKey("http://h/bad.vcf"));
	}


	@Test
	public void collectionsAreSyncedMemberByMember() throws Exception
	{
		// a changed group card on the server lists all its members with unknown status and provides its etag (mode 0x05, as the old
		// VCardAdapter); a phone group reports unmodified members and stores the etag (mode 0x09, as Group)
		Side serverGroup = server.putCollection("http://h/group.vcf", "new version", 0x05, 3);
		serverGroup.etag = "e2";
		Side phoneGroup = phone.putCollection("http://h/group.vcf", "old version", 0x09, 1);
		serverGroup.put("member:a", "a", 5);
		serverGroup.put("member:c", "c", 5);
		phoneGroup.put("member:b", "b", 1);
		phoneGroup.put("member:c", "old c", 1);

		sync(false, false, 2, 80);

		// strict one-way from the server: a is added, c updated, b (only on the phone) removed
		assertEquals(Arrays.asList("member:c", "member:a"), new ArrayList<String>(phoneGroup.entries.keySet()));
		assertEquals("c", phoneGroup.value("member:c"));
		assertEquals(2, phoneGroup.commits);
		// the phone group stores the etag of the server group
		assertEquals("e2", phoneGroup.etag);
	}

	/**
	 * An entry: a contact or a data item.
	 */
	private static class Entry implements SyncEntity
	{
		final String key;
		String value;
		int status;


		Entry(String key, String value, int status)
		{
			this.key = key;
			this.value = value;
			this.status = status;
		}


		@Override
		public boolean isFlagClear(int features)
		{
			return features == 0;
		}


		@Override
		public boolean isSameValue(SyncEntity entity)
		{
			return value == null ? ((Entry) entity).value == null : value.equals(((Entry) entity).value);
		}


		@Override
		public String getSyncType()
		{
			return key;
		}


		@Override
		public boolean isSameKind(SyncEntity entity)
		{
			return key != null && key.equals(entity.getSyncType());
		}


		@Override
		public void copyFrom(SyncEntity other)
		{
			value = ((Entry) other).value;
		}


		@Override
		public int getStatus()
		{
			return status;
		}


		@Override
		public boolean isClean()
		{
			return true;
		}


		@Override
		public String getAlternateId()
		{
			return null;
		}


		@Override
		public String getGroupKey()
		{
			return null;
		}
	}

	/**
	 * One side: entries by key. findEntity hands out an unchanged entry for a key it doesn't know, as an incremental VCardSource does.
	 */
	private static class Side extends Entry implements SyncNode, SyncCollection
	{
		final int mode;
		final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();
		final List<String> preloaded = new ArrayList<String>();
		int commits;
		String refused;
		String etag;


		Side(String key, int mode)
		{
			super(key, null, 1);
			this.mode = mode;
		}


		void put(String key, String value, int status)
		{
			entries.put(key, new Entry(key, value, status));
		}


		Side putCollection(String key, String value, int mode, int status)
		{
			Side collection = new Side(key, mode);
			collection.value = value;
			collection.status = status;
			entries.put(key, collection);
			return collection;
		}


		String value(String key)
		{
			return entries.containsKey(key) ? entries.get(key).value : null;
		}


		@Override
		public boolean supportsMode(int flags)
		{
			return (flags & mode) == flags;
		}


		@Override
		public SyncEntity[] getEntities()
		{
			return entries.values().toArray(new SyncEntity[entries.size()]);
		}


		@Override
		public SyncEntity findEntity(SyncEntity entity)
		{
			if (!entries.containsKey(entity.getSyncType()))
			{
				put(entity.getSyncType(), null, 1);
			}
			return entries.get(entity.getSyncType());
		}


		@Override
		public SyncEntity addEntity(SyncEntity entity) throws SyncException
		{
			if (refused != null && refused.equals(((Entry) entity).value))
			{
				throw new SyncException("refused");
			}
			put(entity.getSyncType(), ((Entry) entity).value, 6);
			return entries.get(entity.getSyncType());
		}


		@Override
		public void removeEntity(SyncEntity entity)
		{
			entries.values().remove(entity);
		}


		@Override
		public boolean commit(SyncCallback callback)
		{
			commits++;
			return true;
		}


		@Override
		public String getKey()
		{
			return key;
		}


		@Override
		public String getEtagValue()
		{
			return etag;
		}


		@Override
		public void setItems(List list)
		{
			for (Object entity : list)
			{
				preloaded.add(((SyncEntity) entity).getSyncType());
			}
		}


		@Override
		public void setSourceAndEtag(String sourceId, String etag)
		{
			this.etag = etag;
		}
	}
}
