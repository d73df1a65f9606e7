package org.dmfs.mimedir.vcard;

import org.dmfs.mimedir.IParamMapper;

/**
 * Simple interface to identify {@link IParamMapper}s that handle the TYPE parameter.
 * 
 */
public interface ITypeMapper extends IParamMapper<Integer>
{

}
