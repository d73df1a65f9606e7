package org.dmfs.sync;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dmfs.dav.exception.DavAuthException;
import org.dmfs.dav.exception.DavException;
import org.dmfs.logging.Logger;
import org.dmfs.mimedir.exceptions.MimeDirException;
import org.dmfs.mimedir.exceptions.MimeDirParseException;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.util.VCardException;

/**
 * This class does the actual sync between a source (the server) and a destination (the phone) {@link SyncCollection}.
 * 
 */
public class SyncRunner implements ConflictResolutionCallback
{
	private final static String TAG = "org.dmfs.sync.SyncRunner";

	/**
	 * Resolver used for nested syncs, the source always wins.
	 */
	private static final ConflictResolver mSourceWinsResolver = new SyncStrategy(RESOLVE_SOURCE_WINS);

	/**
	 * The default chunk size. Limits the amount of entities fetched per cycle.
	 */
	private static final int DEFAULT_CHUNK_SIZE = 25;

	/**
	 * The sources to sync.
	 */
	private SyncCollection mDestination, mSource;

	/**
	 * Handed to the commits of both sides; marked incomplete when an entity is left out.
	 */
	private final SyncCallback mCallback;

	/**
	 * All paired entities, keyed by their source identifier.
	 */
	private Map<String, SyncPair> mPairs = new HashMap<String, SyncPair>();

	/**
	 * Filled by pairEntities and sortEntityPair, then drained chunk by chunk in run.
	 */
	private List<SyncPair> mNewEntities = new ArrayList<SyncPair>();
	private List<SyncPair> mUpdatedEntities = new ArrayList<SyncPair>();
	private List<SyncPair> mRemovedEntities = new ArrayList<SyncPair>();
	/**
	 * Keyed by conflict id, which is the insertion index.
	 */
	private Map<Integer, SyncPair> mConflictingEntities = new HashMap<Integer, SyncPair>();
	private boolean mCanceled = false;

	/**
	 * Nested syncs in updateEntities run only while this is true.
	 */
	private boolean mDeepSync = true;

	/**
	 * Defines if the sync should be one way.
	 */
	private boolean mOneWaySync = false;

	/**
	 * Defines if the sync behaves strict. This means that missing entites in the destination makes the SyncRunner believe they were removed. Default behaviour
	 * (false) is that the SyncRunner suppose the destination entitiy was just not provided correctly.
	 */
	private boolean mStrictOneWaySync = false;

	/**
	 * The current chunk size.
	 */
	private int mChunkSize = DEFAULT_CHUNK_SIZE;

	/**
	 * Creates a new SyncRunner and defines if the sync will be one way.
	 * 
	 * @param source
	 * 
	 * @param dest
	 * 
	 * @param oneWaySync
	 *            If set to true the sync is one way only.
	 * @param callback
	 *            Handed to the commits of both sides.
	 */
	public SyncRunner(SyncCollection source, SyncCollection dest, boolean oneWaySync, boolean strictOneWay, SyncCallback callback)
	{
		mCallback = callback;
		mSource = source;
		mDestination = dest;
		mOneWaySync = oneWaySync;
		mStrictOneWaySync = strictOneWay;
	}

	/**
	 * Sets the number of entities preloaded and synced per chunk.
	 */
	public void setCommitInterval(int chunkSize)
	{
		// Values below 1 are ignored and the previous size is kept.
		if (chunkSize >= 1)
		{
			mChunkSize = chunkSize;
		}
	}

	/**
	 * Synchronizes the entities between this syncable source an the modified remotes.
	 * 
	 * @return <code>false</code> if the limit was reached before all entities were synced, <code>true</code> otherwise.
	 */
	public boolean run(ConflictResolver resolver, int limit) throws IOException, DavAuthException, DavException, SyncException, VCardException,
		MimeDirParseException, MimeDirException
	{
		Logger.v(TAG, "pairing entities");
		pairEntities();

		Logger.v(TAG, "sorting " + mPairs.size() + " pairs");
		sortEntityPairs();

		Logger.i(TAG, "r/u/n: " + mRemovedEntities.size() + "/" + mUpdatedEntities.size() + "/" + mNewEntities.size());

		for (SyncPair p : mRemovedEntities)
		{
			removeEntities(p);
		}

		int current = 0;
		mRemovedEntities.clear();
		mRemovedEntities = null;
		boolean limited = false;
		while (mUpdatedEntities.size() > 0)
		{
			// A limit of 0 or less means no limit, and nested syncs pass -1. Updated and new pairs
			// share one counter. Returning here leaves the new pairs and all conflicts untouched.
			if (limit > 0 && limit <= current)
			{
				return false;
			}
			syncUpdatedChunk(makeChunk(mUpdatedEntities));
			// The counter grows by the full chunk size even when a chunk is smaller, so the limit
			// is only checked between chunks. With a chunk size of 25 and a limit of 30, two
			// chunks (up to 50 pairs) run before the loop stops.
			current += mChunkSize;
		}

		while (mNewEntities.size() > 0)
		{
			if (limit > 0 && limit <= current)
			{
				limited = true;
				break;
			}
			syncChunk(makeChunk(mNewEntities));
			current += mChunkSize;
		}

		handleConflicts(resolver);

		return !limited;
	}

