/*
 * Stand-in for an IBM i host (test support, not a real IBM i): builds big-endian data streams.
 */
package standin;

import java.io.ByteArrayOutputStream;

public class Out extends ByteArrayOutputStream {

	public Out u8(int value) {
		write(value);
		return this;
	}

	public Out u16(int value) {
		return u8(value >> 8).u8(value);
	}

	public Out u32(int value) {
		return u16(value >> 16).u16(value);
	}

	public Out bytes(byte[] data) {
		write(data, 0, data.length);
		return this;
	}

	/** An LL/CP item with a 4-byte length. */
	public Out item(int codePoint, byte[] data) {
		return u32(6 + data.length).u16(codePoint).bytes(data);
	}

	/** An LL/CP object with a 2-byte length, as DDM uses. */
	public Out object(int codePoint, byte[] data) {
		return u16(4 + data.length).u16(codePoint).bytes(data);
	}
}
