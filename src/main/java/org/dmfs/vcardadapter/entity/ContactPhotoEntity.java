/*
 * Adapts a vCard PHOTO property to the sync layer's photo interface. It holds image bytes or a
 * URL, an optional clip rectangle, and a hash that identifies the image. A wrapper is built either
 * from a parsed PHOTO entry, which reads the data, the URL and the X-ABCROP-RECTANGLE parameter,
 * or through the superclass from another sync entity. copyFrom then overwrites the image and marks
 * the wrapper dirty, and writeTo pushes pending changes into a VCard by swapping the PHOTO entity
 * and resetting the flags. Matching goes through getSyncType, which embeds the hash, so two photos
 * are the same kind only when their content or URL matches.
 */
package org.dmfs.vcardadapter.entity;

import android.text.TextUtils;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dmfs.dav.exception.DavAuthException;
import org.dmfs.dav.exception.DavException;
import org.dmfs.sync.SyncException;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncPhoto;
import org.dmfs.utils.StringUtils;
import org.dmfs.util.VCardException;
import org.dmfs.logging.Logger;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.exceptions.MimeDirException;
import org.dmfs.mimedir.exceptions.MimeDirParseException;
import org.dmfs.mimedir.vcard.PhotoEntity;
import org.dmfs.mimedir.vcard.VCard;

public class ContactPhotoEntity extends VCardEntity implements SyncPhoto
{

	/**
	 * Raw image data; null when the photo is referenced only by URL, in which case imageUrl serves
	 * as the hash.
	 */
	private byte[] imageBytes;
	/**
	 * Four digit groups separated by '&' after a fixed prefix, then anything; for example
	 * 'ABClipRect_1&0&10&200&200&x' yields clipRect '0:10:200:200'.
	 */
	private static final Pattern clipRectPattern =
		Pattern.compile("ABClipRect_1&(\\d+)&(\\d+)&(\\d+)&(\\d+)&.*");
	/**
	 * PHOTO entity currently in the card, removed before a replacement is added; null after a
	 * delete.
	 */
	private PhotoEntity photoEntity = null;
	private String clipRect;
	private String imageUrl;
	/**
	 * Hex MD5 of imageBytes, or imageUrl when there are no bytes; it forms the tail of
	 * getSyncType.
	 */
	private String imageHash;


	public ContactPhotoEntity(SyncEntity entity) throws IOException,
		DavAuthException, DavException, SyncException, VCardException, MimeDirParseException, MimeDirException
	{
		super(entity);
	}


	public ContactPhotoEntity(MimeDirEntity entry) throws IOException, VCardException, MimeDirException
	{
		// The casts below assume that any entry named PHOTO is a PhotoEntity.
		if (!"PHOTO".equals(entry.getName()))
		{
			throw new IOException("can not load contact photo");
		}

		this.imageBytes = ((PhotoEntity) entry).getData();
		this.imageUrl = ((PhotoEntity) entry).getUrl();
		String xAbCropRect = ((PhotoEntity) entry).getParameter("X-ABCROP-RECTANGLE");
		if (xAbCropRect != null)
		{
			Matcher m = clipRectPattern.matcher(xAbCropRect);
			// matches() requires the whole parameter to fit the pattern; any other form leaves
			// clipRect null.
			if (m.matches())
			{
				this.clipRect =
					m.group(1) + ":" + m.group(2) + ":" + m.group(3) + ":" + m.group(4);
				Logger.v("org.dmfs.vcardadapter.entity.VCardPHOTOEntity", "clipping:" + this.clipRect);
			}
			else
			{
				this.clipRect = null;
			}
		}
		else
		{
			this.clipRect = null;
		}

		if (this.imageBytes != null)
		{
			this.imageHash =
				StringUtils.byteArrayToHex("", StringUtils.digestByteArray("MD5", this.imageBytes));
		}
		else
		{
			// Without bytes the URL string is the identity; if it is null too, the sync type ends
			// in "null".
			this.imageHash = this.imageUrl;
			Logger.v("org.dmfs.vcardadapter.entity.VCardPHOTOEntity", "image source " + this.imageHash);
		}
		photoEntity = (PhotoEntity) entry;
	}


	@Override
	public final void copyFrom(SyncEntity entity)
	{
		this.imageBytes = ((SyncPhoto) entity).getImageBytes();
		this.imageUrl = ((SyncPhoto) entity).getImageUrl();

		if (this.imageBytes != null)
		{
			this.imageHash =
				StringUtils.byteArrayToHex("", StringUtils.digestByteArray("MD5", this.imageBytes));
		}
		else
		{
			this.imageHash = this.imageUrl;
		}

		// Makes the next writeTo rebuild the PHOTO entity.
		dirty = true;
	}


	@Override
	public final boolean writeTo(VCard card) throws MimeDirParseException
	{
		// A false return means the card was left unchanged.
		if (dirty || deleted)
		{
			if (deleted)
			{
				// Deletion wins over dirty, and both flags are reset so that a second writeTo
				// returns false.
				card.removeEntity(photoEntity);
				deleted = false;
				dirty = false;
				photoEntity = null;
				return true;
			}
			else
			{
				if (dirty)
				{
					// The old entity goes first so that the card does not keep both the old and
					// the new PHOTO.
					if (photoEntity != null)
					{
						card.removeEntity(photoEntity);
					}
					// Embedded bytes take precedence over the URL when both are set.
					if (imageBytes != null)
					{
						photoEntity = (PhotoEntity) VCard.createEntity("", "PHOTO", imageBytes);
					}
					else
					{
						photoEntity = (PhotoEntity) VCard.createEntity("", "PHOTO", imageUrl);
					}
					card.addEntity(photoEntity);
				}
				dirty = false;

				return true;
			}
		}
		else
		{
			return false;
		}
	}


	@Override
	public final byte[] getImageBytes()
	{
		return imageBytes;
	}


	@Override
	protected final boolean isCompatible(SyncEntity entity)
	{
		return SyncPhoto.class.isInstance(entity);
	}


	@Override
	public final String getImageUrl()
	{
		return imageUrl;
	}


	@Override
	public final boolean isSameKind(SyncEntity entity)
	{
		return SyncPhoto.class.isInstance(entity) && getSyncType().equals(entity.getSyncType());
	}


	@Override
	public final String getClipRect()
	{
		return clipRect;
	}


	@Override
	public final boolean isSameValue(SyncEntity entity)
	{
		// The same kind already implies the same image, so only the clip rectangle is left to
		// compare; TextUtils.equals treats two nulls as equal.
		return isSameKind(entity) && TextUtils.equals(clipRect, ((SyncPhoto) entity).getClipRect());
	}


	@Override
	public final String getSyncType()
	{
		return "org.dmfs.sync.entities.contacts.SyncPhoto:" + this.imageHash;
	}
}
