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

import org.dmfs.android.retentionmagic.a.a;
import org.dmfs.android.retentionmagic.ah;

/**
 * Shows the collection lists of every user-visible authority of one account that is syncable and
 * syncs automatically, one list per authority in sorted order.
 */
public final class AccountSyncFragment extends ah implements SyncStatusObserver, AdapterView.OnItemClickListener, CalendarListCallback
{

	@a(a = "account")
	Account mAccount;
	Map loaders = new HashMap(5);
	ListView listView;
	CollectionListAdapter adapter;
	private CollectionList[] syncStates;
	@org.dmfs.android.retentionmagic.a.c
	private int mFirstListIndex = 0;
	@org.dmfs.android.retentionmagic.a.c
	private int mPositionFromTop = 0;
	List authorities;
	private Object statusHandle;
	private final CollectionListListener listener = new CollectionListHandler(this);
	final Runnable refreshRunnable = new RefreshRunnable(this);


	/**
	 * Returns null when there is no activity or no activity resolves the account sync settings
	 * action; callers use null to hide the menu entry.
	 */
	private Intent createSyncSettingsIntent()
	{
		Activity activity = h();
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
		as.f(b);
		return as;
	}


	@Override
	public final View a(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
	{
		View view = layoutinflater.inflate(LayoutIds.accountSyncFragment, viewgroup, false);
		listView = (ListView) view.findViewById(android.R.id.list);
		// One slot per authority, index-aligned with the sorted authorities list, so authorities
		// must already be set here; slots stay null until a loader reports a list.
		syncStates = new CollectionList[authorities.size()];
		adapter = new CollectionListAdapter(h(), LayoutIds.collectionListItem);
		listView.setAdapter(adapter);
		// The refresh below fires at the next minute boundary: 45,300 ms into a minute gives
		// 60,000 - 45,300 = 14,700 ms.
		listView.setOnItemClickListener(this);
		// refresh at the start of the next minute
		listView.postDelayed(refreshRunnable, 60000L - (System.currentTimeMillis() % 60000L));
		r();

		return view;

	}


	@Override
	public final void a(Bundle bundle)
	{
		super.a(bundle);
		FragmentActivity activity = h();
		// collect the user visible authorities of this account that sync automatically
		List list = new ArrayList();
		for (SyncAdapterType type : ContentResolver.getSyncAdapterTypes())
		{
			String authority = type.authority;
			// getIsSyncable > 0 skips both "not syncable" (0) and "unknown" (negative); the
			// contains check keeps an authority once when several adapters declare it.
			if (mAccount.type.equals(type.accountType) && type.isUserVisible() && ContentResolver.getIsSyncable(mAccount, authority) > 0
				&& !list.contains(authority) && ContentResolver.getSyncAutomatically(mAccount, authority))
			{
				list.add(authority);
			}
		}
		authorities = list;
		// Sorting fixes the index order shared by authorities and syncStates, and thus the list
		// order.
		Collections.sort(authorities);
		if (activity != null && authorities != null)
		{
			for (Iterator i = authorities.iterator(); i.hasNext();)
			{
				String authority = (String) i.next();
				// A collection sync is requested only on first creation, not when restoring from
				// saved state.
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
	public final void a(Menu menu, MenuInflater menuinflater)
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
		super.a(menu, menuinflater);
	}


	@Override
	public final void onOperationsChanged(String authority, CollectionList state)
	{
		if (m())
		{
			boolean hasChanged = false;
			// The adapter is rebuilt from all non-null lists on every call, but only installed
			// when this authority's list is a different instance, so the scroll position is not
			// reset needlessly.
			CollectionListAdapter newAdapter = new CollectionListAdapter(h(), LayoutIds.collectionListItem);
			for (int i = 0, len = syncStates.length; i < len; ++i)
			{
				if (TextUtils.equals((CharSequence) authorities.get(i), authority))
				{
					if (syncStates[i] != state)
					{
						syncStates[i] = state;
						hasChanged = true;
					}
				}
				if (syncStates[i] != null)
				{
					newAdapter.addList(syncStates[i], listener, AuthorityUtils.getLabel(h(), (String) authorities.get(i)));
				}
			}
			if (hasChanged)
			{
				listView.setAdapter(adapter = newAdapter);
				listView.setSelectionFromTop(mFirstListIndex, mPositionFromTop);
			}
			
		}
	}



	@Override
	public final boolean a(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == MenuItemIds.syncSettings)
		{
			a(createSyncSettingsIntent());
		}
		else if (itemId == MenuItemIds.syncNow)
		{
			Intent sync = new Intent("android.intent.action.SYNC");
			sync.setPackage(h().getPackageName());
			sync.putExtra("account", mAccount);
			a(sync);
		}
		
		return super.a(item);
	}


	@Override
	public final void b()
	{
		super.b();
		Iterator<?> i = loaders.values().iterator();
		while (i.hasNext())
		{
			((CollectionLoader) i.next()).start();
		}
		
		final View header = x();
		header.post(new ViewUpdateRunnable(this, header));
	}


	@Override
	public final void c()
	{
		super.c();
		Iterator<?> i = loaders.values().iterator();
		while (i.hasNext())
		{
			CollectionLoader loader = (CollectionLoader) i.next();
			// Every non-null list is closed once for each loader, so with several loaders close()
			// sees repeated calls.
			CollectionList[] s = syncStates;
			int len = s.length;
			for (int j = 0; j < len; j++)
			{
				if (s[j] != null)
				{
					s[j].close();
				}
			}
			loader.stop();
		}
		
	}


	@Override
	public final void d(Bundle bundle)
	{
		super.d(bundle);
	}


	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long id)
	{
		((CollectionList) adapter.getList(position)).onItemClick(adapter.getCollection(position));
	}


	@Override
	public final void onStatusChanged(int which)
	{
		// Status callbacks can come from another thread; posting moves the update onto the list
		// view's thread.
		listView.post(new StatusChangeRunnable(this));
	}


	@Override
	public final void y()
	{
		super.y();
		listView.setSelectionFromTop(mFirstListIndex, mPositionFromTop);
		// Registered here and removed in z(), so updates arrive only between these two calls.
		statusHandle = ContentResolver.addStatusChangeListener(4, this);
	}


	@Override
	public final void z()
	{
		super.z();
		mFirstListIndex = listView.getFirstVisiblePosition();
		View v = listView.getChildAt(0);
		// Offset of the first visible row below the top padding, e.g. top 30 with padding 10 gives
		// 20; 0 when no row is shown.
		mPositionFromTop = v == null ? 0 : v.getTop() - listView.getPaddingTop();
		ContentResolver.removeStatusChangeListener(statusHandle);
		
	}

}
