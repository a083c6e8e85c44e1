/*
 * Renders the printable view of one proforma transaction into a captured response in the
 * background, so that it can be emailed. It opens its own database connection from the account's
 * server configuration. It then replaces the request parameters with a fixed set that points at
 * the printer page and the transaction ID, and dispatches /emailtransaction.jsp through the owning
 * servlet. Exceptions are printed, not propagated, because run() cannot throw checked exceptions.
 */
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class PInvoiceEmailTask implements Runnable {

	final UserContext account;
	final int transactionId;
	final HttpServletResponse response;
	final HttpServletRequest request;
	final ServletContext context;
	final PInvoiceWriteServlet servlet;

	PInvoiceEmailTask(PInvoiceWriteServlet servlet,
			UserContext account, int transactionId, HttpServletResponse response,
			HttpServletRequest request, ServletContext context) {
		this.servlet = servlet;
		this.account = account;
		this.transactionId = transactionId;
		this.response = response;
		this.request = request;
		this.context = context;
	}

	@Override
	public void run() {
		try {
			MySqlDatabase db = new MySqlDatabase(account.serverConfig.getProperty("DBHost"),
					account.serverConfig.getProperty("DBPort"),
					account.serverConfig.getProperty("DBName"), "");
			
			// User and password are set only when the servlet reports isWeb; otherwise the
			// connection uses just host, port, name and an empty string.
			if(servlet.isWeb) {
			db.setPassword(account.serverConfig.getProperty("DBPass"));
			db.setUser(account.serverConfig.getProperty("DBUser"));
			}
		 
			TreeMap<String, String[]> map = new TreeMap<>();
			map.put("a",
					new String[] {  "Sales_InvoicePrinter.jsp" });
			map.put("ID", new String[] { transactionId + "" });
			map.put("type", new String[] { "p" });
			map.put("_pp", new String[] { "1" });

			// The wrapper collects the rendered page, so it is never written to the original
			// response; it is printed only when debug logging is on.
			CapturingResponse response2 = new CapturingResponse(response);
			servlet.dispatchPageWithContext(new ParameterOverrideRequest(request, map), response2, db,
					account, "/emailtransaction.jsp",
					EmailTransactionPage.class, context);
			if (account.debugLogging)
				System.out.println(response2);
			db.close();
			db.close();
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}

}
