/*
 * Splits the span between two YYYY-MM-DD dates into consecutive periods: single days,
 * Monday-to-Sunday weeks, calendar months, quarters, half-years or years, or one undivided span.
 * Each period gets a value, a label, a start date and an end date in four parallel lists. All date
 * arithmetic is done by MySQL through one-row queries on the caller's MySqlDatabase, with dates
 * quoted by sqlString, while isBefore compares dates in Java to decide when each loop stops. The
 * constructors call populate, and the getters copy the lists to arrays, returning null before
 * population or after clear.
 */
import java.util.ArrayList;

/**
 * DateRangeBuilder - Date range filter for day, week, month, quarter, bi-annual and year stretches,
 * or a single range.
 * User provides a start and end date, and this builds date range filters for the chosen stretch
 */
public class DateRangeBuilder {
    /**
     * The four lists grow together, so one index describes the same period in each; they stay null
     * until populate runs and become null again after clear.
     */
    private java.util.ArrayList<String> values = null;
    private java.util.ArrayList<String> labels = null;
    private java.util.ArrayList<String> startDates = null;
    private java.util.ArrayList<String> endDates = null;


    /**
     * gets the values as an array
     *
     * @return the values, or null if no ranges are built
     */
    public String[] getValues() {
        // Returns a new array, so changes to it do not reach the list. Values are day names for
        // single days, the joined dates for the single span, and the period start date otherwise.
        String[] valueArray = null;
        if (values == null) return null;

        int arraySize   = values.size();
        valueArray      = new String[arraySize];

        for (int a = 0; a < arraySize; a++) {
            valueArray[a] = values.get(a);
        }

        return valueArray;
    }

    /**
     * gets the labels as an array
     *
     * @return the labels, or null if no ranges are built
     */
    public String[] getLabels() {
        // Labels are the display text built in populate, such as a date, a week or month with its
        // year, a quarter or half-year number with its year, or a year.
        String[] labelArray = null;
        if (labels == null) return null;

        int arraySize   = labels.size();
        labelArray      = new String[arraySize];

        for (int a = 0; a < arraySize; a++) {
            labelArray[a] = labels.get(a);
        }

        return labelArray;
    }

    /**
     * gets the range start dates as an array
     *
     * @return the start dates, or null if no ranges are built
     */
    public String[] getStartDates() {
        // Entry n is the first day of the period at index n in getValues and getLabels.
        String[] startDateArray = null;
        if (startDates == null) return null;

        int arraySize   = startDates.size();
        startDateArray  = new String[arraySize];

        for (int a = 0; a < arraySize; a++) {
            startDateArray[a] = startDates.get(a);
        }

        return startDateArray;
    }

    /**
     * gets the range end dates as an array
     *
     * @return the end dates, or null if no ranges are built
     */
    public String[] getEndDates() {
        // End dates are inclusive. For weeks through years the last one can lie after the
        // requested end date, because each period always runs to its full length.
        String[] endDateArray = null;
        if (endDates == null) return null;

        int arraySize       = endDates.size();
        endDateArray        = new String[arraySize];

        for (int a = 0; a < arraySize; a++) {
            endDateArray[a] = endDates.get(a);
        }

        return endDateArray;
    }

    /**
     * DateRangeBuilder - clear date ranges
     */
    public void clear() {
        // Sets the lists to null rather than emptying them, so the getters return null until
        // populate runs again; only the constructors call it.
        values      = null;
        labels      = null;
        startDates  = null;
        endDates    = null;
    }

    /**
     * sqlString - quotes a value as a MySQL string literal
     *
     * @param value - the value to quote
     * @return the quoted literal
     */
    private static String sqlString(String value) {
        // Doubles each backslash and each single quote before wrapping the value in single quotes,
        // so it's becomes 'it''s'. Every date placed in a query in this class passes through here.
        return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
    }

