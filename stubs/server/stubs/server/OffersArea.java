// Stand-in for the back-end server: the operators' offers (77, 73, 71, Aden).
package stubs.server;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The offers subscribers hold, and the calls that give, renew and take them. An offer's cost and
 * line type come from the synced lists (YMOFFERS, MTNOFFERS, SABAFONOFFERS, SABAFONADENOFFERS); the
 * subscribers are those of ServerState (service 005 for 77, 006 for 73, 027 for 71 and Aden).
 *
 * <p>Seed: {@code held|service|number|offerId|activated|expires} (dates yyyyMMddHHmmss) an offer a
 * subscriber holds; {@code loan|number|state[|owed]} the loan state the query reports for a 77 prepaid
 * line (0 not checked, 1 has a loan, 2 no loan; 0 when absent) and what its open loan still owes (none
 * when absent). A payment to the line goes to its open loan first ({@link #repay}).
 */
public final class OffersArea implements StandInServer.Area {
    static final DateTimeFormatter WIRE = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    /** Days an offer runs (the app stores every 77 offer with OfferPeriod 30). */
    static final int PERIOD = 30;

    static final class Held {
        final String offerId;
        final LocalDateTime activated;
        LocalDateTime expires;

        Held(String offerId, LocalDateTime activated, LocalDateTime expires) {
            this.offerId = offerId;
            this.activated = activated;
            this.expires = expires;
        }
    }

    private final ServerState state;
    /** "service/number" to the offers held, in the order given. */
    private final Map<String, List<Held>> held = new LinkedHashMap<>();
    private final Map<String, String> loans = new LinkedHashMap<>();
    private final Map<String, BigDecimal> owed = new LinkedHashMap<>();

    OffersArea(ServerState state) {
        this.state = state;
    }

    @Override
    public boolean seed(String[] f) {
        switch (f[0].trim()) {
            case "held":
                if (f.length < 6) throw new IllegalArgumentException("held needs 6 fields");
                list(f[1].trim(), f[2].trim()).add(new Held(f[3].trim(), LocalDateTime.parse(f[4].trim(), WIRE),
                        LocalDateTime.parse(f[5].trim(), WIRE)));
                return true;
            case "loan":
                if (f.length < 3) throw new IllegalArgumentException("loan needs 3 fields");
                loans.put(f[1].trim(), f[2].trim());
                if (f.length > 3) owed.put(f[1].trim(), new BigDecimal(f[3].trim()));
                return true;
            default:
                return false;
        }
    }

    // ---------------------------------------------------------------- SOAP methods

    /**
     * QueryOffer1: UserToken "PWD#SEQ#number#ESN". Reply OK#balance#linetype#offers#0#due#paidToday#name#loan#
     * agentBalance; offers "id!activated!expires" joined by ','; balance is the prepaid credit, due what a
     * postpaid line owes. RemoveOffer: UserToken "PWD#SEQ#number#offerId#ESN", reply OK#offerId.
     */
    @Override
    public String soap(String method, Map<String, String> p) throws StandInServer.Refused {
        if (!method.equals("QueryOffer1") && !method.equals("RemoveOffer")) return null;
        ServerState.Agent a = state.agentOf(p);
        boolean remove = method.equals("RemoveOffer");
        String[] t = StandInServer.token(p.get("UserToken"), a.key, remove ? 5 : 4);
        StandInServer.checkPin(a, t[0]);
        StandInServer.checkDevice(a, t[remove ? 4 : 3]);
        StandInServer.seen(a, t[1]);
        ServerState.Subscriber s = subscriber("005", t[2]);
        if (remove) {
            Held h = holding(s, t[3]);
            if (h == null) throw new StandInServer.Refused("114", "The number does not hold the offer " + t[3]);
            list(s.service, s.number).remove(h);
            state.addOperation(a.id, method, s.number, BigDecimal.ZERO, BigDecimal.ZERO).note = offerName(ymOffer(t[3]), 3);
            return StandInServer.encrypt(StandInServer.join("OK", h.offerId), a.key);
        }
        List<String> offers = new ArrayList<>();
        for (Held h : list(s.service, s.number)) {
            if (h.expires.isAfter(LocalDateTime.now()))
                offers.add(h.offerId + "!" + h.activated.format(WIRE) + "!" + h.expires.format(WIRE));
        }
        boolean post = s.lineType.equals("1");
        String paidToday = "0";
        for (ServerState.Operation o : state.operations) {
            if (o.number.equals(s.number) && o.date.toLocalDate().equals(LocalDateTime.now().toLocalDate())) paidToday = "1";
        }
        String loan = loans.containsKey(s.number) ? loans.get(s.number) : "0";
        return StandInServer.encrypt(StandInServer.join("OK", post ? "0" : s.due.toPlainString(), s.lineType,
                String.join(",", offers), "0", post ? s.due.toPlainString() : "0", paidToday, s.name, loan,
                a.balance.toPlainString()), a.key);
    }

    /**
     * The part of a payment to a 77 line that its open loan takes. The line's loan state becomes 1
     * while a loan stays open after it, else 2.
     */
    BigDecimal repay(String number, BigDecimal amount) {
        BigDecimal o = owed.getOrDefault(number, BigDecimal.ZERO);
        BigDecimal taken = o.min(amount);
        owed.put(number, o.subtract(taken));
        loans.put(number, o.compareTo(amount) > 0 ? "1" : "2");
        return taken;
    }

    // ---------------------------------------------------------------- Service commands

    /**
     * AddYMOffer, RenewYMOffer (and their *Default forms): "number#offerId#linetype#due#balance#cost", cost =
     * the offer's cost (the agent pays), that plus PrepaidLoanAmount (the agent also pays the line's loan) or
     * 0 (the subscriber pays the offer's price from the line's credit). AddMTNOffer:
     * "number#linetype#offerId#cost"; AddSFOffer and AddSFADOffer: "number#linetype#offerId#cost#offerType".
     * Reply OK#agentBalance.
     */
    @Override
    public String service(ServerState.Agent a, String[] token, String op) throws StandInServer.Refused {
        String cmd = token[2];
        String[] o = op.split(StandInServer.SEP, -1);
        switch (cmd) {
            case "AddYMOffer":
            case "AddYMOfferDefault":
            case "RenewYMOffer":
            case "RenewYMOfferDefault":
                need(o, 6);
                return ym(a, cmd.startsWith("Renew"), cmd, subscriber("005", o[0]), o[1], amount(o[5]));
            case "AddMTNOffer":
                need(o, 4);
                return add(a, cmd, subscriber("006", o[0]), o[1], o[2], amount(o[3]), null, "MTNOFFERS", 3, 4, 2);
            case "AddSFOffer":
                // Charging's AddSFOffer ("number#linetype#amount") is the payments area's.
                if (o.length < 5) return null;
                return add(a, cmd, subscriber("027", o[0]), o[1], o[2], amount(o[3]), o[4], "SABAFONOFFERS", 4, 5, 3);
            case "AddSFADOffer":
                need(o, 5);
                return add(a, cmd, subscriber("027", o[0]), o[1], o[2], amount(o[3]), o[4], "SABAFONADENOFFERS", 3, 4, 2);
            default:
                return null;
        }
    }

    /** A 77 offer given or renewed; the reply carries the agent's new balance. */
    private String ym(ServerState.Agent a, boolean renew, String cmd, ServerState.Subscriber s, String offerId,
                      BigDecimal cost) throws StandInServer.Refused {
        String[] row = ymOffer(offerId);
        if (row == null) throw new StandInServer.Refused("112", "Unknown offer " + offerId);
        if (!row[2].equals("0") && !row[2].equals(s.lineType))
            throw new StandInServer.Refused("113", "The offer is not for this line type");
        Held h = holding(s, offerId);
        if (renew && h == null) throw new StandInServer.Refused("114", "The number does not hold the offer " + offerId);
        if (!renew && h != null) throw new StandInServer.Refused("115", "The number already holds the offer " + offerId);
        BigDecimal offerCost = new BigDecimal(row[8]);
        BigDecimal price = new BigDecimal(row.length > 9 ? row[9] : row[8]);
        BigDecimal loan = new BigDecimal(minimum("PrepaidLoanAmount", "122"));
        BigDecimal charge;
        if (cost.signum() == 0 && price.signum() > 0) {
            // The subscriber pays from the line's credit.
            if (s.lineType.equals("1") || s.due.compareTo(price) < 0)
                throw new StandInServer.Refused("116", "The subscriber's balance is not enough for the offer");
            s.due = s.due.subtract(price);
            charge = BigDecimal.ZERO;
        } else if (cost.compareTo(offerCost) == 0) {
            charge = offerCost;
        } else if (cost.compareTo(offerCost.add(loan)) == 0 && s.lineType.equals("2")) {
            // The agent also pays the line's loan; what the loan doesn't take is credit.
            charge = offerCost.add(loan);
            s.due = s.due.add(loan.subtract(repay(s.number, loan)));
        } else {
            throw new StandInServer.Refused("117", "The cost " + cost.toPlainString() + " does not match the offer");
        }
        charge(a, charge);
        LocalDateTime now = LocalDateTime.now();
        if (renew) {
            h.expires = (h.expires.isAfter(now) ? h.expires : now).plusDays(PERIOD);
        } else {
            list(s.service, s.number).add(new Held(offerId, now, now.plusDays(PERIOD)));
        }
        state.addOperation(a.id, cmd, s.number, offerCost, charge).note = row[3];
        return StandInServer.join("OK", a.balance.toPlainString());
    }

    /**
     * A 73 or 71 offer given: the offer of the list with that id, for the line type asked (0 = any), at its cost
     * (and of its type, when the list has one). Columns: type, cost and English name of the list's rows.
     */
    private String add(ServerState.Agent a, String cmd, ServerState.Subscriber s, String lineType, String offerId,
                       BigDecimal cost, String offerType, String list, int typeCol, int costCol, int nameCol)
            throws StandInServer.Refused {
        String[] row = null;
        for (String r : state.syncRows(list)) {
            String[] f = r.split("!!");
            if (f[0].equals(offerId)) row = f;
        }
        if (row == null) throw new StandInServer.Refused("112", "Unknown offer " + offerId);
        if (!lineType.equals(s.lineType)) throw new StandInServer.Refused("113", "The line is not of the type chosen");
        if (!row[typeCol].equals("0") && !row[typeCol].equals(lineType))
            throw new StandInServer.Refused("113", "The offer is not for this line type");
        // The 71 list carries the offer's type in column 1; the Aden list none, the app sends its id.
        String type = list.equals("SABAFONOFFERS") ? row[1] : offerId;
        if (offerType != null && !offerType.equals(type))
            throw new StandInServer.Refused("112", "Unknown offer type " + offerType);
        BigDecimal offerCost = new BigDecimal(row[costCol]);
        if (cost.compareTo(offerCost) != 0)
            throw new StandInServer.Refused("117", "The cost " + cost.toPlainString() + " does not match the offer");
        if (holding(s, offerId) != null)
            throw new StandInServer.Refused("115", "The number already holds the offer " + offerId);
        charge(a, offerCost);
        LocalDateTime now = LocalDateTime.now();
        list(s.service, s.number).add(new Held(offerId, now, now.plusDays(PERIOD)));
        state.addOperation(a.id, cmd, s.number, offerCost, offerCost).note = row[nameCol];
        return StandInServer.join("OK", a.balance.toPlainString());
    }

    private static void charge(ServerState.Agent a, BigDecimal amount) throws StandInServer.Refused {
        if (a.balance.compareTo(amount) < 0) throw new StandInServer.Refused("118", "405914012");
        a.balance = a.balance.subtract(amount);
    }

    private static void need(String[] o, int n) throws StandInServer.Refused {
        if (o.length < n) throw new StandInServer.Refused("106", "Access DENIED: bad operation token");
    }

    private static BigDecimal amount(String text) throws StandInServer.Refused {
        try {
            return new BigDecimal(text.replace(",", "").trim());
        } catch (NumberFormatException e) {
            throw new StandInServer.Refused("117", "Bad cost " + text);
        }
    }

    private ServerState.Subscriber subscriber(String service, String number) throws StandInServer.Refused {
        ServerState.Subscriber s = state.subscriber(service, number);
        if (s == null) throw new StandInServer.Refused("111", "The number " + number + " is not a subscriber of this service");
        return s;
    }

    private List<Held> list(String service, String number) {
        return held.computeIfAbsent(service + "/" + number, k -> new ArrayList<>());
    }

    /** The unexpired offer of that id the subscriber holds, or null. */
    private Held holding(ServerState.Subscriber s, String offerId) {
        for (Held h : list(s.service, s.number)) {
            if (h.offerId.equalsIgnoreCase(offerId.trim()) && h.expires.isAfter(LocalDateTime.now())) return h;
        }
        return null;
    }

    /** The YMOFFERS row of that id (id, name, linetype, English name, bundle, UIM, order, main, cost[, price]). */
    private String[] ymOffer(String offerId) {
        for (String r : state.syncRows("YMOFFERS")) {
            String[] f = r.split("!!");
            if (f[0].equals(offerId.trim())) return f;
        }
        return null;
    }

    private static String offerName(String[] row, int col) {
        return row == null ? "" : row[col];
    }

    private String minimum(String name, String def) {
        for (String r : state.syncRows("SERVICEMINIMUMS")) {
            String[] f = r.split("!!");
            if (f[0].equals(name)) return f[1];
        }
        return def;
    }

    // ---------------------------------------------------------------- for tests

    /** Ids of the unexpired offers the number of that service holds. */
    public List<String> held(String service, String number) {
        synchronized (state) {
            List<String> ids = new ArrayList<>();
            for (Held h : list(service, number)) if (h.expires.isAfter(LocalDateTime.now())) ids.add(h.offerId);
            return ids;
        }
    }

    /** When the held offer ends. */
    public LocalDateTime expires(String service, String number, String offerId) {
        synchronized (state) {
            for (Held h : list(service, number)) if (h.offerId.equals(offerId)) return h.expires;
            throw new IllegalArgumentException(number + " does not hold " + offerId);
        }
    }

    public String loan(String number) {
        synchronized (state) {
            return loans.containsKey(number) ? loans.get(number) : "0";
        }
    }
}
