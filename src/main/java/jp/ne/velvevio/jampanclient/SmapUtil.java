/*
 * Static helpers that map between a contract ID and the user-site URL, read and write app settings
 * in the default SharedPreferences (contract ID, disclaimer agreement, proxy use), check the
 * process-wide cookie store for a session cookie tied to the stored site, and keep a phone number
 * in memory. The hasCookie check depends on the stored contract ID, since it derives the host from
 * getUserSiteFromPreferences.
 */
package jp.ne.velvevio.jampanclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;

public class SmapUtil {
	
	/**
	 * Held only in memory for the life of the process; null until setPhoneNo is first called.
	 */
	private static String phoneNo = null;
	
	/**
	 * スマップURLの取得
	 * 
	 * @param str 契約IDまたはURL
	 * @return スマップURL
	 */
	public static String getUserSiteURL(String str) {
		if (str == null) return "";
		
		str = str.trim();
		String userSiteURL;
		// A value that already has an http or https scheme is taken as a full URL and returned
		// trimmed but otherwise as given.
		if (str.startsWith("http://")) {
			userSiteURL = str;
		} else if (str.startsWith("https://")) {
			userSiteURL = str;
		}else{
			userSiteURL = "https://" + str + ".velvevio.ne.jp:8443/";
		}
		return userSiteURL;
	}

	/**
	 * Reverses getUserSiteURL for generated URLs; any other trimmed input, including a bare ID or
	 * a foreign URL, is returned as it is.
	 */
	public static String getContractId(String str) {
		if (str == null) return "";

		String contractId = str.trim();
		if (contractId.startsWith("https://") && contractId.endsWith(".velvevio.ne.jp:8443/")) {
			contractId = contractId.substring(8, contractId.indexOf(".velvevio.ne.jp:8443/"));
		}
		return contractId;
	}

	public static String getUserSiteFromPreferences(Context context) {
		// 設定からスマップURL取得
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String contractId = sp.getString("contractId", null);
		// A missing contractId setting passes null, which getUserSiteURL turns into "".
		String userSiteURL = getUserSiteURL(contractId);
		if(userSiteURL == null) userSiteURL = "";
		return userSiteURL;
	}
	
	public static String getContractIdFromPreferences (Context context) {
		// 設定から契約ID取得
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String contractId = sp.getString("contractId", null);
		if(contractId == null) contractId = "";
		return contractId;
	}

	public static Boolean getAgreement(Context context) {
		// 設定から免責事項への同意を取得
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		Boolean agreement = sp.getBoolean("agreement", false);
		if(agreement == null) agreement = false;
		return agreement;
	}

	public static void setAgreement(Context context, Boolean agreement) {
		// 設定へ免責事項への同意を保存
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("agreement", agreement);
		// commit writes synchronously, so the value is on disk before the method returns.
		editor.commit();
	}

	/**
	 * クッキーの有無の確認
	 * 
	 * @param context
	 * @return true:assidクッキーあり, false:なし
	 */
	public static boolean hasCookie(Context context) {

		String userSiteURL = getUserSiteFromPreferences(context);
		
		URI uri =null;
		try {
			uri = new URI(userSiteURL);
		} catch (URISyntaxException e1) {
			// A stored value that cannot be parsed as a URI counts as having no session cookie.
			return false;
		}
		
		String domain = uri.getHost();

		// Only a default handler that is a CookieManager can be inspected; any other handler, or
		// none, yields false.
		CookieHandler cookieHandler = CookieHandler.getDefault();
		if (cookieHandler instanceof CookieManager) {
			CookieStore cookieStore = ((CookieManager) cookieHandler).getCookieStore();
			List<HttpCookie> cookies = cookieStore.getCookies();
			if (cookies != null && !cookies.isEmpty()) {
				for (Iterator<HttpCookie> iterator = cookies.iterator(); iterator.hasNext();) {
					HttpCookie cookie = iterator.next();
					String cookieDomain = cookie.getDomain();
					if (cookie.getName().equals("assid")) {
						// Exact string match with the URI host, so a cookie whose domain differs
						// in form from the host does not count.
						if (cookieDomain.equals(domain)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * バージョンの取得
	 * 
	 * @param context
	 * @return
	 */
	public static String getVersionName(Context context) {
		PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			return packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		// Returned when the package manager cannot find this app's own package.
		return "";
	}

	/**
	 * プロクシの使用状態を取得
	 * 
	 * @param context
	 * @return true:プロキシを使用する, false:プロキシを使用しない
	 */
	public static boolean getUseProxy(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to false when the setting has never been saved.
		boolean useProxy = sp.getBoolean("useProxy", false);
		return useProxy;
	}

	/**
	 * プロクシの使用状態を設定
	 * 
	 * @param useProxy true:プロキシを使用する, false:プロキシを使用しない
	 */
	public static void setUseProxy(Context context, boolean useProxy) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("useProxy", useProxy);
		editor.commit();
	}

	public static String getPhoneNo() {
		return phoneNo;
	}

	public static void setPhoneNo(String phoneNo) {
		// Removes every "+" sign, e.g. "+8190" is stored as "8190"; phoneNo must not be null
		// because replace is called on it.
		SmapUtil.phoneNo = phoneNo.replace("+",  "");
	}
}
