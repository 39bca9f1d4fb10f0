/*
 * Holds one plan's id, optional token, start and end time and its items, and checks them before
 * they are encoded. checkParam collects every error into one newline-separated message rather than
 * stopping at the first. It also writes defaults into this object and its items, so it has to run
 * before the plan is turned into bytes.
 */
package prilabex.wang.sansi.x9.plantask;

import java.util.List;

import prilabex.wang.sansi.tools.ReturnData;
import prilabex.wang.sansi.tools.time.DateFormat;

public class PlanInfor {

    private String planId;
    private String planToken;
    private String startTime;
    private String endTime;
    private List<PlanItemInfor> itemList;

    public ReturnData checkParam() {
        ReturnData rd = new ReturnData();

        String errMessage = "";

        if(planId == null || planId.length() == 0) {
            errMessage += "计划ID必填\n";
        }

        if(itemList == null || itemList.size() == 0) {
            errMessage += "计划项必填\n";

        } else {

            // More than 10 items skips the per-item checks, so those items keep any null flags;
            // each checked item fills its own month, week and day defaults.
            if(itemList.size() > 10) {
                errMessage += "计划项最多支持10条\n";
            } else {
                ReturnData checkRd = null;
                for(int i = 0; i < itemList.size(); i++) {
                    PlanItemInfor item = itemList.get(i);
                    checkRd = item.checkParam();
                    if(checkRd.getCode() != 0) {
                        errMessage += "计划项ID（"+item.getItemId()+"）错误信息：\n" +
                                checkRd.getMessage();
                    }
                }
            }

            // Time defaults and the 14-character checks run only when the item list is non-empty.
            // A blank time becomes "20210101000000" or "23000101000000", and only the length is
            // checked, so any 14 characters pass.
            if(startTime == null || startTime.length() == 0) {
                //默认为生效
                startTime = "20210101000000";

            } else {
                if (startTime.length() != 14) {
                    errMessage += "计划开始时间格式错误，格式为：YYYYMMDDHHMMSS\n";
                }
            }

            if(endTime == null || endTime.length() == 0) {
                //默认为生效
                endTime = "23000101000000";

            } else {
                if (endTime.length() != 14) {
                    errMessage += "计划结束时间格式错误，格式为：YYYYMMDDHHMMSS\n";
                }
            }
        }

        // Every added message ends in a newline, so any single error makes the length exceed 1;
        // only an empty message sets code 0.
        if(errMessage.length() > 1) {
            rd.setMessage(errMessage);
        } else {
            rd.setCode(0);
        }

        rd.setTime(DateFormat.getNowDataFormat());

        return rd;
    }

    public String getPlanId() {
        return planId;
    }

    public void setPlanId(String planId) {
        this.planId = planId;
    }

    public String getPlanToken() {
        return planToken;
    }

    public void setPlanToken(String planToken) {
        this.planToken = planToken;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public List<PlanItemInfor> getItemList() {
        return itemList;
    }

    public void setItemList(List<PlanItemInfor> itemList) {
        this.itemList = itemList;
    }

}
