/*
 * Runs the SDK's X9 TCP service on a free loopback port with a recording DeviceRealStatus proxy,
 * white-lists one controller id, and connects an X9Controller client to it on a daemon thread
 * until the id shows online. Every callback the service makes is stored in the shared reports map
 * under its method name. Tests then wait on that map for the report they expect, first clearing a
 * kind when an older report of it would satisfy the wait. All tests share that one connected
 * controller, so screen, brightness, plans and environment values set by one test stay for the
 * next. Other tests call the SDK directly with unknown, offline or invalid input and compare the
 * returned code and message.
 */
package prilabex.wang.sansi.x9;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import prilabex.wang.sansi.fcms.protocol.ProtocolPackage;
import prilabex.wang.sansi.tools.ReturnData;
import prilabex.wang.sansi.x9.devinfor.DeviceInforX9Var;
import prilabex.wang.sansi.x9.plantask.PlanDown;
import prilabex.wang.sansi.x9.plantask.PlanInfor;
import prilabex.wang.sansi.x9.plantask.PlanItemInfor;
import prilabex.wang.sansi.x9.protocol.X9DeviceControl;
import prilabex.wang.sansi.x9.tcpservice.DeviceRealStatus;
import prilabex.wang.sansi.x9.tcpservice.NettyX9Service;
import stubs.X9Controller;

/** Jobs X1-X5: the SDK's X9 service with the stand-in controller in stubs/ connected to it. */
public class X9ControllerTest {

	private static final String ID = "00112233445566AB";
	/**
	 * Method name to the argument arrays of each call, in arrival order; guarded by its own
	 * monitor, which invoke notifies and await waits on.
	 */
	private static final Map<String, List<Object[]>> reports = new HashMap<String, List<Object[]>>();
	private static X9Controller controller;
	private static int port;

	/** The caller's DeviceRealStatus: records each report and answers an environment data request. */
	private static final DeviceRealStatus RECORDER = (DeviceRealStatus) Proxy.newProxyInstance(
			DeviceRealStatus.class.getClassLoader(), new Class<?>[] { DeviceRealStatus.class }, new InvocationHandler() {
				// Records the call and wakes every waiter. For environmentDataReq it then sends
				// temperature 21 back to the controller, passing on the request's first and third
				// arguments; this happens after the lock is released, so reports arriving in the
				// meantime can still be recorded.
				public Object invoke(Object proxy, Method method, Object[] args) {
					synchronized (reports) {
						if (!reports.containsKey(method.getName())) {
							reports.put(method.getName(), new ArrayList<Object[]>());
						}
						reports.get(method.getName()).add(args);
						reports.notifyAll();
					}
					if (method.getName().equals("environmentDataReq")) {
						X9DeviceControl.environmentDataToX9((String) args[0], (Integer) args[2], params("temperature", "21"));
					}
					return null;
				}
			});

	@BeforeClass
	public static void startServiceAndController() throws Exception {
		// Binding port 0 lets the system pick a free port; the socket is closed at once so that
		// the service can bind the same number.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		assertEquals(0, DeviceInforX9Var.startX9TcpService(RECORDER, port).getCode());
		// srv1 is the play id the login answer carries, and devicePlayStatus reports it back.
		DeviceInforX9Var.initX9DeviceInfor(ID, "srv1");
		controller = new X9Controller("127.0.0.1", port, ID);
		// Daemon, so a controller still retrying its connection cannot keep the JVM alive; close
		// ends its loop.
		Thread thread = new Thread(controller);
		thread.setDaemon(true);
		thread.start();
		awaitOnline();
	}

	@AfterClass
	public static void stopController() throws IOException {
		controller.close();
	}

	private static void awaitOnline() throws InterruptedException {
		// Polls up to 100 times at 100 ms, about ten seconds; comparing from Integer.valueOf(1)
		// tolerates null data.
		for (int i = 0; i < 100 && !Integer.valueOf(1).equals(DeviceInforX9Var.getX9DeviceOnlineStatus(ID).getData()); i++) {
			Thread.sleep(100);
		}
		assertEquals(1, DeviceInforX9Var.getX9DeviceOnlineStatus(ID).getData());
	}

	private static List<Object> await(String kind) throws InterruptedException {
		return await(kind, ID, report -> true);
	}

