/*
 * Builds a text-only play list, writes it to a file, then sends it to a device. Text items are
 * nested into an area, the area into a page, and PlayListFcms.createFcmsPlayList writes the page
 * to a path. main registers the device under an id, writes the file, uploads it and then activates
 * it by file name, in that order.
 */
package prilabex.wang;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import prilabex.wang.sansi.fcms.devinfor.DeviceControl;
import prilabex.wang.sansi.fcms.devinfor.DeviceVar;
import prilabex.wang.sansi.playlist.AreaItem;
import prilabex.wang.sansi.playlist.PageItem;
import prilabex.wang.sansi.playlist.PlayItem;
import prilabex.wang.sansi.playlist.entry.Animation;
import prilabex.wang.sansi.playlist.entry.AreaPositon;
import prilabex.wang.sansi.playlist.entry.BaseColour;
import prilabex.wang.sansi.playlist.entry.PlayTimeBase;
import prilabex.wang.sansi.playlist.entry.TextBase;
import prilabex.wang.sansi.playlist.fcms.PlayListFcms;
import prilabex.wang.sansi.tools.ReturnData;
import prilabex.wang.sansi.tools.json.exception.FastjsonUtil;

public class Main {

	/**
	 * Writes a single-item play list to a fixed path, then prints the returned code and message.
	 */
	public static void testFcmsPlay() {
		Animation animation = new Animation();
		//动画类型
		animation.setInAnimation(0);
		//动画快慢
		animation.setInAnimationSpeed(20);
		
		TextBase textBase = new TextBase(0, ".客服电话：5550100!");
		textBase.setFontSize("3232");
		textBase.setFontName("s");
		textBase.setWordSpace(5);

		BaseColour fontColour = new BaseColour(0, 255, 0, 0, 0);

		textBase.setFontColour(fontColour);

		PlayTimeBase textPlayTime = new PlayTimeBase(3000);
		PlayItem textPlayItem = new PlayItem(1, "1", "test", textBase, textPlayTime);
		textPlayItem.setAnimation(animation);
		textPlayItem.setX(10);
		textPlayItem.setY(10);

		// The nesting goes play items into an AreaItem, area items into a PageItem, and only the
		// PageItem is passed to createFcmsPlayList.
		List<PlayItem> playItemList = new ArrayList<PlayItem>();
		playItemList.add(textPlayItem);

		AreaPositon areaPositon = new AreaPositon(0, 0, 48, 320, 0);
		AreaItem areaItem = new AreaItem("1", "areaItem", areaPositon, playItemList);
		List<AreaItem> areaItemList = new ArrayList<AreaItem>();
		areaItemList.add(areaItem);
		
		PageItem pageItem = new PageItem("1", "pageItem",areaItemList);
		
		PlayListFcms plf = new PlayListFcms();
		String path = "D:\\workspace\\SanSiCMS\\src\\main\\resources\\play.lst";
		
		// Any existing file is deleted first. The boolean result of delete is not checked, so
		// writing goes ahead even if the deletion fails.
		File f = new File(path);
	    if (f.exists()) {
	        f.delete();
	    }
		ReturnData rd = plf.createFcmsPlayList(path, pageItem);
		
		System.out.println("===="+rd.getCode());
		System.out.println("===="+rd.getMessage());
		
	}

	/**
	 * Same steps as testFcmsPlay, but with three text items at the caller's path.
	 */
	public static void testFcmsPlayEg1(String path) {
		Animation animation = new Animation();
		//动画类型
		animation.setInAnimation(5);
		//动画快慢
		animation.setInAnimationSpeed(200);
		
		TextBase textBase = new TextBase(0, "高速出行 请用晋E行");
		textBase.setFontSize("2424");
		textBase.setFontName("s");
		textBase.setWordSpace(5);

		BaseColour fontColour = new BaseColour(0, 255, 0, 0, 0);

		textBase.setFontColour(fontColour);

		PlayTimeBase textPlayTime = new PlayTimeBase(6000);
		PlayItem textPlayItem = new PlayItem(1, "1", "test", textBase, textPlayTime);
		textPlayItem.setAnimation(animation);
		textPlayItem.setX(4);
		textPlayItem.setY(4);
		
		
		TextBase textBase2 = new TextBase(0, "路况查询：12328");
		textBase2.setFontSize("2424");
		textBase2.setFontName("s");
		textBase2.setWordSpace(5);
		textBase2.setFontColour(fontColour);
		
		// The animation, colour and play-time objects are shared by all three items, so a setter
		// called on one of them changes every item that uses it.
		PlayItem textPlayItem2 = new PlayItem(2, "2", "test2", textBase2, textPlayTime);
		textPlayItem2.setAnimation(animation);
		textPlayItem2.setX(4);
		textPlayItem2.setY(4);
		
		TextBase textBase3 = new TextBase(0, "救援服务：12122");
		textBase3.setFontSize("2424");
		textBase3.setFontName("s");
		textBase3.setWordSpace(5);
		textBase3.setFontColour(fontColour);
		
		PlayItem textPlayItem3 = new PlayItem(3, "3", "test3", textBase3, textPlayTime);
		textPlayItem3.setAnimation(animation);
		textPlayItem3.setX(4);
		// All three items have the same position (4, 4) inside the same area.
		textPlayItem3.setY(4);

		List<PlayItem> playItemList = new ArrayList<PlayItem>();
		playItemList.add(textPlayItem);
		playItemList.add(textPlayItem2);
		playItemList.add(textPlayItem3);

		AreaPositon areaPositon = new AreaPositon(0, 0, 48, 320, 0);
		AreaItem areaItem = new AreaItem("1", "areaItem", areaPositon, playItemList);
		List<AreaItem> areaItemList = new ArrayList<AreaItem>();
		areaItemList.add(areaItem);
		
		PageItem pageItem = new PageItem("1", "pageItem",areaItemList);
		
		PlayListFcms plf = new PlayListFcms();
		
		File f = new File(path);
	    if (f.exists()) {
	        f.delete();
	    }
		ReturnData rd = plf.createFcmsPlayList(path, pageItem);
		
		System.out.println("===="+rd.getCode());
		System.out.println("===="+rd.getMessage());
		
	}
	
	
	/**
	 * 设置：args[0] 设备IP地址，args[1] 播放表文件路径；未给出时使用默认值
	 */
	public static void main(String[] args) {
		// deviceId is the only link between the registration below and the later DeviceControl
		// calls, so all of them must use the same value.
		String deviceId = "1";
		// With no arguments both defaults apply. With one argument only the IP is replaced and the
		// default path stays.
		String ipAddr = args.length > 0 ? args[0] : "203.0.113.10";
		String path = args.length > 1 ? args[1] : "/Users/demo/Downloads/play.lst";
		// The DeviceControl calls below receive only deviceId, so the device is registered here
		// before them.
		DeviceVar.deviceInforInit(deviceId, 1, ipAddr, 2929, 2048);
		
		// The file has to exist at path before it can be uploaded.
		testFcmsPlayEg1(path);
		
		
		ReturnData rd = null;
		
		rd = DeviceControl.fcmsUploadPlayList(deviceId,path);
		
		// rd is serialised to JSON with FastjsonUtil.to for printing, then reused for the
		// activation result.
		System.out.println("上传播放表 ："+FastjsonUtil.to(rd));
		
		
		// Activation gets only the file name, not the local path: "/Users/demo/Downloads/play.lst"
		// becomes "play.lst".
		rd = DeviceControl.fcmsActivePlayList(deviceId,new File(path).getName());
		
		System.out.println("激活播放表 ："+FastjsonUtil.to(rd));
		
		
		
	}

}
