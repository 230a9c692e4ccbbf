/*
 * Fetches the host's status page, cuts out the text between the body tags and parses it as a
 * Download; any failure reaches the caller as an IOException.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's server statistics from the Shoutcast status page /7.html of its host.
 */
final class MetadataTask extends TrackInfoTask<String> {
  MetadataTask(Callback callback) {
    super(callback);
  }

  @Override
  Download load(String uri) throws IOException {
    // Resolving an absolute path keeps the stream's scheme, host and port but replaces its path
    // and query.
    final HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
    // The server answers the status page only to browsers.
    connection.setRequestProperty("User-Agent", "Mozilla/5.0");
    connection.setConnectTimeout(15000);
    connection.setReadTimeout(15000);
    // A status of 400 or more makes getInputStream throw, so error pages never reach the parser.
    try (InputStream in = connection.getInputStream()) {
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      final byte[] buffer = new byte[4096];
      for (int n; (n = in.read(buffer)) != -1; ) {
        out.write(buffer, 0, n);
      }
      // <html>...<body>current,online,peak,max,unique,bitrate,title</body></html>
      final String html = out.toString("UTF-8");
      try {
        // The (?is) flags let . span line breaks and ignore case; a page without a body pair stays
        // whole and then fails to parse.
        return new Download(html.replaceAll("(?is).*<body>(.*)</body>.*", "$1"));
      } catch (RuntimeException e) {
        throw new IOException("Not a status page: " + html, e);
      }
    } finally {
      connection.disconnect();
    }
  }
}
