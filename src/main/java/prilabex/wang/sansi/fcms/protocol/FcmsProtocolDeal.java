/*
 * Decodes FCMS reply frames whose escapes have already been removed. The layout matches
 * ProtocolPackage.baseFcmsPackage: byte 0 is the header, bytes 1-2 precede the payload, the
 * payload starts at index 3, and the last three bytes are a two-byte CRC and the tail. So dataLen
 * - 3 is the payload end and each length check is 6 plus the payload size. Every decoder checks
 * dataLen, copies its fields into a map in ReturnData and sets code 0 only when the layout
 * matches. fcmsValidData cuts the first header-to-tail frame out of a raw receive buffer.
 */
package prilabex.wang.sansi.fcms.protocol;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import prilabex.wang.sansi.tools.ReturnData;
import prilabex.wang.sansi.tools.code.CodeConversion;
import prilabex.wang.sansi.tools.time.DateFormat;

public class FcmsProtocolDeal {

	/**
	 * The payload is an ASCII version string, optionally followed by a 0 separator and three raw
	 * version bytes that are rendered as two hex digits each. For example, with dataLen 14 the
	 * payload ends at 11; a separator at 6 gives the version from bytes 3-5 and the numbers from
	 * bytes 7, 8 and 9.
	 */
	public static ReturnData fcmsDevVersionDeal(byte[] data, int dataLen) {
		int pIndex = 0;
		int versionLen = 0;
		ReturnData rd = new ReturnData();
		rd.setCode(1);
		if(dataLen > 6 ) {
			Map<String, String> map = new HashMap<>();
			// From here on dataLen is the exclusive end of the payload, not the frame length.
			dataLen -= 3;
			for (int i = 3; i < dataLen; i++) {
				if((data[i]&0xFF) == 0) {
					pIndex = i;
					break;
				}
			}
			// A separator at index 3 also gives pIndex 3, so the version is empty and, because
			// pIndex > 3 fails, the version numbers are skipped.
			if(pIndex == 0) { //没有找到软件版本号分隔符
				versionLen = dataLen - 3;
			}else {
				versionLen = pIndex - 3;
			}
			String swVersion = ProtocolPackage.getAsciiStr(data, 3, versionLen);	
			map.put("version", swVersion);
			if((pIndex > 3) && (pIndex + 3 < dataLen)) {
				String majorVersion = String.format("%02X", data[pIndex+1]); 
				String middleVersion = String.format("%02X", data[pIndex+2]);
				String minorVersion = String.format("%02X", data[pIndex+3]);
				map.put("majorVersion", majorVersion);
				map.put("middleVersion", middleVersion);
				map.put("minorVersion", minorVersion);
			}
			rd.setCode(0);
			rd.setData(map);
		}else {
			rd.setMessage("设备版本协议数据错误，请重试");
		}
		rd.setTime(DateFormat.getNowDataFormat());
		return rd;
	}
	
	/**
	 * Length 20 is 3 leading bytes, 14 ASCII digits in the form YYYYMMDDhhmmss and 3 trailing
	 * bytes; the digits are reformatted as "YYYY-MM-DD hh:mm:ss".
	 */
	public static ReturnData fcmsTimeReadDeal(byte[] data, int dataLen) {
		ReturnData rd = new ReturnData();
		rd.setCode(1);
		if(dataLen == 20) {
			String fcmsTime = ProtocolPackage.getAsciiStr(data, 3, 14);
			String yearStr = fcmsTime.substring(0, 4);
			String monthStr = fcmsTime.substring(4, 6);
			String dayStr = fcmsTime.substring(6, 8);
			String hourStr = fcmsTime.substring(8, 10);
			String minStr = fcmsTime.substring(10, 12);
			String secStr = fcmsTime.substring(12, 14);
			String formatTimeStr = String.format("%s-%s-%s %s:%s:%s", yearStr, monthStr,dayStr,hourStr,minStr,secStr);
			Map<String, String> map = new HashMap<>();
			map.put("fcmsTime", formatTimeStr);
			rd.setCode(0);
			rd.setData(map);
		}else {
			rd.setMessage("设备时间读取协议数据错误，请重试");
		}
		rd.setTime(DateFormat.getNowDataFormat());
		return rd;
	}
	
	/**
	 * A two-byte big-endian parameter ID at index 3 selects the layout: ID 1 carries a 4-byte
	 * blockSize (total 12), and ID 2 carries a 4-byte width and a 4-byte height (total 16). An
	 * unknown ID or a mismatched length still sets an empty map, but code stays 1 and no message
	 * is set.
	 */
	public static ReturnData fcmsParamReadDeal(byte[] data, int dataLen) {
		ReturnData rd = new ReturnData();
		rd.setCode(1);
		if(dataLen > 8 ) {
			int para = ProtocolPackage.getIntVal(data, 3, 2);
			Map<String, Integer> map = new HashMap<>();
			switch (para) {
			case 1:
				if(dataLen == 12) {
					int blockSize = ProtocolPackage.getIntVal(data, 5, 4);
					map.put("blockSize", blockSize);
					rd.setCode(0);
				}
				break;
			case 2:
				if(dataLen == 16) {
					int devWidth = ProtocolPackage.getIntVal(data, 5, 4);
					int devHeight = ProtocolPackage.getIntVal(data, 9, 4);
					map.put("width", devWidth);
					map.put("hight", devHeight);
					rd.setCode(0);
				}
				break;
			default:
				break;
			}
			rd.setData(map);
		}else {
			rd.setMessage("设备参数读取协议数据错误，请重试");
		}
		rd.setTime(DateFormat.getNowDataFormat());
		return rd;
	}
	
