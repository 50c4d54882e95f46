/*
 * Stand-in for the game's high-score server, which can't be had: it answers the two calls the
 * MIDlet makes to EWGAMEURL, on this machine's loopback only.
 *   /highscore.php?ewuserid=NAME&ewscore=N...  keeps NAME and N, answers <RET>OK</RET>
 *   /loadscore.php                             answers the kept scores, best first, ranked
 *
 * Run from the project root:  java stubs/ScoreServer.java [port]   (the JAD names port 8642)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class ScoreServer {

  final List<Object[]> scores = new ArrayList<>();
  final HttpServer server;

  public ScoreServer(int port) throws Exception {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/highscore.php", this::keep);
    server.createContext("/loadscore.php", this::list);
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  void keep(HttpExchange ex) throws java.io.IOException {
    String name = null, score = null;
    String query = ex.getRequestURI().getRawQuery();
    for (String pair : query == null ? new String[0] : query.split("&")) {
      String[] kv = pair.split("=", 2);
      String value = kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "";
      if (kv[0].equals("ewuserid")) name = value;
      if (kv[0].equals("ewscore")) score = value;
    }
    String answer;
    try {
      if (name == null || name.isEmpty()) throw new IllegalArgumentException("no name");
      int points = Integer.parseInt(score);
      synchronized (scores) {
        scores.add(new Object[] { name, points });
      }
      answer = "OK";
    } catch (RuntimeException e) {
      answer = "ERROR: name and a whole-number score are needed";
    }
    answer(ex, answer);
  }

  void list(HttpExchange ex) throws java.io.IOException {
    StringBuilder sb = new StringBuilder();
    synchronized (scores) {
      scores.sort((a, b) -> (Integer) b[1] - (Integer) a[1]);
      for (int i = 0; i < scores.size(); i++) {
        sb.append(i + 1).append(". ").append(scores.get(i)[0]).append('|').append(scores.get(i)[1]).append("||");
      }
    }
    answer(ex, sb.toString());
  }

  static void answer(HttpExchange ex, String text) throws java.io.IOException {
    byte[] body = ("<RET>" + text + "</RET>").getBytes("ISO-8859-1");   // the MIDlet reads a byte a char
    ex.sendResponseHeaders(200, body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
    new ScoreServer(port);
    System.out.println("high-score stand-in on http://127.0.0.1:" + port);
  }
}
