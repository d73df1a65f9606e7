/*
 * Resolves free-form time zone names from calendar data to Olson IDs, and learns new names while
 * running. getOlsonId tries three steps in order: a static lookup table, then an Olson-shaped
 * substring of the name, then the platform's own TimeZone lookup. The table holds Windows-style
 * names, "(GMT±hh:mm) place" display strings and retired Olson IDs. addAlias handles a name that
 * is not yet mapped. It filters the platform's zone list by raw offset, DST saving and hemisphere,
 * lets getOlsonTimezone pick one zone by region prefix, and stores it through registerAlias in the
 * same static map that getOlsonId reads. That map is one instance shared by every caller, so an
 * alias added once serves every later lookup in the process.
 */
package org.dmfs.mimedir.icalendar;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper class to map standard time zone and state/daylight savings tuples to Olson IDs, and to add new mappings.<br/>
 * This helper is used primarily for incoming ICS-Files that do not specify an Olson time zone ID.
 *
 */
public final class TimeZoneMapper
{

	/**
	 * Log tag used only by registerAlias, when a name gets its first mapping.
	 */
	private final static String TAG = "org.dmfs.mimedir.icalendar.TimeZoneMapper";

	// best effort olson id pattern
	private static final String OLSONID_REGEXP = "((Africa|America|Antarctica|Arctic|Asia|Atlantic|Australia|Europe|Indian|Pacific)/([a-zA-Z_/-]+))";
	/**
	 * getOlsonId uses this pattern with find(), so an ID after a prefix still matches:
	 * "/prefix/Europe/Berlin" yields group(1) "Europe/Berlin". addAlias uses matches(), so only a
	 * name that is wholly Olson-shaped is skipped there. Group 3 accepts letters, slashes,
	 * underscores and hyphens, so "America/Argentina/Buenos_Aires" matches whole, while a space or
	 * digit ends the match. Only the ten listed regions qualify, so "Etc/UTC" or "US/Pacific"
	 * never match.
	 */
	private static final Pattern OLSON_ID_PATTERN = Pattern.compile(OLSONID_REGEXP);

	/**
	 * Probe instant for addAlias. A zone that uses DST and is in daylight time at this instant
	 * counts as northern. One that uses DST but is not in daylight time here counts as southern.
	 */
	private static final Date NORTHERN_HEMISPHERE_DST_TEST_DATE = new Date(1309496400000L); // 2011-07-01

