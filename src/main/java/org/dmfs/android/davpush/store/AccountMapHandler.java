/*
 * Maps the subscriptions element to a Map from Android Account to AccountInfo. startValue supplies
 * an empty map, addChildValue inserts each parsed account, and writeValue writes every map value
 * back as an account child.
 */
package org.dmfs.android.davpush.store;

import android.accounts.Account;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.dmfs.xml.Property;
import org.dmfs.xml.parser.ParseContext;
import org.dmfs.xml.types.AbstractValueType;
import org.dmfs.xml.writer.ElementWriter;
import org.dmfs.xml.writer.WriteContext;
import org.dmfs.xml.writer.WriteException;

final class AccountMapHandler extends AbstractValueType
{


	@Override
	public Object addChildValue(Object caller, Property property, Object value, ParseContext callback)
	{
		Map accountMap = (Map) caller;

		if (property == SubscriptionSchema.accountProperty)
		{
			AccountInfo account = (AccountInfo) value;
			// The key is rebuilt from accountName and accountType. Two account elements with the
			// same name and type therefore leave only the later one in the map.
			accountMap.put(new Account(account.accountName, account.accountType), account);
		}

		return accountMap;
	}


	@Override
	public Object startValue(Property property, Object caller, ParseContext callback)
	{
		Map accountMap = (Map) caller;

		// A reused map is emptied so that entries from an earlier parse don't survive.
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
	public void writeValue(Property property, Object value, ElementWriter listWriter, WriteContext callback) throws IOException, WriteException
	{
		Map accountMap = (Map) value;

		if (accountMap != null)
		{
			for (AccountInfo account : (Collection<AccountInfo>) accountMap.values())
			{
				listWriter.writeChild(SubscriptionSchema.accountProperty, account, callback);
			}
		}

	}
}
