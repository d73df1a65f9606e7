/*
 * Maps an Android contacts Photo data row to the SyncPhoto interface, keeping the image bytes, a
 * digest that identifies the image, a clip rectangle and, on API 14 and later, the full-size photo
 * file id. The cursor constructor computes a fresh MD5 digest and compares it with the values kept
 * in the row's SYNC1 to SYNC4 columns to spot images changed outside of sync. copyFrom pulls in a
 * remote image, crops, squares, scales and re-encodes it as JPEG, and flags the entity. writeTo
 * then stores the bytes and the digest bookkeeping that the next cursor load reads back.
 */
package org.dmfs.contacts.entity;

import android.content.ContentProviderOperation.Builder;
import android.database.Cursor;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;

import org.dmfs.carddav.photosync.ImageScaler;
import org.dmfs.carddav.photosync.DisplayPhotoLoader;
import org.dmfs.contacts.ContactEditor;
import org.dmfs.dav.exception.DavAuthException;
import org.dmfs.dav.exception.DavException;
import org.dmfs.sync.SyncException;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncPhoto;
import org.dmfs.utils.StringUtils;
import org.dmfs.util.VCardException;
import org.dmfs.logging.Logger;
import org.dmfs.mimedir.exceptions.MimeDirException;
import org.dmfs.mimedir.exceptions.MimeDirParseException;

public class PhotoEntity extends DataEntity implements SyncPhoto
{
    /**
     * Bytes written to the PHOTO column, and the fallback when no full-size photo can be loaded.
     */
    private byte[] imageData;
    /**
     * Identifies the image in getSyncType. It holds an MD5 hex string, a value taken from the
     * source's getImageUrl, or a wrapped value marking a local change.
     */
    private String digest;
    /**
     * Colon-separated crop rectangle as read by applyClipRect; it is stored in SYNC4.
     */
    private String clipRect;
    /**
     * Id of the full-size display photo file. It stays -1 when unknown, and the digest and image
     * loaders are skipped in that case.
     */
    private long fileId = -1;


