/*
 * Builds device description strings from SystemConfig values, and the constructor hands one of
 * them to NetQuery. formatTestDeviceInfo joins labelled values with spaces into a readable
 * greeting. formatDeviceInfo joins key=value pairs with ampersands, with no URL encoding. Unset
 * values appear as "null", so SystemConfig.initContextParams must have run first.
 */
package com.quaratec.nav.utils;

import android.util.Pair;

import com.quaratec.license.utils.NetQuery;

import java.io.UnsupportedEncodingException;

public class ShNetQuery extends NetQuery {

	public static String formatTestDeviceInfo () {
		String info;
		info = "OS:" + SystemConfig.getOs() + " ";
		info += "OSver:" + SystemConfig.getOsVer() + " ";
		info += "AppVer:" + SystemConfig.getAppVer() + " ";
		info += "resolution:" + SystemConfig.getResolution() + " ";
		info += "Device:" + SystemConfig.getModel() + " ";
		info += "mark:TODO ";
		info += "UID:" + SystemConfig.getIMEI() + " ";
		info += ". My components[" + SystemConfig.getMapType() + "]";
		info = "Hello ;-) I'm " + info;
		return info;
	}
	
	public static String formatDeviceInfo () {
		String info;
		info   = "UUID=" + SystemConfig.getIMEI() + "&";
		info  += "NameMap=" + SystemConfig.getMapType() + "&";
		info  += "device=" + SystemConfig.getModel() + "&";
		info  += "os=" + SystemConfig.getOs() + "&";
		info  += "os_ver=" + SystemConfig.getOsVer() + "&";
		info  += "app_ver=" + SystemConfig.getAppVer() + "&";
		info  += "resolution=" + SystemConfig.getResolution();
		return info;
	}

	public ShNetQuery(String url, Iterable<Pair<String, String>> getParameters, String mime)
			throws UnsupportedEncodingException {
		// The third argument is the space-separated greeting from formatTestDeviceInfo, not the
		// key=value string.
		super(url, getParameters, formatTestDeviceInfo(), mime);
	}
}
