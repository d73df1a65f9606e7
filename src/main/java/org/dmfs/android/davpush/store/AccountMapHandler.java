package org.dmfs.android.davpush.store;

import android.accounts.Account;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.dmfs.k.a.a_2;

final class AccountMapHandler extends a_2
{


	@Override
	public Object a(Object caller, org.dmfs.k.a_2 property, Object value, org.dmfs.k.b.a callback)
	{
		Map accountMap = (Map) caller;

		if (property == SubscriptionSchema.accountProperty)
		{
			AccountInfo account = (AccountInfo) value;
			// The key is built from name and type, so a second account with the same pair replaces
			// the first.
			accountMap.put(new Account(account.accountName, account.accountType), account);
		}

		return accountMap;
	}


	/**
	 * A reused map is cleared in place rather than replaced.
	 */
	@Override
	public Object a(org.dmfs.k.a_2 property, Object caller, org.dmfs.k.b.a callback)
	{
		Map accountMap = (Map) caller;

		if (accountMap != null)
		{
			accountMap.clear();
		}
		else
		{
			accountMap = new HashMap(10);
		}
		return accountMap;
	}


	@Override
	public void a(org.dmfs.k.a_2 property, Object value, org.dmfs.k.c.g listWriter, org.dmfs.k.c.a callback) throws IOException, org.dmfs.k.c.b
	{
		Map accountMap = (Map) value;

		if (accountMap != null)
		{
			for (AccountInfo account : (Collection<AccountInfo>) accountMap.values())
			{
				listWriter.a(SubscriptionSchema.accountProperty, account, callback);
			}
		}

	}
}
