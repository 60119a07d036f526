package de.quavario.analysis;

import java.util.Comparator;

/**
 * Orders attribute values so that integer strings sort numerically ("2" before "10") and come
 * before all other values, which sort as plain text. Ties between equal numbers written
 * differently ("01" and "1") fall back to text order, so the order stays consistent with equals.
 */
public enum IntStringComparator implements Comparator<String> {
	INSTANCE;

	@Override
	public int compare(String a, String b) {
		Long na = parse(a);
		Long nb = parse(b);
		if (na != null && nb != null) {
			int c = Long.compare(na, nb);
			return c != 0 ? c : a.compareTo(b);
		}
		if (na != null) return -1;
		if (nb != null) return 1;
		return a.compareTo(b);
	}

	private static Long parse(String s) {
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
