/*
 * Computes two checksums over the bytes from start to end - 1: an 8-bit byte sum for X9 and a
 * table-driven CRC-16 for FCMS. The static block fills each table entry with the CRC of that
 * single byte from a zero start, so entry 1 is 0x1021. An empty range gives 0 for both checksums.
 */
package prilabex.wang.sansi.tools.check;

public class CrcCheck {

	/** CRC-16 表：多项式 x16+x12+x5+1 (0x1021) */
	private static final int[] CRC_TABLE = new int[256];

	static {
		for (int i = 0; i < 256; i++) {
			int crc = i << 8;
			for (int j = 0; j < 8; j++) {
				crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) : (crc << 1);
			}
			CRC_TABLE[i] = crc & 0xFFFF;
		}
	}

	/**
	 * X9 协议校验和：data[start] 至 data[end - 1] 的字节和，取低 8 位
	 */
	public static int sumCheckCal(byte[] data, int start, int end) {
		int sum = 0;
		for (int i = start; i < end; i++) {
			sum += data[i] & 0xFF;
		}
		return sum & 0xFF;
	}

	/**
	 * FCMS 协议 CRC-16（查表法，初值 0）：data[start] 至 data[end - 1]
	 */
	public static int doCrcByTable(byte[] data, int start, int end) {
		int crc = 0;
		for (int i = start; i < end; i++) {
			// Each step looks up the table with the running CRC's high byte xor the next byte. The
			// 0xFF mask turns a negative Java byte into a valid index.
			crc = ((crc << 8) ^ CRC_TABLE[((crc >> 8) ^ data[i]) & 0xFF]) & 0xFFFF;
		}
		return crc;
	}
}
