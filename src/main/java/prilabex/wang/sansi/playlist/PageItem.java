/*
 * Holds one page of a play plan as a list of areas and validates it. It requires an ID, a name and
 * a non-empty area list, then runs AreaItem.checkParam on every area and joins their failure
 * messages, each prefixed with the area ID. PlayPlan.checkParam calls it for each page.
 */
package prilabex.wang.sansi.playlist;

import java.util.List;

import prilabex.wang.sansi.tools.ReturnData;

/**
 * 描述：页面参数
 */
public class PageItem {

    //播放页面唯一ID，必填
    private String id;

    //页面名称
    private String name;

    //区域项列表
    private List<AreaItem> areaItemList;


    public PageItem(String id, String name, List<AreaItem> areaItemList) {
        this.id = id;
        this.name = name;
        this.areaItemList = areaItemList;
    }

    /**
     * 检查实体类参数
     * (1)所有的段都不可为空.
     */
    public ReturnData checkParam() {
        ReturnData rd = new ReturnData();
        //页面参数是否包含非法错误
        rd.setCode(1);
        String errorMes = "";

        // Empty strings and an empty list count as missing; when any of them is, the areas are not
        // checked.
        if ((id == null) || (name == null) || (areaItemList == null) ||
                (id.length() == 0) || (name.length() == 0) || (areaItemList.size() == 0)) {
            errorMes += "页面唯一ID、页面名称、区域项等必填；";
        } else {

            ReturnData checkRd = null;

            //检查区域项参数
            for(int i = 0; i < areaItemList.size(); i++){
                // The loop does not stop at the first bad area, so the errors of every area are
                // collected.
                AreaItem item = areaItemList.get(i);
                checkRd = item.checkParam();
                if(checkRd.getCode() != 0){
                    errorMes += "区域项错误信息：区域项ID：" + item.getId() + "；" + checkRd.getMessage();
                }
            }
        }

        // Code 0 means valid; otherwise code stays 1 and the accumulated text becomes the message.
        if ((errorMes == null) || (errorMes.length() == 0)) {
            rd.setCode(0);
        } else {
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

    public List<AreaItem> getAreaItemList() {
        return areaItemList;
    }

    public void setAreaItemList(List<AreaItem> areaItemList) {
        this.areaItemList = areaItemList;
    }
}