	private List<SyncPair> makeChunk(List<SyncPair> list)
	{
		List<SyncPair> chunkentities;
		if (list.size() > 0)
		{
			chunkentities = new ArrayList<SyncPair>(list.subList(0, list.size() > mChunkSize ? mChunkSize : list.size()));
			// SyncPair doesn't override equals, so removeAll removes exactly these pairs. With 60
			// pairs and a chunk size of 25 the chunks hold 25, 25 and 10.
			list.removeAll(chunkentities);
		}
		else
		{
			chunkentities = new ArrayList<SyncPair>();
		}
		return chunkentities;
	}

	private void syncUpdatedChunk(List<SyncPair> chunk) throws IOException, DavAuthException, DavException, SyncException, VCardException,
		MimeDirParseException, MimeDirException
	{
		fetchNewChunk(chunk);
		// update items
		for (SyncPair p : chunk)
		{
			updateEntities(p);
		}
	}

	private void syncChunk(List<SyncPair> chunk) throws IOException, DavAuthException, DavException, SyncException, VCardException,
		MimeDirParseException, MimeDirException
	{
		fetchNewChunk(chunk);

		for (SyncPair p : chunk)
		{
			createNewEntities(p);
		}
	}

	private void fetchNewChunk(List<SyncPair> chunk)
	{
		List<SyncEntity> dest = new ArrayList<SyncEntity>();
		List<SyncEntity> source = new ArrayList<SyncEntity>();
		for (SyncPair s : chunk)
		{
			if (s.source != null)
			{
				source.add(s.source);
			}
			if (!mOneWaySync && s.dest != null)
			{
				dest.add(s.dest);
			}
		}
		// Each chunk is preloaded in one batch per side before copying. In a one-way sync the
		// destination entities are not preloaded.
		prefetchEntities(dest, false);
		prefetchEntities(source, true);
	}

	private void prefetchEntities(List<SyncEntity> entities, boolean forSource)
	{

		SyncCollection collection = forSource ? mSource : mDestination;
		if (collection instanceof SyncNode)
		{
			((SyncNode) collection).setItems(entities);
		}

	}

	/**
	 * Pairs all entities from the source and destination by source identifier. This will generate a list of source pairs and a list of new destination entities.
	 * 
	 * @throws Exception
	 */
	private void pairEntities() throws IOException, DavAuthException, DavException, SyncException, VCardException,
		MimeDirParseException, MimeDirException
	{
		// pair source entities
		for (SyncEntity entity : mSource.getEntities())
		{
			int sStatus = entity.getStatus();
			SyncPair pair = new SyncPair(entity, sStatus, null, 0);
			String source = entity.getSyncType();
			// Status 2 or a missing source identifier means the entity was never paired, while a
			// deleted entity without identifier goes straight to removal. Any other entity is
			// keyed by its source identifier, and a later entity with the same identifier replaces
			// the earlier one.
			if (sStatus == SyncEntity.STATUS_NEW || (TextUtils.isEmpty(source) && sStatus != SyncEntity.STATUS_REMOVED))
			{
				this.mNewEntities.add(pair);
			}
			else if (sStatus == SyncEntity.STATUS_REMOVED && TextUtils.isEmpty(source))
			{
				this.mRemovedEntities.add(pair);
			}
			else
			{
				mPairs.put(source, pair);
			}
		}

		for (SyncEntity entity : mDestination.getEntities())
		{
			String source = entity.getSyncType();
			int dStatus = entity.getStatus();
			// add new destination entities to source
			if (dStatus == SyncEntity.STATUS_NEW || (TextUtils.isEmpty(source) && dStatus != SyncEntity.STATUS_REMOVED))
			{
				// Destination-only entities are created in the source in two-way syncs. In strict
				// one-way syncs createNewEntities removes them from the destination instead.
				if (mOneWaySync == false || mStrictOneWaySync)
				{
					this.mNewEntities.add(new SyncPair(null, 0, entity, SyncEntity.STATUS_NEW));
				}
			}
			else if (dStatus == SyncEntity.STATUS_REMOVED && TextUtils.isEmpty(source))
			{
				if (mOneWaySync == false || mStrictOneWaySync)
				{
					this.mRemovedEntities.add(new SyncPair(null, 0, entity, SyncEntity.STATUS_REMOVED));
				}
			}
			else
			{
				// find the pair of the source entity
				SyncPair pair = mPairs.get(source);
				if (pair != null)
				{
					// In a non-strict one-way sync destination changes are ignored, so an
					// unchanged source leaves nothing to do and the pair is dropped.
					if (pair.sourceStatus == SyncEntity.STATUS_UNMODIFIED && (pair.destStatus == SyncEntity.STATUS_UNMODIFIED || (mOneWaySync && !mStrictOneWaySync)))
					{
						// nothing to sync for this pair
						mPairs.remove(source);
					}

					else
					{
						pair.dest = entity;
						// in a non-strict one way sync the destination is treated as unchanged unless it was deleted
						if (mOneWaySync && !mStrictOneWaySync && dStatus != SyncEntity.STATUS_REMOVED)
						{
							pair.destStatus = SyncEntity.STATUS_UNMODIFIED;
						}
						else
						{
							pair.destStatus = dStatus;
						}
					}

				}
				else
				{
					// A destination entity whose source identifier matched no source entity gets
					// source status 0. sortEntityPairs fills that side in
					// resolveEmptySourceStatus.
					mPairs.put(source, new SyncPair(null, 0, entity, dStatus));
				}
			}
		}
	}