	/**
	 * Byte 3 is an ASCII mode digit and bytes 4-5 are a two-digit decimal dimming grade that is
	 * converted to a percentage. For example, "15" gives (15+1)*3.125 = 50. Non-digit grade
	 * characters make Integer.valueOf throw NumberFormatException.
	 */
	public static ReturnData fcmsLightAndModeReadDeal(byte[] data, int dataLen) {
		ReturnData rd = new ReturnData();
		rd.setCode(1);
		if(dataLen == 9) {
			int lightMode = data[3]&0xFF;
			byte[] lightValByte = Arrays.copyOfRange(data, 4, 6);
			String lightValStr = new String(lightValByte);
			int lightVal = Integer.valueOf(lightValStr);
			lightMode -= '0';
			Map<String, Integer> resMap = new HashMap<>();
			resMap.put("lightMode", lightMode);
			lightVal  = ProtocolPackage.dimGradeToPer(lightVal);
			resMap.put("lightVal", lightVal);
			rd.setCode(0);
			rd.setData(resMap);
		}else {
			rd.setMessage("设备应答协议数据错误，请重试");
		}
		rd.setTime(DateFormat.getNowDataFormat());
		return rd;
	}
	
	/**
	 * A single status byte: ASCII '0' maps to setReturn 0, and any other byte maps to 1.
	 */
	public static ReturnData fcmsCommResDeal(byte[] data, int dataLen) {
		ReturnData rd = new ReturnData();
		rd.setCode(1);
		if(dataLen == 7) {
			Map<String, Integer> resMap = new HashMap<>();
			if(data[3] == '0') {
				resMap.put("setReturn", 0);
			}else {
				resMap.put("setReturn", 1);
			}
			rd.setCode(0);
			rd.setData(resMap);
		}else {
			rd.setMessage("设备应答协议数据错误，请重试");
		}
		rd.setTime(DateFormat.getNowDataFormat());
		return rd;
	}
	
	/**
	 * Fixed ASCII fields sit at bytes 3-5 (index number), 6-10 (stop time), 11-12 (show mode) and
	 * 13-17 (out speed), followed by the text up to dataLen - 3. The minimum length of 21 allows
	 * empty text, in which case showContent is left out of the map.
	 */
	public static ReturnData fcmsShowInforDeal(byte[] data, int dataLen) {
		ReturnData rd = new ReturnData();
		rd.setCode(1);
		if(dataLen >= 21) {
			Map<String, String> resMap = new HashMap<>();
			byte[] indexNumByte = Arrays.copyOfRange(data, 3, 6); 
			byte[] stopTimeByte = Arrays.copyOfRange(data, 6, 11); 
			byte[] showModeByte = Arrays.copyOfRange(data, 11, 13); 
			byte[] outSpeedByte = Arrays.copyOfRange(data, 13, 18);
			int showEndP = dataLen - 3;
			if(showEndP > 18) {
				byte[] showTextByte = Arrays.copyOfRange(data, 18, showEndP);
				String showContent = new String(showTextByte);
				// With at least two text bytes, anything not starting with a UTF-16 byte-order
				// mark is converted from GBK. Text that starts with a mark, or a single byte of
				// text, keeps the platform default decoding.
				if(showEndP > 19) {
					int codeFlag = data[18]&0xFF;
					codeFlag = (codeFlag << 8);
					codeFlag += (data[19]&0xFF);
					if(codeFlag != 0xFFFE && codeFlag != 0xFEFF) {  //ANSI (GBK等)编码
						showContent = CodeConversion.gbkToUtf8Code(showTextByte);
					}
				}
				resMap.put("showContent", showContent);
			}
			resMap.put("indexNum", new String(indexNumByte));
			resMap.put("stopTime", new String(stopTimeByte));
			resMap.put("showMode", new String(showModeByte));
			resMap.put("outSpeed", new String(outSpeedByte));
			rd.setCode(0);
			rd.setData(resMap);
		}else {
			rd.setMessage("设备应答协议数据错误，请重试");
		}
		rd.setTime(DateFormat.getNowDataFormat());
		return rd;
	}
	
	/**
	 * Four ASCII hex digits at bytes 3-6 are parsed in base 16 and stored under the key
	 * "falutInfor". For example, "00A1" gives 161.
	 */
	public static ReturnData fcmsFaultDeal(byte[] data, int dataLen) {
		ReturnData rd = new ReturnData();
		rd.setCode(1);
		if(dataLen == 10) {
			byte[] faultInfor = Arrays.copyOfRange(data, 3, 7); 
			String faultInforStr = new String(faultInfor);
			Integer faultInforInt = Integer.valueOf(faultInforStr, 16);
			Map<String, Integer> resMap = new HashMap<>();
			resMap.put("falutInfor", faultInforInt);
			rd.setCode(0);
			rd.setData(resMap);
		}else {
			rd.setMessage("设备应答协议数据错误，请重试");
		}
		rd.setTime(DateFormat.getNowDataFormat());
		return rd;
	}
	
	/**
	 * Skips bytes up to the first header byte, then returns a copy that runs through the first
	 * tail byte after it. For example, {9,2,5,3,7} gives {2,5,3}. When a header is found, the loop
	 * does not advance i, but it always returns or breaks, so it ends. It returns null when there
	 * is no header, or when a header has no tail after it.
	 */
	public static byte[] fcmsValidData(byte[] data, int dataLen) {
		int i = 0;  
		int j = 0; 
		for (i = 0;i < dataLen; ) {
			if(data[i] == 2) {  //包头
				for (j = i+1; j < dataLen; j++) {
					if(data[j] == 3) {  //包尾
						return Arrays.copyOfRange(data, i, j+1);
					}
				}
				if(j >= dataLen) { 
					break;
				}
			}else {
				i += 1;
			}
		}
		return null;
	}
}
