/*
 * Builds an about dialog. addHeader sets the title to the app label plus its version name, or to
 * the label alone when the package info can't be found. Each addSection call appends a section's
 * text, and show displays the collected title and text in an alert with one OK button, so the
 * other calls must come before show.
 */
package org.dmfs.android.info;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.SpannableStringBuilder;


/**
 * A dialog about the app: a header with its name and version, then the added sections.
 */
public final class AboutDialog
{
	private final Context mContext;

	private final SpannableStringBuilder mText = new SpannableStringBuilder();

	private CharSequence mTitle;


	public AboutDialog(Context context)
	{
		mContext = context;
	}


	public void addHeader()
	{
		mTitle = mContext.getApplicationInfo().loadLabel(mContext.getPackageManager());
		try
		{
			mTitle = mTitle + " " + mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// no version to show
		}
	}


	public void addSection(Section section)
	{
		// A blank line separates sections, and the first section gets no leading gap.
		if (mText.length() > 0)
		{
			mText.append("\n\n");
		}
		mText.append(section.getText(mContext));
	}


	public void show()
	{
		new AlertDialog.Builder(mContext).setTitle(mTitle).setMessage(mText).setPositiveButton(android.R.string.ok, null).show();
	}
}
