/*
 * Stands in for the web service's profile lookup ({@code GET /profile.ashx?login=...}): the
 * users' published profiles, kept in memory, answered as JSON; an unknown login answers 404.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class ProfileStandIn implements HttpHandler {

    private static final Map<String, Map<String, String>> PROFILES = new HashMap<String, Map<String, String>>();

    /** Publishes a login's profile: first_name, last_name, sex, birthday (yyyy-MM-dd), city, country. */
    public static synchronized void put(String login, Map<String, String> fields) {
        PROFILES.put(login, fields);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> profile;
        synchronized (ProfileStandIn.class) {
            profile = PROFILES.get(WebServiceStandIn.form(exchange).get("login"));
        }
        if (profile == null) {
            WebServiceStandIn.reply(exchange, 404, new byte[0]);
        } else {
            WebServiceStandIn.reply(exchange, new JSONObject(profile).toString());
        }
    }
}
