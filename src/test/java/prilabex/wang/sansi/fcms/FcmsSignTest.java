/*
 * Exercises the FCMS device API against one FcmsSign server that starts once for the whole class
 * on a free loopback port and stores files under a temporary signDir. Before every test the static
 * DeviceVar registry is cleared and the sign is registered again under ID. Changes made to a
 * DeviceInfor in one test therefore never reach the next, while state kept by the sign itself
 * persists across tests. Apart from the two registration tests, each test calls DeviceControl with
 * ID and checks the ReturnData code, message or data. f13 also drives an FcmsDeviceControl
 * connection directly.
 */
package prilabex.wang.sansi.fcms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import prilabex.wang.sansi.fcms.devinfor.DeviceControl;
import prilabex.wang.sansi.fcms.devinfor.DeviceInfor;
import prilabex.wang.sansi.fcms.devinfor.DeviceVar;
import prilabex.wang.sansi.fcms.protocol.FcmsDeviceControl;
import prilabex.wang.sansi.playlist.AreaItem;
import prilabex.wang.sansi.playlist.PageItem;
import prilabex.wang.sansi.playlist.PlayItem;
import prilabex.wang.sansi.playlist.entry.Animation;
import prilabex.wang.sansi.playlist.entry.AreaPositon;
import prilabex.wang.sansi.playlist.entry.PictureBase;
import prilabex.wang.sansi.playlist.entry.PlayTimeBase;
import prilabex.wang.sansi.playlist.entry.TextBase;
import prilabex.wang.sansi.playlist.fcms.PlayListFcms;
import prilabex.wang.sansi.tools.ReturnData;
import stubs.FcmsSign;

