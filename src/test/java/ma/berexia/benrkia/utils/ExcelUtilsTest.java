/*
 * Checks column numbers from cell references and date-time text from Excel serials.
 */
package ma.berexia.benrkia.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ExcelUtilsTest {

	@Test
	void columnNumbersOfCellReferences() {
		assertEquals(1, ExcelUtils.toNumber("A1"));
		assertEquals(3, ExcelUtils.toNumber("C7"));
		// AA is 1 * 26 + 1.
		assertEquals(27, ExcelUtils.toNumber("AA10"));
	}

	@Test
	void dateSerialsIn1900And1904Systems() {
		assertEquals("1900-01-01 00:00:00", ExcelUtils.getLocalDateTime(1, false, false));
		assertEquals("1900-02-28 00:00:00", ExcelUtils.getLocalDateTime(59, false, false));
		// Serial 61 drops one day for the 1900-02-29 that never was, so 1899-12-31 plus 60 days
		// gives 1900-03-01.
		assertEquals("1900-03-01 00:00:00", ExcelUtils.getLocalDateTime(61, false, false));
		assertEquals("1999-12-31 00:00:00", ExcelUtils.getLocalDateTime(36525, false, false));
		// In the 1904 system serial 0 is the start date itself.
		assertEquals("1904-01-01 00:00:00", ExcelUtils.getLocalDateTime(0, true, false));
	}

	@Test
	void timeOfDayIsRounded() {
		// 0.39583333333 of a day is 34,199,999.9997 ms, which rounds to 09:30:00.
		assertEquals("2024-01-15 09:30:00", ExcelUtils.getLocalDateTime(45306.39583333333, false, false));
		// 0.4999999 of a day is 11:59:59.991: kept to the millisecond, or rounded up to the second
		assertEquals("1900-01-01 11:59:59", ExcelUtils.getLocalDateTime(1.4999999, false, false));
		assertEquals("1900-01-01 12:00:00", ExcelUtils.getLocalDateTime(1.4999999, false, true));
	}
}