    public PhotoEntity(Cursor contact) throws IOException
    {
        super();

        if (!Photo.CONTENT_ITEM_TYPE.equals(contact.getString(contact.getColumnIndexOrThrow(CommonDataKinds.Photo.MIMETYPE))))
        {
            throw new IOException("can not load contact");
        }

        id = contact.getLong(contact.getColumnIndex(BaseColumns._ID));
        imageData = contact.getBlob(contact.getColumnIndex(CommonDataKinds.Photo.PHOTO));
        // PHOTO_FILE_ID is only read on API 14 and later. Any failure while reading it is
        // swallowed and leaves fileId at -1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                fileId = contact.getLong(contact.getColumnIndex(CommonDataKinds.Photo.PHOTO_FILE_ID));
                Logger.v("org.dmfs.contacts.entity.ContactPhoto", "load file id " + fileId);
            } catch (Exception x) {
            }
        }
        digest = contact.getString(contact.getColumnIndex(Data.SYNC2));
        String digestOrig = contact.getString(contact.getColumnIndex(Data.SYNC1));
        int digestStatus = contact.getInt(contact.getColumnIndex(Data.SYNC3));
        clipRect = contact.getString(contact.getColumnIndex(Data.SYNC4));

        String digestNew = null;
        // The digest is taken from the full-size photo when there is one; if that gives null, it
        // falls back to the MD5 hex of the row's blob.
        if (fileId != -1) {
            digestNew = DisplayPhotoLoader.getInstance().digestPhoto("MD5", fileId);
            Logger.v("org.dmfs.contacts.entity.ContactPhoto", "load digest from image: " + digestNew);
        }
        if (digestNew == null) {
            digestNew = StringUtils.byteArrayToHex("", StringUtils.digestByteArray("MD5", imageData));
            Logger.v("org.dmfs.contacts.entity.ContactPhoto", "load digest from db: " + digestNew);
        }


        // A row with no stored digest simply adopts the freshly computed one.
        if (TextUtils.isEmpty(digest))
        {
            digest = digestNew;
        }
        else if (!TextUtils.equals(digestNew, digestOrig))
        {
            // Image has been modified
            if (digestStatus == 0) {
                digest = "xxx" + digest + "xxx";
                Logger.i("org.dmfs.contacts.entity.ContactPhoto", "image has been modified");
            }
        }

        Logger.v("org.dmfs.contacts.entity.ContactPhoto", "Create Photo from db ");
    }


    public PhotoEntity(SyncEntity entity) throws IOException, DavAuthException, DavException, SyncException, VCardException, MimeDirParseException, MimeDirException
    {
        super(entity);
    }


    @Override
    protected final boolean accepts(SyncEntity entity)
    {
        return SyncPhoto.class.isInstance(entity);
    }


    @Override
    public final boolean writeTo(ContactEditor editor) throws IOException
    {
        if (modified || deleted)
        {
            if (deleted)
            {
                editor.deleteDataRow(id);
                deleted = false;
                modified = false;
            }
            else
            {
                Builder builder;
                // -1 inserts a new data row and -2 is refused; any other id updates that row.
                if (id == -1L)
                {
                    builder = editor.newDataInsert();
                }
                else if (id == -2L)
                {
                    throw new IOException("can not update new entry");
                }
                else
                {
                    builder = editor.newDataUpdate(id);
                }

                builder.withValue(ContactsContract.CommonDataKinds.Photo.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
                builder.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, imageData);

                builder.withValue(Data.SYNC2, digest);
                // Below API 14, SYNC1 gets the MD5 of the stored bytes so the cursor constructor
                // can detect a later outside change. From API 14 on it gets an empty string.
                builder.withValue(Data.SYNC1, Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? "" : StringUtils.byteArrayToHex("", StringUtils.digestByteArray("MD5",
                        imageData)));
                // SYNC3 becomes 1 when the digest begins with "http" or on API 14 and later, which
                // turns off the change check in the cursor constructor for this row. Otherwise it
                // is 0, which keeps the check active. The digest must not be null here.
                builder.withValue(Data.SYNC3, digest.startsWith("http") || Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? 1 : 0);
                builder.withValue(Data.SYNC4, clipRect);

                Logger.v("org.dmfs.contacts.entity.ContactPhoto", "storing clip rect " + clipRect);

                editor.registerBuilder(builder);

                modified = false;
            }
            return true;
        }
        else
        {
            return false;
        }
    }


    @Override
    public final String getSyncType()
    {
        return "org.dmfs.sync.entities.contacts.SyncPhoto:" + digest;
    }


    @Override
    public final boolean isSameKind(SyncEntity entity)
    {
        return SyncPhoto.class.isInstance(entity) && getSyncType().equals(entity.getSyncType());
    }


    @Override
    public final boolean isSameValue(SyncEntity entity)
    {
        // same entity means same image data
        return isSameKind(entity) && TextUtils.equals(clipRect, ((SyncPhoto) entity).getClipRect());
    }


    @Override
    public final String getImageUrl()
    {
        return digest;
    }


    @Override
    public final byte[] getImageBytes()
    {
        // The full-size photo is preferred. A null result from the loader is logged, and the
        // stored bytes are returned instead.
        if (fileId != -1) {
            byte[] data = DisplayPhotoLoader.getInstance().loadPhoto(fileId);
            if (data != null) {
                Logger.v("org.dmfs.contacts.entity.ContactPhoto", "returning image for " + fileId);
                return data;
            } else {
                Logger.e("org.dmfs.contacts.entity.ContactPhoto", "no photo returned for " + fileId);
            }
        }
        return imageData;
    }


    @Override
    public final void copyFrom(SyncEntity entity)
    {
        // The loader's maximum photo size bounds both sides of the scaled square.
        int size = DisplayPhotoLoader.getInstance().getMaxPhotoSize();

        imageData = ((SyncPhoto) entity).getImageBytes();
        clipRect = ((SyncPhoto) entity).getClipRect();

        // The digest is taken from the source bytes before scaling, so it identifies the source
        // image and not the re-encoded JPEG.
        if (imageData != null)
        {
            digest = StringUtils.byteArrayToHex("", StringUtils.digestByteArray("MD5", imageData));

            try
            {
                ImageScaler mImageScaler = new ImageScaler(imageData);
                // The order matters: crop to the clip rectangle, then cut a centered square, then
                // fit it within size by size pixels.
                applyClipRect(mImageScaler, clipRect);
                mImageScaler.centerSquare();
                mImageScaler.fitWithin(size, size);

                // SDK_INT is reused as a temporary. On API 14 and later, quality is 97 when size
                // is at most 256 and 92 otherwise (size 720 gives 92); older releases use 95.
                int quality = Build.VERSION.SDK_INT;
                if (quality >= 14) {
                    quality = size <= 256 ? 97 : 92;
                } else {
                    quality = 95;
                }
                imageData = mImageScaler.toJpeg(quality);
                if (imageData != null) {
                    Logger.v("org.dmfs.contacts.entity.ContactPhoto", "image length: " + imageData.length);
                }
            }
            catch (IllegalArgumentException x)
            {
                // if we can not decode an image just use default
                imageData = Base64.decode(
                        "/9j/4AAQSkZJRgABAQEASABIAAD/2wBDAAUDBAQEAwUEBAQFBQUGBwwIBwcHBw8LCwkMEQ8SEhEPERETFhwXExQaFRERGCEYGh0dHx8fExciJCIeJBweHx7/2wBDAQUFBQcGBw4ICA4eFBEUHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh7/wAARCABRAFEDASIAAhEBAxEB/8QAGwABAAMAAwEAAAAAAAAAAAAAAAQFBgIDBwH/xAA7EAABAwMBBAUJBQkAAAAAAAABAAIDBAUREhMhMVEGMkFhkRQVYnGBobHR4SJCksHwFiMzNDVSVHN0/8QAFAEBAAAAAAAAAAAAAAAAAAAAAP/EABQRAQAAAAAAAAAAAAAAAAAAAAD/2gAMAwEAAhEDEQA/APRUREBF2Us8lNUMnixrYcjIyFY1tNDW07rhQN0kb54RxYeY7kFUis7XZaqtAkP7mE/fcN59QWhpLFb4ANUW2dzk3+7ggxakW2HyivghxkOeAfV2+5bxkEDBhkMbR3NAXLZx6g7Q3UOBxvCDC3ubyi61EgORr0j1Dd+ShrZ1thoagEsaYHn7zOHgs1dLXU0DsyN1Rk7pG8D8kEFERAREQFo+ilukDhXyOcxpBDGjdqHM9yqLPRmtuEcB6nWefRHFbtrQxga0ANAwAEH1FRWa81NbcnU8sDWswSMA5bjmr1AXTWyugpJZms1uYwuDea7kQVHR251Fw2wnjaNGCHNBA39itZY2SxujkaHMcMEHgUYxjBhjWtHHAGFyQVP7PW3+yT8aK2RB5uiIg0vQuEaKioPEkMHxP5LRqk6HY81yY47Y58ArtBxaxjXFzWNDncSBvK5KJU3Khp87WqjBHYDk+AUTzw+bdQ2+on9IjS3xQWy+EgDJIAHaVVaL5UdaWno2nsaNbvkvossMhDqypqKo8nvw3wCDvqbtb4NzqljncmfaPuXR5zq591FbJnjsfKdA+qnU1HS0/wDAp42HmG7/ABXegqdrf/8AGo/xH5orZEHnDGue4MY0ucTgADeVY+Y7nstp5P36dQz4KX0NijfWyyuALo2DT3Z7f1zWrQZHo8bjtJqKmkjgcPtP2jcuHZuCuPM5m311fUVHog6W+CXBraa90VWBgSkwyHnnh+u5WyCJTW6hp8bKmjBHaRk+JUtEQEREBERAREQYzotPsbuxpO6VpYfiPgtmvOqeUw1EczeLHBw9hXobHB7GvactcMgoIHSOIyWqR7OvERI3ux9MqbTyianjmbwe0OHtC5SsbJE+N3Vc0tPqKrujb3G3bB/XgkdG72H6oLNERAREQEREBERB5ut/a/6bS/6WfAIiCSqqyfzly/6CiILVERAREQEREBERB//Z",
                        Base64.DEFAULT);
                Logger.v("org.dmfs.contacts.entity.ContactPhoto", "count not decode photo, using default");
            }
        }
        else
        {
            // With no source bytes, the digest is the source's image URL, and the stored image is
            // a fixed embedded Base64 JPEG.
            digest = ((SyncPhoto) entity).getImageUrl();
            imageData = Base64.decode(
                            "/9j/4AAQSkZJRgABAQEASABIAAD/2wBDAAUDBAQEAwUEBAQFBQUGBwwIBwcHBw8LCwkMEQ8SEhEPERETFhwXExQaFRERGCEYGh0dHx8fExciJCIeJBweHx7/2wBDAQUFBQcGBw4ICA4eFBEUHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh7/wAARCABRAFEDASIAAhEBAxEB/8QAGwABAAMAAwEAAAAAAAAAAAAAAAQFBgIDBwH/xAA7EAABAwMBBAUJBQkAAAAAAAABAAIDBAUREhMhMVEGMkFhkRQVYnGBobHR4SJCksHwFiMzNDVSVHN0/8QAFAEBAAAAAAAAAAAAAAAAAAAAAP/EABQRAQAAAAAAAAAAAAAAAAAAAAD/2gAMAwEAAhEDEQA/APRUREBF2Us8lNUMnixrYcjIyFY1tNDW07rhQN0kb54RxYeY7kFUis7XZaqtAkP7mE/fcN59QWhpLFb4ANUW2dzk3+7ggxakW2HyivghxkOeAfV2+5bxkEDBhkMbR3NAXLZx6g7Q3UOBxvCDC3ubyi61EgORr0j1Dd+ShrZ1thoagEsaYHn7zOHgs1dLXU0DsyN1Rk7pG8D8kEFERAREQFo+ilukDhXyOcxpBDGjdqHM9yqLPRmtuEcB6nWefRHFbtrQxga0ANAwAEH1FRWa81NbcnU8sDWswSMA5bjmr1AXTWyugpJZms1uYwuDea7kQVHR251Fw2wnjaNGCHNBA39itZY2SxujkaHMcMEHgUYxjBhjWtHHAGFyQVP7PW3+yT8aK2RB5uiIg0vQuEaKioPEkMHxP5LRqk6HY81yY47Y58ArtBxaxjXFzWNDncSBvK5KJU3Khp87WqjBHYDk+AUTzw+bdQ2+on9IjS3xQWy+EgDJIAHaVVaL5UdaWno2nsaNbvkvossMhDqypqKo8nvw3wCDvqbtb4NzqljncmfaPuXR5zq591FbJnjsfKdA+qnU1HS0/wDAp42HmG7/ABXegqdrf/8AGo/xH5orZEHnDGue4MY0ucTgADeVY+Y7nstp5P36dQz4KX0NijfWyyuALo2DT3Z7f1zWrQZHo8bjtJqKmkjgcPtP2jcuHZuCuPM5m311fUVHog6W+CXBraa90VWBgSkwyHnnh+u5WyCJTW6hp8bKmjBHaRk+JUtEQEREBERAREQYzotPsbuxpO6VpYfiPgtmvOqeUw1EczeLHBw9hXobHB7GvactcMgoIHSOIyWqR7OvERI3ux9MqbTyianjmbwe0OHtC5SsbJE+N3Vc0tPqKrujb3G3bB/XgkdG72H6oLNERAREQEREBERB5ut/a/6bS/6WfAIiCSqqyfzly/6CiILVERAREQEREBERB//Z",
                            0);

        }

        // writeTo persists the change only because of this flag.
        modified = true;
    }


    @Override
    public final String getClipRect()
    {
        return clipRect;
    }


    /**
     * Reads clipRect as "x:y:w:h" with y counted from the bottom edge and converts it to a
     * top-based y. For example, an image 400 high with "10:50:100:200" gives y = 400 - 50 - 200 =
     * 150, so crop(10, 150, 100, 200). If clipRect is null, nothing happens. Any parse failure or
     * missing part is printed and leaves the image uncropped.
     */
    public static void applyClipRect(ImageScaler scaler, String clipRect) {
        if (clipRect != null) {
            try {
                String[] s = clipRect.split(":");
                int x = Integer.parseInt(s[0]);
                int w = Integer.parseInt(s[2]);
                int h = Integer.parseInt(s[3]);
                int y = scaler.originalHeight - Integer.parseInt(s[1]) - h;

                Logger.v("org.dmfs.contacts.entity.ContactPhoto", clipRect + " " + scaler.originalHeight + "    " + scaler.originalWidth);
                scaler.crop(x, y, w, h);
            } catch (Exception x) {
                x.printStackTrace();
            }
        }
    }
}