	// known time zone names and aliases mapped to Olson IDs
	private static final Map<String, String> sTimeZoneMap = new HashMap<String, String>();
	/**
	 * Fills the shared table once, at class load. Keys are exact, case-sensitive strings. Lookup
	 * in getOlsonId is a single step, so a value that is itself a key, such as
	 * "America/Buenos_Aires" or "Asia/Calcutta", is returned unchanged rather than followed to its
	 * own target. Because this is a HashMap, a later put with an equal key would replace the
	 * earlier value.
	 */
	static
	{
		sTimeZoneMap.put("Samoa Standard Time", "Pacific/Apia");
		sTimeZoneMap.put("Hawaiian Standard Time", "America/Adak");
		sTimeZoneMap.put("Alaskan Standard Time", "America/Anchorage");
		sTimeZoneMap.put("Pacific Standard Time", "America/Vancouver");
		sTimeZoneMap.put("Mountain Standard Time", "America/Yellowknife");
		sTimeZoneMap.put("Mexico Standard Time 2", "America/Hermosillo");
		sTimeZoneMap.put("U.S. Mountain Standard Time", "America/Denver");
		sTimeZoneMap.put("Central Standard Time", "America/Winnipeg");
		sTimeZoneMap.put("Canada Central Standard Time", "America/Winnipeg");
		sTimeZoneMap.put("Mexico Standard Time", "America/Mexico_City");
		sTimeZoneMap.put("Central America Standard Time", "America/El_Salvador");
		sTimeZoneMap.put("Eastern Standard Time", "America/Detroit");
		sTimeZoneMap.put("U.S. Eastern Standard Time", "America/Indiana/Indianapolis");
		sTimeZoneMap.put("S.A. Pacific Standard Time", "America/Bogota");
		sTimeZoneMap.put("Atlantic Standard Time", "America/Halifax");
		sTimeZoneMap.put("S.A. Western Standard Time", "America/Caracas");
		sTimeZoneMap.put("Pacific S.A. Standard Time", "America/Santiago");
		sTimeZoneMap.put("Newfoundland and Labrador Standard Time", "America/St_Johns");
		sTimeZoneMap.put("E. South America Standard Time", "America/Araguaina");
		sTimeZoneMap.put("S.A. Eastern Standard Time", "America/Argentina/Buenos_Aires");
		sTimeZoneMap.put("Greenland Standard Time", "America/Danmarkshavn");
		sTimeZoneMap.put("Mid-Atlantic Standard Time", "Atlantic/South_Georgia");
		sTimeZoneMap.put("Azores Standard Time", "Atlantic/Azores");
		sTimeZoneMap.put("Cape Verde Standard Time", "Atlantic/Cape_Verde");
		sTimeZoneMap.put("GMT Standard Time", "Europe/London");
		sTimeZoneMap.put("Greenwich Standard Time", "Africa/Casablanca");
		sTimeZoneMap.put("Central Europe Standard Time", "Europe/Belgrade");
		sTimeZoneMap.put("Central European Standard Time", "Europe/Sarajevo");
		sTimeZoneMap.put("Romance Standard Time", "Europe/Brussels");
		sTimeZoneMap.put("W. Europe Standard Time", "Europe/Amsterdam");
		sTimeZoneMap.put("W. Central Africa Standard Time", "Africa/Brazzaville");
		sTimeZoneMap.put("E. Europe Standard Time", "Europe/Bucharest");
		sTimeZoneMap.put("Egypt Standard Time", "Africa/Cairo");
		sTimeZoneMap.put("FLE Standard Time", "Europe/Helsinki");
		sTimeZoneMap.put("GTB Standard Time", "Europe/Athens");
		sTimeZoneMap.put("Israel Standard Time", "Asia/Jerusalem");
		sTimeZoneMap.put("South Africa Standard Time", "Africa/Harare");
		sTimeZoneMap.put("Russian Standard Time", "Europe/Moscow");
		sTimeZoneMap.put("Arab Standard Time", "Asia/Kuwait");
		sTimeZoneMap.put("E. Africa Standard Time", "Africa/Nairobi");
		sTimeZoneMap.put("Arabic Standard Time", "Asia/Baghdad");
		sTimeZoneMap.put("Iran Standard Time", "Asia/Tehran");
		sTimeZoneMap.put("Arabian Standard Time", "Asia/Muscat");
		sTimeZoneMap.put("Caucasus Standard Time", "Asia/Baku");
		sTimeZoneMap.put("Transitional Islamic State of Afghanistan Standard Time", "Asia/Kabul");
		sTimeZoneMap.put("Ekaterinburg Standard Time", "Asia/Yekaterinburg");
		sTimeZoneMap.put("West Asia Standard Time", "Asia/Karachi");
		sTimeZoneMap.put("India Standard Time", "Asia/Kolkata");
		sTimeZoneMap.put("Nepal Standard Time", "Asia/Kathmandu");
		sTimeZoneMap.put("Central Asia Standard Time", "Asia/Dhaka");
		sTimeZoneMap.put("Sri Lanka Standard Time", "Asia/Colombo");
		sTimeZoneMap.put("N. Central Asia Standard Time", "Asia/Novosibirsk");
		sTimeZoneMap.put("Myanmar Standard Time", "Asia/Rangoon");
		sTimeZoneMap.put("S.E. Asia Standard Time", "Asia/Bangkok");
		sTimeZoneMap.put("North Asia Standard Time", "Asia/Krasnoyarsk");
		sTimeZoneMap.put("China Standard Time", "Asia/Hong_Kong");
		sTimeZoneMap.put("Singapore Standard Time", "Asia/Singapore");
		sTimeZoneMap.put("Taipei Standard Time", "Asia/Taipei");
		sTimeZoneMap.put("W. Australia Standard Time", "Australia/Perth");
		sTimeZoneMap.put("North Asia East Standard Time", "Asia/Ulaanbaatar");
		sTimeZoneMap.put("Korea Standard Time", "Asia/Seoul");
		sTimeZoneMap.put("Tokyo Standard Time", "Asia/Tokyo");
		sTimeZoneMap.put("Yakutsk Standard Time", "Asia/Yakutsk");
		sTimeZoneMap.put("A.U.S. Central Standard Time", "Australia/Darwin");
		sTimeZoneMap.put("Cen. Australia Standard Time", "Australia/Adelaide");
		sTimeZoneMap.put("A.U.S. Eastern Standard Time", "Australia/Melbourne");
		sTimeZoneMap.put("E. Australia Standard Time", "Australia/Brisbane");
		sTimeZoneMap.put("Tasmania Standard Time", "Australia/Hobart");
		sTimeZoneMap.put("Vladivostok Standard Time", "Asia/Vladivostok");
		sTimeZoneMap.put("West Pacific Standard Time", "Pacific/Guam");
		sTimeZoneMap.put("Central Pacific Standard Time", "Pacific/Guadalcanal");
		sTimeZoneMap.put("Fiji Islands Standard Time", "Pacific/Fiji");
		sTimeZoneMap.put("New Zealand Standard Time", "Pacific/Auckland");
		sTimeZoneMap.put("Tonga Standard Time", "Pacific/Tongatapu");
		// This key is Olson-shaped, so without it getOlsonId's pattern step would return
		// "Europe/Central" itself. The map check runs first, so it yields "Europe/Amsterdam"
		// instead.
		sTimeZoneMap.put("Europe/Central", "Europe/Amsterdam");
		// Display-name keys must match the incoming string character for character, including
		// spacing and punctuation. "(GMT-10:00) Hawaii" hits, but "(GMT -10:00) Hawaii" misses and
		// falls through to the later steps of getOlsonId.
		sTimeZoneMap.put("(GMT-11:00) Midway Island, Samoa", "Pacific/Apia");
		sTimeZoneMap.put("(GMT-10:00) Hawaii", "Pacific/Honolulu");
		sTimeZoneMap.put("(GMT-09:00) Alaska", "America/Anchorage");
		sTimeZoneMap.put("(GMT-08:00) Pacific Time (US & Canada); Tijuana", "America/Los_Angeles");
		sTimeZoneMap.put("(GMT-07:00) Arizona", "America/Phoenix");
		sTimeZoneMap.put("(GMT-07:00) Mountain Time (US & Canada)", "America/Denver");
		sTimeZoneMap.put("(GMT-07:00) Chihuahua, La Paz, Mazatlan", "America/Chihuahua");
		sTimeZoneMap.put("(GMT-06:00) Central America", "America/Managua");
		sTimeZoneMap.put("(GMT-06:00) Saskatchewan", "America/Regina");
		sTimeZoneMap.put("(GMT-06:00) Guadalajara, Mexico City, Monterrey", "America/Mexico_City");
		sTimeZoneMap.put("(GMT-06:00) Mexico City, Tegucigalpa", "America/Mexico_City");
		sTimeZoneMap.put("(GMT-06:00) Central Time (US & Canada)", "America/Chicago");
		sTimeZoneMap.put("(GMT-05:00) Indiana (East)", "America/Indianapolis");
		sTimeZoneMap.put("(GMT-05:00) Bogota, Lima, Quito", "America/Bogota");
		sTimeZoneMap.put("(GMT-05:00) Eastern Time (US & Canada)", "America/New_York");
		sTimeZoneMap.put("(GMT-04:00) Caracas, La Paz", "America/Caracas");
		sTimeZoneMap.put("(GMT-04:00) Santiago", "America/Santiago");
		sTimeZoneMap.put("(GMT-04:00) Atlantic Time (Canada)", "America/Halifax");
		sTimeZoneMap.put("(GMT-03:30) Newfoundland", "America/St_Johns");
		sTimeZoneMap.put("(GMT-03:00) Buenos Aires, Georgetown", "America/Buenos_Aires");
		sTimeZoneMap.put("(GMT-03:00) Greenland", "America/Godthab");
		sTimeZoneMap.put("(GMT-03:00) Brasilia", "America/Sao_Paulo");
		sTimeZoneMap.put("(GMT-02:00) Mid-Atlantic", "America/Noronha");
		sTimeZoneMap.put("(GMT-01:00) Cape Verde Is.", "Atlantic/Cape_Verde");
		sTimeZoneMap.put("(GMT-01:00) Azores", "Atlantic/Azores");
		sTimeZoneMap.put("(GMT) Casablanca, Monrovia", "Africa/Casablanca");
		sTimeZoneMap.put("(GMT) Greenwich Mean Time : Dublin, Edinburgh, Lisbon, London", "Europe/London");
		sTimeZoneMap.put("(GMT) Greenwich Mean Time : Dublin, Edinburgh, London", "Europe/London");
		sTimeZoneMap.put("(GMT+01:00) West Central Africa", "Africa/Lagos");
		sTimeZoneMap.put("(GMT+01:00) Amsterdam, Berlin, Bern, Rome, Stockholm, Vienna", "Europe/Berlin");
		sTimeZoneMap.put("(GMT+01:00) Brussels, Copenhagen, Madrid, Paris", "Europe/Paris");
		sTimeZoneMap.put("(GMT+01:00) Paris, Madrid, Brussels, Copenhagen", "Europe/Paris");
		sTimeZoneMap.put("(GMT+01:00) Belgrade, Pozsony, Budapest, Ljubljana, Prague", "Europe/Belgrade");
		sTimeZoneMap.put("(GMT+01:00) Sarajevo, Skopje, Warsaw, Zagreb", "Europe/Sarajevo");
		sTimeZoneMap.put("(GMT+01:00) Sarajevo, Skopje, Sofija, Vilnius, Warsaw, Zagreb", "Europe/Sarajevo");
		sTimeZoneMap.put("(GMT+01:00) Belgrade, Bratislava, Budapest, Ljubljana, Prague", "Europe/Belgrade");
		sTimeZoneMap.put("(GMT+01:00) Prague, Central Europe", "Europe/Berlin");
		sTimeZoneMap.put("(GMT+02:00) Harare, Pretoria", "Africa/Johannesburg");
		sTimeZoneMap.put("(GMT+02:00) Jerusalem", "Asia/Jerusalem");
		sTimeZoneMap.put("(GMT+02:00) Israel, Jerusalem Standard Time", "Asia/Jerusalem");
		sTimeZoneMap.put("(GMT+02:00) Athens, Istanbul, Minsk", "Europe/Istanbul");
		sTimeZoneMap.put("(GMT+02:00) Helsinki, Kyiv, Riga, Sofia, Tallinn, Vilnius", "Europe/Helsinki");
		sTimeZoneMap.put("(GMT+02:00) Helsinki, Riga, Tallinn", "Europe/Helsinki");
		sTimeZoneMap.put("(GMT+02:00) Cairo", "Africa/Cairo");
		sTimeZoneMap.put("(GMT+02:00) Bucharest", "Europe/Bucharest");
		sTimeZoneMap.put("(GMT+03:00) Nairobi", "Africa/Nairobi");
		sTimeZoneMap.put("(GMT+03:00) East Africa, Nairobi", "Africa/Nairobi");
		sTimeZoneMap.put("(GMT+03:00) Kuwait, Riyadh", "Asia/Riyadh");
		sTimeZoneMap.put("(GMT+03:00) Arab, Kuwait, Riyadh", "Asia/Riyadh");
		sTimeZoneMap.put("(GMT+03:00) Moscow, St. Petersburg, Volgograd", "Europe/Moscow");
		sTimeZoneMap.put("(GMT+03:00) Baghdad", "Asia/Baghdad");
		sTimeZoneMap.put("(GMT+03:30) Tehran", "Asia/Tehran");
		sTimeZoneMap.put("(GMT+04:00) Abu Dhabi, Muscat", "Asia/Muscat");
		sTimeZoneMap.put("(GMT+04:00) Baku, Tbilisi, Yerevan", "Asia/Tbilisi");
		sTimeZoneMap.put("(GMT+04:30) Kabul", "Asia/Kabul");
		sTimeZoneMap.put("(GMT+05:00) Islamabad, Karachi, Tashkent", "Asia/Karachi");
		sTimeZoneMap.put("(GMT+05:00) Ekaterinburg", "Asia/Yekaterinburg");
		sTimeZoneMap.put("(GMT+05:30) Chennai, Kolkata, Mumbai, New Delhi", "Asia/Calcutta");
		sTimeZoneMap.put("(GMT+05:30) Kolkata, Chennai, Mumbai, New Delhi, India Standard Time", "Asia/Calcutta");
		sTimeZoneMap.put("(GMT+05:45) Kathmandu", "Asia/Katmandu");
		sTimeZoneMap.put("(GMT+05:45) Kathmandu, Nepal", "Asia/Katmandu");
		sTimeZoneMap.put("(GMT+06:00) Sri Jayawardenepura", "Asia/Colombo");
		sTimeZoneMap.put("(GMT+06:00) Sri Jayawardenepura, Sri Lanka", "Asia/Colombo");
		sTimeZoneMap.put("(GMT+06:00) Astana, Dhaka", "Asia/Dhaka");
		sTimeZoneMap.put("(GMT+06:00) Almaty, Novosibirsk", "Asia/Novosibirsk");
		sTimeZoneMap.put("(GMT+06:00) Almaty, Novosibirsk, North Central Asia", "Asia/Novosibirsk");
		sTimeZoneMap.put("(GMT+06:30) Rangoon", "Asia/Rangoon");
		sTimeZoneMap.put("(GMT+07:00) Bangkok, Hanoi, Jakarta", "Asia/Bangkok");
		sTimeZoneMap.put("(GMT+07:00) Krasnoyarsk", "Asia/Krasnoyarsk");
		sTimeZoneMap.put("(GMT+08:00) Perth", "Australia/Perth");
		sTimeZoneMap.put("(GMT+08:00) Perth, Western Australia", "Australia/Perth");
		sTimeZoneMap.put("(GMT+08:00) Taipei", "Asia/Taipei");
		sTimeZoneMap.put("(GMT+08:00) Kuala Lumpur, Singapore", "Asia/Singapore");
		sTimeZoneMap.put("(GMT+08:00) Beijing, Chongqing, Hong Kong, Urumqi", "Asia/Shanghai");
		sTimeZoneMap.put("(GMT+08:00) Beijing, Chongqing, Hong Kong SAR, Urumqi", "Asia/Shanghai");
		sTimeZoneMap.put("(GMT+08:00) Irkutsk, Ulaan Bataar", "Asia/Irkutsk");
		sTimeZoneMap.put("(GMT+09:00) Osaka, Sapporo, Tokyo", "Asia/Tokyo");
		sTimeZoneMap.put("(GMT+09:00) Seoul", "Asia/Seoul");
		sTimeZoneMap.put("(GMT+09:00) Seoul, Korea Standard time", "Asia/Seoul");
		sTimeZoneMap.put("(GMT+09:00) Yakutsk", "Asia/Yakutsk");
		sTimeZoneMap.put("(GMT+09:30) Darwin", "Australia/Darwin");
		sTimeZoneMap.put("(GMT+09:30) Adelaide", "Australia/Adelaide");
		sTimeZoneMap.put("(GMT+09:30) Adelaide, Central Australia", "Australia/Adelaide");
		sTimeZoneMap.put("(GMT+10:00) Guam, Port Moresby", "Pacific/Guam");
		sTimeZoneMap.put("(GMT+10:00) Brisbane", "Australia/Brisbane");
		sTimeZoneMap.put("(GMT+10:00) Brisbane, East Australia", "Australia/Brisbane");
		sTimeZoneMap.put("(GMT+10:00) Vladivostok", "Asia/Vladivostok");
		sTimeZoneMap.put("(GMT+10:00) Hobart", "Australia/Hobart");
		sTimeZoneMap.put("(GMT+10:00) Hobart, Tasmania", "Australia/Hobart");
		sTimeZoneMap.put("(GMT+10:00) Canberra, Melbourne, Sydney", "Australia/Sydney");
		sTimeZoneMap.put("(GMT+10:00) Canberra, Melbourne, Sydney, Hobart (year 2000 only)", "Australia/Sydney");
		sTimeZoneMap.put("(GMT+11:00) Magadan, Solomon Is., New Caledonia", "Asia/Magadan");
		sTimeZoneMap.put("(GMT+12:00) Fiji, Kamchatka, Marshall Is.", "Pacific/Fiji");
		sTimeZoneMap.put("(GMT+12:00) Fiji Islands, Kamchatka, Marshall Is.", "Pacific/Fiji");
		sTimeZoneMap.put("(GMT+12:00) Auckland, Wellington", "Pacific/Auckland");
		sTimeZoneMap.put("(GMT+13:00) Nuku'alofa", "Pacific/Tongatapu");
		sTimeZoneMap.put("(GMT+13:00) Nuku'alofa, Tonga", "Pacific/Tongatapu");

		// deprecated Olson IDs and their current equivalents
		sTimeZoneMap.put("Africa/Asmera", "Africa/Asmara");
		// Retired IDs under the pattern's regions need these entries. Without them, getOlsonId's
		// pattern step would return the retired ID unchanged instead of its current equivalent.
		sTimeZoneMap.put("Africa/Timbuktu", "Africa/Bamako");
		sTimeZoneMap.put("America/Argentina/ComodRivadavia", "America/Argentina/Catamarca");
		sTimeZoneMap.put("America/Atka", "America/Adak");
		sTimeZoneMap.put("America/Buenos_Aires", "America/Argentina/Buenos_Aires");
		sTimeZoneMap.put("America/Catamarca", "America/Argentina/Catamarca");
		sTimeZoneMap.put("America/Coral_Harbour", "America/Atikokan");
		sTimeZoneMap.put("America/Cordoba", "America/Argentina/Cordoba");
		sTimeZoneMap.put("America/Ensenada", "America/Tijuana");
		sTimeZoneMap.put("America/Fort_Wayne", "America/Indiana/Indianapolis");
		// This key is also the value stored for "(GMT-05:00) Indiana (East)". Since lookup is
		// single-step, that display name resolves to "America/Indianapolis", not to the target
		// given here.
		sTimeZoneMap.put("America/Indianapolis", "America/Indiana/Indianapolis");
		sTimeZoneMap.put("America/Jujuy", "America/Argentina/Jujuy");
		sTimeZoneMap.put("America/Knox_IN", "America/Indiana/Knox");
		sTimeZoneMap.put("America/Louisville", "America/Kentucky/Louisville");
		sTimeZoneMap.put("America/Marigot", "America/Guadeloupe");
		sTimeZoneMap.put("America/Mendoza", "America/Argentina/Mendoza");
		sTimeZoneMap.put("America/Porto_Acre", "America/Rio_Branco");
		sTimeZoneMap.put("America/Rosario", "America/Argentina/Cordoba");
		sTimeZoneMap.put("America/Shiprock", "America/Denver");
		sTimeZoneMap.put("America/St_Barthelemy", "America/Guadeloupe");
		sTimeZoneMap.put("America/Virgin", "America/St_Thomas");
		sTimeZoneMap.put("Antarctica/South_Pole", "Antarctica/McMurdo");
		sTimeZoneMap.put("Arctic/Longyearbyen", "Europe/Oslo");
		sTimeZoneMap.put("Asia/Ashkhabad", "Asia/Ashgabat");
		sTimeZoneMap.put("Asia/Calcutta", "Asia/Kolkata");
		sTimeZoneMap.put("Asia/Chungking", "Asia/Chongqing");
		sTimeZoneMap.put("Asia/Dacca", "Asia/Dhaka");
		sTimeZoneMap.put("Asia/Istanbul", "Europe/Istanbul");
		sTimeZoneMap.put("Asia/Katmandu", "Asia/Kathmandu");
		sTimeZoneMap.put("Asia/Macao", "Asia/Macau");
		sTimeZoneMap.put("Asia/Saigon", "Asia/Ho_Chi_Minh");
		sTimeZoneMap.put("Asia/Tel_Aviv", "Asia/Jerusalem");
		sTimeZoneMap.put("Asia/Thimbu", "Asia/Thimphu");
		sTimeZoneMap.put("Asia/Ujung_Pandang", "Asia/Makassar");
		sTimeZoneMap.put("Asia/Ulan_Bator", "Asia/Ulaanbaatar");
		sTimeZoneMap.put("Atlantic/Faeroe", "Atlantic/Faroe");
		sTimeZoneMap.put("Atlantic/Jan_Mayen", "Europe/Oslo");
		sTimeZoneMap.put("Australia/ACT", "Australia/Sydney");
		sTimeZoneMap.put("Australia/Canberra", "Australia/Sydney");
		sTimeZoneMap.put("Australia/LHI", "Australia/Lord_Howe");
		sTimeZoneMap.put("Australia/NSW", "Australia/Sydney");
		sTimeZoneMap.put("Australia/North", "Australia/Darwin");
		sTimeZoneMap.put("Australia/Queensland", "Australia/Brisbane");
		sTimeZoneMap.put("Australia/South", "Australia/Adelaide");
		sTimeZoneMap.put("Australia/Tasmania", "Australia/Hobart");
		sTimeZoneMap.put("Australia/Victoria", "Australia/Melbourne");
		sTimeZoneMap.put("Australia/West", "Australia/Perth");
		sTimeZoneMap.put("Australia/Yancowinna", "Australia/Broken_Hill");
		sTimeZoneMap.put("Brazil/Acre", "America/Rio_Branco");
		sTimeZoneMap.put("Brazil/DeNoronha", "America/Noronha");
		sTimeZoneMap.put("Brazil/East", "America/Sao_Paulo");
		sTimeZoneMap.put("Brazil/West", "America/Manaus");
		sTimeZoneMap.put("Canada/Atlantic", "America/Halifax");
		sTimeZoneMap.put("Canada/Central", "America/Winnipeg");
		sTimeZoneMap.put("Canada/East-Saskatchewan", "America/Regina");
		sTimeZoneMap.put("Canada/Eastern", "America/Toronto");
		sTimeZoneMap.put("Canada/Mountain", "America/Edmonton");
		sTimeZoneMap.put("Canada/Newfoundland", "America/St_Johns");
		sTimeZoneMap.put("Canada/Pacific", "America/Vancouver");
		sTimeZoneMap.put("Canada/Saskatchewan", "America/Regina");
		sTimeZoneMap.put("Canada/Yukon", "America/Whitehorse");
		sTimeZoneMap.put("Chile/Continental", "America/Santiago");
		sTimeZoneMap.put("Chile/EasterIsland", "Pacific/Easter");
		sTimeZoneMap.put("Cuba", "America/Havana");
		sTimeZoneMap.put("Egypt", "Africa/Cairo");
		sTimeZoneMap.put("Eire", "Europe/Dublin");
		sTimeZoneMap.put("Europe/Belfast", "Europe/London");
		sTimeZoneMap.put("Europe/Bratislava", "Europe/Prague");
		sTimeZoneMap.put("Europe/Guernsey", "Europe/London");
		sTimeZoneMap.put("Europe/Isle_of_Man", "Europe/London");
		sTimeZoneMap.put("Europe/Jersey", "Europe/London");
		sTimeZoneMap.put("Europe/Ljubljana", "Europe/Belgrade");
		sTimeZoneMap.put("Europe/Mariehamn", "Europe/Helsinki");
		sTimeZoneMap.put("Europe/Nicosia", "Asia/Nicosia");
		sTimeZoneMap.put("Europe/Podgorica", "Europe/Belgrade");
		sTimeZoneMap.put("Europe/San_Marino", "Europe/Rome");
		sTimeZoneMap.put("Europe/Sarajevo", "Europe/Belgrade");
		sTimeZoneMap.put("Europe/Skopje", "Europe/Belgrade");
		sTimeZoneMap.put("Europe/Tiraspol", "Europe/Chisinau");
		sTimeZoneMap.put("Europe/Vatican", "Europe/Rome");
		sTimeZoneMap.put("Europe/Zagreb", "Europe/Belgrade");
		// Keys outside the pattern's regions, like "GB" or "Brazil/East", would otherwise reach
		// only the platform step of getOlsonId. That step returns whatever ID the platform itself
		// reports for them.
		sTimeZoneMap.put("GB", "Europe/London");
		sTimeZoneMap.put("GB-Eire", "Europe/London");
		sTimeZoneMap.put("Hongkong", "Asia/Hong_Kong");
		sTimeZoneMap.put("Iceland", "Atlantic/Reykjavik");
		sTimeZoneMap.put("Iran", "Asia/Tehran");
		sTimeZoneMap.put("Israel", "Asia/Jerusalem");
		sTimeZoneMap.put("Jamaica", "America/Jamaica");
		sTimeZoneMap.put("Japan", "Asia/Tokyo");
		sTimeZoneMap.put("Kwajalein", "Pacific/Kwajalein");
		sTimeZoneMap.put("Libya", "Africa/Tripoli");
		sTimeZoneMap.put("Mexico/BajaNorte", "America/Tijuana");
		sTimeZoneMap.put("Mexico/BajaSur", "America/Mazatlan");
		sTimeZoneMap.put("Mexico/General", "America/Mexico_City");
		sTimeZoneMap.put("NZ", "Pacific/Auckland");
		sTimeZoneMap.put("NZ-CHAT", "Pacific/Chatham");
		sTimeZoneMap.put("Navajo", "America/Denver");
		sTimeZoneMap.put("PRC", "Asia/Shanghai");
		sTimeZoneMap.put("Pacific/Ponape", "Pacific/Pohnpei");
		sTimeZoneMap.put("Pacific/Samoa", "Pacific/Pago_Pago");
		sTimeZoneMap.put("Pacific/Truk", "Pacific/Chuuk");
		sTimeZoneMap.put("Pacific/Yap", "Pacific/Chuuk");
		sTimeZoneMap.put("Poland", "Europe/Warsaw");
		sTimeZoneMap.put("Portugal", "Europe/Lisbon");
		sTimeZoneMap.put("ROC", "Asia/Taipei");
		sTimeZoneMap.put("ROK", "Asia/Seoul");
		sTimeZoneMap.put("Singapore", "Asia/Singapore");
		sTimeZoneMap.put("Turkey", "Europe/Istanbul");
		sTimeZoneMap.put("US/Alaska", "America/Anchorage");
		sTimeZoneMap.put("US/Aleutian", "America/Adak");
		sTimeZoneMap.put("US/Arizona", "America/Phoenix");
		sTimeZoneMap.put("US/Central", "America/Chicago");
		sTimeZoneMap.put("US/East-Indiana", "America/Indiana/Indianapolis");
		sTimeZoneMap.put("US/Eastern", "America/New_York");
		sTimeZoneMap.put("US/Hawaii", "Pacific/Honolulu");
		sTimeZoneMap.put("US/Indiana-Starke", "America/Indiana/Knox");
		sTimeZoneMap.put("US/Michigan", "America/Detroit");
		sTimeZoneMap.put("US/Mountain", "America/Denver");
		sTimeZoneMap.put("US/Pacific", "America/Los_Angeles");
		sTimeZoneMap.put("US/Pacific-New", "America/Los_Angeles");
		sTimeZoneMap.put("US/Samoa", "Pacific/Pago_Pago");
		sTimeZoneMap.put("W-SU", "Europe/Moscow");
		// These three entries normalise GMT spellings to "UTC". That is the same value getOlsonId
		// returns for null, and getOlsonTimezone returns for any candidate ending in "UTC".
		sTimeZoneMap.put("GMT", "UTC");
		sTimeZoneMap.put("Etc/GMT", "UTC");
		sTimeZoneMap.put("Etc/UTC", "UTC");

		// TODO: find a better solution to automatically create the olson id
		sTimeZoneMap.put("(GMT+0100) Westeurop\u00e4ische Normalzeit", "Europe/Paris");
	}


