/*
 * Shows the collections of each sync authority of one account and lets the user toggle them.
 * onCreate gathers the authorities that are user visible, syncable and set to sync automatically,
 * sorts them, requests a collection sync on first creation and makes one CollectionLoader per
 * authority. onStart starts the loaders, and onStop saves pending list changes and stops them.
 * Each loader reports through onListLoaded, which stores its list at the authority's sorted index
 * in syncStates and rebuilds the adapter. onCreate must run before onCreateView, which sizes
 * syncStates from authorities.
 */
package org.dmfs.android.authorityservices;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.SyncStatusObserver;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dmfs.android.retentionmagic.Fragment;
import org.dmfs.android.retentionmagic.annotations.Retained;

public final class AccountSyncFragment extends Fragment implements SyncStatusObserver, AdapterView.OnItemClickListener, CalendarListCallback
{

	/**
	 * The key matches the argument key that newInstance writes.
	 */
	@Retained("account")
	Account mAccount;
	/**
	 * Keyed by authority string and filled in onCreate.
	 */
	Map loaders = new HashMap(5);
	ListView listView;
	CollectionListsAdapter adapter;
	/**
	 * One slot per entry of authorities, in the same sorted order; a slot stays null until that
	 * authority's loader reports a list.
	 */
	private CollectionListAdapter[] syncStates;
	/**
	 * Scroll position captured in onPause, then restored in onResume and after each adapter
	 * rebuild.
	 */
	@org.dmfs.android.retentionmagic.annotations.SavedState
	private int mFirstListIndex = 0;
	@org.dmfs.android.retentionmagic.annotations.SavedState
	private int mPositionFromTop = 0;
	List authorities;
	private Object statusHandle;
	private final CollectionListListener listener = new CollectionListHandler(this);
	final Runnable refreshRunnable = new RefreshRunnable(this);


	/**
	 * Returns null when the fragment is detached or when no activity handles the account sync
	 * settings action; onCreateOptionsMenu then hides the matching item.
	 */
	private Intent createSyncSettingsIntent()
	{
		Activity activity = getActivity();
		if (activity == null)
		{
			return null;
		}
		else
		{
			Intent intent = new Intent("android.settings.ACCOUNT_SYNC_SETTINGS");
			intent.putExtra("account", mAccount);
			if (activity.getPackageManager().queryIntentActivities(intent, 0).size() == 0)
			{
				intent = null;
			}
			return intent;
		}
	}

	/**
	 * Create an instance of this class for the given account.
	 * 
	 * @param account
	 *            the {@link Account}
	 * @return the {@link AccountSyncFragment} instance.
	 */
	public static AccountSyncFragment newInstance(Account account)
	{
		Bundle b = new Bundle();
		b.putParcelable("account", account);
		AccountSyncFragment as = new AccountSyncFragment();
		as.setArguments(b);
		return as;
	}


	@Override
	public final View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
	{
		View view = layoutinflater.inflate(LayoutIds.accountSyncFragment, viewgroup, false);
		listView = (ListView) view.findViewById(android.R.id.list);
		syncStates = new CollectionListAdapter[authorities.size()];
		adapter = new CollectionListsAdapter(getActivity(), LayoutIds.collectionListItem);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// refresh at the start of the next minute
		listView.postDelayed(refreshRunnable, 60000L - (System.currentTimeMillis() % 60000L));
		setHasOptionsMenu(true);

		return view;

	}


