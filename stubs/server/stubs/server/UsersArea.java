// Stand-in for the back-end server: sub-users, balance transfer and new-account requests.
package stubs.server;

import com.valvino.lib.Crypto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A main agent's sub-users are the agents whose parent it is. Commands of the generic method
 * (OperationToken plaintext, '#'-separated; every reply "OK#&lt;command&gt;#..."):
 * <pre>
 * Search           agentId[#name#mobile#balFilter]  OK#Search#id!!name!!mobile!!balance!!status::...
 *                  (name and mobile: contained; balFilter E/L/G + amount: equal, less, greater)
 * QueryUser        userId                           OK#QueryUser#name#userBalance#myBalance
 * TransBal         userId#amount#notes              OK#TransBal#myBalance
 * ChgClientStatus  userId#status (1 active, 2 stopped) OK#ChgClientStatus
 * ChgClienPass     userId#password                  OK#ChgClienPass
 * AddUser          userId#name#password#mobile#fees#fees#openingBalance   OK#AddUser#myBalance
 * </pre>
 * (RstClientDev is answered by StandInServer.) JSON call NewUserRequest: {"model":{...,"UserToken":
 * Encrypt("loginId#password#ESN#pushId", default key),"Images":[base64 JPEG,...]}}, answered
 * "OK#&lt;request id&gt;" as a JSON string.
 *
 * <p>Seed: {@code userstatus|id|status} (a sub-user's status; without one it is active).
 */
public final class UsersArea implements StandInServer.Area {
    private final ServerState state;
    /** Post fees set when the sub-user was added. */
    private final Map<String, String> fees = new HashMap<>();
    private final List<Request> requests = new ArrayList<>();

    /** A request to open an account, as received. */
    public static final class Request {
        public final int id;
        public final String loginId;
        public final String password;
        public final String device;
        /** The model's other fields, as sent (numbers as their text). */
        public final Map<String, String> fields = new HashMap<>();
        public final List<byte[]> images = new ArrayList<>();

        Request(int id, String loginId, String password, String device) {
            this.id = id;
            this.loginId = loginId;
            this.password = password;
            this.device = device;
        }
    }

    UsersArea(ServerState state) {
        this.state = state;
    }

    @Override
    public boolean seed(String[] f) {
        if (!f[0].trim().equals("userstatus")) return false;
        if (f.length < 3) throw new IllegalArgumentException("userstatus needs 3 fields");
        ServerState.Agent u = state.agent(f[1].trim());
        if (u == null) throw new IllegalArgumentException("userstatus of an unknown user " + f[1]);
        u.status = f[2].trim();
        return true;
    }

    @Override
    public String service(ServerState.Agent a, String[] token, String op) throws StandInServer.Refused {
        String[] o = op.split(StandInServer.SEP, -1);
        switch (token[2]) {
            case "Search":
                return search(a, o);
            case "QueryUser": {
                ServerState.Agent u = mine(a, o[0]);
                return StandInServer.join("OK", "QueryUser", u.name, u.balance.toPlainString(), a.balance.toPlainString());
            }
            case "TransBal":
                return transfer(a, o);
            case "ChgClientStatus": {
                ServerState.Agent u = mine(a, o[0]);
                String s = o.length > 1 ? o[1].trim() : "";
                if (!s.equals("1") && !s.equals("2")) throw new StandInServer.Refused("112", "Unknown status " + s);
                u.status = s;
                return StandInServer.join("OK", "ChgClientStatus");
            }
            case "ChgClienPass": {
                ServerState.Agent u = mine(a, o[0]);
                String pwd = o.length > 1 ? o[1] : "";
                if (pwd.trim().isEmpty()) throw new StandInServer.Refused("108", "The new password is empty");
                u.pin = pwd;
                return StandInServer.join("OK", "ChgClienPass");
            }
            case "AddUser":
                return addUser(a, o);
            default:
                return null;
        }
    }

    private String search(ServerState.Agent a, String[] o) throws StandInServer.Refused {
        String name = o.length > 1 ? o[1].trim().toLowerCase(Locale.ROOT) : "";
        String mobile = o.length > 2 ? o[2].trim() : "";
        String bal = o.length > 3 ? o[3].trim() : "";
        BigDecimal limit = null;
        if (!bal.isEmpty()) {
            if ("ELG".indexOf(bal.charAt(0)) < 0) throw new StandInServer.Refused("112", "Bad balance filter " + bal);
            limit = amount(bal.substring(1));
        }
        List<String> rows = new ArrayList<>();
        for (ServerState.Agent u : state.agents()) {
            if (!u.parent.equals(a.id)) continue;
            if (!u.name.toLowerCase(Locale.ROOT).contains(name) || !u.phone.contains(mobile)) continue;
            if (limit != null) {
                int c = u.balance.compareTo(limit);
                if (bal.charAt(0) == 'E' ? c != 0 : bal.charAt(0) == 'L' ? c >= 0 : c <= 0) continue;
            }
            rows.add(String.join("!!", u.id, u.name, u.phone, u.balance.toPlainString(), u.status));
        }
        return StandInServer.join("OK", "Search", String.join("::", rows));
    }

    private String transfer(ServerState.Agent a, String[] o) throws StandInServer.Refused {
        ServerState.Agent u = mine(a, o[0]);
        BigDecimal amt = amount(o.length > 1 ? o[1] : "");
        BigDecimal min = minimum("MinimumBalanceTransferAmount");
        if (min != null && amt.compareTo(min) < 0)
            throw new StandInServer.Refused("113", "The amount must be at least " + min.toPlainString());
        take(a, amt);
        u.balance = u.balance.add(amt);
        state.addOperation(a.id, "TransBal", u.id, amt, BigDecimal.ZERO).note = o.length > 2 ? o[2] : "";
        return StandInServer.join("OK", "TransBal", a.balance.toPlainString());
    }

    private String addUser(ServerState.Agent a, String[] o) throws StandInServer.Refused {
        if (!a.parent.isEmpty()) throw new StandInServer.Refused("109", "Access DENIED: a sub-user cannot add users");
        if (o.length < 7) throw new StandInServer.Refused("106", "Access DENIED: bad operation token");
        String id = o[0].trim();
        if (id.isEmpty() || id.contains(" ")) throw new StandInServer.Refused("111", "Bad user id");
        if (state.agent(id) != null) throw new StandInServer.Refused("111", "The user id " + id + " is taken");
        if (o[1].trim().isEmpty() || o[2].isEmpty()) throw new StandInServer.Refused("111", "Name and password are needed");
        BigDecimal open = amount(o[6]);
        BigDecimal min = minimum("MinimumNewUserStartingBalance");
        if (min != null && open.compareTo(min) < 0)
            throw new StandInServer.Refused("113", "The opening balance must be at least " + min.toPlainString());
        take(a, open);
        ServerState.Agent u = new ServerState.Agent(id);
        u.pin = o[2];
        u.key = "K" + id + "-" + String.format("%08x", new SecureRandom().nextInt());
        u.device = "";
        u.balance = open;
        u.userType = "2";
        u.name = o[1].trim();
        u.phone = o[3].trim();
        u.mustChange = false;
        u.seq = 0;
        u.parent = a.id;
        state.addAgent(u);
        fees.put(id, o[4].trim());
        state.addOperation(a.id, "TransBal", id, open, BigDecimal.ZERO).note = "Opening balance";
        return StandInServer.join("OK", "AddUser", a.balance.toPlainString());
    }

    @Override
    public String json(String name, String body) throws StandInServer.Refused {
        if (!name.equals("NewUserRequest")) return null;
        try {
            JSONObject model = new JSONObject(body).getJSONObject("model");
            String[] t = StandInServer.token(model.optString("UserToken"), null, 3);
            String loginId = t[0].trim();
            if (loginId.isEmpty() || loginId.contains(" ")) throw new StandInServer.Refused("111", "Bad user id");
            if (state.agent(loginId) != null) throw new StandInServer.Refused("111", "The user id " + loginId + " is taken");
            for (Request r : requests) {
                if (r.loginId.equals(loginId))
                    throw new StandInServer.Refused("111", "A request for " + loginId + " is already open (" + r.id + ")");
            }
            Request r = new Request(requests.size() + 1, loginId, t[1], t[2]);
            JSONArray images = model.optJSONArray("Images");
            for (int i = 0; images != null && i < images.length(); i++) {
                byte[] img = Base64.getMimeDecoder().decode(images.getString(i));
                if (img.length < 2 || (img[0] & 0xff) != 0xFF || (img[1] & 0xff) != 0xD8)
                    throw new StandInServer.Refused("114", "Photo " + (i + 1) + " is not a JPEG picture");
                r.images.add(img);
            }
            if (r.images.isEmpty()) throw new StandInServer.Refused("114", "The ID photo is missing");
            for (java.util.Iterator<String> k = model.keys(); k.hasNext(); ) {
                String key = k.next();
                if (!key.equals("UserToken") && !key.equals("Images")) r.fields.put(key, model.get(key).toString());
            }
            requests.add(r);
            return JSONObject.quote(StandInServer.join("OK", String.valueOf(r.id)));
        } catch (JSONException | IllegalArgumentException e) {
            throw new StandInServer.Refused("106", "Bad request: " + e.getMessage());
        }
    }

    // ---------------------------------------------------------------- helpers

    /** The caller's own sub-user with this id. */
    private ServerState.Agent mine(ServerState.Agent a, String id) throws StandInServer.Refused {
        ServerState.Agent u = state.agent(id);
        if (u == null) throw new StandInServer.Refused("101", "Unknown user " + id);
        if (!u.parent.equals(a.id)) throw new StandInServer.Refused("109", "Access DENIED: not your user");
        return u;
    }

    private static BigDecimal amount(String s) throws StandInServer.Refused {
        try {
            BigDecimal v = new BigDecimal(s.replace(",", "").trim());
            if (v.signum() < 0) throw new NumberFormatException();
            return v;
        } catch (NumberFormatException e) {
            throw new StandInServer.Refused("112", "Bad amount " + s);
        }
    }

    /** Takes the amount from the agent's balance, or refuses (the app shows its own text for 405914012). */
    private static void take(ServerState.Agent a, BigDecimal amt) throws StandInServer.Refused {
        if (amt.compareTo(a.balance) > 0) throw new StandInServer.Refused("110", "405914012");
        a.balance = a.balance.subtract(amt);
    }

    /** A minimum of the SERVICEMINIMUMS list the app syncs, or null. */
    private BigDecimal minimum(String oid) {
        if (state.syncList("SERVICEMINIMUMS") == null) return null;
        for (String row : state.syncRows("SERVICEMINIMUMS")) {
            String[] f = row.split("!!");
            if (f[0].equalsIgnoreCase(oid)) return new BigDecimal(f[1].trim());
        }
        return null;
    }

    // ---------------------------------------------------------------- for tests

    public String status(String id) {
        synchronized (state) {
            return state.agent(id).status;
        }
    }

    public String parent(String id) {
        synchronized (state) {
            ServerState.Agent a = state.agent(id);
            return a == null ? null : a.parent;
        }
    }

    public String fees(String id) {
        synchronized (state) {
            return fees.get(id);
        }
    }

    public List<Request> requests() {
        synchronized (state) {
            return new ArrayList<>(requests);
        }
    }
}
