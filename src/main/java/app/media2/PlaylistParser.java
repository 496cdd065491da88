package app.media2;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PlaylistParser {
  private Map<String, String> headers;
  private String baseUrl;
  /**
   * Null headers become an empty map so fetchContent can always iterate them.
   */
  public PlaylistParser(String url, Map<String, String> requestHeaders) {
    baseUrl = url;
    headers = requestHeaders != null ? requestHeaders : new HashMap<>();
  }
  public String resolveUrl(String stringUrl) {
    stringUrl = stringUrl.trim().replace("\\", "/");
    baseUrl = baseUrl.trim();
    if (baseUrl.lastIndexOf("/") < 8) {
      baseUrl += "/";
    }
    if (stringUrl.length() > 7
        && (stringUrl.substring(0, 7).equals("http://")
            || stringUrl.substring(0, 8).equals("https://"))) {
      // Is a absolute url
      return stringUrl;
    } else if (stringUrl.substring(0, 1).equals("/")) {
      // Is a domain relative path
      final int urlProtocol = 8;
      return baseUrl.substring(0, baseUrl.indexOf("/", urlProtocol)) + stringUrl;
    } else {
      // Is a relative path to the manifest Url
      return baseUrl.substring(0, baseUrl.lastIndexOf("/") + 1) + stringUrl;
    }
  }

  public ArrayList parseVariants() {
    ArrayList<Map<String, String>> resultsList = new ArrayList<>();
    String manifest = fetchContent();
    int bandwidthDiv = 1000;
    // Rows may keep a trailing "\r"; the URL row is trimmed in resolveUrl, a tag's attributes here.
    String[] rows = manifest.split("\n");
    // A failed download returns "", whose only row fails this check, so the list comes back empty.
    if (!rows[0].trim().equals("#EXTM3U")) {
      return resultsList;
    }
    String streamLabel = "#EXT-X-STREAM-INF:";
    String separator = "=";
    String tagDelimiter = ",";

    // Stops one row short because each tag's URI is read from the following row.
    for (int i = 0; i < rows.length - 1; i++) {
      if (rows[i].length() > 18 && rows[i].substring(0, 18).equals(streamLabel)) {
        String content = rows[i].substring(18).trim();
        String url = resolveUrl(rows[i + 1]);
        Map<String, String> item = new HashMap<>();
        item.put("url", url);
        item.put("bandwidth", "");
        item.put("resolution", "");

        String bandwidthTag = "BANDWIDTH=";
        String resolutionTag = "RESOLUTION=";
        // The leading comma avoids matching inside AVERAGE-BANDWIDTH; the fallback covers
        // BANDWIDTH as the first attribute.
        int pos = content.indexOf(tagDelimiter + bandwidthTag);
        if (pos == -1) {
          pos = content.indexOf(bandwidthTag);
        }
        if (pos != -1) {
          // Skips the comma; the value is read after the next "=" in either case.
          pos += 1;
          int end =
              content.indexOf(tagDelimiter, pos) > 0
                  ? content.indexOf(tagDelimiter, pos)
                  : content.length();
          // Integer division: BANDWIDTH=1280000 gives "1280kbps". A non-numeric value throws
          // NumberFormatException to the caller.
          int value = Integer.parseInt(content.substring(content.indexOf(separator, pos) + 1, end));
          item.put("bandwidth", value / bandwidthDiv + "kbps");
        }

        pos = content.indexOf(tagDelimiter + resolutionTag);
        if (pos == -1) {
          pos = content.indexOf(resolutionTag);
        }
        if (pos != -1) {
          pos += 1;
          int end =
              content.indexOf(tagDelimiter, pos) > 0
                  ? content.indexOf(tagDelimiter, pos)
                  : content.length();
          item.put("resolution", content.substring(content.indexOf(separator, pos) + 1, end));
        }

        resultsList.add(item);
      }
    }

    return resultsList;
  }

  public String fetchContent() {
    String manifest = "";
    try {
      URL url = new URL(baseUrl);
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.setRequestMethod("GET");

      // Set custom headers
      for (String key : headers.keySet()) {
        conn.setRequestProperty(key, headers.get(key));
      }

      // Follow redirects
      int status = conn.getResponseCode();
      // By default HttpURLConnection follows same-protocol redirects itself; getURL() is then the
      // address it ended at, so later relative URIs resolve against the redirected location.
      baseUrl = conn.getURL().toString();
      // The redirects it does not follow are mostly cross-protocol; 307 has no named constant.
      if (status == HttpURLConnection.HTTP_MOVED_PERM
          || status == HttpURLConnection.HTTP_MOVED_TEMP
          || status == HttpURLConnection.HTTP_SEE_OTHER
          || status == 307) {
        String location = conn.getHeaderField("location");
        if (location.length() > 0) {
          conn.disconnect();
          // Later relative URIs then resolve against the redirected location.
          baseUrl = location; // Change the base URL
          return fetchContent(); // Recursively fetch content
        }
      }

      InputStream inputStream = conn.getInputStream();
      byte[] buffer = new byte[1024]; // Buffer size
      int bytesRead;
      while ((bytesRead = inputStream.read(buffer)) != -1) {
        manifest += new String(buffer, 0, bytesRead);
      }
      inputStream.close();

      conn.disconnect(); // Close the connection
    } catch (Exception e) {
      e.printStackTrace();
    }
    return manifest;
  }
}
