/*
 * Checks that RedirSession.getBladelist turns XML text into BladeInfo entries, one per blade, with
 * the colour depth, host, user and password read from it; the second test holds it to partial
 * results on broken input.
 */
package com.fennolio.redirection;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;

/** The blade list read from XML. */
public class BladeListTest {

	@Test
	public void listsEveryBlade() {
		ArrayList<BladeInfo> blades = RedirSession.getBladelist("<blades>"
				+ "<blade><bpp>16</bpp><host>10.0.0.1</host><user>admin</user><pass>secret</pass></blade>\n"
				+ "<blade><bpp>8</bpp><host>blade2</host><user>root</user><pass>a&amp;b</pass></blade></blades>");
		assertEquals(2, blades.size());
		assertEquals(16, blades.get(0).getColorDepth());
		assertEquals("10.0.0.1", blades.get(0).getHostname());
		assertEquals("admin", blades.get(0).getUsername());
		// The entity &amp; in the XML comes back as a plain ampersand.
		assertEquals("a&b", blades.get(1).getPassword());
	}

	@Test
	public void malformedXmlGivesTheBladesReadSoFar() {
		// The text stops inside a second blade, and only the one complete blade before it is
		// counted; text that is not XML at all gives an empty list.
		assertEquals(1, RedirSession.getBladelist("<b><i>16</i><h>h</h><u>u</u><p>p</p><i>8</i><h>").size());
		assertEquals(0, RedirSession.getBladelist("not xml").size());
	}
}
