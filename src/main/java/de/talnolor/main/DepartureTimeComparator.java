/*
 * Orders connections by section 0's time, taken with the connection's date as total minutes, so
 * earlier departures sort first.
 */
package de.talnolor.main;

import java.util.Comparator;

class DepartureTimeComparator implements Comparator {
    final TripResultList tripResult;

    DepartureTimeComparator(TripResultList tripResultList) {
        tripResult = tripResultList;
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        return compareDeparture((Connection) obj1, (Connection) obj2);
    }

    public int compareDeparture(Connection con1, Connection con2) {
        TimeOfDay time1 = TimeOfDay.of(con1.getDate(), con1.getTime(0));
        TimeOfDay time2 = TimeOfDay.of(con2.getDate(), con2.getTime(0));

        // A negative result means con1 leaves first. For example, 480 minus 470 gives 10, so con2
        // sorts ahead.
        return time1.getTotalMinutes() - time2.getTotalMinutes();
    }
}