	/**
	 * Sort all entity pairs into new entities, updated entities, removed entities and conflicting entities.
	 * 
	 * @throws Exception
	 */
	private void sortEntityPairs() throws IOException, DavAuthException, DavException, SyncException, VCardException,
		MimeDirParseException, MimeDirException
	{
		SyncPair pair;
		for (String key : mPairs.keySet())
		{

			pair = mPairs.get(key);

			// Missing counterparts are filled in before unknown stati are resolved, so the checks
			// below can compare both sides.
			if (pair.source == null)
			{
				resolveEmptySourceStatus(pair);
			}

			if (pair.dest == null)
			{
				resolveEmptyDestStatus(pair);
			}

			// right, now we should have a valid source and dest entities and stati...
			if (pair.sourceStatus == SyncEntity.STATUS_UNKNOWN)
			{
				// When both sides are unknown this call settles both stati, which is why the
				// destination check is only an else branch.
				resolveUnknownSourceStatus(pair);
			}
			else if (pair.destStatus == SyncEntity.STATUS_UNKNOWN)
			{
				resolveUnknownDestStatus(pair);
			}

			considerSourceReportsUpdates(pair);

			sortEntityPair(pair);
		}

	}

	/**
	 * Fills in the source side of a pair that only has a destination entity. The outcome depends
	 * on source features 1 and 2, and a source with neither feature is rejected.
	 */
	private void resolveEmptySourceStatus(SyncPair pair) throws IOException, DavAuthException, DavException, SyncException, VCardException,
		MimeDirParseException, MimeDirException
	{
		SyncCollection source = mSource;

		if (source.supportsMode(1) && source.supportsMode(2))
		{
			// A modified or unknown destination entity without a source counterpart is treated as
			// new and created in the source.
			if (pair.destStatus == SyncEntity.STATUS_UNKNOWN || pair.destStatus == SyncEntity.STATUS_MODIFIED)
			{
				pair.destStatus = SyncEntity.STATUS_NEW;
			}
			else if (pair.destStatus == SyncEntity.STATUS_REMOVED)
			{
				pair.sourceStatus = SyncEntity.STATUS_REMOVED;
			}
			else
			{
				throw new SyncException("no source reported for " + pair.dest.getSyncType());
			}
		}
		else if (source.supportsMode(1) && !source.supportsMode(2))
		{
			if (pair.destStatus == SyncEntity.STATUS_UNKNOWN)
			{
				// Without feature 2 a missing source entity counts as deleted. An unknown
				// destination becomes modified, so the pair sorts as a delete/modify case.
				pair.sourceStatus = SyncEntity.STATUS_REMOVED;
				pair.destStatus = SyncEntity.STATUS_MODIFIED;
			}
			else
			{
				pair.sourceStatus = SyncEntity.STATUS_REMOVED;
			}

		}
		else if (source.supportsMode(2) && !source.supportsMode(1))
		{
			if (pair.destStatus == SyncEntity.STATUS_UNKNOWN)
			{
				pair.destStatus = SyncEntity.STATUS_MODIFIED;

				try
				{
					// A null result means the source entity is gone, so the destination entity is
					// recreated as new.
					pair.source = source.findEntity(pair.dest);

					if (pair.source == null)
					{
						pair.destStatus = SyncEntity.STATUS_NEW;
						pair.sourceStatus = SyncEntity.STATUS_REMOVED;
					}
					else
					{
						pair.sourceStatus = pair.source.getStatus();
					}
				}
				catch (Exception me)
				{
					// the source can't read the entity, keep the current status
				}
			}
			else
			{
				// The source is assumed unchanged. It is only looked up when the destination lacks
				// feature 64, and if none exists a live destination entity becomes new.
				pair.sourceStatus = SyncEntity.STATUS_UNMODIFIED;

				if (!mDestination.supportsMode(64))
				{
					pair.source = source.findEntity(pair.dest);

					if (pair.source == null && pair.destStatus != SyncEntity.STATUS_REMOVED)
					{
						pair.destStatus = SyncEntity.STATUS_NEW;
					}
				}
			}
		}
		else if (!source.supportsMode(1) && !source.supportsMode(2))
		{
			throw new SyncException("invalid source features: " + key(source));
		}
	}

