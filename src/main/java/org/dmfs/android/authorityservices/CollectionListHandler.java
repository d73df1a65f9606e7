package org.dmfs.android.authorityservices;

/**
 * Shows the changes of a collection list in the list of an {@link AccountSyncFragment}.
 */
final class CollectionListHandler implements CollectionListListener
{
	private final AccountSyncFragment mFragment;


	CollectionListHandler(AccountSyncFragment fragment)
	{
		mFragment = fragment;
	}


	@Override
	public void onListChanged()
	{
		if (mFragment.adapter != null)
		{
			mFragment.adapter.notifyDataSetChanged();
		}
	}
}
