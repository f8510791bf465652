/*
 * Holds the phone number, IMEI, IMSI and device model, and turns them into one encoded string for
 * an HTTP header. toString joins the four values with semicolons, URL-encodes the result,
 * Base64-encodes those bytes, and then URL-encodes the Base64 text.
 */
package jp.ne.velvevio.jampanclient;

import android.os.Build;
import android.util.Base64;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DeviceInfo implements Serializable {

	private String phoneNo = null;
	private String imei = null;
	private String imsi = null;
	private String modelName = null;

	
	public DeviceInfo(String imei, String imsi, String phoneNo) {
		this.imei = (imei != null) ? imei : "33322999999999";
		this.imsi = imsi; // imsiはnullでもOK
		// Calls startsWith directly, so phoneNo must not be null, while imsi may be null.
		this.phoneNo = (phoneNo.startsWith("+1555")) ? "08099999999" : phoneNo;
		this.modelName = Build.MODEL;
	}


	public String getPhoneNo() {
		return phoneNo;
	}

	public String getImei() {
		return imei;
	}

	public String getImsi() {
		return imsi;
	}

	public String getModelName() {
		return modelName;
	}

	@Override
	public String toString() {
		try {
			return coreToString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	private String coreToString() throws UnsupportedEncodingException {
		// A null field appears as the text "null" in the joined string.
		String fields = phoneNo + ";" + imei + ";" + imsi + ";" + modelName + ";";
		String urlEncoded = URLEncoder.encode(fields, "UTF-8");
		// Base64.DEFAULT wraps lines and ends with a newline, which the final URL encoding turns
		// into %0A.
		String base64 = Base64.encodeToString(urlEncoded.getBytes(), Base64.DEFAULT);
		return URLEncoder.encode(base64, "UTF-8");
	}

}
