// Stand-in for the WSM server and its client library's axs.client.ClientManagerImpl: an in-memory server over WSM's data file.
package axs.client;

import axs.wsm.beans.BeanUtils;
import axs.wsm.beans.ExtCameraBean;
import axs.wsm.beans.ExtCameraControllableBean;
import axs.wsm.beans.ExtHsycoIOServerBean;
import axs.wsm.beans.ExtJaceBean;
import axs.wsm.beans.ExtVcrControllableBean;
import axs.wsm.beans.ExtVcrSpectivaBean;
import axs.wsm.beans.OperatorBean;
import axs.wsm.beans.ProfileBean;
import axs.wsm.beans.StationBean;
import axs.wsm.beans.SynopticBean;
import axs.wsm.core.WSM;
import axs.wsm.data.DataException;
import axs.wsm.data.query.Filter;
import axs.wsm.data.query.IdFilter;
import axs.wsm.data.query.VisibilityOnlyFilter;
import axs.wsm.descriptor.ControllableDescriptor;
import axs.wsm.descriptor.Descriptor;
import axs.wsm.descriptor.SummaryDescriptor;
import axs.wsm.descriptor.ZoneDescriptor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

public class ClientManagerImpl implements ClientManager, ClientSession {

	private static final Logger logger = Logger.getLogger("wsm.ClientManagerImpl");
	private static final long CAMERA_SESSION_TIMEOUT = 60000;
	private static final int NOT_FOUND = 5;

	private static final ImmutableMap<Short, Class<?>> BEAN_CLASSES = ImmutableMap.<Short, Class<?>>builder()
			.put((short) 53, SynopticBean.class)
			.put((short) 74, ExtVcrSpectivaBean.class)
			.put((short) 76, ExtCameraBean.class)
			.put((short) 148, ExtJaceBean.class)
			.put((short) 171, ExtVcrControllableBean.class)
			.put((short) 178, ExtCameraControllableBean.class)
			.put((short) 194, ExtHsycoIOServerBean.class)
			.build();

	// web camera registry, server-wide: when each session was last seen, and its live views
	private static final Map<String, Long> cameraSessionsSeen = new HashMap<String, Long>();
	private static final Map<String, Integer> cameraSessionsLive = new HashMap<String, Integer>();

	private final String sessionId = UUID.randomUUID().toString();
	private final WSM.Site site = WSM.getSite();

	public String getSessionId() {
		return sessionId;
	}

	@Override
	public OperatorBean getOperator() {
		return site.operator;
	}

	@Override
	public ProfileBean getProfile() {
		return site.operator.getProfile();
	}

