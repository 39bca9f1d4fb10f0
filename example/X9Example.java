/*
 * The README example: the caller's part of the X9 side. It prints every report a controller sends,
 * answers its environment data request, starts the TCP service, white-lists one controller, waits
 * until it is online and sends it one control command (screen on).
 *
 * Run: java -cp target/led-sdk-V20210720001-jar-with-dependencies.jar:target/test-classes example.X9Example PORT DEVICEID
 */
package example;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import prilabex.wang.sansi.tools.json.exception.FastjsonUtil;
import prilabex.wang.sansi.x9.devinfor.DeviceInforX9Var;
import prilabex.wang.sansi.x9.protocol.X9DeviceControl;
import prilabex.wang.sansi.x9.tcpservice.DeviceRealStatus;

/**
 * Receives every controller report through the DeviceRealStatus callbacks, because main hands an
 * instance to startX9TcpService. Each callback except environmentDataReq only prints its
 * arguments.
 */
public class X9Example implements DeviceRealStatus {

	/**
	 * Expects exactly a port number and a device ID. A missing argument throws
	 * ArrayIndexOutOfBoundsException, and a non-numeric port throws NumberFormatException, before
	 * anything starts.
	 */
	public static void main(String[] args) throws InterruptedException {
		int port = Integer.parseInt(args[0]);
		String deviceId = args[1];
		print("start service", DeviceInforX9Var.startX9TcpService(new X9Example(), port));
		// The ReturnData of the white-listing is only printed, so a refusal does not stop the
		// program here.
		print("white list", DeviceInforX9Var.initX9DeviceInfor(deviceId, "example"));
		// Polls every 500 ms, with no time limit, until the status data equals the Integer 1.
		// Calling equals on Integer.valueOf(1) keeps a null data value from throwing, so a null
		// just keeps the loop waiting.
		while (!Integer.valueOf(1).equals(DeviceInforX9Var.getX9DeviceOnlineStatus(deviceId).getData())) {
			Thread.sleep(500);
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("switchVal", "1");
		print("switch on", X9DeviceControl.x9DeviceControlDeal(deviceId, 1, params));
		// Ends the JVM, including any threads the TCP service started, so the example stops after
		// the one command instead of waiting for more reports.
		System.exit(0);
	}

	/**
	 * Packs the values into an Object array and prints it as one JSON array. For example,
	 * print("switch", "d1", 1) prints == switch: ["d1",1], and a single ReturnData becomes a
	 * one-element array.
	 */
	private static void print(String what, Object... values) {
		System.out.println("== " + what + ": " + FastjsonUtil.to(values));
	}

	public void deviceOnlineStatus(String deviceId, int onOff) {
		print("online", deviceId, onOff);
	}

	public void deviceVersionInfor(String deviceId, String hardV, String softV, String comV) {
		print("version", deviceId, hardV, softV, comV);
	}

	public void deviceSwitchStaus(String deviceId, int switchStatus) {
		print("switch", deviceId, switchStatus);
	}

	public void deviceDimmStatus(String deviceId, int dimmStatus) {
		print("dimming", deviceId, dimmStatus);
	}

	public void deviceResolution(String deviceId, int gw, int gh) {
		print("resolution", deviceId, gw, gh);
	}

	public void deviceTimeParam(String deviceId, int timeFormat, String timeStr) {
		print("time parameter", deviceId, timeFormat, timeStr);
	}

	public void deviceTimeZone(String deviceId, String tzName, String tzOffset, String zoneId) {
		print("time zone", deviceId, tzName, tzOffset, zoneId);
	}

	public void devicePlayStatus(String deviceId, String areaStr, String planId, String playId, String playStatus,
			List<Map> playPrograms) {
		print("play status", deviceId, areaStr, planId, playId, playStatus, playPrograms);
	}

	public void environmentVar(String deviceId, Map<String, String> enMap) {
		print("environment variables", deviceId, enMap);
	}

	public void environmentParam(String deviceId, int ot, int up, int down, String unit) {
		print("environment parameter", deviceId, ot, up, down, unit);
	}

	/**
	 * Answers a controller's data request with a reply that carries the request's ot value back,
	 * together with a fixed temperature of "21". The stamp is only printed.
	 */
	public void environmentDataReq(String deviceId, String stamp, int ot) {
		print("environment data request", deviceId, stamp, ot);
		Map<String, String> data = new HashMap<String, String>();
		data.put("temperature", "21");
		print("environment data sent", X9DeviceControl.environmentDataToX9(deviceId, ot, data));
	}

	public void deviceUpgradeStatus(String deviceId, String version, int fail, int progress) {
		print("upgrade status", deviceId, version, fail, progress);
	}

	public void deviceFaultStatus(String deviceId, List<Map<String, Integer>> faultList) {
		print("faults", deviceId, faultList);
	}

	public void devicePlanExecStatus(String deviceId, String areaStr, String planId, String programId, int progress,
			int playCut, int playStatus, int failCode, String failReason) {
		print("plan execution", deviceId, areaStr, planId, programId, progress, playCut, playStatus, failCode, failReason);
	}

	public void materialStatusUpload(String deviceId, String programId, String planId, String playerId, String opentn) {
		print("material status", deviceId, programId, planId, playerId, opentn);
	}
}