	/** The last report of that kind from that controller that is wanted, waiting up to five seconds for one. */
	private static List<Object> await(String kind, String deviceId, Predicate<List<Object>> wanted) throws InterruptedException {
		// The lock is held across the loop; wait releases it, so invoke can add reports meanwhile.
		synchronized (reports) {
			long end = System.currentTimeMillis() + 5000;
			while (true) {
				List<Object[]> all = reports.containsKey(kind) ? reports.get(kind) : new ArrayList<Object[]>();
				// Scans newest first, so the latest matching report wins; element 0 of every
				// report is the device id.
				for (int i = all.size() - 1; i >= 0; i--) {
					if (deviceId.equals(all.get(i)[0]) && wanted.test(Arrays.asList(all.get(i)))) {
						return Arrays.asList(all.get(i));
					}
				}
				// Fails with the kind's name once five seconds have passed; the 100 ms wait bound
				// makes the deadline get rechecked even without a notify.
				assertTrue("no wanted " + kind + " report", System.currentTimeMillis() < end);
				reports.wait(100);
			}
		}
	}

	/**
	 * Drops every recorded report of the kind, so a later await only sees reports that arrive
	 * after this call.
	 */
	private static void forget(String kind) {
		synchronized (reports) {
			reports.remove(kind);
		}
	}

	/**
	 * Pairs even and odd arguments, so params("a", "1", "b", "2") gives {a=1, b=2}; an odd count
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private static Map<String, String> params(String... keysAndValues) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	private static ReturnData control(int cmd, String... keysAndValues) {
		return X9DeviceControl.x9DeviceControlDeal(ID, cmd, params(keysAndValues));
	}

	private static void assertDone(ReturnData rd) {
		assertEquals(rd.getMessage(), 0, rd.getCode());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void x1OnlineWhiteListAndLoginPushes() throws Exception {
		assertEquals(Arrays.asList(ID, 1), await("deviceOnlineStatus"));
		List<Map<String, String>> whiteList = (List<Map<String, String>>) DeviceInforX9Var.getX9WhiteList().getData();
		assertTrue(whiteList.toString(), whiteList.contains(params("deviceId", ID, "playId", "srv1")));
		// These match the product, software and hardware strings the controller sends in its login
		// frame.
		assertEquals(Arrays.asList(ID, "X9", "X9-STAND-IN-1.0", "HW-1"), await("deviceVersionInfor"));
		assertEquals(ID, await("deviceSwitchStaus").get(0));
		assertEquals(ID, await("deviceDimmStatus").get(0));
		// The controller's fixed width and height.
		assertEquals(Arrays.asList(ID, 240, 120), await("deviceResolution"));

		// A white-listed id that never connects reads offline (data 0); once deleted, the status
		// lookup fails with code 1.
		assertEquals(0, DeviceInforX9Var.initX9DeviceInfor("00000000000000FF", "srv2").getCode());
		assertEquals(0, DeviceInforX9Var.getX9DeviceOnlineStatus("00000000000000FF").getData());
		assertEquals(0, DeviceInforX9Var.delX9DeviceInfor("00000000000000FF").getCode());
		assertEquals(1, DeviceInforX9Var.getX9DeviceOnlineStatus("00000000000000FF").getCode());
	}

	@Test
	public void x1ControllerWhiteListedWithoutPlayIdLogsIn() throws Exception {
		String other = "00000000000000EE";
		assertEquals(0, DeviceInforX9Var.initX9DeviceInfor(other, null).getCode());
		X9Controller second = new X9Controller("127.0.0.1", port, other);
		Thread thread = new Thread(second);
		thread.setDaemon(true);
		thread.start();
		try {
			// the login is answered with a single 0, so the controller reports no play id
			assertEquals(Arrays.asList(other, ""), await("devicePlayStatus", other, report -> true).subList(0, 2));
			assertEquals(1, DeviceInforX9Var.getX9DeviceOnlineStatus(other).getData());
			// Cutting the connection makes the service report status 0; the predicate skips the
			// earlier report of 1.
			second.close();
			await("deviceOnlineStatus", other, report -> Integer.valueOf(0).equals(report.get(1)));
			assertEquals(0, DeviceInforX9Var.getX9DeviceOnlineStatus(other).getData());
		} finally {
			// Closing an already closed socket does nothing, so the finally block can always call
			// close.
			second.close();
			DeviceInforX9Var.delX9DeviceInfor(other);
		}
	}

	@Test
	public void x2TwelveCommandsAnswered() throws Exception {
		assertDone(control(1, "switchVal", "1"));
		assertDone(control(2, "dimmVal", "60"));
		assertDone(control(3, "planId", "p1"));
		assertDone(control(4, "programId", "prog1", "playType", "0", "oldPlayAction", "0", "playTime", "10"));
		assertDone(control(5, "timeInterval", "10", "percentage", "50"));
		// Cleared so that only a report arriving after the status query below can satisfy the
		// wait.
		forget("deviceDimmStatus");
		assertDone(control(6, "statusType", "5"));
		// Status type 5 reads brightness, which command 2 set to 60.
		assertEquals(Arrays.asList(ID, 60), await("deviceDimmStatus"));
		assertDone(control(7));
		assertDone(control(8));
		assertDone(control(9));
		assertDone(control(10, "sourceType", "1", "channel", "0", "upload", "1", "source", "rs485"));
		forget("environmentParam");
		assertDone(control(6, "statusType", "13"));
		// Status type 13 returns the source settings from command 10: type 1, channel 0, upload 1,
		// source rs485.
		assertEquals(Arrays.asList(ID, 1, 0, 1, "rs485"), await("environmentParam"));
		assertDone(control(11));
		assertDone(control(12, "taskId", "t1", "upgradeFile", "fw.bin", "upgradeType", "0"));
	}

	/**
	 * The controller keeps the first item's control type and value; type 0 sets its screen and
	 * type 1 its brightness.
	 */
	private static PlanInfor plan(String planId, int ctrlType, int ctrlValue) {
		PlanItemInfor item = new PlanItemInfor();
		item.setItemId("i1");
		item.setExecTime(3600);
		item.setCtrlType(ctrlType);
		item.setCtrlValue(ctrlValue);
		PlanInfor plan = new PlanInfor();
		plan.setPlanId(planId);
		plan.setItemList(new ArrayList<PlanItemInfor>(Arrays.asList(item)));
		return plan;
	}