	/**
	 * Mirror of resolveEmptySourceStatus for a pair that only has a source entity. With source
	 * feature 32 the destination is asked for the counterpart before the entity is treated as new.
	 */
	private void resolveEmptyDestStatus(SyncPair pair) throws IOException, DavAuthException, DavException, SyncException, VCardException,
		MimeDirParseException, MimeDirException
	{
		SyncCollection dest = mDestination;

		if (dest.supportsMode(1) && dest.supportsMode(2))
		{
			if (pair.sourceStatus == SyncEntity.STATUS_UNKNOWN || pair.sourceStatus == SyncEntity.STATUS_MODIFIED)
			{
				if (mSource.supportsMode(32))
				{
					pair.dest = dest.findEntity(pair.source);

					if (pair.dest == null)
					{
						pair.sourceStatus = SyncEntity.STATUS_NEW;
					}
					else
					{
						pair.destStatus = pair.dest.getStatus();
					}
				}
				else
				{
					pair.sourceStatus = SyncEntity.STATUS_NEW;
				}
			}
			else if (pair.sourceStatus == SyncEntity.STATUS_REMOVED)
			{
				pair.destStatus = SyncEntity.STATUS_REMOVED;
			}
			else
			{
				throw new SyncException("no destination reported for " + pair.source.getSyncType());
			}
		}
		else if (dest.supportsMode(1) && !dest.supportsMode(2))
		{
			if (pair.sourceStatus == SyncEntity.STATUS_UNKNOWN)
			{
				pair.sourceStatus = SyncEntity.STATUS_MODIFIED;
				pair.destStatus = SyncEntity.STATUS_REMOVED;
			}
			else
			{
				pair.destStatus = SyncEntity.STATUS_REMOVED;
			}

		}
		else if (dest.supportsMode(2) && !dest.supportsMode(1))
		{
			if (pair.sourceStatus == SyncEntity.STATUS_UNKNOWN)
			{
				pair.destStatus = SyncEntity.STATUS_REMOVED;

				try
				{
					pair.dest = dest.findEntity(pair.source);

					if (pair.dest == null)
					{
						pair.sourceStatus = SyncEntity.STATUS_NEW;
						pair.destStatus = SyncEntity.STATUS_REMOVED;
					}
					else
					{
						pair.destStatus = pair.dest.getStatus();
					}
				}
				catch (Exception de)
				{
					// the destination can't read the entity, keep the current status
				}

			}
			else
			{
				pair.destStatus = SyncEntity.STATUS_UNMODIFIED;
				pair.dest = dest.findEntity(pair.source);

				if (pair.dest == null && pair.sourceStatus != SyncEntity.STATUS_REMOVED)
				{
					pair.sourceStatus = SyncEntity.STATUS_NEW;
				}
			}
		}
		else if (!dest.supportsMode(1) && !dest.supportsMode(2))
		{
			throw new SyncException("invalid destination features: " + key(dest));
		}
	}

	private void resolveUnknownSourceStatus(SyncPair pair) throws IOException, DavAuthException, DavException, SyncException, VCardException,
		MimeDirParseException, MimeDirException
	{

		SyncCollection source = mSource;

		if (!source.supportsMode(1))
		{
			// Without feature 1 the source can't report its own changes. Feature 16 allows a
			// content comparison; otherwise the entity is assumed modified.
			if (source.supportsMode(16) && pair.source.isSameValue(pair.dest))
			{
				pair.sourceStatus = SyncEntity.STATUS_UNMODIFIED;
			}
			else
			{
				pair.sourceStatus = SyncEntity.STATUS_MODIFIED;
			}
			return;

		}

		switch (pair.destStatus)
		{

		case SyncEntity.STATUS_UNMODIFIED:
			if (!pair.source.isSameValue(pair.dest))
			{
				pair.sourceStatus = SyncEntity.STATUS_MODIFIED;
			}
			else
			{
				pair.sourceStatus = SyncEntity.STATUS_UNMODIFIED;
			}
			break;

		case SyncEntity.STATUS_NEW:
			throw new SyncException("destination reports existing entity as new: " + pair.source.getSyncType());

		case SyncEntity.STATUS_MODIFIED:
			// The source counts as unchanged if its current tag equals the tag the destination
			// stored for it.
			if (pair.source.isFlagClear(1) && pair.dest.isFlagClear(2)
					&& etag(pair.source).equals(etag(pair.dest)))
			{
				pair.sourceStatus = SyncEntity.STATUS_UNMODIFIED;
			}
			else
			{
				pair.sourceStatus = SyncEntity.STATUS_MODIFIED;
			}
			break;

		case SyncEntity.STATUS_REMOVED:
			if (pair.source.isFlagClear(1) && pair.dest.isFlagClear(2)
					&& TextUtils.equals(etag(pair.source), etag(pair.dest)))
			{
				pair.sourceStatus = SyncEntity.STATUS_UNMODIFIED;
			}
			else
			{
				pair.sourceStatus = SyncEntity.STATUS_MODIFIED;
			}
			break;

		case SyncEntity.STATUS_UNKNOWN:
			// With both sides unknown, one content comparison decides both stati.
			if (!pair.source.isSameValue(pair.dest))
			{
				pair.sourceStatus = SyncEntity.STATUS_MODIFIED;
				pair.destStatus = SyncEntity.STATUS_MODIFIED;
			}
			else
			{
				pair.sourceStatus = SyncEntity.STATUS_UNMODIFIED;
				pair.destStatus = SyncEntity.STATUS_UNMODIFIED;
			}
			break;

		default:
			throw new SyncException("invalid status " + pair.destStatus + " for " + pair.dest.getSyncType());

		}

	}

