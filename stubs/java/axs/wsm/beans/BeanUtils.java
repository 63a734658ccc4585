// Stand-in for the WSM client library's axs.wsm.beans.BeanUtils: names of bean types.
package axs.wsm.beans;

import com.google.common.collect.ImmutableMap;

public final class BeanUtils {

	private static final ImmutableMap<Short, String> TYPE_NAMES = ImmutableMap.<Short, String>builder()
			.put((short) 2, "Zone")
			.put((short) 3, "FieldManager")
			.put((short) 4, "FieldController")
			.put((short) 8, "WSM")
			.put((short) 25, "Action")
			.put((short) 53, "Synoptic")
			.put((short) 74, "VcrSpectiva")
			.put((short) 76, "Camera")
			.put((short) 126, "Summary")
			.put((short) 148, "Jace")
			.put((short) 159, "Controllable")
			.put((short) 171, "VcrControllable")
			.put((short) 178, "CameraControllable")
			.put((short) 188, "CeiS81")
			.put((short) 194, "HsycoIOServer")
			.build();

	private BeanUtils() {
	}

	public static String getTypeName(short type) {
		String name = TYPE_NAMES.get(type);
		return name != null ? name : "Type" + type;
	}
}
