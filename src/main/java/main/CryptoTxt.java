package main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Passwords arrive AES-encrypted (ECB, PKCS5 padding) and Base64-encoded; the key is the hex
 * setting cryptKey of org/config.xml.
 */
public class CryptoTxt {

	public static String decrypt(String encrypted) throws Exception {
		// Must be 32, 48 or 64 hex digits (an AES-128, -192 or -256 key), otherwise init throws.
		SecretKeySpec key = new SecretKeySpec(HexFormat.of().parseHex(REDCarrier.cryptKey), "AES");
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		// The MIME decoder accepts Base64 broken into lines.
		return new String(cipher.doFinal(Base64.getMimeDecoder().decode(encrypted)), StandardCharsets.UTF_8);
	}
}
