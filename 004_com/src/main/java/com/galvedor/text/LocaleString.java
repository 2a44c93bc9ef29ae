package com.galvedor.text;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;

/**
 * The locale texts of the framework: an ID in the text tables of the system application and an English
 * fallback text, used when there is no translation for the language of the session. The texts are translated
 * with {@link ILocaleString#getLocaleKString(String, boolean)}, or with {@link #asString(String, String)} in the
 * session of the current thread.
 */
public final class LocaleString
{
	/**
	 * The prefix of the IDs of the framework texts.
	 */
	public static final String PREFIX = "ci.";

	public static final LocaleString Time_short_now = new LocaleString("Time_short_now", "now");
	public static final LocaleString Time_short_Second = new LocaleString("Time_short_Second", "s");
	public static final LocaleString Time_short_Seconds = new LocaleString("Time_short_Seconds", "s");
	public static final LocaleString Time_short_less_than_1_minute = new LocaleString("Time_short_less_than_1_minute", "<1 min");
	public static final LocaleString Time_short_Minute = new LocaleString("Time_short_Minute", "min");
	public static final LocaleString Time_short_Minutes = new LocaleString("Time_short_Minutes", "min");
	public static final LocaleString Time_short_less_than_1_hour = new LocaleString("Time_short_less_than_1_hour", "<1 h");
	public static final LocaleString Time_short_Hour = new LocaleString("Time_short_Hour", "h");
	public static final LocaleString Time_short_Hours = new LocaleString("Time_short_Hours", "h");
	public static final LocaleString Time_short_less_than_1_day = new LocaleString("Time_short_less_than_1_day", "<1 d");
	public static final LocaleString Time_short_Day = new LocaleString("Time_short_Day", "d");
	public static final LocaleString Time_short_Days = new LocaleString("Time_short_Days", "d");
	public static final LocaleString Time_short_less_than_1_week = new LocaleString("Time_short_less_than_1_week", "<1 wk");
	public static final LocaleString Time_short_Week = new LocaleString("Time_short_Week", "wk");
	public static final LocaleString Time_short_Weeks = new LocaleString("Time_short_Weeks", "wk");
	public static final LocaleString Time_short_less_than_1_year = new LocaleString("Time_short_less_than_1_year", "<1 yr");
	public static final LocaleString Time_short_Year = new LocaleString("Time_short_Year", "yr");
	public static final LocaleString Time_short_Years = new LocaleString("Time_short_Years", "yr");

	public static final LocaleString Time_medium_now = new LocaleString("Time_medium_now", "now");
	public static final LocaleString Time_medium_Second = new LocaleString("Time_medium_Second", "sec");
	public static final LocaleString Time_medium_Seconds = new LocaleString("Time_medium_Seconds", "secs");
	public static final LocaleString Time_medium_less_than_1_minute = new LocaleString("Time_medium_less_than_1_minute", "< 1 min");
	public static final LocaleString Time_medium_Minute = new LocaleString("Time_medium_Minute", "min");
	public static final LocaleString Time_medium_Minutes = new LocaleString("Time_medium_Minutes", "mins");
	public static final LocaleString Time_medium_less_than_1_hour = new LocaleString("Time_medium_less_than_1_hour", "< 1 hour");
	public static final LocaleString Time_medium_Hour = new LocaleString("Time_medium_Hour", "hour");
	public static final LocaleString Time_medium_Hours = new LocaleString("Time_medium_Hours", "hours");
	public static final LocaleString Time_medium_less_than_1_day = new LocaleString("Time_medium_less_than_1_day", "< 1 day");
	public static final LocaleString Time_medium_Day = new LocaleString("Time_medium_Day", "day");
	public static final LocaleString Time_medium_Days = new LocaleString("Time_medium_Days", "days");
	public static final LocaleString Time_medium_less_than_1_week = new LocaleString("Time_medium_less_than_1_week", "< 1 week");
	public static final LocaleString Time_medium_Week = new LocaleString("Time_medium_Week", "week");
	public static final LocaleString Time_medium_Weeks = new LocaleString("Time_medium_Weeks", "weeks");
	public static final LocaleString Time_medium_less_than_1_year = new LocaleString("Time_medium_less_than_1_year", "< 1 year");
	public static final LocaleString Time_medium_Year = new LocaleString("Time_medium_Year", "year");
	public static final LocaleString Time_medium_Years = new LocaleString("Time_medium_Years", "years");

