/*
 * Builds binary command payloads for an X9 controller and sends them through
 * X9ProtocolDeal.sendDataToX9, reporting the outcome in a ReturnData whose code stays 1 unless the
 * send or control succeeds, when it becomes 0. environmentDataToX9 packs a string map into one
 * payload, sends it with command 0x9c and returns as soon as the send call answers.
 * x9DeviceControlDeal maps a numeric cmd to a protocol command word and a payload, validating
 * inputs with the private check helpers, which return null when valid or else the first error
 * message. It then registers a pending entry in devX9ControlMap and polls it for the device's
 * reply. Device state is read from devX9InforMap under devX9InforMapLock, and the per-device
 * folNum read there keys each pending control.
 */
package prilabex.wang.sansi.x9.protocol;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import prilabex.wang.sansi.fcms.protocol.ProtocolPackage;
import prilabex.wang.sansi.tools.ReturnData;
import prilabex.wang.sansi.tools.time.DateFormat;
import prilabex.wang.sansi.x9.devinfor.DeviceInforX9;
import prilabex.wang.sansi.x9.devinfor.DeviceInforX9Var;

public class X9DeviceControl {
	
	/**
	 * Checks run in a fixed order and the first failure's message is returned. startTime is
	 * required only when playType is 1, and only its length is checked. Integer.valueOf throws
	 * NumberFormatException on non-numeric text; inside x9DeviceControlDeal that lands in the
	 * catch-all and is reported as a packaging error.
	 */
	private static String urgentParamCheck(String programId, String playType, String startTime, String oldPlayAction, String playTime){
		if(programId == null){
			return "节目ID必填";
		}
		if(playType == null){
			return "紧急插播播放类型必填";
		}
		int paramVal = Integer.valueOf(playType);
		if(paramVal < 0 || paramVal > 2){
			return "紧急插播播放类型，取值范围 0 - 2 ";
		}
		if(paramVal == 1){
			if(startTime == null){
				return "紧急插播播放类型为稍后播放（1） 时，开始时间必填";
			}else{
				if(startTime.length() != 14){
					return "开始时间格式必须为：YYYYMMDDHHMMSS";
				}
			}
		}
		if(oldPlayAction == null){
			return "原播放内容播放动作必填";
		}else{
			paramVal = Integer.valueOf(oldPlayAction);
			if(paramVal < 0 || paramVal > 1){
				return "原播放内容播放动作,取值范围 0 - 1 ";
			}
		}
		if(playTime == null){
			return "插播播放时长必填";
		}else{
			paramVal = Integer.valueOf(playTime);
			// Valid durations are 0 or 5 to 28800, so 0 and 300 pass and 3 is rejected.
			if((paramVal >= 5 && paramVal <= 28800) || paramVal == 0 ){
				return null;
			}
			return "playTime 插播播放时长 ,取值范围：0或[5,28800]";
		}
	}
	
	/**
	 * The 0 to 65535 bound on the interval matches the two bytes that case 5 writes for it.
	 */
	private static String snapShotParamCheck(String timeInterval, String percentage){
		int paramVal = 0;
		if(timeInterval == null){
			return "定时上报的时间间隔必填";
		}else{
			paramVal = Integer.valueOf(timeInterval);
			if(paramVal < 0 || paramVal > 65535){
				return "定时上报的时间间隔,取值范围：0 - 65535";
			}
		}
		if(percentage == null){
			return "报画面的缩放比例(百分比)必填";
		}else{
			paramVal = Integer.valueOf(percentage);
			if(paramVal < 0 || paramVal > 100){
				return "上报画面的缩放比例(百分比) ,取值范围：0 -100";
			}
		}
		return null;
	}
	
