/*
 * Converts a PlayList object graph into a tree of nested maps and writes it as a UTF-8 JSON
 * play-project file. createXstudioPlayList is the only public entry. It runs playList.checkParam,
 * then playProjectSet builds the root map, calling playTableSet for each PlayPlan, programSceneSet
 * for its pages, regionsSet for each page's areas and showContentSet for each area's items. Small
 * helpers turn colours, backgrounds, durations, transitions and video ranges into sub-maps, and
 * every list level is wrapped in a map under the key "Contents". The class keeps no fields, so
 * each call builds its maps afresh and reports the outcome in a ReturnData with a code, message
 * and time.
 */
package prilabex.wang.sansi.playlist.x9;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import prilabex.wang.sansi.playlist.AreaItem;
import prilabex.wang.sansi.playlist.PageItem;
import prilabex.wang.sansi.playlist.PlayItem;
import prilabex.wang.sansi.playlist.PlayList;
import prilabex.wang.sansi.playlist.PlayPlan;
import prilabex.wang.sansi.playlist.entry.Animation;
import prilabex.wang.sansi.playlist.entry.Background;
import prilabex.wang.sansi.playlist.entry.BaseColour;
import prilabex.wang.sansi.playlist.entry.PictureBase;
import prilabex.wang.sansi.playlist.entry.PlayArea;
import prilabex.wang.sansi.playlist.entry.PlayTimeBase;
import prilabex.wang.sansi.playlist.entry.TextBase;
import prilabex.wang.sansi.playlist.entry.TimePlan;
import prilabex.wang.sansi.playlist.entry.VideoBase;
import prilabex.wang.sansi.tools.ReturnData;
import prilabex.wang.sansi.tools.json.exception.FastjsonUtil;
import prilabex.wang.sansi.tools.time.DateFormat;

public class PlayListX9 {
	
	/**
	 * Returns null unless the area exists and its valid flag is exactly 1, so the caller can leave
	 * out the TimeRange key entirely. Otherwise it gives the start and end positions with enable
	 * set to the string "true".
	 */
	private Map videoTimeRangeMapSet(PlayArea pa) {		
		if(pa==null||pa.getValidFlag()==null||pa.getValidFlag()!=1) {
			return null;
		}
		
		Map map = new HashMap();
		
		map.put("start",pa.getStartPosition());
		map.put("end", pa.getEndPosition());
		map.put("enable","true");
		
		return map;		
	}
	
	/**
	 * Only the entry animation is used. A missing animation, a non-zero flag, or a null type or
	 * speed yields null, and the caller then omits Transition; every call in this class passes 0.
	 */
	private Map transitionMapSet(Animation am,int flag) {
		
		if(am==null||flag!=0||(am.getInAnimation()==null||am.getInAnimationSpeed()==null)) {
			return null;
		}
		
		Map map = new HashMap();
		map.put("type",am.getInAnimation());
		map.put("speed", am.getInAnimationSpeed());
		return map;		
	}
	
	
	/**
	 * Adds only the keys whose values are set, so the result may be empty, which is why the caller
	 * checks isEmpty. tb must not be null.
	 */
	private Map fontMapSet(TextBase tb) {
		Map map = new HashMap();
		if(tb.getFontName()!=null) {
			map.put("name", tb.getFontName());
		}
		if(tb.getFontSize()!=null) {
			map.put("size", tb.getFontSize());
		}
		if(tb.getFontColour()!=null) {
			BaseColour fontColour = tb.getFontColour();
			// The colour becomes five comma-joined integers in red, green, blue, alpha, amber
			// order, for example 255,0,0,255,0.
			String fontColourStr = String.format("%d,%d,%d,%d,%d", fontColour.getRed(),fontColour.getGreen(),fontColour.getBlue(),fontColour.getAlpha(),fontColour.getAmber());			
			map.put("color", fontColourStr);
		}	
		return map;		
	}
	
	/**
	 * A null background gives null, so no BackGround key is written. A background with no fields
	 * set still gives an empty map, which is attached.
	 */
	private Map backgroundSet(Background background) {
		if(background == null) {
			return null;
		}
		
		Map map = new HashMap();		
		//设置背景透明度
		if(background.getTransparentFlag()!=null) {
			map.put("transparent", background.getTransparentFlag());
		}		
		//设置背景颜色
		if(background.getBackColour()!= null) {
			BaseColour backColour = background.getBackColour();
			String backColourStr = String.format("%d,%d,%d,%d,%d", backColour.getRed(),backColour.getGreen(),backColour.getBlue(),backColour.getAlpha(),backColour.getAmber());			
			map.put("back_color", backColourStr);
		}							
		//背景图片
		if(background.getBackPicture()!=null) {
			PictureBase pb = background.getBackPicture();
			// back_image is written even when the path is null, while show_mode is written only
			// when set.
			map.put("back_image", pb.getPicturePath());
			if(pb.getShowMode()!=null) {
				map.put("show_mode", pb.getShowMode());
			}
		}		
		
		return map;				
	}
	
