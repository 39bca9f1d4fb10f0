/*
 * Declares the callbacks that hand out each kind of state an X9 controller reports, one method per
 * report type, each taking the device id string first and the decoded fields of that report after
 * it.
 */
package prilabex.wang.sansi.x9.tcpservice;

import java.util.List;
import java.util.Map;

public interface DeviceRealStatus {

	public abstract void deviceOnlineStatus(String deviceId,int onOff);
	public abstract void deviceVersionInfor(String deviceId,String hardV,String softV,String comV);
	public abstract void deviceSwitchStaus(String deviceId,int switchStatus);
	public abstract void deviceDimmStatus(String deviceId,int dimmStatus);
	public abstract void deviceResolution(String deviceId,int gw,int gh);
	public abstract void deviceTimeParam(String deviceId,int timeFormat,String timeStr);
	public abstract void deviceTimeZone(String deviceId,String tzName,String tzOffset,String zoneId);
	/**
	 * Play state arrives as strings, while the list of playing programs stays a list of untyped
	 * maps.
	 */
	public abstract void devicePlayStatus(String deviceId,String areaStr,String planId,String playId,String playStatus,List<Map> playPrograms);
	public abstract void environmentVar(String deviceId,Map<String,String> enMap);
	public abstract void environmentParam(String deviceId,int ot,int up,int down,String unit);
	public abstract void environmentDataReq(String deviceId,String stamp,int ot);
	public abstract void deviceUpgradeStatus(String deviceId,String version,int fail,int progress);
	/**
	 * One report can carry several faults, each one a map from name to integer value.
	 */
	public abstract void deviceFaultStatus(String deviceId,List<Map<String,Integer>> faultList);
	/**
	 * A plan execution report carries progress, play count and play status together with a numeric
	 * failCode and a text failReason.
	 */
	public abstract void devicePlanExecStatus(String deviceId,String areaStr,String planId,String programId,int progress,int playCut,int playStatus,int failCode,String failReason);
	public abstract void materialStatusUpload(String deviceId,String programId,String planId,String playerId,String opentn);
	
}
