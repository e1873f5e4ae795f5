/*
 * Builds the billing public key once by decrypting the parts in Constant, then serves it from a
 * static cache.
 */
package jp.co.misarel.unity_plugins.purchasing;

public class SecurityUtil {
	private static String mPublicKey = null;

	/**
	 * Returns the cached key when present. Otherwise it decrypts all thirteen parts and caches
	 * their concatenation.
	 */
	public static String getPublicKey() {
		if(mPublicKey != null) {
			return mPublicKey;
		}

		try {
			// assigned in one step so a failed part leaves the key unset
			mPublicKey = CryptUtils.decrypt(Constant.PUBLIC_KEY_PART_1, Constant.DECRYPT_KEY)
				+ CryptUtils.decrypt(Constant.PUBLIC_KEY_PART_2, Constant.DECRYPT_KEY)
				+ CryptUtils.decrypt(Constant.PUBLIC_KEY_PART_3, Constant.DECRYPT_KEY)
				+ CryptUtils.decrypt(Constant.PUBLIC_KEY_PART_4, Constant.DECRYPT_KEY)
				+ CryptUtils.decrypt(Constant.PUBLIC_KEY_PART_5, Constant.DECRYPT_KEY)
				+ CryptUtils.decrypt(Constant.PUBLIC_KEY_PART_6, Constant.DECRYPT_KEY)
				+ CryptUtils.decrypt(Constant.PUBLIC_KEY_PART_7, Constant.DECRYPT_KEY)
				+ CryptUtils.decrypt(Constant.PUBLIC_KEY_PART_8, Constant.DECRYPT_KEY)
				+ CryptUtils.decrypt(Constant.PUBLIC_KEY_PART_9, Constant.DECRYPT_KEY)
				+ CryptUtils.decrypt(Constant.PUBLIC_KEY_PART_10, Constant.DECRYPT_KEY)
				+ CryptUtils.decrypt(Constant.PUBLIC_KEY_PART_11, Constant.DECRYPT_KEY)
				+ CryptUtils.decrypt(Constant.PUBLIC_KEY_PART_12, Constant.DECRYPT_KEY)
				+ CryptUtils.decrypt(Constant.PUBLIC_KEY_PART_13, Constant.DECRYPT_KEY);
		} catch (Exception e) {
			// A decryption failure is only printed. The method then returns null, and the next
			// call tries again because nothing was cached.
			e.printStackTrace();
		}

		return mPublicKey;
	}
}
