/*
 * Stands in for the web service's group chat API ({@code POST /groupchat}, form fields {@code op}
 * and {@code id}): the groups are kept in memory. Each answer is the group's JSON; a deleted or
 * unknown group answers 404 (delete answers 200 with no body: an admin's deletes the group, a
 * plain member's removes only that member).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class GroupChatStandIn implements HttpHandler {

    private static final Map<Long, JSONObject> GROUPS = new HashMap<Long, JSONObject>();
    private static long lastId;

    /** Creates a group (first member its creator and admin) and returns its id. */
    public static synchronized long create(String subject, String creatorId, JSONArray members) throws JSONException {
        long id = ++lastId;
        members.getJSONObject(0).put("admin", true);
        GROUPS.put(id, new JSONObject().put("id", id).put("subject", subject).put("creatorId", creatorId)
                .put("creationDate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date()))
                .put("members", members));
        return id;
    }

    /** The group as the service has it, or null. */
    public static synchronized JSONObject get(long id) {
        return GROUPS.get(id);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = WebServiceStandIn.form(exchange);
        try {
            String answer = answer(form);
            WebServiceStandIn.reply(exchange, answer == null ? 404 : 200,
                    (answer == null ? "" : answer).getBytes("UTF-8"));
        } catch (JSONException e) {
            WebServiceStandIn.reply(exchange, 400, new byte[0]);
        }
    }

    private static synchronized String answer(Map<String, String> form) throws JSONException {
        String op = form.get("op");
        long id = Long.parseLong(form.get("id"));
        if ("add".equals(op) && id == 0) {
            JSONArray members = new JSONArray().put(member(form.get("login"))).put(member(form.get("peer")));
            id = create("", form.get("login"), members);
        }
        JSONObject group = GROUPS.get(id);
        if (group == null) {
            return null;
        }
        JSONArray members = group.getJSONArray("members");
        if ("delete".equals(op)) {
            // an admin deletes the group; a plain member leaves it
            JSONObject asker = find(members, form.get("login"));
            if (asker != null && asker.optBoolean("admin")) {
                GROUPS.remove(id);
            } else if (asker != null) {
                asker.put("status", 1);
            }
            return "";
        } else if ("subject".equals(op)) {
            group.put("subject", form.get("subject"));
        } else if ("add".equals(op)) {
            JSONArray added = new JSONArray(form.get("members"));
            for (int i = 0; i < added.length(); i++) {
                JSONObject m = find(members, added.getJSONObject(i).getString("address"));
                if (m == null) {
                    members.put(added.getJSONObject(i).put("admin", false).put("status", 0));
                } else {
                    m.put("status", 0);
                }
            }
        } else if ("admin".equals(op)) {
            find(members, form.get("address")).put("admin", Boolean.parseBoolean(form.get("admin")));
        } else if ("kick".equals(op)) {
            find(members, form.get("address")).put("admin", false).put("status", 1);
        }
        return group.toString();
    }

    private static JSONObject member(String address) throws JSONException {
        return new JSONObject().put("address", address).put("userId", address).put("name", "")
                .put("admin", false).put("status", 0);
    }

    private static JSONObject find(JSONArray members, String address) throws JSONException {
        for (int i = 0; i < members.length(); i++) {
            if (members.getJSONObject(i).getString("address").equals(address)) {
                return members.getJSONObject(i);
            }
        }
        return null;
    }
}