    /**
     * addDays - takes a date and a number of days away and returns the resulting date
     *
     * @param startDate  - A start date
     * @param numberDays - Number of days
     * @return the resulting date, or an empty string on failure
     */
    public static String addDays(String startDate, int numberDays, MySqlDatabase localDatabase) {
        // MySQL does the arithmetic, so a negative numberDays moves back: 2024-03-01 with -1 gives
        // 2024-02-29. A failed query or read returns an empty string, the same as a null or empty
        // start.
        String returnString = "";

        // Quick sanity check
        if (startDate == null) return "";
        else if (startDate.isEmpty()) return "";

        try {
            QueryResult query = localDatabase.query(
                "SELECT date_add(" + sqlString(startDate) + ", interval " + numberDays + " day) as `Data`");

            query.next();
            returnString = query.getString("Data");
        } catch (Exception e) {
            return "";
        }

        return returnString;
    }

    /**
     * isAfter - checks to see if test date is after the ignore date (the opposite of isBefore)
     * YYYY-MM-DD
     */
    public static boolean isAfter(String testDate, String ignoreDate) {
        // Swapping the arguments keeps the test strict, so equal dates are neither before nor
        // after each other.
        return isBefore(ignoreDate, testDate);
    }

    /**
     * isBefore - simple check to see if a date is before another
     * YYYY-MM-DD
     */
    public static boolean isBefore(String testDate, String ignoreDate) {
        // An empty date counts as not before, which ends the loops in populate at once; a null
        // argument throws here instead.
        if (testDate.isEmpty()) return false;
        else if (ignoreDate.isEmpty()) return false;

        // Each date must split into at least three integer parts on '-', or parsing throws. The
        // comparison is numeric, so 2024-3-9 equals 2024-03-09, and any time after the day makes
        // parseInt fail.
        String[] parseDate = testDate.split("-");
        String[] parseStop = ignoreDate.split("-");

        int testYear = Integer.parseInt(parseDate[0]);
        int stopYear = Integer.parseInt(parseStop[0]);

        int testMonth = Integer.parseInt(parseDate[1]);
        int stopMonth = Integer.parseInt(parseStop[1]);

        int testDay = Integer.parseInt(parseDate[2]);
        int stopDay = Integer.parseInt(parseStop[2]);

        // Checks year, then month, then day. For 2024-03-09 against 2024-03-10, year and month tie
        // and 9 < 10 gives true; equal dates fall through to false.
        if (testYear < stopYear) return true;
        else if (testYear == stopYear) {
            if (testMonth < stopMonth) return true;
            else if (testMonth == stopMonth) {
                if (testDay < stopDay) return true;
            }
        }

        return false;
    }

    /**
     * isSameDate - checks to see if two dates are the same
     *
     * @param testDate   - A valid date
     * @param ignoreDate - Date to compare with
     * @return true if both dates are equal
     */
    public static boolean isSameDate(String testDate, String ignoreDate) {
        // Unlike isBefore this has no empty check, so an empty string reaches parseInt and throws
        // NumberFormatException.
        String[] parseDate = testDate.split("-");
        String[] parseStop = ignoreDate.split("-");

        int testYear = Integer.parseInt(parseDate[0]);
        int stopYear = Integer.parseInt(parseStop[0]);

        int testMonth = Integer.parseInt(parseDate[1]);
        int stopMonth = Integer.parseInt(parseStop[1]);

        int testDay = Integer.parseInt(parseDate[2]);
        int stopDay = Integer.parseInt(parseStop[2]);

        if (testYear == stopYear && testMonth == stopMonth && testDay == stopDay) return true;
        else return false;
    }

