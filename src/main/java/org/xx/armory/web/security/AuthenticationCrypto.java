package org.xx.armory.web.security;

/**
 * Encrypt and decrypt user-id and password.
 */
public interface AuthenticationCrypto {

	/**
	 * Encrypt user-id and password.
	 * @param raw user-id and password.
	 * @return encrypted user-id and password.
	 */
	String encrypt(String raw);

	/**
	 * Decrypt user-id and password.
	 * @param crypto encrypted user-id and password.
	 * @return user-id and password.
	 */
	String decrypt(String crypto);

}
