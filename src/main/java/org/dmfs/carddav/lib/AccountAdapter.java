/*
 * Feeds a list view with one row per AccountType from the list given at construction, showing each
 * entry's description and always hiding the icon. getView inflates the account item layout only
 * when no recycled view is passed in. It caches the text and icon views in a ViewHolder stored as
 * the view's tag, so recycled rows skip the findViewById lookups. Item ids are simply list
 * positions, and all rows share a single view type.
 */
package org.dmfs.carddav.lib;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.dmfs.android.asd.model.AccountType;

/**
 * A View adapter for a list of {@link AccountType} objects.
 */
final class AccountAdapter extends BaseAdapter
{
	public AccountAdapter(AccountChooserActivity2 account, Context context, List<AccountType> accounts)
	{
		this.activity = account;
		mInflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		mAccounts = accounts;
	}

	@Override
	public int getItemViewType(int pos)
	{
		return 0;
	}

	@Override
	public int getViewTypeCount()
	{
		return 1;
	}

	public AccountType getAccount(int pos)
	{
		return mAccounts.get(pos);
	}

	@Override
	public int getCount()
	{
		return mAccounts.size();
	}

	@Override
	public Object getItem(int pos)
	{
		return getAccount(pos);
	}

	@Override
	public long getItemId(int pos)
	{
		return pos;
	}

	@Override
	public View getView(int pos, View convert, ViewGroup parent)
	{
		ViewHolder viewHolder;
		AccountType account = getAccount(pos);

		if (convert == null)
		{
			convert = mInflater.inflate(ResIdsLayout.accountItem, parent, false);
			viewHolder = new ViewHolder(this, (TextView) convert.findViewById(android.R.id.text1), (ImageView) convert.findViewById(android.R.id.icon));
			convert.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) convert.getTag();
		}

		// set account description
		if (!TextUtils.isEmpty(account.description))
		{
			viewHolder.text.setText(account.description);
			viewHolder.text.setVisibility(View.VISIBLE);
		}
		else
		{
			// A null or empty description hides the text. The VISIBLE call in the other branch is
			// needed because a recycled row may still be GONE from an earlier entry.
			viewHolder.text.setVisibility(View.GONE);
		}

		// settings icon
		viewHolder.icon.setVisibility(View.GONE);

		return convert;

	}

	private LayoutInflater mInflater = null;

	private final List<AccountType> mAccounts;

	final AccountChooserActivity2 activity;
}
