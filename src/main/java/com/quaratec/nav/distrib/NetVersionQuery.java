/*
 * Fetches the remote list of component versions for an application version and parses it into
 * entries keyed by name. The constructor only prepares the request, so requestRemoteComponents
 * must run before query or getComponents because the map is null until then.
 */
package com.quaratec.nav.distrib;

import android.util.Pair;

import com.quaratec.nav.utils.ShNetQuery;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class NetVersionQuery {		
	public static class ComponentEntry extends Component {
		long size;
		String url;
		
		protected ComponentEntry(String name, String version) {			
			super(name, version);
			// The values -1 and null mark an entry built without a size and url.
			size = -1;
			url = null;
		}

		protected ComponentEntry(String name, String version, long size, String url) {
			super(name, version);
			this.size = size;
			this.url = url;
		}
	}
	
	private ShNetQuery m_query;	
	private Map<String, ComponentEntry> m_component;
	
	public ComponentEntry query(String component) {
		return m_component.get(component);
	}
	
	public Set<String> getComponents() {
		return m_component.keySet();
	}
	
	public boolean isMissing() {
		return ((m_component == null) || m_component.isEmpty());
	}
	
	public NetVersionQuery(String request, String version) throws UnsupportedEncodingException {
		// The double-brace initializer adds a single "version" parameter to the request.
		m_query = new ShNetQuery(request, new ArrayList<Pair<String, String>>() {
			{	
				add(new Pair<String,String>("version", version));
    	}}, "text/plain");				
		m_component = null;
	}
	
	public void requestRemoteComponents() throws IOException {	
		parseProtocol(m_query.request());
	}
	
	private void parseProtocol(InputStream is) throws IOException {
		m_component = new HashMap<String, ComponentEntry>();
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		try {
			String line = br.readLine();
			while (line != null) {
				// A usable line reads name=version;size;url, so "maps= 12;4096;x" gives name
				// "maps", version "12", size 4096 and url "x". Lines without "=" or without
				// exactly three parts are skipped, and a later line with the same name replaces an
				// earlier one.
				String[] tmp = line.split("=", 2);
				if (tmp.length == 2) {
					String[] data = tmp[1].trim().split(";");
					if (data.length == 3) {
						// Only the whole value is trimmed, so spaces around ";" stay in the parts,
						// and a spaced size makes Long.parseLong throw NumberFormatException,
						// which ends the parse.
						ComponentEntry c = new ComponentEntry(tmp[0].trim(), data[0], Long.parseLong(data[1]), data[2]);
						m_component.put(c.name, c);
					}
				}
				line = br.readLine();
			}
		} finally {
			br.close();
		}
	}
}
