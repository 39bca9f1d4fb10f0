/*
 * Holds one schedule for a play plan: a validity flag, week and month bit flags, a date range and
 * a daily time range as strings. The X9 writer test sets the week flag to 127, which is all seven
 * low bits, and the month flag to Integer.MAX_VALUE, which is all 31 non-sign bits. Values are set
 * only through the constructor, which boxes the int flags, so an instance built here never has
 * null flags and never changes afterwards.
 */
package prilabex.wang.sansi.playlist.entry;

/**
 * 定时计划：生效标志、每周播放(按位)、每月播放(按位)、播放日期范围(yyyy-MM-dd)、每天播放时间范围(HH:mm:ss)
 */
public class TimePlan {

	/** 生效标志 0：不生效，1生效 */
	private Integer validFlag;

	/** 每周播放标志 */
	private Integer weekFlag;

	/** 每月播放标志 */
	private Integer monthFlag;

	/** 开始日期 */
	private String startDate;

	/** 结束日期 */
	private String endDate;

	/** 开始时间 */
	private String startTime;

	/** 结束时间 */
	private String endTime;

	public TimePlan(int validFlag, int weekFlag, int monthFlag, String startDate, String endDate, String startTime,
			String endTime) {
		this.validFlag = validFlag;
		this.weekFlag = weekFlag;
		this.monthFlag = monthFlag;
		this.startDate = startDate;
		this.endDate = endDate;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public Integer getValidFlag() {
		return validFlag;
	}

	public Integer getWeekFlag() {
		return weekFlag;
	}

	public Integer getMonthFlag() {
		return monthFlag;
	}

	public String getStartDate() {
		return startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getEndTime() {
		return endTime;
	}
}
