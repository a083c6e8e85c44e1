/*
 * Handles /RunUpgrades by reading the version numbers ov and ob and forwarding to the
 * shared-database upgrade page when they are below a threshold; otherwise it prints which version
 * needed nothing. Any exception is written back as its message. checkLicense is overridden with an
 * empty body.
 */
import java.io.IOException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "RunUpgrades", urlPatterns = { "/RunUpgrades" })
public class RunUpgradesServlet extends BankedCashServlet {

	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase database, UserContext userContext) throws IOException {
		try {

			int ov = (int) getFloatParam(request, "ov");

			int ob = getIntParam(request, "ob");

			// && binds tighter than ||: ov 29 upgrades, ov 30 with ob 104 upgrades, ov 30 with ob
			// 105 does nothing, ov 0 does nothing.
			if (ov != 0 && ov < 30 || ov == 30 && ob < 105) {
				dispatchPageSafely(request, response, database, userContext, "/UpgradeSharedDB.jsp", UpgradeSharedDbServlet.class);
			}else{
				printAndFlush(response.getWriter(), "Nothing was done for " + ov + "_" + ob + "");
			}
			
			
		} catch (Exception r) {

			printAndFlush(response.getWriter(),
					r.getMessage());

		}

	}
	
	
	

	@Override
	protected void checkLicense(HttpServletRequest request, HttpServletResponse response, MySqlDatabase database, UserContext userContext) {

	}
	
	
	@Override
	public String getServletInfo() {
		return "Servlet/Page RunUpgrades";
	} // end of getServletInfo() method

}
