package de.talnolor.android;

import de.talnolor.framework.TalnolorFragment;
import de.talnolor.main.Location;

/**
 * The app's local search over named pages and locations: a prefix index of their names.
 */
class AppContext
{
    final PrefixIndex index = new PrefixIndex(this);

    void addPage(String name, TalnolorFragment page)
    {
        // Pages are inserted in sorted order. Locations go in through addEntry with their parent.
        index.insertSorted(new IndexEntry(this, name, page));
    }

    void addLocation(String name, Location loc, int parent)
    {
        index.addEntry(name, loc, parent);
    }

    /**
     * Returns the hits whose names start with prefix.
     */
    ResultList find(String prefix)
    {
        return index.findByPrefix(prefix);
    }
}
