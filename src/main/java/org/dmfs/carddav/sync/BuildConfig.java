package org.dmfs.carddav.sync;

public final class BuildConfig
{
	public final static boolean DEBUG = false;
}
