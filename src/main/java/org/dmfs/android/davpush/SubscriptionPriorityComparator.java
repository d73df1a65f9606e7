/*
 * Orders gateway handlers by descending priority using the difference of their priorities, e.g.
 * priority 7 sorts before priority 3.
 */
package org.dmfs.android.davpush;

import java.util.Comparator;

import org.dmfs.android.davpush.store.GatewayHandler;

final class SubscriptionPriorityComparator implements Comparator
{

	final PushService service;


	SubscriptionPriorityComparator(PushService pushService)
	{
		service = pushService;
	}


	@Override
	public final int compare(Object lhs, Object rhs)
	{
		GatewayHandler handler1 = (GatewayHandler) lhs;
		GatewayHandler handler2 = (GatewayHandler) rhs;
		return handler2.priority - handler1.priority;
	}
}
