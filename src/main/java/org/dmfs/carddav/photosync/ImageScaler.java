package org.dmfs.carddav.photosync;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;

import org.dmfs.logging.Logger;

/**
 * Helper class to scale an image down to a given maximum size.
 * 
 */
public final class ImageScaler
{
	private final static String LOG_TAG = ImageScaler.class.getCanonicalName();

	private final byte[] data;

	public final int originalWidth;
	public final int originalHeight;

	private int cropX = 0;
	private int cropY = 0;
	private int cropWidth;
	private int cropHeight;
	private float scale = 1;

	private final Bitmap bitmap;


	/**
	 * Creates a new ImageScaler from a byte array. The byte array must contain a valid image bitmap.
	 * 
	 * @param data
	 *            The content of an image file.
	 * @throws IllegalArgumentException
	 *             if an image could not be created from data.
	 */
	public ImageScaler(byte[] data)
	{
		this.data = data;
		bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

		if (bitmap == null)
		{
			throw new IllegalArgumentException("Could not decode image data.");
		}

		originalWidth = bitmap.getWidth();
		cropWidth = originalWidth;
		originalHeight = bitmap.getHeight();
		cropHeight = originalHeight;
	}


	/**
	 * Crop the image to a square while keeping the center intact.
	 */
	public void centerSquare()
	{
		if (cropWidth != cropHeight)
		{
			int size = Math.min(cropWidth, cropHeight);
			cropX += ((cropWidth - size) >> 1);
			cropY += ((cropHeight - size) >> 1);
			cropWidth = size;
			cropHeight = size;
		}
	}


	/**
	 * Scale down the image so it fits inside the given size.
	 * 
	 * @param maxWidth
	 *            The max width.
	 * @param maxHeight
	 *            The max height.
	 */
	public void fitWithin(int maxWidth, int maxHeight)
	{
		if (cropWidth > maxWidth || cropHeight > maxHeight)
		{
			scale = Math.min((float) maxWidth / cropWidth, (float) maxHeight / cropHeight);
		}
	}


	public void crop(int x, int y, int width, int height)
	{
		cropX = Math.max(0, Math.min(x, originalWidth));
		cropY = Math.max(0, Math.min(y, originalHeight));
		cropWidth = Math.min(width, originalWidth - cropX);
		cropHeight = Math.min(height, originalHeight - cropY);
	}


	/**
	 * Get the result as JPEG using the given quality value. Returns the original data if the image was neither cropped nor scaled.
	 * 
	 * @param maxQuality
	 *            The JPEG quality.
	 * @return A byte[] containing the JPEG.
	 */
	public byte[] toJpeg(int maxQuality)
	{
		Bitmap scaledBitmap;
		if (scale < 1)
		{
			// scale the image
			Matrix matrix = new Matrix();
			matrix.setScale(scale, scale);

			scaledBitmap = Bitmap.createBitmap(bitmap, cropX, cropY, cropWidth, cropHeight, matrix, true);
			Logger.i(LOG_TAG, "cropped & scaled photo from " + originalWidth + "x" + originalHeight + " down to " + scaledBitmap.getWidth() + "x"
				+ scaledBitmap.getHeight());
		}
		else if (cropWidth < originalWidth || cropHeight < originalHeight)
		{
			scaledBitmap = Bitmap.createBitmap(bitmap, cropX, cropY, cropWidth, cropHeight);
			Logger.i(LOG_TAG, "cropped photo from " + originalWidth + "x" + originalHeight + " to " + scaledBitmap.getWidth() + "x" + scaledBitmap.getHeight());
		}
		else
		{
			return data;
		}

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		scaledBitmap.compress(Bitmap.CompressFormat.JPEG, maxQuality, os);

		return os.toByteArray();
	}


	/**
	 * The scaled width of the image.
	 * 
	 * @return The scaled width.
	 */
	public int getScaledWidth()
	{
		return (int) (cropWidth * scale);
	}
}
