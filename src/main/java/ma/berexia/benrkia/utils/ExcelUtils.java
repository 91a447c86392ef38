package ma.berexia.benrkia.utils;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

public class ExcelUtils {

	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final long DAY_MILLISECONDS = 86_400_000L;

	/**
	 * The 1-based column number of a cell reference: "A1" gives 1, "AA10" gives 27.
	 */
	public static int toNumber(String cellReference) {
		int number = 0;
		for (char c : cellReference.toCharArray()) {
			if (!Character.isLetter(c))
				break;
			number = number * 26 + (Character.toUpperCase(c) - 'A' + 1);
		}
		return number;
	}

	/**
	 * The whole part of an Excel serial counts days, the fraction is the time of day, rounded to
	 * the millisecond, or to the second when roundSeconds is set.
	 */
	public static String getLocalDateTime(double date, boolean use1904windowing, boolean roundSeconds) {
		long days = (long) Math.floor(date);
		long millis = Math.round((date - days) * DAY_MILLISECONDS);
		if (roundSeconds)
			millis = Math.round(millis / 1000.0) * 1000;

		LocalDate start = use1904windowing ? LocalDate.of(1904, 1, 1) : LocalDate.of(1899, 12, 31);
		// The 1900 system counts a 1900-02-29 (serial 60) that never was.
		if (!use1904windowing && days > 60)
			days--;
		return start.atStartOfDay().plusDays(days).plus(millis, ChronoUnit.MILLIS).format(DATE_FORMAT);
	}
}
