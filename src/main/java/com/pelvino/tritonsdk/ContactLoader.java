package com.pelvino.tritonsdk;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Worker thread that reads every contact with a phone number and hands ContactEntry lists to the
 * BatchListener in batches of 500. Any exception ends the run without a callback for the entries
 * not yet delivered.
 */
final class ContactLoader extends Thread {

    private static String TAG = "ax";

    private Context context;
    private BatchListener batchListener;
    private boolean fetchPhotos;

    /**
     * Static, so the projection found by the first loader is reused by every later one, even if a
     * later loader has different candidate columns.
     */
    private static String[] contactColumns =  null;
    private String[] contactColumnCandidates;

    private static String[] phoneColumns =  null;
    private String[] phoneColumnCandidates;

    protected static class ContactEntry {
        public String id;
        public String title;
        public String digits;
        public String number;
        public String alias;
        public String type;
        public String icon;
        public String extra;

        @Override
        public String toString() {
            return "";
        }

        /**
         * For example, "TYPE_WORK_MOBILE" becomes "WORK MOBILE". A contact with no name is titled
         * by its number.
         */
        private void normalizeFields() {
            if (TextUtils.isEmpty(title)) {
                title = digits; // assume the phone number if the name is empty or null
            }
            if (!TextUtils.isEmpty(type)) {
                type = type.replace("TYPE_", "");
                type = type.replace("_", " ");
            }
        }
    }

    protected interface BatchListener {
        public void onBatchLoaded(int batchIdx, int size, List<ContactEntry> entries);
    }

    /**
     * Returns the candidates the cursor really has, in the cursor's column order rather than the
     * candidates' order. Returns null for a null or column-less cursor, and a null projection
     * later asks for all columns. The cursor is left open.
     */
    private String[] filterColumns(String[] candidateColumns, Cursor cr) {

        if (cr == null || cr.getColumnCount() == 0) {
            return null;
        }

        List<String> existingColumns = new ArrayList<String>();

        for (int i = 0; i < cr.getColumnCount(); i++) {

            String cc = cr.getColumnName(i);

            for (String cs : candidateColumns) {
                if (cs.equals(cc)) {
                    existingColumns.add(cs);
                }
            }
        }

        String[] result =
                (String[]) existingColumns.toArray(new String[existingColumns.size()]);
        return result;
    }

    @Override
    public void run() {

        try {

            long t1 = System.currentTimeMillis();

            List<ContactEntry> contactEntries = new ArrayList<ContactEntry>();
            HashMap<String,String> aliasSet = new HashMap<String,String>();

            // Probe query: "LIMIT 1" is appended to the sort order so that only one row is fetched
            // to learn which columns the provider exposes.
            if (contactColumns == null) {
                Cursor cr =
                        context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                                null,
                                null,
                                null,
                                ContactsContract.Contacts._ID + " DESC LIMIT 1");
                contactColumns = filterColumns(contactColumnCandidates,cr);
            }
            Cursor cr =
                    context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                            contactColumns,
                            null,
                            null,
                            null);

            // The contact row count, not the number of entries. It is passed as size with every
            // batch.
            int contactCount = cr.getCount();
            if (contactCount > 0) {

                int itemCount = 0;
                int batchIdx = 0;
                while (cr.moveToNext()) {

                    String contactId =
                            cr.getString(
                                    cr.getColumnIndex(
                                            ContactsContract.Contacts._ID));

                    String displayName = cr.getString(
                            cr.getColumnIndex(
                                    ContactsContract.Contacts.DISPLAY_NAME));

                    int phoneNumberFlag = Integer.parseInt(
                            cr.getString(
                                    cr.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))
                    );

                    // Contacts whose flag is 0 get no phone query and produce no entry.
                    if (phoneNumberFlag > 0) {

                        // The phone projection is probed once, using the first contact that has a
                        // number.
                        if (phoneColumns == null) {
                            Cursor cr2 =
                                    context.getContentResolver().
                                            query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                                    null,
                                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                                    new String[]{contactId},
                                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " DESC LIMIT 1");
                            phoneColumns = filterColumns(phoneColumnCandidates,cr2);
                        }
                        Cursor phoneCursor =
                                context.getContentResolver().
                                        query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                                phoneColumns,
                                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                                new String[]{contactId},
                                                null);

                        // Looked up at most once per contact, for its first new number, and reused
                        // for its other numbers.
                        String photoUrl = null;

