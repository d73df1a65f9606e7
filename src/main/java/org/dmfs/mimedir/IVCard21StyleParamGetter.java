/*
 * Declares one lookup that derives a parameter name from a content line.
 */
package org.dmfs.mimedir;

public interface IVCard21StyleParamGetter {
    String getParamName(String contentline);
}
