/*
 * Pairs an index key with a ResultList that starts with a single page, or a single location with
 * its parent value, for use as one entry of PrefixIndex.
 */
package de.talnolor.android;

import de.talnolor.framework.TalnolorFragment;
import de.talnolor.main.Location;

class IndexEntry
{
	final AppContext owner;
	String key;
	/**
	 * Entries that share a key are merged into this list by PrefixIndex.insertSorted.
	 */
	ResultList results;
	
	public IndexEntry(AppContext owner, String key, TalnolorFragment addr)
	{
		this.owner = owner;
		this.key = key;
		ResultList rl = new ResultList(owner);
		rl.addPage(addr);
		results = rl;
	}
	
	public IndexEntry(AppContext owner, String key, Location addr, int parent)
	{
		this.owner = owner;
		this.key = key;
		ResultList rl = new ResultList(owner);
		rl.addLocation(addr, parent);
		results = rl;
	}
}
