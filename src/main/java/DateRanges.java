/**
 * DateRanges - today and the start and end dates (YYYY-MM-DD, UTC) of the current and the previous
 * week, month, quarter and year, as DateRangeBuilder.loadPeriods reads them
 */
public class DateRanges {

    /**
     * today uses the same YYYY-MM-DD form as the range bounds.
     */
    public String today;

    public String weekStartDate;
    public String weekStopDate;
    public String monthStartDate;
    public String monthStopDate;
    public String quarterStartDate;
    public String quarterStopDate;
    public String yearStartDate;
    public String yearStopDate;

    /**
     * Each last* pair is the period just before the matching current one: the previous week,
     * month, quarter and year.
     */
    public String lastWeekStartDate;
    public String lastWeekStopDate;
    public String lastMonthStartDate;
    public String lastMonthStopDate;
    public String lastQuarterStartDate;
    public String lastQuarterStopDate;
    public String lastYearStartDate;
    public String lastYearStopDate;
}