	public static final LocaleString Time_long_now = new LocaleString("Time_long_now", "just now");
	public static final LocaleString Time_long_Second = new LocaleString("Time_long_Second", "second");
	public static final LocaleString Time_long_Seconds = new LocaleString("Time_long_Seconds", "seconds");
	public static final LocaleString Time_long_Second_1 = new LocaleString("Time_long_Second_1", "one second");
	public static final LocaleString Time_long_less_than_1_minute = new LocaleString("Time_long_less_than_1_minute", "less than a minute");
	public static final LocaleString Time_long_Minute = new LocaleString("Time_long_Minute", "minute");
	public static final LocaleString Time_long_Minutes = new LocaleString("Time_long_Minutes", "minutes");
	public static final LocaleString Time_long_Minute_1 = new LocaleString("Time_long_Minute_1", "one minute");
	public static final LocaleString Time_long_less_than_1_hour = new LocaleString("Time_long_less_than_1_hour", "less than an hour");
	public static final LocaleString Time_long_Hour = new LocaleString("Time_long_Hour", "hour");
	public static final LocaleString Time_long_Hours = new LocaleString("Time_long_Hours", "hours");
	public static final LocaleString Time_long_Hour_1 = new LocaleString("Time_long_Hour_1", "one hour");
	public static final LocaleString Time_long_less_than_1_day = new LocaleString("Time_long_less_than_1_day", "less than a day");
	public static final LocaleString Time_long_Day = new LocaleString("Time_long_Day", "day");
	public static final LocaleString Time_long_Days = new LocaleString("Time_long_Days", "days");
	public static final LocaleString Time_long_Day_1 = new LocaleString("Time_long_Day_1", "one day");
	public static final LocaleString Time_long_less_than_1_week = new LocaleString("Time_long_less_than_1_week", "less than a week");
	public static final LocaleString Time_long_Week = new LocaleString("Time_long_Week", "week");
	public static final LocaleString Time_long_Weeks = new LocaleString("Time_long_Weeks", "weeks");
	public static final LocaleString Time_long_Week_1 = new LocaleString("Time_long_Week_1", "one week");
	public static final LocaleString Time_long_less_than_1_year = new LocaleString("Time_long_less_than_1_year", "less than a year");
	public static final LocaleString Time_long_Year = new LocaleString("Time_long_Year", "year");
	public static final LocaleString Time_long_Years = new LocaleString("Time_long_Years", "years");
	public static final LocaleString Time_long_Year_1 = new LocaleString("Time_long_Year_1", "one year");

	public static final LocaleString Distance_short_near = new LocaleString("Distance_short_near", "near");
	public static final LocaleString Distance_short_meter = new LocaleString("Distance_short_meter", "m");
	public static final LocaleString Distance_short_meters = new LocaleString("Distance_short_meters", "m");
	public static final LocaleString Distance_short_less_than_1_kilometer = new LocaleString("Distance_short_less_than_1_kilometer", "<1 km");
	public static final LocaleString Distance_short_kilometer = new LocaleString("Distance_short_kilometer", "km");
	public static final LocaleString Distance_short_kilometers = new LocaleString("Distance_short_kilometers", "km");

	public static final LocaleString Distance_long_near = new LocaleString("Distance_long_near", "nearby");
	public static final LocaleString Distance_long_meter = new LocaleString("Distance_long_meter", "meter");
	public static final LocaleString Distance_long_meters = new LocaleString("Distance_long_meters", "meters");
	public static final LocaleString Distance_long_meter_1 = new LocaleString("Distance_long_meter_1", "one meter");
	public static final LocaleString Distance_long_less_than_1_kilometer = new LocaleString("Distance_long_less_than_1_kilometer", "less than a kilometer");
	public static final LocaleString Distance_long_kilometer = new LocaleString("Distance_long_kilometer", "kilometer");
	public static final LocaleString Distance_long_kilometers = new LocaleString("Distance_long_kilometers", "kilometers");
	public static final LocaleString Distance_long_kilometer_1 = new LocaleString("Distance_long_kilometer_1", "one kilometer");

