package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the web service's attachment endpoints: POST /attachment/upload?name=N&user=U
 * (body: the file) keeps the file in memory and answers its download URL;
 * GET /attachment/download/ID/N answers the file (404 when unknown).
 */
public final class AttachmentStandIn implements HttpHandler {

    private final List<byte[]> files = new ArrayList<byte[]>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/attachment/upload") && "POST".equals(exchange.getRequestMethod())) {
            String query = exchange.getRequestURI().getRawQuery();
            byte[] data = WebServiceStandIn.body(exchange);
            String name = "file";
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("name=")) {
                    name = pair.substring(5);
                }
            }
            int id;
            synchronized (files) {
                files.add(data);
                id = files.size() - 1;
            }
            WebServiceStandIn.reply(exchange, "http://" + exchange.getRequestHeaders().getFirst("Host")
                    + "/attachment/download/" + id + "/" + name);
        } else if (path.startsWith("/attachment/download/")) {
            String[] parts = path.split("/");
            byte[] data = null;
            synchronized (files) {
                try {
                    data = files.get(Integer.parseInt(parts[3]));
                } catch (RuntimeException e) {
                    // an id that is no number or not kept
                }
            }
            if (data == null) {
                WebServiceStandIn.reply(exchange, 404, new byte[0]);
            } else {
                WebServiceStandIn.reply(exchange, 200, data);
            }
        } else {
            WebServiceStandIn.reply(exchange, 404, new byte[0]);
        }
    }
}
