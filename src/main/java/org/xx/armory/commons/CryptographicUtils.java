/*
 * Encrypts and decrypts streams with one DES key that UniqueKeyHolder loads on first use from the
 * classpath resource armory-sec.key. When that key cannot be loaded, both methods just copy input
 * to output. SHA-1 digests are offered for bytes, longs, ints and UTF-8 strings, and disturb
 * inserts a salt into a string. main writes a new Base64 key file, which has to be placed on the
 * classpath for loadKey to find it.
 */
package org.xx.armory.commons;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 加密解密帮助类。
 */
public final class CryptographicUtils {

    /**
     * Instances are never wanted; the assert trips only when assertions are enabled.
     */
    private CryptographicUtils() {
        assert false;
    }

    private static final String CRYPT_ALGORITHM = "DES"; //$NON-NLS-1$

    private static final String HASH_ALGORITHM = "SHA-1"; //$NON-NLS-1$

    /**
     * Used by disturb whenever the given salt is blank.
     */
    private static final String DEFAULT_SALT = "&*9^a%d$_2#"; //$NON-NLS-1$

    /**
     * 加密数据流。
     * 
     * @param src
     *            原始数据流
     * @param dst
     *            加密后数据流
     * @throws IOException
     *             读写错误
     */
    public static void encrypt(InputStream src, OutputStream dst) throws IOException {
        // Both streams must be non-null; neither is closed here, so the caller owns them.
        Validators.notNull(src, "src"); //$NON-NLS-1$
        Validators.notNull(dst, "dst"); //$NON-NLS-1$

        final int BUFFER_SIZE = 128;
        // Reading INSTANCE triggers the one-time key load; a failed load leaves null for the life
        // of the class, so every later call takes the copy path.
        SecretKey key = UniqueKeyHolder.INSTANCE;
        if (key == null) {
            IOUtils.copy(src, dst);
            return;
        }

        Cipher cipher;
        try {
            cipher = Cipher.getInstance(CRYPT_ALGORITHM);
            // Cipher.getInstance("DES") uses the provider's default mode and padding, and decrypt
            // asks for the same transformation, which is what makes the two calls inverse.
            cipher.init(Cipher.ENCRYPT_MODE, key, new SecureRandom());
        } catch (GeneralSecurityException ex) {
            throw new ArmoryGenericException("Cannot create Cihper", ex); //$NON-NLS-1$
        }

        byte[] buf = new byte[BUFFER_SIZE];
        int rl = src.read(buf);
        while (rl != -1) {
            // update returns output only for whole cipher blocks and keeps the remainder, so the
            // buffer size of 128 does not need to match the block size.
            dst.write(cipher.update(buf, 0, rl));
            rl = src.read(buf);
        }

        try {
            // doFinal emits the held remainder plus padding; without it the last partial block
            // would be lost.
            dst.write(cipher.doFinal());
        } catch (GeneralSecurityException ex) {
            throw new ArmoryGenericException("Invalid source", ex); //$NON-NLS-1$
        }

        dst.flush();
    }

    /**
     * 解密数据流。
     * 
     * @param src
     *            原始数据流
     * @param dst
     *            解密后数据流
     * @throws IOException
     *             读写错误
     */
    public static void decrypt(InputStream src, OutputStream dst) throws IOException {
        // Mirrors encrypt step for step, with the same key and transformation.
        Validators.notNull(src, "src"); //$NON-NLS-1$
        Validators.notNull(dst, "dst"); //$NON-NLS-1$

        final int BUFFER_SIZE = 128;
        SecretKey key = UniqueKeyHolder.INSTANCE;
        if (key == null) {
            IOUtils.copy(src, dst);
            return;
        }

        Cipher cipher;
        try {
            cipher = Cipher.getInstance(CRYPT_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, key, new SecureRandom());
        } catch (GeneralSecurityException ex) {
            throw new ArmoryGenericException("Cannot create Cihper", ex); //$NON-NLS-1$
        }

        byte[] buf = new byte[BUFFER_SIZE];
        int rl = src.read(buf);
        while (rl != -1) {
            dst.write(cipher.update(buf, 0, rl));
            rl = src.read(buf);
        }

        try {
            // A failure here, such as bad padding from input not produced by encrypt, is rethrown
            // as ArmoryGenericException.
            dst.write(cipher.doFinal());
        } catch (GeneralSecurityException ex) {
            throw new ArmoryGenericException("Invalid source", ex); //$NON-NLS-1$
        }

        dst.flush();
    }

    /**
     * 计算原始数据摘要。
     * 
     * @param src
     *            原始数据
     * @return 计算摘要
     */
    public static byte[] hash(byte[] src) {
        MessageDigest md;
        try {
            // A new MessageDigest per call, so concurrent calls share no digest state.
            md = MessageDigest.getInstance(HASH_ALGORITHM);
        } catch (GeneralSecurityException ex) {
            throw new ArmoryGenericException("Cannot create MessageDigest", ex); //$NON-NLS-1$
        }

        // Null input digests as an empty array, so hash((byte[]) null), hash((String) null) and
        // hash("") return the same 20 bytes.
        if (src != null) {
            md.update(src);
            return md.digest();
        }

        return md.digest(new byte[0]);
    }

