/*
 * Checks how NetVersionQuery parses a server answer made of "name = version;size;url" lines, by
 * calling its private parseProtocol through reflection on a fixed string.
 */
package com.quaratec.nav.distrib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetVersionQueryTest {
	static NetVersionQuery parse(String answer) throws Exception {
		NetVersionQuery query = new NetVersionQuery("http://distrib.example:15123/android", "0");
		Method parse = NetVersionQuery.class.getDeclaredMethod("parseProtocol", InputStream.class);
		parse.setAccessible(true);
		parse.invoke(query, new ByteArrayInputStream(answer.getBytes()));
		return query;
	}

	@Test
	public void keepsOnlyWellFormedLines() throws Exception {
		// Only a line with exactly three fields is kept. Lines with two fields, four fields or no
		// "=" are dropped, and spaces around the name are trimmed.
		NetVersionQuery query = parse("maps = 3;120;http://distrib.example:15123/files/maps-3.zip\n"
				+ "voice=2;5\nbroken line\nnav=1;2;u;v\n");
		assertEquals(Collections.singleton("maps"), query.getComponents());
		NetVersionQuery.ComponentEntry maps = query.query("maps");
		assertEquals("3", maps.version);
		assertEquals(120, maps.size);
		assertEquals("http://distrib.example:15123/files/maps-3.zip", maps.url);
		// An empty answer marks the query as missing.
		assertTrue(parse("").isMissing());
	}
}
