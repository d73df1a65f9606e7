/*
 * Builds AccountType objects while the parser walks an account-type element. startValue creates an
 * empty one, a description child sets its text, and each provider child is built by reflection
 * into a Provider and appended to its list. listDescriptor collects the account types of an
 * account-types element.
 */
package org.dmfs.android.asd.model;

import java.util.ArrayList;
import java.util.List;

import org.dmfs.android.xml.builder.ReflectionObjectBuilder;
import org.dmfs.xml.Property;
import org.dmfs.xml.QName;
import org.dmfs.xml.parser.ParseContext;
import org.dmfs.xml.types.AbstractValueType;
import org.dmfs.xml.types.ListValueType;


/**
 * A kind of account the user can add, with its providers. Read from XML:
 * 
 * <pre>
 * &lt;account-types>&lt;account-type description="...">&lt;provider uri="..."/>...&lt;/account-type>...&lt;/account-types>
 * </pre>
 */
public final class AccountType
{
	private final static Property PROVIDER = new Property(QName.get("provider"), new ReflectionObjectBuilder(Provider.class));

	/**
	 * An <code>account-type</code> element.
	 */
	public final static Property descriptor = new Property(QName.get("account-type"), new AbstractValueType()
	{
		@Override
		public Object startValue(Property property, Object oldValue, ParseContext context)
		{
			return new AccountType();
		}


		@Override
		public Object parseChildElement(Property property, Object oldValue, QName elementName, String xmlContent, ParseContext context)
		{
			if ("description".equals(elementName.name))
			{
				((AccountType) oldValue).description = xmlContent;
			}
			// The same object is returned, so the parser keeps filling the one created in
			// startValue.
			return oldValue;
		}


		@Override
		public Object addChildValue(Object oldValue, Property property, Object childValue, ParseContext context)
		{
			// Only values built for PROVIDER are kept; child values of any other property are
			// dropped.
			if (property == PROVIDER)
			{
				((AccountType) oldValue).providers.add(childValue);
			}
			return oldValue;
		}


		@Override
		public Property getChildProperty(QName name)
		{
			// The name is matched by identity with the QName that PROVIDER holds. Every other
			// child name gets no property.
			return name == PROVIDER.name ? PROVIDER : null;
		}
	});

	/**
	 * The list of {@link AccountType}s of an <code>account-types</code> element.
	 */
	public final static Property listDescriptor = new Property(QName.get("account-types"), new ListValueType<AccountType>(descriptor));

	public String description;

	/**
	 * Holds the Provider objects in the order their elements appear.
	 */
	public final List providers = new ArrayList();
}
