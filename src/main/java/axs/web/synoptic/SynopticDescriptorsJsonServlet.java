/*
 * Lists the descriptors read under type 53, the type SynopticContentSvgServlet loads synoptics
 * with, as JSON holding their names under records, a success flag and the number of records.
 */
package axs.web.synoptic;

import axs.web.ObjectName;
import axs.web.jackson.Jackson;
import axs.web.shiro.AxsSubject;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SynopticDescriptorsJsonServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Collection synopticsCollection = AxsSubject.getClientManager().readDescriptor((short) 53);
        // ObjectName.from turns the raw descriptor collection into the name list that is sent, and
        // total is that list's size.
        List<ObjectName> names = ObjectName.from(synopticsCollection);
        resp.setStatus(HttpServletResponse.SC_OK);
        Jackson.writeJson(resp, Jackson.mapOf("records", names, "success", Boolean.TRUE, "total", names.size()));
    }
}
