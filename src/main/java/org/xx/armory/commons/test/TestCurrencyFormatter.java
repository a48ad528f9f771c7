/*
 * Checks CurrencyFormatter.toHz, which turns a BigDecimal amount into a string of characters
 * written here as Unicode escapes. The cases cover null, zero, round hundreds up to ten-thousands,
 * inner zeros, groups made only of zeros, amounts with only a fraction, and large amounts with a
 * fraction. Null gives an empty string rather than an exception, and zero gives a two-character
 * result of its own.
 */
package org.xx.armory.commons.test;

import java.math.BigDecimal;

import org.junit.Assert;
import org.junit.Test;
import org.xx.armory.commons.CurrencyFormatter;

/**
 * <code>CurrencyFormatter</code> test case.
 */
@SuppressWarnings("boxing")
public class TestCurrencyFormatter {

	@Test
	public void testToHz1() {
		// Null.
		Assert.assertEquals("", CurrencyFormatter.toHz(null));
		// Zero.
		Assert.assertEquals("\u96F6\u5143", CurrencyFormatter.toHz(BigDecimal.ZERO));
		// Large.
		Assert.assertEquals("\u58F9\u4F70\u5143\u6574", CurrencyFormatter.toHz(BigDecimal.valueOf(100)));
		Assert.assertEquals("\u58F9\u4EDF\u5143\u6574", CurrencyFormatter.toHz(BigDecimal.valueOf(1000)));
		Assert.assertEquals("\u58F9\u4E07\u5143\u6574", CurrencyFormatter.toHz(BigDecimal.valueOf(10000)));
		// Large with 0.
		Assert.assertEquals("\u58F9\u4F70\u96F6\u8D30\u5143\u6574", CurrencyFormatter.toHz(BigDecimal.valueOf(102)));
		Assert.assertEquals("\u58F9\u4EDF\u96F6\u8D30\u5143\u6574", CurrencyFormatter.toHz(BigDecimal.valueOf(1002)));
		Assert.assertEquals("\u58F9\u4E07\u96F6\u8D30\u5143\u6574", CurrencyFormatter.toHz(BigDecimal.valueOf(10002)));
		Assert.assertEquals("\u58F9\u4E07\u58F9\u4EDF\u96F6\u8D30\u5143\u6574", CurrencyFormatter.toHz(BigDecimal.valueOf(11002)));
		// An all-zero group gets no unit of its own.
		Assert.assertEquals("\u58F9\u4EBF\u5143\u6574", CurrencyFormatter.toHz(BigDecimal.valueOf(100000000)));
		Assert.assertEquals("\u58F9\u4E07\u4EBF\u5143\u6574", CurrencyFormatter.toHz(BigDecimal.valueOf(1000000000000L)));
		// Decimal.
		Assert.assertEquals("\u53C1\u89D2", CurrencyFormatter.toHz(new BigDecimal("0.3")));
		Assert.assertEquals("\u53C1\u5206", CurrencyFormatter.toHz(new BigDecimal("0.03")));
		Assert.assertEquals("\u53C1\u89D2\u53C1\u5206", CurrencyFormatter.toHz(new BigDecimal("0.33")));
		Assert.assertEquals("\u7396\u89D2\u67D2\u5206", CurrencyFormatter.toHz(new BigDecimal("0.97")));
		// Large with decimal.
		Assert.assertEquals("\u58F9\u4E07\u96F6\u58F9\u62FE\u8D30\u5143\u58F9\u89D2\u8D30\u5206", CurrencyFormatter.toHz(new BigDecimal("10012.12")));
		Assert.assertEquals("\u8D30\u4EDF\u4E07\u96F6\u8D30\u62FE\u5143\u58F9\u5206", CurrencyFormatter.toHz(new BigDecimal("20000020.01")));
		// A twelve-digit integer part with a fraction exercises every unit position in a single
		// string.
		Assert.assertEquals("\u58F9\u4EDF\u8D30\u4F70\u53C1\u62FE\u8086\u4EBF\u4F0D\u4EDF\u9646\u4F70\u67D2\u62FE\u7396\u4E07\u58F9\u4EDF\u8D30\u4F70\u53C1\u62FE\u8086\u5143\u634C\u89D2\u53C1\u5206", CurrencyFormatter.toHz(new BigDecimal("123456791234.83")));
	}

}
