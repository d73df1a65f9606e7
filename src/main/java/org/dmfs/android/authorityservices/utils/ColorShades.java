package org.dmfs.android.authorityservices.utils;

import android.graphics.Color;


/**
 * Shades of a color.
 */
public final class ColorShades
{
	private final int mColor;


	public ColorShades(int color)
	{
		mColor = color;
	}


	/**
	 * Returns a lighter shade of the color: its brightness a fifth closer to full, its saturation a fifth lower.
	 */
	public int getLightColor()
	{
		float[] hsv = new float[3];
		Color.colorToHSV(mColor, hsv);
		hsv[1] *= 0.8f;
		hsv[2] += (1f - hsv[2]) * 0.2f;
		return Color.HSVToColor(Color.alpha(mColor), hsv);
	}
}
