/*
 * Validates a page/area/item playlist model and writes it as an FCMS text playlist, and lists the
 * material files such a playlist needs. createFcmsPlayList checks the target name, then
 * pageItem.checkParam, then checkFcmsPlayItemParam, and refuses to overwrite an existing file. It
 * then writes a GBK "[playlist]" section holding each window's geometry, its item count and one
 * line per item. Each item line comes from fcmsItemSet, which combines animationToFcmsSwitch,
 * calFcmsParamTime and calFcmsDelayTime. The static uploadCheckFileExist parses the same JSON and
 * pairs local picture and video paths with device paths, and every result is a ReturnData with
 * code 0 for success and 1 for failure.
 */
package prilabex.wang.sansi.playlist.fcms;

import com.alibaba.fastjson.TypeReference;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import prilabex.wang.sansi.playlist.AreaItem;
import prilabex.wang.sansi.playlist.PageItem;
import prilabex.wang.sansi.playlist.PlayItem;
import prilabex.wang.sansi.playlist.entry.Animation;
import prilabex.wang.sansi.playlist.entry.AreaPositon;
import prilabex.wang.sansi.playlist.entry.Background;
import prilabex.wang.sansi.playlist.entry.BaseColour;
import prilabex.wang.sansi.playlist.entry.PictureBase;
import prilabex.wang.sansi.playlist.entry.PlayTimeBase;
import prilabex.wang.sansi.playlist.entry.TextBase;
import prilabex.wang.sansi.playlist.entry.VideoBase;
import prilabex.wang.sansi.tools.ReturnData;
import prilabex.wang.sansi.tools.json.exception.FastjsonUtil;
import prilabex.wang.sansi.tools.time.DateFormat;

public class PlayListFcms {
	/**
	 * Parses playJson into a PageItem and checks every picture or video item against fileDir,
	 * adding all problems to one message instead of stopping at the first. Any exception while
	 * parsing or walking the lists ends the walk and adds the SDK message.
	 */
	public static ReturnData uploadCheckFileExist(String playJson,String fileDir)
	{
		ReturnData rd = new ReturnData();
		String errMessage = "";
		String materialName = "";
		String materialNamePath = "";
		List<String> resList = new ArrayList<String>();
		try
		{
			PageItem pageItem = FastjsonUtil.from(playJson,new TypeReference<PageItem>() {});
			if(pageItem!=null)
			{
				List<AreaItem> areaItemList = pageItem.getAreaItemList();
				for(int i=0;i<areaItemList.size();i++)
				{
					AreaItem areaItem = areaItemList.get(i);
					List<PlayItem> itemList = areaItem.getItemList();
					for(int j=0;j<itemList.size();j++)
					{
						PlayItem playItem = itemList.get(j);
						// Type 2 is read as a picture path and type 3 as a video path. Other types
						// reset materialName to "", because the variable outlives the loop and
						// would otherwise repeat the previous item's name.
						if(playItem.getMaterialType()==2)
						{
							materialName = playItem.getPictureBase().getPicturePath();
						}else if(playItem.getMaterialType()==3)
						{
							materialName = playItem.getVideoBase().getVideoPath();
						}else
							materialName="";
						if(materialName!=null&&materialName.length()>0)
						{
							// For example, fileDir "/data" with "logo.jpg" checks
							// "/data/logo.jpg", and the device path becomes "./jpg/logo.jpg".
							materialNamePath = fileDir + "/"+ materialName;
							File cFile = new File(materialNamePath);
							if(!cFile.exists())
							{
								errMessage += "素材文件："+materialName+"  不存在；\n";
							}
							else
							{
								// Only names with exactly one dot get a device path; a name like
								// "a.b.jpg" or one with no dot is refused.
								String[] nameArray = materialName.split("\\.");
								String devFileName = "";
								if(nameArray.length==2)
								{
									String suffixName = nameArray[1];
									if(suffixName.equals("bmp"))
										devFileName = "./bmp/"+materialName;
									else if(suffixName.equals("jpg"))
										devFileName = "./jpg/"+materialName;
									else if(suffixName.equals("gif"))
										devFileName = "./gif/"+materialName;
									else if(suffixName.equals("mpg"))
										devFileName = "./mpg/"+materialName;
									else if(suffixName.equals("mp4"))
										devFileName = "./mp4/"+materialName;
									else if(suffixName.equals("png"))
										devFileName = "./png/"+materialName;
									else
										devFileName = "./rds/"+materialName;
									// The list is filled in pairs, with the local path at even
									// positions and the device path after it. Because contains
									// compares against device paths, a material used by several
									// items is added only once.
									if(!resList.contains(devFileName))
									{
										resList.add(materialNamePath);
										resList.add(devFileName);
									}
									
								}
								else
									errMessage += "素材文件："+materialName+"  名称不合法；\n";
							}
						}
					}
				}
			}else
				errMessage+="播放表文件异常\n";
		}catch(Exception e)
		{
			e.printStackTrace();
			errMessage+="播放表文件异常，请使用SDK生成\n";
		}
		// The file list is returned only when no problem was found; otherwise the data is left
		// unset and the message carries every problem.
		if(errMessage==null||errMessage.length()==0)
		{
			rd.setCode(0);
			rd.setData(resList);
		}
		else
		{
			rd.setCode(1);
			rd.setMessage(errMessage);
		}
		rd.setTime(DateFormat.getNowDataFormat());
		return rd;
	}
	
