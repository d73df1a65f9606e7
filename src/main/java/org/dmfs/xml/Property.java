package org.dmfs.xml;

import java.util.HashMap;
import java.util.Map;

import org.dmfs.xml.types.ValueFactory;


/**
 * An XML element with the {@link ValueFactory} that parses and writes its value.
 */
public final class Property
{
	/**
	 * The registered properties by scope (a parent {@link Property}, an {@link ParserContext} or <code>null</code> for the global scope) and name.
	 */
	private final static Map<Object, Map<QName, Property>> REGISTRY = new HashMap<Object, Map<QName, Property>>(32);

	/**
	 * The element name.
	 */
	public final QName name;

	/**
	 * The type of the value.
	 */
	public final ValueFactory type;

	/**
	 * The scope this property has been registered in, if any.
	 */
	private final Object mScope;


	/**
	 * Create a {@link Property} that is not registered in any scope.
	 */
	public Property(QName name, ValueFactory type)
	{
		this(name, type, null);
	}


	private Property(QName name, ValueFactory type, Object scope)
	{
		this.name = name;
		this.type = type;
		mScope = scope;
	}


	/**
	 * Create and register a property in the global scope.
	 */
	public static Property create(QName name, ValueFactory type)
	{
		return register(name, type, null);
	}


	/**
	 * Create and register a property that is only known as a child of the given parent.
	 */
	public static Property create(QName name, ValueFactory type, Property parent)
	{
		return register(name, type, parent);
	}


	/**
	 * Create and register a property that is only known within the given {@link ParserContext}.
	 */
	public static Property create(QName name, ValueFactory type, ParserContext context)
	{
		return register(name, type, context);
	}


	private static Property register(QName name, ValueFactory type, Object scope)
	{
		Property result = new Property(name, type, scope);
		synchronized (REGISTRY)
		{
			Map<QName, Property> scopeMap = REGISTRY.get(scope);
			if (scopeMap == null)
			{
				scopeMap = new HashMap<QName, Property>(16);
				REGISTRY.put(scope, scopeMap);
			}
			scopeMap.put(name, result);
		}
		return result;
	}


	private static Property lookup(Object scope, QName name)
	{
		Map<QName, Property> scopeMap = REGISTRY.get(scope);
		return scopeMap == null ? null : scopeMap.get(name);
	}


	/**
	 * Find the {@link Property} of an element. The element is looked up as a child of the parent, in the parent's scope, in the given context and in the
	 * global scope, in that order.
	 * 
	 * @param name
	 *            The name of the element.
	 * @param parent
	 *            The parent {@link Property} or <code>null</code>.
	 * @param context
	 *            An {@link ParserContext} or <code>null</code>.
	 * @return The {@link Property} or <code>null</code> if the element is unknown.
	 */
	public static Property get(QName name, Property parent, ParserContext context)
	{
		Property result = null;
		synchronized (REGISTRY)
		{
			if (parent != null)
			{
				result = lookup(parent, name);
				if (result == null && parent.mScope != null)
				{
					result = lookup(parent.mScope, name);
				}
			}
			if (result == null && context != null)
			{
				result = lookup(context, name);
			}
			if (result == null)
			{
				result = lookup(null, name);
			}
		}
		return result;
	}


	@Override
	public String toString()
	{
		return name.toString();
	}
}
