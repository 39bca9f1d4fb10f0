/*
 * Holds one display area of a page: its position, an optional background and the play items shown
 * in it, and validates them as a unit. checkParam is called from the page-level check and in turn
 * calls checkParam on the position, on each play item and on the background when one is set. It
 * appends every failure into one message, so a caller sees all faults at once rather than only the
 * first.
 */
package prilabex.wang.sansi.playlist;

import java.util.List;

import prilabex.wang.sansi.playlist.entry.AreaPositon;
import prilabex.wang.sansi.playlist.entry.Background;
import prilabex.wang.sansi.tools.ReturnData;

/**
 * 描述：区域参数
 */
public class AreaItem {

    // 区域唯一ID
    private String id;

    //区域名称
    private String name;

    //区域位置信息，必填
    private AreaPositon areaPositon;


    //区域背景相关信息,非必填
    private Background background;


    //区域播放项信息
    private List<PlayItem> itemList;

    public AreaItem(String id, String name, AreaPositon areaPositon, List<PlayItem> itemList, Background background) {
        this.id = id;
        this.name = name;
        this.areaPositon = areaPositon;
        this.itemList = itemList;
        this.background = background;
    }

    /**
     * Leaves background null, which checkParam treats as absent and skips.
     */
    public AreaItem(String id, String name, AreaPositon areaPositon, List<PlayItem> itemList) {
        this.id = id;
        this.name = name;
        this.areaPositon = areaPositon;
        this.itemList = itemList;
    }

    /**
     * 检查实体类参数
     * (1)所有区域唯一Id、区域名称、区域位置、区域播放项不可为空.
     */
    public ReturnData checkParam()
    {
        ReturnData rd = new ReturnData();
        //区域是否包含非法错误
        rd.setCode(1);
        String errorMes = "";

        // Any missing or empty required field stops here and none of the nested checks run, so a
        // bad position or item goes unreported until the required fields are filled. A null
        // element inside itemList is not caught by this test and throws when item.checkParam() is
        // reached.
        if ((id == null)||(name==null)||(areaPositon==null)||(itemList==null)||
                (id.length() == 0)||(name.length() == 0)||(itemList.size() == 0)) {
            errorMes += "区域唯一ID、区域名称、区域位置、区域播放项等必填；";
        } else {
            ReturnData checkRd = null;
            //检查区域位置参数
            checkRd = areaPositon.checkParam();
            if(checkRd.getCode() != 0){
                errorMes += "区域位置信息错误：" + checkRd.getMessage();
            }

            //检查播放项参数
            for(int i = 0; i < itemList.size(); i++){
                PlayItem item = itemList.get(i);
                checkRd = item.checkParam();
                if(checkRd.getCode() != 0){
                    // Each failing item is prefixed with its ID; e.g. item "p1" failing with
                    // message "X" appends "播放项错误信息：播放项ID：p1；X", and the loop goes on to the next
                    // item.
                    errorMes += "播放项错误信息：播放项ID：" + item.getId() + "；" + checkRd.getMessage();
                }
            }

            //检查区域背景参数
            if(background != null){
                checkRd = background.checkParam();
                if(checkRd.getCode() != 0){
                    errorMes += "区域背景信息错误：" + checkRd.getMessage();
                }
            }
        }

        // Code stays 1 and the message is set only when something was appended; on success the
        // message is left untouched.
        if ((errorMes == null)||(errorMes.length()==0)) {
            rd.setCode(0);
        }else{
            rd.setMessage(errorMes);
        }

        return rd;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public AreaPositon getAreaPositon() {
        return areaPositon;
    }

    public void setAreaPositon(AreaPositon areaPositon) {
        this.areaPositon = areaPositon;
    }

    public Background getBackground() {
        return background;
    }

    public void setBackground(Background background) {
        this.background = background;
    }

    public List<PlayItem> getItemList() {
        return itemList;
    }

    public void setItemList(List<PlayItem> itemList) {
        this.itemList = itemList;
    }
}
