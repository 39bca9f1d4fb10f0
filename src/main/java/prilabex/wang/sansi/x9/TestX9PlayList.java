/*
 * Builds one play list by hand and writes it through PlayListX9.createXstudioPlayList, then prints
 * the returned code and message. The objects nest from the inside out: a text play item goes into
 * a list held by an area with a position and grey background, the area into a page, the page into
 * a play plan with a time plan, and the plan into the play list. Every level holds a one-element
 * list, so the run takes a single path through each container. It needs the target path on the
 * local disk to exist for the write to have somewhere to go.
 */
package prilabex.wang.sansi.x9;

import java.util.ArrayList;
import java.util.List;

import prilabex.wang.sansi.playlist.AreaItem;
import prilabex.wang.sansi.playlist.PageItem;
import prilabex.wang.sansi.playlist.PlayItem;
import prilabex.wang.sansi.playlist.PlayList;
import prilabex.wang.sansi.playlist.PlayPlan;
import prilabex.wang.sansi.playlist.entry.AreaPositon;
import prilabex.wang.sansi.playlist.entry.Background;
import prilabex.wang.sansi.playlist.entry.BaseColour;
import prilabex.wang.sansi.playlist.entry.PlayTimeBase;
import prilabex.wang.sansi.playlist.entry.TextBase;
import prilabex.wang.sansi.playlist.entry.TimePlan;
import prilabex.wang.sansi.playlist.x9.PlayListX9;
import prilabex.wang.sansi.tools.ReturnData;

public class TestX9PlayList 
{
	
	public static void testX9PlayList()
	{
		TextBase textBase1 = new TextBase(0,"12131321312");
		PlayTimeBase playTime1 = new PlayTimeBase(10000);
		PlayItem pItem1 = new PlayItem(1,"ite1","111",textBase1,playTime1);
		List<PlayItem> playItemList = new ArrayList<PlayItem>();
		playItemList.add(pItem1);
		AreaPositon areaPositon1 = new AreaPositon(0,0,240,240,1);
		AreaItem ai1 = new AreaItem("areaitem1","areaitem1",areaPositon1,playItemList);
		Background background1 = new Background();
		background1.setTransparentFlag(0);
		
		BaseColour backColour1 = new BaseColour(127,127,127,0,0);
		background1.setBackColour(backColour1);
		ai1.setBackground(background1);
		List<AreaItem> areaItemList = new ArrayList<AreaItem>();
		areaItemList.add(ai1);
		PageItem pi1 = new PageItem("pageitem1","pageitem1",areaItemList);
		List<PageItem> pageItemList = new ArrayList<PageItem>();
		pageItemList.add(pi1);
		
		// Dates and times are passed as plain strings, including an end time of 24:00:00, exactly
		// as the TimePlan constructor receives them.
		TimePlan tp1 = new TimePlan(1,127,Integer.MAX_VALUE,"2021-03-02","2021-07-30","00:00:00","24:00:00");
		PlayPlan pp1 = new PlayPlan("playplan1","playplan1",tp1,pageItemList);
		List<PlayPlan> playPlanList = new ArrayList<PlayPlan>();
		playPlanList.add(pp1);
		PlayList playList = new PlayList("playlist","playlist",playPlanList);
		
		PlayListX9 x9PlayList = new PlayListX9();
		
		// The result is only printed, never checked, so a failed write still ends the method
		// normally.
		ReturnData rd = x9PlayList.createXstudioPlayList("E:\\downtest\\bmp\\x9play.txt", playList);
		System.out.println("==="+rd.getCode());
		System.out.println("==="+rd.getMessage());
	}
}