	/**
	 * Writes total time, play count and the stop time (under the key delay) only when each is
	 * non-null. playTime itself must not be null.
	 */
	private Map durationSet(PlayTimeBase playTime) {
		Map map = new HashMap();
		//时间
		if(playTime.getTotalTime()!=null) {
			map.put("total", playTime.getTotalTime());
		}		
		//播放次数
		if(playTime.getPlayNum()!=null) {
			map.put("play_count", playTime.getPlayNum());
		}		
		//间隔时间
		if(playTime.getStopTime()!=null) {
			map.put("delay", playTime.getStopTime());
		}
		return map;		
	}
	
	//组织节目信息-插播区域
	private List<Map> showContentSet(List<PlayItem> itemList,Background background){
		List<Map> contentListMap = new ArrayList();//节目列表
		// Built once per area, and the same map instance is shared by every item map of that area.
		Map backgroundMap = backgroundSet(background);
		//遍历插播区列表
		for(int i = 0 ;i<itemList.size();i++) {
			PlayItem item = itemList.get(i);
			Map itemMap = new HashMap();
			//节目集-背景元素
			if(backgroundMap!=null) {
				itemMap.put("BackGround", backgroundMap);
			}			
			//进入动画
			Map transitionMap = transitionMapSet(item.getAnimation(),0);			
			if(transitionMap!=null) {
				itemMap.put("Transition", transitionMap);
			}						
			//播放时间参数
			if(item.getPlayTime()!=null) {
				itemMap.put("Duration", durationSet(item.getPlayTime()));
			}
			Map contentMap = new HashMap();//素材
			//设置素材类型
			switch(item.getMaterialType()) {
			case 1://文本
				TextBase textBase = item.getTextBase();				
				itemMap.put("type", 0);//节目类型				
				// A text type other than 0 or 1 leaves the Content map empty.
				switch(textBase.getTextType()) {
				case 0://text
					contentMap.put("text", textBase.getTextPath());
					break;
				case 1://文件
					contentMap.put("file", textBase.getTextPath());
					break;
				}								
				//增加文本内容
				if(textBase.getAudit()!=null) {
					itemMap.put("audit", textBase.getAudit());
				}
				//增加文本显示方式
				if(textBase.getShowFlag()!=null) {
					itemMap.put("align", textBase.getShowFlag());
				}				
				//增加字符间距
			    if(textBase.getWordSpace()!=null) {
					itemMap.put("fspace", textBase.getWordSpace());
				}					
				//增加行间距
			    if(textBase.getLineSpace()!=null) {
					itemMap.put("lspace", textBase.getLineSpace());
				}					
			    //增加文本字体
			    Map fontMap = fontMapSet(textBase);
			    if(!fontMap.isEmpty()) {
			    	itemMap.put("Font", fontMap);
			    }			    
				break;
			case 2://图片
				PictureBase pictureBase = item.getPictureBase();				
				//增加图片类型
				if(pictureBase.getPictureType() == 2) {//url
					itemMap.put("type", 16);//节目类型
					contentMap.put("url", pictureBase.getPicturePath());
					//更新频率
                    if(pictureBase.getUpdateCycle()!=null) {
                    	contentMap.put("update", pictureBase.getUpdateCycle());
    				}	
				}else {//本地文件
					itemMap.put("type", 3);//节目类型
					contentMap.put("file", pictureBase.getPicturePath());
				}
				//审核
				if(pictureBase.getAudit()!=null) {
			        itemMap.put("audit", pictureBase.getAudit());
                }
				//增加显示模式
				if(pictureBase.getShowMode()!=null) {
					itemMap.put("show_mode", pictureBase.getShowMode());
				}
				break;
			case 3://video
				VideoBase videoBase = item.getVideoBase();				
				itemMap.put("type", 4);//节目类型
				//审核
				if(videoBase.getAudit()!=null) {
			        itemMap.put("audit", videoBase.getAudit());
                }								
				//缩放显示
				if(videoBase.getZoom()!=null) {
					itemMap.put("zoom", videoBase.getZoom());
				}					
				//音量
				if(videoBase.getVolume()!=null) {
					itemMap.put("volume", videoBase.getVolume());
				}						
				//设置截取时间				
				Map videoTimeRangeMap = videoTimeRangeMapSet(videoBase.getPlayArea());
                if(videoTimeRangeMap!=null) {
                	itemMap.put("TimeRange", videoTimeRangeMap);
                }                					
				contentMap.put("file", videoBase.getVideoPath());
				break;
			}	
			//设置Content
			itemMap.put("Content", contentMap);
			//将设置好的item加入到list中
			contentListMap.add(itemMap);			
		}		
		return contentListMap;
	}
	
