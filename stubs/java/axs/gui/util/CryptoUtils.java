// Stand-in for the desktop GUI library's axs.gui.util.CryptoUtils: a camera password is base64 of DES bytes.
package axs.gui.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public final class CryptoUtils {

	private static final byte[] KEY = "PLACEHLD".getBytes(StandardCharsets.US_ASCII);

	private CryptoUtils() {
	}

	public static String decrypt(String base64) {
		try {
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY)));
			return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("Not an encrypted password", e);
		}
	}
}
