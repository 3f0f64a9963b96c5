/*
 * Key/value settings built on SimpleConfigFile: getters return stored values or fixed defaults,
 * generateMissing fills the screen-dependent keys, and the read and write methods load
 * settings.head from external media and save settings.dat to it. Each of these three methods
 * returns this, so calls can be chained.
 */
package com.quaratec.nav;

import com.quaratec.nav.utils.SimpleConfigFile;
import com.quaratec.nav.utils.SystemConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class NavSettingsConfig extends SimpleConfigFile {
	
	public String getScreenWidth() { return getParam("screen_width", null); }
	public String getScreenHeight() { return getParam("screen_height", null); }
	public String getDefaultCountry() { return getParam("default_country", "РОССИЯ"); }
	public String getDefaultPoint() { return getParam("start_point", "55760000,37630000"); }
	public String getMapDir() { return getParam("map_dir", "maps/data"); } 
	public String getResourcesDir() { return getParam("res_dir", null); }
	
	/**
	 * For 800 by 480 this supplies res_dir res/800x480/, screen_width 800 and screen_height 480,
	 * through setParamIfMissing.
	 */
	public NavSettingsConfig generateMissing(int width, int height) {
		setParamIfMissing("res_dir", "res/" + width + "x" + height + "/");
		setParamIfMissing("screen_width", ""+width);
		setParamIfMissing("screen_height", ""+height);
		return this;
	}
	 
	public NavSettingsConfig readConfigTemplate() throws IOException, FileNotFoundException, SystemConfig.StorageCardNotFound {
		readConfig(new FileInputStream(new File(SystemConfig.getExternalMedia(), "settings.head")));
		return this;
	}

	public NavSettingsConfig writeConfigApplication() throws IOException, SystemConfig.StorageCardNotFound {
		FileOutputStream output = new FileOutputStream(new File(SystemConfig.getExternalMedia(), "settings.dat"));
		try {
			writeConfig(output);
		} finally {
			output.close();
		}
		return this;
	}
	
}
