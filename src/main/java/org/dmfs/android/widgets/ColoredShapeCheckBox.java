/*
 * A checkbox whose box is tinted with a single color.
 */
package org.dmfs.android.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.widget.CompoundButtonCompat;
import android.util.AttributeSet;
import android.widget.CheckBox;


/**
 * A {@link CheckBox} drawn in a given color.
 */
public class ColoredShapeCheckBox extends CheckBox
{
	public ColoredShapeCheckBox(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}


	public void setColor(int color)
	{
		// valueOf gives the same color for every state, checked or not, and the compat call also
		// tints on platforms without native button tinting.
		CompoundButtonCompat.setButtonTintList(this, ColorStateList.valueOf(color));
	}
}
