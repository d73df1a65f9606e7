/*
 * Represents one contact photo data row and keeps it in step with a SyncPhoto from the sync layer.
 * The cursor constructor reads the photo blob, an optional photo file id and the sync columns,
 * then works out an origin digest. copyFrom takes image data from another SyncPhoto, crops and
 * scales it, and marks the entity modified. commit then writes or deletes the row through
 * ContactEditor, using the mRowId, mModified and mRemoved state inherited from ContactEntity.
 * getSource is built from the origin digest, so sourceEquals and isInSync compare photos by that
 * digest, with isInSync also comparing the clip rect.
 */
package org.dmfs.contacts.entity;

import android.content.ContentProviderOperation.Builder;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;

import android.util.Base64;

import java.io.IOException;

import org.dmfs.carddav.photosync.DisplayPhotoLoader;
import org.dmfs.carddav.photosync.PhotoEditor;
import org.dmfs.contacts.ContactEditor;
import org.dmfs.logging.Logger;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncPhoto;
import org.dmfs.utils.StringUtils;

public class ContactPhoto extends ContactEntity implements SyncPhoto
{
	public final static String MIMETYPE = "vnd.android.cursor.item/photo";
	/**
	 * The sync columns store the digest written at commit time, the digest of the received image
	 * (or its URL), an update flag and the clip rect string.
	 */
	public final static String STORED_IMAGE_DIGEST = "data_sync1";
	public final static String ORIG_IMAGE_DIGEST = "data_sync2";
	public final static String UPDATED = "data_sync3";
	public final static String CLIP_RECT = "data_sync4";
	private static final String TAG = "org.dmfs.contacts.entity.ContactPhoto";
	private byte[] mPhoto;
	/**
	 * A value of -1 means no photo file id was read, so digests and image data come from the blob
	 * instead.
	 */
	private long mPhotoFileId = -1;
	private String mOrigImageDigest;
	private String mClipRect;
	/**
	 * Base64 text that is decoded into mPhoto whenever received image data is missing or cannot be
	 * decoded.
	 */
	private static final String DEFAULT_IMAGE = "/9j/4AAQSkZJRgABAQEASABIAAD/2wBDAAUDBAQEAwUEBAQFBQUGBwwIBwcHBw8LCwkMEQ8SEhEPERETFhwXExQaFRERGCEYGh0dHx8fExciJCIeJBweHx7/2wBDAQUFBQcGBw4ICA4eFBEUHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh7/wAARCABRAFEDASIAAhEBAxEB/8QAGwABAAMAAwEAAAAAAAAAAAAAAAQFBgIDBwH/xAA7EAABAwMBBAUJBQkAAAAAAAABAAIDBAUREhMhMVEGMkFhkRQVYnGBobHR4SJCksHwFiMzNDVSVHN0/8QAFAEBAAAAAAAAAAAAAAAAAAAAAP/EABQRAQAAAAAAAAAAAAAAAAAAAAD/2gAMAwEAAhEDEQA/APRUREBF2Us8lNUMnixrYcjIyFY1tNDW07rhQN0kb54RxYeY7kFUis7XZaqtAkP7mE/fcN59QWhpLFb4ANUW2dzk3+7ggxakW2HyivghxkOeAfV2+5bxkEDBhkMbR3NAXLZx6g7Q3UOBxvCDC3ubyi61EgORr0j1Dd+ShrZ1thoagEsaYHn7zOHgs1dLXU0DsyN1Rk7pG8D8kEFERAREQFo+ilukDhXyOcxpBDGjdqHM9yqLPRmtuEcB6nWefRHFbtrQxga0ANAwAEH1FRWa81NbcnU8sDWswSMA5bjmr1AXTWyugpJZms1uYwuDea7kQVHR251Fw2wnjaNGCHNBA39itZY2SxujkaHMcMEHgUYxjBhjWtHHAGFyQVP7PW3+yT8aK2RB5uiIg0vQuEaKioPEkMHxP5LRqk6HY81yY47Y58ArtBxaxjXFzWNDncSBvK5KJU3Khp87WqjBHYDk+AUTzw+bdQ2+on9IjS3xQWy+EgDJIAHaVVaL5UdaWno2nsaNbvkvossMhDqypqKo8nvw3wCDvqbtb4NzqljncmfaPuXR5zq591FbJnjsfKdA+qnU1HS0/wDAp42HmG7/ABXegqdrf/8AGo/xH5orZEHnDGue4MY0ucTgADeVY+Y7nstp5P36dQz4KX0NijfWyyuALo2DT3Z7f1zWrQZHo8bjtJqKmkjgcPtP2jcuHZuCuPM5m311fUVHog6W+CXBraa90VWBgSkwyHnnh+u5WyCJTW6hp8bKmjBHaRk+JUtEQEREBERAREQYzotPsbuxpO6VpYfiPgtmvOqeUw1EczeLHBw9hXobHB7GvactcMgoIHSOIyWqR7OvERI3ux9MqbTyianjmbwe0OHtC5SsbJE+N3Vc0tPqKrujb3G3bB/XgkdG72H6oLNERAREQEREBERB5ut/a/6bS/6WfAIiCSqqyfzly/6CiILVERAREQEREBERB//Z";

