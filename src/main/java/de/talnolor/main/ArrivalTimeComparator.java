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

    /**
     * Orders by the time of the last section, in minutes. Throws for a connection with no
     * sections.
     */
    public int compareArrival(Connection con1, Connection con2) {
        TimeOfDay timeArr1 = TimeOfDay.combine(con1.getDate(), con1.getSectionTime(con1.getSectionCount() - 1));
        TimeOfDay timeArr2 = TimeOfDay.combine(con2.getDate(), con2.getSectionTime(con2.getSectionCount() - 1));

        return timeArr1.getTotalMinutes() - timeArr2.getTotalMinutes();
    }
}
