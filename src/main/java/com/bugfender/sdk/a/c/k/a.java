/*
 * Turns device, issue and session identifiers into URLs under one base address and key, both fixed
 * at construction; each public method only picks the resource segment passed to the shared private
 * builder.
 */
package com.bugfender.sdk.a.c.k;

import java.net.MalformedURLException;
import java.net.URL;

public class a {

  private final String baseUrl;
  private final String encodedApiKey;

  public a(String apiKey, String baseUrl) {
    this.baseUrl = baseUrl;
    this.encodedApiKey = com.bugfender.sdk.a.c.a.a(apiKey);
  }

  public URL a(String deviceId) {
    return a("device", deviceId);
  }

  public URL b(String issueId) {
    return a("issue", issueId);
  }

  public URL c(String sessionId) {
    return a("session", sessionId);
  }

  // Builds <base>/intent/<encoded key>/<resource>/<id>
  private URL a(String resource, String id) {
    try {
      StringBuilder url = new StringBuilder(this.baseUrl);
      if (!this.baseUrl.endsWith("/"))
        url.append("/");

      if (!this.baseUrl.contains("intent"))
        url.append("intent").append("/");

      return new URL(url.append(this.encodedApiKey)
          .append("/").append(resource)
          .append("/").append(id)
          .toString());
    } catch (MalformedURLException e) {
      // Callers receive null rather than an exception when the assembled string is not a valid
      // URL.
      return null;
    }
  }
}