    public ContactPhoto(Cursor cursor) throws Exception
    {
        if (!MIMETYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(Contacts.Data.MIMETYPE))))
        {
            throw new IOException("can not load contact");
        }
        mRowId = cursor.getLong(cursor.getColumnIndex(Contacts.Data._ID));
        mPhoto = cursor.getBlob(cursor.getColumnIndex(Photo.PHOTO));
        // The file id column is only read on SDK 14 and above; any failure is swallowed and leaves
        // mPhotoFileId at -1.
        if (android.os.Build.VERSION.SDK_INT >= 14)
        {
            // try to read file id
            try
            {
                mPhotoFileId = cursor.getLong(cursor.getColumnIndex(Photo.PHOTO_FILE_ID));
                Logger.v(TAG, "load file id " + mPhotoFileId);
            }
            catch (Exception e)
            {
            }
        }
        mOrigImageDigest = cursor.getString(cursor.getColumnIndex(ORIG_IMAGE_DIGEST));
        String storedDigest = cursor.getString(cursor.getColumnIndex(STORED_IMAGE_DIGEST));
        int updated = cursor.getInt(cursor.getColumnIndex(UPDATED));
        mClipRect = cursor.getString(cursor.getColumnIndex(CLIP_RECT));

        String photoDigest = null;

        // The digest of the stored file is preferred; if the loader returns null, the MD5 of the
        // blob is used instead.
        if (mPhotoFileId != -1)
        {
            photoDigest = DisplayPhotoLoader.getInstance().digestPhoto("MD5", mPhotoFileId);
            Logger.v(TAG, "load digest from image: " + photoDigest);
        }
        if (photoDigest == null)
        {
            photoDigest = StringUtils.byteArrayToHex("", StringUtils.digestByteArray("MD5", mPhoto));
            Logger.v(TAG, "load digest from db: " + photoDigest);
        }
        if (TextUtils.isEmpty(mOrigImageDigest))
        {
            // no original digest stored, use the digest of the current photo
            mOrigImageDigest = photoDigest;
        }
        else if (!TextUtils.equals(photoDigest, storedDigest) && updated == 0)
        {
            // The stored digest no longer matches the current photo and the update flag is 0, so
            // the origin digest is wrapped in "xxx". This changes getSource, so the photo no
            // longer matches the source it came from.
            mOrigImageDigest = "xxx" + mOrigImageDigest + "xxx";
            Logger.i(TAG, "image has been modified");
        }
        Logger.v(TAG, "Create Photo from db ");
    }

    public ContactPhoto(SyncEntity other) throws Exception
    {
        super(other);
    }

    @Override
    protected boolean isCompatible(SyncEntity other)
    {
        return SyncPhoto.class.isInstance(other);
    }

    @Override
    public boolean commit(ContactEditor editor) throws Exception
    {
        if (!mModified && !mRemoved)
        {
            return false;
        }

        // A removed photo deletes its row, and both flags are cleared so a second commit does
        // nothing.
        if (mRemoved)
        {
            editor.deleteEntity(mRowId);
            mRemoved = false;
            mModified = false;
        }
        else
        {
            Builder builder;
            // A row id of -1 builds an insert, -2 cannot be committed and throws, and any other id
            // builds an update of that row.
            if (mRowId == -1)
            {
                builder = editor.getEntityBuilder();
            }
            else if (mRowId == -2)
            {
                throw new IOException("can not update new entry");
            }
            else
            {
                builder = editor.getEntityBuilder(mRowId);
            }
            builder.withValue(Photo.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
            builder.withValue(Photo.PHOTO, mPhoto);
            builder.withValue(ORIG_IMAGE_DIGEST, mOrigImageDigest);
            // On SDK 14 and above the stored digest is written empty; on older versions it is the
            // hex MD5 of the blob, which the constructor later compares against the current photo.
            builder.withValue(STORED_IMAGE_DIGEST,
                android.os.Build.VERSION.SDK_INT >= 14 ? "" : StringUtils.byteArrayToHex("", StringUtils.digestByteArray("MD5", mPhoto)));
            // The flag is 1 when the origin is a URL or on SDK 14 and above; a stored 1 stops the
            // constructor from marking the photo as modified.
            builder.withValue(UPDATED, mOrigImageDigest.startsWith("http") || android.os.Build.VERSION.SDK_INT >= 14 ? 1 : 0);
            builder.withValue(CLIP_RECT, mClipRect);
            Logger.v(TAG, "storing clip rect " + mClipRect);
            editor.addEntityBuilder(builder);

            mModified = false;
            return true;
        }

        return true;
    }

    @Override
    public void copyFrom(SyncEntity other) throws Exception
    {
        int photoSize = DisplayPhotoLoader.getInstance().getMaxPhotoSize();
        this.mPhoto = ((SyncPhoto) other).getImageData();
        this.mClipRect = ((SyncPhoto) other).getClipRect();
        if (this.mPhoto != null)
        {
            // The origin digest is the MD5 of the raw received bytes, taken before cropping, so
            // re-encoding the image does not change it.
            mOrigImageDigest = StringUtils.byteArrayToHex("", StringUtils.digestByteArray("MD5", mPhoto));
            // do image cropping

            try
            {
                PhotoEditor ph = new PhotoEditor(mPhoto);
                // The clip rect is applied first, then the image is cut to a square and fitted
                // into a photoSize by photoSize box.
                applyClippingString(ph, mClipRect);
                ph.clipToSquare();

                ph.fit(photoSize, photoSize);
                // The compression quality is 92 on SDK 14 and above when photoSize exceeds 256, 97
                // on SDK 14 and above otherwise, and 95 on older versions.
                this.mPhoto = ph.getCroppedPhotoData(android.os.Build.VERSION.SDK_INT >= 14 ? photoSize > 256 ? 92 : 97 : 95);
                if (mPhoto != null)
                {
                    Logger.v(TAG, "image length: " + mPhoto.length);
                }
            }
            catch (IllegalArgumentException e)
            {
                // image decoding failed, use a default
                mPhoto = Base64.decode(DEFAULT_IMAGE, 0);
                Logger.v(TAG, "count not decode photo, using default");
            }

        }
        else
        {
            // With no image data, the other entity's URL becomes the origin digest and the default
            // image is stored.
            mOrigImageDigest = ((SyncPhoto) other).getURL();
            mPhoto = Base64.decode(DEFAULT_IMAGE, 0);
        }

        mModified = true;
    }

    @Override
    public String getSource()
    {
        return "org.dmfs.sync.entities.contacts.SyncPhoto:" + mOrigImageDigest;
    }

    @Override
    public boolean sourceEquals(SyncEntity other) throws Exception
    {
        return this.isCompatible(other) && this.getSource().equals(other.getSource());
    }

    @Override
    public boolean isInSync(SyncEntity other) throws Exception
    {
        return this.sourceEquals(other) && TextUtils.equals(mClipRect,
            ((SyncPhoto) other).getClipRect());
    }

    @Override
    public byte[] getImageData()
    {
        // When a file id is known, the full photo is loaded through DisplayPhotoLoader; if that
        // returns null, the method falls back to the blob.
        if (mPhotoFileId != -1)
        {
            byte[] photoData = DisplayPhotoLoader.getInstance().loadPhoto(mPhotoFileId);
            if (photoData != null)
            {
                Logger.v(TAG, "returning image for " + mPhotoFileId);
                return photoData;
            }
            Logger.e(TAG, "no photo returned for " + mPhotoFileId);
        }
        return mPhoto;
    }

    @Override
    public String getURL()
    {
        // The value returned is the origin digest, which is either a hex MD5 or the URL taken in
        // copyFrom.
        return this.mOrigImageDigest;
    }

    @Override
    public String getClipRect()
    {
        return this.mClipRect;
    }

    public static void applyClippingString(PhotoEditor ph, String clipStr)
    {
        if (clipStr != null)
        {
            try
            {
                // The clip string has the form "x:y:w:h". Any missing part or parse error is
                // caught and no clipping is set.
                String[] p = clipStr.split(":");
                int x = Integer.parseInt(p[0]);
                int y = Integer.parseInt(p[1]);
                int w = Integer.parseInt(p[2]);
                int h = Integer.parseInt(p[3]);
                // The y value is flipped against the image height. For example, height 100, y 10
                // and h 30 give y = 60.
                y = ph.height - y - h;
                Logger.v(TAG, clipStr + " " + ph.height + "    " + ph.width);
                ph.setClipping(x, y, w, h);

            }
            catch (Exception e)
            {
                e.printStackTrace();
                // there was something wrong with the clipping string, just ignore it
            }

        }
    }

}
