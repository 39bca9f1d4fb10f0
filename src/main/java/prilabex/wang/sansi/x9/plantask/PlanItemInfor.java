/*
 * Describes one plan step: when it runs (month, day and week bit masks plus a time of day in
 * seconds) and what it sets (power or brightness). checkParam checks the ranges and gathers all
 * errors into one message. It replaces null masks with all-bits-set defaults, which the PlanDown
 * encoders need because they unbox these flags.
 */
package prilabex.wang.sansi.x9.plantask;

import prilabex.wang.sansi.tools.ReturnData;
import prilabex.wang.sansi.tools.time.DateFormat;

public class PlanItemInfor {

    private String itemId;
    private Integer monthFlag;//按位表示生效月份，默认0xFFF
    private Integer weekFlag;//0-6 为星期1  - 星期日 （1<<x）
    private Integer dayFlag;//0-30为1号-31号 （1<<x）
    private int execType = 0; //执行方式，固定为0
    private int execTime;//一天内的秒数，0 - 86400
    private int ctrlType;//0:控制电源 1：控制亮度
    private int ctrlValue;

    public ReturnData checkParam() {
        ReturnData rd = new ReturnData();

        String errMessage = "";

        if(itemId == null || itemId.length() == 0) {
            errMessage += "计划项ID必填\n";
        }

        // The bounds are inclusive; 86400 (0x015180) still fits the 3 bytes PlanDown writes for
        // it.
        if(execTime < 0 || execTime > 86400) {
            errMessage += "执行时间点取值范围：0 - 86400\n";
        }

        if(ctrlType < 0 || ctrlType > 1) {
            errMessage += "控制类型取值范围：0 - 1\n";
        }

        // An out-of-range control type still checks the value against the brightness range: type 5
        // with value 50 reports only the type error.
        if(ctrlType == 0) {
            if(ctrlValue < 0 || ctrlValue > 1) {
                errMessage += "控制值(控制电源开关)取值范围：0 - 1\n";
            }
        } else {
            if(ctrlValue < 0 || ctrlValue > 100) {
                errMessage += "控制值(控制亮度)取值范围：0 - 100\n";
            }

        }

        // 0xFFF sets bits 0 to 11, every month of the year.
        if(monthFlag == null) {
            //默认为生效
            monthFlag = 0xFFF;
        }

        // 0x7F sets bits 0 to 6, all seven weekdays.
        if(weekFlag == null) {
            //默认为生效
            weekFlag = 0x7F;
        }

        // 0x7FFFFFFF sets bits 0 to 30, days 1 to 31.
        if(dayFlag == null) {
            //默认为生效
            dayFlag = 0x7FFFFFFF;
        }

        // Defaults are filled even when validation fails; each message ends in a newline, so any
        // error makes the length exceed 1.
        if(errMessage.length() > 1) {
            rd.setMessage(errMessage);
        } else {
            rd.setCode(0);
        }

        rd.setTime(DateFormat.getNowDataFormat());

        return rd;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public Integer getMonthFlag() {
        return monthFlag;
    }

    public void setMonthFlag(Integer monthFlag) {
        this.monthFlag = monthFlag;
    }

    public Integer getWeekFlag() {
        return weekFlag;
    }

    public void setWeekFlag(Integer weekFlag) {
        this.weekFlag = weekFlag;
    }

    public Integer getDayFlag() {
        return dayFlag;
    }

    public void setDayFlag(Integer dayFlag) {
        this.dayFlag = dayFlag;
    }

    public int getExecTime() {
        return execTime;
    }

    public void setExecTime(int execTime) {
        this.execTime = execTime;
    }

    public int getCtrlType() {
        return ctrlType;
    }

    public void setCtrlType(int ctrlType) {
        this.ctrlType = ctrlType;
    }

    public int getCtrlValue() {
        return ctrlValue;
    }

    public void setCtrlValue(int ctrlValue) {
        this.ctrlValue = ctrlValue;
    }

}
