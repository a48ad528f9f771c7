/*
 * Checks CryptographicUtils with JUnit. The tests confirm that encrypt writes output, that
 * decrypting encrypt's output restores the input, how disturb splices one string into another, and
 * that hash returns 20-byte digests for byte arrays, ints, longs and strings. Encryption works on
 * streams, so the round trip copies the encrypted bytes out of one output stream into a new input
 * stream before decrypting. Digests are compared as hex text from Converter.formatHexString,
 * because assertEquals on arrays would only compare references.
 */
package org.xx.armory.commons.test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.log4j.BasicConfigurator;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xx.armory.commons.Converter;
import org.xx.armory.commons.CryptographicUtils;

public class TestCryptographicUtils {

	/**
	 * Gives log4j a basic console configuration once, before any test in the class runs.
	 */
	@BeforeClass
	public static void initOnce() {
		BasicConfigurator.configure();
	}

	@Test
	public void testEncrypt() throws IOException {
		ByteArrayInputStream bais1;
		ByteArrayOutputStream baos1;
		// Create some test case data.
		bais1 = new ByteArrayInputStream(new byte[]{1, 2, 3, 4, 5});
		baos1 = new ByteArrayOutputStream();
		CryptographicUtils.encrypt(bais1, baos1);
		// Validate.
		Assert.assertNotNull(baos1.toByteArray());
		// Only checks that some bytes were written; this test does not fix the content of the
		// ciphertext.
		Assert.assertTrue(baos1.toByteArray().length > 0);
	}

	@Test
	public void testEncryptAndDecrypt() throws IOException {
		ByteArrayInputStream bais1;
		ByteArrayOutputStream baos1, baos2;
		// Create some test case data.
		bais1 = new ByteArrayInputStream(new byte[]{1, 2, 3, 4, 5});
		baos1 = new ByteArrayOutputStream();
		baos2 = new ByteArrayOutputStream();
		// Encrypt.
		CryptographicUtils.encrypt(bais1, baos1);
		// Decrypt.
		CryptographicUtils.decrypt(new ByteArrayInputStream(baos1.toByteArray()), baos2);
		// Validate.
		Assert.assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, baos2.toByteArray());
	}

	@Test
	public void testDisturb() {
		// Empty or null source.
		Assert.assertEquals("abcabc", CryptographicUtils.disturb("", "abc"));
		Assert.assertEquals("abcabc", CryptographicUtils.disturb(null, "abc"));
		// Null source, null disturbing string.
		Assert.assertEquals("&*9^a%d$_2#&*9^a%d$_2#", CryptographicUtils.disturb(null, null));
		// Null source, empty disturbing string.
		Assert.assertEquals("&*9^a%d$_2#&*9^a%d$_2#", CryptographicUtils.disturb(null, ""));
		// Long source.
		Assert.assertEquals("paabcassW@rd", CryptographicUtils.disturb("passW@rd", "abc"));
		// Short source.
		Assert.assertEquals("pabcpass", CryptographicUtils.disturb("pass", "abc"));
		// Single character source.
		Assert.assertEquals("pabcp", CryptographicUtils.disturb("p", "abc"));
	}

	@Test
	public void testHash() {
		byte[] b1, b2;
		// Create some test case data.
		b1 = null;
		b2 = new byte[]{0x33, 0x44, 0x55};
		// Null.
		Assert.assertNotNull(CryptographicUtils.hash(b1));
		// Length.
		Assert.assertEquals(160 / 8, CryptographicUtils.hash(b2).length);
		// Consistent.
		Assert.assertEquals(Converter.formatHexString(CryptographicUtils.hash(b2)), Converter.formatHexString(CryptographicUtils.hash(b2)));
		// Hashing the same input twice gives the same digest, and a different input gives a
		// different one.
		Assert.assertNotEquals(Converter.formatHexString(CryptographicUtils.hash(b2)), Converter.formatHexString(CryptographicUtils.hash(new byte[]{0x44, 0x22, 0x55})));
	}

	@Test
	public void testHashInteger() {
		// Length.
		Assert.assertEquals(160 / 8, CryptographicUtils.hash(0).length);
		// Ints, zero included, also give 20-byte digests, and neighbouring values differ below.
		Assert.assertEquals(160 / 8, CryptographicUtils.hash(25).length);
		// Consistent.
		Assert.assertEquals(Converter.formatHexString(CryptographicUtils.hash(25)), Converter.formatHexString(CryptographicUtils.hash(25)));
		Assert.assertNotEquals(Converter.formatHexString(CryptographicUtils.hash(25)), Converter.formatHexString(CryptographicUtils.hash(35)));
	}

	@Test
	public void testHashLong() {
		// Length.
		Assert.assertEquals(160 / 8, CryptographicUtils.hash(0L).length);
		Assert.assertEquals(160 / 8, CryptographicUtils.hash(13425L).length);
		// Consistent.
		Assert.assertEquals(Converter.formatHexString(CryptographicUtils.hash(13425L)), Converter.formatHexString(CryptographicUtils.hash(13425L)));
		Assert.assertNotEquals(Converter.formatHexString(CryptographicUtils.hash(13425L)), Converter.formatHexString(CryptographicUtils.hash(13435L)));
	}

	@Test
	public void testHashString() {
		// Create some test case data.
		String s1, s2, s3;
		s1 = null;
		s2 = "abcdef";
		s3 = "abcde";
		// Null.
		Assert.assertNotNull(CryptographicUtils.hash(s1));
		// Length.
		Assert.assertEquals(160 / 8, CryptographicUtils.hash(s2).length);
		// Consistent.
		Assert.assertEquals(Converter.formatHexString(CryptographicUtils.hash("abdef")), Converter.formatHexString(CryptographicUtils.hash("abdef")));
		Assert.assertNotEquals(Converter.formatHexString(CryptographicUtils.hash(s3)), Converter.formatHexString(CryptographicUtils.hash("abdef")));
	}

}
