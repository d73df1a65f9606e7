package org.dmfs.xml.builder.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;


/**
 * Marks a field that holds the value of an XML attribute (see {@link org.dmfs.android.xml.builder.ReflectionObjectBuilder}).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Attribute
{
	/**
	 * The name of the attribute (without namespace).
	 */
	String name();
}
