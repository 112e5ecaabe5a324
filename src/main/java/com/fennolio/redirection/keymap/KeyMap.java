/*
 * Translates Java virtual-key codes into integers read from locale-specific keymap property files,
 * keeping four separate lookup tables for the standard, keypad, left and right key groups. The
 * constructor first fills a table from VK constant names to their int codes. It then picks a
 * locale, either from a system property or the JVM default, loads the bundled default keymap plus
 * any file for that locale, and parses each entry into one of the four tables. After construction
 * the name table is released, and the instance only answers lookups through the four getters, each
 * returning null when a key has no entry.
 */
package com.fennolio.redirection.keymap;

import com.fennolio.redirection.DebugOut;

import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

/**
 * Holds only tables built once in the constructor; the getters read them and never modify them.
 */
public class KeyMap {

	/**
	 * Each submap maps a VK int code to the integer given for it in the keymap file; a later
	 * property for the same key and submap overwrites an earlier one, in whatever order the
	 * Properties enumeration yields them.
	 */
	protected HashMap<Integer, Integer> standardMap = new HashMap<Integer, Integer>();
	protected HashMap<Integer, Integer> keypadMap = new HashMap<Integer, Integer>();
	protected HashMap<Integer, Integer> leftMap = new HashMap<Integer, Integer>();
	protected HashMap<Integer, Integer> rightMap = new HashMap<Integer, Integer>();

	/**
	 * Translates the VK name after the dot in a property name into its int code; it is filled and
	 * used only during construction.
	 */
	protected HashMap<String, Integer> VKparserMap = new HashMap<String, Integer>();

	/**
	 * getResourceAsStream resolves these relative names against this class's package, so the
	 * default file is default.properties beside KeyMap.
	 */
	static String KEYMAP_FILE_SUFFIX = ".properties";
	static String DEFAULT_KEYMAP = "default";

	/**
	 * Property names start with one of these prefixes, matched case-insensitively, so
	 * "Standard.VK_A" and "standard.VK_A" land in the same table.
	 */
	static String SUBMAP_STANDARD = "standard";
	static String SUBMAP_KEYPAD = "keypad";
	static String SUBMAP_LEFT = "left";
	static String SUBMAP_RIGHT = "right";

	public KeyMap() {
		loadVKParserMap();

		// For testing, the keymap locale can be overridden by a system property
		String keymapLocaleString;
		// The value is "language_COUNTRY", e.g. -Dredirlib.keymap=fr_FR, or a language alone, which
		// gets an empty country.
		keymapLocaleString = System.getProperty("redirlib.keymap");
		if (keymapLocaleString != null) {
			// A value such as "fr_FR" splits into language "fr" and country "FR"; only the first
			// two pieces are used, so anything after a second underscore is ignored.
			String[] keymapLocaleSplit = keymapLocaleString.split("_");
			Locale keymapLocale = new Locale(keymapLocaleSplit[0],
					keymapLocaleSplit.length > 1 ? keymapLocaleSplit[1] : "");
			DebugOut.logDebug("hid", "For testing keymap locale is " + keymapLocale.getLanguage()
					+ keymapLocale.getCountry());
			// Locale.toString joins language and country with an underscore, so fr_FR looks for
			// fr_FR.properties, while a language alone such as "de" looks for de.properties.
			loadKeymapIntoHash(keymapLocale.toString());
		} else {
			DebugOut.logDebug("hid", "Using client default locale");
			// The same naming applies here: a default locale of en_US leads to en_US.properties,
			// and if no such file is bundled the default keymap alone is used.
			loadKeymapIntoHash(Locale.getDefault().toString());
		}
		// The VKParser HashMap is not needed once the keymap hash is built, so it is dropped

		VKparserMap = null;
	}

