/*
 * Stands in for the web service's attachment endpoints: POST /attachment/upload?name=N&user=U
 * (body: the file) keeps the file in memory and answers its URL, GET /attachment/download/ID/N
 * (N the name as a path segment).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public final class AttachmentStandIn implements HttpHandler {

    private final List<byte[]> files = new ArrayList<byte[]>();

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.split("/");
        if (path.equals("/attachment/upload")) {
            files.add(WebServiceStandIn.body(exchange));
            // the name as form-encoded in the query, then encoded as a path segment
            String name = URLEncoder.encode(URLDecoder.decode(exchange.getRequestURI().getRawQuery()
                    .replaceAll(".*name=([^&]*).*", "$1"), "UTF-8"), "UTF-8").replace("+", "%20");
            WebServiceStandIn.reply(exchange, "http://" + exchange.getRequestHeaders().getFirst("Host")
                    + "/attachment/download/" + (files.size() - 1) + "/" + name);
        } else if (parts.length == 5 && parts[3].matches("\\d+") && Integer.parseInt(parts[3]) < files.size()) {
            WebServiceStandIn.reply(exchange, 200, files.get(Integer.parseInt(parts[3])));
        } else {
            WebServiceStandIn.reply(exchange, 404, new byte[0]);
        }
    }
}
