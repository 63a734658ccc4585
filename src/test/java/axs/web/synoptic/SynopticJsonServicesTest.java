/*
 * Tests the listener's start-up and the JSON services through WebappServer's shared embedded
 * server. The first test reads the attributes the webapp's start put on the servlet context. The
 * others get or post a path and compare the whole JSON answer with an expected tree.
 */
package axs.web.synoptic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import axs.util.configuration.Configuration;
import axs.web.AvailableCriteria;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;

import javax.servlet.ServletContext;

import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

/**
 * The JSON services and the start of the webapp, against the stand-in server's data.
 */
public class SynopticJsonServicesTest {

	private static JsonNode json(String text) throws Exception {
		return new ObjectMapper().readTree(text);
	}

	@Test
	public void startPublishesConfigurationAndCommandMetadata() throws Exception {
		// start returns the same context on every call. This test therefore sees the attributes
		// published when the shared server first started, whichever test ran first.
		WebAppContext webapp = WebappServer.start();
		ServletContext context = webapp.getServletContext();
		Configuration conf = (Configuration) context.getAttribute(Configuration.class.getName());
		// Entry equality compares key and value only. The key must be a Short, hence the cast: a
		// Short never equals an Integer.
		assertEquals(Maps.immutableEntry((short) 27, "application.SynopticApplication.view"), conf.get("PERMISSIONS"));
		assertEquals(AvailableCriteria.BROAD_OPERATOR, conf.get("AVAILABLE"));
		// The metadata is stored under its class name, as the configuration is.
		assertTrue(context.getAttribute(CommandMetadata.class.getName()) instanceof CommandMetadata);
		// their init fails without the CommandMetadata
		assertNotNull(webapp.getServletHandler().getServlet("command").ensureInstance());
		assertNotNull(webapp.getServletHandler().getServlet("content").ensureInstance());
	}

	@Test
	public void descriptorsListTheSynoptics() throws Exception {
		// Compares the whole envelope, records in order: synoptic 1, then synoptic 2.
		assertEquals(json("{\"records\": [{\"id\": 1, \"name\": \"Ground floor\"}, {\"id\": 2, \"name\": \"Perimeter\"}],"
				+ " \"success\": true, \"total\": 2}"), WebappServer.get("/descriptors").json());
	}

	@Test
	public void linkReachableAnswersTheIdOfAnExistingSynopticOnly() throws Exception {
		// A missing synoptic still answers JSON, with an empty error, and the status is not
		// checked.
		assertEquals(json("{\"id\": 2}"), WebappServer.post("/linkReachable", "2").json());
		assertEquals(json("{\"error\": \"\"}"), WebappServer.post("/linkReachable", "9").json());
	}

	@Test
	public void alarmedListsEachUnacknowledgedObjectOnce() throws Exception {
		// Each id is beanType times 2^32 plus beanId. Example: 2 × 4294967296 + 101 = 8589934693,
		// and 3 × 4294967296 + 201 = 12884902089.
		assertEquals(json("{\"records\": [{\"id\": 8589934693, \"beanId\": 101, \"beanType\": 2},"
				+ " {\"id\": 12884902089, \"beanId\": 201, \"beanType\": 3}], \"success\": true, \"total\": 2}"),
				WebappServer.get("/alarmed").json());
	}

	@Test
	public void geopositionableListsTheShownPointObjects() throws Exception {
		// The ids are compared as the text the service writes. Coordinates are compared to within
		// 0.0001.
		JsonNode records = WebappServer.get("/geopositionable").json().get("records");
		assertEquals(2, records.size());
		JsonNode zone = records.get(0);
		assertEquals("65-2", zone.get("id").asText());
		assertTrue(zone.get("controllable").asBoolean());
		assertEquals(2, zone.get("synopticId").asInt());
		assertEquals(45.4647, zone.get("latitude").asDouble(), 0.0001);
		assertEquals(9.1885, zone.get("longitude").asDouble(), 0.0001);
		JsonNode reader = records.get(1);
		assertEquals("515-d", reader.get("id").asText());
		assertEquals(false, reader.get("controllable").asBoolean());
		assertEquals(0, reader.get("synopticId").asInt());

		// The id filter narrows the list to the one record, whose bean is 1301.
		JsonNode one = WebappServer.get("/geopositionable?id=515-d").json();
		assertEquals(1, one.get("total").asInt());
		assertEquals(1301, one.get("records").get(0).get("beanId").asInt());
	}

	@Test
	public void actionRunsOnTheBeanThroughTheServer() throws Exception {
		// Bean 999 is unknown to the server, whose lookup throws for it, and the service answers
		// 500.
		assertEquals(200, WebappServer.post("/action", "{\"actionId\": 2, \"beanId\": 103, \"beanType\": 2}").status);
		assertTrue(WebappServer.serverLog.contains("Executed runAction[2] on Zone 103"));
		assertEquals(500, WebappServer.post("/action", "{\"actionId\": 2, \"beanId\": 999, \"beanType\": 2}").status);
	}
}
