// Stand-in for the back-end server: reports, operation history and receipts.
package stubs.server;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers from the stored operations (ServerState.operations):
 * <ul>
 * <li>QueryStatment (UserToken "PIN#SEQ#ESN"): the agent's statement, one line per kind of
 * operation, as "OK#&lt;html&gt;".</li>
 * <li>Service TRSearch, OperationToken "user#from#to#status#direction#serviceNo#transId"
 * (dates yyyy-MM-dd, empty = any): the matching operations as "OK#&lt;html&gt;".</li>
 * <li>Service TRQuery, OperationToken "user#lastNo#status#direction#serviceNo#transId": the
 * next page of operations, newest first, below operation lastNo ("" = from the newest), as
 * "OK#TRQUERY#row::row...", a row "no!!type!!ref!!number!!status!!amount!!date!!date2!!cost!!user";
 * "NOT#TRQUERY#..." when no row is left.</li>
 * <li>Service ApplQuery, OperationToken "user#lastId##": the next page of the user's SIM
 * applications (SimsArea), newest first, as "OK#APPLQUERY#row::row...", a row as in TRQuery
 * (no = the application id, ref = its operation number) plus "!!idNo!!note".</li>
 * <li>Service GetReciet, OperationToken "no" (an operation number or an application id): its
 * receipt, "OK#&lt;html&gt;".</li>
 * </ul>
 * The operations of a user are its own and the balance transfers it received (TransBal, number =
 * the receiver); the received ones are its deposits, the rest deductions. The report HTML
 * (QueryStatment, TRSearch) carries the logo image whose marker the app's
 * DataHelper.BuildHtmlHeader cuts out. "user" may be the caller or one of its sub-users.
 * Seed: op|agent|type|number|amount|cost|status|note (status 1 done, 2 pending, 3 failed);
 * app|agent|status|DoSales fields... (a SIM application, see {@link #seed}).
 */
final class ReportsArea implements StandInServer.Area {
    /** Rows of one TRQuery page. */
    static final int PAGE = 10;
    /** The logo the reports start with: BuildHtmlHeader keeps "&lt;img " and drops from there to 22 chars past this marker. */
    static final String LOGO = "<img src=\"data:image/png;base64," + "/".repeat(44) + "AAAA\" alt="
            + "\"agent statement logo\"" + " alt=\"logo\" />";
    static final DateTimeFormatter WIRE = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
    /** Names of the types the TRANSACTIONS list does not name. */
    static final Map<String, String> NAMES = new HashMap<>();
    /** Status code to the text the app reads its icon from ("نجاح" done, "فشل" failed). */
    static final Map<String, String> STATUS = new HashMap<>();

    static {
        NAMES.put("006", "سداد رصيد ام تي ان");
        NAMES.put("027", "سداد رصيد سبأفون");
        NAMES.put("00", "سداد واي");
        NAMES.put("13", "سداد كهرباء");
        NAMES.put("14", "سداد مياه");
        NAMES.put("32", "شحن جملة يمن موبايل");
        NAMES.put("33", "شحن جملة ام تي ان");
        NAMES.put("34", "شحن جملة سبأفون");
        NAMES.put("TransBal", "تحويل رصيد");
        NAMES.put("APP", "طلب شريحة");
        NAMES.put("3G", "تفعيل 3G");
        for (String c : new String[]{"40", "42"}) NAMES.put(c, "شريحة جديدة");
        for (String c : new String[]{"41", "43"}) NAMES.put(c, "رقم مبرمج");
        for (String c : new String[]{"44", "45", "46", "47"}) NAMES.put(c, "بدل فاقد");
        NAMES.put("48", "تحويل من فوترة إلى دفع مسبق");
        NAMES.put("49", "تحويل من دفع مسبق إلى فوترة");
        STATUS.put("1", "تمت بنجاح");
        STATUS.put("2", "معلقة");
        STATUS.put("3", "فشل التنفيذ");
    }

    private final ServerState state;

    ReportsArea(ServerState state) {
        this.state = state;
    }

    @Override
    public boolean seed(String[] f) {
        if (f[0].trim().equals("app")) {
            // app|agent|status|type|field|...: a SIM application sent as DoSales with the fields
            // joined by '#' (SimsArea checks and prices it); status 3 = withdrawn, cost refunded.
            ServerState.Agent a = state.agent(f[1]);
            if (a == null || f.length < 5) throw new IllegalArgumentException("app needs a known agent and its fields");
            List<SimsArea.Application> apps = SimsArea.of(state).applications;
            try {
                SimsArea.of(state).doSales(a, String.join(StandInServer.SEP,
                        java.util.Arrays.copyOfRange(f, 3, f.length)), new ArrayList<>(), false);
            } catch (StandInServer.Refused e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
            SimsArea.Application app = apps.get(apps.size() - 1);
            if (f[2].trim().equals("3")) {
                app.status = "3";
                app.op.status = "3";
                a.balance = a.balance.add(app.cost);
            }
            return true;
        }
        if (!f[0].trim().equals("op")) return false;
        if (f.length < 8) throw new IllegalArgumentException("op needs 8 fields");
        if (state.agent(f[1]) == null) throw new IllegalArgumentException("op for unknown agent " + f[1]);
        ServerState.Operation o = state.addOperation(f[1].trim(), f[2].trim(), f[3].trim(),
                new BigDecimal(f[4].trim()), new BigDecimal(f[5].trim()));
        o.status = f[6].trim();
        o.note = f[7];
        return true;
    }

    @Override
    public String soap(String method, Map<String, String> p) throws StandInServer.Refused {
        if (!method.equals("QueryStatment")) return null;
        ServerState.Agent a = state.agentOf(p);
        String[] t = StandInServer.token(p.get("UserToken"), a.key, 3);
        StandInServer.checkPin(a, t[0]);
        StandInServer.checkDevice(a, t[2]);
        StandInServer.seen(a, t[1]);
        return StandInServer.encrypt(StandInServer.join("OK", statement(a)), a.key);
    }

    @Override
    public String service(ServerState.Agent a, String[] token, String op) throws StandInServer.Refused {
        String[] o = op.split(StandInServer.SEP, -1);
        switch (token[2]) {
            case "TRSearch":
                return StandInServer.join("OK", search(user(a, o[0]), field(o, 1), field(o, 2),
                        field(o, 3), field(o, 4), field(o, 5), field(o, 6)));
            case "TRQuery":
                return query(user(a, o[0]), field(o, 1), field(o, 2), field(o, 3), field(o, 4), field(o, 5));
            case "ApplQuery":
                return applications(user(a, o[0]), field(o, 1));
            case "GetReciet":
                return receipt(a, op.trim());
            default:
                return null;
        }
    }

    private static String field(String[] f, int i) {
        return i < f.length ? f[i].trim() : "";
    }

    /** The agent a report is asked for: the caller or one of its sub-users. */
    private ServerState.Agent user(ServerState.Agent a, String id) throws StandInServer.Refused {
        if (id.trim().isEmpty() || id.trim().equals(a.id)) return a;
        ServerState.Agent u = state.agent(id);
        if (u == null) throw new StandInServer.Refused("101", "Unknown user " + id);
        if (!u.parent.equals(a.id)) throw new StandInServer.Refused("109", "Access DENIED: not your user");
        return u;
    }

    private List<ServerState.Operation> of(ServerState.Agent a) {
        List<ServerState.Operation> out = new ArrayList<>();
        for (ServerState.Operation o : state.operations) {
            if (o.agentId.equals(a.id) || (o.type.equals("TransBal") && o.number.equals(a.id))) out.add(o);
        }
        return out;
    }

    /** TransId of the operation's type: the type itself when it is one, else PaymentsArea's rule's (RMBT 38). */
    private String transId(ServerState.Operation o) {
        if (label(o.type) != null) return o.type;
        String id = o.type.equals("RMBT") ? "38" : PaymentsArea.TRANS.get(o.type);
        return id == null ? o.type : id;
    }

    /** The Arabic name of a TransId in the TRANSACTIONS list, or null. */
    private String label(String transId) {
        ServerState.SyncList l = state.syncList("TRANSACTIONS");
        if (l == null) return null;
        for (String row : l.rows) {
            String[] f = row.split("!!");
            if (f[0].equals(transId) && f.length > 1) return f[1];
        }
        return null;
    }

    private String typeName(ServerState.Operation o) {
        String name = label(transId(o));
        if (name == null) name = NAMES.get(o.type);
        return name == null ? o.type : name;
    }

    private static String statusText(String status) {
        String s = STATUS.get(status);
        return s == null ? status : s;
    }

    /** Direction "1" deposits (received by u), "2" deductions, "" both. */
    private static boolean matches(ServerState.Agent u, ServerState.Operation o, String status, String direction,
                                   String number, String trans, String transId) {
        if (!status.isEmpty() && !status.equals(o.status)) return false;
        boolean deposit = !o.agentId.equals(u.id);
        if (direction.equals("1") && !deposit) return false;
        if (direction.equals("2") && deposit) return false;
        if (!number.isEmpty() && !number.equals(o.number)) return false;
        return trans.isEmpty() || trans.equals(transId);
    }

    private String query(ServerState.Agent u, String last, String status, String direction, String number, String trans)
            throws StandInServer.Refused {
        long below = Long.MAX_VALUE;
        if (!last.isEmpty()) {
            try {
                below = Long.parseLong(last);
            } catch (NumberFormatException e) {
                throw new StandInServer.Refused("110", "Bad operation number " + last);
            }
        }
        List<ServerState.Operation> ops = of(u);
        List<String> rows = new ArrayList<>();
        for (int i = ops.size() - 1; i >= 0 && rows.size() < PAGE; i--) {
            ServerState.Operation o = ops.get(i);
            if (o.no >= below || !matches(u, o, status, direction, number, trans, transId(o))) continue;
            String date = o.date.format(WIRE);
            rows.add(String.join("!!", String.valueOf(o.no), typeName(o), String.valueOf(o.no), o.number,
                    statusText(o.status), o.amount.toPlainString(), date, date, o.cost.toPlainString(), u.name));
        }
        if (rows.isEmpty()) return StandInServer.join("NOT", "TRQUERY", StandInServer.NO_DATA);
        return StandInServer.join("OK", "TRQUERY", String.join("::", rows));
    }

    private static String appStatus(SimsArea.Application app) {
        return app.status.equals("3") ? "مسترجعة" : "تم الاستلام بنجاح";
    }

    private String applications(ServerState.Agent u, String last) throws StandInServer.Refused {
        long below = Long.MAX_VALUE;
        if (!last.isEmpty()) {
            try {
                below = Long.parseLong(last);
            } catch (NumberFormatException e) {
                throw new StandInServer.Refused("110", "Bad application number " + last);
            }
        }
        List<SimsArea.Application> apps = SimsArea.of(state).applications;
        List<String> rows = new ArrayList<>();
        for (int i = apps.size() - 1; i >= 0 && rows.size() < PAGE; i--) {
            SimsArea.Application app = apps.get(i);
            if (!app.agentId.equals(u.id) || Long.parseLong(app.id) >= below) continue;
            String date = app.op.date.format(WIRE);
            rows.add(String.join("!!", app.id, NAMES.get(app.type), String.valueOf(app.op.no), app.op.number,
                    appStatus(app), app.cost.toPlainString(), date, date, app.cost.toPlainString(), u.name,
                    app.persNo, app.op.note));
        }
        if (rows.isEmpty()) return StandInServer.join("NOT", "APPLQUERY", StandInServer.NO_DATA);
        return StandInServer.join("OK", "APPLQUERY", String.join("::", rows));
    }

    private static LocalDate day(String d) throws StandInServer.Refused {
        try {
            return LocalDate.parse(d);
        } catch (DateTimeParseException e) {
            throw new StandInServer.Refused("111", "Bad date " + d);
        }
    }

    private String search(ServerState.Agent u, String from, String to, String status, String direction, String number,
                          String trans) throws StandInServer.Refused {
        LocalDate start = from.isEmpty() ? LocalDate.MIN : day(from);
        LocalDate end = to.isEmpty() ? LocalDate.MAX : day(to);
        if (start.isAfter(end)) throw new StandInServer.Refused("111", "The start date is after the end date");
        StringBuilder rows = new StringBuilder();
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal cost = BigDecimal.ZERO;
        int n = 0;
        for (ServerState.Operation o : of(u)) {
            LocalDate d = o.date.toLocalDate();
            if (d.isBefore(start) || d.isAfter(end) || !matches(u, o, status, direction, number, trans, transId(o))) continue;
            rows.append(row(String.valueOf(o.no), o.date.format(WIRE), typeName(o), o.number, o.amount.toPlainString(),
                    o.cost.toPlainString(), statusText(o.status)));
            amount = amount.add(o.amount);
            cost = cost.add(o.cost);
            n++;
        }
        return page("Detailed statement", u, (from.isEmpty() ? "" : from) + " - " + (to.isEmpty() ? "" : to),
                row("No.", "Date", "Type", "Number", "Amount", "Cost", "Status") + rows
                        + row("Total", String.valueOf(n), "", "", amount.toPlainString(), cost.toPlainString(), ""));
    }

    /** One line per kind of operation: count, amounts and costs of the done ones, then the balance. */
    private String statement(ServerState.Agent a) {
        Map<String, BigDecimal[]> kinds = new java.util.LinkedHashMap<>();
        for (ServerState.Operation o : of(a)) {
            if (!o.status.equals("1")) continue;
            BigDecimal[] k = kinds.computeIfAbsent(typeName(o),
                    x -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
            k[0] = k[0].add(BigDecimal.ONE);
            k[1] = k[1].add(o.amount);
            k[2] = k[2].add(o.cost);
        }
        StringBuilder rows = new StringBuilder(row("Type", "Count", "Amount", "Cost"));
        for (Map.Entry<String, BigDecimal[]> k : kinds.entrySet()) {
            BigDecimal[] v = k.getValue();
            rows.append(row(k.getKey(), v[0].toPlainString(), v[1].toPlainString(), v[2].toPlainString()));
        }
        rows.append(row("Balance", "", "", a.balance.toPlainString()));
        return page("Statement", a, LocalDate.now().toString(), rows.toString());
    }

    private static String row(String... cells) {
        StringBuilder b = new StringBuilder("<tr>");
        for (String c : cells) b.append("<td style=\"border: 1px solid black; \">").append(html(c)).append("</td>");
        return b.append("</tr>").toString();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String page(String title, ServerState.Agent a, String period, String rows) {
        return "<html><head><meta charset=\"utf-8\"/></head><body>" + LOGO + "<h3>" + title + "</h3><p>"
                + html(a.name) + " (" + a.id + ") " + html(period) + "</p><table>" + rows + "</table></body></html>";
    }

    private boolean mine(ServerState.Agent a, String agentId) {
        ServerState.Agent owner = state.agent(agentId);
        return owner == a || (owner != null && owner.parent.equals(a.id));
    }

    /** The receipt of one operation or application of the caller or one of its sub-users. */
    private String receipt(ServerState.Agent a, String no) throws StandInServer.Refused {
        for (SimsArea.Application app : SimsArea.of(state).applications) {
            if (!app.id.equals(no)) continue;
            if (!mine(a, app.agentId)) throw new StandInServer.Refused("109", "Access DENIED: not your application");
            return StandInServer.join("OK", "<html><head><meta charset=\"utf-8\"/></head><body><h3>Application</h3><table>"
                    + row("No.", app.id) + row("Date", app.op.date.format(WIRE)) + row("Type", NAMES.get(app.type))
                    + row("Number", app.op.number) + row("ID number", app.persNo) + row("Cost", app.cost.toPlainString())
                    + row("Status", appStatus(app)) + row("Agent", state.agent(app.agentId).name) + "</table></body></html>");
        }
        for (ServerState.Operation o : state.operations) {
            if (!String.valueOf(o.no).equals(no)) continue;
            if (!mine(a, o.agentId) && !of(a).contains(o))
                throw new StandInServer.Refused("109", "Access DENIED: not your operation");
            return StandInServer.join("OK", "<html><head><meta charset=\"utf-8\"/></head><body><h3>Receipt</h3><table>"
                    + row("No.", String.valueOf(o.no)) + row("Date", o.date.format(WIRE))
                    + row("Type", typeName(o)) + row("Number", o.number) + row("Amount", o.amount.toPlainString())
                    + row("Cost", o.cost.toPlainString()) + row("Status", statusText(o.status))
                    + row("Agent", state.agent(o.agentId).name) + "</table></body></html>");
        }
        throw new StandInServer.Refused("110", "No operation " + no);
    }
}
