/*
 * Copies len bytes of b, starting at off, into a new array.
 */
package SolriDor;

import java.util.Arrays;

class ByteArrays {
	static byte[] slice(byte[] b, int off, int len) {
		return Arrays.copyOfRange(b, off, off + len);
	}
}
