package org.xx.armory.web.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xx.armory.commons.ArmoryGenericException;
import org.xx.armory.commons.CryptographicUtils;

/**
 * Encrypt and decrypt user-id and password by {@link CryptographicUtils}; the encrypted text is
 * URL-safe Base64, so it can be used as a cookie value.
 */
public final class DefaultAuthenticationCrypto implements AuthenticationCrypto {

	private final Log logger = LogFactory.getLog(DefaultAuthenticationCrypto.class);

	/**
	 * @see org.xx.armory.web.security.AuthenticationCrypto#encrypt(java.lang.String)
	 */
	@Override
	public String encrypt(String raw) {
		final ByteArrayOutputStream dst = new ByteArrayOutputStream();
		try {
			// raw must not be null; its UTF-8 bytes are what gets encrypted.
			CryptographicUtils.encrypt(new ByteArrayInputStream(raw.getBytes(StandardCharsets.UTF_8)), dst);
		} catch (IOException ex) {
			// Raised as IllegalStateException, so callers need not catch IOException.
			throw new IllegalStateException(ex);
		}
		// URL-safe alphabet with no padding, so the text can go into a cookie without escaping.
		return Base64.encodeBase64URLSafeString(dst.toByteArray());
	}

	/**
	 * Text that cannot be decrypted gives an empty string.
	 *
	 * @see org.xx.armory.web.security.AuthenticationCrypto#decrypt(java.lang.String)
	 */
	@Override
	public String decrypt(String crypto) {
		final ByteArrayOutputStream dst = new ByteArrayOutputStream();
		try {
			// decodeBase64 reads both the URL-safe and the standard alphabet and skips characters
			// outside them.
			CryptographicUtils.decrypt(new ByteArrayInputStream(Base64.decodeBase64(crypto)), dst);
		} catch (IOException | ArmoryGenericException ex) {
			logger.warn("Cannot decrypt " + crypto, ex);
			return "";
		}
		return new String(dst.toByteArray(), StandardCharsets.UTF_8);
	}

}
