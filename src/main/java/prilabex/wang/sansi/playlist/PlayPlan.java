/*
 * Represents one play plan: a list of pages and an optional timing schedule. checkParam requires
 * an ID, a name and at least one page, then validates every page through PageItem.checkParam and
 * joins their messages. timePlan is not validated here, whether it is set or not.
 * PlayList.checkParam calls this check for each plan.
 */
package prilabex.wang.sansi.playlist;

import java.util.List;

import prilabex.wang.sansi.playlist.entry.TimePlan;
import prilabex.wang.sansi.tools.ReturnData;

/**
 * 描述：排期表播放计划实体类
 */
public class PlayPlan {

    //播放计划唯一ID,必填
    private String id;

    //播放计划名称,必填
    private String name;

    //定时计划项,非必填
    private TimePlan timePlan;

    //页面参数,必填
    private List<PageItem> pageItemList;


    /**
     * Leaves timePlan null, which checkParam accepts since it never reads that field.
     */
    public PlayPlan(String id, String name, List<PageItem> pageItemList) {
        this.id = id;
        this.name = name;
        this.pageItemList = pageItemList;
    }

    public PlayPlan(String id, String name, TimePlan timePlan, List<PageItem> pageItemList) {
        this.id = id;
        this.name = name;
        this.timePlan = timePlan;
        this.pageItemList = pageItemList;
    }

    /**
     * 检查实体类参数
     * (1)计划唯一ID、计划名称、页面项不可为空.
     */
    public ReturnData checkParam() {
        ReturnData rd = new ReturnData();
        //播放计划是否包含非法错误
        rd.setCode(1);
        String errorMes = "";

        // Empty strings and an empty page list count as missing and suppress the page checks.
        if ((id == null) || (name == null) || (pageItemList == null) ||
                (id.length() == 0) || (name.length() == 0) || (pageItemList.size() == 0)) {
            errorMes += "计划唯一ID、计划名称、页面项等必填；";
        } else {

            ReturnData checkRd = null;

            //检查页面项信息
            for (int i = 0; i < pageItemList.size(); i++) {

                PageItem item = pageItemList.get(i);
                checkRd = item.checkParam();
                if (checkRd.getCode() != 0) {
                    // Each failing page adds its ID before its own message, so nested failures
                    // read outermost ID first; e.g. page "g1" containing a bad area "a2" gives the
                    // page prefix, then the area prefix, then the area's own text.
                    errorMes += "页面项错误信息：页面项ID：" + item.getId() + "；" + checkRd.getMessage();
                }

            }

        }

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

    public TimePlan getTimePlan() {
        return timePlan;
    }

    public void setTimePlan(TimePlan timePlan) {
        this.timePlan = timePlan;
    }

    public List<PageItem> getPageItemList() {
        return pageItemList;
    }

    public void setPageItemList(List<PageItem> pageItemList) {
        this.pageItemList = pageItemList;
    }
}
