/*
 * Answers a GET with JSON records for objects whose geoposition is a single point. It builds one
 * GeopositionFilter, limited to geo-shown objects and optionally to one id parameter. It reads
 * descriptors of four bean types through the session's ClientManager and appends a summary record
 * for each one located at a point. The reply carries records, success and total.
 */
package axs.web.synoptic;

import axs.client.ClientManager;
import axs.web.Parameters;
import axs.web.jackson.Jackson;
import axs.web.shiro.AxsSubject;
import axs.wsm.data.query.GeopositionFilter;
import axs.wsm.descriptor.ControllableDescriptor;
import axs.wsm.descriptor.Geopositionable;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.primitives.UnsignedInts;

import java.io.IOException;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet returns a JSON object with the property total
 * specifying the number of geo positioned objects and an array
 * "records" of objects containing summary information for each
 * geo positioned object.
 */
public class GeopositionableJsonServlet
        extends HttpServlet {
    private static final long serialVersionUID = 1L;

    /**
     * Accepts ids in the form addPositioned writes them: a hex bean id of up to 8 digits, a dash,
     * then a hex bean type of up to 4 digits. For example, "1a-4c" gives id 26 and type 76.
     */
    private final Pattern idPattern = Pattern.compile("(\\p{XDigit}{1,8})-(\\p{XDigit}{1,4})");

    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        final String idString = Parameters.get(request, "id", null);

        final ClientManager client = AxsSubject.getClientManager();

        final GeopositionFilter filter = new GeopositionFilter();

        filter.setGeoEnabledPolicy(GeopositionFilter.GeoEnabledPolicy.GEO_SHOWN);
        // A missing or non-matching id leaves the filter without an id, so every geo-shown object
        // of the four types is returned.
        if (idString != null) {
            final Matcher m = idPattern.matcher(idString);
            if (m.matches()) {
                // parseUnsignedInt accepts values up to ffffffff, which wrap to negative ints. The
                // type is then narrowed to short, so "ffff" becomes -1.
                filter.setId(UnsignedInts.parseUnsignedInt(m.group(1), 16));
                filter.setBeanType((short) UnsignedInts.parseUnsignedInt(m.group(2), 16));
            }
        }

        final ObjectNode result = Jackson.newMapper().getNodeFactory().objectNode();
        final ArrayNode geopositionObjects = result.putArray("records");

        // Only the first type is flagged controllable, which is what lets addPositioned cast those
        // descriptors to ControllableDescriptor to read their synoptic id.
        addPositioned(geopositionObjects, client.readDescriptor((short) 159, filter), true);
        addPositioned(geopositionObjects, client.readDescriptor((short) 13, filter), false);
        addPositioned(geopositionObjects, client.readDescriptor((short) 23, filter), false);
        addPositioned(geopositionObjects, client.readDescriptor((short) 218, filter), false);

        response.setStatus(HttpServletResponse.SC_OK);
        result.put("success", true);
        // total counts the records actually added, not the descriptors read, because descriptors
        // without a point position are skipped.
        result.put("total", geopositionObjects.size());
        Jackson.writeJsonTree(response, result);
    }

    private void addPositioned(final ArrayNode allPositioned, final Collection<? extends Geopositionable> positioned, final boolean controllable) {
        for (final Geopositionable geopositionable : positioned) {
            if (geopositionable.getGeo().getHash().isPoint()) {
                final ObjectNode node = allPositioned.addObject();
                // The combined id uses the same hex form that idPattern parses, so a client can
                // send it back as the id parameter.
                node.put("id", UnsignedInts.toString(geopositionable.getId(), 16) + '-' + UnsignedInts.toString(geopositionable.getType(), 16));
                node.put("beanId", geopositionable.getId());
                node.put("beanType", geopositionable.getType());
                node.put("name", geopositionable.getName());
                node.put("description", geopositionable.getDescription());
                node.put("controllable", controllable);
                node.put("latitude", geopositionable.getGeo().getHash().getLatitude());
                node.put("longitude", geopositionable.getGeo().getHash().getLongitude());
                // Non-controllable records carry synopticId 0.
                node.put("synopticId", controllable ? ((ControllableDescriptor) geopositionable).getSynopticId() : 0);
            }
        }
    }
}