	@Override
	public final void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		FragmentActivity activity = getActivity();
		// collect the user visible authorities of this account that sync automatically
		List list = new ArrayList();
		for (SyncAdapterType type : ContentResolver.getSyncAdapterTypes())
		{
			String authority = type.authority;
			// The contains check skips an authority that several sync adapter types of this
			// account share, so it gets only one loader and one list slot.
			if (mAccount.type.equals(type.accountType) && type.isUserVisible() && ContentResolver.getIsSyncable(mAccount, authority) > 0
				&& !list.contains(authority) && ContentResolver.getSyncAutomatically(mAccount, authority))
			{
				list.add(authority);
			}
		}
		authorities = list;
		// This sort fixes the index order that syncStates and onListLoaded rely on.
		Collections.sort(authorities);
		if (activity != null && authorities != null)
		{
			for (Iterator i = authorities.iterator(); i.hasNext();)
			{
				String authority = (String) i.next();
				// A null bundle means a fresh start rather than a restore, so the sync request is
				// not repeated on recreation.
				if (bundle == null)
				{
					Bundle extras = new Bundle();
					extras.putBoolean("org.dmfs.SYNC_COLLECTIONS", true);
					ContentResolver.requestSync(mAccount, authority, extras);
				}
				loaders.put(authority, new CollectionLoader(this, activity, mAccount, authority, this));
			}
		}
		
	}


	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater menuinflater)
	{
		menuinflater.inflate(MenuIds.accountSync, menu);
		if (createSyncSettingsIntent() == null)
		{
			MenuItem menuitem = menu.findItem(MenuItemIds.syncSettings);
			if (menuitem != null)
			{
				menuitem.setVisible(false);
			}
		}
		super.onCreateOptionsMenu(menu, menuinflater);
	}


	@Override
	public final void onListLoaded(String authority, CollectionListAdapter state)
	{
		// Loader results can arrive after the fragment is detached; they are ignored then.
		if (isAdded())
		{
			boolean hasChanged = false;
			CollectionListsAdapter newAdapter = new CollectionListsAdapter(getActivity(), LayoutIds.collectionListItem);
			// The adapter is rebuilt from every non-null slot in sorted order, so the displayed
			// order does not depend on which loader reports first.
			for (int i = 0, len = syncStates.length; i < len; ++i)
			{
				if (TextUtils.equals((CharSequence) authorities.get(i), authority))
				{
					// Change is detected by reference, so reporting the same list instance again
					// does not rebuild the view.
					if (syncStates[i] != state)
					{
						syncStates[i] = state;
						hasChanged = true;
					}
				}
				if (syncStates[i] != null)
				{
					newAdapter.addList(syncStates[i], listener, AuthorityUtils.getLabel(getActivity(), (String) authorities.get(i)));
				}
			}
			if (hasChanged)
			{
				listView.setAdapter(adapter = newAdapter);
				// Setting a new adapter resets the scroll position, so the position last saved in
				// onPause is restored.
				listView.setSelectionFromTop(mFirstListIndex, mPositionFromTop);
			}
			
		}
	}



	@Override
	public final boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == MenuItemIds.syncSettings)
		{
			startActivity(createSyncSettingsIntent());
		}
		else if (itemId == MenuItemIds.syncNow)
		{
			Intent sync = new Intent("android.intent.action.SYNC");
			sync.setPackage(getActivity().getPackageName());
			sync.putExtra("account", mAccount);
			startActivity(sync);
		}
		
		return super.onOptionsItemSelected(item);
	}


	@Override
	public final void onStart()
	{
		super.onStart();
		Iterator<?> i = loaders.values().iterator();
		while (i.hasNext())
		{
			((CollectionLoader) i.next()).start();
		}
		
		final View header = getView();
		header.post(new ViewUpdateRunnable(this, header));
	}


	@Override
	public final void onStop()
	{
		super.onStop();
		Iterator<?> i = loaders.values().iterator();
		while (i.hasNext())
		{
			CollectionLoader loader = (CollectionLoader) i.next();
			// Every non-null list saves its changes once for each loader, so with several loaders
			// saveChanges() sees repeated calls.
			CollectionListAdapter[] s = syncStates;
			int len = s.length;
			for (int j = 0; j < len; j++)
			{
				if (s[j] != null)
				{
					s[j].saveChanges();
				}
			}
			loader.stop();
		}
		
	}


	@Override
	public final void onActivityCreated(Bundle bundle)
	{
		super.onActivityCreated(bundle);
	}


	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long id)
	{
		// The flat position resolves to both the owning list and the collection inside it.
		adapter.getList(position).toggle(adapter.getCollection(position));
	}


	@Override
	public final void onStatusChanged(int which)
	{
		// Posting moves the refresh onto the list view's UI thread, whatever thread the status
		// callback comes on.
		listView.post(new StatusChangeRunnable(this));
	}


	@Override
	public final void onResume()
	{
		super.onResume();
		listView.setSelectionFromTop(mFirstListIndex, mPositionFromTop);
		// 4 is ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE; the handle is kept so onPause can
		// unregister the listener.
		statusHandle = ContentResolver.addStatusChangeListener(4, this);
	}


	@Override
	public final void onPause()
	{
		super.onPause();
		mFirstListIndex = listView.getFirstVisiblePosition();
		View v = listView.getChildAt(0);
		// The offset is measured from the list's top padding; with no visible child it falls back
		// to 0.
		mPositionFromTop = v == null ? 0 : v.getTop() - listView.getPaddingTop();
		ContentResolver.removeStatusChangeListener(statusHandle);
		
	}

}
