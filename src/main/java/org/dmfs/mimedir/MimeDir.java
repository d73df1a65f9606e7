package org.dmfs.mimedir;

/**
 * Constants which can be used as parameters for the entity providers.
 * 
 */
public final class MimeDir {

    /**
     * vCard 2.1 compatibility mode.
     */
    public final static int MODE_COMPAT_VCARD21 = 0x0001;

    /**
     * Allow deviations from the VALUE constraints defined by the specification.
     */
    public final static int MODE_RELAXED_VALUE = 0x0002;

    /**
     * Use base64 encoding.
     */
    public final static int MODE_USE_BASE64_ENCODING = 0x0040;

    /**
     * Don't split values by type parameters.
     */
    public final static int NO_SPLIT_TYPES = 0x0080;

    /**
     * Accept entities that are not registered for the current profile and represent them by a generic {@link MimeDirEntity}.
     */
    public final static int ACCEPT_UNKNOWN_ENTITIES = 0x0010;

    /**
     * Accept entities that break constraints.
     */
    public final static int ACCEPT_BROKEN_CONSTRAINTS = 0x0020;

    /**
     * toString functions may fix the encoding.
     */
    public final static int TOSTRING_FIX_ENCODING = 0x0004;

    /**
     * Write unnamed parameters in toString functions.
     */
    public final static int TOSTRING_WRITE_UNNAMED_PARAMS = 0x0008;

    /**
     * The string <code>PROFILE</code>.
     */
    public final static String TYPE_PROFILE = "PROFILE";

    /**
     * The string <code>SOURCE</code>.
     */
    public final static String TYPE_SOURCE = "SOURCE";

    /**
     * The name of the <code>NAME</code> entity.
     */
    public final static String TYPE_NAME = "NAME";

    /**
     * The name of the <code>BEGIN</code> entity.
     */
    public final static String TYPE_BEGIN = "BEGIN";
    /**
     * The name of the <code>END</code> entity.
     */
    public final static String TYPE_END = "END";

    /**
     * The name of the <code>ENCODING</code> parameter.
     */
    public final static String PARAM_ENCODING = "ENCODING";

    /**
     * The name of the <code>TYPE</code> parameter.
     */
    public final static String PARAM_TYPE = "TYPE";

    /**
     * The name of the <code>VALUE</code> parameter.
     */
    public final static String PARAM_VALUE = "VALUE";

    /**
     * The name of the <code>CHARSET</code> parameter, used by vCard 2.1.
     */
    public final static String PARAM_CHARSET_COMPAT = "CHARSET";

    /**
     * The name of the <code>quoted-printable</code> encoding.
     */
    public final static String ENCODING_QUOTED_PRINTABLE_COMPAT = "QUOTED-PRINTABLE";

    /**
     * The name of the 8BIT encoding parameter, used by Vcard 2.1.
     */
    public final static String ENCODING_8BIT_COMPAT = "8BIT";

    /**
     * The name of the 7BIT encoding parameter, used by Vcard 2.1.
     */
    public final static String ENCODING_7BIT_COMPAT = "7BIT";

    /**
     * The name of the <code>base64</code> encoding.
     */
    public final static String ENCODING_BASE64 = "BASE64";

    /**
     * The name of the <code>'B'</code> encoding.
     */
    public final static String ENCODING_B = "B";

    /**
     * The name of the <code>boolean</code> data type.
     */
    public final static String VALUE_BOOLEAN = "boolean";

    /**
     * The name of the <code>date</code> data type.
     */
    public final static String VALUE_DATE = "date";

    /**
     * The name of the <code>date-time</code> data type.
     */
    public final static String VALUE_DATE_TIME = "date-time";

    /**
     * The name of the <code>time</code> data type.
     */
    public final static String VALUE_TIME = "time";

    /**
     * The name of the <code>float</code> data type.
     */
    public final static String VALUE_FLOAT = "float";

    /**
     * The name of the <code>text</code> data type.
     */
    public final static String VALUE_TEXT = "text";

    /**
     * The name of the <code>uri</code> data type.
     */
    public final static String VALUE_URI = "uri";

};
