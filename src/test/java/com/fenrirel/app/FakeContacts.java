/*
 * Serves an in-memory contacts table to code that queries the contacts provider under Robolectric.
 * Tests fill ROWS directly, or through insert. A raw-contact insert appends an empty name/number
 * pair, and each later data insert fills the name or the number of the pair chosen by its raw
 * contact id. query turns every complete pair into one cursor row. delete and update change
 * nothing and report zero rows.
 */
package com.fenrirel.app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.ArrayList;
import java.util.List;

/** The phone's contacts for the tests (Robolectric has none): names with one number each. */
public class FakeContacts extends ContentProvider {
    /**
     * Each entry is {display name, number}. The list is static, so every provider instance and
     * every test shares it, and it keeps its rows between tests unless onCreate clears them.
     */
    static final List<String[]> ROWS = new ArrayList<>();

    @Override
    public boolean onCreate() {
        ROWS.clear();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // With no projection, the cursor offers id, name and number columns.
        if (projection == null) projection = new String[]{Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER};
        MatrixCursor c = new MatrixCursor(projection);
        for (int i = 0; i < ROWS.size(); i++) {
            String[] r = ROWS.get(i);
            // Pairs still missing a name or a number are left out, as happens between a
            // raw-contact insert and its data inserts.
            if (r[0] == null || r[1] == null) continue;
            Object[] row = new Object[projection.length];
            for (int k = 0; k < projection.length; k++) {
                String col = projection[k];
                // Columns are matched by name. The number column gives the number, and either
                // display-name column gives the name. The has-phone-number column gives "1", and
                // any other column, such as an id, gives the 1-based position, so the third pair
                // gets id "3".
                row[k] = col.equals(Phone.NUMBER) ? r[1] : col.equals(Phone.DISPLAY_NAME)
                        || col.equals(ContactsContract.Contacts.DISPLAY_NAME) ? r[0]
                        : col.equals(Phone.HAS_PHONE_NUMBER) ? "1" : String.valueOf(i + 1);
            }
            c.addRow(row);
        }
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uri.equals(ContactsContract.RawContacts.CONTENT_URI)) {
            ROWS.add(new String[2]);
            // The returned id is the new pair's 1-based position, which later data inserts pass
            // back as RAW_CONTACT_ID.
            return ContentUris.withAppendedId(uri, ROWS.size());
        }
        // Subtracting one turns the raw contact id into the list index, so id 1 fills ROWS[0]; an
        // id with no pair throws.
        String[] r = ROWS.get(values.getAsInteger(ContactsContract.Data.RAW_CONTACT_ID) - 1);
        if (Phone.CONTENT_ITEM_TYPE.equals(values.getAsString(ContactsContract.Data.MIMETYPE)))
            r[1] = values.getAsString(Phone.NUMBER);
        else if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString(ContactsContract.Data.MIMETYPE)))
            r[0] = values.getAsString(StructuredName.DISPLAY_NAME);
        return ContentUris.withAppendedId(uri, ROWS.size());
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
