/*
 * Sorts lists in place with Collections.sort, which keeps equal elements in their existing order:
 * contacts by display name ignoring case, IM records by time in a direction chosen by a flag, and
 * IMs by ascending time. The comparators are raw types that cast their arguments, so a list
 * holding another element type fails with ClassCastException.
 */
package com.pelvino.tritonsdk;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MessageSorter {

    protected static void sortContacts(List<MOCA_CONTACT> list) {
        Collections.sort(list, new ContactNameComparator());
    }

    /**
     * The flag only chooses the sort direction.
     */
    protected static void sortImRecords(List<ContactModel.ImRecord> list, boolean is24Format) {
        Collections.sort(list, new ImRecordComparator(is24Format));
    }

    protected static void sortIms(List<MOCA_IM> list) {
        Collections.sort(list, new ImTimeComparator());
    }

    private static class ContactNameComparator implements Comparator {

        /**
         * A null display name on either side throws NullPointerException during the sort.
         */
        public int compareNames(MOCA_CONTACT f1, MOCA_CONTACT f2) {
            return f1.displayName.compareToIgnoreCase(f2.displayName);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareNames((MOCA_CONTACT) o1, (MOCA_CONTACT) o2);
        }
    }


    private static class ImRecordComparator implements Comparator {
        public final boolean is24Format;

        public ImRecordComparator(boolean is24Format) {
            this.is24Format = is24Format;
        }

        /**
         * When is24Format is true, newer times sort first; otherwise older times sort first.
         * Example: times 5 and 9 order as 9, 5 with the flag and as 5, 9 without it.
         */
        public int compareRecords(ContactModel.ImRecord f1, ContactModel.ImRecord f2) {
            int result = 0;
            if (f1.time == f2.time)
                result = 0;
            else if (is24Format) {
                if (f1.time < f2.time)
                    result = 1;
                else
                    result = -1;
            } else {
                if (f1.time < f2.time)
                    result = -1;
                else
                    result = 1;
            }
            return result;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareRecords((ContactModel.ImRecord) o1, (ContactModel.ImRecord) o2);
        }
    }

    private static class ImTimeComparator implements Comparator {

        /**
         * Orders by ascending time. Equal times compare as 0.
         */
        public int compareTimes(MOCA_IM f1, MOCA_IM f2) {
            int result = 0;
            if (f1.time < f2.time)
                result = -1;
            else if (f1.time > f2.time)
                result = 1;

            return result;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareTimes((MOCA_IM) o1, (MOCA_IM) o2);
        }
    }
}
