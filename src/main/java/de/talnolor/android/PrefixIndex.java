/*
 * Keeps IndexEntry objects in a list sorted by key, with one entry per key, and answers prefix
 * lookups by gathering the results of every entry whose key starts with the query. Both ArrayList
 * add overrides send items through insertSorted, so position arguments are ignored and order is
 * always kept. Each IndexEntry and each returned ResultList is bound to the same AppContext owner.
 */
package de.talnolor.android;

import de.talnolor.main.Location;

import java.util.ArrayList;

class PrefixIndex extends ArrayList
{
	final AppContext owner;
	
	@Override
	public void add(int location, Object object) {
		insertAt(location, (IndexEntry)object);
	}

	@Override
	public boolean add(Object object) {
		return insertSorted((IndexEntry)object);
	}

	PrefixIndex(AppContext owner) {
		super();
		this.owner = owner;
	}
	
	public void addEntry (String name, Location addr, int parent)
	{
		// Null or blank names are dropped rather than indexed.
		if (name == null || name.trim().length() == 0) {
			return;
		}
		insertSorted(new IndexEntry(owner, name, addr, parent));
	}
	
	public ResultList findByPrefix (String name)
	{
		ResultList result = new ResultList(owner);
		// An empty prefix after trimming returns an empty result instead of matching every entry.
		name = name.trim();
		int namelen = name.length();
		if (namelen != 0)
		{
			String filter;
			String key;
			for (int i = 0; i < size(); i++)
			{
				IndexEntry ie = (IndexEntry)get(i);
				key = ie.key;
				if (key.startsWith(name))
				{
					result.addAll(ie.results);
				}

				// entries are sorted by key, so stop once the keys are past the prefix
				filter = key.substring(0, Math.min(key.length(), namelen));
				// For example, with the prefix "Ber" and the key "Bie", the filter is "Bie", and
				// "Ber" sorts before it, so the scan stops.
				if (name.compareTo(filter) < 0)
				{
					break;
				}
			}
		}
		return result;
	}
	
	// the position is ignored, entries are always kept sorted by key
	public void insertAt (int index, IndexEntry ie) {
		insertSorted(ie);
	}
	
	public boolean insertSorted (IndexEntry ie)
	{
		IndexEntry ie0;
		int i;
		String key;
		String key0;
		key = ie.key;
		for (i = 0; i< size(); i++) {
			ie0 = (IndexEntry)get(i);
			key0 = ie0.key;
			
			// A duplicate key merges its results into the existing entry, and the new IndexEntry
			// object is discarded.
			if (key0.equals(key)) {
				 ie0.results.addAll(ie.results);
				 return true;
			}
			
			// The entry goes before the first larger key, or at the end when no key is larger, so
			// the list stays in ascending compareTo order.
			if (key.compareTo(key0) < 0) {
				super.add (i, ie);
				return true;
			}
		}
		
		super.add (ie);
		return true;
	}
}
