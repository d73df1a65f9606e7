package org.dmfs.android.authorityservices.utils;

import org.dmfs.android.retentionmagic.RetentionMagic;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;


/**
 * An {@link AppCompatActivity} whose retained fields come from its intent's extras and its saved state.
 */
public abstract class ActionBarActivity extends AppCompatActivity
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
