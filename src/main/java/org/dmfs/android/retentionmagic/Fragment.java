package org.dmfs.android.retentionmagic;

import android.os.Bundle;


/**
 * A {@link android.support.v4.app.Fragment} whose retained fields come from its arguments and its saved state.
 */
public abstract class Fragment extends android.support.v4.app.Fragment
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		RetentionMagic.restore(this, getArguments(), savedInstanceState);
		super.onCreate(savedInstanceState);
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		RetentionMagic.store(this, outState);
	}
}
