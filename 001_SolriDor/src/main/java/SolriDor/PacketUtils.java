/*
 * Treats a signature packet as empty when its data length is zero.
 */
package SolriDor;

class PacketUtils {
	static boolean isEmpty(SignaturePacket packet) {
		return packet.getDataLength() == 0;
	}
}
