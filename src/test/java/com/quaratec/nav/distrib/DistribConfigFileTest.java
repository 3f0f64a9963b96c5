/*
 * Tests the .version configuration that DistribConfigFile reads and writes for app version 201103.
 * The format is a first line with the file's version, followed by [name=version] sections, each
 * with its file paths.
 */
package com.quaratec.nav.distrib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class DistribConfigFileTest {
	static DistribConfigFile read(String text) throws Exception {
		DistribConfigFile config = new DistribConfigFile("201103");
		config.readConfig(new ByteArrayInputStream(text.getBytes()));
		return config;
	}

	@Test
	public void readsVersionSectionsAndFiles() throws Exception {
		// Blank lines are skipped, spaces inside the brackets are trimmed, and file paths collect
		// under the most recent section header.
		DistribConfigFile config = read("201103\n[maps=3]\nquaratec/a\n\n[ voice = -1 ]\nquaratec/b\nquaratec/c\n");
		assertTrue(config.isSameVersion());
		assertFalse(config.isIgnoring());
		assertFalse(config.isDirty());
		assertEquals("3", config.query("maps").version);
		assertEquals(Arrays.asList("quaratec/b", "quaratec/c"), config.query("voice").files);
		assertEquals("-1", config.query("voice").version);
		assertNull(config.query("none"));
	}

	@Test
	public void missingAndNegativeFileVersions() throws Exception {
		// Empty text counts as missing and a version of -1 means ignoring. Any version other than
		// 201103 is not the same version.
		assertTrue(read("").isMissing());
		assertFalse(read("").isSameVersion());
		assertTrue(read("-1\n").isIgnoring());
		assertFalse(read("201102\n").isSameVersion());
	}

	@Test
	public void duplicateSectionsAreFaulty() throws Exception {
		// Two sections with the same name mark the configuration dirty and the name faulty, and
		// writing it then throws ConfigException.
		DistribConfigFile config = read("1\n[maps=3]\na\n[maps=4]\nb\n");
		assertTrue(config.isDirty());
		assertEquals(Collections.singleton("maps"), config.getFaultyComponents());
		try {
			config.writeConfig(new ByteArrayOutputStream());
			fail("wrote non unique sections");
		} catch (DistribConfigFile.ConfigException expected) {
		}
		// Deleting the name returns the files of both sections in file order and clears the dirty
		// state.
		assertEquals(Arrays.asList("a", "b"), config.deleteComponent("maps"));
		assertFalse(config.isDirty());
		DistribConfigFile single = read("1\n[maps=3]\n");
		try {
			// Inserting a name that already exists throws without making the configuration dirty,
			// so it can still be written.
			single.insertComponent("maps", "4", Arrays.asList("b"));
			fail("inserted a duplicate");
		} catch (DistribConfigFile.ConfigException expected) {
		}
		assertFalse(single.isDirty());
		single.writeConfig(new ByteArrayOutputStream());
	}

	@Test
	public void writesAppVersionAndComponents() throws Exception {
		DistribConfigFile config = read("0\n");
		config.insertComponent("maps", "3", Arrays.asList("quaratec/a"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The false argument keeps the version read from the file ("0"), while the one-argument
		// form writes the app version. Each section ends with an empty line.
		config.writeConfig(out, false);
		assertEquals("0\n[maps=3]\nquaratec/a\n\n", out.toString());
		out.reset();
		config.writeConfig(out);
		assertEquals("201103\n[maps=3]\nquaratec/a\n\n", out.toString());
	}
}
