package org.dmfs.contacts;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.ContactEntity;


/**
 * Test helper: the server's side of a sync as plain values, items of the sync interfaces the phone side takes (the server's own classes are another
 * issue).
 */
final class ServerItems
{
	/**
	 * An item of the given interface whose getters return the given values (name, value pairs) and whose sync type is the given key.
	 */
	static SyncEntity item(final Class<?> type, final String key, Object... values)
	{
		final Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < values.length; i += 2)
		{
			map.put((String) values[i], values[i + 1]);
		}
		map.put("getSyncType", key);
		return (SyncEntity) Proxy.newProxyInstance(ServerItems.class.getClassLoader(), new Class<?>[] { type }, new InvocationHandler()
		{
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
			{
				String name = method.getName();
				if ("isSameKind".equals(name))
				{
					return type.isInstance(args[0]) && key.equals(((SyncEntity) args[0]).getSyncType());
				}
				if ("isSameValue".equals(name))
				{
					if (!(Boolean) invoke(proxy, type.getMethod("isSameKind", SyncEntity.class), args))
					{
						return false;
					}
					for (Method getter : type.getMethods())
					{
						if (getter.getDeclaringClass() == type && getter.getParameterTypes().length == 0
							&& !equal(invoke(proxy, getter, null), getter.invoke(args[0])))
						{
							return false;
						}
					}
					return true;
				}
				if ("isFlagClear".equals(name))
				{
					return ((Integer) args[0]) == 0;
				}
				if ("isClean".equals(name))
				{
					return true;
				}
				if ("getStatus".equals(name))
				{
					return 5;
				}
				if ("equals".equals(name))
				{
					return proxy == args[0];
				}
				if ("hashCode".equals(name))
				{
					return System.identityHashCode(proxy);
				}
				if ("toString".equals(name))
				{
					return key;
				}
				Object value = map.get(name);
				if (value == null && method.getReturnType() == int.class)
				{
					return 0;
				}
				if (value == null && method.getReturnType() == boolean.class)
				{
					return false;
				}
				return value;
			}
		});
	}


	private static boolean equal(Object a, Object b)
	{
		return a == null ? b == null : a.equals(b);
	}


	/**
	 * A card: a contact (or a group) with its source URL, ETag, UID and items.
	 */
	static ContactEntity card(boolean group, String url, String etag, String uid, SyncEntity... items)
	{
		return (ContactEntity) item(ContactEntity.class, url, "isGroup", group, "getEtag", etag, "getAlternateId", uid, "getGroupKey", group ? "apple" : null,
			"getMemberArray", items);
	}
}
