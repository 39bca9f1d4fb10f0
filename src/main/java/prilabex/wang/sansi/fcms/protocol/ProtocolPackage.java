/*
 * Builds and parses two frame formats. An X9 frame is header 2, an 8-byte device ID, a 2-byte
 * count, flag, cmd, data, a 1-byte checksum and tail 3, which is dataLen + 15 bytes. An FCMS frame
 * is header 2, '0', '0', data, a 2-byte CRC and tail 3, which is dataLen + 6 bytes. baseDataToSend
 * escapes the bytes between header and tail, and revToBaseData undoes it; fcmsPackageToSend and
 * x9PackageToSend chain building and escaping. The remaining helpers do big-endian number, hex and
 * ASCII conversions, X9 time encoding and dimming grade/percent conversion.
 */
package prilabex.wang.sansi.fcms.protocol;

import java.util.Arrays;

import prilabex.wang.sansi.tools.check.CrcCheck;

public class ProtocolPackage {

	/***
	 * 用户添加X9协议包头、校验和包数
	 * @param data 待组合的数据
	 * @param dataLen 待组合的数据长度
	 * @param deviceId 设备唯一ID，16字符串
	 * @param folNum 包累计号
	 * @param cmd 协议功能码属性
	 * @param flag 协议包数标识
	 * @return 组合后的数据
	 */
	public static byte[] baseX9Package(byte[] data, int dataLen, String deviceId, int folNum, int cmd, int flag) {
		if(data != null) {
			if(data.length < dataLen) {
				return null;
			}
		}
		if(deviceId.length() != 16) {
			return null;
		}
		// A null data array produces a frame with no payload. With dataLen 0 the frame is 15
		// bytes, with the checksum at 13 and the tail at 14.
		if(data == null) {
			dataLen = 0;
		}
		int baseLen = dataLen + 15;
		byte[] baseByte = new byte[baseLen];
		baseByte[0] = 2;
		byte[] devBytes = ProtocolPackage.hexToBytes(deviceId);
		System.arraycopy(devBytes, 0, baseByte, 1, 8);
		// addIntToByte keeps only the low 16 bits of folNum, written big-endian.
		byte[] folNumBytes = ProtocolPackage.addIntToByte(folNum, 2);
		System.arraycopy(folNumBytes, 0, baseByte, 9, 2);
		baseByte[11] = (byte) (flag&0xFF);
		baseByte[12] = (byte) (cmd&0xFF);
		if(data != null) {
			System.arraycopy(data, 0, baseByte, 13, dataLen);
		}
		// Only the low byte of the sum is stored, in the slot just before the tail.
		int checkSum = CrcCheck.sumCheckCal(baseByte, 1, baseLen -2);
		baseByte[baseLen - 2] = (byte) (checkSum&0xFF);
		baseByte[baseLen - 1] = 3;
		return baseByte;
	}
	
	/***
	 * 用户添加FCMS协议包头和CRC编码
	 * @param data 待组合的数据
	 * @param dataLen 待组合的数据长度
	 * @return 组合后的数据
	 */
	
	public static byte[] baseFcmsPackage(byte[] data, int dataLen) {
		if(data.length < dataLen) {
			return null;
		}
		int baseLen = dataLen + 6;
		byte[] baseByte = new byte[baseLen];
		baseByte[0] = 2;
		baseByte[1] = '0';
		baseByte[2] = '0';
		System.arraycopy(data, 0, baseByte, 3, dataLen);
		// The CRC starts at index 1, after the header, and is stored high byte first. For example,
		// dataLen 4 gives 10 bytes, with the CRC at 7-8 and the tail at 9.
		int crc16res = CrcCheck.doCrcByTable(baseByte, 1, baseLen -3);
		baseByte[baseLen - 3] = (byte) ((crc16res >> 8)&0xFF);
		baseByte[baseLen - 2] = (byte) (crc16res&0xFF);
		baseByte[baseLen - 1] = 3;
		return baseByte;
	}
	
	/***
	 * 处理需要发送的数据，包头和包尾不处理
	 * @param data 待发送的数据
	 * @return 添加一次转义后的数据
	 */
	public static byte[] baseDataToSend(byte[] data) {
		byte[] sendData;
		if(data == null || data.length == 0) {
			return null;
		}
		// Each byte expands to at most two, so twice the input length is always enough. copyOf
		// trims the result to the j bytes written.
		int sendLen = data.length *2;
		sendData = new byte[sendLen];
		int j = 0;
		// The first and last output bytes are written as header and tail whatever the input holds
		// there, so the input must be a complete frame. A one-byte input yields {2,3}.
		sendData[j++] = 2;
		for (int i = 1; i < data.length -1; i++) {
			if(data[i] == 2) {
				sendData[j++] = 27;
				sendData[j++] = -25;
			}else if(data[i] == 3) {
				sendData[j++] = 27;
				sendData[j++] = -24;
			}else if(data[i] == 27) {
				sendData[j++] = 27;
				sendData[j++] = 0;
			}else {
				sendData[j++] = data[i];
			}
		}
		sendData[j++] = 3;
		return Arrays.copyOf(sendData, j);
	}
	
