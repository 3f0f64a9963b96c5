/*
 * Reads and writes a plain-text distribution config made of a version line followed by bracketed
 * component sections, each listing file lines. readConfig fills a map from each component name to
 * every section read under that name, in order, and marks names seen more than once as faulty.
 * Callers can query, delete or insert sections. writeConfig then writes the map back out but
 * refuses while any name still has several sections, so duplicates must first be cleared with
 * deleteComponent. Version checks compare the file version read in with the application version
 * given to the constructor.
 */
package com.quaratec.nav.distrib;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DistribConfigFile {	
	public static class ConfigException extends Exception {
		private static final long serialVersionUID = -29604346886019620L;

		public ConfigException(String message) {
			super(message);
		}
	}
	
	public static class ComponentEntry extends Component {
		public List<String> files;
		
		public ComponentEntry(String name, String version) {
			super(name, version);
			files = new ArrayList<String>();
		}
		
		public ComponentEntry(String name, String version, List<String> files) {
			super(name, version);
			this.files = files;
		}
	}
	
	/**
	 * Matches a whole section header line: for "[ maps = -12 ]" group 1 is "maps" and group 2 is
	 * "-12", with at most one minus before the digits.
	 */
	private static final Pattern componentPattern = Pattern.compile("\\[\\s*(\\S+)\\s*=\\s*(-{0,1}\\d+)\\s*\\]");
	
	private String fileVersion = "0";
	private String appVersion;
	/**
	 * Each list keeps its sections in insertion order, and index 0 is what query(name) returns.
	 */
	private Map<String, List<ComponentEntry>> components;
	private Set<String> faultyComponents;
	//for simplicity we take faulty components to be only repetitive components
	
	public DistribConfigFile(String version) {
		// fileVersion stays null until readConfig finds a version line, which is what isMissing
		// reports.
		fileVersion = null;
		appVersion = version;
		components = new HashMap<String,List<ComponentEntry>>();
		faultyComponents = new HashSet<String>();
	}
	
	public String getFileVersion() {
		return fileVersion;
	}
	
	public String getAppVersion() {
		return appVersion;
	}
	
	public boolean isMissing() {
		return (fileVersion == null);
	}
	
	public boolean isSameVersion() {
		return ((fileVersion != null) && (fileVersion.equals(appVersion)));
	}
	
	public boolean isIgnoring() {
		boolean ignoring = false;
		// A numeric version below zero marks the file as ignored, while a non-numeric version
		// counts as not ignoring.
		try {
			if (fileVersion != null)
				ignoring = (Long.parseLong(fileVersion) < 0);
		}
		catch (NumberFormatException e) {}
		return ignoring;
	}
	
	private List<ComponentEntry> getComponentInstances(String name) {
		return components.get(name);
	}
	
	public Set<String> getComponents() {
		// Returns the map's live key view, so later inserts and deletes show through it.
		return components.keySet();
	}
	
	public Set<String> getFaultyComponents() {
		return faultyComponents;
	}
	
	public boolean isDirty() {
		return !faultyComponents.isEmpty();
	}
	
	private void insertComponentHelper(ComponentEntry cc) {
		// Null is skipped so that readConfig can call this before any section has been opened.
		if ((cc != null) && (!insertComponentAsUnique(cc))) 
			faultyComponents.add(cc.name);
	}
	
	public void readConfig(InputStream is) throws IOException {		
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		try {
			String line = br.readLine();
			ComponentEntry currComp = null;
			// Non-blank lines before the first header set fileVersion, and the last such line
			// wins; after a header, every non-blank trimmed line is a file of the current section.
			while (line != null) {
				Matcher m = componentPattern.matcher(line);
				if (m.matches()) {
					// A section is stored only once the next header or the end of the stream shows
					// that it is complete.
					insertComponentHelper(currComp);				
					currComp = new ComponentEntry(m.group(1), m.group(2));					
				}
				else {
					line = line.trim();	
					if ((currComp == null) && (!line.equals("")))
						fileVersion = line;
					else if (!line.equals("")) 
						currComp.files.add(line);
				}	
				line = br.readLine();
			}
			// Stores the final section, which no following header closes.
			insertComponentHelper(currComp);		
		}
		finally {
			br.close();
		}
	}
	
	public void writeConfig(OutputStream os) throws IOException, ConfigException {
		writeConfig(os, true); 
	}
			
	public void writeConfig(OutputStream os, boolean updateVer) throws IOException, ConfigException {
		// With updateVer the written version becomes appVersion, so isSameVersion holds
		// afterwards.
		if (updateVer)
			fileVersion = appVersion;
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os));
		try {
			bw.append(fileVersion);
			bw.newLine();
			// Sections come out in the map's iteration order, each as a header, its file lines and
			// a blank line.
			for (List<ComponentEntry> componentList : components.values()) {
				if (componentList.size() == 1) {
					ComponentEntry comp = componentList.get(0);
					bw.append("[" + comp.name + "=" + comp.version + "]");
					bw.newLine();
					for (String file : comp.files) {
						bw.append(file);
						bw.newLine();
					}
					bw.newLine();
				}
				else {
					// Raised at the first name with several sections, after the sections before it
					// have already been written.
					throw new ConfigException("Non unique sections: " + componentList.get(0).name);
				}
			}
		}
		finally {
			bw.close();
		}
	}
	
	public ComponentEntry query(String component) {
		return query(component, 0);
	}
	
	/**
	 * regressionLevel indexes the same-named sections in read order, and a level past the end
	 * gives null.
	 */
	private ComponentEntry query(String component, int regressionLevel) {
		List<ComponentEntry> list = getComponentInstances(component);
		if ((list == null) || (list.isEmpty()))
			return null;
		return (list.size() > regressionLevel) ? list.get(regressionLevel) : null;
	}	
	
	/**
	 * Removes one section and returns its files, or null if the name or level is absent. The name
	 * disappears once no section is left, and its faulty mark is cleared once exactly one remains;
	 * deleting level 1 of two "maps" sections makes that name writable again.
	 */
	public List<String> deleteComponent(String component, int regressionLevel) {
		List<ComponentEntry> list = getComponentInstances(component);
		if ((list != null) && (list.size() > regressionLevel)) {
			ComponentEntry compToRemove = list.get(regressionLevel);			
			list.remove(regressionLevel);
			if (list.isEmpty())
				components.remove(component);
			else if (list.size() == 1) 
				faultyComponents.remove(component);
			return compToRemove.files;
		}
		else return null;
	}
	
	/**
	 * Removes every section of the name and returns all their files joined in order, or null if
	 * the name is unknown.
	 */
	public List<String> deleteComponent(String component) {
		List<ComponentEntry> list = getComponentInstances(component);
		if ((list != null) && (!list.isEmpty())) {
			List<String> files = new ArrayList<String>();
			for (ComponentEntry cc : list)
				files.addAll(cc.files);
			components.remove(component);
			faultyComponents.remove(component);
			return files;
		}
		else return null;
	}
	
	/**
	 * Returns true only when the name is new; otherwise the section is appended after the existing
	 * ones and the name is marked faulty.
	 */
	private boolean insertComponentAsUnique(ComponentEntry component) {
		List<ComponentEntry> worklist = getComponentInstances(component.name);
		if (worklist != null) { //flag as faulty if there are multiple sections with the same name
			worklist.add(component);
			if (worklist.size() != 1) {
				faultyComponents.add(component.name);
			}
			return false;
		}
		else { //there was no such section before
			List<ComponentEntry> compList = new ArrayList<ComponentEntry>();
			compList.add(component);
			components.put(component.name, compList);
			return true;
		}
	}
	
	public void insertComponent(String name, String version, List<String> files) throws ConfigException {
		if (getComponentInstances(name) != null)
			throw new ConfigException("Duplicate component " + name);
		// The given files list is stored by reference, not copied.
		insertComponentAsUnique(new ComponentEntry(name, version, files));
	}

}
