// Stand-in for the back-end server: its state (agents, notifications, sync lists), read from the seed file.
package stubs.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory state of the stand-in server. Every public method locks this object, so the server's
 * handler thread and a test thread may call them at the same time; a handler that reads and then
 * changes state holds the lock for the whole request.
 *
 * <p>Seed file: one record a line, fields separated by '|'; blank lines and lines starting with
 * '#' are skipped.
 * <pre>
 * agent|id|pin|key|device|balance|usertype|name|phone|mustchange(0/1)|lastseq[|parent]
 * notice|agentid|noticeid|sender|title|text|date|hidden(0/1)
 * sync|OID|version
 * row|OID|field!!field!!...          (one row of that sync list, as sent on the wire)
 * sub|number|service|name|linetype|due  (a subscriber number the operators' services know)
 * </pre>
 * Other kinds of record belong to the areas (see {@link #areas}).
 */
public final class ServerState {

    public static final class Agent {
        public final String id;
        public String pin;
        public String key;
        /** Bound device id (ESN); "" when no device is bound. */
        public String device;
        public BigDecimal balance;
        public String userType;
        public String name;
        public String phone;
        /** Profile fields the agent sets from the app (SetUserProfile); empty until then. */
        public String telephone = "";
        public String email = "";
        public boolean mustChange;
        /** Highest sequence number seen from this agent. */
        public long seq;
        /** Id of the agent this one is a sub-user of; "" for a main agent. */
        public String parent;
        /** "1" active, "2" stopped by its main agent: every call after sign-up is refused. */
        public String status = "1";
        /** Push id sent with sign-up and login. */
        public String pushId = "";
        public final List<Notice> notices = new ArrayList<>();

        Agent(String id) {
            this.id = id;
        }
    }

    public static final class Notice {
        public final String id;
        public final String sender;
        public final String title;
        public final String text;
        public final String date;
        public boolean hidden;

        Notice(String id, String sender, String title, String text, String date, boolean hidden) {
            this.id = id;
            this.sender = sender;
            this.title = title;
            this.text = text;
            this.date = date;
            this.hidden = hidden;
        }
    }

    public static final class SyncList {
        public final String oid;
        public int version;
        /** Rows as sent: fields joined by "!!". */
        public final List<String> rows = new ArrayList<>();

        SyncList(String oid, int version) {
            this.oid = oid;
            this.version = version;
        }
    }

    /**
     * Field counts the app's parser needs per sync list (SyncApp.DoUpdate and the DBHelper insert
     * methods): {min, max}. Lists not named here are stored by the app as "done" without reading.
     */
    private static final Map<String, int[]> ROW_FIELDS = new HashMap<>();

    static {
        for (String oid : new String[]{"USERSTATUS", "TRANSACTIONSTATUS", "NEWNUMTYPECOST", "SALESSERVICECOST",
                "MTNPAYMENTS", "YPAYMENTS", "YEMENMOBILEPAYMENTSPRE", "YEMENMOBILEPAYMENTSPOST", "YEMENMOBILEFAWRY",
                "SABAFONPAYMENTS", "TRANSACTIONS", "ELECTRICREGIONS", "WATERREGIONS"})
            ROW_FIELDS.put(oid, new int[]{4, 4});
        ROW_FIELDS.put("PRICINGPLAN", new int[]{3, 3});
        ROW_FIELDS.put("MTNOFFERS", new int[]{5, 5});
        ROW_FIELDS.put("YMOFFERS", new int[]{9, 10});
        ROW_FIELDS.put("ADSLOFFERS", new int[]{8, 8});
        ROW_FIELDS.put("SABAFONOFFERS", new int[]{6, 6});
        ROW_FIELDS.put("SABAFONADENOFFERS", new int[]{5, 5});
        ROW_FIELDS.put("SERVICEAVAILABILITY", new int[]{2, 2});
        ROW_FIELDS.put("SERVICEMINIMUMS", new int[]{2, 2});
    }

    /** A subscriber number of a service (005 77, 006 73, 027 71, 00 70, 025 ADSL, 001 landline, ...). */
    public static final class Subscriber {
        public final String number;
        public final String service;
        public String name;
        public String lineType;
        /** What the number owes (bills) or holds (prepaid credit). */
        public BigDecimal due;

        Subscriber(String number, String service) {
            this.number = number;
            this.service = service;
        }
    }

    /** One operation the server carried out for an agent; the reports list them. */
    public static final class Operation {
        public final long no;
        public final String agentId;
        /** Service or operation code, e.g. "005" or "TransBal". */
        public final String type;
        public final String number;
        public final BigDecimal amount;
        public final BigDecimal cost;
        public String status = "1";
        public final java.time.LocalDateTime date = java.time.LocalDateTime.now();
        /** Free text shown with the operation (offer name, notes). */
        public String note = "";

        Operation(long no, String agentId, String type, String number, BigDecimal amount, BigDecimal cost) {
            this.no = no;
            this.agentId = agentId;
            this.type = type;
            this.number = number;
            this.amount = amount;
            this.cost = cost;
        }
    }

    /** The areas of the back end beside login and sync, each with its own state; fresh with each load. */
    final List<StandInServer.Area> areas = new ArrayList<>();
    public final List<Operation> operations = new ArrayList<>();
    final Map<String, Subscriber> subscribers = new LinkedHashMap<>();
    private final Map<String, Agent> agents = new LinkedHashMap<>();

    private ServerState() {
        areas.add(new PaymentsArea(this));
        areas.add(new OffersArea(this));
        areas.add(new UsersArea(this));
        areas.add(new SimsArea(this));
        areas.add(new ReportsArea(this));
    }
    private final Map<String, SyncList> sync = new LinkedHashMap<>();

    // ---------------------------------------------------------------- seed

    public static ServerState load(Reader in) throws IOException {
        ServerState s = new ServerState();
        BufferedReader r = new BufferedReader(in);
        String line;
        int no = 0;
        while ((line = r.readLine()) != null) {
            no++;
            if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            try {
                s.addRecord(f);
            } catch (RuntimeException e) {
                throw new IOException("seed line " + no + ": " + e.getMessage(), e);
            }
        }
        return s;
    }

    private void addRecord(String[] f) {
        switch (f[0].trim()) {
            case "agent": {
                need(f, 11);
                Agent a = new Agent(f[1].trim());
                a.pin = f[2];
                a.key = f[3];
                a.device = f[4].trim();
                a.balance = new BigDecimal(f[5].trim());
                a.userType = f[6];
                a.name = f[7];
                a.phone = f[8];
                a.mustChange = f[9].trim().equals("1");
                a.seq = Long.parseLong(f[10].trim());
                a.parent = f.length > 11 ? f[11].trim() : "";
                noSeparator(a.key, a.name, a.phone, a.userType, a.balance.toPlainString());
                agents.put(a.id, a);
                break;
            }
            case "notice": {
                need(f, 8);
                Agent a = agents.get(f[1].trim());
                if (a == null) throw new IllegalArgumentException("notice for unknown agent " + f[1]);
                checkNotice(f[2], f[3], f[4], f[5], f[6]);
                a.notices.add(new Notice(f[2].trim(), f[3], f[4], f[5], f[6], f[7].trim().equals("1")));
                break;
            }
            case "sync": {
                need(f, 3);
                String oid = f[1].trim();
                sync.put(oid.toUpperCase(), new SyncList(oid, Integer.parseInt(f[2].trim())));
                break;
            }
            case "row": {
                need(f, 3);
                SyncList l = sync.get(f[1].trim().toUpperCase());
                if (l == null) throw new IllegalArgumentException("row before its sync line: " + f[1]);
                checkRow(l.oid, f[2]);
                l.rows.add(f[2]);
                break;
            }
            case "sub": {
                need(f, 6);
                Subscriber s = new Subscriber(f[1].trim(), f[2].trim());
                s.name = f[3];
                s.lineType = f[4].trim();
                s.due = new BigDecimal(f[5].trim());
                subscribers.put(s.service + "/" + s.number, s);
                break;
            }
            default:
                for (StandInServer.Area area : areas) {
                    if (area.seed(f)) return;
                }
                throw new IllegalArgumentException("unknown record " + f[0]);
        }
    }

    private static void need(String[] f, int n) {
        if (f.length < n) throw new IllegalArgumentException(f[0] + " needs " + n + " fields");
    }

    private static void noSeparator(String... values) {
        for (String v : values) {
            if (v.contains("#")) throw new IllegalArgumentException("'#' in " + v);
        }
    }

    /** Notice fields travel inside the login reply: none may be empty or hold '#', ",,", '@' or "$$". */
    static void checkNotice(String... fields) {
        for (String v : fields) {
            if (v.trim().isEmpty() || v.contains("#") || v.contains(",,") || v.contains("@") || v.contains("$$"))
                throw new IllegalArgumentException("bad notice field: '" + v + "'");
        }
    }

    /** A row must split on "!!" (as the app splits it) into the field count its table takes. */
    static void checkRow(String oid, String row) {
        if (row.contains("#") || row.contains("::") || row.isEmpty())
            throw new IllegalArgumentException("bad row for " + oid + ": " + row);
        int[] n = ROW_FIELDS.get(oid.toUpperCase());
        int count = row.split("!!").length;
        if (n != null && (count < n[0] || count > n[1]))
            throw new IllegalArgumentException(oid + " row needs " + n[0] + (n[1] != n[0] ? "-" + n[1] : "")
                    + " fields, has " + count + ": " + row);
    }

    // ---------------------------------------------------------------- lookups for the handlers

    /** The agent named by the request's UserID. */
    synchronized Agent agentOf(Map<String, String> p) throws StandInServer.Refused {
        Agent a = agent(p.get("UserID"));
        if (a == null) throw new StandInServer.Refused("101", "Access DENIED: unknown user");
        return a;
    }

    /** The subscriber of a service, or null. */
    synchronized Subscriber subscriber(String service, String number) {
        return subscribers.get(service + "/" + (number == null ? "" : number.trim()));
    }

    /** Records an operation with the next number. */
    synchronized Operation addOperation(String agentId, String type, String number, BigDecimal amount, BigDecimal cost) {
        Operation o = new Operation(operations.size() + 1, agentId, type, number, amount, cost);
        operations.add(o);
        return o;
    }

    /** The agent, or null. Callers hold the lock while they use it. */
    synchronized Agent agent(String id) {
        return id == null ? null : agents.get(id.trim());
    }

    /** The sync list named by oid (any case), or null. */
    synchronized SyncList syncList(String oid) {
        return oid == null ? null : sync.get(oid.trim().toUpperCase());
    }

    synchronized List<SyncList> syncLists() {
        return new ArrayList<>(sync.values());
    }

    // ---------------------------------------------------------------- accessors for tests


    public synchronized String pin(String id) {
        return must(id).pin;
    }


    /** Bound device id, "" when released. */
    public synchronized String device(String id) {
        return must(id).device;
    }

    public synchronized void setDevice(String id, String device) {
        must(id).device = device == null ? "" : device;
    }

    public synchronized BigDecimal balance(String id) {
        return must(id).balance;
    }

    public synchronized void setBalance(String id, BigDecimal balance) {
        must(id).balance = balance;
    }

    public synchronized boolean mustChange(String id) {
        return must(id).mustChange;
    }




    public synchronized String name(String id) {
        return must(id).name;
    }



    public synchronized boolean noticeHidden(String id, String noticeId) {
        for (Notice n : must(id).notices) {
            if (n.id.equals(noticeId)) return n.hidden;
        }
        throw new IllegalArgumentException("no notice " + noticeId + " for " + id);
    }


    public synchronized int syncVersion(String oid) {
        SyncList l = syncList(oid);
        if (l == null) throw new IllegalArgumentException("no sync list " + oid);
        return l.version;
    }

    public synchronized List<String> syncRows(String oid) {
        SyncList l = syncList(oid);
        if (l == null) throw new IllegalArgumentException("no sync list " + oid);
        return new ArrayList<>(l.rows);
    }

    /** Replaces (or adds) a sync list's rows and raises its version, so the app's next sync fetches it. */
    public synchronized void putSyncRows(String oid, List<String> rows) {
        for (String r : rows) checkRow(oid, r);
        SyncList l = syncList(oid);
        if (l == null) {
            l = new SyncList(oid, 0);
            sync.put(oid.toUpperCase(), l);
        }
        l.rows.clear();
        l.rows.addAll(rows);
        l.version++;
    }

    private Agent must(String id) {
        Agent a = agents.get(id);
        if (a == null) throw new IllegalArgumentException("no agent " + id);
        return a;
    }

    // ---------------------------------------------------------------- users area: agents it adds and lists, and its test view

    synchronized List<Agent> agents() {
        return new ArrayList<>(agents.values());
    }

    synchronized void addAgent(Agent a) {
        agents.put(a.id, a);
    }

    /** The area of the given class (tests read an area's own state through it). */
    public synchronized <T> T area(Class<T> type) {
        for (StandInServer.Area a : areas) if (type.isInstance(a)) return type.cast(a);
        throw new IllegalArgumentException("no area " + type);
    }

    /** Adds one seed record ("kind|field|..."), as if it stood in the seed file (reports tests). */
    public synchronized void seed(String record) {
        addRecord(record.split("\\|", -1));
    }
}
