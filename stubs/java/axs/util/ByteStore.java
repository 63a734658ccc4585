// Stand-in for the util library's axs.util.ByteStore: reads a blob, big-endian; a string is n chars of 4 bytes each.
package axs.util;

import java.nio.ByteBuffer;

public class ByteStore {

	private final ByteBuffer buffer;

	public ByteStore(byte[] data) {
		buffer = ByteBuffer.wrap(data);
	}

	public byte getByte() {
		return buffer.get();
	}

	public short getShort() {
		return buffer.getShort();
	}

	public int getInt() {
		return buffer.getInt();
	}

	public boolean getBoolean() {
		return buffer.get() != 0;
	}

	public String getString(int length) {
		StringBuilder text = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			text.append((char) buffer.getInt());
		}
		return text.toString();
	}

	public void read(byte[] target, int offset, int length) {
		buffer.get(target, offset, length);
	}

	public void move(int length) {
		buffer.position(buffer.position() + length);
	}
}
