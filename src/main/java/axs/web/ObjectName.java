/*
 * Pairs a descriptor's id with its name as an immutable value; from turns each descriptor of a
 * collection into one of these, in the collection's iteration order.
 */
package axs.web;

import axs.wsm.descriptor.Descriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The id and name of a descriptor, as the browser lists it.
 */
public class ObjectName {

	private final int id;
	private final String name;

	public ObjectName(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * The list is sized to the collection first; an empty collection gives an empty list.
	 */
	public static List<ObjectName> from(Collection<? extends Descriptor> descriptors) {
		List<ObjectName> names = new ArrayList<ObjectName>(descriptors.size());
		for (Descriptor descriptor : descriptors) {
			names.add(new ObjectName(descriptor.getId(), descriptor.getName()));
		}
		return names;
	}
}
