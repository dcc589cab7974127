/*
 * AES-128 in CBC mode with PKCS5 padding over byte arrays, plus random key and IV generation. The
 * String overloads convert their arguments with getBytes using the default charset and delegate to
 * the byte overloads. The byte overloads reject keys that are not exactly 16 bytes and return null
 * on that or on any cipher exception, so callers must check for null. Decryption needs the same
 * key and IV that were used for encryption.
 */
package jp.co.welnono.ulizaplayer.utility;

import java.security.SecureRandom;
import java.util.Formatter;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtil {
	
    /**
     * encryptAES
     *
     * @param key  
     * @param iv 
     * @param content 
     * @return the encrypted bytes, or null on failure
     */
	public static byte[] encryptAES(String key,String iv,String content){
		Log.enter(TAG, "encryptAES", "");
		// The key string must encode to exactly 16 bytes, for example 16 ASCII characters;
		// multibyte characters change the length and lead to null.
		return encryptAES(key.getBytes(), iv.getBytes(), content.getBytes());
	}

    /**
     * encryptAES
     *
     * @param key  
     * @param iv 
     * @param plaintext 
     * @return the encrypted bytes, or null on failure
     */
	public static byte[] encryptAES(byte key[],byte iv[],byte plaintext[]){
		Log.enter(TAG, "encryptAES", "");
		// Only the key length is checked here; an IV that is not 16 bytes fails in cipher.init and
		// also ends up returning null through the catch.
		if(key.length != ENCRYPT_KEY_LENGTH){
			Log.d(TAG, "key is not " + ENCRYPT_KEY_LENGTH + " byte");
			return null;
		}
		byte[] encrypt = null; 
		try {
			SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
			IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParameterSpec);
			// Padding rounds the output up to the next multiple of 16 bytes, so 5 bytes of input
			// give 16 and 16 bytes give 32.
			encrypt = cipher.doFinal(plaintext);
		} catch (Exception e) {
			Log.e(TAG, "Exception from encryptAES", e);
		} 
		return encrypt;
	}
	
    /**
     * decryptAES
     *
     * @param key  
     * @param iv 
     * @param encrypted 
     * @return the decrypted bytes, or null on failure
     */
	public static byte[] decryptAES(String key,String iv,String encrypted){
		Log.enter(TAG, "decryptAES", "");
		return decryptAES(key.getBytes(), iv.getBytes(), encrypted.getBytes());
	}

    /**
     * decryptAES
     *
     * @param key  
     * @param iv 
     * @param encrypted 
     * @return the decrypted bytes, or null on failure
     */
	public static byte[] decryptAES(byte key[],byte iv[],byte encrypted[]){
		Log.enter(TAG, "decryptAES", "");
		if(key.length != ENCRYPT_KEY_LENGTH){
			Log.d(TAG, "key is not " + ENCRYPT_KEY_LENGTH + " byte");
			return null;
		}
		byte[] encrypt = null; 
		try {
			SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
		    IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParameterSpec);
			// Input of the wrong length or with bad padding throws here and yields null through
			// the catch.
			encrypt = cipher.doFinal(encrypted);
		} catch (Exception e) {
			Log.e(TAG, "Exception from decryptAES",e);
		} 
		return encrypt;
	}
	
	/**
	 * 16 random bytes, matching the ENCRYPT_KEY_LENGTH check in the cipher methods.
	 */
	public static byte[] generateKey(){
        SecureRandom random = new SecureRandom();
        byte key[] = new byte[ENCRYPT_KEY_LENGTH];
		random.nextBytes(key);
		Log.d(TAG, "randomKey length : " + key.length);
		return key;
	}
	
	public static byte[] generateIv(){
        SecureRandom random = new SecureRandom();
        // 16 bytes is the AES block size, the IV length that CBC requires.
        byte iv[] = new byte[16];
		random.nextBytes(iv);
		Log.d(TAG, "randomIv : " + EncryptionUtil.bytesToHexString(iv) + " length : " + iv.length);
		return iv;
	}

    /**
     * Each byte is written as two lowercase hex digits plus a space, so {0x0a, 0xff} becomes "0a
     * ff "; the & 0xff mask keeps negative bytes at two digits.
     */
    private static CharSequence bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
	  	    Formatter formatter = new Formatter(sb);
		    formatter.format("%02x ", b & 0xff);
		}
        return sb;
    }
	
    static String TAG = EncryptionUtil.class.getSimpleName();
    private static final int ENCRYPT_KEY_LENGTH = 16;	// 128bit
}
