/*
 * Keeps a process-wide registry of device records keyed by device ID, in a static HashMap guarded
 * by a static ReentrantLock. deviceInforInit checks its arguments and then adds a record,
 * deviceInforDel removes one, and deviceInforClear empties the map. Each of the three takes the
 * lock around its map access. Each returns a ReturnData whose code is 0 on success and 1 on
 * failure, with a message and the current time.
 */
package prilabex.wang.sansi.fcms.devinfor;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import prilabex.wang.sansi.tools.ReturnData;
import prilabex.wang.sansi.tools.ToolClass;
import prilabex.wang.sansi.tools.time.DateFormat;

public class DeviceVar {

	/**
	 * Held by each method here while it reads or changes deviceInforMap, because HashMap has no
	 * synchronization of its own.
	 */
	public static ReentrantLock deviceInforMapLock = new ReentrantLock();
	
	public static Map<String, DeviceInfor> deviceInforMap = new HashMap<>();
	
	/**
	 * The checks are nested, so the first one that fails sets the message and the lock is never
	 * taken. For example, blockSize 512 with port 80 passes the blockSize and IP checks but
	 * returns code 1 with the port message.
	 */
	public static ReturnData deviceInforInit(String deviceId, int fcmsVersion, String ipAddr, int ipPort, int blockSize) {
		ReturnData rd = new ReturnData();
		rd.setCode(1);
		if(blockSize > 511) {
			if(ToolClass.ipCheck(ipAddr)) {
				if(ipPort >= 1024 && ipPort <= 65535) {
					deviceInforMapLock.lock();
					switch (fcmsVersion) {
					case 1:	
						//1.0 FCMS协议版本
						DeviceInfor deviceInfor = deviceInforMap.get(deviceId); 
						// A duplicate ID is rejected, not overwritten. A new record starts with
						// controlFlag 0 and onlineFlag 1.
						if(deviceInfor == null) {	
							deviceInfor = new DeviceInfor();
							deviceInfor.setControlFlag(0);
							deviceInfor.setFcmsVersion(fcmsVersion);
							deviceInfor.setIpAddr(ipAddr);
							deviceInfor.setIpPort(ipPort);
							deviceInfor.setOnlineFlag(1);
							deviceInfor.setBlockSize(blockSize);
							deviceInforMap.put(deviceId, deviceInfor);
							rd.setCode(0);
							rd.setMessage("添加成功");
						}else {
							rd.setMessage("设备唯一ID重复");
						}
						break;
					default:
						rd.setMessage("FCMS协议版本不支持，取值范围：1");
						break;
					}
					deviceInforMapLock.unlock();
				}else {
					rd.setMessage("IP端口不合法，端口范围：1024 - 65535");
				}
			}else {
				rd.setMessage("IP地址不合法，格式：xxx.xxx.xxx.xxx，xxx取值返回：0-255");
			}
		}else {
			rd.setMessage("blockSize参数必须，具体值请和工程部或现场调试人员确认");
		}
		rd.setTime(DateFormat.getNowDataFormat());
		return rd;
	}
	
	/**
	 * Returns code 1 when the ID is not registered.
	 */
	public static ReturnData deviceInforDel(String deviceId) {
		ReturnData rd = new ReturnData();
		rd.setCode(1);
		deviceInforMapLock.lock();
		DeviceInfor deviceInfor = deviceInforMap.get(deviceId); 
		if(deviceInfor != null) {
			deviceInforMap.remove(deviceId);
			rd.setCode(0);
			rd.setMessage("删除成功");
		}else {
			rd.setMessage("设备信息不存在");
		}
		deviceInforMapLock.unlock();
		rd.setTime(DateFormat.getNowDataFormat());
		return rd;
	}
	
	/**
	 * Always returns code 0, even when the map was already empty.
	 */
	public static ReturnData deviceInforClear() {
		ReturnData rd = new ReturnData();
		deviceInforMapLock.lock();
		deviceInforMap.clear();
		deviceInforMapLock.unlock();
		rd.setCode(0);
		rd.setMessage("删除成功");
		rd.setTime(DateFormat.getNowDataFormat());
		return rd;
	}
}