    /**
     * loadPeriods - loads today and the current and previous week, month, quarter and year periods
     */
    public static DateRanges loadPeriods(MySqlDatabase localDatabase) {
        // All dates come from UTC_DATE. DAYOFWEEK counts Sunday as 1, so these weeks run Sunday to
        // Saturday: on a Wednesday (4) the start is 1-4 = 3 days back and the stop 7-4 = 3 days
        // ahead. A quarter starts QUARTER-1 quarters after January 1, so 2024-08-15 gives
        // 2024-07-01 to 2024-09-30. The last-period columns shift each expression back one unit,
        // except the last month and last quarter stops, which are the day before the current
        // period starts.
        String rangeQuery = "select" +

            " UTC_DATE() as `Today`" +

            "   ,DATE_ADD(UTC_DATE(), INTERVAL(1-DAYOFWEEK(UTC_DATE())) DAY) as `Week_startDate`" +
            "   , DATE_ADD(UTC_DATE(), INTERVAL(7-DAYOFWEEK(UTC_DATE())) DAY) as `Week_stopDate`" +

            "   ,DATE_FORMAT(UTC_DATE() ,'%Y-%m-01') as `Month_startDate`" +
            "   ,LAST_DAY(UTC_DATE()) as `Month_stopDate`" +

            "    ,MAKEDATE(YEAR(UTC_DATE()), 1) + INTERVAL (QUARTER(UTC_DATE())-1) QUARTER  as `Quarter_startDate`" +
            "   ,MAKEDATE(YEAR(UTC_DATE()), 1) + INTERVAL QUARTER(UTC_DATE()) QUARTER - INTERVAL 1 DAY as `Quarter_stopDate`" +

            " ,MAKEDATE(YEAR(UTC_DATE()), 1) as `Year_startDate`" +
            " ,DATE_SUB(MAKEDATE(YEAR(UTC_DATE())+1, 1), INTERVAL 1 DAY)  as `Year_stopDate`" +


            "  ,DATE_SUB(" +
            " DATE_ADD(UTC_DATE(), INTERVAL(1-DAYOFWEEK(UTC_DATE())) DAY)" +
            " ,INTERVAL 7 DAY) as `Last_Week_startDate`" +

            "   ,DATE_SUB(" +
            " DATE_ADD(UTC_DATE(), INTERVAL(7-DAYOFWEEK(UTC_DATE())) DAY)" +
            " ,INTERVAL 7 DAY) as `Last_Week_stopDate`" +

            "   ,DATE_SUB(" +
            " DATE_FORMAT(UTC_DATE() ,'%Y-%m-01')" +
            " ,INTERVAL 1 MONTH) as `Last_Month_startDate`" +

            "   ,DATE_SUB(" +
            " DATE_FORMAT(UTC_DATE() ,'%Y-%m-01')" +
            " ,INTERVAL 1 DAY) as `Last_Month_stopDate`" +

            "   ,DATE_SUB(" +
            " MAKEDATE(YEAR(UTC_DATE()), 1) + INTERVAL (QUARTER(UTC_DATE())-1) QUARTER" +
            " ,INTERVAL 1 QUARTER)  as `Last_Quarter_startDate`" +

            "   ,DATE_SUB(" +
            " MAKEDATE(YEAR(UTC_DATE()), 1) + INTERVAL (QUARTER(UTC_DATE())-1) QUARTER" +
            " ,INTERVAL 1 DAY) as `Last_Quarter_stopDate`" +

            "  ,DATE_SUB(" +
            " MAKEDATE(YEAR(UTC_DATE()), 1)" +
            " ,INTERVAL 1 YEAR) as `Last_Year_startDate`" +

            " ,DATE_SUB(" +
            " DATE_SUB(MAKEDATE(YEAR(UTC_DATE())+1, 1), INTERVAL 1 DAY)" +
            " ,INTERVAL 1 YEAR)  as `Last_Year_stopDate`";


        // Do it all with a single query
        DateRanges results = new DateRanges();

        // Any failure is swallowed. Fields read before it keep their values, the rest keep what
        // DateRanges starts with, and the caller sees no error.
        try {
            QueryResult fetchDatePeriods = localDatabase.query(rangeQuery);
            fetchDatePeriods.next();

            results.today = fetchDatePeriods.getString("Today");

            results.weekStartDate = fetchDatePeriods.getString("Week_startDate");
            results.weekStopDate = fetchDatePeriods.getString("Week_stopDate");

            results.monthStartDate = fetchDatePeriods.getString("Month_startDate");
            results.monthStopDate = fetchDatePeriods.getString("Month_stopDate");

            results.quarterStartDate = fetchDatePeriods.getString("Quarter_startDate");
            results.quarterStopDate = fetchDatePeriods.getString("Quarter_stopDate");

            results.yearStartDate = fetchDatePeriods.getString("Year_startDate");
            results.yearStopDate = fetchDatePeriods.getString("Year_stopDate");

            // Last periods
            results.lastWeekStartDate = fetchDatePeriods.getString("Last_Week_startDate");
            results.lastWeekStopDate = fetchDatePeriods.getString("Last_Week_stopDate");

            results.lastMonthStartDate = fetchDatePeriods.getString("Last_Month_startDate");
            results.lastMonthStopDate = fetchDatePeriods.getString("Last_Month_stopDate");

            results.lastQuarterStartDate = fetchDatePeriods.getString("Last_Quarter_startDate");
            results.lastQuarterStopDate = fetchDatePeriods.getString("Last_Quarter_stopDate");

            results.lastYearStartDate = fetchDatePeriods.getString("Last_Year_startDate");
            results.lastYearStopDate = fetchDatePeriods.getString("Last_Year_stopDate");
        } catch (Exception e) {}

        return results;
    }
    /**
     * lastDayOf - gets the last day of the month for the date provided
     *
     * @param testDate
     * @return YYYY-MM-DD
     */
    public static String lastDayOf(String testDate, MySqlDatabase localDatabase) {
        // LAST_DAY gives the month's final date, so 2024-02-10 gives 2024-02-29. A failed query or
        // read returns an empty string.
        String lastDay = "";
        // Quick sanity check
        if (testDate == null) return "";
        else if (testDate.isEmpty()) return "";

        try {
            QueryResult query = localDatabase.query(
                "SELECT LAST_DAY(" + sqlString(testDate) + ") as `Data`");

            query.next();
            lastDay = query.getString("Data");
        } catch (Exception e) {
            return "";
        }

        return lastDay;
    }