	@Test
	public void x3PlanDownloadedStartedAndStopped() throws Exception {
		forget("devicePlanExecStatus");
		// Only the controller's start handling sends an execution report, so this download has
		// also started the plan.
		assertDone(PlanDown.x9PlanTaskDown(ID, plan("plan1", 1, 37)));
		List<Object> exec = await("devicePlanExecStatus");
		assertEquals(Arrays.asList(ID, "plan1", "i1"), exec.subList(0, 3));
		// Index 3 holds a time and is skipped; then come type 1, value 37, two zeros and an empty
		// string.
		assertEquals(Arrays.asList(1, 37, 0, 0, ""), exec.subList(4, 9));
		forget("deviceDimmStatus");
		assertDone(control(6, "statusType", "5"));
		assertEquals(Arrays.asList(ID, 37), await("deviceDimmStatus"));

		// Stop, start, stop all (no id), delete; starting the deleted plan is then answered with
		// 1, which the message carries.
		assertDone(PlanDown.x9PlanTaskCtrl(ID, "plan1", 2));
		assertDone(PlanDown.x9PlanTaskCtrl(ID, "plan1", 1));
		assertDone(PlanDown.x9PlanTaskCtrl(ID, null, 3));
		assertDone(PlanDown.x9PlanTaskCtrl(ID, "plan1", 0));
		assertEquals("控制失败，设备返回值：1", PlanDown.x9PlanTaskCtrl(ID, "plan1", 1).getMessage());
	}

