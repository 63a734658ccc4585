// Stand-in for the WSM server's axs.wsm.core.WSM: loads the stand-in server's data file (-Dwsm.data, else stubs/wsm-data.json).
package axs.wsm.core;

import axs.wsm.beans.OperatorBean;
import axs.wsm.beans.StationBean;
import axs.wsm.data.DataException;
import axs.wsm.descriptor.AlarmListDescriptor;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public final class WSM {

	public static final ObjectMapper MAPPER = new ObjectMapper()
			.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private static final Logger logger = Logger.getLogger("wsm.WSM");
	private static Site site;

	private WSM() {
	}

	/** The site the data file describes. */
	public static class Site {
		public OperatorBean operator;
		public StationBean station;
		public Map<String, JsonNode> configurations = Collections.emptyMap();
		public Map<String, List<JsonNode>> descriptors = Collections.emptyMap();
		public Map<String, List<JsonNode>> beans = Collections.emptyMap();
		public Map<String, int[]> summarized = Collections.emptyMap();
		public List<AlarmListDescriptor> alarms = Collections.emptyList();
		public Map<String, Map<String, JsonNode>> results = Collections.emptyMap();
	}

	public static synchronized Site getSite() {
		if (site == null) {
			File file = new File(System.getProperty("wsm.data", "stubs/wsm-data.json"));
			logger.info("Reading " + file.getAbsolutePath());
			try {
				site = MAPPER.readValue(file, Site.class);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return site;
	}

	/** Copies the named configuration of the data file onto the settings. */
	public static void getCachedConfiguration(String name, Object settings) throws DataException {
		JsonNode configuration = getSite().configurations.get(name);
		if (configuration == null) {
			return;
		}
		try {
			MAPPER.readerForUpdating(settings).readValue(configuration);
		} catch (IOException e) {
			throw new DataException(0, "Invalid configuration " + name + ": " + e.getMessage());
		}
	}
}