	//组织Regions 播放区域集
	private List<Map> regionsSet(List<AreaItem> areaItemList){		
		List<Map> contentListMap = new ArrayList();//区域列表
		//遍历区域列表
		for(int i = 0 ;i<areaItemList.size();i++) {
			AreaItem areaItem = areaItemList.get(i);
			Map areaMap = new HashMap();
			//设置region中的属性
			areaMap.put("name", areaItem.getName());
			// getAreaPositon must return non-null for every area. The area index becomes the
			// region id.
			areaMap.put("id", areaItem.getAreaPositon().getAreaIndex());
			areaMap.put("x", areaItem.getAreaPositon().getX());
			areaMap.put("y", areaItem.getAreaPositon().getY());
			areaMap.put("width", areaItem.getAreaPositon().getWidth());
			areaMap.put("height", areaItem.getAreaPositon().getHeight());
			areaMap.put("last_frame", 1);//判断是否显示完当前节目后在前一个画面显示
			
			//设置Item的Contents
			List<Map> playItemsMap = showContentSet(areaItem.getItemList(),areaItem.getBackground());			
			Map itemsMap = new HashMap();			
			itemsMap.put("Contents", playItemsMap);
			areaMap.put("Items", itemsMap);
			
			//将设置好的区域信息增加到list中
			contentListMap.add(areaMap);			
		}		
		return contentListMap;		
	}
	
	//组织程序集
	private Map programSceneSet(List<PageItem> pageItemList){
		Map map = new HashMap();
		List<Map> sceneMapList = new ArrayList();
		//场景-程序列表
		for(int i = 0;i<pageItemList.size();i++) {
			PageItem pageItem = pageItemList.get(i);
			Map sceneMap = new HashMap();
			//设置场景type name
			sceneMap.put("type", 0);
			sceneMap.put("name", pageItem.getName());
			//duration 播放时间
			sceneMap.put("duration", "");			
			//设置区域
			Map regionsMap = new HashMap();
			List<Map> regionsListMap = regionsSet(pageItem.getAreaItemList());
			regionsMap.put("Contents", regionsListMap);
			sceneMap.put("Regions", regionsMap);
			//获取场景
			sceneMapList.add(sceneMap);					
		}
		
		//生成场景集合
		Map scenesContentsMap = new HashMap();
		scenesContentsMap.put("Contents", sceneMapList);		
		map.put("Scenes", scenesContentsMap);		
		return map;		
	}

	//组织播放计划集合
	private Map playTableSet(PlayPlan playPlan) {
		Map map = new HashMap();
		
		//设置播放计划类型
		map.put("type", 0);//播放计划类型 0-普通播放计划
		map.put("name", playPlan.getName());
		
		//定时计划
		TimePlan timePlan = playPlan.getTimePlan();
        // Without a time plan, DayOfWeek, DayOfMonth, DateRange and TimeRange are all omitted from
        // the table.
        if(timePlan!=null) {//有时间计划      
        	Map dateRangeMap = new HashMap();
        	Map timeRangeMap = new HashMap();
        	//有效性
        	if(timePlan.getValidFlag()!=null&&timePlan.getValidFlag()==0) {//无效用
        		dateRangeMap.put("enable", "false");
    	    	timeRangeMap.put("enable", "false");
        	}else {//启用
        		dateRangeMap.put("enable", "true");
    	    	timeRangeMap.put("enable", "true");    		
        	}        	
        	//DateRange 播放日期
        	//设置开始时间
        	if(timePlan.getStartDate()!=null) {
                String startDate = timePlan.getStartDate();
                // Every dash becomes a comma, so a value shaped Y-M-D is written as Y,M,D. A
                // missing date falls back to the fixed defaults in the else branch.
                dateRangeMap.put("start", startDate.replaceAll("-", ","));
				}else {
					dateRangeMap.put("start", "2020,01,01");
				}
			//设置结束时间
			if(timePlan.getEndDate()!=null) {
                String endDate = timePlan.getEndDate();
                dateRangeMap.put("end", endDate.replaceAll("-", ","));
				}else {
					dateRangeMap.put("end", "3000,01,01");
				}
			//TimeRange 计划内可播放时间
			//设置开始时间
			if(timePlan.getStartTime()!=null) {				
                String startTime = timePlan.getStartTime();				
				// ".000" is appended as plain text, so an hh:mm:ss value gains a millisecond part.
				// No parsing or format check is done.
				startTime+=".000";
                timeRangeMap.put("start", startTime);
				}else {
					timeRangeMap.put("start", "00:00:00.000");
				}
			//设置结束时间
			if(timePlan.getEndTime()!=null) {	
				String endTime = timePlan.getEndTime();				
				endTime+=".000";
                timeRangeMap.put("end", endTime);
				}else {
					timeRangeMap.put("end", "24:00:00.000");
				}	
			//设置每周播放计划
			if(timePlan.getWeekFlag()!=null) {
				// When unset, DayOfWeek falls back to 0x7F and DayOfMonth falls back to
				// 0x7FFFFFFF.
				map.put("DayOfWeek", timePlan.getWeekFlag());	
			}else {
				map.put("DayOfWeek", 0x7F);
			}		
			//设置每月播放
			if(timePlan.getMonthFlag()!=null) {
				map.put("DayOfMonth", timePlan.getMonthFlag());	
			}else {
				map.put("DayOfMonth", 0x7FFFFFFF);
			}						
			//增加原map
			map.put("DateRange", dateRangeMap);
	    	map.put("TimeRange", timeRangeMap);
        }    
        
    	//增加程序集合
		Map programMap = programSceneSet(playPlan.getPageItemList());
		List<Map> programListMap = new ArrayList();
		Map pMap = new HashMap();
		programListMap.add(programMap);
		pMap.put("Contents", programListMap);
		map.put("Programs", pMap);		
		return map;		
	}

