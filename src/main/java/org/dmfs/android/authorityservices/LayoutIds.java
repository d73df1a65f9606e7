package org.dmfs.android.authorityservices;

final class LayoutIds
{
	final static int entityFragment = R.layout.authorityservices_entity_fragment;
}