	/***
	 * 处理接收的数据，包头和包尾不处理
	 * @param data 待接收的数据
	 * @return 去除转义后的数据
	 */
	public static byte[] revToBaseData(byte[] data) {
		byte[] baseData;
		if(data == null || data.length == 0) {
			return null;
		}
		int baseLen = data.length;
		baseData = new byte[baseLen];
		int j = 0;
		baseData[j++] = 2;
		// The output is never longer than the input. After byte 27, a code other than the three
		// known ones drops both bytes. A 27 just before the tail consumes the tail byte as its
		// code, and the tail is then rewritten at the end.
		for (int i = 1; i < data.length -1; i++) {
			if(data[i] == 27) {
				if(data[i+1] == -25) {
					baseData[j++] = 2;
				}else if(data[i+1] == -24) {
					baseData[j++] = 3;
				}else if(data[i+1] == 0) {
					baseData[j++] = 27;
				}
				i++;
			}else {
				baseData[j++] = data[i];
			}
		}
		baseData[j++] = 3;
		return Arrays.copyOf(baseData, j);
	}
	
	public static byte[] fcmsPackageToSend(byte[] data, int dataLen) {
		byte[] packageData = baseFcmsPackage(data, dataLen);
		if(packageData != null) {
			packageData = baseDataToSend(packageData);
		}
		return packageData;
	}
	
	public static byte[] x9PackageToSend(byte[] data, int dataLen, String deviceId, int folNum,int cmd,int flag) {
		byte[] packageData = baseX9Package(data, dataLen, deviceId, folNum, cmd, flag);
		if(packageData != null) {
			packageData = baseDataToSend(packageData);
		}
		return packageData;
	}
	
	/**
	 * Reads bytes big-endian: {0x01,0x02} gives 258. A size of 4 with the top bit set gives a
	 * negative int. An out-of-range slice or a size outside 1-4 returns 0, which cannot be told
	 * apart from a real zero.
	 */
	public static int getIntVal(byte[] data, int start, int size) {
		int dataLen = data.length;
		int res = 0;
		int endP = start + size;
		if(endP <= dataLen && size >= 1 && size <= 4) {
			for (int i = start; i < endP; i++) {
				int byteVal = data[i]&0xFF;
				res = (res << 8) + byteVal;
			}
		}
		return res;
	}
	
	/**
	 * Same as getIntVal, but for up to 8 bytes into a long.
	 */
	public static long getLongVal(byte[] data, int start, int size) {
		int dataLen = data.length;
		long res = 0;
		int endP = start + size;
		if(endP <= dataLen && size >= 1 && size <= 8) {
			for (int i = start; i < endP; i++) {
				int byteVal = data[i]&0xFF;
				res = (res << 8) + byteVal;
			}
		}
		return res;
	}
	
	/**
	 * Two uppercase hex digits per byte. An out-of-range slice returns "".
	 */
	public static String getHexStr(byte[] data, int start, int size) {
		String resStr = "";
		int dataLen = data.length;
		int endP = start + size;
		if(endP <= dataLen) {
			for (int i = start; i < endP; i++) {
				resStr += String.format("%02X", data[i]);
			}
		}
		return resStr;
	}
	
	/**
	 * Uses the platform default charset. A size of 0 or less, or a slice past the end, returns "".
	 */
	public static String getAsciiStr(byte[] data, int start, int size) {
		String resStr = "";
		if(size > 0) {
			int dataLen = data.length;
			int endP = start + size;
			if(endP <= dataLen) {
				byte[] asciiByte =Arrays.copyOfRange(data, start, endP);
				resStr = new String(asciiByte);
			}
		}
		return resStr;
	}
	
	/**
	 * Writes the low size bytes big-endian, so 258 with size 2 gives {0x01,0x02}. Returns null for
	 * a size outside 1-4.
	 */
	public static byte[] addIntToByte(int intVal, int size) {
		if(size <= 0 || size >= 5) {
			return null;
		}
		int val = intVal;
		byte[] data = new byte[size];
		for (int i = size-1; i >= 0 ; i--) {
			data[i] = (byte) (val&0xFF);
			val = (val >> 8);
		}
		return data;
	}
	