	private void resolveUnknownDestStatus(SyncPair pair) throws IOException, DavAuthException, DavException, SyncException, VCardException,
		MimeDirParseException, MimeDirException
	{
		if (!mDestination.supportsMode(1))
		{
			if (mDestination.supportsMode(16) && pair.dest.isSameValue(pair.source))
			{
				pair.destStatus = SyncEntity.STATUS_UNMODIFIED;
			}
			else
			{
				pair.destStatus = SyncEntity.STATUS_MODIFIED;
			}
			return;
		}

		switch (pair.sourceStatus)
		{
		case SyncEntity.STATUS_UNMODIFIED:
			if (!pair.dest.isSameValue(pair.source))
			{
				pair.destStatus = SyncEntity.STATUS_MODIFIED;
			}
			else
			{
				pair.destStatus = SyncEntity.STATUS_UNMODIFIED;
			}
			break;

		case SyncEntity.STATUS_NEW:
			throw new SyncException("source reports existing entity as new: " + pair.dest.getSyncType());

		case SyncEntity.STATUS_MODIFIED:
			if (pair.dest.isFlagClear(1) && pair.source.isFlagClear(2)
					&& etag(pair.dest).equals(etag(pair.source)))
			{
				pair.destStatus = SyncEntity.STATUS_UNMODIFIED;
			}
			else
			{
				pair.destStatus = SyncEntity.STATUS_MODIFIED;
			}
			break;

		case SyncEntity.STATUS_REMOVED:
			if (pair.dest.isFlagClear(1) && pair.source.isFlagClear(2)
					&& TextUtils.equals(etag(pair.dest), etag(pair.source)))
			{
				pair.destStatus = SyncEntity.STATUS_UNMODIFIED;
			}
			else
			{
				pair.destStatus = SyncEntity.STATUS_MODIFIED;
			}
			break;

		case SyncEntity.STATUS_UNKNOWN:
			if (!pair.dest.isSameValue(pair.source))
			{
				pair.sourceStatus = SyncEntity.STATUS_MODIFIED;
				pair.destStatus = SyncEntity.STATUS_MODIFIED;
			}
			else
			{
				pair.sourceStatus = SyncEntity.STATUS_UNMODIFIED;
				pair.destStatus = SyncEntity.STATUS_UNMODIFIED;
			}
			break;

		default:
			throw new SyncException("invalid status " + pair.sourceStatus + " for " + pair.source.getSyncType());
		}
	}

	/*
	 * Reconsider modified entities of sources that can compare entities, using entity tags where possible.
	 */
	private void considerSourceReportsUpdates(SyncPair pair) throws IOException, DavAuthException, DavException, SyncException, VCardException,
		MimeDirParseException, MimeDirException
	{

		// Only runs when a side with feature 16 reports a modification. Such sides can compare
		// content, so a reported modification may turn out to be unchanged.
		if (!(mSource.supportsMode(16) && pair.sourceStatus == SyncEntity.STATUS_MODIFIED)
				&& !(mDestination.supportsMode(16) && pair.destStatus == SyncEntity.STATUS_MODIFIED))
		{
			return;
		}

		if (pair.sourceStatus == SyncEntity.STATUS_MODIFIED && pair.destStatus == SyncEntity.STATUS_MODIFIED)
		{
			// If both sides are modified and only one has feature 16, the other side's stored tag
			// decides. With feature 16 on both sides the conflict stays.
			if (!mSource.supportsMode(16))
			{
				if (pair.source.isFlagClear(2) && pair.dest.isFlagClear(1))
				{
					if (etag(pair.source).equals(etag(pair.dest)))
					{
						pair.destStatus = SyncEntity.STATUS_UNMODIFIED;
					}
				}
			}
			else if (!mDestination.supportsMode(16))
			{
				if (pair.dest.isFlagClear(2) && pair.source.isFlagClear(1))
				{
					if (etag(pair.dest).equals(etag(pair.source)))
					{
						pair.sourceStatus = SyncEntity.STATUS_UNMODIFIED;
					}

				}
			}
		}
		else if (pair.sourceStatus == SyncEntity.STATUS_MODIFIED && pair.destStatus != SyncEntity.STATUS_MODIFIED)
		{
			if (mSource.supportsMode(16))
			{
				// Matching content leaves nothing to do. Against a deleted destination, a matching
				// tag marks the source unchanged, so the pair becomes a plain removal.
				if (pair.destStatus != SyncEntity.STATUS_REMOVED && pair.source.isSameValue(pair.dest))
				{
					pair.sourceStatus = pair.destStatus = SyncEntity.STATUS_UNMODIFIED;
				}
				else if (pair.dest != null && pair.destStatus == SyncEntity.STATUS_REMOVED)
				{
					if (pair.source.isFlagClear(1) && pair.dest.isFlagClear(2)
							&& TextUtils.equals(etag(pair.dest), etag(pair.source)))
					{
						pair.sourceStatus = SyncEntity.STATUS_UNMODIFIED;
					}
				}
			}

		}
		else if (mDestination.supportsMode(16))
		{
			// This branch is only reached with destination feature 16 and destination status 3,
			// because the first check returns otherwise.
			if (pair.sourceStatus != SyncEntity.STATUS_REMOVED && pair.dest.isSameValue(pair.source))
			{
				pair.sourceStatus = pair.destStatus = SyncEntity.STATUS_UNMODIFIED;
			}
			else if (pair.source != null && pair.sourceStatus == SyncEntity.STATUS_REMOVED)
			{
				if (pair.dest.isFlagClear(1) && pair.source.isFlagClear(2)
						&& TextUtils.equals(etag(pair.source), etag(pair.dest)))
				{
					pair.destStatus = SyncEntity.STATUS_UNMODIFIED;
				}
			}
		}
	}

