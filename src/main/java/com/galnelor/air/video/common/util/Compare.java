/*
 * Sorts file names in natural order, ignoring case. Each name is split into runs of digits and
 * runs of other characters, and the runs are compared pair by pair, with two digit runs compared
 * by value after left-padding with zeros.
 */
package com.galnelor.air.video.common.util;

import com.galnelor.common.util.Check;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Compare {
	/**
	 * Splits at each switch between digit and non-digit, so "ep10b" gives [ep, 10, b]; an empty
	 * string gives an empty list.
	 */
	private static List<String> split(String str) {
		List<String> res = new ArrayList<String>();
		StringBuilder current = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			if (i == 0) {
				current.append(str.charAt(i));
			} else {
				boolean cur = Character.isDigit(str.charAt(i));
				boolean prev = Character.isDigit(str.charAt(i - 1));
				if (cur != prev && current.length() > 0) {
					res.add(current.toString());
					current = new StringBuilder();
				}
				current.append(str.charAt(i));
			}
		}
		if (current.length() > 0) {
			res.add(current.toString());
			current = new StringBuilder();
		}
		return res;
	}

	private static boolean isNumber(String s) {
		if (s.length() == 0) {
			return false;
		}
		return Character.isDigit(s.charAt(0));
	}

	private static String padNumber(String s, int length) {
		while (s.length() < length) {
			s = "0" + s;
		}
		return s;
	}

	public static int compareFileName(String fn1, String fn2) {
		Check.argumentNotNull(fn1, "fn1");
		Check.argumentNotNull(fn2, "fn2");

		fn1 = fn1.toLowerCase();
		fn2 = fn2.toLowerCase();

		List<String> groups1 = split(fn1);
		List<String> groups2 = split(fn2);

		for (int i = 0; i < Math.min(groups1.size(), groups2.size()); i++) {
			String s1 = groups1.get(i);
			String s2 = groups2.get(i);

			// Equal-length padding makes string order follow numeric order: "2" and "10" become
			// "02" and "10", so "file2" sorts before "file10". Runs that differ only in leading
			// zeros, such as "01" and "1", compare as equal.
			if (isNumber(s1) && isNumber(s2)) {
				int len = Math.max(s1.length(), s2.length());
				s1 = padNumber(s1, len);
				s2 = padNumber(s2, len);
			}

			final int res = s1.compareTo(s2);
			if (res != 0) {
				return res;
			}
		}

		// When all shared runs are equal, the name with fewer runs sorts first.
		if (groups1.size() < groups2.size()) {
			return -1;
		} else if (groups1.size() > groups2.size()) {
			return 1;
		} else {
			return 0;
		}
	}

	public static Comparator<String> FILE_NAME_COMPARATOR = new Comparator<String>() {
		public int compare(String o1, String o2) {
			return compareFileName(o1, o2);
		}
	};
}
