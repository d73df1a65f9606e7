package org.dmfs.android.authorityservices;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;


/**
 * Shows the collection lists of several authorities one after the other, each under a header with its label.
 */
final class CollectionListsAdapter extends BaseAdapter
{
	private final Context mContext;
	private final int mHeaderLayout;
	private final List<CollectionListAdapter> mLists = new ArrayList<CollectionListAdapter>();
	private final List<CharSequence> mLabels = new ArrayList<CharSequence>();


	CollectionListsAdapter(Context context, int headerLayout)
	{
		mContext = context;
		mHeaderLayout = headerLayout;
	}


	/**
	 * Appends a list (a {@link ListAdapter}) under a header with the given label; the listener is told when the list changes.
	 */
	public void addList(CollectionListAdapter list, final CollectionListListener listener, CharSequence label)
	{
		mLists.add(list);
		mLabels.add(label);
		((ListAdapter) list).registerDataSetObserver(new DataSetObserver()
		{
			@Override
			public void onChanged()
			{
				listener.onListChanged();
			}
		});
	}


	/**
	 * Returns the list that shows the given position.
	 */
	public CollectionListAdapter getList(int position)
	{
		for (CollectionListAdapter list : mLists)
		{
			int count = ((ListAdapter) list).getCount() + 1;
			if (position < count)
			{
				return list;
			}
			position -= count;
		}
		return null;
	}


	/**
	 * Returns the position within its list of the collection at the given position, -1 for a header.
	 */
	public int getCollection(int position)
	{
		for (CollectionListAdapter list : mLists)
		{
			int count = ((ListAdapter) list).getCount() + 1;
			if (position < count)
			{
				return position - 1;
			}
			position -= count;
		}
		return -1;
	}


	@Override
	public int getCount()
	{
		int count = 0;
		for (CollectionListAdapter list : mLists)
		{
			count += ((ListAdapter) list).getCount() + 1;
		}
		return count;
	}


	@Override
	public Object getItem(int position)
	{
		int collection = getCollection(position);
		return collection < 0 ? mLabels.get(mLists.indexOf(getList(position))) : ((ListAdapter) getList(position)).getItem(collection);
	}


	@Override
	public long getItemId(int position)
	{
		return position;
	}


	@Override
	public int getViewTypeCount()
	{
		return 2;
	}


	@Override
	public int getItemViewType(int position)
	{
		return getCollection(position) < 0 ? 0 : 1;
	}


	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}


	@Override
	public boolean isEnabled(int position)
	{
		return getCollection(position) >= 0;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		int collection = getCollection(position);
		if (collection >= 0)
		{
			return ((ListAdapter) getList(position)).getView(collection, convertView, parent);
		}
		View view = convertView != null ? convertView : LayoutInflater.from(mContext).inflate(mHeaderLayout, parent, false);
		((TextView) view.findViewById(android.R.id.text1)).setText(mLabels.get(mLists.indexOf(getList(position))));
		return view;
	}
}