	@Override
	public StationBean getStation() {
		return site.station;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> Collection<T> alarmList(Filter filter) {
		return (Collection<T>) new ArrayList<Object>(site.alarms);
	}

	@Override
	public <T> Collection<T> readDescriptor(short type) throws RemoteException {
		return readDescriptor(type, new VisibilityOnlyFilter());
	}

	@Override
	public <T> Collection<T> readDescriptor(short type, Filter filter) throws RemoteException {
		List<T> result = new ArrayList<T>();
		for (JsonNode node : select(site.descriptors, type, filter)) {
			result.add(this.<T>toValue(node, descriptorClass(type, node)));
		}
		return result;
	}

	@Override
	public <T> Collection<T> readBean(short type, Filter filter) throws RemoteException {
		List<T> result = new ArrayList<T>();
		for (JsonNode node : select(site.beans, type, filter)) {
			result.add(this.<T>toValue(node, beanClass(type)));
		}
		return result;
	}

	@Override
	public Object readBean(int id, short type) throws RemoteException {
		List<JsonNode> found = select(site.beans, type, new IdFilter(id));
		if (found.isEmpty()) {
			throw new DataException(NOT_FOUND, BeanUtils.getTypeName(type) + " " + id + " not found");
		}
		return toValue(found.get(0), beanClass(type));
	}

	@Override
	public ControllableDescriptor getControllableDescriptor(int id) throws RemoteException {
		Collection<ControllableDescriptor> found = readDescriptor((short) 159, new IdFilter(id));
		return found.isEmpty() ? null : found.iterator().next();
	}

	@Override
	public Object executeRemoteMethod(int id, short type, String method, Serializable[] args) throws RemoteException {
		boolean controllable = false;
		for (JsonNode node : select(site.descriptors, (short) 159, new IdFilter(id))) {
			controllable |= node.path("type").asInt() == type;
		}
		if (!controllable && select(site.beans, type, new IdFilter(id)).isEmpty()) {
			throw new DataException(NOT_FOUND, BeanUtils.getTypeName(type) + " " + id + " not found");
		}
		logger.info("Executed " + method + (args == null ? "()" : Arrays.toString(args)) + " on "
				+ BeanUtils.getTypeName(type) + " " + id);
		Map<String, JsonNode> beanResults = site.results.get(Integer.toString(id));
		JsonNode result = beanResults == null ? null : beanResults.get(method);
		return result == null ? null : toValue(result, Object.class);
	}

	@Override
	public int[] getSummarizedObjects(int summaryId) {
		int[] ids = site.summarized.get(Integer.toString(summaryId));
		return ids == null ? new int[0] : ids;
	}

	/** Enters this session in the registry, and drops the sessions silent for over a minute. */
	public void addToWebCameraRegistry() {
		synchronized (cameraSessionsSeen) {
			long now = System.currentTimeMillis();
			Iterator<Map.Entry<String, Long>> sessions = cameraSessionsSeen.entrySet().iterator();
			while (sessions.hasNext()) {
				Map.Entry<String, Long> session = sessions.next();
				if (now - session.getValue() > CAMERA_SESSION_TIMEOUT) {
					sessions.remove();
					cameraSessionsLive.remove(session.getKey());
				}
			}
			cameraSessionsSeen.put(sessionId, now);
		}
	}

	public void updateWebCameraRegistry() {
		synchronized (cameraSessionsSeen) {
			cameraSessionsSeen.put(sessionId, System.currentTimeMillis());
		}
	}

	public void addWebCameraLive() {
		changeWebCameraLive(1);
	}

	public void removeWebCameraLive() {
		changeWebCameraLive(-1);
	}

	private void changeWebCameraLive(int change) {
		synchronized (cameraSessionsSeen) {
			Integer live = cameraSessionsLive.get(sessionId);
			cameraSessionsLive.put(sessionId, Math.max(0, (live == null ? 0 : live) + change));
		}
	}

	public int numberOfActiveWebCameras() {
		synchronized (cameraSessionsSeen) {
			int active = 0;
			for (int live : cameraSessionsLive.values()) {
				active += live;
			}
			return active;
		}
	}

	private static List<JsonNode> select(Map<String, List<JsonNode>> objects, short type, Filter filter) {
		List<JsonNode> ofType = objects.get(Short.toString(type));
		List<JsonNode> selected = new ArrayList<JsonNode>();
		for (JsonNode node : ofType == null ? Collections.<JsonNode>emptyList() : ofType) {
			if (filter.accept(node)) {
				selected.add(node);
			}
		}
		return selected;
	}

	private static Class<?> descriptorClass(short type, JsonNode node) {
		if (type == 159) {
			return node.path("type").asInt() == 2 ? ZoneDescriptor.class : ControllableDescriptor.class;
		}
		return type == 126 ? SummaryDescriptor.class : Descriptor.class;
	}

	private static Class<?> beanClass(short type) {
		Class<?> beanClass = BEAN_CLASSES.get(type);
		return beanClass != null ? beanClass : JsonNode.class;
	}

	@SuppressWarnings("unchecked")
	private <T> T toValue(JsonNode node, Class<?> valueClass) throws DataException {
		try {
			return (T) WSM.MAPPER.treeToValue(node, valueClass);
		} catch (JsonProcessingException e) {
			throw new DataException(0, "Invalid data: " + e.getOriginalMessage());
		}
	}
}
