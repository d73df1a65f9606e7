package org.dmfs.vcardadapter.entity;

import android.text.TextUtils;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dmfs.logging.Logger;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.vcard.PhotoEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncPhoto;
import org.dmfs.utils.StringUtils;

/**
 * <p>
 * Adapts a {@link SyncPhoto} contact entry to an {@link PhotoEntity} <code>PHOTO</code> property.
 * </p>
 * <p>
 * The syntax of a <code>PHOTO</code> property is a little bit complicated, because it can have multiple encodings and embeds the data directly into in raw/text vCard
 * or via URL in xml based contact sources. However it looks like this inside a vCard:
 * 
 * <pre>
 * <code>PHOTO;ENCODING=b:ab57db6d1927a5fdf71f54eafb1253
 * 
 *      <br />
 *      b1af79ba70af0917f0a1b319272cd52dd49a9d79f2
 *      </code>
 * </pre>
 * 
 * </p>
 * 
 * 
 */
public class VCardPHOTOEntity extends VCardEntity implements SyncPhoto
{
	private final static String TAG = "org.dmfs.vcardadapter.entity.VCardPHOTOEntity";


	/**
	 * The name of the vCard property this entity represents.
	 */
	public final static String VCARD_PROPERTY = "PHOTO";

	/**
	 * Captures the first four integers of the crop value, e.g. "ABClipRect_1&10&20&300&300&x"
	 * gives groups 10, 20, 300, 300; anything after the fourth is ignored.
	 */
	private final static Pattern CLIP_RECT_PATTERN = Pattern.compile("ABClipRect_1&(\\d+)&(\\d+)&(\\d+)&(\\d+)&.*");

	private PhotoEntity mSourceEntry = null;

	private byte[] mPhoto;

	private String mURL;

	private String mClipRect;

	private String mImageHash;


	/**
	 * <p>
	 * Instantiates a {@link SyncPhoto} from an existing {@link PhotoEntity} <code>PHOTO</code> property.
	 * </p>
	 * 
	 * @param entry
	 *            The source entry.
	 * @throws Exception
	 */
	public VCardPHOTOEntity(MimeDirEntity entry) throws Exception
	{
		super();

		if (!VCARD_PROPERTY.equals(entry.getPropertyName()))
		{
			throw new IOException("can not load contact photo");
		}

		PhotoEntity photo = (PhotoEntity) entry;

		mPhoto = photo.getData();
		mURL = photo.getUri();

		// mClipRect stays null when the parameter is absent or does not match the pattern.
		String clipRect = photo.getParam("X-ABCROP-RECTANGLE");

		mClipRect = null;
		if (clipRect != null)
		{
			Matcher m = CLIP_RECT_PATTERN.matcher(clipRect);
			if (m.matches())
			{
				// The four values are joined with colons, e.g. "10:20:300:300".
				mClipRect = m.group(1) + ":" + m.group(2) + ":" + m.group(3) + ":" + m.group(4);
				Logger.v(TAG, "clipping:" + mClipRect);
			}
		}

		if (mPhoto != null)
		{
			// The MD5 of the image bytes, as hex, becomes part of getSource, so photos with
			// different content are different sources.
			mImageHash = StringUtils.byteArrayToHex("", StringUtils.digestByteArray("MD5", mPhoto));
		}
		else
		{
			// Without inline data the URL is used in place of the hash; it may be null if neither
			// is present.
			mImageHash = mURL;
			Logger.v(TAG, "image source " + mImageHash);
		}

		mSourceEntry = (PhotoEntity) entry;
	}


	/**
	 * <p>
	 * Wrap an existing {@link SyncPhoto} instance providing the vCard accessibility.
	 * </p>
	 * 
	 * @param syncEntity
	 *            An existing {@link SyncPhoto} instance.
	 * @throws Exception
	 */
	public VCardPHOTOEntity(SyncEntity syncEntity) throws Exception
	{
		super(syncEntity);
	}


	@Override
	protected boolean isCompatible(SyncEntity entry)
	{
		return SyncPhoto.class.isInstance(entry);
	}


	@Override
	public boolean commit(VCard contact) throws Exception
	{
		boolean changed = false;
		if (mModified || mRemoved)
		{
			changed = true;
			if (mRemoved)
			{
				contact.removeEntity(mSourceEntry);
				mModified = false;
				mRemoved = false;
				mSourceEntry = null;
			}
			else
			{
				if (mModified)
				{
					if (mSourceEntry != null)
					{
						contact.removeEntity(mSourceEntry);
					}

					// Inline data takes precedence over the URL when the property is rebuilt.
					if (mPhoto != null)
					{
						mSourceEntry = (PhotoEntity) VCard.createEntity("", VCARD_PROPERTY, mPhoto);
					}
					else
					{
						mSourceEntry = (PhotoEntity) VCard.createEntity("", VCARD_PROPERTY, mURL);
					}
					contact.addEntity(mSourceEntry);
				}
				mModified = false;
			}

		}
		return changed;
	}


	@Override
	public void copyFrom(SyncEntity anotherEntry) throws Exception
	{
		mPhoto = ((SyncPhoto) anotherEntry).getImageData();
		mURL = ((SyncPhoto) anotherEntry).getURL();
		mClipRect = ((SyncPhoto) anotherEntry).getClipRect();

		// Same hash rule as the constructor, so a copied photo and a parsed photo with the same
		// bytes compare equal in sourceEquals.
		if (mPhoto != null)
		{
			mImageHash = StringUtils.byteArrayToHex("", StringUtils.digestByteArray("MD5", mPhoto));
		}
		else
		{
			mImageHash = mURL;
		}

		mModified = true;
	}


	@Override
	public String getSource()
	{
		return SyncPhoto.class.getName() + ":" + mImageHash;
	}


	@Override
	public boolean sourceEquals(SyncEntity anotherEntry) throws Exception
	{
		return (isCompatible(anotherEntry) && getSource().equals(anotherEntry.getSource()));
	}


	@Override
	public boolean isInSync(SyncEntity anotherEntry) throws Exception
	{
		// The image itself is already compared through the hash in getSource, so only the crop
		// rectangle is checked here.
		return sourceEquals(anotherEntry) && TextUtils.equals(mClipRect, ((SyncPhoto) anotherEntry).getClipRect());
	}


	@Override
	public byte[] getImageData()
	{
		return mPhoto;
	}


	@Override
	public String getURL()
	{
		return mURL;
	}


	@Override
	public String getClipRect()
	{
		return mClipRect;
	}
}