	/**
	 * Get an Olson ID of a time zone name. If no mapping is found, the ID of the time zone known by that name is returned.
	 * 
	 * @param tz
	 *          The time zone name. Note that the name may be null, in which case "UTC" is returned.
	 * @return An Olson ID equivalent to the given time zone name.
	 */
	public static String getOlsonId(String tz)
	{
		// This check must stay ahead of the matcher creation below, because Pattern.matcher throws
		// a NullPointerException on null input.
		if (tz == null)
		{
			return "UTC";
		}
		// Built up front but consulted only if the map misses. find() locates the first
		// Olson-shaped substring anywhere in tz.
		Matcher olsonIDMatcher = OLSON_ID_PATTERN.matcher(tz);
		// An exact key wins even when tz is also Olson-shaped. This is how retired IDs like
		// "Asia/Calcutta" come back as "Asia/Kolkata" instead of passing through the pattern step
		// unchanged.
		if (sTimeZoneMap.containsKey(tz))
		{
			// the supplied id is found in the map: return the Olson id it points to
			return sTimeZoneMap.get(tz);
		}
		else if (olsonIDMatcher.find() && TimeZone.getTimeZone(olsonIDMatcher.group(1)) != null)
		{
			// the supplied id is in an Olson id form with an optional prefix: return the Olson id stripped out of that prefix
			return olsonIDMatcher.group(1);
		}
		else
		{
			// check if a time zone with this tzid is known: return its ID
			TimeZone clientTz = TimeZone.getTimeZone(tz);
			// The whole name goes to TimeZone.getTimeZone, so platform IDs outside the pattern's
			// regions, such as "Etc/GMT+5" or "UTC", come back as the platform reports them. Under
			// the Java TimeZone contract, an ID it cannot understand yields the "GMT" zone, so an
			// unknown display string resolves to "GMT".
			return (clientTz != null) ? clientTz.getID() : TimeZone.getDefault().getID();
		}
	}


