package jp.co.misarel.unity_plugins.purchasing;

import java.security.GeneralSecurityException;

/**
 * Decrypts the billing key's parts in the real build. That cipher is not part of this code and
 * the key stays hidden, so decrypt always fails: SecurityUtil.getPublicKey then returns null and
 * every purchase signature fails verification.
 */
public class CryptUtils {
	public static String decrypt(String part, String key) throws GeneralSecurityException {
		throw new GeneralSecurityException("the billing key's cipher is not part of this build");
	}
}
