/*
 * Writes FCMS and X9 play lists into a fresh temporary folder per test and checks both their exact
 * output and their refusals. Small builders assemble items, areas and pages. fcmsPage yields a
 * text area above a picture area, and x9List wraps one region in a page, a plan with a TimePlan,
 * and a list. FCMS lists are read back as GBK lines and X9 lists as UTF-8 JSON, and several
 * refusal tests also check that no file was written.
 */
package prilabex.wang.sansi.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import prilabex.wang.sansi.playlist.entry.Animation;
import prilabex.wang.sansi.playlist.entry.AreaPositon;
import prilabex.wang.sansi.playlist.entry.AudioBase;
import prilabex.wang.sansi.playlist.entry.Background;
import prilabex.wang.sansi.playlist.entry.BaseColour;
import prilabex.wang.sansi.playlist.entry.PictureBase;
import prilabex.wang.sansi.playlist.entry.PlayArea;
import prilabex.wang.sansi.playlist.entry.PlayTimeBase;
import prilabex.wang.sansi.playlist.entry.TextBase;
import prilabex.wang.sansi.playlist.entry.TimePlan;
import prilabex.wang.sansi.playlist.entry.VideoBase;
import prilabex.wang.sansi.playlist.fcms.PlayListFcms;
import prilabex.wang.sansi.playlist.x9.PlayListX9;
import prilabex.wang.sansi.tools.ReturnData;