	/**
	 * Sorts the given pair into the matching list and performs some additional checks for conflicts.
	 * 
	 * @param pair
	 * @throws Exception
	 */
	private void sortEntityPair(SyncPair pair) throws IOException, DavAuthException, DavException, SyncException, VCardException,
		MimeDirParseException, MimeDirException
	{

		if (pair.sourceStatus == SyncEntity.STATUS_NEW)
		{
			// create new entity remote
			mNewEntities.add(pair);
		}
		else if (pair.destStatus == SyncEntity.STATUS_NEW)
		{
			// create new entity in source
			mNewEntities.add(pair);
		}
		else
		{
			// fetch the missing counterpart
			if (pair.source == null)
			{
				// Unchanged and modified pairs need both entities for copying or removal, so the
				// missing side is fetched here.
				pair.source = mSource.findEntity(pair.dest);
			}
			else if (pair.dest == null)
			{
				pair.dest = mDestination.findEntity(pair.source);
			}
			if (pair.sourceStatus == SyncEntity.STATUS_MODIFIED && pair.destStatus == SyncEntity.STATUS_MODIFIED)
			{
				// both items modified
				if (!mOneWaySync)
				{
					// Conflict ids are the map size at insertion, so they run 0, 1, 2 and so on in
					// sort order. The resolver hands the same ids back to resolveConflict.
					mConflictingEntities.put(mConflictingEntities.size(), pair);
				}
				else
				{
					// for one way only let the source change win
					pair.destStatus = SyncEntity.STATUS_UNMODIFIED;
					mUpdatedEntities.add(pair);
				}

			}
			else if (pair.sourceStatus == SyncEntity.STATUS_MODIFIED && pair.destStatus == SyncEntity.STATUS_REMOVED)
			{
				// source modified, dest deleted
				if (!mOneWaySync)
				{
					mConflictingEntities.put(mConflictingEntities.size(), pair);
				}
				else
				{
					// In a one-way sync removeEntities recreates the destination entity from the
					// modified source.
					mRemovedEntities.add(pair);
				}
			}
			else if (pair.sourceStatus == SyncEntity.STATUS_MODIFIED && pair.destStatus == SyncEntity.STATUS_UNMODIFIED)
			{
				// source item is modified
				mUpdatedEntities.add(pair);
			}
			else if (pair.sourceStatus == SyncEntity.STATUS_REMOVED && pair.destStatus == SyncEntity.STATUS_MODIFIED)
			{
				// source deleted, dest modified
				if (!mOneWaySync)
				{
					mConflictingEntities.put(mConflictingEntities.size(), pair);
				}
				else
				{
					// Marking the destination unchanged lets the source deletion win, and
					// removeEntities removes both sides.
					pair.destStatus = SyncEntity.STATUS_UNMODIFIED;
					mRemovedEntities.add(pair);
				}
			}
			else if (pair.sourceStatus == SyncEntity.STATUS_REMOVED && pair.destStatus == SyncEntity.STATUS_REMOVED)
			{
				// both deleted
				mRemovedEntities.add(pair);
			}
			else if (pair.sourceStatus == SyncEntity.STATUS_REMOVED && pair.destStatus == SyncEntity.STATUS_UNMODIFIED)
			{
				// source deleted, destination unchanged
				mRemovedEntities.add(pair);
			}
			else if (pair.sourceStatus == SyncEntity.STATUS_UNMODIFIED && pair.destStatus == SyncEntity.STATUS_MODIFIED)
			{
				// source unchanged, dest modified
				mUpdatedEntities.add(pair);
			}
			else if (pair.sourceStatus == SyncEntity.STATUS_UNMODIFIED && pair.destStatus == SyncEntity.STATUS_REMOVED)
			{
				// dest deleted, source unchanged
				mRemovedEntities.add(pair);
			}
			else if (pair.sourceStatus == SyncEntity.STATUS_UNMODIFIED && pair.destStatus == SyncEntity.STATUS_UNMODIFIED)
			{
				// nothing to do
			}
			else
			{
				throw new SyncException("invalid status combination " + pair.source + ": " + pair.sourceStatus + "   " + pair.dest + ": "
						+ pair.destStatus);
			}
		}
	}

