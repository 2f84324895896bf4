/*
 * Orders vcards by display name ignoring case, with a vcard that is null or lacks a name or
 * display name sorting before all others and tying with its kind.
 */
package com.milavio.comparator;

import com.milavio.vcards.Vcard;

import java.util.Comparator;

public class VcardComparator implements Comparator<Vcard> {

	@Override
	public int compare(Vcard lhs, Vcard rhs) {
		boolean rhsMissing = rhs == null || rhs.name == null || rhs.name.displayName == null;

		// Entries without a display name sort first
		if (lhs == null || lhs.name == null || lhs.name.displayName == null)
			return rhsMissing ? 0 : -1;

		if (rhsMissing)
			return 1;

		// For example, "Bob" against "alice" gives a positive result, so "alice" sorts first.
		return lhs.name.displayName.compareToIgnoreCase(rhs.name.displayName);
	}

}
