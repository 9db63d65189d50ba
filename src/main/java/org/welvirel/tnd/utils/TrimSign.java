/*
 * Strips diacritics from text by mapping each accented Latin letter to its plain base letter,
 * keeping its case, through a table filled once in the private constructor. The one eager instance
 * comes from getIntances. Table keys take two forms, either the character itself or its code point
 * as uppercase hexadecimal without leading zeros, and unicodeTrimSign tries both forms for each
 * character. Characters found in neither form pass through unchanged.
 */
package org.welvirel.tnd.utils;

import com.elnotra.core.basic.ICompare;
import com.elnotra.core.basic.Ref;
import com.elnotra.core.ds.TBTreeX;

public class TrimSign {
	private TBTreeX<String, String> mUnicodeSign;
	/**
	 * A holder reused across calls; on a hit getAtKey leaves the mapped letter in it, and
	 * unicodeTrimSign reads it right after each lookup.
	 */
	Ref<String> refChar = new Ref<String>();

	private static final TrimSign instance = new TrimSign();

	/**
	 * Returns the instance created when the class loads, whose table is already filled.
	 */
	public static final synchronized TrimSign getIntances() {
		return instance;
	}

	private TrimSign() {
		// Keys are ordered by String.compareTo, which compares UTF-16 code units, and this applies
		// to both key forms.
		mUnicodeSign = new TBTreeX<String, String>(new ICompare<String>() {

			@Override
			public int compare(String val1, String val2) {
				return val1.compareTo(val2);
			}
		});
		
		// Hex keys must be uppercase with no leading zeros to match what unicodeTrimSign builds
		// with Integer.toHexString; a lowercase or zero-padded key would never be found.
		mUnicodeSign.insert("E1", "a");
		mUnicodeSign.insert("à", "a");
		mUnicodeSign.insert("1EA3", "a");
		mUnicodeSign.insert("ã", "a");
		mUnicodeSign.insert("1EA1", "a");
		mUnicodeSign.insert("â", "a");
		mUnicodeSign.insert("103", "a");
		mUnicodeSign.insert("1EAF", "a");
		mUnicodeSign.insert("1EB1", "a");
		mUnicodeSign.insert("1EB3", "a");
		mUnicodeSign.insert("1EB5", "a");
		mUnicodeSign.insert("1EB7", "a");
		mUnicodeSign.insert("1EA5", "a");
		mUnicodeSign.insert("1EA7", "a");
		mUnicodeSign.insert("1EA9", "a");
		mUnicodeSign.insert("1EAB", "a");
		mUnicodeSign.insert("1EAD", "a");
		mUnicodeSign.insert("é", "e");
		mUnicodeSign.insert("è", "e");
		mUnicodeSign.insert("1EBB", "e");
		mUnicodeSign.insert("1EBD", "e");
		mUnicodeSign.insert("1EB9", "e");
		mUnicodeSign.insert("ê", "e");
		mUnicodeSign.insert("1EBF", "e");
		mUnicodeSign.insert("1EC1", "e");
		mUnicodeSign.insert("1EC3", "e");
		mUnicodeSign.insert("1EC5", "e");
		mUnicodeSign.insert("1EC7", "e");
		mUnicodeSign.insert("ó", "o");
		mUnicodeSign.insert("ò", "o");
		mUnicodeSign.insert("1ECF", "o");
		mUnicodeSign.insert("õ", "o");
		mUnicodeSign.insert("1ECD", "o");
		mUnicodeSign.insert("ô", "o");
		mUnicodeSign.insert("1ED1", "o");
		mUnicodeSign.insert("1ED3", "o");
		mUnicodeSign.insert("1ED5", "o");
		mUnicodeSign.insert("1ED7", "o");
		mUnicodeSign.insert("1ED9", "o");
		mUnicodeSign.insert("1EDB", "o");
		mUnicodeSign.insert("1EDD", "o");
		mUnicodeSign.insert("1EDF", "o");
		mUnicodeSign.insert("1EE1", "o");
		mUnicodeSign.insert("1EE3", "o");
		mUnicodeSign.insert("ú", "u");
		mUnicodeSign.insert("ù", "u");
		mUnicodeSign.insert("1EE7", "u");
		mUnicodeSign.insert("169", "u");
		mUnicodeSign.insert("1EE5", "u");
		mUnicodeSign.insert("1EE9", "u");
		mUnicodeSign.insert("1EEB", "u");
		mUnicodeSign.insert("1EED", "u");
		mUnicodeSign.insert("1EEF", "u");
		mUnicodeSign.insert("1EF1", "u");
		mUnicodeSign.insert("ý", "y");
		mUnicodeSign.insert("1EF3", "y");
		mUnicodeSign.insert("1EF7", "y");
		mUnicodeSign.insert("1EF9", "y");
		mUnicodeSign.insert("Á", "A");
		mUnicodeSign.insert("À", "A");
		mUnicodeSign.insert("1EA2", "A");
		mUnicodeSign.insert("Ã", "A");
		mUnicodeSign.insert("1EA0", "A");
		mUnicodeSign.insert("Â", "A");
		mUnicodeSign.insert("102", "A");
		mUnicodeSign.insert("1EAE", "A");
		mUnicodeSign.insert("1EB0", "A");
		mUnicodeSign.insert("1EB2", "A");
		mUnicodeSign.insert("1EB4", "A");
		mUnicodeSign.insert("1EB6", "A");
		mUnicodeSign.insert("1EA4", "A");
		mUnicodeSign.insert("1EA6", "A");
		mUnicodeSign.insert("1EA8", "A");
		mUnicodeSign.insert("1EAA", "A");
		mUnicodeSign.insert("1EAC", "A");
		mUnicodeSign.insert("É", "E");
		mUnicodeSign.insert("È", "E");
		mUnicodeSign.insert("1EBA", "E");
		mUnicodeSign.insert("1EBC", "E");
		mUnicodeSign.insert("1EB8", "E");
		mUnicodeSign.insert("Ê", "E");
		mUnicodeSign.insert("1EBE", "E");
		mUnicodeSign.insert("1EC0", "E");
		mUnicodeSign.insert("1EC2", "E");
		mUnicodeSign.insert("1EC4", "E");
		mUnicodeSign.insert("1EC6", "E");
		mUnicodeSign.insert("Ó", "O");
		mUnicodeSign.insert("Ò", "O");
		mUnicodeSign.insert("1ECE", "O");
		mUnicodeSign.insert("Õ", "O");
		mUnicodeSign.insert("1ECC", "O");
		mUnicodeSign.insert("Ô", "O");
		mUnicodeSign.insert("1ED0", "O");
		mUnicodeSign.insert("1ED2", "O");
		mUnicodeSign.insert("1ED4", "O");
		mUnicodeSign.insert("1ED6", "O");
		mUnicodeSign.insert("1ED8", "O");
		mUnicodeSign.insert("1EDA", "O");
		mUnicodeSign.insert("1EDC", "O");
		mUnicodeSign.insert("1EDE", "O");
		mUnicodeSign.insert("1EE0", "O");
		mUnicodeSign.insert("1EE2", "O");
		mUnicodeSign.insert("Ú", "U");
		mUnicodeSign.insert("Ù", "U");
		mUnicodeSign.insert("1EE6", "U");
		mUnicodeSign.insert("168", "U");
		mUnicodeSign.insert("1EE4", "U");
		mUnicodeSign.insert("1EE8", "U");
		mUnicodeSign.insert("1EEA", "U");
		mUnicodeSign.insert("1EEC", "U");
		mUnicodeSign.insert("1EEE", "U");
		mUnicodeSign.insert("1EF0", "U");
		mUnicodeSign.insert("Ý", "Y");
		mUnicodeSign.insert("1EF2", "Y");
		mUnicodeSign.insert("1EF6", "Y");
		mUnicodeSign.insert("1EF8", "Y");
		mUnicodeSign.insert("1EF4", "Y");
		mUnicodeSign.insert("111", "d");
		mUnicodeSign.insert("í", "i");
		mUnicodeSign.insert("ì", "i");
		mUnicodeSign.insert("1EC9", "i");
		mUnicodeSign.insert("129", "i");
		mUnicodeSign.insert("1ECB", "i");
		mUnicodeSign.insert("1A1", "o");
		mUnicodeSign.insert("1B0", "u");
		mUnicodeSign.insert("1EF5", "y");
		mUnicodeSign.insert("110", "D");
		mUnicodeSign.insert("Í", "I");
		mUnicodeSign.insert("Ì", "I");
		mUnicodeSign.insert("1EC8", "I");
		mUnicodeSign.insert("128", "I");
		mUnicodeSign.insert("1ECA", "I");
		mUnicodeSign.insert("1A0", "O");
		mUnicodeSign.insert("1AF", "U");
	}
	
	/**
	 * Works one char at a time, so each half of a surrogate pair is looked up on its own. Every
	 * table value is a single letter, so the output has the same length as the input.
	 */
	public String unicodeTrimSign(String str) {
		String out = "";
		final int length = str.length();
		for (int i = 0; i < length; i++) {
			char c = str.charAt(i);
			String cUni = String.valueOf(c);
			// toHexString gives lowercase digits with no padding, which is why upper-casing is
			// needed; 'b' becomes "62", is found in neither form, and is copied as is.
			String cUniHex = Integer.toHexString(c).toUpperCase();
			// The hex form is tried before the literal character. Hex strings contain only 0-9 and
			// A-F, so they cannot match the accented literal keys.
			if (mUnicodeSign.getAtKey(cUniHex, refChar)) {
				out += refChar.get();
				continue;
			} else if (mUnicodeSign.getAtKey(cUni, refChar)) {
				out += refChar.get();
				continue;
			}
			// Characters missing from both key forms, such as plain ASCII, are appended unchanged.
			out += String.valueOf(c);
		}
		return out;
	}
}