	/**
	 * Only names in this table can appear after the dot in a keymap file; any other name is logged
	 * and skipped during parsing.
	 */
	private void loadVKParserMap() {
		VKparserMap.put("VK_0", 48);
		VKparserMap.put("VK_1", 49);
		VKparserMap.put("VK_2", 50);
		VKparserMap.put("VK_3", 51);
		VKparserMap.put("VK_4", 52);
		VKparserMap.put("VK_5", 53);
		VKparserMap.put("VK_6", 54);
		VKparserMap.put("VK_7", 55);
		VKparserMap.put("VK_8", 56);
		VKparserMap.put("VK_9", 57);
		VKparserMap.put("VK_A", 65);
		VKparserMap.put("VK_ACCEPT", 30);
		VKparserMap.put("VK_ADD", 107);
		VKparserMap.put("VK_AGAIN", 65481);
		VKparserMap.put("VK_ALL_CANDIDATES", 256);
		VKparserMap.put("VK_ALPHANUMERIC", 240);
		VKparserMap.put("VK_ALT", 18);
		VKparserMap.put("VK_ALT_GRAPH", 65406);
		VKparserMap.put("VK_AMPERSAND", 150);
		VKparserMap.put("VK_ASTERISK", 151);
		VKparserMap.put("VK_AT", 512);
		VKparserMap.put("VK_B", 66);
		VKparserMap.put("VK_BACK_QUOTE", 192);
		VKparserMap.put("VK_BACK_SLASH", 92);
		VKparserMap.put("VK_BACK_SPACE", 8);
		VKparserMap.put("VK_BEGIN", 65368);
		VKparserMap.put("VK_BRACELEFT", 161);
		VKparserMap.put("VK_BRACERIGHT", 162);
		VKparserMap.put("VK_C", 67);
		VKparserMap.put("VK_CANCEL", 3);
		VKparserMap.put("VK_CAPS_LOCK", 20);
		VKparserMap.put("VK_CIRCUMFLEX", 514);
		VKparserMap.put("VK_CLEAR", 12);
		VKparserMap.put("VK_CLOSE_BRACKET", 93);
		VKparserMap.put("VK_CODE_INPUT", 258);
		VKparserMap.put("VK_COLON", 513);
		VKparserMap.put("VK_COMMA", 44);
		VKparserMap.put("VK_COMPOSE", 65312);
		VKparserMap.put("VK_CONTEXT_MENU", 525);
		VKparserMap.put("VK_CONTROL", 17);
		VKparserMap.put("VK_CONVERT", 28);
		VKparserMap.put("VK_COPY", 65485);
		VKparserMap.put("VK_CUT", 65489);
		VKparserMap.put("VK_D", 68);
		VKparserMap.put("VK_DEAD_ABOVEDOT", 134);
		VKparserMap.put("VK_DEAD_ABOVERING", 136);
		VKparserMap.put("VK_DEAD_ACUTE", 129);
		VKparserMap.put("VK_DEAD_BREVE", 133);
		VKparserMap.put("VK_DEAD_CARON", 138);
		VKparserMap.put("VK_DEAD_CEDILLA", 139);
		VKparserMap.put("VK_DEAD_CIRCUMFLEX", 130);
		VKparserMap.put("VK_DEAD_DIAERESIS", 135);
		VKparserMap.put("VK_DEAD_DOUBLEACUTE", 137);
		VKparserMap.put("VK_DEAD_GRAVE", 128);
		VKparserMap.put("VK_DEAD_IOTA", 141);
		VKparserMap.put("VK_DEAD_MACRON", 132);
		VKparserMap.put("VK_DEAD_OGONEK", 140);
		VKparserMap.put("VK_DEAD_SEMIVOICED_SOUND", 143);
		VKparserMap.put("VK_DEAD_TILDE", 131);
		VKparserMap.put("VK_DEAD_VOICED_SOUND", 142);
		VKparserMap.put("VK_DECIMAL", 110);
		VKparserMap.put("VK_DELETE", 127);
		VKparserMap.put("VK_DIVIDE", 111);
		VKparserMap.put("VK_DOLLAR", 515);
		VKparserMap.put("VK_DOWN", 40);
		VKparserMap.put("VK_E", 69);
		VKparserMap.put("VK_END", 35);
		VKparserMap.put("VK_ENTER", 10);
		VKparserMap.put("VK_EQUALS", 61);
		VKparserMap.put("VK_ESCAPE", 27);
		VKparserMap.put("VK_EURO_SIGN", 516);
		VKparserMap.put("VK_EXCLAMATION_MARK", 517);
		VKparserMap.put("VK_F", 70);
		VKparserMap.put("VK_F1", 112);
		VKparserMap.put("VK_F10", 121);
		VKparserMap.put("VK_F11", 122);
		VKparserMap.put("VK_F12", 123);
		VKparserMap.put("VK_F13", 61440);
		VKparserMap.put("VK_F14", 61441);
		VKparserMap.put("VK_F15", 61442);
		VKparserMap.put("VK_F16", 61443);
		VKparserMap.put("VK_F17", 61444);
		VKparserMap.put("VK_F18", 61445);
		VKparserMap.put("VK_F19", 61446);
		VKparserMap.put("VK_F2", 113);
		VKparserMap.put("VK_F20", 61447);
		VKparserMap.put("VK_F21", 61448);
		VKparserMap.put("VK_F22", 61449);
		VKparserMap.put("VK_F23", 61450);
		VKparserMap.put("VK_F24", 61451);
		VKparserMap.put("VK_F3", 114);
		VKparserMap.put("VK_F4", 115);
		VKparserMap.put("VK_F5", 116);
		VKparserMap.put("VK_F6", 117);
		VKparserMap.put("VK_F7", 118);
		VKparserMap.put("VK_F8", 119);
		VKparserMap.put("VK_F9", 120);
		VKparserMap.put("VK_FINAL", 24);
		VKparserMap.put("VK_FIND", 65488);
		VKparserMap.put("VK_FULL_WIDTH", 243);
		VKparserMap.put("VK_G", 71);
		VKparserMap.put("VK_GREATER", 160);
		VKparserMap.put("VK_H", 72);
		VKparserMap.put("VK_HALF_WIDTH", 244);
		VKparserMap.put("VK_HELP", 156);
		VKparserMap.put("VK_HIRAGANA", 242);
		VKparserMap.put("VK_HOME", 36);
		VKparserMap.put("VK_I", 73);
		VKparserMap.put("VK_INPUT_METHOD_ON_OFF", 263);
		VKparserMap.put("VK_INSERT", 155);
		VKparserMap.put("VK_INVERTED_EXCLAMATION_MARK", 518);
		VKparserMap.put("VK_J", 74);
		VKparserMap.put("VK_JAPANESE_HIRAGANA", 260);
		VKparserMap.put("VK_JAPANESE_KATAKANA", 259);
		VKparserMap.put("VK_JAPANESE_ROMAN", 261);
		VKparserMap.put("VK_K", 75);
		VKparserMap.put("VK_KANA", 21);
		VKparserMap.put("VK_KANA_LOCK", 262);
		VKparserMap.put("VK_KANJI", 25);
		VKparserMap.put("VK_KATAKANA", 241);
		VKparserMap.put("VK_KP_DOWN", 225);
		VKparserMap.put("VK_KP_LEFT", 226);
		VKparserMap.put("VK_KP_RIGHT", 227);
		VKparserMap.put("VK_KP_UP", 224);
		VKparserMap.put("VK_L", 76);
		VKparserMap.put("VK_LEFT", 37);
		VKparserMap.put("VK_LEFT_PARENTHESIS", 519);
		VKparserMap.put("VK_LESS", 153);
		VKparserMap.put("VK_M", 77);
		VKparserMap.put("VK_META", 157);
		VKparserMap.put("VK_MINUS", 45);
		VKparserMap.put("VK_MODECHANGE", 31);
		VKparserMap.put("VK_MULTIPLY", 106);
		VKparserMap.put("VK_N", 78);
		VKparserMap.put("VK_NONCONVERT", 29);
		VKparserMap.put("VK_NUMBER_SIGN", 520);
		VKparserMap.put("VK_NUMPAD0", 96);
		VKparserMap.put("VK_NUMPAD1", 97);
		VKparserMap.put("VK_NUMPAD2", 98);
		VKparserMap.put("VK_NUMPAD3", 99);
		VKparserMap.put("VK_NUMPAD4", 100);
		VKparserMap.put("VK_NUMPAD5", 101);
		VKparserMap.put("VK_NUMPAD6", 102);
		VKparserMap.put("VK_NUMPAD7", 103);
		VKparserMap.put("VK_NUMPAD8", 104);
		VKparserMap.put("VK_NUMPAD9", 105);
		VKparserMap.put("VK_NUM_LOCK", 144);
		VKparserMap.put("VK_O", 79);
		VKparserMap.put("VK_OPEN_BRACKET", 91);
		VKparserMap.put("VK_P", 80);
		VKparserMap.put("VK_PAGE_DOWN", 34);
		VKparserMap.put("VK_PAGE_UP", 33);
		VKparserMap.put("VK_PASTE", 65487);
		VKparserMap.put("VK_PAUSE", 19);
		VKparserMap.put("VK_PERIOD", 46);
		VKparserMap.put("VK_PLUS", 521);
		VKparserMap.put("VK_PREVIOUS_CANDIDATE", 257);
		VKparserMap.put("VK_PRINTSCREEN", 154);
		VKparserMap.put("VK_PROPS", 65482);
		VKparserMap.put("VK_Q", 81);
		VKparserMap.put("VK_QUOTE", 222);
		VKparserMap.put("VK_QUOTEDBL", 152);
		VKparserMap.put("VK_R", 82);
		VKparserMap.put("VK_RIGHT", 39);
		VKparserMap.put("VK_RIGHT_PARENTHESIS", 522);
		VKparserMap.put("VK_ROMAN_CHARACTERS", 245);
		VKparserMap.put("VK_S", 83);
		VKparserMap.put("VK_SCROLL_LOCK", 145);
		VKparserMap.put("VK_SEMICOLON", 59);
		// Both spellings are given the same code, so a keymap file may use either one.
		VKparserMap.put("VK_SEPARATER", 108);
		VKparserMap.put("VK_SEPARATOR", 108);
		VKparserMap.put("VK_SHIFT", 16);
		VKparserMap.put("VK_SLASH", 47);
		VKparserMap.put("VK_SPACE", 32);
		VKparserMap.put("VK_STOP", 65480);
		VKparserMap.put("VK_SUBTRACT", 109);
		VKparserMap.put("VK_T", 84);
		VKparserMap.put("VK_TAB", 9);
		VKparserMap.put("VK_U", 85);
		VKparserMap.put("VK_UNDEFINED", 0);
		VKparserMap.put("VK_UNDERSCORE", 523);
		VKparserMap.put("VK_UNDO", 65483);
		VKparserMap.put("VK_UP", 38);
		VKparserMap.put("VK_V", 86);
		VKparserMap.put("VK_W", 87);
		VKparserMap.put("VK_WINDOWS", 524);
		VKparserMap.put("VK_X", 88);
		VKparserMap.put("VK_Y", 89);
		VKparserMap.put("VK_Z", 90);
	}

