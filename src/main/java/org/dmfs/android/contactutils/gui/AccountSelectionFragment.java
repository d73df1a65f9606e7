package org.dmfs.android.contactutils.gui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

import org.dmfs.android.retentionmagic.RetentionMagic;
import org.dmfs.android.retentionmagic.annotations.Retained;


/**
 * Lists the accounts of the device (of the given types, if any) to select one or several. Its host, an {@link AccountSelectionCallbacks}, gets
 * the selection on each change.
 */
public class AccountSelectionFragment extends ListFragment
{
	@Retained("id")
	private int mId;

	@Retained("account")
	private Account mAccount;

	@Retained("select_all")
	private boolean mSelectAll;

	@Retained("auto_select")
	private boolean mAutoSelect;

	@Retained("single_choice")
	private boolean mSingleChoice;

	@Retained("exclude_account")
	private boolean mExcludeAccount;

	@Retained("account_types")
	private String[] mAccountTypes;

	private Account[] mAccounts;


	/**
	 * @param id
	 *            The id that the callbacks get.
	 * @param account
	 *            An account to leave out of the list if <code>excludeAccount</code> is set.
	 * @param selectAll
	 *            Select all accounts at first (multiple choice).
	 * @param autoSelect
	 *            Select the account at first if it is the only one.
	 * @param singleChoice
	 *            One account is selected, by a tap, otherwise several.
	 * @param excludeAccount
	 *            Leave <code>account</code> out.
	 * @param accountTypes
	 *            The account types to list, or <code>null</code> for all.
	 */
	public static AccountSelectionFragment newInstance(int id, Account account, boolean selectAll, boolean autoSelect, boolean singleChoice,
		boolean excludeAccount, String[] accountTypes)
	{
		Bundle args = new Bundle();
		args.putInt("id", id);
		args.putParcelable("account", account);
		args.putBoolean("select_all", selectAll);
		args.putBoolean("auto_select", autoSelect);
		args.putBoolean("single_choice", singleChoice);
		args.putBoolean("exclude_account", excludeAccount);
		args.putStringArray("account_types", accountTypes);
		AccountSelectionFragment fragment = new AccountSelectionFragment();
		fragment.setArguments(args);
		return fragment;
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		RetentionMagic.restore(this, getArguments(), null);
		super.onCreate(savedInstanceState);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		ArrayList<Account> accounts = new ArrayList<Account>();
		ArrayList<String> names = new ArrayList<String>();
		for (Account account : AccountManager.get(getActivity()).getAccounts())
		{
			if ((mAccountTypes == null || Arrays.asList(mAccountTypes).contains(account.type)) && !(mExcludeAccount && account.equals(mAccount)))
			{
				accounts.add(account);
				names.add(account.name);
			}
		}
		mAccounts = accounts.toArray(new Account[accounts.size()]);

		ListView list = getListView();
		list.setChoiceMode(mSingleChoice ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE);
		setListAdapter(new ArrayAdapter<String>(getActivity(), mSingleChoice ? android.R.layout.simple_list_item_single_choice
			: android.R.layout.simple_list_item_multiple_choice, names));
		for (int i = 0; i < mAccounts.length; ++i)
		{
			list.setItemChecked(i, mSelectAll && !mSingleChoice || mAutoSelect && mAccounts.length == 1);
		}
		if (!mSingleChoice)
		{
			selectionChanged();
		}
	}


	@Override
	public void onResume()
	{
		super.onResume();
		((AccountSelectionCallbacks) getActivity()).onModeChanged(mId);
	}


	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		selectionChanged();
	}


	private void selectionChanged()
	{
		SparseBooleanArray checked = getListView().getCheckedItemPositions();
		ArrayList<Account> selected = new ArrayList<Account>();
		for (int i = 0; i < mAccounts.length; ++i)
		{
			if (checked != null && checked.get(i))
			{
				selected.add(mAccounts[i]);
			}
		}
		((AccountSelectionCallbacks) getActivity()).onAccountsLoaded(mId, selected.toArray(new Account[selected.size()]));
	}
}
