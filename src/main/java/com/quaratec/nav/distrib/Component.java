/*
 * Holds a component's name and version; subclassed by config and network entries.
 */
package com.quaratec.nav.distrib;

public class Component {
	public String name;
	public String version;
	
	protected Component(String name, String version) {
		this.name = name;
		this.version = version;
	}
}
