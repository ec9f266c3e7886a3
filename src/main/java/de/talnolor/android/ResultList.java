/*
 * Holds the hits in insertion order in the Vector itself and keeps each location's parent number
 * in a separate table, which addAll carries over when merging another result list.
 */
package de.talnolor.android;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

import de.talnolor.framework.TalnolorFragment;
import de.talnolor.main.Location;

/**
 * Hits of the local search: pages and locations; each location remembers the page it belongs to.
 */
class ResultList extends Vector<Object>
{
    final AppContext owner;
    final Hashtable<Location, Integer> parents = new Hashtable<Location, Integer>();

    ResultList(AppContext owner)
    {
        this.owner = owner;
    }

    void addPage(TalnolorFragment page)
    {
        add(page);
    }

    void addLocation(Location loc, int parent)
    {
        add(loc);
        // A location added twice appears twice in the list but keeps only its latest parent.
        parents.put(loc, parent);
    }

    @Override
    public synchronized boolean addAll(Collection<?> c)
    {
        if (c instanceof ResultList)
            parents.putAll(((ResultList) c).parents);
        return super.addAll(c);
    }
}
