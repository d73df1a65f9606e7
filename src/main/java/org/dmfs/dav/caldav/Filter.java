package org.dmfs.dav.caldav;

/**
 * A top level caldav filter element.
 *
 */
public class Filter extends AbstractFilter {
	/**
	 * The root filter element, with no attributes. Nested filters are added as children.
	 */
	public Filter() {
		super("filter");
	}
}
