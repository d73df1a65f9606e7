package org.dmfs.xml.pull;

/**
 * The state of one {@link XmlObjectParser#parse(XmlObjectParser.Descriptor, Object, ParserState)} run.
 */
public final class ParserState
{
}