	/**
	 * Adds a mapping of a time zone name to an Olson ID. Existing mappings are overwritten, only new mappings are logged.
	 * 
	 * @param tzName
	 *          The time zone name to map.
	 * @param olsonId
	 *          The mapped Olson ID, must be valid!
	 */
	private static void registerAlias(String tzName, String olsonId)
	{
		// Map.put returns the previous value, which is null only when tzName had no mapping.
		// Mapped values are never null, because addAlias only calls with a non-empty candidate
		// list. So only first mappings are logged, and an existing key is replaced silently.
		// addAlias's own guard already rejects mapped names, so its calls always log.
		if (sTimeZoneMap.put(tzName, olsonId) == null)
		{
			// Verbose-level log; names and IDs appear as passed in.
			Log.v(TAG, "added mapping from " + tzName + " to " + olsonId);
		}
	}


	/**
	 * Adds an alias for a given time zone name. This is mainly used to add client time zone names to the map.
	 * 
	 * @param tzName
	 *          The time zone name to map.
	 * @param std
	 *          The standard time zone's offset to GMT.
	 * @param dst
	 *          The daylight saving time zone's offset to GMT.
	 * @param dstenable
	 *          <code>true</code> if DST is used, <code>false</code> otherwise.
	 * @param southern
	 *          <tt>false</tt> if data is from northern hemisphere, <tt>true</tt> if southern
	 */
	public static void addAlias(String tzName, long std, long dst, boolean dstenable, boolean southern)
	{
		// Skips null or empty names, names already mapped (by the static table or an earlier
		// addAlias), and names that are wholly an Olson-shaped ID. A name that carries an Olson ID
		// after a prefix still passes on, because matches() needs the whole string to fit.
		if (TextUtils.isEmpty(tzName) || sTimeZoneMap.get(tzName) != null
				|| (TimeZone.getTimeZone(tzName) != null && OLSON_ID_PATTERN.matcher(tzName).matches()))
		{
			// we already have an alias or the name of the zone is already an Olson id or null or empty - nothing to do
			return;
		}
		// check all time zones for one with the matching offsets to GMT
		String[] tzArray = TimeZone.getAvailableIDs((int) std);
		// getAvailableIDs takes a raw offset in milliseconds, so std must be in milliseconds, for
		// example 3600000 for one hour east of GMT. Only zones with exactly that raw offset become
		// candidates, and dst must use the same unit for the saving check below.
		ArrayList<String> olsonIDArray = new ArrayList<String>();
		// A candidate is kept only when its DST usage agrees with dstenable. A zone with DST for a
		// name without DST, or the reverse, is dropped without a check.
		for (String olsonID : tzArray)
		{
			TimeZone locTZ = TimeZone.getTimeZone(olsonID);
			// Decides which of the two branches below can accept this zone.
			boolean locDSTEnabled = locTZ.useDaylightTime();
			if (dstenable && locDSTEnabled)// daylight saving time must be considered
			{
				// Combined with the southern flag below, this sorts DST zones by the half of the
				// year in which their daylight time falls.
				boolean inNorthernHemisphereDST = locTZ.inDaylightTime(NORTHERN_HEMISPHERE_DST_TEST_DATE); // returns true on 2011-07-01 if olsonID is
																																																		// in northern hemisphere
				if (Math.abs(locTZ.getDSTSavings()) == Math.abs(dst - std) && (southern ^ inNorthernHemisphereDST))
				{
					// A zone is kept when its saving equals |dst - std| and southern XOR
					// inNorthernHemisphereDST is true. That holds for a northern zone with
					// southern false, or for a southern zone, not in DST at the probe, with
					// southern true. Example: std 3600000, dst 7200000, southern false keeps a
					// zone with a 3600000 raw offset and a 3600000 saving that is in DST at the
					// probe. A zone with the same numbers that is out of DST then is dropped.
					// Because of the absolute values, the sign of dst - std does not matter.
					olsonIDArray.add(olsonID);
				}
			}
			else if (!dstenable && !locDSTEnabled)// daylight saving time should not be considered
			{
				// Without DST, the raw offset match alone is enough. Every non-DST zone at that
				// offset is a candidate, and dst and southern are ignored.
				olsonIDArray.add(olsonID);
			}

		}
		// With no candidate, nothing is stored, and later getOlsonId calls for this name go on to
		// its pattern and platform steps.
		if (olsonIDArray.size() > 0)
		{
			// register the best matching Olson ID for this name
			registerAlias(tzName, getOlsonTimezone(olsonIDArray));
		}
	}


