package org.dmfs.android.retentionmagic;

import android.os.Bundle;


/**
 * A {@link android.support.v4.app.FragmentActivity} whose retained fields come from its intent's extras and its saved state.
 */
public abstract class FragmentActivity extends android.support.v4.app.FragmentActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		RetentionMagic.restore(this, getIntent().getExtras(), savedInstanceState);
		super.onCreate(savedInstanceState);
	}


	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		RetentionMagic.store(this, outState);
	}
}
