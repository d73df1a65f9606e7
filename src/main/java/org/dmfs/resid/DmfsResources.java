/*
 * Empty final class that declares no fields, methods or constructors.
 */
package org.dmfs.resid;

public final class DmfsResources
{
}
