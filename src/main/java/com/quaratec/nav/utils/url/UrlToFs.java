/*
 * Maps a URI to a local file path by putting the last segment of the URI's path under a local
 * directory path.
 */
package com.quaratec.nav.utils.url;

import com.quaratec.nav.utils.StringUtils;

import java.io.File;
import java.net.URI;

public final class UrlToFs {

	private URI url;
	private String path;
	
	public UrlToFs(URI url, String localPath)
	{
		this.url = url;
		path = localPath;
	}
	
	public String getLocalFilePath()
	{
		// split drops trailing empty strings, so both "/maps/de.zip" and "/maps/de/" yield their
		// last non-empty segment, "de.zip" or "de".
		String[] parts = url.getPath().split("/");
		String filename = StringUtils.appendIfNotExist(path, '/') + parts[parts.length-1];
		
		return filename;
	}
	
	public String getLocalFilePathWithPart(String part)
	{
		return getLocalFilePath()+part;
	}
	
	public String getLocalDir()
	{
		return StringUtils.removeAtEndIfExist(path, '/');
	}
	
	public boolean createLocalPath()
	{
		File local = new File(path);
		
		// mkdirs returns false when the directory already exists, not only when creation fails.
		return local.mkdirs();
	}
}
