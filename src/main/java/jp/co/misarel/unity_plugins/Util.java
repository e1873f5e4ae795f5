/*
 * Static helpers called from Unity: one reads the advertising ID on a new thread and sends it back
 * through UnitySendMessage on the UI thread, and the rest start threads or do 32-bit arithmetic,
 * with MSB32bit and LSB32bit built on Count32bit.
 */
package jp.co.misarel.unity_plugins;

import android.app.Activity;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

public class Util {
	static void GetGoogleAdvertisingID(final String gameObjectName, final String callbackMethodName){
		final Activity unityActivity = UnityPlayer.currentActivity;
		new Thread(new Runnable(){
			@Override
			public void run() {
				String adid = null;
				try{
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(unityActivity.getApplicationContext());
					if(!adInfo.isLimitAdTrackingEnabled()){
						adid = adInfo.getId();
					}
				} catch(Exception e){
				}
				// An exception or limited ad tracking leaves adid null, so an empty string is sent
				// and the callback still fires.
				final String sendAdId = (adid != null)? adid: "";
				unityActivity.runOnUiThread(new Runnable(){
					public void run(){
						UnityPlayer.UnitySendMessage(gameObjectName, callbackMethodName, sendAdId);
					}
				});
			}
		}).start();
	}

	static void RunOnWorkerThread(Runnable thread){
		new Thread(thread).start();
	}

	static int And32Bit( int v1, int v2 ) {
		return (v1 & v2);
	}

	static int Or32Bit( int v1, int v2 ) {
		return (v1 | v2);
	}

	public static int bitCount(int v) {
		return Integer.bitCount(v);
	}

	public static int Count32bit(int v) {
		// Sums the bits in pairs, then in nibbles, bytes and halves; e.g. 0b1011 becomes 0b0110,
		// then 1+2 = 3.
		v = (v & 0x55555555) + ( (v>> 1) & 0x55555555 );
		v = (v & 0x33333333) + ( (v>> 2) & 0x33333333 );
		v = (v & 0x0f0f0f0f) + ( (v>> 4) & 0x0f0f0f0f );
		v = (v & 0x00ff00ff) + ( (v>> 8) & 0x00ff00ff );
		v = (v & 0x0000ffff) + ( (v>>16) & 0x0000ffff );	// 最後のANDは省略しても良い
		return v;
	}

	public static int MSB32bit(int v) {
		if(v == 0 )return -1;
		// Smearing fills every bit below the top one, so the count minus one is its index; e.g.
		// 0x40 becomes 0x7F, which has 7 bits, so the index is 6.
		v |= v >> 1; // 以下、最上位の ON ビットを右にコピー
		v |= v >> 2;
		v |= v >> 4;
		v |= v >> 8;
		v |= v >> 16;
		return Count32bit(v) - 1;
	}

	public static int LSB32bit(int v) {
		if(v == 0 )return -1;
		// Smearing sets the lowest bit and every bit above it; e.g. 0x8 leaves 29 bits set, and
		// 32-29 gives 3.
		v |= v << 1; // 以下、最下位の ON ビットを左にコピー
		v |= v << 2;
		v |= v << 4;
		v |= v << 8;
		v |= v << 16;
		return 32 - Count32bit(v);
	}
}