	/**
	 * This method searches a list of offset neutral timezones for the best match, which can be used for exchanging events between clients taking account for
	 * dst changes.<br/>
	 * Based on a List of compatible timezones this method filters out the best matching timezone. Among entries representing a "real" region are preferred, this
	 * are "Europe/","Asia/" or "America/". <br/>
	 * 
	 * 
	 * @param zoneList
	 *          List of compatible timezones
	 * @return the recommended timezone
	 */
	private static String getOlsonTimezone(ArrayList<String> zoneList)
	{
		// Returns null for an empty list. addAlias never gets here with one, because it checks the
		// size first.
		if (zoneList.size() == 0)
		{
			return null;
		}

		// default to the first one, but be clever if possible
		String recommendedTimezoneId = zoneList.get(0);
		// Records the tier of the current recommendation: -1 means none (the first entry stays the
		// default), 1 means Antarctica/Arctic/Atlantic and 2 means
		// Africa/Australia/Indian/Pacific. The top tier needs no record because it returns at
		// once.
		int bestMatchIndex = -1;
		// List order decides every tie and every early return, so the order of getAvailableIDs
		// shapes the result.
		for (String current : zoneList)
		{
			// A candidate ending in "UTC", such as "Etc/UTC", ends the search with plain "UTC".
			// This happens only if it comes before any America/Asia/Europe entry that would return
			// first.
			if (current.endsWith("UTC"))
			{
				return "UTC";
			}

			// The first America/, Asia/ or Europe/ candidate for which
			// VTimezoneFactory.hasVTimeZone is true is returned immediately, whatever was
			// recommended before. Candidates for which that call returns false are never preferred
			// over the default.
			if ((current.startsWith("America/") || current.startsWith("Asia/") || current.startsWith("Europe/")) && VTimezoneFactory.hasVTimeZone(current))
			{
				return current;
			}
			// Because of bestMatchIndex < 2, only the first qualifying
			// Africa/Australia/Indian/Pacific candidate is kept. Later ones of that tier don't
			// replace it, but it does replace a tier 1 pick.
			if (bestMatchIndex < 2
					&& (current.startsWith("Africa/") || current.startsWith("Australia/") || current.startsWith("Indian/") || current.startsWith("Pacific/"))
					&& VTimezoneFactory.hasVTimeZone(current))
			{
				recommendedTimezoneId = current;
				bestMatchIndex = 2;
			}
			else if (bestMatchIndex < 1 && (current.startsWith("Antarctica/") || current.startsWith("Arctic/") || current.startsWith("Atlantic"))
					&& VTimezoneFactory.hasVTimeZone(current))
			{
				// The lowest tier is taken only while nothing has been recorded. Its last prefix
				// test is "Atlantic" with no slash.
				recommendedTimezoneId = current;
				bestMatchIndex = 1;
			}
		}

		// Example, with hasVTimeZone true for all and no name ending in "UTC": for Atlantic/A,
		// Pacific/B, Pacific/C, the loop picks Atlantic/A (tier 1), replaces it with Pacific/B
		// (tier 2), keeps Pacific/B over Pacific/C and returns Pacific/B. If no entry qualifies,
		// the first list entry comes back as is.
		return recommendedTimezoneId;
	}
}
