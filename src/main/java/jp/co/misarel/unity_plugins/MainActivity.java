/*
 * Routes activity results to PurchaseHelper first, and passes them up to the plugin activity only
 * when no helper exists or the helper does not take them.
 */
package jp.co.misarel.unity_plugins;

import android.content.Intent;

import com.onevcat.uniwebview.AndroidPlugin;

import jp.co.misarel.unity_plugins.purchasing.PurchaseHelper;

public class MainActivity extends AndroidPlugin {
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// PurchaseHelperで処理
		if(PurchaseHelper.getInstance() != null){
			// A true return means the helper took this result, so the base class must not get it
			// as well.
			if(PurchaseHelper.getInstance().handleActivityResult(requestCode, resultCode, data))
				return ;
		}
		// できない場合は上位に投げる
		super.onActivityResult(requestCode, resultCode, data);
	}
}
