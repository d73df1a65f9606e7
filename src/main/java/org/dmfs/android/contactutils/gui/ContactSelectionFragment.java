/*
 * Shows the device's contacts in a checkable list and hands the checked contact ids to the host
 * activity when the done button is pressed. onCreateView finds the list and button;
 * onActivityCreated then builds a CursorLoader over the contacts provider whose results reach the
 * ContactListAdapter through onLoadComplete. onDestroyView detaches, stops and resets that loader.
 * Menu items check or uncheck every row, or pop the back stack.
 */
package org.dmfs.android.contactutils.gui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.Fragment;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.Loader.OnLoadCompleteListener;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.dmfs.android.contactutils.LayoutResources;
import org.dmfs.android.contactutils.MenuResources;
import org.dmfs.android.contactutils.ViewIds;

public final class ContactSelectionFragment extends Fragment implements OnLoadCompleteListener, OnClickListener
{
    /**
     * Host activity seen through its selection interface; set in onAttach and given the ids chosen
     * in onClick.
     */
    private ContactsSelectionInterface compat;
    private CursorAdapter adapter;
    private ListView listView;
    private Button doneButton;
    /**
     * Created in onActivityCreated and torn down in onDestroyView, so it exists only while the
     * view does.
     */
    private CursorLoader loader;


    /**
     * Applies the state to positions 0 through getCount()-1, i.e. every row the adapter holds at
     * call time; with an empty cursor nothing changes.
     */
    private void setAllChecked(boolean checked)
    {
        for (int i = 0; i < listView.getCount(); i++)
        {
            listView.setItemChecked(i, checked);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        LinearLayout layout = (LinearLayout) inflater.inflate(LayoutResources.contactSelectionFragment, container, false);
        listView = (ListView) layout.findViewById(android.R.id.list);
        doneButton = (Button) layout.findViewById(android.R.id.button1);

        return layout;
    }


    @Override
    public void onAttach(Activity activity)
    {

        // Fails at attach time, so onClick can call compat without any further type check.
        if (!(activity instanceof ContactsSelectionInterface))
        {
            throw new IllegalArgumentException(activity.toString() + "should implement ContactsSelectionInterface to use this fragment.");
        }
        compat = (ContactsSelectionInterface) activity;

        super.onAttach(activity);
    }


    @Override
    @TargetApi(11)
    public void onCreate(Bundle savedInstanceState)
    {

        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        // The action bar API exists from Honeycomb (API 11) on, hence the version check and the
        // TargetApi annotation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }


    @Override
    public void onLoadComplete(Loader loader, Object data)
    {

        Cursor cursor = (Cursor) data;
        // changeCursor swaps in the new cursor and closes the previous one.
        adapter.changeCursor(cursor);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {

        inflater.inflate(MenuResources.contactSelection, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        int id = item.getItemId();

        if (id == ViewIds.selectAll)
        {
            setAllChecked(true);
        }
        else if (id == ViewIds.selectNone)
        {
            setAllChecked(false);
        }
        else if (id == android.R.id.home)
        {
            getFragmentManager().popBackStack();
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    @TargetApi(11)
    public void onActivityCreated(Bundle savedInstanceState)
    {

        super.onActivityCreated(savedInstanceState);

        // setup view, list adapter, and cursor loader
        Uri uri = Contacts.CONTENT_URI;
        String[] projection = new String[] { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_THUMBNAIL_URI };
        // A null selection and null arguments load all contacts; the trailing null sort order
        // leaves ordering to the provider.
        String selection = null;
        String[] selectionArgs = null;

        loader = new CursorLoader(getActivity(), uri, projection, selection, selectionArgs, null);
        // Registered with id 1; onLoadComplete ignores both id and loader and just casts the data
        // to a Cursor.
        loader.registerListener(1, this);
        loader.startLoading();

        adapter = new ContactListAdapter(this, getActivity());
        listView.setAdapter(adapter);

        doneButton.setOnClickListener(this);
    }


    @Override
    public void onDestroyView()
    {

        loader.unregisterListener(this);
        loader.stopLoading();
        loader.reset();
        super.onDestroyView();
    }


    @Override
    public void onClick(View v)
    {

        switch (v.getId())
        {
            case android.R.id.button1:

                // Returns the ids of checked rows, here contact _ID values; this only works when
                // the adapter reports stable ids.
                long[] checked = listView.getCheckedItemIds();
                compat.onContactsSelected(checked);

                break;

            default:
                break;
        }
    }
}
