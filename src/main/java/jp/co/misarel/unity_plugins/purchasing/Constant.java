/*
 * Holds thirteen encrypted string parts and one key. SecurityUtil decrypts each part with
 * DECRYPT_KEY through CryptUtils.decrypt and joins the results in order, PART_1 through PART_13,
 * into the public key that PurchaseHelper hands to IabHelper. Reordering, dropping or editing any
 * part changes that key, so the parts must stay matched to each other and to DECRYPT_KEY.
 */
package jp.co.misarel.unity_plugins.purchasing;

public class Constant {
	public static final String PUBLIC_KEY_PART_1 = "d075f67d9dee87f8a1841d2012668a23fd360e92419109c6cabbadac56a03e25"; //0
	public static final String PUBLIC_KEY_PART_2 = "f2297369440d84abff12d3259f528d891f46273d1e8fc5d89abb3406d22b6bad"; //1
	public static final String PUBLIC_KEY_PART_3 = "defb73a3a00487ae2eb7fa83c1df5998353aa35eee71aeed306e65ab76b7d577"; //2
	public static final String PUBLIC_KEY_PART_4 = "9cecf7a22b8d26f3648062ffbf90eb37cd96ec72f14ed6aee529a13725dffc31"; //3
	public static final String PUBLIC_KEY_PART_5 = "c206f35ac31ce07dc3be2f8aad1fb104d60e784d7459581359baf8e365258a8a"; //4
	public static final String PUBLIC_KEY_PART_6 = "335dc01e055f1629ffab5749141946ca7ec2c0e35f0cdd6494b19e6fafa0d156"; //5
	public static final String PUBLIC_KEY_PART_7 = "3f52d14fa6492e8274522871f9a36ace1748eae303dce7b35dfb37f9093b0d7c"; //6
	public static final String PUBLIC_KEY_PART_8 = "7669d1cd7de5c3c2e7632274846b878fb79414d682096e0f7f36b68e1e5cb163"; //7
    public static final String PUBLIC_KEY_PART_9 = "a5f3bcda6fa2216c8d7da77a761ccc53e572798824783ae5655dc83ee826ab50"; //8
    public static final String PUBLIC_KEY_PART_10 = "df0fe42d028b0d2fd7511d8ce29824820bf6c66d3164137d9d3542178ba92b11"; //9
    public static final String PUBLIC_KEY_PART_11 = "20a99a015d8eb6d7f86a7955f2a58467f5b2ec37b97f3708a917fbd939b8f811"; //10
    public static final String PUBLIC_KEY_PART_12 = "08fd177d2a373a1d0f7187a6e9f85acaee5cecc48bf11bebc410cd5d789efb68"; //11
    public static final String PUBLIC_KEY_PART_13 = "2f80f90e1d5fcf6a9feca4977fc699065b49b2ee76931d70"; // 12

    /**
     * The single key used to decrypt every one of the thirteen parts above.
     */
    public static final String DECRYPT_KEY = "le7ZNC64";
}