/** Jobs F1-F14 against the stand-in sign in stubs/. */
public class FcmsSignTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final String ID = "sign";
	private static FcmsSign sign;
	private static File signDir;

	@BeforeClass
	public static void startSign() throws IOException {
		signDir = tmp.newFolder("sign");
		// Port 0 asks for any free port, and register() reads the chosen port back through
		// getPort.
		sign = new FcmsSign(0, signDir);
		Thread thread = new Thread(sign);
		// Daemon, so the serving thread never keeps the test JVM alive on its own.
		thread.setDaemon(true);
		thread.start();
	}

	@AfterClass
	public static void stopSign() throws IOException {
		sign.close();
	}

	@Before
	public void register() {
		DeviceVar.deviceInforClear();
		// Registers protocol version 1 with blockSize 2048. f13 changes the sign's block size and
		// then restores this value.
		assertEquals(0, DeviceVar.deviceInforInit(ID, 1, "127.0.0.1", sign.getPort(), 2048).getCode());
	}

	@SuppressWarnings("unchecked")
	private static <T> Map<String, T> data(ReturnData rd) {
		assertEquals(rd.getMessage(), 0, rd.getCode());
		return (Map<String, T>) rd.getData();
	}

	private static File localFile(String name, int size) throws IOException {
		byte[] bytes = new byte[size];
		// Seeding with the size makes the content repeatable: two files of the same size get the
		// same bytes.
		new Random(size).nextBytes(bytes);
		// A new folder per file keeps equal names from different tests apart.
		File file = new File(tmp.newFolder(), name);
		Files.write(file.toPath(), bytes);
		return file;
	}

	@SuppressWarnings("unchecked")
	private static List<String> listing() {
		// Names come back as sign paths such as ./bmp/a.bmp, as f8 shows.
		ReturnData rd = DeviceControl.fcmsFileInfor(ID);
		assertEquals(rd.getMessage(), 0, rd.getCode());
		return (List<String>) rd.getData();
	}

	/** A page with a text item and a picture item, written as a play list at dir/name. */
	private static void writePlayList(File dir, String name, String text, String picture) {
		Animation animation = new Animation();
		animation.setInAnimation(5);
		animation.setInAnimationSpeed(20);
		// Both items have total time 6000 and share one Animation object, with entry animation 5
		// at speed 20.
		PlayItem textItem = new PlayItem(1, "t", "text", new TextBase(0, text), new PlayTimeBase(6000));
		textItem.setAnimation(animation);
		PlayItem pictureItem = new PlayItem(2, "p", "picture", new PictureBase(0, picture), new PlayTimeBase(6000));
		pictureItem.setAnimation(animation);
		List<PlayItem> items = new ArrayList<PlayItem>();
		items.add(textItem);
		items.add(pictureItem);
		List<AreaItem> areas = new ArrayList<AreaItem>();
		// AreaPositon takes height before width. (0, 0, 48, 320, 0) is a 320-wide, 48-high area at
		// the origin, the same size that f6 and f13 read back from the sign.
		areas.add(new AreaItem("1", "area", new AreaPositon(0, 0, 48, 320, 0), items));
		// The picture must already exist in dir when the list is written, because the writer
		// refuses a page whose picture is absent. callerErrors deletes its picture only
		// afterwards.
		ReturnData rd = new PlayListFcms().createFcmsPlayList(new File(dir, name).getPath(), new PageItem("1", "page", areas));
		assertEquals(rd.getMessage(), 0, rd.getCode());
	}

	@Test
	public void f1RegisterRemoveAndClear() {
		// The same ID is refused even with a different port, while other IDs register. Ports 1024
		// and 65535 are accepted as the two ends of the allowed range.
		assertEquals("设备唯一ID重复", DeviceVar.deviceInforInit(ID, 1, "127.0.0.1", 2929, 2048).getMessage());
		assertEquals(0, DeviceVar.deviceInforInit("other", 1, "10.0.0.2", 2929, 2048).getCode());
		assertEquals(0, DeviceVar.deviceInforInit("low", 1, "10.0.0.3", 1024, 2048).getCode());
		assertEquals(0, DeviceVar.deviceInforInit("high", 1, "10.0.0.4", 65535, 2048).getCode());
		assertEquals(0, DeviceVar.deviceInforDel("other").getCode());
		// A second delete of the same ID reports that the entry does not exist.
		assertEquals("设备信息不存在", DeviceVar.deviceInforDel("other").getMessage());
		assertEquals(0, DeviceVar.deviceInforClear().getCode());
		assertTrue(DeviceVar.deviceInforMap.isEmpty());
	}

	@Test
	public void f1RegisterRefusals() {
		// Each call breaks exactly one rule and keeps the rest valid: blockSize 511, an octet of
		// 256, only three octets, ports 1023 and 65536 just outside 1024 to 65535, and protocol
		// version 2.
		assertEquals("blockSize参数必须，具体值请和工程部或现场调试人员确认",
				DeviceVar.deviceInforInit("x", 1, "127.0.0.1", 2929, 511).getMessage());
		assertEquals("IP地址不合法，格式：xxx.xxx.xxx.xxx，xxx取值返回：0-255",
				DeviceVar.deviceInforInit("x", 1, "127.0.0.256", 2929, 2048).getMessage());
		assertEquals(1, DeviceVar.deviceInforInit("x", 1, "127.0.0", 2929, 2048).getCode());
		assertEquals("IP端口不合法，端口范围：1024 - 65535",
				DeviceVar.deviceInforInit("x", 1, "127.0.0.1", 1023, 2048).getMessage());
		assertEquals("IP端口不合法，端口范围：1024 - 65535",
				DeviceVar.deviceInforInit("x", 1, "127.0.0.1", 65536, 2048).getMessage());
		assertEquals("FCMS协议版本不支持，取值范围：1", DeviceVar.deviceInforInit("x", 2, "127.0.0.1", 2929, 2048).getMessage());
		// None of the refused registrations leaves an entry under x.
		assertFalse(DeviceVar.deviceInforMap.containsKey("x"));
	}

	@Test
	public void f2VersionRead() {
		// Version parts come back as two-digit strings, not as numbers.
		Map<String, String> version = data(DeviceControl.fcmsVersionRead(ID));
		assertEquals("FCMS SIGN STAND-IN", version.get("version"));
		assertEquals("01", version.get("majorVersion"));
		assertEquals("00", version.get("minorVersion"));
	}

	@Test
	public void f3FaultQuery() {
		// The key is spelled falutInfor, as the API returns it, and 0 is expected from the sign
		// here.
		assertEquals(Integer.valueOf(0), data(DeviceControl.fcmsFaultQurey(ID)).get("falutInfor"));
	}

	@Test
	public void f4BrightnessSetAndRead() {
		// The set call already echoes the brightness, and a separate query then returns the stored
		// mode 1 and value 50.
		assertEquals(50, data(DeviceControl.fcmsLightAndModeSet(ID, 1, 50)).get("lightVal"));
		Map<String, Integer> read = data(DeviceControl.fcmsLightAndModeQurey(ID));
		assertEquals(Integer.valueOf(1), read.get("lightMode"));
		assertEquals(Integer.valueOf(50), read.get("lightVal"));
	}

	@Test
	public void f5ClockSetAndRead() throws Exception {
		// fcmsTimeSet takes no time argument, so the value read back is compared with this
		// machine's clock.
		assertEquals(Integer.valueOf(0), data(DeviceControl.fcmsTimeSet(ID)).get("setReturn"));
		String clock = data(DeviceControl.fcmsTimeRead(ID)).get("fcmsTime").toString();
		long signTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(clock).getTime();
		// The 2000 ms allowance absorbs the round trip and the whole-second text format. A clock
		// read back with its milliseconds dropped can already lag by up to 999 ms.
		assertTrue(clock, Math.abs(System.currentTimeMillis() - signTime) < 2000);
	}

	@Test
	public void f6FrameOnShowAsBmp() throws IOException {
		File bmp = new File(tmp.newFolder(), "frame.bmp");
		// The frame must be saved under a .bmp name; callerErrors shows a .png path being refused.
		assertEquals(0, DeviceControl.fcmsNowPictureQuery(ID, bmp.getPath()).getCode());
		// BMP header fields are little-endian. Bytes 0 and 1 are B and M, the int at offset 2 is
		// the file size, and the ints at 18 and 22 are width and height, here 320 by 48.
		ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(bmp.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals('B', header.get(0));
		assertEquals('M', header.get(1));
		assertEquals(bmp.length(), header.getInt(2));
		assertEquals(320, header.getInt(18));
		assertEquals(48, header.getInt(22));
	}

	/**
	 * Uploads local under its own name and checks that the sign stored it byte-identically in its
	 * rds folder. It then downloads the file to a different local path and compares again, so each
	 * direction is checked on its own.
	 */
	private static void uploadAndDownload(File local) throws IOException {
		ReturnData rd = DeviceControl.fcmsUploadFile(ID, local.getPath(), local.getName());
		assertEquals(rd.getMessage(), 0, rd.getCode());
		byte[] sent = Files.readAllBytes(local.toPath());
		assertArrayEquals(sent, Files.readAllBytes(new File(signDir, "rds/" + local.getName()).toPath()));

		File back = new File(tmp.newFolder(), "back.rds");
		rd = DeviceControl.fcmsDownFile(ID, back.getPath(), local.getName());
		assertEquals(rd.getMessage(), 0, rd.getCode());
		assertArrayEquals(sent, Files.readAllBytes(back.toPath()));
	}

	@Test
	public void f7UploadAndDownloadInBlocks() throws IOException {
		// The 5000-byte file is larger than the registered blockSize of 2048, so it cannot travel
		// in one block.
		uploadAndDownload(localFile("data.rds", 5000));
	}

	@Test
	public void f7BlocksWhoseEveryByteIsEscaped() throws IOException {
		File local = new File(tmp.newFolder(), "escaped.rds");
		byte[] bytes = new byte[5000];
		// Every byte is 0x03, so each block holds only bytes that the test name calls escaped. The
		// round trip must undo the escaping exactly.
		Arrays.fill(bytes, (byte) 0x03);
		Files.write(local.toPath(), bytes);
		uploadAndDownload(local);
	}

	@Test
	public void f7NonAsciiFileName() throws IOException {
		// The Chinese file name must reach the sign unchanged, because the stored copy is looked
		// up under that same name in rds.
		uploadAndDownload(localFile("图片.rds", 3000));
	}

	@Test
	public void f8FileList() throws IOException {
		assertEquals(0, DeviceControl.fcmsUploadFile(ID, localFile("a.bmp", 100).getPath(), "a.bmp").getCode());
		assertEquals(0, DeviceControl.fcmsUploadFile(ID, localFile("play.lst", 10).getPath(), "play.lst").getCode());
		List<String> files = listing();
		// Stored names are relative paths: a .bmp file goes under ./bmp/, while play.lst stays at
		// the top level.
		assertTrue(files.toString(), files.contains("./bmp/a.bmp"));
		assertTrue(files.toString(), files.contains("./play.lst"));
	}

	@Test
	public void f9DeleteFile() throws IOException {
		assertEquals(0, DeviceControl.fcmsUploadFile(ID, localFile("gone.gif", 100).getPath(), "gone.gif").getCode());
		assertTrue(listing().contains("./gif/gone.gif"));
		// The first delete returns setReturn 0. Deleting the same path again still gives code 0
		// overall, but setReturn 1.
		assertEquals(Integer.valueOf(0), data(DeviceControl.fcmsDeleteFile(ID, "./gif/gone.gif")).get("setReturn"));
		assertFalse(listing().contains("./gif/gone.gif"));
		assertEquals(Integer.valueOf(1), data(DeviceControl.fcmsDeleteFile(ID, "./gif/gone.gif")).get("setReturn"));
	}

	@Test
	public void f10UploadPlayListWithItsPicture() throws IOException {
		File dir = tmp.newFolder();
		Files.write(new File(dir, "r64.bmp").toPath(), new byte[] { 1, 2, 3 });
		writePlayList(dir, "002", "上传测试", "r64.bmp");
		// Uploading a list also uploads the picture it names. r64.bmp must appear under bmp/, and
		// the list itself under playlist/, each with the same bytes as the local copy.
		ReturnData rd = DeviceControl.fcmsUploadPlayList(ID, new File(dir, "002").getPath());
		assertEquals(rd.getMessage(), 0, rd.getCode());
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(signDir, "bmp/r64.bmp").toPath()));
		assertArrayEquals(Files.readAllBytes(new File(dir, "002").toPath()),
				Files.readAllBytes(new File(signDir, "playlist/002").toPath()));
	}

	@Test
	public void f11ActivateStoredPlayList() throws IOException {
		// A 10-byte file named 003 is enough to be activated by name, while an unknown name gives
		// setReturn 1.
		assertEquals(0, DeviceControl.fcmsUploadFile(ID, localFile("003", 10).getPath(), "003").getCode());
		assertEquals(Integer.valueOf(0), data(DeviceControl.fcmsActivePlayList(ID, "003")).get("setReturn"));
		assertEquals(Integer.valueOf(1), data(DeviceControl.fcmsActivePlayList(ID, "zzz")).get("setReturn"));
	}

	@Test
	public void f12Reboot() {
		assertEquals(Integer.valueOf(0), data(DeviceControl.fcmsReboot(ID)).get("setReturn"));
	}

	@Test
	public void f13LowerCalls() throws IOException {
		File dir = tmp.newFolder();
		Files.write(new File(dir, "r64.bmp").toPath(), new byte[] { 1 });
		// Writes, uploads and activates list 004 so that the show query below reports its text.
		writePlayList(dir, "004", "正在显示", "r64.bmp");
		assertEquals(0, DeviceControl.fcmsUploadPlayList(ID, new File(dir, "004").getPath()).getCode());
		assertEquals(0, DeviceControl.fcmsActivePlayList(ID, "004").getCode());

		DeviceInfor di = DeviceVar.deviceInforMap.get(ID);
		// A direct connection to the same sign, used for several commands in a row and closed in
		// finally.
		FcmsDeviceControl control = new FcmsDeviceControl("127.0.0.1", sign.getPort());
		try {
			Map<String, String> show = data(control.fcmsShowInforQuery(di));
			assertTrue(show.get("showContent"), show.get("showContent").endsWith("正在显示"));
			// For this list, showMode comes back as the two-character string 04.
			assertEquals("04", show.get("showMode"));

			Map<String, String> param = new HashMap<String, String>();
			param.put("switchVal", "0");
			assertEquals(0, data(control.fcmsDeviceSwitch(di, param)).get("setReturn"));

			param.put("paramType", "1");
			param.put("paramVal", "1024");
			// paramType 1 carries the block size: 1024 is set and read back. 2048 is then set
			// again so the sign matches the blockSize that register() records for the following
			// tests.
			assertEquals(0, data(control.fcmsParamSetDeal(di, param)).get("setReturn"));
			assertEquals(1024, data(control.fcmsParamReadDeal(di, param)).get("blockSize"));
			param.put("paramVal", "2048");
			assertEquals(0, data(control.fcmsParamSetDeal(di, param)).get("setReturn"));

			param.put("paramType", "2");
			// paramType 2 reads the resolution, with the height under the key hight.
			Map<String, Integer> resolution = data(control.fcmsParamReadDeal(di, param));
			assertEquals(Integer.valueOf(320), resolution.get("width"));
			assertEquals(Integer.valueOf(48), resolution.get("hight"));

			assertEquals(0, data(control.fcmsLedSelfTest(di)).get("setReturn"));
		} finally {
			control.closeSocketConenct();
		}
	}

	@Test
	public void f14Refusals() {
		// An ID that was never registered is refused with a message.
		assertEquals("设备信息未初始化", DeviceControl.fcmsReboot("nobody").getMessage());

		DeviceInfor di = DeviceVar.deviceInforMap.get(ID);
		// controlFlag 1 marks the device as busy, so the next call is refused. The flag is set
		// back to 0 by hand so that the version check can run.
		di.setControlFlag(1);
		assertEquals("设备信息正在控制中，请稍后", DeviceControl.fcmsReboot(ID).getMessage());
		di.setControlFlag(0);

		// A protocol version other than 1 is refused with code 1, and the refused call must leave
		// controlFlag at 0.
		di.setFcmsVersion(2);
		ReturnData rd = DeviceControl.fcmsReboot(ID);
		assertEquals(1, rd.getCode());
		assertEquals("协议版本不支持，目前只支持：fcmsVersion 为 1", rd.getMessage());
		assertEquals(Integer.valueOf(0), di.getControlFlag());
	}

	@Test
	public void callerErrors() throws IOException {
		// Each call is refused on its own arguments: a .txt device file name, a .png frame path,
		// brightness 101 above 100, and a play list name that is not three characters long.
		assertEquals("设备上存储的文件名非法", DeviceControl.fcmsUploadFile(ID, "a.txt", "a.txt").getMessage());
		assertEquals("存储文件格式必须是：bmp格式", DeviceControl.fcmsNowPictureQuery(ID, "frame.png").getMessage());
		assertEquals("亮度值取值范围：0 - 100", DeviceControl.fcmsLightAndModeSet(ID, 0, 101).getMessage());
		assertEquals(1, DeviceControl.fcmsActivePlayList(ID, "play.lst").getCode());
		assertTrue(DeviceControl.fcmsActivePlayList(ID, "play.lst").getMessage().startsWith("预置播放表名称 playListName 必填且长度必须是 3"));

		File dir = tmp.newFolder();
		File picture = new File(dir, "lost.bmp");
		Files.write(picture.toPath(), new byte[] { 1 });
		// The picture exists while the list is written and is deleted only afterwards, since the
		// writer itself refuses a missing picture.
		writePlayList(dir, "005", "缺少图片", "lost.bmp");
		assertTrue(picture.delete());
		// The upload must refuse the list, name the absent picture, and store nothing under
		// playlist/005.
		ReturnData rd = DeviceControl.fcmsUploadPlayList(ID, new File(dir, "005").getPath());
		assertEquals(1, rd.getCode());
		assertTrue(rd.getMessage(), rd.getMessage().contains("素材文件：lost.bmp  不存在"));
		assertFalse(new File(signDir, "playlist/005").exists());
	}
}
