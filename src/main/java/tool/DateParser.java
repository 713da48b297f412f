package tool;

import jParser.XMLBuilder;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * Gives the current time and writes dates to and reads them from a D element whose attributes
 * carry the date down to the second, e.g. {@code <D Year="2026" Month="12" Day="12" Hour="14"
 * Minute="5" Second="9"/>}; the month is one-based.
 */
public class DateParser
{
	private static final String c_TAG = "D";
	private static final String[] c_ATTRIBUTES = {"Year", "Month", "Day", "Hour", "Minute", "Second"};
	/**
	 * Calendar fields in the same order as c_ATTRIBUTES. Both arrays are walked by one index.
	 */
	private static final int[] c_FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
			Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};

	private static DateParser _dateParser = null;

	private DateParser()
	{
	}

	/**
	 * The first call also starts the daily DST task. Nothing here logs, since the logger uses this
	 * class.
	 */
	public static synchronized DateParser getInstance()
	{
		if (_dateParser == null)
		{
			_dateParser = new DateParser();
			// Started only by the call that builds the instance, so the task is created once.
			UpdateDSTTask.create();
		}
		return _dateParser;
	}

	/**
	 * @return a new calendar set to the current time in the default time zone
	 */
	public static Calendar getCalendar()
	{
		return Calendar.getInstance();
	}

	/**
	 * Drops the cached default time zone, so the next lookup reads it again and a DST change of
	 * the platform is picked up.
	 */
	public static void handleDST()
	{
		TimeZone.setDefault(null);
		TimeZone.getDefault();
	}

	public String toXml(long timeInMillis)
	{
		Calendar cal = getCalendar();
		cal.setTimeInMillis(timeInMillis);
		return toXml(cal);
	}

	public String toXml(Calendar cal)
	{
		// Sized 6 * 2 + 1 = 13, so the six attributes fit without a rehash at the default load
		// factor.
		Hashtable attrs = new Hashtable(c_ATTRIBUTES.length * 2 + 1);
		for (int i = 0; i < c_ATTRIBUTES.length; i++)
		{
			int value = cal.get(c_FIELDS[i]);
			// Calendar months are zero-based, so December, held as 11, is written as 12.
			attrs.put(c_ATTRIBUTES[i], String.valueOf(c_FIELDS[i] == Calendar.MONTH ? value + 1 : value));
		}
		XMLBuilder xb = new XMLBuilder();
		xb.addElement(c_TAG, attrs, true);
		return xb.toString();
	}

	/**
	 * Reads the attributes of a D element back into a calendar.
	 * @throws ParseException when an attribute is missing or not a number
	 */
	public Calendar toDate(Hashtable attrs) throws ParseException
	{
		Calendar cal = getCalendar();
		// Cleared so that fields not read here, such as milliseconds, are zero rather than taken
		// from the current time.
		cal.clear();
		for (int i = 0; i < c_ATTRIBUTES.length; i++)
		{
			Object value = attrs.get(c_ATTRIBUTES[i]);
			try
			{
				// A missing attribute becomes the text "null" and fails to parse, which gives the
				// ParseException.
				int number = Integer.parseInt(String.valueOf(value).trim());
				// The one-based month is turned back into Calendar's zero-based value.
				cal.set(c_FIELDS[i], c_FIELDS[i] == Calendar.MONTH ? number - 1 : number);
			}
			catch (NumberFormatException e)
			{
				// The error offset is the attribute's index, from 0 for Year to 5 for Second.
				throw new ParseException("Wrong date attribute " + c_ATTRIBUTES[i] + "=" + value, i);
			}
		}
		return cal;
	}
}
