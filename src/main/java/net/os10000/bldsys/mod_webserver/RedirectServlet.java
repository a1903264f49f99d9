/*
 * A servlet that answers every request, whatever its method or path, with a redirect to the one
 * target given at construction.
 */
package net.os10000.bldsys.mod_webserver;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RedirectServlet extends HttpServlet {

  String target;

  public RedirectServlet(String target) {
    this.target = target;
  }

  @Override
  public void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
    res.sendRedirect(target);
  }

}
