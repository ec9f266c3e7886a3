package de.talnolor.framework;

import java.util.ArrayList;
import java.util.List;

/**
 * The product groups of the network maps, read from the config keys PRODUCTGROUP_0, _1, ... up to
 * the first missing one. A value has the form "key:TITLE_MESSAGE_KEY:SUBTITLE_MESSAGE_KEY[:url]".
 */
public class ProductGroups {

	public static List<ProductGroup> getAll(TalnolorContext context) {
		List<ProductGroup> groups = new ArrayList<ProductGroup>();
		for (int n = 0; context.getMainContext().hasKey("PRODUCTGROUP_" + n); n++) {
			// Split into at most four parts, so a url containing ':' stays whole. Example:
			// "a:B:C:d:e" gives url "d:e".
			String[] parts = context.getMainContext().getValue("PRODUCTGROUP_" + n).split(":", 4);
			if (parts.length < 3) {
				// A value with fewer than three parts is skipped, but later keys are still read.
				continue;
			}
			groups.add(new ProductGroup(parts[0], MessageStrings.get(parts[1]), MessageStrings.get(parts[2]),
					parts.length > 3 ? parts[3] : ""));
		}
		return groups;
	}
}
