/*
 * Pure checks that decide whether a route push payload matches the configured session and whether
 * a path prefix is well formed.
 */
package com.ixvemex.oficina;

import java.util.Map;

final class RouteMessagePolicy {
  static boolean accepts(
      boolean configured,
      String company,
      String user,
      String binding,
      Map<String, String> data) {
    // Binding, company and user must each be non-empty and equal to the payload; the route is 1 to
    // 9 digits with no leading zero, and id is 1 to 100 letters, digits or hyphens.
    return configured
        && data != null
        && "route".equals(data.get("type"))
        && !binding.isEmpty()
        && binding.equals(data.get("binding"))
        && !company.isEmpty()
        && company.equals(data.get("company"))
        && !user.isEmpty()
        && user.equals(data.get("user"))
        && data.get("route") != null
        && data.get("route").matches("[1-9][0-9]{0,8}")
        && data.get("id") != null
        && data.get("id").matches("[a-zA-Z0-9-]{1,100}");
  }

  /**
   * For example, /oficina/norte_1 passes, while /oficina/ and /oficina/Norte fail.
   */
  static boolean validPrefix(String prefix) {
    return prefix != null && prefix.matches("(?:/oficina/[a-z0-9_-]+)?");
  }
}
