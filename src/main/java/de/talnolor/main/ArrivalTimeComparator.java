/*
 * Orders connections by when their last section arrives, taken with the connection's date as total
 * minutes, so earlier arrivals sort first.
 */
package de.talnolor.main;

import java.util.Comparator;

class ArrivalTimeComparator implements Comparator {
    final TripResultList tripResult;

    ArrivalTimeComparator(TripResultList tripResultList) {
        tripResult = tripResultList;
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        return compareArrival((Connection) obj1, (Connection) obj2);
    }

    public int compareArrival(Connection con1, Connection con2) {
        TimeOfDay timeArr1 = TimeOfDay.of(con1.getDate(), con1.getArrivalTime(con1.getSectionCount() - 1));
        TimeOfDay timeArr2 = TimeOfDay.of(con2.getDate(), con2.getArrivalTime(con2.getSectionCount() - 1));

        // A negative result means con1 arrives first. For example, totals of 600 and 615 give -15.
        return timeArr1.getTotalMinutes() - timeArr2.getTotalMinutes();
    }
}
