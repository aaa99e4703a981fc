// Stand-in for the back-end server: mobile, landline/ADSL, electricity/water, wholesale charging, rial transfer and card payments.
package stubs.server;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Payments into the subscriber numbers of ServerState (sub| records). A payment charges the agent what
 * the pricing plan (the PRICINGPLAN rows the sync sends, with the SERVICEMINIMUMS option
 * UserPricingPlanOption, worked out as the app's CostMan.GetCost does) makes of the amount, and credits
 * the line with the plan's other amount: a postpaid line (type 1) owes that much less, any other line
 * holds that much more credit. A short balance is refused with 405914012 (the app shows its text for
 * it). Each payment is stored with state.addOperation; its number comes back as the receipt id, and
 * ReportsArea answers GetReciet ("OK#&lt;html&gt;") from that stored operation.
 *
 * <p>Operation types: the service code where the reports know it (005, 006, 027, 00, 001, 025, RMBT),
 * else the TransId of the app's cost rules (54 pay default, 13 electricity, 14 water, 32/33/34 wholesale
 * 77/73/71).
 *
 * <ul>
 * <li>QueryBalance, UserToken "PWD#SEQ#number#service#x#ESN[#MobileType#0]" (x: 0, or the area of
 * 003/004). Replies per service: 005/006/00 "OK#credit#type#due#paidToday#name#0#balance"; 027
 * "OK#credit#due#0#0#paidToday#0#name#type#balance"; 025 "OK#speed#type#due#expires#paidToday#min#name#0#balance",
 * or "OK#name#type" for a line without plan details (no adsl| record);
 * 001 "OK#due#credit#0#0#paidToday#min#name#type#balance"; 003/004 "OK#name#type". credit is what a
 * prepaid line holds, due what a postpaid one owes (each 0 on the other kind); min is blank (the app's
 * own minimum applies); paidToday 1 when the number had an operation today.</li>
 * <li>Service DoPayment / DoPaymentDefault, OperationToken "number#amount#MobileType#due#data2" (the
 * service from the prefix 77/73/71/70; TransId 5/8/9/10, 54 for DoPaymentDefault). Reply
 * OK#balance#receiptId.</li>
 * <li>Service AddSFOffer in ChargingActivity's form "number#MobileType#amount" (three fields): a card
 * of that amount loaded onto a 77 line, priced as TransId 5. Reply OK#balance. The four-field and longer
 * forms (OffersSBFActivity's offers) are left to OffersArea.</li>
 * <li>DoPaymentYTC, UserToken "PWD#SEQ#number#amount#kind#ESN": kind 025 / 001 an ADSL / landline bill
 * (TransId 12 / 11); JD / JS wholesale units for a 77/73/71 dealer line, charged amount times the
 * SERVICEMINIMUMS sell price of that operator, then its plan (32/33/34); RMBT rial credit for a mobile
 * line (TransId 38). Reply OK#balance#receiptId. Other kinds (Do3GActive) are left to SimsArea.</li>
 * <li>DoPaymentEW, UserToken "PWD#SEQ#number#amount#area#service#ESN": an electricity (003, TransId 13)
 * or water (004, TransId 14) bill of a number of that area. Reply OK#balance#receiptId.</li>
 * </ul>
 * Seed: {@code adsl|number|speed|expires} the speed (matches the ADSLOFFERS speed column) and expiry
 * date of an ADSL line; {@code area|service|number|areaId} the region (ELECTRICREGIONS/WATERREGIONS id)
 * of an electricity or water number (a number without one is of any region).
 */
public final class PaymentsArea implements StandInServer.Area {
    /** Mobile prefix to service code. */
    static final Map<String, String> MOBILE = new HashMap<>();
    /** Service code to the TransId of its cost rule. */
    static final Map<String, String> TRANS = new HashMap<>();
    /** Wholesale: prefix to {TransId, sell price key}. */
    static final Map<String, String[]> JOMLA = new HashMap<>();

    static {
        MOBILE.put("77", "005");
        MOBILE.put("73", "006");
        MOBILE.put("71", "027");
        MOBILE.put("70", "00");
        TRANS.put("005", "5");
        TRANS.put("006", "8");
        TRANS.put("027", "9");
        TRANS.put("00", "10");
        TRANS.put("001", "11");
        TRANS.put("025", "12");
        TRANS.put("003", "13");
        TRANS.put("004", "14");
        JOMLA.put("77", new String[]{"32", "YMSellPriceJomlaDealer"});
        JOMLA.put("73", new String[]{"33", "MTNSellPriceJomlaDealer"});
        JOMLA.put("71", new String[]{"34", "SabaFoneSellPriceJomlaDealer"});
    }

    private final ServerState state;
    /** ADSL number to {speed, expires}. */
    private final Map<String, String[]> adsl = new HashMap<>();
    /** "service/number" of an electricity or water number to its area id. */
    private final Map<String, String> areas = new HashMap<>();

    PaymentsArea(ServerState state) {
        this.state = state;
    }

    @Override
    public boolean seed(String[] f) {
        switch (f[0].trim()) {
            case "adsl":
                if (f.length < 4) throw new IllegalArgumentException("adsl needs 4 fields");
                adsl.put(f[1].trim(), new String[]{f[2].trim(), f[3].trim()});
                return true;
            case "area":
                if (f.length < 4) throw new IllegalArgumentException("area needs 4 fields");
                areas.put(f[1].trim() + "/" + f[2].trim(), f[3].trim());
                return true;
            default:
                return false;
        }
    }

    // ---------------------------------------------------------------- SOAP methods

    @Override
    public String soap(String method, Map<String, String> p) throws StandInServer.Refused {
        if (!method.equals("QueryBalance") && !method.equals("DoPaymentYTC") && !method.equals("DoPaymentEW")) return null;
        ServerState.Agent a = state.agentOf(p);
        String[] t = StandInServer.token(p.get("UserToken"), a.key, 5);
        String reply;
        if (method.equals("QueryBalance")) {
            if (t.length < 6 || !TRANS.containsKey(t[3])) return null;
            check(a, t, 5);
            reply = query(a, t[3], t[2], t[4]);
        } else if (method.equals("DoPaymentYTC")) {
            if (t.length < 6 || !Arrays.asList("025", "001", "JD", "JS", "RMBT").contains(t[4])) return null;
            check(a, t, 5);
            reply = ytc(a, t[2], amount(t[3]), t[4]);
        } else {
            if (t.length < 7) throw new StandInServer.Refused("106", "Access DENIED: bad token");
            check(a, t, 6);
            reply = bill(a, t[2], amount(t[3]), t[4], t[5]);
        }
        return StandInServer.encrypt(reply, a.key);
    }

    // ---------------------------------------------------------------- Service commands

    @Override
    public String service(ServerState.Agent a, String[] token, String op) throws StandInServer.Refused {
        String[] o = op.split(StandInServer.SEP, -1);
        switch (token[2]) {
            case "DoPayment":
            case "DoPaymentDefault": {
                if (o.length < 2) throw new StandInServer.Refused("106", "Access DENIED: bad operation token");
                ServerState.Subscriber s = subscriber(mobile(o[0]), o[0]);
                String trans = token[2].equals("DoPaymentDefault") && s.service.equals("005") ? "54" : TRANS.get(s.service);
                return pay(a, s, amount(o[1]), trans, trans.equals("54") ? "54" : s.service, token[2]);
            }
            case "AddSFOffer": {
                // ChargingActivity: number#MobileType#amount. OffersSBFActivity's form is OffersArea's.
                if (o.length != 3) return null;
                ServerState.Subscriber s = subscriber("005", o[0]);
                pay(a, s, amount(o[2]), "5", "005", "AddSFOffer");
                return StandInServer.join("OK", a.balance.toPlainString());
            }
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- the handlers

    private String query(ServerState.Agent a, String service, String number, String area) throws StandInServer.Refused {
        ServerState.Subscriber s = subscriber(service, number);
        String bal = a.balance.toPlainString();
        boolean post = s.lineType.equals("1");
        String credit = post ? "0" : s.due.toPlainString();
        String due = post ? s.due.toPlainString() : "0";
        String today = paidToday(s.number);
        switch (service) {
            case "027":
                return StandInServer.join("OK", credit, due, "0", "0", today, "0", s.name, s.lineType, bal);
            case "025": {
                String[] line = adsl.get(s.number);
                if (line == null) return StandInServer.join("OK", s.name, s.lineType);
                return StandInServer.join("OK", line[0], s.lineType, s.due.toPlainString(), line[1], today, "", s.name, "0", bal);
            }
            case "001":
                return StandInServer.join("OK", s.due.max(BigDecimal.ZERO).toPlainString(),
                        s.due.negate().max(BigDecimal.ZERO).toPlainString(), "0", "0", today, "", s.name, s.lineType, bal);
            case "003":
            case "004":
                inArea(s, area);
                return StandInServer.join("OK", s.name, s.lineType);
            default:
                return StandInServer.join("OK", credit, s.lineType, due, today, s.name, "0", bal);
        }
    }

    private String ytc(ServerState.Agent a, String number, BigDecimal amount, String kind) throws StandInServer.Refused {
        switch (kind) {
            case "025":
            case "001":
                return pay(a, subscriber(kind, number), amount, TRANS.get(kind), kind, "DoPaymentYTC");
            case "RMBT":
                return pay(a, subscriber(mobile(number), number), amount, "38", "RMBT", "RMBT");
            default: {
                String[] j = JOMLA.get(number.length() < 2 ? "" : number.substring(0, 2));
                if (j == null) throw new StandInServer.Refused("111", "The number " + number + " is not a dealer line");
                ServerState.Subscriber s = subscriber(mobile(number), number);
                BigDecimal price = new BigDecimal(minimum(j[1], "12"));
                BigDecimal cost = price(amount.multiply(price), j[0])[0];
                charge(a, cost);
                s.due = s.due.add(amount);
                return done(a, s, j[0], amount, cost, kind);
            }
        }
    }

    private String bill(ServerState.Agent a, String number, BigDecimal amount, String area, String service)
            throws StandInServer.Refused {
        if (!service.equals("003") && !service.equals("004"))
            throw new StandInServer.Refused("112", "Unknown service " + service);
        ServerState.Subscriber s = subscriber(service, number);
        inArea(s, area);
        return pay(a, s, amount, TRANS.get(service), TRANS.get(service), "DoPaymentEW");
    }

    /**
     * Charges the plan's cost, credits the line (a 77 prepaid line's open loan takes its part first),
     * stores the operation; OK#balance#receiptId.
     */
    private String pay(ServerState.Agent a, ServerState.Subscriber s, BigDecimal amount, String trans, String type,
                       String note) throws StandInServer.Refused {
        BigDecimal[] c = price(amount, trans);
        charge(a, c[0]);
        if (s.service.equals("005") && s.lineType.equals("2"))
            c[1] = c[1].subtract(state.area(OffersArea.class).repay(s.number, c[1]));
        s.due = s.lineType.equals("1") ? s.due.subtract(c[1]) : s.due.add(c[1]);
        return done(a, s, type, amount, c[0], note);
    }

    private String done(ServerState.Agent a, ServerState.Subscriber s, String type, BigDecimal amount, BigDecimal cost,
                        String note) {
        ServerState.Operation o = state.addOperation(a.id, type, s.number, amount, cost);
        o.note = note + " " + s.name;
        return StandInServer.join("OK", a.balance.toPlainString(), String.valueOf(o.no));
    }

    // ---------------------------------------------------------------- rules

    /**
     * {cost to the agent, amount to the line}, as CostMan.GetCost: plan = PRICINGPLAN row "TransId!!type!!factor";
     * option 1 keeps the cost and floors the line's amount (type 1 divides by the factor, 3 subtracts it),
     * option 2 keeps the line's amount and ceils the cost (type 1 multiplies, 3 adds); no plan or option 0: both
     * the amount.
     */
    BigDecimal[] price(BigDecimal amount, String trans) {
        BigDecimal[] same = {amount, amount};
        String[] plan = null;
        for (String r : state.syncRows("PRICINGPLAN")) {
            String[] f = r.split("!!");
            if (f[0].equalsIgnoreCase(trans)) {
                plan = f;
                break;
            }
        }
        if (plan == null) return same;
        try {
            double factor = Double.parseDouble(plan[2]);
            int cal = Integer.parseInt(plan[1]);
            double base = amount.doubleValue();
            switch (minimum("UserPricingPlanOption", "0")) {
                case "1":
                    base = cal == 1 ? base / factor : cal == 3 ? base - factor : base;
                    return new BigDecimal[]{amount, new BigDecimal(Math.floor(base))};
                case "2":
                    base = cal == 1 ? base * factor : cal == 3 ? base + factor : base;
                    return new BigDecimal[]{new BigDecimal(Math.ceil(base)), amount};
                default:
                    return same;
            }
        } catch (NumberFormatException e) {
            return same;
        }
    }

    private static void charge(ServerState.Agent a, BigDecimal cost) throws StandInServer.Refused {
        if (a.balance.compareTo(cost) < 0) throw new StandInServer.Refused("118", "405914012");
        a.balance = a.balance.subtract(cost);
    }

    /** "1" when the number had an operation today. */
    private String paidToday(String number) {
        for (ServerState.Operation o : state.operations) {
            if (o.number.equals(number) && o.date.toLocalDate().equals(LocalDate.now())) return "1";
        }
        return "0";
    }

    private void inArea(ServerState.Subscriber s, String area) throws StandInServer.Refused {
        String own = areas.get(s.service + "/" + s.number);
        if (own != null && !own.equals(area.trim()))
            throw new StandInServer.Refused("111", "The number " + s.number + " is not of this area");
    }

    private static void check(ServerState.Agent a, String[] t, int esn) throws StandInServer.Refused {
        StandInServer.checkPin(a, t[0]);
        StandInServer.checkDevice(a, t[esn]);
        StandInServer.seen(a, t[1]);
    }

    private static String mobile(String number) {
        String s = MOBILE.get(number.length() < 2 ? "" : number.substring(0, 2));
        return s == null ? "" : s;
    }

    private ServerState.Subscriber subscriber(String service, String number) throws StandInServer.Refused {
        ServerState.Subscriber s = state.subscriber(service, number);
        if (s == null) throw new StandInServer.Refused("111", "The number " + number + " is not a subscriber of this service");
        return s;
    }

    private static BigDecimal amount(String text) throws StandInServer.Refused {
        try {
            BigDecimal v = new BigDecimal(text.replace(",", "").trim());
            if (v.signum() <= 0) throw new NumberFormatException();
            return v;
        } catch (NumberFormatException e) {
            throw new StandInServer.Refused("117", "Bad amount " + text);
        }
    }

    private String minimum(String name, String def) {
        for (String r : state.syncRows("SERVICEMINIMUMS")) {
            String[] f = r.split("!!");
            if (f[0].equals(name)) return f[1];
        }
        return def;
    }

    // ---------------------------------------------------------------- for tests

    /** What the number of that service owes (postpaid) or holds (other lines). */
    public BigDecimal due(String service, String number) {
        synchronized (state) {
            return state.subscriber(service, number).due;
        }
    }
}