/** Jobs P1 (FCMS play.lst) and P2 (X9 JSON play list), and the rules the two writers rest on. */
public class PlayListWritersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static Animation animation(int in, int speed) {
		// Sets only the entry animation and its speed; every other Animation field keeps its
		// default.
		Animation animation = new Animation();
		animation.setInAnimation(in);
		animation.setInAnimationSpeed(speed);
		return animation;
	}

	private static TextBase text(String content) {
		// Font s, size 2424, colour (255, 0, 0, 0, 0) and word space 5 become the \fs2424,
		// \c255000000000 and \S05 tokens of the FCMS text line.
		TextBase textBase = new TextBase(0, content);
		textBase.setFontName("s");
		textBase.setFontSize("2424");
		textBase.setFontColour(new BaseColour(255, 0, 0, 0, 0));
		textBase.setWordSpace(5);
		return textBase;
	}

	private static PlayItem item(PlayItem item, Animation animation) {
		// Sets the animation on item and returns that same item, so it can be used inside
		// expressions.
		item.setAnimation(animation);
		return item;
	}

	private static AreaItem area(String id, AreaPositon position, PlayItem... items) {
		// Copies the items into an ArrayList so the list can grow, and names the area "area" plus
		// its ID.
		return new AreaItem(id, "area" + id, position, new ArrayList<PlayItem>(Arrays.asList(items)));
	}

	private static PageItem page(AreaItem... areas) {
		return new PageItem("page", "page", new ArrayList<AreaItem>(Arrays.asList(areas)));
	}

	/** Two areas: a positioned text on a background colour, and a picture. */
	private PageItem fcmsPage(PlayItem textItem) {
		// Both areas are 320 wide and 48 high. The text area sits at y 0 with background colour
		// (1, 2, 3, 0, 4), and the picture area sits at y 48.
		AreaItem textArea = area("0", new AreaPositon(0, 0, 48, 320, 0), textItem);
		Background background = new Background();
		background.setBackColour(new BaseColour(1, 2, 3, 0, 4));
		textArea.setBackground(background);
		// The picture item uses r64.bmp with total time 10000 and entry animation 3 at speed 45.
		PlayItem picture = item(new PlayItem(1, "p", "picture", new PictureBase(0, "r64.bmp"), new PlayTimeBase(10000)),
				animation(3, 45));
		return page(textArea, area("1", new AreaPositon(0, 48, 48, 320, 1), picture));
	}

	private PlayItem textItem(TextBase textBase, Animation animation, int totalTime) {
		PlayItem textItem = item(new PlayItem(1, "t", "text", textBase, new PlayTimeBase(totalTime)), animation);
		// x 4 and y 5 are written as \C004005, three digits each.
		textItem.setX(4);
		textItem.setY(5);
		return textItem;
	}

	private File listDir() throws IOException {
		File dir = tmp.newFolder();
		// Each FCMS test needs r64.bmp beside the list, because the writer refuses a page whose
		// picture is absent from that folder.
		Files.write(new File(dir, "r64.bmp").toPath(), new byte[] { 1 });
		return dir;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void p1FcmsPlayList() throws IOException {
		File dir = listDir();
		File list = new File(dir, "play.lst");
		ReturnData rd = new PlayListFcms().createFcmsPlayList(list.getPath(), fcmsPage(textItem(text("你好"), animation(0, 20), 6000)));
		assertEquals(rd.getMessage(), 0, rd.getCode());

		List<String> lines = Files.readAllLines(list.toPath(), Charset.forName("GBK"));
		// The first 14 lines are fixed. The first window uses the plain keys item_no and item0,
		// while the second prefixes them with windows1_. Colour values are written as three-digit
		// groups, and pictures are named without their extension, as in \Br64.
		assertEquals(Arrays.asList("[playlist]", "nwindows=2",
				"windows0_x=0", "windows0_y=0", "windows0_w=320", "windows0_h=48", "item_no=1",
				"item0=600,1,1,\\C004005\\b001002003004\\fs2424\\c255000000000\\S05你好",
				"windows1_x=0", "windows1_y=48", "windows1_w=320", "windows1_h=48", "windows1_item_no=1",
				"windows1_item0=616,2,3,\\Br64"), lines.subList(0, 14));
		// After the INI lines comes one line holding ; followed by JSON.
		String json = lines.get(14);
		assertTrue(json, json.startsWith(";{"));

		// uploadCheckFileExist reads that JSON without the leading ; and pairs each picture's
		// local path in dir with its path on the sign, here dir/r64.bmp and ./bmp/r64.bmp.
		rd = PlayListFcms.uploadCheckFileExist(json.substring(1), dir.getPath());
		assertEquals(rd.getMessage(), 0, rd.getCode());
		assertEquals(Arrays.asList(dir.getPath() + "/r64.bmp", "./bmp/r64.bmp"), (List<String>) rd.getData());
	}

	@Test
	public void p1FcmsRules() throws IOException {
		File dir = listDir();
		PlayListFcms writer = new PlayListFcms();
		PageItem good = fcmsPage(textItem(text("好"), animation(0, 20), 6000));
		// Names other than play.lst or three characters are refused, so list.lst fails.
		assertEquals("播放表名称必须：play.lst或由三个可见字符组成（例如：000、A00、z01等）",
				writer.createFcmsPlayList(new File(dir, "list.lst").getPath(), good).getMessage());

		File existing = new File(dir, "001");
		// An existing 001 is refused as a duplicate and keeps its single byte, so the writer
		// leaves an existing file untouched.
		Files.write(existing.toPath(), new byte[] { 7 });
		assertEquals("播放表存储名称重复", writer.createFcmsPlayList(existing.getPath(), good).getMessage());
		assertEquals(1, existing.length());

		File noPicture = tmp.newFolder();
		// A folder without r64.bmp makes the writer refuse the page and name the picture.
		ReturnData rd = writer.createFcmsPlayList(new File(noPicture, "002").getPath(), good);
		assertEquals(1, rd.getCode());
		assertTrue(rd.getMessage(), rd.getMessage().contains("图片 r64.bmp 不存在"));

		TextBase badFont = text("好");
		badFont.setFontName("x");
		// Each row pairs a refused write with the rule it must cite: font x outside h, k, s, f;
		// entry animation 7 out of range; and a total time of 10. Every message must carry the
		// play item ID t.
		String[][] faults = {
				{ writer.createFcmsPlayList(new File(dir, "003").getPath(),
						fcmsPage(textItem(badFont, animation(0, 20), 6000))).getMessage(), "字体支持范围：h,k,s,f" },
				{ writer.createFcmsPlayList(new File(dir, "004").getPath(),
						fcmsPage(textItem(text("好"), animation(7, 20), 6000))).getMessage(), "入动画值范围" },
				{ writer.createFcmsPlayList(new File(dir, "005").getPath(),
						fcmsPage(textItem(text("好"), animation(0, 20), 10))).getMessage(), "播放总时间范围[2 - 30000]" } };
		for (String[] fault : faults) {
			assertTrue(fault[0], fault[0].contains("播放项ID：t " + fault[1]));
		}
		// None of the three refused lists may exist afterwards.
		assertFalse(new File(dir, "003").exists() || new File(dir, "004").exists() || new File(dir, "005").exists());
	}

	@Test
	public void p1FcmsVideoFileWrittenAndStreamRefused() throws IOException {
		File dir = listDir();
		Files.write(new File(dir, "v.mp4").toPath(), new byte[] { 1 });
		File list = new File(dir, "006");
		// A VideoBase of type 0 is written as \Vv, the file name without .mp4, on line index 7,
		// which is the first item line.
		PlayItem video = item(new PlayItem(1, "v", "video", new VideoBase(0, "v.mp4"), new PlayTimeBase(6000)), animation(0, 20));
		ReturnData rd = new PlayListFcms().createFcmsPlayList(list.getPath(), page(area("0", new AreaPositon(0, 0, 48, 320, 0), video)));
		assertEquals(rd.getMessage(), 0, rd.getCode());
		assertEquals("item0=600,1,1,\\Vv", Files.readAllLines(list.toPath(), Charset.forName("GBK")).get(7));

		// The same video with type 1 is refused with a message under play item ID v.
		PlayItem stream = item(new PlayItem(1, "v", "video", new VideoBase(1, "v.mp4"), new PlayTimeBase(6000)), animation(0, 20));
		rd = new PlayListFcms().createFcmsPlayList(new File(dir, "007").getPath(), page(area("0", new AreaPositon(0, 0, 48, 320, 0), stream)));
		assertEquals(1, rd.getCode());
		assertTrue(rd.getMessage(), rd.getMessage().contains("播放项ID：v 视频类型只支持预置图片"));
	}

	private static PlayList x9List(PlayItem... items) {
		// One 240 by 240 region with transparentFlag 0 and background colour 127,127,127,0,0,
		// inside one page, one plan and one list.
		AreaItem region = area("r", new AreaPositon(0, 0, 240, 240, 1), items);
		Background background = new Background();
		background.setTransparentFlag(0);
		background.setBackColour(new BaseColour(127, 127, 127, 0, 0));
		region.setBackground(background);
		List<PageItem> pages = new ArrayList<PageItem>();
		pages.add(page(region));
		// Week flag 127 and month flag Integer.MAX_VALUE are both expected unchanged in the JSON,
		// as DayOfWeek and DayOfMonth.
		TimePlan timePlan = new TimePlan(1, 127, Integer.MAX_VALUE, "2021-03-02", "2021-07-30", "00:00:00", "24:00:00");
		List<PlayPlan> plans = new ArrayList<PlayPlan>();
		plans.add(new PlayPlan("plan", "plan", timePlan, pages));
		return new PlayList("list", "list", plans);
	}

	@Test
	public void p2X9PlayList() throws IOException {
		VideoBase video = new VideoBase(0, "v.mp4");
		// PlayArea(1, 5, 10) appears in the JSON as the video's TimeRange, with start 5 and end
		// 10.
		video.setPlayArea(new PlayArea(1, 5, 10));
		PlayList playList = x9List(new PlayItem(1, "t", "text", new TextBase(0, "hello"), new PlayTimeBase(10000)),
				new PlayItem(2, "p", "picture", new PictureBase(0, "a.png"), new PlayTimeBase(5000)),
				new PlayItem(3, "v", "video", video, new PlayTimeBase(8000)));
		File file = new File(tmp.getRoot(), "x9play.txt");
		ReturnData rd = new PlayListX9().createXstudioPlayList(file.getPath(), playList);
		assertEquals(rd.getMessage(), 0, rd.getCode());

		// The X9 list is UTF-8 JSON with file_type xstudiopro_playproject at the root.
		JSONObject root = JSON.parseObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		assertEquals("xstudiopro_playproject", root.getString("file_type"));
		JSONObject plan = root.getJSONObject("PlayTables").getJSONArray("Contents").getJSONObject(0);
		// Dates are rewritten from dashes to commas, and times gain a .000 millisecond suffix.
		assertEquals("2021,03,02", plan.getJSONObject("DateRange").getString("start"));
		assertEquals("2021,07,30", plan.getJSONObject("DateRange").getString("end"));
		assertEquals("00:00:00.000", plan.getJSONObject("TimeRange").getString("start"));
		assertEquals("24:00:00.000", plan.getJSONObject("TimeRange").getString("end"));
		assertEquals(127, plan.getIntValue("DayOfWeek"));
		assertEquals(Integer.MAX_VALUE, plan.getIntValue("DayOfMonth"));
		JSONObject scene = plan.getJSONObject("Programs").getJSONArray("Contents").getJSONObject(0)
				.getJSONObject("Scenes").getJSONArray("Contents").getJSONObject(0);
		JSONObject region = scene.getJSONObject("Regions").getJSONArray("Contents").getJSONObject(0);
		assertEquals(1, region.getIntValue("id"));
		assertEquals(240, region.getIntValue("width"));
		List<Object> contents = region.getJSONObject("Items").getJSONArray("Contents");
		int[] types = new int[3];
		for (int i = 0; i < 3; i++) {
			types[i] = ((JSONObject) contents.get(i)).getIntValue("type");
		}
		// Item types follow item order: text 0, picture 3, video 4.
		assertEquals("[0, 3, 4]", Arrays.toString(types));
		JSONObject textItem = (JSONObject) contents.get(0);
		assertEquals("hello", textItem.getJSONObject("Content").getString("text"));
		// The region's background colour is repeated on the text item as a comma-separated string.
		assertEquals("127,127,127,0,0", textItem.getJSONObject("BackGround").getString("back_color"));
		JSONObject videoItem = (JSONObject) contents.get(2);
		assertEquals("v.mp4", videoItem.getJSONObject("Content").getString("file"));
		assertEquals(5, videoItem.getJSONObject("TimeRange").getIntValue("start"));
		assertEquals(10, videoItem.getJSONObject("TimeRange").getIntValue("end"));

		// Writing to a path that already exists is refused as a duplicate.
		assertEquals("播放表存储名称重复", new PlayListX9().createXstudioPlayList(file.getPath(), playList).getMessage());
	}

	@Test
	public void p2FaultDeepInAnItemReachesTheTopAndRefusesTheX9List() {
		TextBase textBase = new TextBase(0, "hello");
		// A red value of 300 is outside 0 to 255, and this error inside one text item must surface
		// through checkParam at list level.
		textBase.setFontColour(new BaseColour(300, 0, 0, 0, 0));
		PlayList playList = x9List(new PlayItem(1, "t", "text", textBase, new PlayTimeBase(10000)));
		String message = playList.checkParam().getMessage();
		// The message chains the plan, page, area and item IDs, with a prefix for each level, and
		// ends with the rule that was broken.
		assertEquals("播放计划误信息：播放计划项ID：plan；页面项错误信息：页面项ID：page；区域项错误信息：区域项ID：r；"
				+ "播放项错误信息：播放项ID：t；播放项文本信息错误：红色基准值范围：0-255；", message);

		File file = new File(tmp.getRoot(), "x9bad.txt");
		// createXstudioPlayList returns that same message with code 1 and writes no file.
		ReturnData rd = new PlayListX9().createXstudioPlayList(file.getPath(), playList);
		assertEquals(1, rd.getCode());
		assertEquals(message, rd.getMessage());
		assertFalse(file.exists());
	}

	@Test
	public void p2ItemChecksTakeTheRulesTheirMessagesState() {
		PlayTimeBase countOnly = new PlayTimeBase(3, 6000);
		// With its stop time set to null, this PlayTimeBase is refused with the message that count
		// and stay time are required when there is no total time.
		countOnly.setStopTime(null);
		// Text type 2 lies outside the allowed 0 to 1.
		PlayList playList = x9List(new PlayItem(1, "t", "text", new TextBase(2, "hello"), new PlayTimeBase(10000)),
				new PlayItem(2, "n", "text", new TextBase(0, "hello"), countOnly));
		String message = playList.checkParam().getMessage();
		assertTrue(message, message.contains("播放项ID：t；播放项文本信息错误：文本类型取值范围：0 - 1；"));
		assertTrue(message, message.contains("播放项ID：n；播放项播放时间错误：无播放总时间时，播放次数和停留时间必填；"));
		// An AudioBase built from these values passes its own checkParam with code 0.
		assertEquals(0, new AudioBase(0, 2, "a.mp3", 50).checkParam().getCode());
	}
}