	/**
	 * Returns true once every property has been processed, or false when the default file is
	 * missing or reading throws IOException. The constructor ignores the result, so on failure the
	 * submaps can stay empty or partly filled, and lookups then return null. This must run before
	 * the constructor sets VKparserMap to null.
	 */
	private boolean loadKeymapIntoHash(String localeName) {
		DebugOut.logDebug("hid", "Client Locale is " + localeName);
		try {
			InputStream defaultKeymapStream = getClass().getResourceAsStream(
					DEFAULT_KEYMAP + KEYMAP_FILE_SUFFIX);

			if (defaultKeymapStream == null) {
				DebugOut.logCrit("hid", "Cannot load default keymap file");
				return false;
			}
			// load the default keymap file into properties
			Properties defaultProps = new Properties();
			defaultProps.load(defaultKeymapStream);
			defaultKeymapStream.close();

			// load the client's locale keymap file into properties
			InputStream keymapStream = getClass().getResourceAsStream(localeName + KEYMAP_FILE_SUFFIX);

			// If the internal resource for the keymap doesn't exist, fall back to using the
			// default keymap
			Properties localeProps;
			if (keymapStream == null) {
				DebugOut.logDebug("hid", "KeyMap: locale " + localeName + " does not exist; using default keymap");
				localeProps = defaultProps;
			} else {
				// Passing defaultProps as defaults makes locale entries override default ones of
				// the same name, while names found only in default.properties still resolve; a
				// locale file therefore needs to list just the keys that differ.
				localeProps = new Properties(defaultProps);
				localeProps.load(keymapStream);
				keymapStream.close();
			}

			// propertyNames also enumerates names held only in the defaults, so the loop sees the
			// merged set of default and locale entries.
			Enumeration<?> propEnum = localeProps.propertyNames();

			while (propEnum.hasMoreElements()) {
				String keyName = (String) propEnum.nextElement();
				// Names are expected in the form submap.VK_NAME; for "keypad.VK_NUMPAD5" the
				// pieces are "keypad" and "VK_NUMPAD5".
				String[] vkeycode = keyName.split("\\.");
				// The value is later parsed with Integer.valueOf, so it must be a decimal integer.
				String usbkeycode = localeProps.getProperty(keyName);
				Integer intKeycode = VKparserMap.get(vkeycode[1]);
				// Arrow keys are always added to the keypad map as well
				if (intKeycode != null && (intKeycode.intValue() == KeyEvent.VK_LEFT ||
						intKeycode.intValue() == KeyEvent.VK_UP ||
						intKeycode.intValue() == KeyEvent.VK_RIGHT ||
						intKeycode.intValue() == KeyEvent.VK_DOWN)) {
					// This runs before the submap branch, so an arrow key declared as
					// "standard.VK_LEFT" ends up in both the standard and keypad maps with the
					// same value. It also happens when the prefix is unrecognised.
					keypadMap.put(VKparserMap.get(vkeycode[1]), Integer.valueOf(usbkeycode));
				}

				// Unknown VK names are only logged, so a locale file may hold names this table
				// lacks without stopping the load.
				if (intKeycode == null) {
					DebugOut.logDebug("hid", "KeyMap: keycode " + vkeycode[1] + " in locale " + localeName
					+ " is not defined");
				} else if (usbkeycode == null) {
					DebugOut.logCrit("hid", "usbkeycode = null");
				} else if (SUBMAP_STANDARD.equalsIgnoreCase(vkeycode[0])) {
					standardMap.put(VKparserMap.get(vkeycode[1]), Integer.valueOf(usbkeycode));
				} else if (SUBMAP_KEYPAD.equalsIgnoreCase(vkeycode[0])) {
					keypadMap.put(VKparserMap.get(vkeycode[1]), Integer.valueOf(usbkeycode));
				} else if (SUBMAP_LEFT.equalsIgnoreCase(vkeycode[0])) {
					leftMap.put(VKparserMap.get(vkeycode[1]), Integer.valueOf(usbkeycode));
				} else if (SUBMAP_RIGHT.equalsIgnoreCase(vkeycode[0])) {
					rightMap.put(VKparserMap.get(vkeycode[1]), Integer.valueOf(usbkeycode));
				} else {
					// Entries with an unrecognised prefix are logged and left out of the four
					// maps, except that arrow keys were already copied into the keypad map above.
					DebugOut.logCrit("hid", "KeyMap: unknown submap name: " + vkeycode[0]
					+ " in locale " + localeName);
				}
			}
			return true;
		} catch (IOException e) {
			DebugOut.logDebug("hid", "KeyMap, IOEXception " + e);
			return false;
		}
	}

	// Lookup in the "standard" submap
	public Integer getStandardMap(Integer vkeycode) {
		// Returns null when the VK code has no entry in the standard map, including when loading
		// failed.
		return standardMap.get(vkeycode);
	}

	// Lookup in the "left" submap
	public Integer getLeftMap(Integer vkeycode) {
		// Filled only from properties whose prefix is "left"; returns null for any other key.
		return leftMap.get(vkeycode);
	}

	// Lookup in the "right" submap
	public Integer getRightMap(Integer vkeycode) {
		// Filled only from properties whose prefix is "right"; returns null for any other key.
		return rightMap.get(vkeycode);
	}

	// Lookup in the "keypad" submap, which also holds the arrow keys
	public Integer getKeypadMap(Integer vkeycode) {
		// An arrow key defined under several prefixes keeps whichever value was put last during
		// loading.
		return keypadMap.get(vkeycode);
	}
}
