package com.zalvolor.ad3yarsaadgamidimp3.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * STAND-IN for the podcast servers the app's feeds live on, for the tests and the start command.
 * A small HTTP server on 127.0.0.1 (port 8097 unless set) serving /podcast21307/feed.xml and
 * /podcast21308/feed.xml, RSS 2.0 feeds of three episodes each, and the short WAV files their
 * enclosures name (/podcast2130N/episodeI.wav, tones generated here). Any other path is a 404.
 * Run alone: java -cp target/classes com.zalvolor.ad3yarsaadgamidimp3.stubs.PodcastHost [port]
 */
public final class PodcastHost {
  public static final int DEFAULT_PORT = 8097;
  static final String[] PODCASTS = {"podcast21307", "podcast21308"};
  static final int EPISODES = 3;
  /** Episode dates, newest first: RFC 822 with a numeric zone in one feed, a named one in the other. */
  private static final String[][] DATES = {
      {"Fri, 07 Mar 2025 08:00:00 +0000", "Fri, 28 Feb 2025 08:00:00 +0000", "Fri, 21 Feb 2025 08:00:00 +0000"},
      {"Mon, 10 Mar 2025 18:30:00 GMT", "Mon, 03 Mar 2025 18:30:00 GMT", "Mon, 24 Feb 2025 18:30 GMT"}};
  private static final int SAMPLE_RATE = 4000;

  private final int port;
  private final List<String> served;
  private HttpServer server;

  /** Serves the named podcasts (e.g. "podcast21307"), all of them when none is named. */
  public PodcastHost(int port, String... podcasts) {
    this.port = port;
    served = Arrays.asList(podcasts.length > 0 ? podcasts : PODCASTS);
  }

  public PodcastHost() {
    this(DEFAULT_PORT);
  }

  public int getPort() {
    return port;
  }

  /** Waits up to 30 s for the port, which another run on this machine may still hold. */
  public synchronized void start() throws IOException {
    long deadline = System.currentTimeMillis()+30000;
    while (server == null) {
      try {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      } catch (BindException e) {
        if (System.currentTimeMillis() > deadline) {
          throw e;
        }
        try {
          Thread.sleep(500);
        } catch (InterruptedException ie) {
          throw e;
        }
      }
    }
    server.createContext("/", this::handle);
    server.start();
  }

  public synchronized void stop() {
    if (server != null) {
      server.stop(0);
      server = null;
    }
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    byte[] body = content(path);
    if (body == null) {
      body = ("Not found: "+path).getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(404, body.length);
    } else {
      exchange.getResponseHeaders().set("Content-Type", path.endsWith(".xml") ? "application/rss+xml" : "audio/wav");
      exchange.sendResponseHeaders(200, "HEAD".equals(exchange.getRequestMethod()) ? -1 : body.length);
    }
    try (OutputStream out = exchange.getResponseBody()) {
      if (!"HEAD".equals(exchange.getRequestMethod())) {
        out.write(body);
      }
    }
  }

  /** The body served at path, null for none. */
  private byte[] content(String path) {
    for (int p = 0; p < PODCASTS.length; p++) {
      String base = "/"+PODCASTS[p]+"/";
      if (!served.contains(PODCASTS[p])) {
        continue;
      }
      if (path.equals(base+"feed.xml")) {
        return feed(p).getBytes(StandardCharsets.UTF_8);
      }
      for (int i = 1; i <= EPISODES; i++) {
        if (path.equals(base+"episode"+i+".wav")) {
          return wav(i, 220*(p+i));
        }
      }
    }
    return null;
  }

  private String feed(int p) {
    String name = "Podcast "+PODCASTS[p].substring(7);
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        +"<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>\n"
        +"<title>"+name+"</title><link>http://localhost:"+port+"/"+PODCASTS[p]+"/</link>"
        +"<description>Episodes of "+name+" (stand-in feed)</description>\n");
    for (int i = 1; i <= EPISODES; i++) {
      String url = "http://localhost:"+port+"/"+PODCASTS[p]+"/episode"+i+".wav";
      xml.append("<item><title>").append(name).append(", episode ").append(i).append("</title>")
          .append("<description><![CDATA[Episode ").append(i).append(" of ").append(name).append(".]]></description>")
          .append("<pubDate>").append(DATES[p][i-1]).append("</pubDate>")
          .append("<enclosure url=\"").append(url).append("\" length=\"").append(wav(i, 0).length)
          .append("\" type=\"audio/wav\"/><guid>").append(url).append("</guid>")
          .append("<itunes:duration>0:0").append(i).append("</itunes:duration></item>\n");
    }
    return xml.append("</channel></rss>\n").toString();
  }

  /** A mono 8-bit PCM WAV file of a tone, seconds long. */
  private static byte[] wav(int seconds, int hertz) {
    int n = seconds*SAMPLE_RATE;
    byte[] b = new byte[44+n];
    String[] tags = {"RIFF", "WAVE", "fmt ", "data"};
    int[] at = {0, 8, 12, 36};
    for (int t = 0; t < tags.length; t++) {
      System.arraycopy(tags[t].getBytes(StandardCharsets.US_ASCII), 0, b, at[t], 4);
    }
    int[][] fields = {{4, 36+n, 4}, {16, 16, 4}, {20, 1, 2}, {22, 1, 2}, {24, SAMPLE_RATE, 4}, {28, SAMPLE_RATE, 4},
        {32, 1, 2}, {34, 8, 2}, {40, n, 4}};
    for (int[] f : fields) {
      for (int k = 0; k < f[2]; k++) {
        b[f[0]+k] = (byte) (f[1] >> (8*k));
      }
    }
    for (int i = 0; i < n; i++) {
      b[44+i] = (byte) (128+60*Math.sin(2*Math.PI*hertz*i/SAMPLE_RATE));
    }
    return b;
  }

  public static void main(String[] args) throws IOException {
    PodcastHost host = new PodcastHost(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
    host.start();
    System.out.println("Podcast host: http://localhost:"+host.getPort()+"/podcast21307/feed.xml and /podcast21308/feed.xml");
  }
}