    /**
     * dayNameOf - gets the day of the week for the date provided
     *
     * @param testDate - A valid date
     * @return the day name, or an empty string on failure
     */
    public static String dayNameOf(String testDate, MySqlDatabase localDatabase) {
        // The name comes from MySQL's DAYNAME. A failed query or read returns an empty string, as
        // does a null or empty date.
        String dayName = "";
        // Quick sanity check
        if (testDate == null) return "";
        else if (testDate.isEmpty()) return "";

        try {
            QueryResult query = localDatabase.query(
                "SELECT DAYNAME(" + sqlString(testDate) + ") as `Data`");

            query.next();
            dayName = query.getString("Data");
        } catch (Exception e) {
            return "";
        }

        return dayName;
    }

    /**
     * DateRangeBuilder - constructor just populates the date ranges
     *
     * @param rangeStart   - YYYY-MM-DD
     * @param rangeEnd     - YYYY-MM-DD
     * @param rangeGrouper - Must be integer 0-6
     *                     0 = Single Days Range,
     *                     1 = Week range
     *                     2 = Month range,
     *                     3 = Quarterly range
     *                     4 = Bi-Annual range
     *                     5 = Year range
     *                     6 = single range
     */
    public DateRangeBuilder(String rangeStart, String rangeEnd, String rangeGrouper, MySqlDatabase localDatabase) {
        // A null or non-integer grouper makes parseInt throw before populate runs, so the lists
        // stay null and the getters return null.
        try {
            int intRangeGrouper = Integer.parseInt(rangeGrouper);
            populate(rangeStart, rangeEnd, intRangeGrouper, localDatabase);
        } catch (Exception e) {}
    }

    /**
     * DateRangeBuilder - constructor just populates the date ranges
     *
     * @param rangeStart   - YYYY-MM-DD
     * @param rangeEnd     - YYYY-MM-DD
     * @param rangeGrouper - Must be integer 0-6
     *                     0 = Single Days Range,
     *                     1 = Week range
     *                     2 = Month range,
     *                     3 = Quarterly range
     *                     4 = Bi-Annual range
     *                     5 = Year range
     *                     6 = single range
     */
    public DateRangeBuilder(String rangeStart, String rangeEnd, int rangeGrouper, MySqlDatabase localDatabase) {
        // Failures inside populate are swallowed. By then populate has already replaced the lists,
        // so the getters return the periods built so far, possibly none, rather than null.
        try {
            populate(rangeStart, rangeEnd, rangeGrouper, localDatabase);
        } catch (Exception intRangeGrouper) {}
    }

