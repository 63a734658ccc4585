// Stand-in for the util library's axs.util.ArrayUtils.
package axs.util;

import java.util.Arrays;

public final class ArrayUtils {

	private ArrayUtils() {
	}

	public static String printArray(Object[] array) {
		return Arrays.toString(array);
	}
}
