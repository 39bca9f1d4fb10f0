/*
 * Builds a sample page by hand and writes it out as a playlist file through PlayListFcms. One
 * Animation is shared by a text item and a picture item. Both items go into one list, and that
 * list is placed in two areas. The areas form a page, which is passed to createFcmsPlayList. The
 * returned code and message are then printed.
 */
package prilabex.wang.sansi.playlist.fcms;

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
import prilabex.wang.sansi.tools.ReturnData;

/**
* 示例：构建一个两区域的页面并生成播放列表文件
*/
public class PlayListDemo {
    public static void testFcmsPlay(){
        //***************************************元素：动画效果*********************************
        Animation animation= new Animation();
        // Entry animation 3 at speed 20. This single instance is set on both play items below, so
        // changing it changes both.
        animation.setInAnimation(3);
        animation.setInAnimationSpeed(20);
        //********************************************************第1个元素：文字***********************************************
        //**********************************************字体*****************************************************************************
        TextBase textBase= new TextBase(0,"你好！FCMS ====测试");
        textBase.setFontSize("16,16");
        textBase.setFontName("s");
        textBase.setWordSpace(8);
        BaseColour fontColour=new BaseColour(128,128,128,0,0);//文字颜色
        textBase.setFontColour(fontColour);
        // The text item is given 10000 and the picture item 30000, in the same unit, so the
        // picture stays three times as long.
        PlayTimeBase textPlayTime= new PlayTimeBase(10000);
        PlayItem textPlayItem=new PlayItem(1,"test","31332",textBase,textPlayTime);
        textPlayItem.setAnimation(animation);
        // Only the text item gets an x/y offset of 10,10; the picture item keeps whatever default
        // PlayItem has.
        textPlayItem.setX(10);
        textPlayItem.setY(10);
        //********************************************************第2个元素：图片***********************************************
        PlayTimeBase pictPlayTime= new PlayTimeBase(30000);
        PictureBase pictureBase=new PictureBase(0,"r64.bmp");
        PlayItem picturePlayItem=new PlayItem(2,"picture","1321321",pictureBase,pictPlayTime);
        picturePlayItem.setAnimation(animation);
        // Both areas share this one list object, so adding or removing an item here affects both
        // areas.
        List<PlayItem> playItemList=new ArrayList<PlayItem>();
        playItemList.add(textPlayItem);
        playItemList.add(picturePlayItem);
            //******************************************区域1***********************************************
        Background background=new Background();
        BaseColour backColour=new BaseColour(255,255,255,255,255);
        background.setBackColour(backColour);//区域背景色
        // The two AreaPositon calls differ only in their second argument, 0 here and 192 for area
        // 2.
        AreaPositon areaPositon=new AreaPositon(0,0,192,500,0);
        AreaItem areaItem=new AreaItem("1213221","321321",areaPositon,playItemList);
        areaItem.setBackground(background);

            //******************************************区域2************************************************
        AreaPositon areaPositon1=new AreaPositon(0,192,192,500,0);
        // Area 2 reuses area 1's two id strings and the same item list. It has no background set.
        AreaItem areaItem1=new AreaItem("1213221","321321",areaPositon1,playItemList);
        List<AreaItem> areaItemList =new ArrayList<AreaItem>();
        //Todo 我想加区域1，区域1的layoutItem，不想加区域2，该怎么处理是个问题。
        areaItemList.add(areaItem);
        // List order is the order in which the areas reach PageItem and so the playlist writer.
        areaItemList.add(areaItem1);
            //******************************************页***************************************************
        PageItem pageItem=new PageItem("121321","nasfafafa",areaItemList);
            //******************************************界面*************************************************
        PlayListFcms plf= new PlayListFcms();
        // The output path is a fixed absolute Windows path. The result is only printed, not
        // checked.
        ReturnData rd=plf.createFcmsPlayList("E:\\downtest\\bmp\\play.lst",pageItem);
        System.out.println("===="+rd.getCode());
        System.out.println("===="+rd.getMessage());
    }
}