    /**
     * populate - Build the actual value pairs, labels and date range
     *
     * @param rangeStart   - YYYY-MM-DD
     * @param rangeEnd     - YYYY-MM-DD
     * @param rangeGrouper - Must be integer 0-6
     *                     0 = Single Days Range,
     *                     1 = Week range
     *                     2 = Month range,
     *                     3 = Quarterly range
     *                     4 = Bi-Annual range
     *                     5 = Year range
     *                     6 = single range
     */
    private void populate(String rangeStart, String rangeEnd, int rangeGrouper, MySqlDatabase localDatabase) {
        // Cases 1 to 5 move rangeStart back to the start of its period and set tmpEnd to the day
        // before. They then loop while tmpEnd is strictly before rangeEnd, adding one period per
        // pass, so the pass that covers rangeEnd adds the last period.
        String tmpStart = "";
        String tmpEnd = "";

        // Reset the store
        values      = new java.util.ArrayList<>();
        labels      = new java.util.ArrayList<>();
        startDates  = new java.util.ArrayList<>();
        endDates    = new java.util.ArrayList<>();

        QueryResult query = null;
        // index is reused to hold the day of week, day of month, month or day of year read back
        // from MySQL.
        int index = 0;

        // Lets build our categories
        switch (rangeGrouper) {
            // The start is not moved back here, and the first day is added before the loop, so
            // even a rangeEnd before rangeStart yields one entry. For 2024-01-01 to 2024-01-03
            // there are three entries, and the loop stops once tmpEnd reaches 01-03.
            case 0: // Single Days
                tmpStart = rangeStart;
                tmpEnd = rangeStart;

                values.add(DateRangeBuilder.dayNameOf(tmpStart, localDatabase));
                labels.add(tmpStart);
                startDates.add(tmpStart);
                endDates.add(tmpStart);

                while (DateRangeBuilder.isBefore(tmpEnd, rangeEnd)) {
                    index++;
                    // One query returns both the next date and its day name; tmpEnd follows
                    // tmpStart so the loop test uses the day just added.
                    query = localDatabase.query(
                        "SELECT DATE_ADD(" + sqlString(tmpStart) + ", INTERVAL 1 DAY) as `Data`" +
                            ", DAYNAME(DATE_ADD(" + sqlString(tmpStart) + ", INTERVAL 1 DAY)) as `Data2`");

                    query.next();
                    tmpStart = query.getString("Data");
                    tmpEnd = tmpStart;

                    values.add(query.getString("Data2"));
                    labels.add(tmpStart);
                    startDates.add(tmpStart);
                    endDates.add(tmpEnd);
                }

                break;

            case 1: // Weekly sort, we need to start on a monday, if not, then backtrack
                // DAYOFWEEK numbers Sunday 1 to Saturday 7, so Monday is 2.
                query = localDatabase.query("SELECT DAYOFWEEK(" + sqlString(rangeStart) + ") as `Data`");
                query.next();

                // Should be 1 - 7,
                index = query.getInt("Data");
                if (index != 2) {
                    // For example, Thursday (5) moves back (5+5)%7 = 3 days and Sunday (1) 6 days to Monday.
                    query = localDatabase.query("SELECT DATE_SUB(" + sqlString(rangeStart) + ", INTERVAL " + ((index + 5) % 7) + " DAY) as `Data`");
                    query.next();
                    rangeStart = query.getString("Data");
                }

                tmpStart = rangeStart;
                // Starting tmpEnd the day before the Monday means each pass, the first included,
                // begins by adding one day to the previous end.
                query = localDatabase.query("SELECT DATE_SUB(" + sqlString(tmpStart) + ", INTERVAL 1 DAY) as `Data`");
                query.next();
                tmpEnd = query.getString("Data");

                QueryResult query2;
                while (DateRangeBuilder.isBefore(tmpEnd, rangeEnd)) {
                    query = localDatabase.query("SELECT DATE_ADD(" + sqlString(tmpEnd) + ", INTERVAL 1 DAY) as `Data`");
                    query.next();
                    tmpStart = query.getString("Data");

                    // A week ends six days after its Monday. With rangeStart 2024-01-03, a
                    // Wednesday, the first week is 2024-01-01 to 2024-01-07.
                    query2 = localDatabase.query(
                        "SELECT DATE_ADD(" + sqlString(tmpStart) + ", INTERVAL 6 DAY) as `Data`"
                            + ", SUBSTRING(MONTHNAME(" + sqlString(tmpStart) + "),1,3) as `Month`"
                            + ", YEAR(" + sqlString(tmpStart) + ") as `Year`");

                    query2.next();
                    tmpEnd = query2.getString("Data");

                    // Week number, month and year come from the week's last day, so a week
                    // crossing a month or year is named by where it ends. 2024-01-01 to 2024-01-07
                    // gives Week 1- Jan 2024, with the month cut to three letters.
                    query2 = localDatabase.query(
                        "SELECT WEEKOFYEAR(" + sqlString(tmpEnd) + ") as `Week` " +
                            ",  SUBSTRING(MONTHNAME(" + sqlString(tmpEnd) + "),1,3) as `Month`" +
                            ", YEAR(" + sqlString(tmpEnd) + ") as `Year` ");

                    query2.next();
                    values.add(tmpStart);
                    labels.add("Week " + query2.getString("Week") + "- " + query2.getString("Month") + " " + query2.getString("Year"));

                    startDates.add(tmpStart);
                    endDates.add(tmpEnd);
                }
                break;

            case 2: // Monthly sort

                // Going back DAYOFMONTH-1 days lands on the first, so 2024-02-15 goes back 14 days
                // to 2024-02-01.
                query = localDatabase.query("SELECT DAYOFMONTH(" + sqlString(rangeStart) + ") as `Data`");
                query.next();

                index = query.getInt("Data");
                if (index != 1) {
                    query = localDatabase.query("SELECT DATE_SUB(" + sqlString(rangeStart) + ", INTERVAL " + (index - 1) + " DAY) as `Data`");
                    query.next();
                    rangeStart = query.getString("Data");
                }

                tmpStart = rangeStart;

                query = localDatabase.query("SELECT DATE_SUB(" + sqlString(tmpStart) + ", INTERVAL 1 DAY) as `Data`");
                query.next();
                tmpEnd = query.getString("Data");

                while (DateRangeBuilder.isBefore(tmpEnd, rangeEnd)) {
                    query = localDatabase.query("SELECT DATE_ADD(" + sqlString(tmpEnd) + ", INTERVAL 1 DAY) as `Data`");
                    query.next();
                    tmpStart = query.getString("Data");

                    // LAST_DAY ends each month at its true length, so the period from 2024-02-01
                    // ends 2024-02-29 and is labelled Feb 2024.
                    query2 = localDatabase.query(
                        "SELECT LAST_DAY(" + sqlString(tmpStart) + ") as `Data`"
                            + ", SUBSTRING(MONTHNAME(" + sqlString(tmpStart) + "),1,3) as `Month`"
                            + ", YEAR(" + sqlString(tmpStart) + ") as `Year` ");

                    query2.next();
                    tmpEnd = query2.getString("Data");

                    values.add(tmpStart);

                    String rangeDisplay = query2.getString("Month")
                        + " " + query2.getString("Year");

                    labels.add(rangeDisplay);

                    startDates.add(tmpStart);
                    endDates.add(tmpEnd);
                }

                break;

            case 3: // Quarterly

                query = localDatabase.query("SELECT DAYOFMONTH(" + sqlString(rangeStart) + ") as `Data`");
                query.next();

                index = query.getInt("Data");
                if (index != 1) {
                    query = localDatabase.query("SELECT DATE_SUB(" + sqlString(rangeStart) + ", INTERVAL " + (index - 1) + " DAY) as `Data`");
                    query.next();
                    rangeStart = query.getString("Data");
                }

                query = localDatabase.query("SELECT MONTH(" + sqlString(rangeStart) + ") as `Data`");
                query.next();

                index = query.getInt("Data");

                int qtrMark = 0;
                // Months 1, 4, 7 and 10 open quarters, so qtrMark is how far rangeStart's month
                // sits past its quarter's first month. May gives 1, moving 2024-05-01 back to
                // 2024-04-01.
                switch (index) {
                    case 1:
                    case 4:
                    case 7:
                    case 10:
                        qtrMark = 0;
                        break;
                    case 2:
                    case 5:
                    case 8:
                    case 11:
                        qtrMark = 1;
                        break;
                    case 3:
                    case 6:
                    case 9:
                    case 12:
                        qtrMark = 2;
                        break;
                    default:
                        break;
                }

                if (qtrMark != 0) {
                    query = localDatabase.query("SELECT DATE_SUB(" + sqlString(rangeStart) + ", INTERVAL " + qtrMark + " MONTH) as `Data`");

                    query.next();
                    rangeStart = query.getString("Data");
                }

                tmpStart = rangeStart;
                query = localDatabase.query("SELECT DATE_SUB(" + sqlString(tmpStart) + ", INTERVAL 1 DAY) as `Data`");

                query.next();
                tmpEnd = query.getString("Data");


                // Each pass adds one quarter to the previous end, and LAST_DAY corrects the
                // result, since from 2024-09-30 one quarter gives 2024-12-30, fixed to 12-31. The
                // period start is the day after the previous end, so from 2024-03-31 the first
                // pass gives 2024-04-01 to 2024-06-30, labelled Quarter 2- 2024.
                while (DateRangeBuilder.isBefore(tmpEnd, rangeEnd)) {
                    String currentStart = tmpEnd;

                    query = localDatabase.query("SELECT DATE_ADD(" + sqlString(currentStart) + ", INTERVAL 1 QUARTER) as `Data`");
                    query.next();
                    tmpStart = query.getString("Data");

                    query = localDatabase.query("SELECT LAST_DAY(" + sqlString(tmpStart) + ") as `Data`");
                    query.next();
                    tmpEnd = query.getString("Data");

                    query2 = localDatabase.query("SELECT DATE_ADD(" + sqlString(currentStart) + ", INTERVAL 1 DAY) as `Data`"
                        + ", QUARTER(" + sqlString(tmpEnd) + ") as `Qtr`"
                        + ", YEAR(" + sqlString(tmpEnd) + ") as `Year`");

                    query2.next();
                    currentStart = query2.getString("Data");

                    values.add(currentStart);
                    labels.add("Quarter " + query2.getString("Qtr") + "- " + query2.getString("Year"));

                    startDates.add(currentStart);
                    endDates.add(tmpEnd);

                }
                break;

            case 4: // Bi-Annually

                query = localDatabase.query("SELECT DAYOFMONTH(" + sqlString(rangeStart) + ") as `Data`");
                query.next();

                index = query.getInt("Data");
                if (index != 1) {
                    query = localDatabase.query("SELECT DATE_SUB(" + sqlString(rangeStart) + ", INTERVAL " + (index - 1) + " DAY) as `Data`");
                    query.next();
                    rangeStart = query.getString("Data");
                }

                query = localDatabase.query("SELECT MONTH(" + sqlString(rangeStart) + ") as `Data`");
                query.next();

                index = query.getInt("Data");

                qtrMark = 0;
                // Months 2 to 6 go back to January and 8 to 12 back to July, while 1 and 7 stay,
                // so 2024-09-01 moves back 2 months to 2024-07-01.
                if (index > 1 && index < 7) qtrMark = index - 1;
                else if (index > 7) qtrMark = index - 7;

                if (qtrMark != 0) {
                    query = localDatabase.query("SELECT DATE_SUB(" + sqlString(rangeStart) + ", INTERVAL " + qtrMark + " MONTH) as `Data`");

                    query.next();
                    rangeStart = query.getString("Data");
                }

                int qtrSet = 1;

                tmpStart = rangeStart;
                query = localDatabase.query("SELECT DATE_SUB(" + sqlString(tmpStart) + ", INTERVAL 1 DAY) as `Data`");

                query.next();
                tmpEnd = query.getString("Data");

                // Each pass steps from two days before the period start. From tmpEnd 2024-06-30,
                // the day before is 06-29; six months on is 12-29, LAST_DAY makes it 12-31, and
                // 06-29 plus two days gives the start 2024-07-01.
                while (DateRangeBuilder.isBefore(tmpEnd, rangeEnd)) {
                    query = localDatabase.query("SELECT DATE_SUB(" + sqlString(tmpEnd) + ", INTERVAL 1 DAY) as `Data`");
                    query.next();

                    String currentStart = query.getString("Data");

                    query = localDatabase.query("SELECT DATE_ADD(" + sqlString(currentStart) + ", INTERVAL 6 MONTH) as `Data`");
                    query.next();

                    tmpStart = query.getString("Data");

                    query = localDatabase.query("SELECT LAST_DAY(" + sqlString(tmpStart) + ") as `Data`");
                    query.next();

                    tmpEnd = query.getString("Data");

                    query2 = localDatabase.query("SELECT DATE_ADD(" + sqlString(currentStart) + ", INTERVAL 2 DAY) as `Data`"
                        + ", MONTH(" + sqlString(tmpEnd) + ") as `Month`"
                        + ", YEAR(" + sqlString(tmpEnd) + ") as `Year`");

                    query2.next();
                    currentStart = query2.getString("Data");


                    // The half comes from the end month: ending in December gives 2, anything else
                    // 1. The pass above is labelled Bi-Annual 2- 2024, and the next, 2025-01-01 to
                    // 2025-06-30, is Bi-Annual 1- 2025.
                    qtrSet = 1;
                    if (query2.getInt("Month") == 12) qtrSet = 2;

                    values.add(currentStart);
                    labels.add("Bi-Annual " + qtrSet + "- " + query2.getString("Year"));

                    startDates.add(currentStart);
                    endDates.add(tmpEnd);
                }
                break;

            case 5: // Annually

                query = localDatabase.query("SELECT DAYOFYEAR(" + sqlString(rangeStart) + ") as `Data`");
                query.next();

                // Going back DAYOFYEAR-1 days reaches January 1, so 2024-03-01, day 61, goes back
                // 60 days.
                index = query.getInt("Data");
                if (index != 1) {
                    query = localDatabase.query("SELECT DATE_SUB(" + sqlString(rangeStart) + ", INTERVAL " + (index - 1) + " DAY) as `Data`");
                    query.next();
                    rangeStart = query.getString("Data");
                }

                tmpStart = rangeStart;
                query = localDatabase.query("SELECT DATE_SUB(" + sqlString(tmpStart) + ", INTERVAL 1 DAY) as `Data`");

                query.next();
                tmpEnd = query.getString("Data");

                index = 0;
                // This steps like the half-year case but by one year. From tmpEnd 2023-12-31 a
                // pass gives 2024-01-01 to 2024-12-31, labelled 2024.
                while (DateRangeBuilder.isBefore(tmpEnd, rangeEnd)) {
                    index++;

                    query = localDatabase.query("SELECT DATE_SUB(" + sqlString(tmpEnd) + ", INTERVAL 1 DAY) as `Data`");
                    query.next();

                    String currentStart = query.getString("Data");

                    query = localDatabase.query("SELECT DATE_ADD(" + sqlString(currentStart) + ", INTERVAL 1 YEAR) as `Data`");
                    query.next();

                    tmpStart = query.getString("Data");

                    query = localDatabase.query("SELECT LAST_DAY(" + sqlString(tmpStart) + ") as `Data`");

                    query.next();
                    tmpEnd = query.getString("Data");

                    query2 = localDatabase.query("SELECT DATE_ADD(" + sqlString(currentStart) + ", INTERVAL 2 DAY) as `Data`"
                        + ", YEAR(" + sqlString(tmpEnd) + ") as `Year`");

                    query2.next();
                    currentStart = query2.getString("Data");

                    values.add(currentStart);
                    labels.add(query2.getString("Year"));
                    startDates.add(currentStart);
                    endDates.add(tmpEnd);
                }
                break;
            case 6:
                // The single span keeps both dates exactly as given, with no query or order check,
                // and its value and label are the same joined text.
                values.add(rangeStart + " TO " + rangeEnd);
                labels.add(rangeStart + " TO " + rangeEnd);

                startDates.add(rangeStart);
                endDates.add(rangeEnd);

            // Case 6 falls into this default, which only breaks. A grouper outside 0 to 6 leaves
            // the lists empty, so the getters return empty arrays.
            default:
                break;
        }
    }
}
