/*
 * Serves as the base for the adapters between single vCard properties and sync entities, holding
 * the shared status, dirty and deleted flags. A subclass built from a parsed property uses the
 * no-argument constructor and starts clean with STATUS_UNKNOWN. A subclass built from a sync
 * entity is checked with isCompatible and filled by copyFrom, which marks it dirty. markDeleted
 * flags removal, and each subclass's writeTo applies the pending change to a VCard and clears the
 * flags.
 */
package org.dmfs.vcardadapter.entity;

import java.io.IOException;

import org.dmfs.dav.exception.DavAuthException;
import org.dmfs.dav.exception.DavException;
import org.dmfs.mimedir.exceptions.MimeDirException;
import org.dmfs.mimedir.exceptions.MimeDirFormatException;
import org.dmfs.mimedir.exceptions.MimeDirParameterException;
import org.dmfs.mimedir.exceptions.MimeDirParseException;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.SyncException;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.util.VCardException;

public abstract class VCardEntity implements SyncEntity
{
	protected int status = SyncEntity.STATUS_UNKNOWN;
	protected boolean dirty = false;
	protected boolean deleted = false;


	protected VCardEntity()
	{

	}


	protected VCardEntity(SyncEntity entity) throws IOException, DavAuthException, DavException, SyncException, VCardException, MimeDirParseException,
		MimeDirException
	{
		// isCompatible and copyFrom run before the subclass's field initializers. A subclass field
		// set in copyFrom must therefore have no initializer, or the initializer would overwrite
		// the copied value.
		if (!isCompatible(entity))
		{
			throw new IOException("incompatible syncClass");
		}
		else
		{
			// A status of STATUS_SYNCHRONIZED marks entities built from a sync entity, unlike
			// parsed ones, which keep STATUS_UNKNOWN.
			status = SyncEntity.STATUS_SYNCHRONIZED;
			copyFrom(entity);
		}
	}


	@Override
	public final boolean isClean()
	{
		return !dirty && !deleted;
	}


	protected abstract boolean isCompatible(SyncEntity entity);


	@Override
	public final int getStatus()
	{
		return status;
	}


	@Override
	public final String getAlternateId()
	{
		return null;
	}


	@Override
	public final String getGroupKey()
	{
		// we do not use groups here
		return null;
	}


	/**
	 * Does nothing by default; only properties that carry an X-ABLABEL override it.
	 */
	public void applyLabel(TextEntity label) throws VCardException, MimeDirException
	{

	}


	@Override
	public final boolean isFlagClear(int flag)
	{
		// Only a flag value of 0 counts as clear.
		return flag == 0;
	}


	public final void markDeleted()
	{
		// dirty is set as well, so isClean turns false, and writeTo checks deleted first.
		deleted = true;
		dirty = true;
	}


	public abstract boolean writeTo(VCard card) throws MimeDirParseException, MimeDirFormatException, MimeDirParameterException;

}