	//组织播放计划列表 playprojectSet
	private Map playProjectSet(PlayList playList) {
		Map map = new HashMap();		
		//设置json头部
		map.put("encoding","UTF-8");
		map.put("file_type", "xstudiopro_playproject");
		map.put("version", "1");
		
		//设置播放列表信息
		//遍历播放计划集
		List<Map> playTableList = new ArrayList();
		// Builds one play table per PlayPlan, in list order. getPlayPlan is called on each pass
		// and must not return null.
		for(int i = 0;i<playList.getPlayPlan().size();i++) {
			PlayPlan pp = playList.getPlayPlan().get(i);
			Map playTableMap = playTableSet(pp);			
			playTableList.add(playTableMap);
		}
		Map ptMap=new HashMap();
		ptMap.put("Contents", playTableList);
		map.put("PlayTables", ptMap);
		
		return map;
	}
	
	//生成sansi-X9-playlist
	public ReturnData createXstudioPlayList(String filePath,PlayList playList) {
		ReturnData rd = new ReturnData();
	    //根据playTable对象 设置pageTable的节目	
		//1.根据playlist对象检查参数		
		ReturnData checkRd=playList.checkParam();
		// Only a check code of 0 goes on. Otherwise the check's message is passed through with
		// code 1.
		if(checkRd.getCode()==0){
			try {
			      //2.生成json,若出错，删除播放表
			      Map playListMap = playProjectSet(playList);
			      // The JSON text is built fully in memory before the file is touched, so a
			      // serialisation error creates no file and is caught by the outer catch.
			      String playListStr = FastjsonUtil.to(playListMap);	
			      System.out.println(playListStr);
			      //3.生成播放文件
			      File file = new File(filePath);
			      // An existing file is never overwritten; the call reports a duplicate name with
			      // code 1 instead.
			      if(file.exists()) {//文件已经存在
				      rd.setCode(1);
				      rd.setMessage("播放表存储名称重复");
			      }else {
				      Writer w = null;		
				      try {
					      file.createNewFile();
					      w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
					      w.write(playListStr);
					      rd.setCode(0);
					      rd.setMessage("生成播放表成功");
				      } catch (IOException ioException) {
					      ioException.printStackTrace();
					      rd.setCode(1);
					      rd.setMessage("创建播放表文件异常");
				      }			       
				      // Close runs after the write attempt whether or not the write failed, and a
				      // close error also marks the result as failed.
				      if(w!=null) {
					      try {
						      w.close();
					      } catch (IOException ioException) {
						      ioException.printStackTrace();
						      rd.setCode(1);
						      rd.setMessage("创建播放表文件异常");
					      }
				      }
				      // Any failure after creation deletes the file, so a failed write does not
				      // stay on disk.
				      if(rd.getCode()!=0) {//操作失败，摧毁掉
					      file.delete();
				      }
			     }	    			
			}catch(Exception exception){
				 rd.setCode(1);
				 rd.setMessage("生成播放表异常");
			}			
		}else{
			rd.setCode(1);
			rd.setMessage(checkRd.getMessage());			
		}
		//设置执行发生时间
		rd.setTime(DateFormat.getNowDataFormat());
		return rd;
	}
	
	
}
