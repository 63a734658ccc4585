/*
 * Tests the synoptic content and command servlets over HTTP through the shared embedded server in
 * WebappServer. groundFloor fetches synoptic 1 as SVG, and nodeData parses the JSON in its
 * metadata element. Most assertions pick items by index, so they depend on the order in which the
 * server lists the nodes. Commands are posted as JSON to /command and checked two ways: by the
 * answer's label and by the lines the server's logger left in WebappServer.serverLog. The last
 * test calls CommandUtils.unmarshalCommandArgs directly on bytes it builds by hand.
 */
package axs.web.synoptic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The content of a synoptic, with the data of each kind of node, and the commands run on its devices.
 */
public class SynopticContentAndCommandTest {

	/**
	 * One mapper shared by every test; it turns expected text into trees, and comparing trees
	 * ignores the order of object keys.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private static JsonNode json(String text) throws Exception {
		return MAPPER.readTree(text);
	}

	/**
	 * Fetches synoptic 1 and checks its status and content type, lowercased so the charset's case
	 * does not matter. The factory's default parser is not namespace aware, so later lookups by
	 * tag name match the literal names written in the SVG.
	 */
	private static Document groundFloor() throws Exception {
		WebappServer.Response response = WebappServer.get("/content?id=1");
		assertEquals(200, response.status);
		assertEquals("image/svg+xml;charset=utf-8", response.contentType.toLowerCase());
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(response.body));
	}

	/**
	 * Reads the text of the first metadata element as the node data. If the SVG has no metadata
	 * element, item(0) is null and the test ends with a NullPointerException.
	 */
	private static JsonNode nodeData(Document svg) throws Exception {
		return json(svg.getElementsByTagName("metadata").item(0).getTextContent());
	}

	/**
	 * Collects the method names of a commands array into a set, so the assertions ignore order and
	 * duplicates.
	 */
	private static Set<String> methods(JsonNode commands) {
		Set<String> methods = Sets.newHashSet();
		for (JsonNode command : commands) {
			methods.add(command.get("method").asText());
		}
		return methods;
	}

	@Test
	public void contentIsTheSvgWithTheDataOfEachNode() throws Exception {
		Document svg = groundFloor();
		JsonNode data = nodeData(svg);
		JsonNode items = data.get("items");
		// The count of g elements in the whole SVG, nested ones included.
		assertEquals(15, svg.getElementsByTagName("g").getLength());
		assertEquals("Ground floor", data.get("synopticName").asText());
		Element root = svg.getDocumentElement();
		// Compares the metadata's width and height with the root svg attributes as text, so the
		// two must be written the same way.
		assertEquals(root.getAttribute("width"), data.get("svgSettings").get("width").asText());
		assertEquals(root.getAttribute("height"), data.get("svgSettings").get("height").asText());
		// Array equality is ordered, so the actions must come with id 2 before id 1.
		assertEquals(json("[{\"actionId\": 2, \"actionName\": \"Evacuate\"}, {\"actionId\": 1, \"actionName\": \"Lock down\"}]"),
				data.get("actions"));
		// Worked example: items 0 to 4 have nodeType 0, item 5 has type 1, item 6 has type 2, and
		// item 13 has type 9, one kind per item.
		for (int i = 0; i < items.size(); i++) {
			assertEquals(i < 5 ? 0 : i - 4, items.get(i).get("nodeType").asInt());
		}

		JsonNode hall = items.get(0);
		assertEquals("Hall", hall.get("beanName").asText());
		assertEquals(2, hall.get("synopticId").asInt());
		assertTrue(hall.get("actions").asBoolean());
		assertEquals(45.4647, hall.get("geo").get("lat").asDouble(), 0.0001);
		assertEquals(2, items.get(5).get("synopticId").asInt());
		assertEquals(json("{\"method\": \"setArmed\", \"rightType\": 2, \"targetId\": 102, \"targetType\": 2}"),
				items.get(6).get("command"));
		assertEquals("Lock down", items.get(8).get("actionName").asText());

		// Item 9 is a summary of objects 103, 104 and 105. Each of its commands leaves targetId
		// null and carries a reference that names the targetId field.
		JsonNode summary = items.get(9);
		assertEquals(json("[103, 104, 105]"), summary.get("summarizedId"));
		assertEquals(ImmutableSet.of("clearCounter", "setArmed", "setDisarmed", "sendRequestStatus", "acknowledge",
				"setForced", "setOutputOn"), methods(summary.get("commands")));
		for (JsonNode command : summary.get("commands")) {
			assertTrue(command.get("targetId").isNull());
			assertEquals(json("[[\"targetId\"]]"), command.get("summarizedIdRefs"));
		}

		// Item 10 is a sequence of three steps. The third step is a summary step, so it carries
		// its own null targetId, its refs and its summarized ids.
		assertEquals(json("[{\"method\": \"setDisarmed\", \"rightType\": 2, \"targetId\": 102, \"targetType\": 2, \"targetName\": \"Vault\"},"
				+ " {\"method\": \"clearCounter\", \"rightType\": 2, \"targetId\": 101, \"targetType\": 2, \"targetName\": \"Hall\"},"
				+ " {\"method\": \"setArmed\", \"rightType\": 2, \"targetId\": null, \"targetType\": 2, \"targetName\": \"Fences\","
				+ " \"summarizedIdRefs\": [[\"targetId\"]], \"summarizedId\": [103, 104, 105]}]"),
				items.get(10).get("sequence"));
		assertEquals(2, items.get(11).get("synopticId").asInt());
		// asText turns either a number or a string 12 into "12", so both forms pass.
		assertEquals("12", items.get(12).get("zoneCount").asText());
		// The args field is a JSON string that must itself be parsed. It holds a typed array: a
		// class name, then the values 30 and "night".
		assertEquals(json("[\"[Ljava.io.Serializable;\", [30, \"night\"]]"),
				json(items.get(13).get("command").get("args").asText()));
	}

	@Test
	public void zoneCommandsFollowRightsTypologyAndSecurityPanel() throws Exception {
		// Items 0 to 4 are the five zones of type 0. Each expected set is exact, so a command
		// added or lost in the menu fails the test.
		JsonNode items = nodeData(groundFloor()).get("items");
		// generic zone, never armed; the operator may not set it available
		assertEquals(ImmutableSet.of("clearCounter"), methods(items.get(0).get("commands")));
		assertEquals(ImmutableSet.of("setArmed", "setDisarmed"), methods(items.get(1).get("commands")));
		// perimetric zones: on a Galaxy HSYCO server, on a Galaxy Jace, on a CEI S81
		assertEquals(ImmutableSet.of("setArmed", "setDisarmed", "acknowledge", "setForced"),
				methods(items.get(2).get("commands")));
		assertEquals(ImmutableSet.of("setArmed", "setDisarmed", "sendRequestStatus", "setForced"),
				methods(items.get(3).get("commands")));
		assertEquals(ImmutableSet.of("setArmed", "setDisarmed", "sendRequestStatus", "acknowledge", "setOutputOn"),
				methods(items.get(4).get("commands")));
	}

	@Test
	public void contentOfAMissingSynopticIsNotFound() throws Exception {
		// Synoptic 9 does not exist. The answer is a 404 that still carries the usual empty record
		// envelope.
		WebappServer.Response response = WebappServer.get("/content?id=9");
		assertEquals(404, response.status);
		assertEquals(json("{\"success\": false, \"total\": 0, \"records\": []}"), response.json());
	}

	/**
	 * Requires status 200. Refused commands answer 500, so the tests that expect a refusal post
	 * directly instead.
	 */
	private static JsonNode command(String body) throws Exception {
		WebappServer.Response response = WebappServer.post("/command", body);
		assertEquals(200, response.status);
		return response.json();
	}

	/**
	 * The expected answer for a message: a label under the gui prefix.
	 */
	private static JsonNode label(String label) throws Exception {
		return json("{\"type\": \"label\", \"prefix\": \"gui\", \"label\": \"" + label + "\"}");
	}

	@Test
	public void commandRunsThroughTheServerAndAnswersItsResult() throws Exception {
		// These answers differ only by target id and method, so they follow from the result the
		// server holds for each bean and method.
		assertEquals(label("Dialog.info.commandRequested"),
				command("{\"targetId\": 102, \"targetType\": 2, \"rightType\": 2, \"method\": \"setArmed\"}"));
		assertEquals(label("Dialog.info.commandExecuted"),
				command("{\"targetId\": 101, \"targetType\": 2, \"rightType\": 2, \"method\": \"clearCounter\"}"));
		assertEquals(label("Dialog.info.commandSuccess"),
				command("{\"targetId\": 104, \"targetType\": 2, \"rightType\": 2, \"method\": \"sendRequestStatus\"}"));
		assertEquals(label("Dialog.error.commandFailed.noArgs"),
				command("{\"targetId\": 105, \"targetType\": 2, \"rightType\": 2, \"method\": \"sendRequestStatus\"}"));
		assertEquals(json("{\"type\": \"number\", \"number\": 42}"),
				command("{\"targetId\": 201, \"targetType\": 3, \"rightType\": 3, \"method\": \"getSystemStats\"}"));
		// the camera's field referent is a field manager, whose parent is the WSM
		assertEquals(json("{\"type\": \"string\", \"string\": \"FM-1 board rev. B\"}"),
				command("{\"targetId\": {\"op\": \"toWsm\", \"val\": 301}, \"targetType\": 8, \"rightType\": 3,"
						+ " \"method\": \"getHardwareInfo\"}"));
		// The log shows that target 301 went to WSM 801. The "[]" means args arrived as an empty
		// array: the server logs null args as "()".
		assertTrue(WebappServer.serverLog.contains("Executed getHardwareInfo[] on WSM 801"));
	}

	@Test
	public void commandWithArgumentsSendsThemAsTheContentWritesThem() throws Exception {
		// Sends item 13's command exactly as the content wrote it. The log line shows the
		// arguments decoded as 30 and night.
		JsonNode withArgs = nodeData(groundFloor()).get("items").get(13).get("command");
		assertEquals(label("Dialog.info.commandRequested"), command(MAPPER.writeValueAsString(withArgs)));
		assertTrue(WebappServer.serverLog.contains("Executed setArmed[30, night] on Zone 102"));

		// only plain values: an argument of another class is not made
		WebappServer.Response response = WebappServer.post("/command", "{\"targetId\": 102, \"targetType\": 2, \"rightType\": 2,"
				+ " \"method\": \"setArmed\", \"args\": \"[\\\"[Ljava.io.Serializable;\\\", [[\\\"java.util.ArrayList\\\", [30]]]]\"}");
		assertEquals(500, response.status);
		// serverLog is shared and never cleared, so this check also needs no earlier test to have
		// logged the same line.
		assertFalse(WebappServer.serverLog.contains("Executed setArmed[[30]] on Zone 102"));
	}

	@Test
	public void commandIsRefusedWithoutRightTypeOrTarget() throws Exception {
		// Each pair is a request and a fragment of its 500 answer. Method available is refused for
		// want of a right. Type 3 paired with right type 2 is an invalid type. Target id 0 means
		// there is no target.
		String[][] refused = {
				{"{\"targetId\": 101, \"targetType\": 2, \"rightType\": 2, \"method\": \"available\"}", "No right."},
				{"{\"targetId\": 201, \"targetType\": 3, \"rightType\": 2, \"method\": \"clearCounter\"}", "Invalid type."},
				{"{\"targetId\": 0, \"targetType\": 2, \"rightType\": 2, \"method\": \"clearCounter\"}", "No target."}};
		for (String[] request : refused) {
			WebappServer.Response response = WebappServer.post("/command", request[0]);
			assertEquals(500, response.status);
			assertTrue(response.text(), response.text().contains(request[1]));
		}
	}

	@Test
	public void argumentsThatDoNotDecodeAreDropped() throws Exception {
		// Builds the blob: 4 bytes for the name's length 3, then 12 bytes for r, u and n, one int
		// each, then 4 bytes for an argument count of 1. Last come 14 plain bytes that are not a
		// Java serialization stream.
		ByteArrayOutputStream blob = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(blob);
		out.writeInt(3);
		for (char c : "run".toCharArray()) {
			out.writeInt(c);
		}
		out.writeInt(1);
		out.writeBytes("not serialized");
		// The name still decodes, but undecodable arguments give a count of 0 and null args
		// instead of an exception.
		CommandUtils.CommandWithArgsParams params = CommandUtils.unmarshalCommandArgs(blob.toByteArray());
		assertEquals("run", params.commandName);
		assertEquals(0, params.numOfArgs);
		assertNull(params.args);
	}
}
