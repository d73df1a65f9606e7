package org.dmfs.carddav.photosync;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;

import org.dmfs.logging.Logger;

/**
 * Class to handle editing (i.e. cropping and scaling) of a contact photo using {@link Bitmap}.
 */
public final class PhotoEditor
{

	private final static String TAG = PhotoEditor.class.getCanonicalName();

	/**
	 * The buffer containing the photo data.
	 */
	private final byte[] mPhotoData;

	/**
	 * The {@link Bitmap} representation of the photo, it is loaded from the buffer, so don't change the buffer after initialising the object.
	 */
	private final Bitmap mBitmap;

	/**
	 * The left margin of the visible part.
	 */
	private int mClippingLeft = 0;

	/**
	 * The top margin of the visible part.
	 */
	private int mClippingTop = 0;


	/**
	 * The width of the visible part.
	 */
	private int mClippingWidth;


	/**
	 * The height of the visible part.
	 */
	private int mClippingHeight;

	/**
	 * The width of the picture.
	 */
	public final int width;

	/**
	 * The height of the picture.
	 */
	public final int height;


	/**
	 * The scale used to shrink the visible part to fit into the given boundaries.
	 */
	private float mScale = 1f;


	/**
	 * Create a new PhotoEditor for the given image buffer.
	 * 
	 * @param photoData
	 *            The buffer containing the photo data.
	 */
	public PhotoEditor(byte[] photoData)
	{
		mPhotoData = photoData;
		// decodeByteArray returns null for data it cannot decode; rejecting it here keeps mBitmap
		// non-null for all other methods.
		mBitmap = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);
		if (mBitmap == null)
		{
			throw new IllegalArgumentException("Could not decode image data.");
		}
		// The clipping starts as the whole image, so getCroppedPhotoData returns the original
		// bytes unless setClipping, clipToSquare or fit change something.
		width = mClippingWidth = mBitmap.getWidth();
		height = mClippingHeight = mBitmap.getHeight();
	}


	/**
	 * Set the rectangular area to be used as the visible photo area.
	 * 
	 * @param left
	 *            The left margin.
	 * @param top
	 *            The top margin.
	 * @param width
	 *            The width of the area.
	 * @param height
	 *            The height of the area.
	 */
	public void setClipping(int left, int top, int width, int height)
	{
		// Left and top are clamped into the image, and width and height are cut so the area ends
		// inside it. Example: a 100 px wide image with left 80 and width 50 gives width 20.
		mClippingLeft = Math.max(0, Math.min(left, this.width));
		mClippingTop = Math.max(0, Math.min(top, this.height));
		this.mClippingWidth = Math.min(width, this.width - mClippingLeft);
		this.mClippingHeight = Math.min(height, this.height - mClippingTop);
	}


	/**
	 * Clip the visible area to a square.
	 */
	public void clipToSquare()
	{
		if (mClippingWidth != mClippingHeight)
		{
			int newSize = Math.min(mClippingWidth, mClippingHeight);
			// Centres the square in the current area. Example: 300x200 gives newSize 200 and moves
			// left by 50.
			mClippingLeft += (mClippingWidth - newSize) >> 1;
			mClippingTop += (mClippingHeight - newSize) >> 1;
			this.mClippingWidth = newSize;
			this.mClippingHeight = newSize;
		}
	}


	/**
	 * Force the visible part to fit into a given area. That is if the visible part is wider than maxWidth or heigher than maxHeight it's scaled to fit
	 * exactly into the boundaries.
	 * 
	 * @param maxWidth
	 *            The maximum width.
	 * @param maxheight
	 *            The maximum height.
	 */
	public void fit(int maxWidth, int maxheight)
	{
		// Only shrinks, never enlarges; the smaller ratio keeps the aspect ratio. Example: 400x200
		// into 100x100 gives scale 0.25 and a 100x50 result.
		if (mClippingWidth > maxWidth || mClippingHeight > maxheight)
		{
			mScale = Math.min((float) maxWidth / mClippingWidth, (float) maxheight / mClippingHeight);
		}
	}


	/**
	 * Return the scaled and cropped photo as a JPEG, or the original data if neither scaling nor cropping is needed.
	 * 
	 * @param quality
	 *            The JPEG quality to use.
	 * @return The image data.
	 */
	public byte[] getCroppedPhotoData(int quality)
	{
		Bitmap newImage;
		// The matrix scales the clipped area, not the whole bitmap, because createBitmap takes the
		// rectangle and the matrix together.
		if (mScale < 1f)
		{
			Matrix m = new Matrix();
			m.setScale(mScale, mScale);
			newImage = Bitmap.createBitmap(mBitmap, mClippingLeft, mClippingTop, mClippingWidth, mClippingHeight, m, true);
			Logger.i(TAG, "cropped & scaled photo from " + this.width + "x" + this.height + " down to " + newImage.getWidth() + "x" + newImage.getHeight());
		}
		else if (mClippingWidth < width || mClippingHeight < height)
		{
			newImage = Bitmap.createBitmap(mBitmap, mClippingLeft, mClippingTop, mClippingWidth, mClippingHeight);
			Logger.i(TAG, "cropped photo from " + this.width + "x" + this.height + " to " + newImage.getWidth() + "x" + newImage.getHeight());
		}
		else
		{
			// no clipping needed, return original data
			return mPhotoData;
		}
		// Any crop or scale re-encodes as JPEG, whatever the input format was; quality is the 0 to
		// 100 value of Bitmap.compress.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		newImage.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		return baos.toByteArray();
	}
}
