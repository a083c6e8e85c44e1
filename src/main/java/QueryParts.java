/**
 * QueryParts - the paging of a list page: which rows to show, the limit clause that selects them,
 * and the total count found with SQL_CALC_FOUND_ROWS (see BaseServlet.createPageInfo/computeTotals).
 */
public class QueryParts {

    public int startRow = 0;
    public int endRow = 0;
    public int totalRecords = 0;
    public int rowLimit = 0;
    // rows a page shows, and the rows it shows when the user has asked for whole lists
    public int pageLimit = 100;
    public int fullLimit = 1000;
    public boolean hasPages = false;
    public boolean countDone = false;
    public String limitClause = "";

    /**
     * getSelectPrefix - what goes right after SELECT, so that FOUND_ROWS() gives the total count
     */
    public String getSelectPrefix() {
        // The spaces on both sides let it be concatenated directly between SELECT and the columns.
        // FOUND_ROWS() must be asked on the same connection after this query.
        return " SQL_CALC_FOUND_ROWS ";
    }
}
