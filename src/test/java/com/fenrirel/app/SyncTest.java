/*
 * Logs an agent in, which runs the first sync. It checks that every listed server sync list landed
 * in its local table in the server's order, with the list's version stored alongside. It also
 * checks that sample prices and the schema version were saved and that the home screen shows its
 * tiles, balance and store name. A resync after the server's pricing-plan list is emptied must
 * then empty the local plan table.
 */
package com.fenrirel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SyncTest extends ServerTest {

    @Test
    public void loginSyncFillsTheDataBaseAndOpensHome() {
        MainActivity m = home("1001", "1234");

        // Each pair maps a server sync list to a query for its ids in the local table; lists that
        // share a table are told apart by a type or parent column.
        String[][] lists = {
                {"USERSTATUS", "SELECT ListItemNo FROM ListCode WHERE ListItemType='USERSTATUS'"},
                {"YEMENMOBILEPAYMENTSPRE", "SELECT ListItemNo FROM ListCode WHERE ListItemType='YMPAY2'"},
                {"SABAFONPAYMENTS", "SELECT ListItemNo FROM ListCode WHERE ListItemType='SFPAY'"},
                {"TRANSACTIONS", "SELECT TransId FROM Trans"},
                {"PRICINGPLAN", "SELECT TransId FROM iPlan"},
                {"YMOFFERS", "SELECT OfferId FROM iOffer"},
                {"MTNOFFERS", "SELECT OfferId FROM iOffer_MTN"},
                {"ADSLOFFERS", "SELECT OfferId FROM iOffer_ADSL"},
                {"SABAFONOFFERS", "SELECT OfferId FROM iOffer_SF WHERE MainOfferId='0'"},
                {"SABAFONADENOFFERS", "SELECT OfferId FROM iOffer_SF WHERE MainOfferId='1'"},
                {"WATERREGIONS", "SELECT ItemNo FROM ListAria WHERE ItemType='W'"},
                {"SERVICEMINIMUMS", "SELECT OID FROM SysParams WHERE parameterType='SERVICEMINIMUMS'"}};
        for (String[] l : lists) {
            List<String> ids = new ArrayList<>();
            // A server row is one string of fields joined by !!, with the id first.
            for (String row : server.state().syncRows(l[0])) ids.add(row.split("!!")[0]);
            // Ordering by rowid checks that rows were inserted in the order the server sent them.
            assertEquals(l[0], ids, rows(l[1] + " ORDER BY rowid"));
            // Each list's version is stored as a SYNCHARAM parameter keyed by the list name.
            assertEquals(Arrays.asList(String.valueOf(server.state().syncVersion(l[0]))),
                    rows("SELECT ParameterValue FROM SysParams WHERE OID=? AND parameterType='SYNCHARAM'", l[0]));
        }
        assertEquals(Arrays.asList("1000"), rows("SELECT OfferPrice FROM iOffer WHERE OfferId='102'"));
        assertEquals(Arrays.asList("7000"), rows("SELECT OfferCost FROM iOffer_ADSL WHERE OfferId='302'"));
        assertEquals(Arrays.asList("3"), rows("SELECT verNo FROM ver"));

        ViewGroup tiles = (ViewGroup) ((ViewGroup) m.findViewById(R.id.tableView1)).getChildAt(0);
        assertEquals("Mobile payment", tiles.findViewById(R.id.imageButton1).getContentDescription());
        assertEquals("SIM services", tiles.findViewById(R.id.imageButton0).getContentDescription());
        String bal = ((TextView) m.findViewById(R.id.txt_user_bal)).getText().toString();
        assertTrue(bal, bal.contains("50000"));
        assertEquals("Nour Store", ((TextView) m.findViewById(R.id.txt_user_name)).getText().toString());

        // A resync fetches every list at once; the plans the server no longer has are dropped.
        server.state().putSyncRows("PRICINGPLAN", new ArrayList<String>());
        // This button starts the resync.
        m.findViewById(R.id.fab_sms).performClick();
        waitFor(() -> rows("SELECT TransId FROM iPlan").isEmpty());
    }
}
