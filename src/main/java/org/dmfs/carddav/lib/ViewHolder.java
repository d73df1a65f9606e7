package org.dmfs.carddav.lib;

import android.widget.ImageView;
import android.widget.TextView;


/**
 * The views of one {@link AccountAdapter} item.
 */
final class ViewHolder
{
	final TextView text;

	final ImageView icon;


	ViewHolder(AccountAdapter adapter, TextView text, ImageView icon)
	{
		this.text = text;
		this.icon = icon;
	}
}
