/*
 * Builds a multi-line dump of each outgoing client request and writes it to the debug log with a
 * fixed prefix. The dump holds the method, the URI, every header with its value list, and the
 * entity's toString or "None". As a ClientRequestFilter, it runs on every request of any client it
 * is registered with.
 */
package torveFen;

import java.io.IOException;
import java.net.URI;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.core.MultivaluedMap;

import main.Logger;

public class DebugLogging implements ClientRequestFilter {
  @Override
  public void filter(ClientRequestContext requestContext) throws IOException {
    StringBuilder sb = new StringBuilder();
    sb.append("HTTP Method: ").append(requestContext.getMethod()).append("\n");
    URI uri = requestContext.getUri();
    sb.append("URI: ").append(uri.toString()).append("\n");
    sb.append("Headers: \n");
    MultivaluedMap<String, Object> headers = requestContext.getHeaders();
    for (String key : headers.keySet()) {
      // headers.get returns the whole value list, so a header with two values prints as its list
      // text, e.g. Accept: [a, b].
      sb.append("  ").append(key).append(": ").append(headers.get(key)).append("\n");
    }
    if (requestContext.hasEntity()) {
      sb.append("Entity: ").append(requestContext.getEntity().toString()).append("\n");
    } else {
      sb.append("Entity: None\n");
    }
    Logger.write(Logger.LOG_LEVEL_DEBUG, "RSLOG____:" + sb.toString());
  }
}
