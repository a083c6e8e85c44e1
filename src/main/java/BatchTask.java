/**
 * Runnable that holds one fixed set of arguments, all final and set once in the constructor. When
 * run, it passes them unchanged to the owner's dispatchNotifications and then commits the
 * database. Any exception is printed to standard output and swallowed inside run, so whoever
 * starts the task never sees a failure.
 */
class BatchTask implements Runnable {
	final UserContext context;
	final MySqlDatabase db;
	final int startIndex;
	final int endIndex;
	final String ids;
	final String fromDate;
	final String toDate;
	final String type;
	final boolean showAccounts;
	final BaseServlet owner;
	BatchTask(BaseServlet owner, UserContext context, MySqlDatabase db, int startIndex, int endIndex, String ids, String fromDate, String toDate, String type, boolean showAccounts)
	{
		this.owner=owner;
		this.context = context;
		this.db = db;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.ids = ids;
		this.fromDate = fromDate;
		this.toDate = toDate;
		this.type = type;
		this.showAccounts = showAccounts;
	}

	public void run() {
		try {			
			owner.dispatchNotifications(context, db, startIndex, endIndex, ids, fromDate, toDate, type, showAccounts);
			db.commit();
			db.commit();
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}
}
