/*
 * Stand-in for the Youmi offer-wall SDK (an ad service that no package registry serves). It keeps
 * only the two members the app calls: init does nothing, and showAppOffers opens a plain dialog
 * saying that no offers are available here.
 */
package net.youmi.android.appoffers;

import android.app.AlertDialog;
import android.content.Context;

public class AppOffersManager {

	public static void init(Context context, String appId, String appSecret, boolean isTestMode) {
	}

	public static void showAppOffers(Context context) {
		new AlertDialog.Builder(context)
				.setTitle("更多应用")
				.setMessage("此处没有可推荐的应用")
				.setPositiveButton("知道了", null)
				.show();
	}
}