	public static byte[] addLongToByte(long longVal, int size) {
		if(size <= 0 || size >= 9) {
			return null;
		}
		long val = longVal;
		byte[] data = new byte[size];
		for (int i = size-1; i >= 0 ; i--) {
			data[i] = (byte) (val&0xFF);
			val = (val >> 8);
		}
		return data;
	}

	/**
	 * A non-hex character returns its unsigned byte value, which hexToBytes then mixes into the
	 * result without raising an error.
	 */
	public static int asciiToInt(byte ascii) {
		int res = 0;
		if(ascii >= '0' && ascii <= '9') {
			res = ascii - '0';
		}else if(ascii >= 'A' && ascii <= 'F' ) {
			res = ascii - 'A' + 10;
		}else if(ascii >= 'a' && ascii <= 'f' ) {
			res = ascii - 'a' + 10;
		}else {
			res = ascii&0xFF;
		}
		return res;
	}
	/**
	 * hex字符串转byte数组
	 */
	public static byte[] hexToBytes(String hex) {
		int len = 0;
		byte[] data;
		if (hex == null || hex.length() == 0){
			return null;
		}
		len = hex.length();
		if ((len % 2) != 0){
			return null;
		}
		hex = hex.toUpperCase();
		data = new byte[len / 2];
		byte[] hexbyte = hex.getBytes();
		int res;
		for (int i = 0; i < data.length; i++){
			res = asciiToInt(hexbyte[2 * i]);
			data[i] = (byte) ((res&0xFF) << 4);
			res = asciiToInt(hexbyte[2 * i + 1]);
			res &= 0xFF;
			data[i] += res;
		}
		
		return data;
	}
	
	/**
	 * Produces 9 bytes: a big-endian 2-byte year, then month, day, hour, minute, second and two
	 * zero bytes. Input that is null or shorter than 14 characters gives all zeros, and non-digit
	 * characters make Integer.valueOf throw.
	 */
	public static byte[] timeStringToX9Byte(String timeStr) { 
		byte[] dataBuff = new byte[9];
		if(timeStr == null || timeStr.length() <= 13) {
			for (int i = 0; i < 9; i++) {
				dataBuff[i] = 0;
			}
		}else {
			String yearStr = timeStr.substring(0, 4);
			String monthStr = timeStr.substring(4, 6);
			String dayStr = timeStr.substring(6, 8);
			String hourStr = timeStr.substring(8, 10);
			String minStr = timeStr.substring(10, 12);
			String secStr = timeStr.substring(12, 14);
			int year = Integer.valueOf(yearStr);
			int month = Integer.valueOf(monthStr);
			int day = Integer.valueOf(dayStr);
			int hour = Integer.valueOf(hourStr);
			int min = Integer.valueOf(minStr);
			int sec = Integer.valueOf(secStr);
			byte[] yearByte = ProtocolPackage.addIntToByte(year, 2);
			System.arraycopy(yearByte, 0, dataBuff, 0, 2);
			dataBuff[2] = (byte) (month&0xFF);
			dataBuff[3] = (byte) (day&0xFF);
			dataBuff[4] = (byte) (hour&0xFF);
			dataBuff[5] = (byte) (min&0xFF);
			dataBuff[6] = (byte) (sec&0xFF);
			dataBuff[7] = 0;
			dataBuff[8] = 0;
		}
		return dataBuff;
	}
	
	/**
	 * Reverses timeStringToX9Byte by reading 7 bytes from start into a 14-digit string, with the
	 * year zero-padded to four digits.
	 */
	public static String timeX9ByteToString(byte[] data, int start, int size) {
		String timeStr = "";
		int year = ProtocolPackage.getIntVal(data, start, 2);
		int month = data[start+2]&0xFF;
		int day = data[start+3]&0xFF;
		int hour = data[start+4]&0xFF;
		int min = data[start+5]&0xFF;
		int sec = data[start+6]&0xFF;
		timeStr = String.format("%04d%02d%02d%02d%02d%02d",year,month,day,hour,min,sec);
		return timeStr;
	}
	
	/**
	 * Maps a grade to a percentage in steps of 3.125, truncated and capped at 100: 0 gives 3, 15
	 * gives 50 and 31 gives 100.
	 */
	public static int dimGradeToPer(int grade) {
		int percentage = (int) ((grade+1)*3.125);
		if(percentage > 100) {
			percentage = 100;
		}
		return percentage;
	}
	
	/**
	 * The inverse of dimGradeToPer, floored at 0: 50 gives 16 - 1 = 15, 100 gives 31, and 3 gives
	 * 0. This lets grades 0-31 round-trip through dimGradeToPer.
	 */
	public static int dimPerToGrade(int percentage) {
		int grade = (int)(percentage/3.125);
		if(--grade < 0 ) {
			grade = 0;
		}
		return grade;
	}
}
