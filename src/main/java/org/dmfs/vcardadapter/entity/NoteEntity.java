/*
 * Maps a vCard NOTE property to the sync layer's NoteData. The sync type is a constant, so a
 * card's single note always pairs with any other note, and isSameValue then compares the text.
 * copyFrom marks a change, and writeTo applies it by replacing or removing the property.
 */
package org.dmfs.vcardadapter.entity;

import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.NoteData;

public class NoteEntity extends VCardEntity implements NoteData
{
	private String note;
	/**
	 * The NOTE property last read or written; writeTo removes it before it adds the updated one.
	 */
	private TextEntity noteEntity = null;


	public NoteEntity(SyncEntity note) throws IOException, org.dmfs.dav.exception.DavException,
		org.dmfs.dav.exception.DavAuthException, org.dmfs.sync.SyncException, org.dmfs.util.VCardException,
		org.dmfs.mimedir.exceptions.MimeDirParseException, org.dmfs.mimedir.exceptions.MimeDirException
	{
		super(note);
	}


	public NoteEntity(MimeDirEntity note) throws IOException, org.dmfs.util.VCardException,
		org.dmfs.mimedir.exceptions.MimeDirException
	{
		if ("NOTE".equals(note.getName()))
		{
			this.note = ((TextEntity) note).getValue();
		}
		else
		{
			throw new IOException("can not load contact");
		}

		noteEntity = (TextEntity) note;
	}


	@Override
	public final String getNote()
	{
		return note;
	}


	@Override
	public final void copyFrom(SyncEntity newNote)
	{
		note = ((NoteData) newNote).getNote();
		dirty = true;
	}


	@Override
	public final boolean writeTo(VCard card) throws org.dmfs.mimedir.exceptions.MimeDirParseException
	{
		// Does nothing and returns false unless a change or a deletion is pending.
		if (dirty || deleted)
		{
			if (deleted)
			{
				card.removeEntity(noteEntity);
				deleted = false;
				dirty = false;
				noteEntity = null;
			}
			else
			{
				if (dirty)
				{
					if (noteEntity != null)
					{
						/*
						 * remove the old property, the new one is added below
						 */
						card.removeEntity(noteEntity);
					}

					// A null note leaves the card with no NOTE property after the old one is
					// removed.
					if (note != null)
					{
						noteEntity = (TextEntity) VCard.createEntity("", "NOTE", note);
						card.addEntity(noteEntity);
					}
				}

				// Reset after the write so that repeated calls do not add duplicates.
				dirty = false;
			}
			return true;
		}

		return false;
	}


	@Override
	protected final boolean isCompatible(SyncEntity note)
	{
		return NoteData.class.isInstance(note);
	}


	@Override
	public final boolean isSameKind(SyncEntity note)
	{
		// Matches by a fixed type string and not by getSyncType, so every NoteData that reports
		// that type counts as the same kind.
		return NoteData.class.isInstance(note) && "org.dmfs.sync.entities.contacts.SyncNote".equals(note.getSyncType());
	}


	@Override
	public final boolean isSameValue(SyncEntity note)
	{
		// TextUtils.equals treats two nulls as equal, so two empty notes match.
		return isSameKind(note) && (TextUtils.equals(this.note, ((NoteData) note).getNote()));
	}


	@Override
	public final String getSyncType()
	{
		return "org.dmfs.sync.entities.contacts.SyncNote";
	}
}