                        while (phoneCursor.moveToNext()) {

                            String phoneNumber = phoneCursor.getString(
                                    phoneCursor.getColumnIndex(
                                            ContactsContract.CommonDataKinds.Phone.NUMBER));

                            if (!ValueParser.isValidPassword(phoneNumber)) {
                                continue;
                            }

                            StringBuffer aliasText = new StringBuffer();

                            // Deduplicates by exact number text across all contacts, so a number
                            // shared by two contacts yields only the first entry. A number written
                            // differently counts as distinct.
                            if (!TextUtils.isEmpty(phoneNumber) && aliasSet.get(phoneNumber) == null) {

                                if (fetchPhotos && TextUtils.isEmpty(photoUrl)) {

                                    // Tries PHOTO_URI, then PHOTO_THUMBNAIL_URI, then PHOTO_ID.
                                    // The first column present in the projection wins, even when
                                    // its value is empty.
                                    int photoColIdx = cr.getColumnIndex(
                                            ContactsContract.Contacts.PHOTO_URI
                                    );

                                    if (photoColIdx == -1) {
                                        photoColIdx = cr.getColumnIndex(
                                                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
                                        );
                                    }

                                    if (photoColIdx == -1) {
                                        photoColIdx = cr.getColumnIndex(
                                                ContactsContract.Contacts.PHOTO_ID
                                        );
                                    }

                                    if (photoColIdx != -1) {
                                        photoUrl = cr.getString(photoColIdx);
                                    }

                                    // Falls back to the contact's lookup URI built from
                                    // LOOKUP_KEY. Failures here leave photoUrl empty and do not
                                    // stop the load.
                                    if (TextUtils.isEmpty(photoUrl)) {

                                        try {
                                            int lookupKeyIndex = cr.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
                                            if (lookupKeyIndex >= 0) {
                                                photoUrl = "" +
                                                        Uri.withAppendedPath(
                                                                ContactsContract.Contacts.CONTENT_LOOKUP_URI,
                                                                cr.getString(lookupKeyIndex));

                                            }
                                        } catch (Exception ee) {
                                            // ignore
                                        }
                                    }
                                }

                                ContactEntry entry = new ContactEntry();

                                entry.id = contactId;
                                entry.title = displayName;
                                entry.number = phoneNumber;
                                entry.digits = phoneNumber;
                                entry.alias = aliasText.toString();

                                // Only values containing "photo" or "image", case-insensitively,
                                // become the icon. Anything else leaves icon null.
                                if (fetchPhotos && photoUrl != null) {
                                    if (photoUrl.toLowerCase().contains("photo") || photoUrl.toLowerCase().contains("image")) {
                                        entry.icon = photoUrl;
                                    }
                                }

                                int typeX = phoneCursor.getInt(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                                // Only four phone types keep their name. All others become
                                // "TYPE_OTHER", shown as "OTHER" after normalizeFields.
                                switch (typeX) {
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                                        entry.type = "TYPE_MOBILE";
                                        break;

                                    case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                                        entry.type = "TYPE_HOME";
                                        break;

                                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                                        entry.type = "TYPE_WORK";
                                        break;

                                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                                        entry.type = "TYPE_WORK_MOBILE";
                                        break;

                                    default:
                                        entry.type = "TYPE_OTHER";
                                        break;
                                }

                                entry.normalizeFields();

                                contactEntries.add(entry);

                                // Recorded only after the entry is added, so later copies of this
                                // number are skipped.
                                aliasSet.put(phoneNumber, "1");
                                itemCount += 1;

                                // Release memory by pushing contacts if the batch size has reached a defined backlog
                                if (500 == itemCount) {

                                    int batchSize = contactEntries.size();

                                    // The batch goes out as a fresh list, so the listener keeps
                                    // its entries while contactEntries is cleared and refilled.
                                    List<ContactEntry> contacts = new ArrayList<ContactEntry>();
                                    contacts.addAll(contactEntries);
                                    contactEntries.clear();

                                    itemCount = 0;
                                    // Batch numbering starts at 1.
                                    batchIdx += 1;

                                    batchListener.onBatchLoaded(batchIdx, contactCount, contacts);
                                }
                            }
                        }

                        phoneCursor.close();
                    }
                }

                cr.close();
                aliasSet.clear();

                // Now release memory for any pending contacts
                long t2 = System.currentTimeMillis();

                int batchSize = contactEntries.size();

                // Sends the final partial batch. With exactly 1000 entries, for example, two full
                // batches go out and no empty third one. With no entries, the listener is never
                // called.
                if (itemCount != 0) {

                    List<ContactEntry> contacts = new ArrayList<ContactEntry>();
                    contacts.addAll(contactEntries);
                    contactEntries.clear();

                    batchIdx += 1;

                    batchListener.onBatchLoaded(batchIdx, contactCount, contacts);
                }
            }
        }
        catch (Exception e) {
        }
    }
}
