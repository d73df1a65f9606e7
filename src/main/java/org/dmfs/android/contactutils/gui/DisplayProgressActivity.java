package org.dmfs.android.contactutils.gui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;


/**
 * Shows the progress of the contact copy in a {@link CopyProgressFragment}. The worker intent in the extra
 * <code>extra_service_start_intent</code>, if any, starts the copy.
 */
public class DisplayProgressActivity extends FragmentActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null)
		{
			CopyProgressFragment fragment = new CopyProgressFragment();
			fragment.setCopyIntent((Intent) getIntent().getParcelableExtra("extra_service_start_intent"));
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}
}