    /**
     * 计算原始数据摘要。
     * 
     * @param l
     *            原始数据
     * @return 计算摘要
     */
    public static byte[] hash(long l) {
        // Low byte first: 1L becomes {1,0,0,0,0,0,0,0}, so hash(1L) and hash(1) differ because the
        // inputs are 8 and 4 bytes long.
        byte[] src = new byte[] { (byte) (l & 0xFFL), (byte) ((l >> 8) & 0xFFL), (byte) ((l >> 16) & 0xFFL),
                (byte) ((l >> 24) & 0xFFL), (byte) ((l >> 32) & 0xFFL), (byte) ((l >> 40) & 0xFFL),
                (byte) ((l >> 48) & 0xFFL), (byte) ((l >> 56) & 0xFFL) };
        return hash(src);
    }

    /**
     * 计算原始数据摘要。
     * 
     * @param i
     *            原始数据
     * @return 计算摘要
     */
    public static byte[] hash(int i) {
        // Same little-endian layout as the long overload, over four bytes.
        byte[] src = new byte[] { (byte) (i & 0xFF), (byte) ((i >> 8) & 0xFF), (byte) ((i >> 16) & 0xFF),
                (byte) ((i >> 24) & 0xFF) };
        return hash(src);
    }

    /**
     * 计算原始数据摘要。
     * 
     * @param s
     *            原始数据
     * @return 计算摘要
     */
    public static byte[] hash(String s) {
        if (s == null) {
            return hash((byte[]) null);
        }

        try {
            // UTF-8 is always present on the Java platform, so the catch branch is not expected to
            // run.
            byte[] src = s.getBytes("UTF-8"); //$NON-NLS-1$
            return hash(src);
        } catch (UnsupportedEncodingException e) {
            return new byte[0];
        }
    }

    private static class UniqueKeyHolder {

        /**
         * Static initialisation runs loadKey exactly once, on first access, and the JVM's
         * class-initialisation lock keeps other threads waiting until it finishes.
         */
        static SecretKey INSTANCE = loadKey();

        private UniqueKeyHolder() {
            assert false;
        }
    }

    private static SecretKey loadKey() {
        InputStream stream = CryptographicUtils.class.getResourceAsStream("/armory-sec.key"); //$NON-NLS-1$
        try {
            // The file holds Base64 text, as written by main.
            String rawKey = MiscUtils.readString(stream, "utf-8"); //$NON-NLS-1$
            // DESKeySpec uses only the first eight decoded bytes, so the 128 random bytes from
            // main yield an eight-byte key.
            return SecretKeyFactory.getInstance(CRYPT_ALGORITHM)
                    .generateSecret(new DESKeySpec(Base64.decodeBase64(rawKey)));
        } catch (GeneralSecurityException | IOException ex) {
            // Any read or key failure is logged and returns null, which switches encrypt and
            // decrypt to plain copying.
            getLog().warn("Cannot load security key file, cryptographic is disabled", ex); //$NON-NLS-1$
            return null;
        } finally {
            MiscUtils.closeQuietly(stream);
        }
    }

    private static Log getLog() {
        return LogFactory.getLog(CryptographicUtils.class);
    }

    /**
     * 打乱原始字符串。
     * 
     * @param src
     *            原始字符串
     * @param salt
     *            作为Salt的参数
     * @return 打乱后字符串
     */
    public static String disturb(String src, String salt) {
        // A blank salt is replaced by DEFAULT_SALT.
        String s = StringUtils.isBlank(salt) ? DEFAULT_SALT : salt;

        // A blank source gives the salt twice.
        if (StringUtils.isBlank(src)) {
            return s + s;
        }

        // Strings longer than six characters split near the middle, others after the first
        // character: "abcdefgh" has p = 2 and gives "ab" + salt + "bcdefgh", while "abc" gives "a"
        // + salt + "abc".
        int p = (src.length() > 6) ? (src.length() / 2 - 2) : 1;
        // The tail starts at p - 1, so the character before the salt also appears right after it.
        return src.substring(0, p) + s + src.substring(p - 1);
    }

    /**
     * 生成密钥文件。
     * 
     * @param args
     *            参数
     * @throws IOException
     *             读写错误
     */
    public static void main(String[] args) throws GeneralSecurityException, IOException {
        byte[] key = new byte[128];
        SecureRandom random = new SecureRandom();
        // Draws again while DESKeySpec.isWeak reports the first eight bytes as a weak DES key;
        // those are the bytes loadKey will use.
        do {
            random.nextBytes(key);
        } while (DESKeySpec.isWeak(key, 0));

        String rawKey = Base64.encodeBase64String(key);
        String keyFileName;
        // An optional first argument names the output file; without it the file is created in the
        // working directory.
        if (args.length < 1) {
            keyFileName = "armory-sec.key"; //$NON-NLS-1$
        } else {
            keyFileName = args[0];
        }

        // Overwrites any existing file, since append is false.
        FileUtils.writeStringToFile(new File(keyFileName), rawKey, "UTF-8", false); //$NON-NLS-1$
    }
}