	/**
	 * Rounds the in-animation speed up to units of 20 and caps it at 49. For example, a speed of
	 * 50 gives 2 with a remainder, so 3, and a speed of 1000 gives 50, capped to 49.
	 * checkFcmsPlayItemParam rejects a null speed before this runs.
	 */
	private int calFcmsParamTime(Animation animation)
	{
		int speed = animation.getInAnimationSpeed();
		int param = speed/20;
		if(speed%20!=0)
			param++;
		if(param>49)
			param = 49;
		return param;
	}
	// maps the in-animation value to the FCMS transition code
	private int animationToFcmsSwitch(Animation animation)
	{
		int inAnimation = animation.getInAnimation();
		// The default of 1 is the same as case 0. checkFcmsPlayItemParam only lets 0, 3, 4, 5, 6
		// and 100 through, so createFcmsPlayList never reaches the default branch.
		byte transition = 1;
		switch (inAnimation) {
		case 0:
			transition = 1;
			break;
		case 3:
			transition = 2;
			break;
		case 4:
			transition = 3;
			break;
		case 5:
			transition = 4;
			break;
		case 6:
			transition = 5;
			break;
		case 100:
			transition = 0;
			break;
		default:
			transition = 1;
			break;
		}
		return transition;
	}
	private int calFcmsDelayTime(PlayTimeBase playTime,int transition,int param,int width,int height)
	{
		int totalTime = playTime.getTotalTime();
		// The transition takes (param+1)*20 per pixel, for example 80 for param 3. It is scaled by
		// area width for codes 4 and 5 and by height for codes 2 and 3, while codes 0 and 1 take
		// no time.
		int speed = (param+1)*20;
		if(transition==4||transition==5)
			speed*=width;
		else if(transition==2||transition==3)
			speed *=height;
		else
			speed =0;
		// Delay is what is left of the total time after the transition, divided by 10, e.g. total
		// 5000, param 3, width 64, transition 4: (5000 - 80*64)/10 = -12, which is written as 0.
		int delayTime = totalTime-speed;
		delayTime/=10;
		if(delayTime<0)
			delayTime = 0;
		return delayTime;
	}
	/**
	 * Builds the value of one item line: "delay,transition,param," followed by escape sequences
	 * for position and background, then the content of the text, picture or video. For example,
	 * delay 400, transition 1 and param 3 start the line with "400,1,3,".
	 */
	private String fcmsItemSet(PlayItem pItem,AreaPositon areaPositon,Background background)
	{
		String itemStr = "";
		Animation animation = pItem.getAnimation();
		PlayTimeBase playTime = pItem.getPlayTime();
		int transition = animationToFcmsSwitch(animation);
		int param = calFcmsParamTime(animation);
		int delay = calFcmsDelayTime(playTime,transition,param,
				areaPositon.getWidth(),areaPositon.getHeight());
		itemStr = delay+","+transition+","+param+",";
		
		if(pItem.getX()!=null&&pItem.getY()!=null)
		{
			// %03d pads each coordinate to three digits, so x 5 and y 12 give "\C005012". A value
			// above 999 prints more digits.
			String positionStr = String.format("\\C%03d%03d",pItem.getX(),pItem.getY());
			itemStr+=positionStr;
		}
		if(background!=null&&background.getBackColour()!=null)
		{
			BaseColour baseColour = background.getBackColour();
			// Background takes four three-digit channels in the order red, green, blue, amber. The
			// background belongs to the area, so every item in the area repeats it.
			String backgroundStr = String.format("\\b%03d%03d%03d%03d", 
					baseColour.getRed(),baseColour.getGreen(),baseColour.getBlue(),baseColour.getAmber());
			itemStr+=backgroundStr;
		}
		if(pItem.getMaterialType()==1)
		{
			TextBase textBase = pItem.getTextBase();
			if(textBase.getFontName()!=null)
			{
				String fontSize = textBase.getFontSize();
				// Commas are removed and the size follows the one-letter font name, so font "s"
				// with size "16,16" gives "\fs1616".
				fontSize = fontSize.replaceAll(",", "");
				String fontStr = String.format("\\f%s%s", textBase.getFontName(),fontSize);
				itemStr+=fontStr;
			}
			BaseColour fontColour = textBase.getFontColour();
			if(fontColour!=null)
			{
				String fontColourStr = String.format("\\c%03d%03d%03d%03d", 
						fontColour.getRed(),fontColour.getGreen(),fontColour.getBlue(),fontColour.getAmber());
				itemStr+=fontColourStr;
			}
			if(textBase.getWordSpace()!=null)
			{
				// %02d pads to two characters, so 3 gives "03" and -5 gives "-5". This matches the
				// -9..99 range that checkFcmsPlayItemParam enforces.
				String wordSpaceStr = String.format("\\S%02d", textBase.getWordSpace());
				itemStr+=wordSpaceStr;
			}
			// The text itself follows the escapes as written.
			itemStr +=textBase.getTextPath();
		}
		else if (pItem.getMaterialType()==2)
		{
			String pictureName = pItem.getPictureBase().getPicturePath();
			// The part before the first dot follows a letter chosen by extension, so "logo.bmp"
			// gives "\Blogo". Names with no dot, several dots or another extension use "\X":
			// "logo" gives "\Xlogo" and "a.b.jpg" gives "\Xa".
			String[] nameArray = pictureName.split("\\.");
			if(nameArray.length==2)
			{
				String suffixName = nameArray[1];
				if(suffixName.equals("bmp"))
						itemStr+=String.format("\\B%s", nameArray[0]);
				else if(suffixName.equals("jpg"))
					itemStr+=String.format("\\J%s", nameArray[0]);
				else if(suffixName.equals("gif"))
					itemStr+=String.format("\\G%s", nameArray[0]);
				else if(suffixName.equals("png"))
					itemStr+=String.format("\\P%s", nameArray[0]);
				else
					itemStr+=String.format("\\X%s", nameArray[0]);
			}else
				itemStr+=String.format("\\X%s", nameArray[0]);
		}
		else if(pItem.getMaterialType()==3)
		{
			String videoName = pItem.getVideoBase().getVideoPath();
			// Videos follow the same rule with "\M" for mpg and "\V" for mp4, so "clip.mp4" gives
			// "\Vclip".
			String[] nameArray = videoName.split("\\.");
			if(nameArray.length==2)
			{
				String suffixName = nameArray[1];
				if(suffixName.equals("mpg"))
						itemStr+=String.format("\\M%s", nameArray[0]);
				else if(suffixName.equals("mp4"))
					itemStr+=String.format("\\V%s", nameArray[0]);
				else
					itemStr+=String.format("\\X%s", nameArray[0]);
			}else
				itemStr+=String.format("\\X%s", nameArray[0]);	
		}
		return itemStr;
	}
	/**
	 * Checks each item's time, animation, and type-specific fields and files, adding every problem
	 * to one message so the caller sees all errors at once. Material files are looked up directly
	 * under fileDir.
	 */
	private ReturnData checkFcmsPlayItemParam(PageItem pageItem,String fileDir)
	{
		ReturnData rd = new ReturnData();
		String errMessage = "";
		List<AreaItem> areaItemList = pageItem.getAreaItemList();
		for(int i=0;i<areaItemList.size();i++)
		{
			AreaItem areaItem = areaItemList.get(i);
			List<PlayItem> itemList = areaItem.getItemList();
			for(int j=0;j<itemList.size();j++)
			{
				PlayItem playItem = itemList.get(j);
				//check play time
				if(playItem.getPlayTime().getTotalTime()==null)
				{
					errMessage+="播放项错误信息：播放项ID："+playItem.getId()+" 播放总时间必填；\n";
				}else
				{
					int totalTime = playItem.getPlayTime().getTotalTime();
					// The range applies after integer division by 10, so raw totals 20 to 300009
					// pass. For example, 15 becomes 1 and is rejected, while 300009 becomes 30000
					// and is accepted.
					totalTime /=10;
					if(totalTime<2||totalTime>30000)
					{
						errMessage+="播放项错误信息：播放项ID："+playItem.getId()+" 播放总时间范围[2 - 30000]；\n";
					}
				}
				//check play Animation
				if(playItem.getAnimation()==null)
				{
					errMessage+="播放项错误信息：播放项ID："+playItem.getId()+" 入动画必填；\n";
				}else
				{
					Animation animation = playItem.getAnimation();
					if(animation.getInAnimation()==null)
					{
						errMessage+="播放项错误信息：播放项ID："+playItem.getId()+" 入动画必填；\n";
					}else if(animation.getInAnimationSpeed()==null)
					{
						errMessage+="播放项错误信息：播放项ID："+playItem.getId()+" 入动画必填；\n";
					}else
					{
						// The accepted values are exactly the cases animationToFcmsSwitch maps.
						switch (animation.getInAnimation()) {
						case 0:
						case 100:
							break;
						case 3:
						case 4:
						case 5:
						case 6:
							break;
						default:
							errMessage+="播放项错误信息：播放项ID："+playItem.getId()+" 入动画值范围；"
									+"[0,3,4,5,6,100]"+"\n";
							break;
						}
					}
				}
				
				if(playItem.getMaterialType()==1)
				{
					TextBase textBase = playItem.getTextBase();
					if(textBase.getWordSpace()!=null)
					{
						int wordSpace = textBase.getWordSpace();
						if(wordSpace<-9||wordSpace>99)
							errMessage+="播放项错误信息：播放项ID："+playItem.getId()+" 字间距范围：-9-99；\n";
					}
					if(textBase.getFontName()!=null)
					{
						String fontName = textBase.getFontName();
						// One of the letters h, k, s or f.
						if(fontName.length()!=1||!"hksf".contains(fontName))
							errMessage+="播放项错误信息：播放项ID："+playItem.getId()+" 字体支持范围：h,k,s,f；\n";
					}
					// Text, picture and video items are only accepted with type 0.
					if(textBase.getTextType()!=0)
						errMessage+="播放项错误信息：播放项ID："+playItem.getId()+" 文本类型只支持文字内容；\n";
				}
				else if(playItem.getMaterialType()==2)
				{
					PictureBase pictureBase = playItem.getPictureBase();
					// Only picture type 0 is accepted; its path is then checked relative to the
					// playlist's directory, as fcmsItemSet later refers to it by name alone.
					if(pictureBase.getPictureType()!=0)
						errMessage+="播放项错误信息：播放项ID："+playItem.getId()+" 图片类型只支持预置图片；\n";
					else
					{
						String pCheckFile = fileDir + "/"
								+ pictureBase.getPicturePath();
						File pfile = new File(pCheckFile);
						if (!pfile.exists())
							errMessage += "播放项错误信息：播放项ID：" + playItem.getId()
									+ " 图片 " + pictureBase.getPicturePath() + " 不存在；\n";
					}
				}
				else if(playItem.getMaterialType()==3)
				{
					VideoBase videoBase = playItem.getVideoBase();
					if(videoBase.getVideoType()!=0)
						errMessage+="播放项错误信息：播放项ID："+playItem.getId()+" 视频类型只支持预置图片；\n";
					else
					{
						String pCheckFile = fileDir + "/"
								+ videoBase.getVideoPath();
						File pfile = new File(pCheckFile);
						if (!pfile.exists())
							errMessage += "播放项错误信息：播放项ID：" + playItem.getId()
									+ " 视频 " + videoBase.getVideoPath() + " 不存在；\n";
					}
				}
				else 
					errMessage+="播放项错误信息：播放项ID："+playItem.getId()+" 不存在的素材类型；\n";
			}
		}
		// Code 1 is set whenever any check added text, so a caller can test the code alone.
		if(errMessage.length()>0)
		{
			rd.setCode(1);
			rd.setMessage(errMessage);
		}
		else
			rd.setCode(0);
		rd.setTime(DateFormat.getNowDataFormat());
		return rd;
	}
	/**
	 * Writes the playlist to fileName. The directory holding that file is also where
	 * checkFcmsPlayItemParam looks for picture and video files.
	 */
	public ReturnData createFcmsPlayList(String fileName,PageItem pageItem)
	{
		ReturnData rd = new ReturnData();
		rd.setCode(0);
		//check file name
		File file = new File(fileName);
		String fileDir = file.getAbsoluteFile().getParent();
		String tempFileName = file.getName();
		// Any three-character name passes, for example "A00", while "A0" or "list.txt" returns
		// code 1 at once.
		if(!(tempFileName.equals("play.lst")||tempFileName.length()==3))
		{
			rd.setCode(1);
			rd.setMessage("播放表名称必须：play.lst或由三个可见字符组成（例如：000、A00、z01等）");
			return rd;
		}
		//check PageItem 
		ReturnData checkRd = pageItem.checkParam();
		// Model-level errors from checkParam are returned before any per-item check runs, so both
		// error lists never appear together.
		if(checkRd.getCode()==0)
		{
			//check play item param
			checkRd = checkFcmsPlayItemParam(pageItem,fileDir);
			if(checkRd.getCode()==0)
			{
				// An existing playlist is never overwritten; a duplicate name returns code 1
				// without touching the file.
				if(file.exists())
				{
					rd.setCode(1);
					rd.setMessage("播放表存储名称重复");
				}
				else
				{
					try
					{
						BufferedWriter w=null;
						OutputStreamWriter write = null;
						try
						{
						   file.createNewFile();
						   // The whole file is GBK-encoded and every key line ends with "\r\n".
						   write =new OutputStreamWriter(new FileOutputStream(file),"GBK");
						   w = new BufferedWriter(write);
						   String playInfo="[playlist]\r\n";
						   w.write(playInfo);
						   List<AreaItem> areaItemList = pageItem.getAreaItemList();
						   int windowNum = areaItemList.size();
						   String fcmsPlayStr  = "nwindows="+windowNum+"\r\n";
						   w.write(fcmsPlayStr);
						   for(int i=0;i<windowNum;i++)
						   {
							   AreaItem aItem = areaItemList.get(i);
							   fcmsPlayStr  = "windows"+i+"_x="+aItem.getAreaPositon().getX()+"\r\n";
							   w.write(fcmsPlayStr);
							   fcmsPlayStr  = "windows"+i+"_y="+aItem.getAreaPositon().getY()+"\r\n";
							   w.write(fcmsPlayStr);
							   fcmsPlayStr  = "windows"+i+"_w="+aItem.getAreaPositon().getWidth()+"\r\n";
							   w.write(fcmsPlayStr);
							   fcmsPlayStr  = "windows"+i+"_h="+aItem.getAreaPositon().getHeight()+"\r\n";
							   w.write(fcmsPlayStr);
							   List<PlayItem> playItemList = aItem.getItemList();
							   int playItemNum = playItemList.size();
							   // The first window's keys have no prefix ("item_no", "item0"),
							   // while later windows use "windows1_item_no", "windows1_item0" and
							   // so on.
							   if(i>0)
								   fcmsPlayStr  = "windows"+i+"_item_no="+playItemNum+"\r\n";
							   else
								   fcmsPlayStr  = "item_no="+playItemNum+"\r\n";
							   w.write(fcmsPlayStr);
							   for(int j=0;j<playItemNum;j++)
							   {
								   PlayItem pItem  = playItemList.get(j);
								   String fcmsItemStr = fcmsItemSet(pItem,aItem.getAreaPositon(),
										   aItem.getBackground());
								   // Encoding to GBK and decoding back turns characters GBK cannot
								   // represent into '?', so the text matches what the writer will
								   // emit.
								   fcmsItemStr = new String(fcmsItemStr.getBytes("GBK"),"GBK");
								   if(i>0)
									   fcmsPlayStr  = "windows"+i+"_item"+j+"="+fcmsItemStr+"\r\n";
								   else
									   fcmsPlayStr  = "item"+j+"="+fcmsItemStr+"\r\n";
								   w.write(fcmsPlayStr);
							   }
						   }
						   //write play JSON string
						   String pageJson = FastjsonUtil.to(pageItem);
						   pageJson = ";"+pageJson;
						   w.write(pageJson);
						   
						}
						catch (IOException e) {
							e.printStackTrace();
							rd.setCode(1);
							rd.setMessage("操作播放表文件异常");
						}
						finally
						{
							// Closing the BufferedWriter also closes the underlying stream writer,
							// so the second close has no further effect. An IOException from close
							// reaches the outer catch.
							if(w!=null)
								w.close();
							if(write!=null)
								write.close();
						}
						// The success message is set only if the inner catch did not already
						// record a failure.
						if(rd.getCode()!=1)
						{
							rd.setCode(0);
							rd.setMessage("生成FCMS播放表成功");
						}
					}catch(Exception e)
					{
						e.printStackTrace();
						rd.setCode(1);
						rd.setMessage("生成播放表异常");
					}
					// Any failure after the file was created deletes it, so no partial playlist is
					// left behind.
					if(rd.getCode()!=0)
					{
						file.delete();
					}
				}
				
			}else
			{
				rd.setCode(1);
				rd.setMessage(checkRd.getMessage());
			}
		}else
		{
			rd.setCode(1);
			rd.setMessage(checkRd.getMessage());
		}	
		rd.setTime(DateFormat.getNowDataFormat());
		return rd;
	}
}
