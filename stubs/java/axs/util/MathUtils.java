// Stand-in for the util library's axs.util.MathUtils.
package axs.util;

public final class MathUtils {

	private MathUtils() {
	}

	/** The type in the high 32 bits, the unsigned id in the low 32. */
	public static long getLong(int type, int id) {
		return ((long) type << 32) | (id & 0xFFFFFFFFL);
	}

	/** Four bytes, big-endian. */
	public static int getInt(byte b0, byte b1, byte b2, byte b3) {
		return (b0 & 0xFF) << 24 | (b1 & 0xFF) << 16 | (b2 & 0xFF) << 8 | (b3 & 0xFF);
	}
}
