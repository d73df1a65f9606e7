package org.dmfs.dav.caldav;

/**
 * A {@link AbstractFilter} that checks for non existing properties.
 *
 */
public class IsNotDefined extends AbstractFilter
{
	/**
	 * An empty element whose presence alone expresses the condition.
	 */
	public IsNotDefined()
	{
		super("is-not-defined");
	}
}