	@Test
	public void x3PlanItemDefaultsCoverEveryMonth() {
		PlanInfor plan = plan("plan3", 0, 1);
		assertEquals(0, plan.checkParam().getCode());
		// An item ends with 13 bytes (month 2, day 4, week 1, time 3, mode 1, type 1, value 1), so
		// the month field starts 13 bytes from the end; 0x0FFF sets twelve bits, one per month.
		byte[] body = PlanDown.planInforV1xBytes(plan);
		// the item ends with month (2), day (4), week, time (3), mode, control type and value
		assertArrayEquals(new byte[] { 0x0F, (byte) 0xFF }, Arrays.copyOfRange(body, body.length - 13, body.length - 11));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void x4EveryReportReachesTheCallback() throws Exception {
		// Sent at login: types 1, 2, 3, 4, 5 and 13, each followed by the bytes 0, 1, 0.
		List<Map<String, Integer>> faults = (List<Map<String, Integer>>) await("deviceFaultStatus").get(1);
		assertEquals(6, faults.size());
		assertEquals(13, (int) faults.get(5).get("type"));
		assertEquals(0, (int) faults.get(5).get("value"));
		// sensors is the source the controller announced at login, before any test could change
		// it.
		assertEquals(Arrays.asList(ID, "sensors"), await("environmentDataReq").subList(0, 2));
		assertEquals(Arrays.asList(ID, "srv1"), await("devicePlayStatus").subList(0, 2));
		// the controller reports its environment at login, and again once the answer to its request has reached it
		await("environmentVar", ID, report -> "21".equals(((Map<?, ?>) report.get(1)).get("temperature")));

		forget("deviceSwitchStaus");
		assertDone(control(1, "switchVal", "0"));
		// Switching sends a status push carrying screen and brightness; the screen value is now 0.
		assertEquals(Arrays.asList(ID, 0), await("deviceSwitchStaus"));

		// a March date holds the byte 0x03, which travels escaped
		assertDone(control(4, "programId", "prog2", "playType", "1", "startTime", "20270315080000", "oldPlayAction", "0",
				"playTime", "10"));
		// The end time is the start time plus the ten-second play time: 08:00:00 becomes 08:00:10.
		assertEquals(Arrays.asList(ID, "srv1", "prog2", "20270315080000", "20270315080010"), await("materialStatusUpload"));

		assertDone(control(12, "taskId", "t2", "upgradeFile", "fw.bin", "upgradeType", "0"));
		// Upgrade type 0 is reported done at once, with progress 100.
		assertEquals(Arrays.asList(ID, "t2", 100, 0), await("deviceUpgradeStatus"));
		// the plan-execution report is checked with the plan download
	}

	@Test
	@SuppressWarnings("unchecked")
	public void x5EnvironmentDataSentAndReadBack() throws Exception {
		forget("environmentVar");
		assertDone(X9DeviceControl.environmentDataToX9(ID, 7, params("humidity", "40", "天气", "晴")));
		// Waiting for the controller's own report ensures it stored the values before command 9
		// reads them back.
		await("environmentVar");
		forget("environmentVar");
		assertDone(control(9));
		// The Chinese key and value come back unchanged after their round trip in the default
		// charset.
		Map<String, String> read = (Map<String, String>) await("environmentVar").get(1);
		assertEquals("40", read.get("humidity"));
		assertEquals("晴", read.get("天气"));
	}

	@Test
	public void framesAroundAStrayByteAreEachAnswered() {
		String id = "00000000000000DD";
		DeviceInforX9Var.initX9DeviceInfor(id, "srv3");
		// Runs the service handler on an in-memory channel; everything it writes back collects in
		// outboundMessages.
		EmbeddedChannel channel = new EmbeddedChannel(new NettyX9Service());
		try {
			byte[] beat = ProtocolPackage.x9PackageToSend(null, 0, id, 5, 0x02, 0);
			// Two heartbeat frames with a stray 0x55 between them; two answers show that the stray
			// byte cost neither frame.
			channel.writeInbound(Unpooled.wrappedBuffer(beat, new byte[] { 0x55 }, beat));
			assertEquals(2, channel.outboundMessages().size());
		} finally {
			channel.finishAndReleaseAll();
			DeviceInforX9Var.delX9DeviceInfor(id);
		}
	}

	@Test
	public void controlRefusals() {
		// Each row holds a command, its key-value pairs, and last of all the expected message.
		String[][] refusals = {
				{ "1", "switchVal", "4", "开关值参数范围：0 - 3" },
				{ "1", "other", "1", "开关值参数必填，且参数范围：0 - 3" },
				{ "2", "dimmVal", "101", "调光值参数范围：0 - 100" },
				{ "3", "other", "1", "播放计划ID必填" },
				{ "4", "programId", "p", "playType", "1", "紧急插播播放类型为稍后播放（1） 时，开始时间必填" },
				{ "4", "programId", "p", "playType", "0", "oldPlayAction", "0", "playTime", "3", "playTime 插播播放时长 ,取值范围：0或[5,28800]" },
				{ "5", "timeInterval", "1", "percentage", "101", "上报画面的缩放比例(百分比) ,取值范围：0 -100" },
				{ "6", "statusType", "14", "状态类型取值范围：0 - 13" },
				{ "10", "sourceType", "0", "channel", "2", "设备通道取值范围：0 - 1" },
				{ "12", "taskId", "t", "upgradeFile", "f", "upgradeType", "1", "当升级类型为指定时间升级（1）时，升级时间必填 " },
				{ "13", "不支持的命令字，请查看说明文档" },
				{ "2", "dimmVal", "x", "库封装协议异常" } };
		for (String[] refusal : refusals) {
			// The pairs are taken from between the command and the message; row 13 passes none.
			ReturnData rd = control(Integer.parseInt(refusal[0]), Arrays.copyOfRange(refusal, 1, refusal.length - 1));
			assertEquals(1, rd.getCode());
			assertEquals(refusal[refusal.length - 1], rd.getMessage());
		}
	}

	@Test
	public void unknownOrOfflineController() {
		String unknown = "X9控制器未进行初始化，不可进行任何操作";
		// An unknown id is refused by all four entry points before anything else, even with null
		// parameters.
		assertEquals(unknown, X9DeviceControl.x9DeviceControlDeal("0000000000000001", 8, null).getMessage());
		assertEquals(unknown, X9DeviceControl.environmentDataToX9("0000000000000001", 0, null).getMessage());
		assertEquals(unknown, PlanDown.x9PlanTaskCtrl("0000000000000001", "plan1", 1).getMessage());
		assertEquals(unknown, PlanDown.x9PlanTaskDown("0000000000000001", plan("plan1", 0, 1)).getMessage());
		DeviceInforX9Var.initX9DeviceInfor("0000000000000002", "");
		// White-listed but never connected reads as offline.
		assertEquals("X9控制器离线，不可进行任何操作", X9DeviceControl.x9DeviceControlDeal("0000000000000002", 8, null).getMessage());
		DeviceInforX9Var.delX9DeviceInfor("0000000000000002");
	}

	@Test
	public void clearedControllerIsRefusedUntilWhiteListedAgain() throws Exception {
		assertEquals(0, DeviceInforX9Var.clearX9DeviceInfor().getCode());
		assertEquals("X9控制器未进行初始化，不可进行任何操作", control(8).getMessage());
		DeviceInforX9Var.initX9DeviceInfor(ID, "srv1");
		// After white-listing again the id reads offline until it shows online once more, which
		// awaitOnline waits for.
		assertEquals("X9控制器离线，不可进行任何操作", control(8).getMessage());
		awaitOnline();
		assertDone(control(8));
	}

	@Test
	public void planFailingItsCheckIsRefusedAndNothingSent() {
		PlanInfor noItems = new PlanInfor();
		noItems.setPlanId("plan2");
		assertEquals("计划项必填\n", PlanDown.x9PlanTaskDown(ID, noItems).getMessage());
		ReturnData rd = PlanDown.x9PlanTaskDown(ID, plan("plan2", 2, 1));
		assertEquals(1, rd.getCode());
		// Control type 2 is outside 0 to 1; the message names the failing item id.
		assertEquals("计划项ID（i1）错误信息：\n控制类型取值范围：0 - 1\n", rd.getMessage());
		assertFalse(PlanDown.devicePlanMap.containsKey(ID));
	}

	@Test
	public void serviceRefusals() {
		// A null callback is refused before the port is checked; 1023 and 65536 lie just outside
		// 1024 to 65535.
		assertEquals("X9设备消息回调类必须实现", DeviceInforX9Var.startX9TcpService(null, 9100).getMessage());
		assertEquals("TCP 服务端口范围：1024 - 65535", DeviceInforX9Var.startX9TcpService(RECORDER, 1023).getMessage());
		assertEquals("TCP 服务端口范围：1024 - 65535", DeviceInforX9Var.startX9TcpService(RECORDER, 65536).getMessage());
	}
}