	/**
	 * Updates the unchanged item of a pair with the values of the modified one.
	 * 
	 * @param p
	 * @throws Exception
	 */
	private void updateEntities(SyncPair p) throws IOException, DavAuthException, DavException, SyncException, VCardException,
		MimeDirParseException, MimeDirException
	{

		// The source is copied into the destination when it was modified, and always in a strict
		// one-way sync. Otherwise the destination is copied back, which never happens in a one-way
		// sync.
		if (p.sourceStatus == SyncEntity.STATUS_MODIFIED || (mOneWaySync && mStrictOneWaySync))
		{
			if (SyncCollection.class.isInstance(p.source) && SyncCollection.class.isInstance(p.dest) && mDeepSync)
			{
				// both entities are sources themselves, sync their content
				SyncRunner s = new SyncRunner((SyncCollection) p.source, (SyncCollection) p.dest, true, true, mCallback);
				// A SyncException in a nested sync skips only that entity, and the run is incomplete.
				try
				{
					// Nested syncs are strict one-way with the source always winning and no limit,
					// and they commit right away.
					s.run(mSourceWinsResolver, -1);
					s.commit();
				}
				catch (SyncException ee)
				{
					// ignore entities that can't be synced
					mCallback.setIncomplete();
				}
			}
			else
			{
				p.dest.copyFrom(p.source);
			}
		}
		else if (!mOneWaySync)
		{
			if (SyncCollection.class.isInstance(p.source) && SyncCollection.class.isInstance(p.dest) && mDeepSync)
			{
				// both entities are sources themselves, sync their content
				SyncRunner s = new SyncRunner((SyncCollection) p.dest, (SyncCollection) p.source, true, true, mCallback);
				try
				{
					// Here the roles are swapped, so the destination's content is pushed into the
					// source.
					s.run(mSourceWinsResolver, -1);
					s.commit();
				}
				catch (SyncException ee)
				{
					// ignore entities that can't be synced
					mCallback.setIncomplete();
				}
			}
			else
			{
				p.source.copyFrom(p.dest);
			}
		}
	}

	/**
	 * Removes an item from both source an destination link.
	 * 
	 * @param p
	 * @throws Exception
	 */
	private void removeEntities(SyncPair p) throws IOException, DavAuthException, DavException, SyncException, VCardException,
		MimeDirParseException, MimeDirException
	{
		// A deleted source removes both sides in every mode. Two-way syncs remove both sides for
		// any other status too.
		if (p.sourceStatus == SyncEntity.STATUS_REMOVED)
		{
			mSource.removeEntity(p.source);
			mDestination.removeEntity(p.dest);
		}
		else if (!mOneWaySync)
		{
			mSource.removeEntity(p.source);
			mDestination.removeEntity(p.dest);
		}
		else
		{
			// one way only
			if (mOneWaySync && (mStrictOneWaySync || (p.sourceStatus == SyncEntity.STATUS_MODIFIED)))
			{
				// One-way syncs keep the source. When strict, or when the source was modified, the
				// destination entity is replaced by a fresh copy of the source.
				mDestination.removeEntity(p.dest);

				// recreate the destination entity from the source
				if (p.source != null)
				{
					mDestination.addEntity(p.source);
				}
			}
		}
	}

	/**
	 * Creates a new item in the destination or source syncable. If the pair has a source entity it is created in the destination, otherwise the destination
	 * entity is created in the source. No missing information will be fetched.
	 * 
	 * @param p
	 * @throws Exception
	 */
	private void createNewEntities(SyncPair p) throws IOException, DavAuthException, DavException, SyncException, VCardException,
		MimeDirParseException, MimeDirException
	{
		if (p.source != null)
		{
			// A SyncException is swallowed so one failing entity doesn't stop the chunk, and the
			// run is incomplete.
			try
			{
				mDestination.addEntity(p.source);
			}
			catch (SyncException ee)
			{
				// insert/commit failed?
				mCallback.setIncomplete();
			}
		}
		else if (!mOneWaySync)
		{
			try
			{
				mSource.addEntity(p.dest);
			}
			catch (SyncException ee)
			{
				// insert/commit failed?
				mCallback.setIncomplete();
			}
		}
		else if (mStrictOneWaySync)
		{
			mDestination.removeEntity(p.dest);
		}
	}

	/**
	 * Passes all conflicting pairs to the given resolver.
	 * 
	 * 
	 * @param resolver
	 *            The {@link ConflictResolver} used handle conflicts.
	 * @throws Exception
	 */
	private void handleConflicts(ConflictResolver resolver) throws IOException, DavAuthException, DavException, SyncException, VCardException,
		MimeDirParseException, MimeDirException
	{
		// The keys are copied because the resolver may call back into resolveConflict, which
		// removes entries from mConflictingEntities while this loop runs.
		Set<Integer> keys = new HashSet<Integer>(mConflictingEntities.keySet());
		Logger.v(TAG, "conflicts: " + keys.size());
		SyncPair p;
		for (Integer c : keys)
		{
			p = mConflictingEntities.get(c);
			Logger.v(TAG, "conflicting entities " + c.toString() + ": " + (p.source != null ? p.source.getSyncType() : p.dest.getSyncType()) + "  " + p.sourceStatus
					+ " " + p.destStatus);
			resolver.resolveConflict(c, p.source, p.dest, this);
		}
	}

