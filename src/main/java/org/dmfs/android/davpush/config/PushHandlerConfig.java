/*
 * Registers the XML element descriptors for the push handler configuration: each handler element
 * is built by reflection into a PushHandlerConfig$Handler, and a handlers element collects those
 * into a list made by HandlerListFactory.
 */
package org.dmfs.android.davpush.config;

import org.dmfs.android.xml.builder.ReflectionObjectBuilder;
import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.QualifiedName;

public final class PushHandlerConfig
{
	public static final org.dmfs.xml.ParserContext defaultNamespace = ConfigParserContext.INSTANCE;

	private static final ElementDescriptor handlerProperty = ElementDescriptor.register(QualifiedName.get("handler"),
		new ReflectionObjectBuilder(PushHandlerConfig$Handler.class), defaultNamespace);

	public static final ElementDescriptor handlersProperty = ElementDescriptor.register(QualifiedName.get("handlers"),
		new org.dmfs.xml.builder.ListObjectBuilder(new HandlerListFactory(), handlerProperty), defaultNamespace);
}