	/**
	 * source is accepted unchecked because it is optional; case 10 treats null as an empty source.
	 */
	private static String environmentParamCheck(String sourceType, String channel, String upload, String source){
		int paramVal = 0;
		if(sourceType == null){
			return "数据来源类型必填";
		}else{
			paramVal = Integer.valueOf(sourceType);
			if(paramVal < 0 || paramVal > 2){
				return "数据来源类型取值范围：0 - 2";
			}
		}
		if(channel == null){
			return "设备通道必填";
		}else{
			paramVal = Integer.valueOf(channel);
			if(paramVal < 0 || paramVal > 1){
				return "设备通道取值范围：0 - 1";
			}
		}
		if(upload == null){
			return "是否定时上报必填";
		}else{
			paramVal = Integer.valueOf(upload);
			if(paramVal < 0 || paramVal > 1){
				return "是否定时上报取值范围：0 - 1";
			}
		}
		return null;
	}
	
	/**
	 * 获取当前系统UTC时间
	 * @return 时间
	 */
	private static byte[] x9UtcTimeToByte(){
		// Fixing the zone at GMT+00:00 makes every field UTC regardless of the server's default
		// zone. The 9-byte result is year (2 bytes via addIntToByte), month, day, hour, minute,
		// second, then milliseconds (2 bytes).
		TimeZone ts = TimeZone.getTimeZone("GMT+00:00");
		Calendar cal = Calendar.getInstance(ts);
		int year = cal.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so adding 1 gives 1 for January.
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DATE);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		int millisecond = cal.get(Calendar.MILLISECOND);
		byte[] yearByte = ProtocolPackage.addIntToByte(year,2);
		byte[] millisecondByte = ProtocolPackage.addIntToByte(millisecond, 2);
		byte[] dataBuff = new byte[9];
		System.arraycopy(yearByte, 0, dataBuff, 0, 2);
		dataBuff[2] = (byte) (month & 0xff);
		dataBuff[3] = (byte) (day & 0xff);
		dataBuff[4] = (byte) (hour & 0xff);
		dataBuff[5] = (byte) (minute & 0xff);
		dataBuff[6] = (byte) (second & 0xff);
		System.arraycopy(millisecondByte, 0, dataBuff, 7, 2);
		return dataBuff;
	}
	
	/**
	 * The upgrade time is required only for type 1, and only its length of 14 is checked.
	 */
	private static String x9UpgradeParamCheck(String taskId, String upgradeFile, String upgradeType, String upgradeTime){
		int upgradeTypeInt = 0;
		if(taskId == null){
			return "升级任务ID必填";
		}
		if(upgradeFile == null){
			return "升级包名称必填";
		}
		if(upgradeType == null){
			return "升级类型必须";
		}else{
			upgradeTypeInt = Integer.valueOf(upgradeType);
			if(upgradeTypeInt < 0 || upgradeTypeInt > 1){
				return "升级类型取值范围：0-1";
			}
		}
		if(upgradeTypeInt == 1){
			if(upgradeTime == null){
				return "当升级类型为指定时间升级（1）时，升级时间必填 ";
			}else{
				if(upgradeTime.length() != 14){
					return "升级时间格式必须为：YYYYMMDDHHMMSS";
				}
			}
		}
		return null;
	}
	
	
	/**
	 * x9环境数据上报
	 */
	public static ReturnData environmentDataToX9(String deviceId, int folNum, Map<String, String> paramMap) {
		ReturnData rd = new ReturnData();
		rd.setCode(1);
		// The lock covers only the lookup; folNum comes from the caller and is not advanced here,
		// unlike in x9DeviceControlDeal.
		DeviceInforX9Var.devX9InforMapLock.lock();
		DeviceInforX9 dix = DeviceInforX9Var.devX9InforMap.get(deviceId);
		DeviceInforX9Var.devX9InforMapLock.unlock();
		if (dix != null && dix.getOnlineFlag() == 1) {
			// Layout: byte 0 is 0, byte 1 the entry count, then per entry a key-length byte, key
			// bytes, a type byte of 2, a value-length byte and value bytes, in the platform
			// default charset. For {"t":"25"} this gives 00 01 01 't' 02 02 '2' '5' with a length
			// of 8. The buffer is a fixed 1024 bytes.
			byte[] dataBuff = new byte[1024];
			dataBuff[0] = 0;
			int varNum = 0;
			int dataBuffLen = 2;
			if(paramMap != null){
				for(Iterator<Map.Entry<String, String>> iterator =   paramMap.entrySet().iterator();   iterator.hasNext();){ 
					Map.Entry<String, String> entry =   iterator.next();   
					String mapKey = entry.getKey();
					String mapValue = entry.getValue();
					byte[] mapKeyByte = mapKey.getBytes();
					int size = mapKeyByte.length;
					dataBuff[dataBuffLen] = (byte)(size & 0xff);
					dataBuffLen += 1;
					System.arraycopy(mapKeyByte, 0, dataBuff, dataBuffLen, size);
					dataBuffLen += size;
					dataBuff[dataBuffLen] = 2;
					dataBuffLen += 1;
					byte[] mapValueByte = mapValue.getBytes();
					size = mapValueByte.length;
					dataBuff[dataBuffLen] = (byte)(size & 0xff);
					dataBuffLen += 1;
					System.arraycopy(mapValueByte, 0, dataBuff, dataBuffLen, size);
					dataBuffLen += size;
					varNum++;
				}
			}
			// The count is known only after the loop, so byte 1 is filled in last.
			dataBuff[1] = (byte)(varNum & 0xff);
			// No reply is awaited on this path: a resFlag of 0 means only that the send call
			// succeeded.
			int resFlag = X9ProtocolDeal.sendDataToX9(dataBuff, dataBuffLen, deviceId, folNum, 0x9c, 0);
			if (resFlag == 0) {
				rd.setCode(0);
				rd.setMessage("发送数据成功");
			} else {
				rd.setMessage(String.format("发送失败，错误值：%d", resFlag));
			}
		} else {
			if (dix == null) {
				rd.setMessage("X9控制器未进行初始化，不可进行任何操作");
			} else {
				rd.setMessage("X9控制器离线，不可进行任何操作");
			}

		}
		rd.setTime(DateFormat.getNowDataFormat());
		return rd;
	}
	
	
	
	
	
	/**
	 * x9设备控制操作
	 * @param deviceId 设备ID
	 * @param cmd 控制命令字
	 * @param paramMap 控制参数
	 * @return 控制返回值
	 */
    public static ReturnData x9DeviceControlDeal(String deviceId, Integer cmd, Map<String, String> paramMap) {
		ReturnData rd = new ReturnData();
		rd.setCode(1);
		// Holding the lock across the lookup and the folNum increment gives concurrent calls for
		// one device distinct sequence numbers. Both branches below release it.
		DeviceInforX9Var.devX9InforMapLock.lock();
		DeviceInforX9 dix = DeviceInforX9Var.devX9InforMap.get(deviceId);
		if(dix != null && dix.getOnlineFlag() == 1){
			String playId = dix.getPlayIds();
			// The value read before the increment numbers this command and forms its key in
			// devX9ControlMap.
			int folNum = dix.getFolNum();
			dix.setFolNum(folNum + 1);
			DeviceInforX9Var.devX9InforMap.put(deviceId, dix);
			DeviceInforX9Var.devX9InforMapLock.unlock();
			byte[] dataBuff = null;
			int proCmd = -1;
			// In cases 3 and 4, playIdLen is later reused as the running write offset into
			// dataBuff.
			int playIdLen = playId.length();
			// Any exception while packaging, including a bad number, is reported as a packaging
			// error. A case that fails validation leaves dataBuff null, so nothing is sent.
			try{
				String paramCheckStr;
	 			switch(cmd){
	    		case 1:
			    		// switchVal 0 to 3 becomes a single byte under protocol command 14.
			    		String switchVal = paramMap.get("switchVal");
			    		if(switchVal != null){
			    			int switchValInt = Integer.valueOf(switchVal);
			    			if(switchValInt > -1 && switchValInt < 4){
			    				dataBuff = new byte[1];
			    				dataBuff[0] = (byte) (switchValInt & 0xff);
			    				proCmd = 14;
			    			}else{
			    				rd.setMessage("开关值参数范围：0 - 3");
			    			}
			    		}else{
			    			rd.setMessage("开关值参数必填，且参数范围：0 - 3");
			    		}
			    		break;
	    		case 2:
		    		// dimmVal 0 to 100 becomes a single byte under protocol command 13.
		    		String dimmValStr = paramMap.get("dimmVal");
		    		if(dimmValStr != null){
		    			int dimmVal = Integer.valueOf(dimmValStr);
		    			if(dimmVal > -1 && dimmVal < 101){
		    				dataBuff = new byte[1];
		    				dataBuff[0] = (byte) (dimmVal & 0xff);
		    				proCmd = 13;
		    			}else{
		    				rd.setMessage("调光值参数范围：0 - 100");
		    			}
		    		}else{
		    			rd.setMessage("调光值参数必填，且参数范围：0 - 100");
		    		}
		    		break;
	    		case 3:
			    		String planId = paramMap.get("planId");
			    		int planIdLen = 0;
			    		int dataBuffLen = 0;
			    		if(planId != null){
			    			planIdLen = planId.length();
			    			// Layout: 1, playId length, playId, planId length, planId. With playId
			    			// "P1" and planId "A" the buffer has 6 bytes: 01 02 'P' '1' 01 'A'.
			    			dataBuffLen = 3 + playIdLen + planIdLen;
			    			dataBuff = new byte[dataBuffLen];
			    			dataBuff[0] = 1;
			    			dataBuff[1] = (byte) (playIdLen & 0xff);
			    			System.arraycopy(playId.getBytes(), 0, dataBuff, 2, playIdLen);
			    			dataBuff[2 + playIdLen] = (byte) (planIdLen & 0xff);
			    			playIdLen += 3;
			    			System.arraycopy(planId.getBytes(), 0, dataBuff, playIdLen, planIdLen);
			    			proCmd = 16;
			    		}else{
			    			rd.setMessage("播放计划ID必填");
			    		}
		    		break;
	    		case 4:
	    			String programId = paramMap.get("programId");
		    		String playTypeStr = paramMap.get("playType");
		    		String startTime = paramMap.get("startTime");
		    		String oldPlayActionStr = paramMap.get("oldPlayAction");
		    		String playTimeStr = paramMap.get("playTime");
		    		paramCheckStr = urgentParamCheck(programId ,playTypeStr ,startTime ,oldPlayActionStr ,playTimeStr);
		    		int playType = 0;
		    		int oldPlayAction = 0;
		    		int playTime = 0;
		    		if(paramCheckStr == null){
		    			playType = Integer.valueOf(playTypeStr);
		    			oldPlayAction = Integer.valueOf(oldPlayActionStr);
		    			playTime = Integer.valueOf(playTimeStr);
			    		int programIdLen = programId.length();
			    		// Layout: 1, playId length, playId, programId length, programId, playType,
			    		// a 9-byte start time, oldPlayAction and a 4-byte playTime, giving the 18
			    		// fixed bytes counted here. The time bytes are written whatever the play
			    		// type.
			    		dataBuffLen = 2 + 16 + programIdLen + playIdLen;
			    		dataBuff = new byte[dataBuffLen];
			    		dataBuff[0] = 1;
			    		dataBuff[1] = (byte) (playIdLen & 0xff);
			    		System.arraycopy(playId.getBytes(), 0, dataBuff, 2, playIdLen);
						dataBuff[2 + playIdLen] = (byte) (programIdLen & 0xff);
						// From here playIdLen is the write offset: 3 + playIdLen points just past
						// the programId length byte.
						playIdLen += 3;
						System.arraycopy(programId.getBytes(), 0, dataBuff, playIdLen, programIdLen);
						playIdLen += programIdLen;
						dataBuff[playIdLen] = (byte) (playType & 0xff);
						playIdLen += 1;
						byte[] timeByte = ProtocolPackage.timeStringToX9Byte(startTime);
						System.arraycopy(timeByte, 0, dataBuff, playIdLen, 9);
						playIdLen += 9;
						dataBuff[playIdLen] = (byte) (oldPlayAction & 0xff);
						playIdLen += 1;
						byte[] playTimeByte = ProtocolPackage.addIntToByte(playTime, 4);
						System.arraycopy(playTimeByte, 0, dataBuff, playIdLen, 4);
						proCmd = 20;
					}else{
		    			rd.setMessage(paramCheckStr);
		    		}
		    		break;
	    		case 5:
	    			// The optional flag is read under the key "queryFalg". When it is absent or 0
	    			// the command is 27, otherwise 19.
	    			String queryFlagStr = paramMap.get("queryFalg");
		    		String timeIntervalStr = paramMap.get("timeInterval");
		    		String percentageStr = paramMap.get("percentage");
		    		paramCheckStr = snapShotParamCheck(timeIntervalStr, percentageStr);
		    		if(paramCheckStr == null){
			    		int timeIntervalInt = Integer.valueOf(timeIntervalStr);
						int percentage = Integer.valueOf(percentageStr);
			    		int queryFlag = 0;
			    		if(queryFlagStr != null){
			    			queryFlag = Integer.valueOf(queryFlagStr);
			    		}
			    		dataBuffLen = 1 + 3 + playIdLen;
			    		dataBuff = new byte[dataBuffLen];
			    		dataBuff[0] = (byte) (playIdLen & 0xff);
			    		System.arraycopy(playId.getBytes(), 0, dataBuff, 1, playIdLen);
						// The interval is written high byte first, so 300 becomes 0x01 0x2C,
						// followed by one percentage byte.
						dataBuff[dataBuffLen - 3] = (byte) ((timeIntervalInt >> 8) & 0xff);
						dataBuff[dataBuffLen - 2] = (byte) (timeIntervalInt & 0xff);
						dataBuff[dataBuffLen - 1] = (byte) (percentage & 0xff);
						if(queryFlag == 0){
							proCmd = 27;	
						}else{
							proCmd = 19;
						}
		    		}else{
		    			rd.setMessage(paramCheckStr);
		    		}
		    		break;
	    		case 6:
		    		String statusTypeStr = paramMap.get("statusType");
		    		if(statusTypeStr != null){
		    			int statusType = Integer.valueOf(statusTypeStr);
		    			// statusType 0 to 13 is sent after a leading 1, as protocol command 8.
		    			if(statusType > -1 && statusType < 14){
			    			dataBuff = new byte[2];
			    			dataBuff[0] = 1;
			    			dataBuff[1] = (byte) (statusType & 0xff);
			    			proCmd = 8;
		    			}else{
			    			rd.setMessage("状态类型取值范围：0 - 13");
		    			}
		    		}else{
		    			rd.setMessage("状态类型必填");
		    		}
		    		break;
	    		case 7:
	    			// The payload is just the length-prefixed playId, sent as protocol command 21.
	    			dataBuffLen = 1 + playIdLen;
		    		dataBuff = new byte[dataBuffLen];
		    		dataBuff[0] = (byte) (playIdLen & 0xff);
		    		System.arraycopy(playId.getBytes(), 0, dataBuff, 1, playIdLen);
		    		proCmd = 21;
		    		break;
	    		case 8:
		    		// Sends the server's current UTC time as protocol command 6.
		    		dataBuff = x9UtcTimeToByte();
		    		proCmd = 6;
		    		break;
	    		case 9:
		    		// Command 38 carries no payload, so dataBuff stays null and the later send
		    		// check has to admit cmd 9 on its own.
		    		proCmd = 38;
		    		break;
	    		case 10:	
	    			String sourceTypeStr = paramMap.get("sourceType");
		    		String channelStr = paramMap.get("channel");
		    		String uploadStr = paramMap.get("upload");
		    		String sourceStr = paramMap.get("source");
		    		paramCheckStr = environmentParamCheck(sourceTypeStr, channelStr, uploadStr, sourceStr);
		    		if(paramCheckStr == null){
		    			int sourceType = Integer.valueOf(sourceTypeStr);
		    			int channel = Integer.valueOf(channelStr);
		    			int upload = Integer.valueOf(uploadStr);
		    			int sourceStrLen = 0;
		    			if(sourceStr != null){
		    				sourceStrLen = sourceStr.length();
		    			}
		    			// The 4 counts sourceType, channel, upload and the source-length byte. For
		    			// source "ab" that gives 6 and a 9-byte buffer: 08 00 06, the three
		    			// values, 02 'a' 'b'. A null source gives 7 bytes ending in a length of 0.
		    			sourceStrLen += 4;
		    			dataBuffLen = 1 + 2 + sourceStrLen;
		    			dataBuff = new byte[dataBuffLen];
		    			dataBuff[0] = 8;
		    			dataBuff[1] = (byte) ((sourceStrLen >> 8)	& 0xff);
		    			dataBuff[2] = (byte) (sourceStrLen & 0xff);
		    			dataBuff[3] = (byte) (sourceType & 0xff);
		    			dataBuff[4] = (byte) (channel & 0xff);
		    			dataBuff[5] = (byte) (upload & 0xff);
		    			dataBuff[6] = (byte) ((sourceStrLen - 4) & 0xff);
		    			if(sourceStrLen > 4){
		    				sourceStrLen = sourceStr.length();
		    				System.arraycopy(sourceStr.getBytes(), 0, dataBuff, 7, sourceStrLen);
		    			}
		    			proCmd = 24;	
		    		}else{
		    			rd.setMessage(paramCheckStr);
		    		}
		    		break;
	    		case 11:
		    		// The eight bytes after playId are already zero, since Java zero-fills new
		    		// arrays; the explicit writes only spell out the layout.
		    		dataBuffLen = 2 + playIdLen + 8;
		    		dataBuff = new byte[dataBuffLen];
		    		dataBuff[0] = 1;
		    		dataBuff[1] = (byte) (playIdLen & 0xff);
		    		System.arraycopy(playId.getBytes(), 0, dataBuff, 2, playIdLen);
					dataBuff[2 + playIdLen] = 0;
					dataBuff[3 + playIdLen] = 0;
					dataBuff[4 + playIdLen] = 0;
					dataBuff[5 + playIdLen] = 0;
					dataBuff[6 + playIdLen] = 0;
					dataBuff[7 + playIdLen] = 0;
					dataBuff[8 + playIdLen] = 0;
		    		dataBuff[9 + playIdLen] = 0;
		    		proCmd = 35;
		    		break;
	    		case 12:
	    			String taskId = paramMap.get("taskId");
	    			String upgradeFile = paramMap.get("upgradeFile");
		    		String upgradeType = paramMap.get("upgradeType");
		    		String upgradeTime = paramMap.get("upgradeTime");
		    		paramCheckStr = x9UpgradeParamCheck(taskId, upgradeFile, upgradeType, upgradeTime);
		    		if(paramCheckStr == null){
		    			int upgradeFileLen = upgradeFile.length();
		    			int taskIdLen = taskId.length();
		    			int upgradeTypeInt = Integer.valueOf(upgradeType);
		    			// The buffer always reserves the 9 time bytes, so for type 0 they stay
		    			// zero. For taskId "T7", upgradeFile "f.bin" and type 0 there are 19
		    			// bytes: 02 'T' '7' 05 'f.bin' 00 and nine zeros.
		    			dataBuffLen = 1 + 2 + 9 + upgradeFileLen + taskIdLen;
		    			dataBuff = new byte[dataBuffLen];
						dataBuff[0] = (byte) (taskIdLen & 0xff);
						System.arraycopy(taskId.getBytes(), 0, dataBuff, 1, taskIdLen);
						taskIdLen += 1;
						dataBuff[taskIdLen] = (byte) (upgradeFileLen & 0xff);
						taskIdLen += 1;
						System.arraycopy(upgradeFile.getBytes(), 0, dataBuff, taskIdLen, upgradeFileLen);
						taskIdLen += upgradeFileLen;
						dataBuff[taskIdLen] = (byte) (upgradeTypeInt & 0xff);
						if (upgradeTypeInt == 1){
							taskIdLen += 1;
							byte[] upgradeTimeByte = ProtocolPackage.timeStringToX9Byte(upgradeTime);
							System.arraycopy(upgradeTimeByte, 0, dataBuff, taskIdLen, 9);
						}
						proCmd = 41;
		    		}else{
		    			rd.setMessage(paramCheckStr);
		    		}
		    		break;
	    		default:
		    		// An unknown cmd builds no payload, so only this message is returned.
		    		rd.setMessage("不支持的命令字，请查看说明文档");
			    	break;
			    }
			}catch(Exception e){
				e.printStackTrace();
				rd.setMessage("库封装协议异常");
			}
			// A send happens only when a payload was built, or for the payload-less cmd 9.
			if(dataBuff != null || cmd == 9){
				// The key is deviceId plus folNum padded to five digits: "dev1" with 7 gives
				// "dev100007". It is set to -1 before sending, and the loop reads -1 as no reply
				// yet.
				String ctrlKey = String.format("%s%05d", deviceId, folNum);
				DeviceInforX9Var.devX9ControlMap.put(ctrlKey, -1);
				try{
					int resFlag;
					Integer ctrlRes;
					long waitTime, waitNum;
					int sendDataBuffLen = 0;
					if(dataBuff != null){
						sendDataBuffLen = dataBuff.length;
					}
					// A null payload is passed with a length of 0 for cmd 9.
					resFlag = X9ProtocolDeal.sendDataToX9(dataBuff, sendDataBuffLen, deviceId, folNum, proCmd, 1);
					if(resFlag == 0){
						// Sleeps grow as 500, 1000, 1500 and 2000 ms, checking after each, so the
						// wait gives up after about 5 seconds.
						waitTime = 500;
						for(waitNum = 1;waitNum < 5;waitNum++){
							try {
								Thread.sleep(waitTime * waitNum);
							} catch (InterruptedException e) {
								e.printStackTrace();
								Thread.currentThread().interrupt();
								rd.setMessage("等待控制结果被中断");
								break;
							}
							ctrlRes = DeviceInforX9Var.devX9ControlMap.get(ctrlKey);
							if(ctrlRes == -1){
								continue;
							}else if(ctrlRes == 0){
								rd.setCode(0);
								rd.setMessage("控制成功");
								break;
							}else{
								rd.setMessage(String.format("控制失败，设备返回值：%d", ctrlRes));
							}
							break;
						}
						// waitNum reaches 5 only when all four checks saw -1.
						if(waitNum >= 5){
							rd.setMessage("等待控制结果超时，请重试");
						}
					}else{
						rd.setMessage(String.format("发送失败，错误值：%d", resFlag));
					}
				}catch(Exception e){
					e.printStackTrace();
					rd.setMessage("库发送协议异常");
				}
				// The pending entry is removed after every outcome, so keys do not build up in the
				// map.
				DeviceInforX9Var.devX9ControlMap.remove(ctrlKey);
			}
		}else{
			// The lock is released here as well, since the online branch is skipped.
			DeviceInforX9Var.devX9InforMapLock.unlock();
			if (dix == null) {
				rd.setMessage("X9控制器未进行初始化，不可进行任何操作");
			} else {
				rd.setMessage("X9控制器离线，不可进行任何操作");
			}
		}
		rd.setTime(DateFormat.getNowDataFormat());
		return rd;
	}
}
