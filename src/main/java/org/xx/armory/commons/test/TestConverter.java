/*
 * Checks the static helpers of Converter with JUnit. The tests cover date parsing from text and
 * from epoch milliseconds, hex text to and from bytes, lists to primitive arrays, beans to maps,
 * joining and looking up ValueEnum values, long conversion with a fallback, quoting, and
 * camel-casing. Date results depend on the default time zone, so a per-test setup replaces it with
 * a fixed zone and a teardown restores the one saved in a field; restoreZone relies on setZone
 * having run first. Two nested types, SampleBean and TValueEnum, supply the inputs for the map and
 * enum tests. Every null input tested here yields null, an empty result or an empty quoted string
 * rather than an exception.
 */
package org.xx.armory.commons.test;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.BasicConfigurator;
import org.json.ValueEnum;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xx.armory.commons.Converter;

/**
 * <code>Converter</code> test case.
 */
@SuppressWarnings("boxing")
public final class TestConverter {

	/**
	 * Gives log4j a basic console configuration once, before any test in the class runs.
	 */
	@BeforeClass
	public static void initOnce() {
		BasicConfigurator.configure();
	}

	/**
	 * Holds the zone that was the default before the test, so restoreZone can put it back and
	 * later tests in the same JVM do not run in the forced zone.
	 */
	private TimeZone zone;

