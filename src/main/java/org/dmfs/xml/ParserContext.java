package org.dmfs.xml;

/**
 * A scope for {@link Property}s. Properties created in a context are found only when parsing within it (see {@link Property#get(QName, Property, ParserContext)}).
 */
public class ParserContext
{
}
