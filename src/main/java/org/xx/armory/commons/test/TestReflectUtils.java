package org.xx.armory.commons.test;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.junit.Assert;
import org.junit.Test;
import org.xx.armory.commons.ReflectUtils;

/**
 * Unit test for {@link ReflectUtils}.
 */
public final class TestReflectUtils {

	/**
	 * The getter and setter for the date field are named getDatePoint and setDatePoint, so the
	 * property is reached as "date-point" rather than "date", which checks the name mapping in
	 * ReflectUtils.
	 */
	public static class TestBean {

		private int index;

		private String title;

		private BigDecimal price;

		private Date date;

		private boolean enabled;

		/**
		 * @return the index
		 */
		public final int getIndex() {
			return this.index;
		}

		/**
		 * @param index the index to set
		 */
		public final void setIndex(int index) {
			this.index = index;
		}

		/**
		 * @return the title
		 */
		public final String getTitle() {
			return this.title;
		}

		/**
		 * @param title the title to set
		 */
		public final void setTitle(String title) {
			this.title = title;
		}

		/**
		 * @return the price
		 */
		public final BigDecimal getPrice() {
			return this.price;
		}

		/**
		 * @param price the price to set
		 */
		public final void setPrice(BigDecimal price) {
			this.price = price;
		}

		/**
		 * @return the date
		 */
		public final Date getDatePoint() {
			return this.date;
		}

		/**
		 * @param date the date to set
		 */
		public final void setDatePoint(Date date) {
			this.date = date;
		}

		/**
		 * @return the enabled
		 */
		public final boolean isEnabled() {
			return this.enabled;
		}

		/**
		 * @param enabled the enabled to set
		 */
		public final void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

	}

	/**
	 * Test method for {@link ReflectUtils#getProperty}.
	 */
	@Test
	public void testGetProperty() {

		Date now = new Date();

		TestBean bean1 = new TestBean();

		bean1.setIndex(23);
		bean1.setPrice(new BigDecimal("5678.43"));
		bean1.setTitle("test-title-1");
		bean1.setEnabled(true);
		bean1.setDatePoint(now);

		Assert.assertEquals(Integer.valueOf(23), ReflectUtils.getProperty(bean1, "index"));
		Assert.assertEquals(new BigDecimal("5678.43"), ReflectUtils.getProperty(bean1, "price"));
		Assert.assertEquals("test-title-1", ReflectUtils.getProperty(bean1, "title"));
		Assert.assertTrue((Boolean) ReflectUtils.getProperty(bean1, "enabled"));
		// The hyphenated name "date-point" is expected to resolve to getDatePoint; the field name
		// "date" is not used.
		Assert.assertEquals(now, ReflectUtils.getProperty(bean1, "date-point"));

	}

	/**
	 * Test method for {@link ReflectUtils#setProperty}.
	 */
	@Test
	public void testSetProperty() {

		// The date is cut to midnight because only yyyy-MM-dd is written below, so any time of day
		// would make the final equality fail.
		Date today = DateUtils.truncate(new Date(), Calendar.DATE);

		TestBean bean1 = new TestBean();

		// Every value is passed as a string, so setProperty has to convert it to the setter's
		// type: int, BigDecimal, boolean and Date.
		ReflectUtils.setProperty(bean1, "index", "73");
		ReflectUtils.setProperty(bean1, "price", "978923.245");
		ReflectUtils.setProperty(bean1, "title", "test-title-2");
		// "yes" is expected to be read as true, not only the literal "true".
		ReflectUtils.setProperty(bean1, "enabled", "yes");
		ReflectUtils.setProperty(bean1, "date-point", DateFormatUtils.format(today, "yyyy-MM-dd"));

		// The long 73L is compared with the int from getIndex through assertEquals(long, long).
		Assert.assertEquals(73L, bean1.getIndex());
		Assert.assertEquals(new BigDecimal("978923.245"), bean1.getPrice());
		Assert.assertEquals("test-title-2", bean1.getTitle());
		Assert.assertTrue(bean1.isEnabled());
		Assert.assertEquals(today, bean1.getDatePoint());

	}

	/**
	 * A null value sets a primitive to its default and a date to null, as an empty string does.
	 */
	@Test
	public void testSetPropertyNull() {

		TestBean bean1 = new TestBean();
		bean1.setIndex(5);
		bean1.setDatePoint(new Date());

		ReflectUtils.setProperty(bean1, "index", null);
		ReflectUtils.setProperty(bean1, "date-point", null);

		Assert.assertEquals(0, bean1.getIndex());
		Assert.assertNull(bean1.getDatePoint());

	}

}
