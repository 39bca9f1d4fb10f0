/*
 * Turns each device operation into a numeric command code plus an optional string parameter map
 * and sends it through fcmsDeviceCtrl. That method finds the device in the shared
 * DeviceVar.deviceInforMap and claims it by setting controlFlag to 1 under deviceInforMapLock. It
 * then opens an FcmsDeviceControl connection, dispatches on protocol version and command code,
 * closes the connection and resets the flag. A second call for a busy device returns at once with
 * an error instead of waiting. Device paths come from calDevicePath, directory listing and
 * playlist upload chain several protocol calls, and locally detected failures come back as
 * ReturnData with code 1.
 */
package prilabex.wang.sansi.fcms.devinfor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import prilabex.wang.sansi.fcms.protocol.FcmsDeviceControl;
import prilabex.wang.sansi.playlist.fcms.PlayListFcms;
import prilabex.wang.sansi.tools.ReturnData;
import prilabex.wang.sansi.tools.time.DateFormat;

public class DeviceControl {
	public static ReturnData fcmsVersionRead(String deviceId) {
		// Code 23; like every wrapper here, the result comes straight from fcmsDeviceCtrl,
		// including its busy and not-initialised errors.
		return fcmsDeviceCtrl(deviceId, 23, null);
	}
	private static ReturnData fcmsStartSelfTest(String deviceId) {
		return fcmsDeviceCtrl(deviceId, 21, null);
	}
	public static ReturnData fcmsFaultQurey(String deviceId) {
		return fcmsDeviceCtrl(deviceId, 1, null);
	}
	private static ReturnData fcmsNowShowQurey(String deviceId) {
		return fcmsDeviceCtrl(deviceId, 2, null);
	}
	public static ReturnData fcmsLightAndModeQurey(String deviceId) {
		return fcmsDeviceCtrl(deviceId, 3, null);
	}
	/**
	 * Both values are passed as decimal strings under code 4; no range check happens here.
	 */
	public static ReturnData fcmsLightAndModeSet(String deviceId, int lightMode, int lightVal) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("lightMode", String.valueOf(lightMode));
		map.put("lightVal", String.valueOf(lightVal));
		return fcmsDeviceCtrl(deviceId, 4, map);
	}
	/**
	 * paramType "1" selects the same parameter for set (code 5) and read (code 6); the resolution
	 * read uses paramType "2" with code 22, which fcmsDeviceCtrl routes to the same read handler
	 * as code 6.
	 */
	private static ReturnData fcmsBlockSizeSet(String deviceId, int blockSize){
		Map<String, String> map = new HashMap<String, String>();
		map.put("paramType", "1");
		map.put("paramVal", String.valueOf(blockSize));
		return fcmsDeviceCtrl(deviceId, 5, map);
	}
	private static ReturnData fcmsBlockSizeRead(String deviceId){
		Map<String, String> map = new HashMap<String, String>();
		map.put("paramType", "1");
		return fcmsDeviceCtrl(deviceId, 6, map);
	}
	
	private static ReturnData fcmsResolutionRead(String deviceId){
		Map<String, String> map = new HashMap<String, String>();
		map.put("paramType", "2");
		return fcmsDeviceCtrl(deviceId, 22, map);
	}
	
	public static ReturnData fcmsTimeSet(String deviceId) {
		return fcmsDeviceCtrl(deviceId, 7, null);
	}
	public static ReturnData fcmsTimeRead(String deviceId) {
		return fcmsDeviceCtrl(deviceId, 8, null);
	}
	public static ReturnData fcmsNowPictureQuery(String deviceId,String localFileName) {
		// Only a local name ending in ".bmp" (case-sensitive) is accepted; the device file is
		// always "currentframe.bmp", added to this map inside fcmsDeviceCtrl.
		if (localFileName != null && localFileName.endsWith(".bmp")) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("localFileName", localFileName);
			return fcmsDeviceCtrl(deviceId, 9, map);
		} else {
			ReturnData rd = new ReturnData();
			rd.setCode(1);
			rd.setMessage("存储文件格式必须是：bmp格式");
			rd.setTime(DateFormat.getNowDataFormat());
			return rd;
		}
	}
	private static ReturnData fcmsLedFaultQuery(String deviceId,String localFileName) {
		// A null localFileName throws NullPointerException here; code 10 self-tests the device,
		// waits, then downloads "badpix.map" into this file.
		if(localFileName.endsWith(".map")) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("localFileName", localFileName);
			return fcmsDeviceCtrl(deviceId, 10, map);
		}else {
			ReturnData rd = new ReturnData();
			rd.setCode(1);
			rd.setMessage("存储文件格式必须是：map格式");
			rd.setTime(DateFormat.getNowDataFormat());
			return rd;
		}
	}
	/**
	 * Maps a device file name to its storage path by extension: "a.bmp" gives "./bmp/a.bmp", and
	 * likewise for jpg, gif, mpg, mp4, png and rds. A name with exactly one dot and any other
	 * extension yields "", which callers reject, unless it is "play.lst", which gives
	 * "./play.lst". A name with no dot or several dots, e.g. "abc" or "a.b.c", goes under
	 * "./playlist/". Extensions compare case-sensitively, so "a.BMP" yields "".
	 */
	private static String calDevicePath(String devFileName) {
		String[] nameArray = devFileName.split("\\.");	
		String filePath = "";
		if(nameArray.length == 2) {
			String suffixName = nameArray[1];
			if(suffixName.equals("bmp")) {
				filePath = "./bmp/" + devFileName;
			}else if(suffixName.equals("jpg")) {
				filePath = "./jpg/" + devFileName;
			}else if(suffixName.equals("gif")) {
				filePath = "./gif/" + devFileName;
			}else if(suffixName.equals("mpg")) {
				filePath = "./mpg/" + devFileName;
			}else if(suffixName.equals("mp4")) {
				filePath = "./mp4/" + devFileName;
			}else if(suffixName.equals("png")) {
				filePath = "./png/" + devFileName;
			}else if(suffixName.equals("rds")) {
				filePath = "./rds/" + devFileName;
			}else if(devFileName.equals("play.lst")) {
				filePath = "./" + devFileName;
			}
		}else {
			filePath = "./playlist/" + devFileName;
		}
		return filePath;
	}
	/**
	 * Code 11 downloads the computed device path into localFileName; an empty path is reported as
	 * an illegal device file name without contacting the device.
	 */
	public static ReturnData fcmsDownFile(String deviceId,String localFileName,String devFileName) {
		//根据设备存储的文件名称计算设备上的存储路径
		String filePath = calDevicePath(devFileName);
		
		if (filePath.length() > 0) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("localFileName", localFileName);
			map.put("devFileName", filePath);
			return fcmsDeviceCtrl(deviceId, 11, map);
		} else {
			ReturnData rd = new ReturnData();
			rd.setCode(1);
			rd.setMessage("设备上存储的文件名非法");
			rd.setTime(DateFormat.getNowDataFormat());
			return rd;
		}
	}
	
	/**
	 * Code 12 uploads localFileName to the computed device path, with the same name validation as
	 * fcmsDownFile.
	 */
	public static ReturnData fcmsUploadFile(String deviceId,String localFileName,String devFileName) {
		//根据设备存储的文件名称计算设备上的存储路径
		String filePath = calDevicePath(devFileName);
		System.out.println(filePath);
		if (filePath.length() > 0) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("localFileName", localFileName);
			map.put("devFileName", filePath);
			return fcmsDeviceCtrl(deviceId, 12, map);
		} else {
			ReturnData rd = new ReturnData();
			rd.setCode(1);
			rd.setMessage("设备上存储的文件名非法");
			rd.setTime(DateFormat.getNowDataFormat());
			return rd;
		}
	}
	
	/**
	 * The name is sent unchanged as playListName to fcmsSetPreset (code 13), with no path mapping.
	 */
	public static ReturnData fcmsActivePlayList(String deviceId, String playListName) {
		Map<String, String> map = new HashMap<>();
		map.put("playListName", playListName);
		return fcmsDeviceCtrl(deviceId, 13, map);
	}
	/**
	 * For protocol version 1, fcmsDeviceCtrl answers code 14 with the unsupported-version message
	 * and makes no protocol call.
	 */
	private static ReturnData fcmsStopPlayList(String deviceId, String playListName) {
		Map<String, String> map = new HashMap<>();
		map.put("devFileName", playListName);
		return fcmsDeviceCtrl(deviceId, 14, map);
	}
	/**
	 * Only "play.lst" lives at the device root; any other name gets "./playlist/", e.g. "A01"
	 * becomes "./playlist/A01". Codes 15 and 16 reach the same fcmsDeleteFile handler, so this
	 * path mapping is the only difference from fcmsDeleteFile.
	 */
	private static ReturnData fcmsDeletePlayList(String deviceId, String playListName) {
		Map<String, String> map = new HashMap<>();
		if (playListName.equals("play.lst")) {
			playListName = "./" + playListName;
		} else {
			playListName = "./playlist/" + playListName;
		}
		map.put("devFileName", playListName);
		return fcmsDeviceCtrl(deviceId, 15, map);
	}
	/**
	 * The path is sent unchanged, so it must already be a full device path such as "./bmp/a.bmp".
	 */
	public static ReturnData fcmsDeleteFile(String deviceId, String devFileName) {
		Map<String, String> map = new HashMap<>();
		map.put("devFileName", devFileName);
		return fcmsDeviceCtrl(deviceId, 16, map);
	}
	public static ReturnData fcmsUploadPlayList(String deviceId, String playListFile) {
		Map<String, String> map = new HashMap<>();
		map.put("playListFile", playListFile);
		return fcmsDeviceCtrl(deviceId, 17, map);
	}
	/**
	 * Sends code 18 once per directory, each in its own claimed session, downloading every listing
	 * into the same temporary local file and parsing it before asking for the next directory. The
	 * first non-zero result stops the loop and is returned without data; on success the data is
	 * the device paths collected across all ten directories.
	 */
	public static ReturnData fcmsFileInfor(String deviceId) {
		String[] dirArray = {"./","./bmp","./gif","./jpg","./mp4","./mpg","./playlist","./png","./rds","./font"};
		ReturnData resRd = null;
		String devFileName ="";
		List<String> fileInfoList = new ArrayList<String>();
		// The map is reused each iteration and fcmsDeviceCtrl adds devFileName "dir.txt" to it, so
		// later iterations only overwrite fileName.
		String localFileName = System.currentTimeMillis() + ".txt";
		File tFile = new File(localFileName);
		Map<String, String> map = new HashMap<String, String>();
		map.put("localFileName", localFileName);
		for(int i=0; i<dirArray.length; i++) {
			map.put("fileName", dirArray[i]);
			resRd = fcmsDeviceCtrl(deviceId, 18, map);
			if(resRd.getCode() != 0) {
				break;
			}
			FileInputStream inputStream = null;
			BufferedReader bufferedReader = null;

			String lineStr = "";
			try {
				inputStream = new FileInputStream(localFileName);
				bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
				lineStr = bufferedReader.readLine();
				while(lineStr != null) {
					String[] lineArray = lineStr.split(" ");
					int lineArrayLen = lineArray.length;
					// Lines split on single spaces, so runs of spaces yield empty tokens that
					// still count; a line needs more than three tokens and its last token is the
					// name, e.g. "x y z a.bmp" in "./bmp" gives "./bmp/a.bmp". In the root listing
					// only play.lst is kept; elsewhere every name except "." and ".." is kept.
					if(lineArrayLen > 3) {
						devFileName = lineArray[lineArrayLen - 1];
						if(i == 0) {
							if(devFileName.equals("play.lst")) {
								devFileName = "./play.lst";
								fileInfoList.add(devFileName);
							}
						}else {
							if(!devFileName.equals(".") && !devFileName.equals("..")) {
								devFileName = dirArray[i] + "/" + devFileName;
								fileInfoList.add(devFileName);
							}
						}
					}
					lineStr = bufferedReader.readLine();
				}

			} catch (FileNotFoundException fileNotFoundException) {
				fileNotFoundException.printStackTrace();
			} catch (IOException ioException) {
				ioException.printStackTrace();
			}
			try {
				if (bufferedReader != null) {
					bufferedReader.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException closeException) {
				closeException.printStackTrace();
			}
		}
		// The temporary listing file is deleted once, after all directories.
		if(tFile.exists()) {
			tFile.delete();
		}
		// resRd holds the last command result; on failure it keeps its own message and gets no
		// data.
		if(resRd != null) {
			if(resRd.getCode() == 0) {
				resRd.setData(fileInfoList);
				resRd.setMessage("获取设备文件信息成功");
			}
		}else {
			resRd = new ReturnData();
			resRd.setCode(1);
			resRd.setMessage("获取设备文件信息异常");
		}
		resRd.setTime(DateFormat.getNowDataFormat());
		return resRd; 
	}
	
	public static ReturnData fcmsReboot(String deviceId) {
		return fcmsDeviceCtrl(deviceId, 19, null);
	}
	private static ReturnData fcmsSwitchCtrl(String deviceId,int switchVal) {
		Map<String, String> map = new HashMap<>();
		map.put("switchVal", String.valueOf(switchVal));
		return fcmsDeviceCtrl(deviceId, 20, map);
	}
	/*
	 * 上传播放表，上传之前检查下播放表中依赖的素材文件是否存在，如果不存在，返回错误信息 当播放表依赖的素材存在，则上传然后上传播放表
	 * 播放表名称，规则是，系统默认是play.lst，播放表名称可为三个字符，每个字符全是可见字符，小写字母，大写字母，数字
	 * paramMap参数，key=playListFile，val为播放表文件名称
	 */
	private static ReturnData uploadPlayListFiles(DeviceInfor di, Map<String, String> paramMap,FcmsDeviceControl fcmsDeviceControl) {
		// rd starts at code 1, so each early return below reports failure.
		ReturnData rd = new ReturnData();
		rd.setCode(1);
		String playListFile = paramMap.get("playListFile");
		if (playListFile == null || playListFile.length() == 0) {
			rd.setMessage("播放表文件不可为空");
			rd.setTime(DateFormat.getNowDataFormat());
			return rd;
		}
		File pFile = new File(playListFile);
		if(!pFile.exists()) {
			rd.setMessage("播放表文件不存在");
			rd.setTime(DateFormat.getNowDataFormat());
			return rd;
		}
		//获取播放表文件名称
		String fileName = pFile.getName();
		//播放表文件所在文件夹目录
		String fileDir = pFile.getAbsoluteFile().getParent();

		FileInputStream inputStream = null;
		BufferedReader bufferedReader = null;

		String lineStr = "";
		try {
			inputStream = new FileInputStream(playListFile);
			//GBK 解析
			bufferedReader = new BufferedReader(new InputStreamReader(inputStream,"GBK"));

			lineStr = bufferedReader.readLine();
			// Scans the GBK-decoded file for the first line starting with ";{"; if there is none,
			// lineStr ends null and no materials are uploaded.
			while (lineStr != null && !lineStr.startsWith(";{")) {
				lineStr = bufferedReader.readLine();	
			} 
		
		} catch (FileNotFoundException fileNotFoundException) {
			fileNotFoundException.printStackTrace();
		} catch (IOException ioException) {
			ioException.printStackTrace();
		} finally {
			try {
				if (bufferedReader != null) {
					bufferedReader.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException closeException) {
				closeException.printStackTrace();
			}
		}
		// The line must be longer than three characters; its leading ';' is dropped, so ";{...}"
		// is checked as "{...}".
		if( lineStr != null && lineStr.length() > 3) {
			/// 上传素材之前，检查素材是否存在
			///上传素材文件
			lineStr = lineStr.substring(1);
			rd = PlayListFcms.uploadCheckFileExist(lineStr, fileDir);
			if(rd.getCode() != 0) {
				return rd;
			}
		
			@SuppressWarnings("unchecked")
			List<String> mfileList = (List<String>) rd.getData();
			int tSize = mfileList.size();
			// The returned list alternates local and device names, so an odd size cannot form
			// pairs and is rejected; four entries give two uploads, pairs (0,1) and (2,3).
			if(tSize % 2 != 0) {
				rd.setCode(1);
				rd.setMessage("播放表文件验证错误");
				return rd;
			}
			for (int i = 0; i < mfileList.size(); i += 2) {
				Map<String, String> mFileUpMap = new HashMap<>();
				mFileUpMap.put("localFileName", mfileList.get(i));
				mFileUpMap.put("devFileName", mfileList.get(i + 1));
				// Uploads reuse the connection already opened by fcmsDeviceCtrl; the first failure
				// returns at once, leaving earlier materials on the device.
				rd = fcmsDeviceControl.fcmsFileUpload(di, mFileUpMap);
				if (rd.getCode() != 0) {
					String errStr = "播放表素材上传错误：" + mfileList.get(i) + "：" + rd.getMessage();
					rd.setMessage(errStr);
					return rd;
				}
			}
		}
		Map<String, String> playUpMap = new HashMap<>();
		playUpMap.put("localFileName", playListFile);
		// The name rule is checked only after materials are uploaded. A name other than play.lst
		// must be exactly three characters long, e.g. "A01" is stored as "playlist/A01".
		if (fileName.equals("play.lst")) {
			playUpMap.put("devFileName", "play.lst");
		} else {
			if (fileName.length() != 3) {
				rd.setCode(1);
				rd.setMessage("播放表名称规则：play.lst或由三个可见字符组成，可见字符范围：a-z,A-Z,0-9");
				return rd;
			}
			String devFileName = "playlist/" + fileName;
			playUpMap.put("devFileName", devFileName);
		}
		try {
			// Pauses one second between the last material upload and the playlist upload; an
			// interrupt is only printed and the upload goes ahead.
			Thread.sleep(1000);
		} catch (InterruptedException interruptedException) {
			interruptedException.printStackTrace();
		}
		rd = fcmsDeviceControl.fcmsFileUpload(di, playUpMap);
		if(rd.getCode() == 0) {
			rd.setMessage("上传播放表成功");
		}else {

			String errStr = "播放表文件上传错误：" + rd.getMessage();
			rd.setMessage(errStr);

		}
		return rd;
	}
	/// 控制检查、异常处理
	private static ReturnData fcmsDeviceCtrl(String deviceId,int cmdFlag,Map<String, String> paramMap) {
		ReturnData rd = new ReturnData();
		ReturnData resRd = null;
		rd.setCode(1);
		DeviceVar.deviceInforMapLock.lock();
		DeviceInfor di = DeviceVar.deviceInforMap.get(deviceId);
		if (di != null) {
			if (di.getControlFlag() == 0) {

				/// 锁定
				di.setControlFlag(1);
				// The map lock is released before the socket work, so controlFlag = 1 is the only
				// thing that keeps other threads off this device until the flag is reset below.
				DeviceVar.deviceInforMap.put(deviceId, di);
				DeviceVar.deviceInforMapLock.unlock();
				FcmsDeviceControl fcmsDeviceControl = null;
				try {
					// If construction throws, fcmsDeviceControl stays null and no close is
					// attempted below.
					fcmsDeviceControl = new FcmsDeviceControl(di.getIpAddr(), di.getIpPort(), 5000);
					// fcmsVersion is unboxed here, so a null value throws and is reported as a
					// device operation error.
					switch (di.getFcmsVersion()) {
					case 1:
						{
							switch (cmdFlag) {
							case 1:
								resRd = fcmsDeviceControl.fcmsFaultQuery(di);
								break;
							case 2:
								resRd = fcmsDeviceControl.fcmsShowInforQuery(di);
								break;
							case 3:
								resRd = fcmsDeviceControl.fcmsReadLighValAndMode(di);
								break;
							case 4:
								resRd = fcmsDeviceControl.fcmsSetLightAndMode(di, paramMap);
								break;
							case 5:
								resRd = fcmsDeviceControl.fcmsParamSetDeal(di, paramMap);
								break;
							case 6:
							case 22:
								resRd = fcmsDeviceControl.fcmsParamReadDeal(di, paramMap);
								break;
							case 7:
								resRd = fcmsDeviceControl.FcmsTimeSetDeal(di);
								break;
							case 8:
								resRd = fcmsDeviceControl.FcmsTimeReadDeal(di);
								break;
							case 9:
								// paramMap is the caller's map and gains devFileName here; codes
								// 9, 10 and 18 all write into it and need it non-null.
								paramMap.put("devFileName", "currentframe.bmp");
								resRd = fcmsDeviceControl.fcmsFileDown(di, paramMap);
								break;
							case 10:
								//坏点查询先自检再下载
								resRd = fcmsDeviceControl.fcmsLedSelfTest(di);
								if(resRd.getCode() == 0) {
									//等待设备自检完成
									Thread.sleep(15000);
									paramMap.put("devFileName", "badpix.map");
									resRd = fcmsDeviceControl.fcmsFileDown(di, paramMap);
								}
								
								break;
							case 11:
								resRd = fcmsDeviceControl.fcmsFileDown(di, paramMap);
								break;
							case 12:
							
								resRd = fcmsDeviceControl.fcmsFileUpload(di, paramMap);
								break;
							case 13:
								resRd = fcmsDeviceControl.fcmsSetPreset(di, paramMap);
								break;
							case 14:
								// resRd stays null here, so rd with this message is returned.
								rd.setMessage("协议版本不支持，目前只支持：fcmsVersion 为 1");
								break;
							case 15:
							case 16:
								resRd = fcmsDeviceControl.fcmsDeleteFile(di, paramMap);
								break;
							case 17:
								resRd = uploadPlayListFiles(di, paramMap,fcmsDeviceControl);
								break;
							case 18:
								String tFileName = paramMap.get("fileName");
								resRd = fcmsDeviceControl.fcmsFileListQuery(di,tFileName);
								// The device is asked for a listing of fileName, then "dir.txt" is
								// downloaded into localFileName for fcmsFileInfor to parse.
								if(resRd.getCode() == 0) {
									paramMap.put("devFileName", "dir.txt");
									resRd = fcmsDeviceControl.fcmsFileDown(di, paramMap);
								}
								break;
							case 19:
								resRd = fcmsDeviceControl.fcmsReboot(di);
								break;
							case 20:
								resRd = fcmsDeviceControl.fcmsDeviceSwitch(di, paramMap);
								break;
							case 21:
								resRd = fcmsDeviceControl.fcmsLedSelfTest(di);
								break;
							case 23:
								resRd = fcmsDeviceControl.fcmsDevVersionRead(di);
								break;
							default:
								rd.setMessage("FCMS设备指令不支持");
								break;
							}

						}
						break;
					default:
						rd.setMessage("协议版本不支持，目前只支持：fcmsVersion 为 1");
						break;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					rd.setMessage("设备操作异常");

				}
				if (fcmsDeviceControl != null) {
					fcmsDeviceControl.closeSocketConenct();// 关闭连接
				}
				// Resetting controlFlag under the lock frees the device; without it the device
				// would stay marked busy and every later call would be refused.
				DeviceVar.deviceInforMapLock.lock();
				di.setControlFlag(0);// 解除锁定
				DeviceVar.deviceInforMap.put(deviceId, di);
				DeviceVar.deviceInforMapLock.unlock();

			} else {
				// The device is already claimed; the caller gets code 1 at once instead of
				// blocking.
				DeviceVar.deviceInforMapLock.unlock();
				rd.setMessage("设备信息正在控制中，请稍后");
			}
		} else {
			DeviceVar.deviceInforMapLock.unlock();
			rd.setMessage("设备信息未初始化");
		}
		// Handler results are returned with their own time; only locally built results are stamped
		// here.
		if(resRd != null) {
			return resRd;
		}
		rd.setTime(DateFormat.getNowDataFormat());
		return rd;
	}
}
