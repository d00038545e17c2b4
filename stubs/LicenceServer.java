// Stand-in for the licence service, for starts on this machine: the JDK's HttpServer on 127.0.0.1.
// It keeps registered identities in memory, never grants a licence, and makes activation links
// that point back at itself. Run: java stubs/LicenceServer.java <port>
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.*;

public class LicenceServer {
  public static void main(String[] args) throws Exception {
    Map<String, String> tokens = new ConcurrentHashMap<>();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/api/licence", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes()), id = field(body, "id"), answer = "{}";
      String path = String.valueOf(exchange.getRequestURI().getQuery());
      int code = 200;
      if (path.equals("path=register")) tokens.put(id, field(body, "token"));
      else if (!path.equals("path=status") && !path.equals("path=qr")) code = 404;
      else if (!field(body, "token").equals(tokens.get(id))) code = 403;
      else if (path.equals("path=status")) answer = "{\"active\":false}";
      else answer = "{\"url\":\"http://127.0.0.1:" + args[0] + "/activate/" + field(body, "installationId") + "\"}";
      exchange.sendResponseHeaders(code, answer.length());
      exchange.getResponseBody().write(answer.getBytes());
      exchange.close();
    });
    server.start();
  }

  static String field(String json, String name) {
    Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(json);
    return m.find() ? m.group(1) : "";
  }
}