	/**
	 * This method applies a resolution to a conflict which was passed to a {@link ConflictResolver} and might get called from that ConflictResolver.
	 * 
	 * @param id
	 *            The id of the conflict. This should be a valid id previously passed to the conflict resolver.
	 * @param resolution
	 *            The resolution for this conflict: 1 source wins, 2 destination wins, 3 ignore, 4 cancel.
	 * @throws Exception
	 */
	@Override
	public void resolveConflict(int id, int resolution) throws IOException, DavAuthException, DavException, SyncException, VCardException,
		MimeDirParseException, MimeDirException
	{

		SyncPair pair = mConflictingEntities.get(id);

		switch (resolution)
		{

		case RESOLVE_CANCEL_SYNC:
			// Cancel only sets the flag and leaves the conflict in the map. commit then
			// returns without committing either side.
			mCanceled = true;

			break;
		case 3:
			Logger.v(TAG, "remove conflict " + id);
			mConflictingEntities.remove(id);
			break;

		case RESOLVE_DEST_WINS:

			// destination wins
			if (pair.sourceStatus == SyncEntity.STATUS_MODIFIED && pair.destStatus == SyncEntity.STATUS_MODIFIED)
			{
				// Conflicts are only recorded in two-way syncs, so with the source marked
				// unchanged updateEntities copies the destination into the source.
				pair.sourceStatus = SyncEntity.STATUS_UNMODIFIED;
				updateEntities(pair);
			}
			else if (pair.sourceStatus == SyncEntity.STATUS_MODIFIED && pair.destStatus == SyncEntity.STATUS_REMOVED)
			{
				// With the source marked unchanged, removeEntities takes its two-way branch and
				// removes the entity on both sides.
				pair.sourceStatus = SyncEntity.STATUS_UNMODIFIED;
				removeEntities(pair);
			}
			else if (pair.sourceStatus == SyncEntity.STATUS_REMOVED && pair.destStatus == SyncEntity.STATUS_MODIFIED)
			{
				// remove the source entity and create the destination entity as a new one
				mSource.removeEntity(pair.source);
				// A pair with only a destination entity makes createNewEntities create it in the
				// source.
				createNewEntities(new SyncPair((SyncEntity) null, 0, pair.dest, SyncEntity.STATUS_NEW));
			}

			Logger.v(TAG, "remove conflict " + id);
			mConflictingEntities.remove(id);
			break;

		case RESOLVE_SOURCE_WINS:

			// source wins
			if (pair.sourceStatus == SyncEntity.STATUS_MODIFIED && pair.destStatus == SyncEntity.STATUS_MODIFIED)
			{
				pair.destStatus = SyncEntity.STATUS_UNMODIFIED;
				updateEntities(pair);
			}
			else if (pair.sourceStatus == SyncEntity.STATUS_MODIFIED && pair.destStatus == SyncEntity.STATUS_REMOVED)
			{
				// remove the destination entity and create the source entity as a new one
				mDestination.removeEntity(pair.dest);
				// A pair with only a source entity makes createNewEntities copy it into the
				// destination.
				createNewEntities(new SyncPair(pair.source, SyncEntity.STATUS_NEW, (SyncEntity) null, 0));
			}
			else if (pair.sourceStatus == SyncEntity.STATUS_REMOVED && pair.destStatus == SyncEntity.STATUS_MODIFIED)
			{
				// The source stays marked deleted, so removeEntities removes the entity on both
				// sides.
				pair.destStatus = SyncEntity.STATUS_UNMODIFIED;
				removeEntities(pair);
			}
			Logger.v(TAG, "remove conflict " + id);
			mConflictingEntities.remove(id);
			break;
		}
	}

	/**
	 * Commits all changes to both syncables, unless the sync was canceled.
	 */
	public void commit() throws IOException, DavAuthException, DavException, SyncException, VCardException,
		MimeDirParseException, MimeDirException
	{
		if (mCanceled)
		{
			return;
		}

		try
		{
			// Both sides are committed before the tags are exchanged. Features 4 and 8 gate each
			// direction. An IOException marks the run incomplete; all exceptions propagate.
			mSource.commit(mCallback);
			mDestination.commit(mCallback);

			// inject remote etag from source into dest
			if (mSource.supportsMode(4) && mDestination.supportsMode(8))
			{
				((SyncNode) mDestination).setSourceAndEtag(key(mSource), ((SyncNode) mSource).getEtagValue());
			}

			// inject remote etag from dest into source
			if (mSource.supportsMode(8) && mDestination.supportsMode(4))
			{
				((SyncNode) mSource).setSourceAndEtag(key(mDestination), ((SyncNode) mDestination).getEtagValue());
			}

			// commit again to store the remote tags
			mSource.commit(mCallback);
			mDestination.commit(mCallback);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			mCallback.setIncomplete();
			throw e;
		}
	}

	/**
	 * Returns the key of a collection that is a {@link SyncNode}, else its class name.
	 */
	private static String key(SyncCollection collection)
	{
		return collection instanceof SyncNode ? ((SyncNode) collection).getKey() : collection.getClass().getName();
	}


	/**
	 * Returns the entity tag of an entity that is a {@link SyncNode}: the own tag of a server entity, the stored server tag of a local one.
	 */
	private static String etag(SyncEntity entity)
	{
		return entity instanceof SyncNode ? ((SyncNode) entity).getEtagValue() : null;
	}


	/**
	 * Inner class to store the status values for an item from both the source and the destination.
	 * 
	 * Status values: 1 unchanged, 2 new, 3 modified, 4 deleted, 5 unknown.
	 */
	private class SyncPair
	{
		/**
		 * Either entity may be null until sortEntityPairs fetches the missing side. Status 0 marks
		 * a side that is not yet resolved.
		 */
		SyncEntity source, dest;
		int sourceStatus = 0, destStatus = 0;

		/**
		 * Creates a new sync pair from the given entities and their status values.
		 */
		public SyncPair(SyncEntity source, int sourceStatus, SyncEntity dest, int destStatus)
		{
			this.source = source;
			this.dest = dest;
			this.sourceStatus = sourceStatus;
			this.destStatus = destStatus;
		}
	}
}