	/**
	 * The ID of the text in the text tables.
	 */
	public final String id;

	/**
	 * The English text used when there is no translation.
	 */
	public final String fallback;

	private LocaleString(String name, String fallback)
	{
		this.id = PREFIX + name;
		this.fallback = fallback;
	}

	/**
	 * Gets a text translated for the language of the session of the current thread: the client session, or else
	 * the application session.
	 *
	 * @param id the ID of the text
	 * @param fallback the text used when there is no session or no translation
	 * @return the text
	 */
	public static String asString(String id, String fallback)
	{
		KString kstring = getLocaleKString(id);
		if (kstring == null)
		{
			return fallback;
		}
		return kstring.getPLAINString(getKStringInfoProvider());
	}

	/**
	 * Gets a text translated for the language of the session of the current thread.
	 *
	 * @param id the ID of the text
	 * @return the translated text, <code>null</code> if there is no session or no translation
	 */
	static KString getLocaleKString(String id)
	{
		IClientSessionGyro session = IClientSessionGyro.getSessionInstance();
		if (session != null)
		{
			return session.getLocaleKString(id, true);
		}
		IAppSessionGyro appSession = IAppSessionGyro.getSessionInstance();
		if (appSession != null)
		{
			KString kstring = appSession.getLocaleKString(id);
			return (kstring != null && !kstring.isEmpty()) ? kstring : null;
		}
		return null;
	}

	/**
	 * @return the context of the session of the current thread to resolve KString tags in, <code>null</code> if
	 *         none
	 */
	static IKStringInfoProvider getKStringInfoProvider()
	{
		IClientSessionGyro session = IClientSessionGyro.getSessionInstance();
		if (session != null)
		{
			return session.getKStringInfoProvider();
		}
		IAppSessionGyro appSession = IAppSessionGyro.getSessionInstance();
		return (appSession != null) ? appSession.getAppKStringInfoProvider() : null;
	}

	@Override
	public String toString()
	{
		return id;
	}

	/**
	 * The HTML format of the message of a value conversion error; the argument is the error.
	 */
	public static final class ValueConversionError_HTML
	{
		/**
		 * The ID of the text.
		 */
		public static final String ID = PREFIX + "ValueConversionError_HTML";

		/**
		 * The English format.
		 */
		public static final String FALLBACK = "Invalid value: {}";

		private ValueConversionError_HTML()
		{
		}

		/**
		 * @return the format translated for the session of the current thread
		 */
		public static String asString()
		{
			KString kstring = getLocaleKString(ID);
			return (kstring != null) ? (kstring.isHTML() ? kstring.getRawHTMLString() : kstring.getRawPLAINString()) : FALLBACK;
		}

		/**
		 * @return the format translated for the session of the current thread, as an HTML KString
		 */
		public static KString asKString()
		{
			KString kstring = getLocaleKString(ID);
			if (kstring != null && kstring.isHTML())
			{
				return kstring;
			}
			return new KString(KString.Type.HTML, HTMLUtilities.escapeString((kstring != null) ? kstring.getRawPLAINString() : FALLBACK, true));
		}
	}

	/**
	 * The plain text prefix of the message of a value conversion error, followed by the message of the error.
	 */
	public static final class ValueConversionError_PLAIN
	{
		/**
		 * The ID of the text.
		 */
		public static final String ID = PREFIX + "ValueConversionError_PLAIN";

		/**
		 * The English text.
		 */
		public static final String FALLBACK = "Invalid value: ";

		private ValueConversionError_PLAIN()
		{
		}

		/**
		 * @return the text translated for the session of the current thread
		 */
		public static String asString()
		{
			return LocaleString.asString(ID, FALLBACK);
		}
	}
}
