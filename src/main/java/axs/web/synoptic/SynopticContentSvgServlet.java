/*
 * Serves one synoptic as an SVG document. doGet loads the synoptic bean named by the id parameter
 * and answers 404 with a JSON failure body when it is absent. Otherwise it picks a locale, renders
 * the SVG through SynopticSvgConverter, and embeds the item data built by NodeDataToJson before
 * writing the XML. The shared CommandMetadata comes from the servlet context attribute set by
 * SynopticCacheInitializer, so that listener must have run before init.
 */
package axs.web.synoptic;

import axs.client.ClientManager;
import axs.gui.synoptic.svg.SynopticSvgConverter;
import axs.web.Parameters;
import axs.web.jackson.Jackson;
import axs.web.shiro.AxsSubject;
import axs.web.shiro.WebLocale;
import axs.wsm.beans.SynopticBean;
import axs.wsm.data.DataException;
import axs.wsm.util.ClientManagerBeanAccess;
import axs.wsm.util.ClientManagerImgFactory;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SynopticContentSvgServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    private CommandMetadata commandMetadata;

    @Override
    public void init() throws ServletException {
        // init fails with ServletException when the attribute is missing or of another class, so
        // the servlet never serves without metadata.
        Object attribute = getServletContext().getAttribute(CommandMetadata.class.getName());
        if (attribute instanceof CommandMetadata) {
            commandMetadata = (CommandMetadata) attribute;
        } else {
            throw new ServletException("Attribute " + CommandMetadata.class.getName() + " invalid: " + attribute);
        }
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        final int synopticId = Parameters.getInt(req, "id", 0);
        SynopticBean bean = loadSynoptic(synopticId);

        if (bean == null) {
            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
            Jackson.writeJson(resp, Jackson.mapOf("success", false, "total", 0, "records", new Object[0]));
            return;
        }

        ClientManager clientManager = AxsSubject.getClientManager();

        // Locale fallback order: the request parameter, then the operator, then the station, and
        // finally the locale the servlet container derives from the request.
        Locale locale = WebLocale.fromHtmlStyleParameter(req, "locale");
        if (locale == null)
            locale = WebLocale.fromOperator(clientManager.getOperator());
        if (locale == null)
            locale = WebLocale.fromStation(clientManager.getStation());
        if (locale == null)
            locale = req.getLocale();

        ClientManagerImgFactory imgFactory = new ClientManagerImgFactory(clientManager);
        ClientManagerBeanAccess beanAccess = new ClientManagerBeanAccess(clientManager, locale);
        SynopticSvgConverter svgConverter = new SynopticSvgConverter(bean, imgFactory, beanAccess, false);
        // The SVG DOM is generated first; the node JSON is then built from the same converter and
        // added to it before serialization.
        svgConverter.generateSvgDom();
        svgConverter.addJsonNodeData(new NodeDataToJson(svgConverter, commandMetadata).toJsonValue());

        resp.setCharacterEncoding("UTF-8");
        resp.setContentType("image/svg+xml");
        resp.setStatus(HttpServletResponse.SC_OK);

        svgConverter.toSvgXml(resp.getWriter());
    }

    private SynopticBean loadSynoptic(int synopticId) throws IOException {
        // Id 0, which is also the value used when the parameter is missing, counts as not found
        // and leads to the 404 reply.
        if (synopticId == 0) {
            return null;
        }
        try {
            return (SynopticBean) AxsSubject.getClientManager().readBean(synopticId, (short) 53);
        } catch (DataException e) {
            // Only data error code 5 is mapped to a missing synoptic; any other data error
            // propagates out of doGet.
            if (e.getErrorCode() == 5) {
                return null;
            } else {
                throw e;
            }
        }
    }
}