	/**
	 * Local dates are checked against GMT ones, so each test runs in a zone of +8, where the two
	 * midnights differ, whatever the machine's own zone.
	 */
	@Before
	public void setZone() {
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void testParseDate() {
		// Create some test case data.
		Calendar c1 = Calendar.getInstance();
		// c2 uses a GMT calendar, so c1 and c2 show the same wall-clock midnight but are instants
		// eight hours apart in the +8 zone.
		Calendar c2 = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		Date d1, d2, d3, d4, d5, d6, d7, d8;
		// c1 = 2009-03-05 00:00:00 local timezone.
		c1.set(2009, 2, 5, 0, 0, 0);
		// set(year, month, day, hour, minute, second) leaves the current millisecond in place, so
		// it is cleared here; otherwise the equality checks against parsed dates would fail.
		c1.set(Calendar.MILLISECOND, 0);
		// c2 = 2009-03-05 00:00:00 GMT timezone.
		c2.set(2009, 2, 5, 0, 0, 0);
		c2.set(Calendar.MILLISECOND, 0);
		// 2009/3/5, (2009/03/05), GMT.
		d1 = Converter.parseDate("2009/3/5");
		d3 = Converter.parseDate("2009/03/05");
		Assert.assertEquals(c1.getTime(), d1);
		Assert.assertEquals(c1.getTime(), d3);
		// Slash-separated dates, with or without leading zeros, parse as local midnight and not as
		// GMT midnight.
		Assert.assertNotEquals(c2.getTime(), d1);
		// 2009-03-05T00:00:00+00.
		d2 = Converter.parseDate("2009-03-05T00:00:00+00");
		d4 = Converter.parseDate(String.valueOf(c2.getTime().getTime()));
		Assert.assertEquals(c2.getTime(), d2);
		Assert.assertEquals(c2.getTime(), d4);
		Assert.assertNotEquals(c1.getTime(), d2);
		// Timestamp.
		d5 = Converter.parseDate("1234567890");
		Assert.assertEquals(new Date(1234567890L), d5);
		// Illegal.
		d6 = Converter.parseDate("abcd");
		Assert.assertNull(d6);
		// Null.
		d7 = Converter.parseDate(null);
		Assert.assertNull(d7);
		// Empty.
		d8 = Converter.parseDate("");
		Assert.assertNull(d8);
	}

	@Test
	public void testToDate() {
		// Create some test case data.
		Date d1, d2;
		// Simple datetime value.
		d1 = Converter.toDate(1234567890L);
		Assert.assertEquals(new Date(1234567890L), d1);
		// Null.
		d2 = Converter.toDate(null);
		Assert.assertNull(d2);
	}

	@Test
	public void testToHexString() {
		byte[] b1, b2, b3;
		// Create some test case data.
		b1 = null;
		b2 = new byte[0];
		// The cast is needed because 0xab is above Byte.MAX_VALUE. Formatting writes lower-case
		// digits, two per byte, and keeps the leading zero of 0x02.
		b3 = new byte[]{0x45, 0x02, (byte) 0xab};
		// Null.
		Assert.assertEquals("", Converter.formatHexString(b1));
		// Empty.
		Assert.assertEquals("", Converter.formatHexString(b2));
		// Normal.
		Assert.assertEquals("4502ab", Converter.formatHexString(b3));
	}

	@Test
	public void testToBytes() {
		String s1, s2, s3, s4;
		// Create some test case data.
		s1 = null;
		s2 = "4502ab";
		s3 = "9cF23";
		s4 = "45 F  2";
		// Null.
		Assert.assertArrayEquals(new byte[0], Converter.toBytes(s1));
		// Normal.
		Assert.assertArrayEquals(new byte[]{0x45, 0x02, (byte) 0xab}, Converter.toBytes("4502ab"));
		// Odd.
		Assert.assertArrayEquals(new byte[]{(byte) 0x9c, (byte) 0xf2}, Converter.toBytes("9cF23"));
		// Spaces are skipped before the digits are paired, so "45 F  2" is read as "45F2".
		Assert.assertArrayEquals(new byte[]{0x45, (byte) 0xf2}, Converter.toBytes("45 F  2"));
	}

	@Test
	public void testToList() {
		String[] s1;
		Long[] s2;
		// Create some test case data.
		s1 = new String[]{"a", "b", "c", "d"};
		s2 = new Long[]{102345L, 44798L, -27L};
		// Null.
		Assert.assertArrayEquals(new String[0], Converter.toList((List<?>) null).toArray(new String[0]));
		// Array.
		Assert.assertArrayEquals(s1, Converter.toList(s1).toArray());
		// Normal.
		Assert.assertArrayEquals(s1, Converter.toList(new String[]{"a", "b", "c", "d"}).toArray());
		// Convert type.
		Assert.assertArrayEquals(s2, Converter.toList(s2).toArray());
	}

	@Test
	public void testToByteArray() {
		List<Integer> c1, c2, c3;
		List<Long> c4;
		List<Double> c5;
		// Create some test case data.
		c1 = null;
		c2 = new ArrayList<Integer>();
		c3 = new ArrayList<Integer>();
		c3.add(2);
		c3.add(3);
		c3.add(5);
		c4 = new ArrayList<Long>();
		c4.add(2L);
		c4.add(3L);
		c4.add(5L);
		c5 = new ArrayList<Double>();
		c5.add(25.79D);
		c5.add(78.33D);
		// Null.
		Assert.assertArrayEquals(new byte[0], Converter.toByteArray(c1));
		// Empty.
		Assert.assertArrayEquals(new byte[0], Converter.toByteArray(c2));
		// Integer.
		Assert.assertArrayEquals(new byte[]{2, 3, 5}, Converter.toByteArray(c3));
		// Long.
		Assert.assertArrayEquals(new byte[]{2, 3, 5}, Converter.toByteArray(c4));
		// Double.
		Assert.assertArrayEquals(new byte[]{25, 78}, Converter.toByteArray(c5));
	}

	@Test
	public void testToIntegerArray() {
		List<Integer> c1, c2, c3;
		List<Long> c4;
		List<Double> c5;
		// Create some test case data.
		c1 = null;
		c2 = new ArrayList<Integer>();
		c3 = new ArrayList<Integer>();
		c3.add(2);
		c3.add(3);
		c3.add(5);
		c4 = new ArrayList<Long>();
		c4.add(2L);
		c4.add(3L);
		c4.add(5L);
		c5 = new ArrayList<Double>();
		c5.add(25.79D);
		c5.add(78.33D);
		// Null.
		// noinspection ZeroLengthArrayAllocation
		Assert.assertArrayEquals(new int[0], Converter.toIntegerArray(c1));
		// Empty.
		// noinspection ZeroLengthArrayAllocation
		Assert.assertArrayEquals(new int[0], Converter.toIntegerArray(c2));
		// Integer.
		Assert.assertArrayEquals(new int[]{2, 3, 5}, Converter.toIntegerArray(c3));
		// Long.
		Assert.assertArrayEquals(new int[]{2, 3, 5}, Converter.toIntegerArray(c4));
		// Double.
		Assert.assertArrayEquals(new int[]{25, 78}, Converter.toIntegerArray(c5));
	}

	@Test
	public void testToLongArray() {
		List<Integer> c1, c2, c3;
		List<Long> c4;
		List<Double> c5;
		// Create some test case data.
		c1 = null;
		c2 = new ArrayList<Integer>();
		c3 = new ArrayList<Integer>();
		c3.add(2);
		c3.add(3);
		c3.add(5);
		c4 = new ArrayList<Long>();
		c4.add(2L);
		c4.add(3L);
		c4.add(5L);
		c5 = new ArrayList<Double>();
		c5.add(25.79D);
		c5.add(78.33D);
		// Null.
		// noinspection ZeroLengthArrayAllocation
		Assert.assertArrayEquals(new long[0], Converter.toLongArray(c1));
		// Empty.
		// noinspection ZeroLengthArrayAllocation
		Assert.assertArrayEquals(new long[0], Converter.toLongArray(c2));
		// Integer.
		Assert.assertArrayEquals(new long[]{2L, 3L, 5L}, Converter.toLongArray(c3));
		// Long.
		Assert.assertArrayEquals(new long[]{2L, 3L, 5L}, Converter.toLongArray(c4));
		// Double.
		Assert.assertArrayEquals(new long[]{25L, 78L}, Converter.toLongArray(c5));
	}

	@Test
	public void testToDoubleArray() {
		List<Integer> c1, c2, c3;
		List<Long> c4;
		List<Double> c5;
		// Create some test case data.
		c1 = null;
		c2 = new ArrayList<Integer>();
		c3 = new ArrayList<Integer>();
		c3.add(2);
		c3.add(3);
		c3.add(5);
		c4 = new ArrayList<Long>();
		c4.add(2L);
		c4.add(3L);
		c4.add(5L);
		c5 = new ArrayList<Double>();
		c5.add(25.79D);
		c5.add(78.33D);
		// Null.
		// noinspection ZeroLengthArrayAllocation
		Assert.assertArrayEquals(new double[0], Converter.toDoubleArray(c1), 1.0E-4D);
		// Empty.
		// noinspection ZeroLengthArrayAllocation
		Assert.assertArrayEquals(new double[0], Converter.toDoubleArray(c2), 1.0E-4D);
		// Integer.
		Assert.assertArrayEquals(new double[]{2D, 3D, 5D}, Converter.toDoubleArray(c3), 1.0E-4D);
		// Long.
		Assert.assertArrayEquals(new double[]{2D, 3D, 5D}, Converter.toDoubleArray(c4), 1.0E-4D);
		// Double.
		Assert.assertArrayEquals(new double[]{25.79D, 78.33D}, Converter.toDoubleArray(c5), 1.0E-4D);
	}

	// Used for test Converter#toMap(Object):Map
	private static class SampleBean {

		/**
		 * The five no-argument getters, isBbc included, become the five map entries. Each name
		 * drops the get or is prefix and lowers the next letter, so getPId maps to "pId".
		 */
		public int getCount() {
			return 0;
		}

		public long getPId() {
			return 254L;
		}

		public String getMark() {
			return "abcd";
		}

		public boolean isBbc() {
			return false;
		}

		/**
		 * This getter returns a boxed Boolean through a get prefix and still appears as "ddh".
		 */
		public Boolean getDdh() {
			return true;
		}

		// Not getter.
		public int getCount(int a) {
			return a;
		}
	}

	@Test
	public void testToMap() {
		Map<String, Object> map1, map2;
		// Null.
		map1 = Converter.toMap(null);
		// Bean.
		map2 = Converter.toMap(new SampleBean());
		// Validate null.
		Assert.assertNotNull(map1);
		Assert.assertEquals(0, map1.size());
		// Validate bean.
		Assert.assertNotNull(map2);
		// The size is exactly five: getCount(int) takes a parameter and so is not a property, and
		// getClass is not counted either.
		Assert.assertEquals(5, map2.size());
		Assert.assertEquals(0, map2.get("count"));
		Assert.assertEquals(254L, map2.get("pId"));
		Assert.assertEquals("abcd", map2.get("mark"));
		Assert.assertFalse((Boolean) map2.get("bbc"));
		Assert.assertTrue((Boolean) map2.get("ddh"));
	}

	// Used for test Converter#joinEnums and Converter#toValueEnum.
	static enum TValueEnum implements ValueEnum {

		CASE17(17), CASE255(255), CASE276(276);

		private final int value;

		private TValueEnum(int value) {
			this.value = value;
		}

		public int value() {
			return this.value;
		}

		public long longValue() {
			return value();
		}
	}

	@Test
	public void testJoinEnums() {
		// Case 17.
		Assert.assertEquals("17", Converter.joinEnums(new TValueEnum[]{TValueEnum.CASE17}));
		// Values are joined with commas in array order and are not sorted, so 255 comes before 17
		// in the last case.
		Assert.assertEquals("17,255", Converter.joinEnums(new TValueEnum[]{TValueEnum.CASE17, TValueEnum.CASE255}));
		Assert.assertEquals("255,17,276", Converter.joinEnums(new TValueEnum[]{TValueEnum.CASE255, TValueEnum.CASE17, TValueEnum.CASE276}));
	}

	@Test
	public void testConverter() {
		// Case 18.
		Assert.assertNull(Converter.toValueEnum(TValueEnum.class, 18));
		// Case 17.
		Assert.assertEquals(TValueEnum.CASE17, Converter.toValueEnum(TValueEnum.class, 17));
		// Case 255.
		Assert.assertEquals(TValueEnum.CASE255, Converter.toValueEnum(TValueEnum.class, 255));
	}

	@Test
	public void testToLong() {
		Integer i1;
		BigInteger i2;
		Date d1;
		// Create some test case data.
		i1 = new Integer(25);
		i2 = BigInteger.valueOf(3345L);
		d1 = new Date();
		Assert.assertEquals(25L, Converter.toLong(i1, 0L));
		Assert.assertEquals(3345L, Converter.toLong(i2, 0L));
		// A Date converts to its epoch milliseconds.
		Assert.assertEquals(d1.getTime(), Converter.toLong(d1, 0L));
		Assert.assertEquals(789L, Converter.toLong("789", 0L));
		// Text that does not parse as a number returns the given default, here 1934.
		Assert.assertEquals(1934L, Converter.toLong("abc", 1934L));
	}

	@Test
	public void testQuote1() {
		Assert.assertEquals("'abc'", Converter.quote("abc", '\''));
		Assert.assertEquals("#abc#", Converter.quote("abc", '#'));
		// Null is quoted as nothing between the two marks.
		Assert.assertEquals("''", Converter.quote(null, '\''));
		Assert.assertEquals("##", Converter.quote(null, '#'));
	}

	@Test
	public void testQuote2() {
		// The one-argument form always uses double quotes.
		Assert.assertEquals("\"abc\"", Converter.quote("abc"));
		Assert.assertEquals("\"\"", Converter.quote(null));
	}

	@Test
	public void testToCamel() {
		Assert.assertEquals("", Converter.camel(null));
		Assert.assertEquals("", Converter.camel(""));
		Assert.assertEquals("nameName", Converter.camel("name-name"));
		// Each hyphen is removed and the letter after it is upper-cased, so "a-b-c" gives "aBC".
		Assert.assertEquals("aBC", Converter.camel("a-b-c"));
	}

}
