/*
 * Stands in for the web service's push-token registration ({@code POST /pn.ashx}, form fields
 * l (login), p (password), dt (device token), t (token type)). Tokens are kept in memory per
 * login; the token "NULL" unregisters. The answer is the status as text: "200", or "400" when
 * the login or the token is missing.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class PushStandIn implements HttpHandler {

    private static final Map<String, String> TOKENS = new HashMap<String, String>();

    /** The token registered for a login, or null. */
    public static synchronized String token(String login) {
        return TOKENS.get(login);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = WebServiceStandIn.form(exchange);
        String login = form.get("l");
        String token = form.get("dt");
        if (login == null || login.length() == 0 || token == null || token.length() == 0) {
            WebServiceStandIn.reply(exchange, "400");
            return;
        }
        synchronized (PushStandIn.class) {
            if ("NULL".equals(token)) {
                TOKENS.remove(login);
            } else {
                TOKENS.put(login, token);
            }
        }
        WebServiceStandIn.reply(exchange, "200");
    }
}
