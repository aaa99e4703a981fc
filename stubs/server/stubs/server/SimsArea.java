// Stand-in for the back-end server: SIM applications with their images, the line query of the SIM
// screens and 3G activation.
//
// What it keeps (ReportsArea may read the package-visible list `applications`, oldest first):
//   Application.id        the server's application id ("5001", "5002", ...): the AppId the app keeps
//                          and sends back to withdraw it or to send its pictures again
//   Application.agentId   the agent who sent it
//   Application.type      the service code: 40/41 new SIM / programmable number (postpaid tile),
//                          42/43 the same (prepaid tile), 44/45 lost SIM (SIM id / programmable number)
//                          of a postpaid line, 46/47 of a prepaid line, 48 postpaid to prepaid,
//                          49 prepaid to postpaid
//   Application.number    the subscriber's line (44-49); "" for a new line (40-43)
//   Application.docNo, persNo, persType, simId, numType   as sent ("" where the service has none)
//   Application.cost      what the agent was charged: SALESSERVICECOST of the type, plus the
//                          NEWNUMTYPECOST of the number type for 40-43 (both from the sync lists)
//   Application.images    the pictures (JPEG bytes) in the order sent; SynchImages replaces them
//   Application.status    "1" received, "3" withdrawn by the agent (cost refunded)
//   Application.op        its entry in state.operations: type "APP", number = the line (or the SIM id
//                          for 40-43), amount = cost = the charge, note = "<type> <docNo or persNo>";
//                          op.status "2" (pending) while received, "3" once withdrawn
// A 3G activation is kept as the line's number in `active3G` and recorded as an operation of type
// "3G" (amount 0, status "1").
//
// Calls: JSON POST /api/DoRequestOperation {"model":{UserID, UserToken, OperationToken, AppId
// (the company id), Images}} with UserToken "PIN#SEQ#DoSales|RejectSales#ESN"; POST
// /api/DoSynchOperation "model;1#AppId;..@UserID;..@UserToken;..@OperationToken;..@Image1;..@Image2;..";
// SOAP DoPaymentYTC with the kind Do3GActive (the line queries are PaymentsArea's QueryBalance). JSON replies are plain text, SOAP replies encrypted.
package stubs.server;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SimsArea implements StandInServer.Area {

    public static final class Application {
        public final String id;
        public final String agentId;
        public final String type;
        public String number = "";
        public String docNo = "";
        public String persNo = "";
        public String persType = "";
        public String simId = "";
        public String numType = "";
        public BigDecimal cost;
        public List<byte[]> images = new ArrayList<>();
        public String status = "1";
        public ServerState.Operation op;

        Application(String id, String agentId, String type) {
            this.id = id;
            this.agentId = agentId;
            this.type = type;
        }
    }

    private final ServerState state;
    final List<Application> applications = new ArrayList<>();
    final Set<String> active3G = new HashSet<>();

    SimsArea(ServerState state) {
        this.state = state;
    }

    /** The SIM area of a state, for tests. */
    public static SimsArea of(ServerState s) {
        synchronized (s) {
            for (StandInServer.Area a : s.areas) {
                if (a instanceof SimsArea) return (SimsArea) a;
            }
        }
        throw new IllegalStateException("no SIM area");
    }

    public List<Application> applications() {
        synchronized (state) {
            return new ArrayList<>(applications);
        }
    }

    public boolean has3G(String number) {
        synchronized (state) {
            return active3G.contains(number);
        }
    }

    /** sim3g|number: a line whose 3G is already active. */
    @Override
    public boolean seed(String[] f) {
        if (!f[0].trim().equals("sim3g")) return false;
        active3G.add(f[1].trim());
        return true;
    }

    @Override
    public String json(String name, String body) throws StandInServer.Refused {
        if (name.equals("DoRequestOperation")) {
            ServerState.Agent a = state.agentOf(java.util.Collections.singletonMap("UserID", (String) jsonValue(body, "UserID")));
            String[] t = check(a, (String) jsonValue(body, "UserToken"));
            String op = decrypt((String) jsonValue(body, "OperationToken"), a.key);
            if (t[2].equals("DoSales")) {
                @SuppressWarnings("unchecked")
                List<String> imgs = (List<String>) jsonValue(body, "Images");
                return doSales(a, op, imgs == null ? new ArrayList<>() : imgs, true);
            }
            if (t[2].equals("RejectSales")) return reject(a, op);
            throw new StandInServer.Refused("105", "Unknown operation " + t[2]);
        }
        if (name.equals("DoSynchOperation")) {
            // "model;1#" then key;value fields joined by '@' (base64 holds neither '@' nor ';')
            Map<String, String> p = new java.util.HashMap<>();
            for (String kv : body.substring(body.indexOf('#') + 1).split("@")) {
                int k = kv.indexOf(';');
                if (k > 0) p.put(kv.substring(0, k), kv.substring(k + 1));
            }
            ServerState.Agent a = state.agentOf(p);
            String[] t = check(a, p.get("UserToken"));
            if (!t[2].equals("SynchImages")) throw new StandInServer.Refused("105", "Unknown operation " + t[2]);
            String id = decrypt(p.get("OperationToken"), a.key);
            if (!id.equals(p.get("AppId"))) throw new StandInServer.Refused("106", "Access DENIED: bad operation token");
            Application app = find(a, id);
            List<byte[]> imgs = new ArrayList<>();
            for (String key : new String[]{"Image1", "Image2"}) {
                String b64 = p.getOrDefault(key, "");
                if (!b64.trim().isEmpty()) imgs.add(image(b64));
            }
            if (imgs.isEmpty()) throw new StandInServer.Refused("113", "The pictures are missing");
            app.images = imgs;
            return StandInServer.join("OK", app.id);
        }
        return null;
    }

    @Override
    public String soap(String method, Map<String, String> p) throws StandInServer.Refused {
        if (method.equals("DoPaymentYTC")) {
            // PIN#SEQ#number#Do3GActive#ESN
            ServerState.Agent a = state.agentOf(p);
            String[] t = StandInServer.token(p.get("UserToken"), a.key, 5);
            if (!t[3].equals("Do3GActive")) return null;
            StandInServer.checkPin(a, t[0]);
            StandInServer.checkDevice(a, t[4]);
            StandInServer.seen(a, t[1]);
            ServerState.Subscriber s = line(t[2]);
            if (!active3G.add(s.number)) throw new StandInServer.Refused("124", "3G is already active on " + s.number);
            state.addOperation(a.id, "3G", s.number, BigDecimal.ZERO, BigDecimal.ZERO);
            return StandInServer.encrypt(StandInServer.join("OK", a.balance.toPlainString()), a.key);
        }
        return null;
    }

    // ---------------------------------------------------------------- requests

    /**
     * 40-43: type#docNo#persNo#persType#simId#numType#numAmount; 44-47: type#line#simId#persNo;
     * 48/49: type#line. Reply OK#id#balance.
     */
    String doSales(ServerState.Agent a, String op, List<String> b64, boolean withImages)
            throws StandInServer.Refused {
        String[] o = op.split(StandInServer.SEP, -1);
        String type = o[0].trim();
        int code;
        try {
            code = Integer.parseInt(type);
        } catch (NumberFormatException e) {
            code = 0;
        }
        if (code < 40 || code > 49) throw new StandInServer.Refused("112", "Unknown service " + type);
        Application app = new Application(String.valueOf(5001 + applications.size()), a.id, type);
        BigDecimal cost = price("SALESSERVICECOST", type);
        if (code <= 43) {
            need(o, 7);
            app.docNo = o[1].trim();
            app.persNo = o[2].trim();
            app.persType = o[3].trim();
            app.simId = o[4].trim();
            app.numType = o[5].trim();
            if (!app.persType.equals("1") && !app.persType.equals("2"))
                throw new StandInServer.Refused("114", "Unknown ID type " + app.persType);
            cost = cost.add(price("NEWNUMTYPECOST", app.numType));
        } else {
            need(o, code <= 47 ? 4 : 2);
            ServerState.Subscriber s = line(o[1]);
            app.number = s.number;
            boolean postpaid = s.lineType.equals("1");
            if (postpaid != (code == 44 || code == 45 || code == 48))
                throw new StandInServer.Refused("116", "The line " + s.number + " is "
                        + (postpaid ? "postpaid" : "prepaid") + ": service " + type + " does not fit");
            if (code <= 47) {
                app.simId = o[2].trim();
                app.persNo = o[3].trim();
            }
        }
        if (code <= 47) {
            // even codes carry a SIM id (20 digits), odd ones a programmable number (15 digits)
            int len = code % 2 == 0 ? 20 : 15;
            if (!app.simId.matches("[0-9]{" + len + "}"))
                throw new StandInServer.Refused("115", "The SIM number must have " + len + " digits");
            if (app.persNo.isEmpty()) throw new StandInServer.Refused("114", "The ID number is missing");
        }
        for (String s : b64) {
            if (s.trim().isEmpty()) throw new StandInServer.Refused("113", "A picture is empty");
            app.images.add(image(s));
        }
        if (withImages && app.images.size() < (code <= 43 ? 2 : 1))
            throw new StandInServer.Refused("113", "The pictures are missing");
        if (cost.compareTo(a.balance) > 0)
            throw new StandInServer.Refused("110", "The account balance is insufficient");
        a.balance = a.balance.subtract(cost);
        app.cost = cost;
        app.op = state.addOperation(a.id, "APP", code <= 43 ? app.simId : app.number, cost, cost);
        app.op.status = "2";
        app.op.note = type + " " + (app.docNo.isEmpty() ? app.persNo : app.docNo);
        applications.add(app);
        return StandInServer.join("OK", app.id, a.balance.toPlainString());
    }

    /** OperationToken = the application id. Reply OK#id#balance. */
    private String reject(ServerState.Agent a, String id) throws StandInServer.Refused {
        Application app = find(a, id.trim());
        app.status = "3";
        app.op.status = "3";
        a.balance = a.balance.add(app.cost);
        return StandInServer.join("OK", app.id, a.balance.toPlainString());
    }

    // ---------------------------------------------------------------- helpers

    /** The agent's received (not withdrawn) application. */
    private Application find(ServerState.Agent a, String id) throws StandInServer.Refused {
        for (Application app : applications) {
            if (app.id.equals(id) && app.agentId.equals(a.id)) {
                if (app.status.equals("3")) throw new StandInServer.Refused("122", "The application " + id + " was withdrawn");
                return app;
            }
        }
        throw new StandInServer.Refused("121", "No application " + id);
    }

    /** A line of the 77 network (service 005) the server knows. */
    private ServerState.Subscriber line(String number) throws StandInServer.Refused {
        ServerState.Subscriber s = state.subscriber("005", number);
        if (s == null) throw new StandInServer.Refused("111", "Unknown subscriber number " + number);
        return s;
    }

    /** The price of an item of a sync list (row: code!!label!!label_en!!order). */
    private BigDecimal price(String list, String code) throws StandInServer.Refused {
        ServerState.SyncList l = state.syncList(list);
        if (l != null) {
            for (String row : l.rows) {
                String[] f = row.split("!!");
                if (f[0].equals(code)) return new BigDecimal(f[2].trim());
            }
        }
        throw new StandInServer.Refused("112", "No price for " + code + " in " + list);
    }

    /** PIN#SEQ#COMMAND#ESN with the agent's key, checked. */
    private static String[] check(ServerState.Agent a, String userToken) throws StandInServer.Refused {
        String[] t = StandInServer.token(userToken, a.key, 4);
        StandInServer.checkPin(a, t[0]);
        StandInServer.checkDevice(a, t[3]);
        StandInServer.seen(a, t[1]);
        return t;
    }

    private static String decrypt(String cipher, String key) throws StandInServer.Refused {
        return StandInServer.operation(java.util.Collections.singletonMap("OperationToken", cipher), key);
    }

    private static void need(String[] o, int n) throws StandInServer.Refused {
        if (o.length < n) throw new StandInServer.Refused("106", "Access DENIED: bad operation token");
    }

    /** A picture as sent: base64 (with line breaks) of a JPEG. */
    private static byte[] image(String b64) throws StandInServer.Refused {
        try {
            byte[] b = Base64.getMimeDecoder().decode(b64);
            if (b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return b;
        } catch (IllegalArgumentException ignored) {
        }
        throw new StandInServer.Refused("113", "A picture is not a JPEG image");
    }

    /** The value of "key" in a JSON text: a String, a List of Strings, or null. */
    private static Object jsonValue(String s, String key) {
        int k = s.indexOf("\"" + key + "\"");
        if (k < 0) return null;
        int[] i = {s.indexOf(':', k) + 1};
        skip(s, i);
        if (s.charAt(i[0]) == '"') return jsonString(s, i);
        if (s.charAt(i[0]) != '[') return null;
        List<String> out = new ArrayList<>();
        i[0]++;
        skip(s, i);
        while (s.charAt(i[0]) == '"') {
            out.add(jsonString(s, i));
            skip(s, i);
            if (s.charAt(i[0]) == ',') i[0]++;
            skip(s, i);
        }
        return out;
    }

    private static String jsonString(String s, int[] i) {
        StringBuilder b = new StringBuilder();
        for (i[0]++; s.charAt(i[0]) != '"'; i[0]++) {
            char c = s.charAt(i[0]);
            if (c == '\\') {
                c = s.charAt(++i[0]);
                if (c == 'u') {
                    c = (char) Integer.parseInt(s.substring(i[0] + 1, i[0] + 5), 16);
                    i[0] += 4;
                } else if (c == 'n') c = '\n';
                else if (c == 'r') c = '\r';
                else if (c == 't') c = '\t';
            }
            b.append(c);
        }
        i[0]++;
        return b.toString();
    }

    private static void skip(String s, int[] i) {
        while (i[0] < s.length() && Character.isWhitespace(s.charAt(i[0]))) i[0]++;
    }
}
