/*
 * Entry point and shared toolkit for the application's servlets: doGet and doPost both call
 * handleRequest, which gets or creates the session's UserContext, loads configuration (per tenant
 * from the admin database in web mode, from the servlet context otherwise), opens a MySqlDatabase
 * and then runs checkLicense, setupRequestDefaults and processRequest in that order. Each
 * exception type that escapes is turned into its own response (debug text, redirect, renewal box
 * or error page), and closeResources runs in finally. The other methods are helpers called while a
 * request is processed: session validation, module access checks, activity and usage logging,
 * pagination, menu JSON, currency/customer/supplier/warehouse pickers, custom-field forms and
 * filters, geolocation lookup and renderResponse, which chooses headers by report mode. Much of
 * the state they pass along lives on the UserContext (print title, error, notice, message), which
 * appendReply and appendMessages read and the alert helpers clear.
 */
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Inherited members such as isWeb, isDevMode, version, build, revision, appName, getParam,
 * translateLabel, printObject and appendString are used throughout; a servlet container normally
 * reuses one instance for concurrent requests, so the fields this class writes per request
 * (transactionTypes, appTitle, versionQuery and others) are shared by every request that instance
 * serves.
 */
public class  BaseServlet  extends  HtmlFormFields {

	/**
	 * Indexed by transaction type code and filled anew by setupRequestDefaults on each request; it
	 * is null until the first request, and codes 0 and 7 map to empty labels.
	 */
	protected String[] transactionTypes=null;
	/**
	 * Copies connection settings and application identity from the session's serverConfig into mDB
	 * and into inherited fields; checkLicense calls it before setupRequestDefaults, which needs
	 * version, build and patch to build the version strings.
	 */
	public void loadConfiguration(
			HttpServletRequest request, MySqlDatabase mDB,
			UserContext user) {

		mDB.host = user.serverConfig.getProperty("DBHost");
		mDB.port = user.serverConfig.getProperty("DBPort");
		mDB.database = user.serverConfig.getProperty("DBName");


		appName = user.serverConfig.getProperty("ApplicationName");
		domain = user.serverConfig.getProperty("ApplicationURL");
		siteUrl = user.serverConfig.getProperty("ApplicationURLPath");
		version = user.serverConfig.getProperty("version");
		build = user.serverConfig.getProperty("build");
		patch = user.serverConfig.getProperty("build_minor");
		// build_minor is optional in the configuration; defaulting it to "0" keeps the version
		// string in the form version.build.0 instead of containing "null".
		if(patch==null){
			patch="0";
		}
		appTitle = appName + " " + version;
		user.debugLogging = user.serverConfig.getBoolean("debugmode");
		user.cacheDynamic = user.serverConfig.getBoolean("cachedynamic");
		user.dbName = user.serverConfig.getProperty("DBName");
		datePattern = user.getSettingText("DateFormart");
		user.adminDbName = user.serverConfig.getProperty("DBAdmin");

		// Only in dev mode is the translation language taken from the "__lang" cookie or, failing
		// that, from the browser locale; the caches are reloaded only when one of those steps
		// changed the language.
		if (isDevMode) {
			int changed = 0;
			String pageLang = getCookie(request, "__lang");
			if (isNotBlank(pageLang) && pageLang != user.translationLang) {
				user.translationLang = pageLang;
				changed++;
			}
			// Get the user's preferred language
			if (user.translationLang == null) {
				// Only the language part of the request locale is kept, for example "fr" from a
				// fr-CA locale, which loadUserTranslations then checks against languageCodes.
				user.translationLang = request.getLocale().getLanguage();
				changed++;
			}
			if (changed != 0) {
				loadUserTranslations(mDB, user);
			}

			// The reverse cache is built once, when a language is known and no cache exists yet;
			// later requests reuse it for the rest of the session.
			if (user.language != null && user.reverseTranslationCache == null) {
				loadTranslations(mDB, user);
			}
		}
	}

	/**
	 * Runs after checkLicense has loaded configuration and before processRequest, so every handler
	 * sees the transaction labels, the debug flag and the version strings for this request.
	 */
	public void setupRequestDefaults(HttpServletRequest request,
			MySqlDatabase mDB, UserContext user ) {

		transactionTypes = new String[11];
		transactionTypes[0] = "";
		// Codes 1, 3 and 4 use labels the user context can rename (invoice, fund note, quotation);
		// the other codes use fixed English labels.
		transactionTypes[1] = user.getInvoiceLabel();
		transactionTypes[2] = "Payment Receipt";
		transactionTypes[3] = user.getFundNoteLabel();
		transactionTypes[4] = user.getQuotationLabel();
		transactionTypes[5] = "Bank Lodgment";
		transactionTypes[6] = "Bank Withdrawal";
		transactionTypes[7] = "";
		transactionTypes[8] = "Bank Transfer In";
		transactionTypes[9] = "Bank Transfer Out";
		transactionTypes[10] = "Payment Voucher";

		// Any non-null "debugmode" parameter sets the flag for this request, and isTrueString
		// decides whether it turns debugging on or off.
		if (isNotNullString(getParam(request,"debugmode"))) {
			user.debugLogging = isTrueString(getParam(request,"debugmode"));
			// kept for the session's later requests only where the settings are the session's own (web mode);
			// the desktop settings are shared by every session of the server
			if (isWeb) user.serverConfig.setProperty("debugmode", user.debugLogging + "");
		}
		
		// With version "3", build "1", patch "0" and revision 5, versionString is "3.1.0_5" and
		// versionQuery is "?__v=3.1.0_5"; renderPageContent passes versionQuery to the page as the
		// suffix for static URLs, so a new build changes every resource URL.
		versionString = version +"."+build+"."+patch+ "_" + revision;
		versionQuery = "?__v=" + version +"."+build+"."+patch+ "_" + revision;
		// Carrying debugmode=1 in the static suffix keeps resources requested by the page in debug
		// mode too.
		if (user.debugLogging) {
			versionQuery = versionQuery + "&debugmode=1";
		}

	}

	/**
	 * GenericServlet reads the name from the servlet config and throws when there is none;
	 * returning "" lets callers use the name before or without initialisation.
	 */
	@Override
	public String getServletName() {
		try {
			return super.getServletName();
		} catch (Exception e) {
			return "";
		}
	}
 

	/**
	 * Shared body of doGet and doPost; the order of steps matters because session, UserContext and
	 * configuration must exist before a connection can be built, and the configuration must be
	 * loaded before license checks and rendering.
	 */
	protected void handleRequest(final HttpServletRequest request,
			final HttpServletResponse response) throws IOException {
		MySqlDatabase mDB = null;
		UserContext user = null;
		try {

			// getSession(true) always yields a session, so its id can be stored as the "SessionID"
			// attribute that getSessionId and validateSession later read.
			HttpSession session = request.getSession(true);
			String sessionID = session.getId();
			request.setAttribute("SessionID", sessionID);
			// isWeb is refreshed before any branch below tests it.
			refreshIsWeb();
			user = getUserFromSession(session);
			user.description = sessionID;
			// Browser and address are captured once per session, the first time deviceName is
			// empty; renderPageContent later splits deviceName by ':' and '-'.
			if (user.deviceName.isEmpty()) {
				user.deviceName = getBrowserInfo(request);
				user.ipAddress = request.getRemoteAddr();
			}

			if (isWeb) {
				// The tenant configuration is loaded once per session in web mode;
				// loadClientConfig sets serverConfig to null and throws when the host maps to no
				// client, so the next request tries again.
				if (user.serverConfig == null) {
					loadClientConfig(request, response,
							user);
				}
				// The "expired" property holds LicenseValid from loadClientConfig, which is 1
				// while the license is still valid; so 0 means expired, and only accounts with
				// IsFree 0 are stopped here.
				if (user.serverConfig.getInt("expired") == 0
						&& user.serverConfig.getInt("IsFree")==0) {
					// A ReportException is caught below and rendered as the renewal box rather
					// than a plain error.
					throw new ReportException(
							translateLabel(user,"Your subscription to use this online-software has expired.")
									+ " <br/><br/> "
									+ "<em>"
									+ translateLabel(user,"If you have actually renewed your subscription, then close your browser completely and reopen it.")
									+ "</em>");
				}
			} else {
				// Outside web mode every session shares the single ConfigFile held in the servlet
				// context under "config".
				user.serverConfig = (ConfigFile) this.getContext()
						.getAttribute("config");
				// Loopback names and addresses (IPv4, short and long IPv6) are exempt; any other
				// host on a non-secure connection is refused when forcessl is set, and the
				// AppException becomes a redirect below.
				if (!request.getServerName().equals("localhost")
						&& !request.getServerName().equals("127.0.0.1")
						&& !request.getServerName().equals("::1")
						&& !request.getServerName().equals(
								"0:0:0:0:0:0:0:1")
						&& !request.isSecure()
						&& user.serverConfig
								.getBoolean("forcessl")) {
					throw new AppException(
							translateLabel(user,"You can only access this server via the secured URL"));
				}
				// Passing null makes loadAllowedModules open and close its own admin connection
				// when it has to compute the module list.
				loadAllowedModules(null, user);
			}
			
			// Once set, usingAppClient stays true for the session; this method never clears it.
			if(isNotBlank(getParam(request,"__ac"))){
				user.usingAppClient = true;
			}

			
			// mustPass selects the branch that may reuse a connection stored in the session under
			// "conn"; otherwise a fresh connection named after the session id is built.
			Boolean mustPass = false;
			if (isBlankObject(request.getAttribute("transferedexecution"))) {
				mustPass = isTrueObject(request.getAttribute("transferedexecution"));
			}

			if (mustPass) {
				mDB = (MySqlDatabase) session.getAttribute("conn");
				if (mDB == null) {
					mDB = new MySqlDatabase(
							user.serverConfig.getProperty("DBHost"),
							user.serverConfig.getProperty("DBPort"),
							user.serverConfig.getProperty("DBName"),
							sessionID);
					// Credentials are set only in web mode, where they come from the tenant
					// configuration file.
					if (isWeb) {
						mDB.setPassword(user.serverConfig.getProperty("DBPass"));
						mDB.setUser(user.serverConfig.getProperty("DBUser"));
					}
				}
			} else if (mDB == null) {
				mDB = new MySqlDatabase(
						user.serverConfig.getProperty("DBHost"),
						user.serverConfig.getProperty("DBPort"),
						user.serverConfig.getProperty("DBName"),
						sessionID);
				if (isWeb) {
					mDB.setPassword(user.serverConfig.getProperty("DBPass"));
					mDB.setUser(user.serverConfig.getProperty("DBUser"));
				}
			}
			// checkLicense also runs loadConfiguration, which fills version and build;
			// setupRequestDefaults must run after it because it formats those values.
			checkLicense(request, response, mDB, user);
			
			setupRequestDefaults(request, mDB, user);
			processRequest(request, response, mDB,  user);

		} catch (NullPointerException e) {
			if (user.debugLogging) {
				printObject(
						response.getWriter(),
						"<code>Null-Pointer-Exception: "
								+ e.getMessage()
								+ "</code>");
				e.printStackTrace(System.out);
			}
		} catch (SQLException ex) {
			// The failing SQL is taken from mDB.getLastQuery, which shows the last statement the
			// connection ran.
			if (user.debugLogging) {
				printObject(
						response.getWriter(),
						"<code>Query-Exception: "
								+ ex.getMessage()
								+"\n SQL: "
								+ mDB.getLastQuery()
								+ "</code>");
				ex.printStackTrace(System.out);
			}

		} catch (ConfigException ld) {
			if (user.debugLogging) {
				printObject(
						response.getWriter(),
						"<code>Servlet-Finsihed: "
								+ ld.getMessage()
								+ "</code>");
			}

		} catch (ServletException ex) {
			logExceptionIfDebug(ex, user);
			if (user.debugLogging) {
				printObject(
						response.getWriter(),
						"<code>Servlet-Exception: "
								+ ex.getMessage()
								+ "</code>");
			}
		} catch (IOException ex) {
			logExceptionIfDebug(ex, user);
			if (user.debugLogging) {
				printObject(response.getWriter(), "<code>IO-Exception: "
						+ ex.getMessage()
						+ "</code>");
			}

		}

		catch (AppException lw) {

			// Without the "_rtca_ins" cookie the client is sent to InsecureRequestErrorPage; with
			// it, the redirect goes to the same host on the configured sslport over https.
			if(isBlank(getCookie(request,"_rtca_ins"))){
				response.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
				response.setHeader("Location", "InsecureRequestErrorPage");
				return;
			}
			
			response.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
			response.setHeader(
					"Location",
					"https://" + request.getServerName() + ":"
							+ user.serverConfig.getProperty("sslport")
							);

		} catch (ReportException led) {

			// The "ch" parameter of the renewal link is an MD5 hex digest of a fixed prefix, the
			// client id and DateRegLong, joined by hyphens, so the link carries a value tied to
			// this client's registration.
			String secpath = md5Hex("ERPREV_ONLINE" + "-" + user.getClientId()
					+ "-" + user.serverConfig.getProperty("DateRegLong"));
			printObject(
					response.getWriter(),
					"<div style='width:300px; margin:0 auto; border:1px solid #ccc;text-align:center;'>"
							+ "<h5>"
							+ user.serverConfig
									.getProperty("OrgName")
							+ "</h5>"
							+ "<p>"
							+ led.getMessage()
							+ "</p>"
							+ "<a href='https://billing.example/renew?expired=1&a=5&c="
							+ user.serverConfig.getProperty("ClientID")
							+ "&ch="
							+ secpath
							+ "'>RENEW SUBSCRIPTION</p>"
							+ "</div>");
		} catch (ApplicationException lj) {
			// Outside web mode the error is shown by framing the ApplicationError page; in web
			// mode the exception's message is written directly.
			logExceptionIfDebug(lj, user);
			PrintWriter out = response.getWriter();
			if (!isWeb) {

				printObject(
						out,
						"<iframe src=\"ApplicationError\" width=\"100%\"  style=\"border: 0px none ; text-align:center\" frameborder=\"0\" height=\"350\"  scrolling=\"auto\" >"
								+ "\t\t\t\t</iframe>");
			} else {
				printObject(out,
						lj.getMessage());
			}


		} catch (ArrayIndexOutOfBoundsException e) {
			logException(e, user);
			if (user.debugLogging) {
				printObject(
						response.getWriter(),
						"<code>Array-Index-Out-Of-Bound-Exception: "
								+ e.getMessage()
								+ "</code>");
			}
		} catch (Exception e) {
			// Unlike the typed handlers above, the message of any other exception is written
			// whether or not debugging is on.
			logExceptionIfDebug(e, user);

			printObject(response.getWriter(), "<code>"
					+ e.getMessage()
					+ "</code>");
		} finally {
			// Runs on every path, including the redirect return above; closeResources may still
			// leave the writer and connection open when the request sets "outputcloseable" to
			// false.
			closeResources(request, response.getWriter(), mDB);
		}

	}

	/**
	 * Handles the HTTP <code>GET</code> method.
	 *
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 */
	protected void doGet(final HttpServletRequest request,
			final HttpServletResponse response) throws IOException {
		// GET and POST share handleRequest; renderResponse later uses isPost to decide whether a
		// response may be cached.
		handleRequest(request, response);
	}

	/**
	 * Handles the HTTP <code>POST</code> method.
	 *
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 */
	protected void doPost(final HttpServletRequest request,
			final HttpServletResponse response) throws IOException {

		handleRequest(request, response);
	}

	/**
	 * Returns a short description of the servlet.
	 *
	 * @return a String containing servlet description
	 */
	public String getServletInfo() {
		return "Base Servelet defining common utilities and page structure";
	}

	/**
	 * Notify Users Asynchronously
	 * 
	 * @param user
	 * @param mDB
	 * @param module
	 * @param message
	 */
	public void notifyUsers(final UserContext user, final MySqlDatabase mDB,
			int module, String message) {
		// Notifies subscribers at the user's current location, with no restriction on user ids
		// (null) and with self set to true, so the acting user's label is put in front of the
		// message.
		queueNotifications(user, mDB, module, user.getLocationId(), null,
				message, "", "", true);
	}

	public void notifyUsers(final UserContext user, final MySqlDatabase mDB,
			int module, String message, String ss) {
		queueNotifications(user, mDB, module, user.getLocationId(), null,
				message, ss, "", true);
	}

	public void notifyUsers(final UserContext user, final MySqlDatabase mDB,
			int module, String message, String ss, String emailHtml) {
		queueNotifications(user, mDB, module, user.getLocationId(), null,
				message, ss, "", true);
	}

	/**
	 * Builds a separate connection (session name "") because the request's connection is closed by
	 * closeResources as soon as the response ends, while the BatchTask runs later in the
	 * background with mDBB.
	 */
	public void queueNotifications(final UserContext user,
			final MySqlDatabase mDB, final int module, final int location,
			final String includedUsers, final String message, final String ss,
			final String emailHtml, final boolean self) {

		final MySqlDatabase mDBB = new MySqlDatabase(
				user.serverConfig.getProperty("DBHost"),
				user.serverConfig.getProperty("DBPort"),
				user.serverConfig.getProperty("DBName"), "");
		if (isWeb) {
			mDBB.setPassword(user.serverConfig.getProperty("DBPass"));
			mDBB.setUser(user.serverConfig.getProperty("DBUser"));
		}

		// BatchTask receives this servlet, the user, the new connection and all routing arguments;
		// runInBackground decides when and on which thread it runs.
		runInBackground(new BatchTask(this, user, mDBB, module, location,
				includedUsers, message, ss, emailHtml, self));
	}

	/**
	 * Sends in-app, SMS and e-mail notifications to the users subscribed to
	 * the given event
	 * 
	 * @param user
	 * @param mDB
	 * @param module
	 * @param message
	 */

	public void dispatchNotifications(UserContext user, MySqlDatabase mDB,
			int module, int locationID, String includedUsers, String message,
			String ss, String emailHtml, boolean self) {

		// The HTML character reference &#x20A6; is replaced with a plain "N" so that SMS and log
		// output carry plain text.
		message = message.replace("&#x20A6;", "N");
		if (user.debugLogging) {
			System.out.println(module + "- " + includedUsers + "- "
					+ message + "- " + ss);
		}
		// In-app notices are queued only when the user's render type is 1.
		if (user.getRenderType() == 1) {
			QueryResult lQr = null;
			String actorLabel = "";
			if (self) {
				actorLabel = user.getUserLabel()
						+ ":"
						+ user.getUserId()
						+ " "
						+ user.getFullTitledName()
						+ " ACTION: ";
			}
			try {

				// Recipients are users subscribed to EventID = module who hold access id 145 and
				// are not the acting user; CanGlobal is 1 when the recipient's access list
				// contains 35.
				String sql = "select `UserID`,`LocationID`,`users`.`Access` like '%:35:%' as `CanGlobal` from `notifiableevents_subscription`,`users`,`staff` where `notifiableevents_subscription`.`UserID`=`users`.`UID`  and `users`.`StaffID`=`staff`.`ID` "
						+ " and `users`.`Access` like '%:145:%' and `UserID`!="
						+ user.getUserId() + " and `EventID`=" + module;
				// includedUsers is a comma-separated id list placed into an IN clause; null means
				// every subscriber.
				if (includedUsers != null) {
					sql += " and `UserID` in (" + includedUsers + ")";
				}

				lQr = mDB.executeQuery(sql);
				String head = "insert into `notificationqueue`(`UserID`,`Message`,`DetailsLink`) VALUES ";
				String datavales = "";
				while (lQr.next()) {
					// With a positive locationID, subscribers at another location are skipped
					// unless CanGlobal is 1; for example locationID 3 and a subscriber at location
					// 5 with CanGlobal 0 gets nothing, while CanGlobal 1 still gets the notice.
					if (locationID > 0 && lQr.getInt("LocationID") != locationID) {
						if (lQr.getInt("CanGlobal") == 0)
							continue;
					}

					// Each recipient adds one "(UserID,'message','link')," group so a single
					// multi-row INSERT covers all of them.
					datavales += "("
							+ lQr.getString("UserID")
							+ ",'"
							+ htmlEscape(actorLabel
									+ message) + "','"+htmlEscape(ss)+"'),";

				}
				lQr.close();
				// The last group's trailing comma is removed, and when no recipient passed the
				// filters the INSERT is skipped entirely.
				datavales = removeTrailingChar(datavales,',');
				if (isNotBlank(datavales)) {
					mDB.executeUpdate(head + datavales);
				}
			} catch (Exception e) {
				if (user.debugLogging) {
					e.printStackTrace(System.out);
				}
				return;
			}

		}

		// SMS goes out only when the broadcast setting is 1 and SMS is enabled for the user's
		// account.
		if (user.getSettingInt("SMSNotiBroadCastAllowed") == 1 && user.getSmsEnabled() == 1) {
			
			String actorLabel = "";
			if (self) {
				actorLabel = user.getUserLabel()
						+ ":"
						+ user.getUserId()
						+ " "
						+ user.getFullTitledName()
						+ " ";
			}
			
			String sms = actorLabel + message;
			
		
			try {
				// Same subscriber rules as the in-app query, except that access id 88 is required
				// and the numbers come from the SMS subscription table.
				String query = "select `UserID`,`MobileNumber`,`LocationID`,`users`.`Access` like '%:35:%' as `CanGlobal` from `notifiableevents_sms`,`users`,`staff` where `notifiableevents_sms`.`UserID`=`users`.`UID`  and `users`.`StaffID`=`staff`.`ID` "
						+ " and `users`.`Access` like '%:88:%' and `UserID`!="
						+ user.getUserId() + " and `EventID`=" + module;
				if (includedUsers != null) {
					query += " and `UserID` in (" + includedUsers + ")";
				}

				QueryResult rx = mDB.executeQuery(query);
				String mobiles = "";
				while (rx.next()) {

					if (locationID > 0 && rx.getInt("LocationID") != locationID) {
						if (rx.getInt("CanGlobal") == 0)
							continue;
					}

					String mo = rx.getString("MobileNumber");
					// Numbers failing isPhoneNumber are dropped (and printed in debug mode), so
					// one bad number does not block the rest.
					if (isPhoneNumber(mo)) {
						if (mobiles.isEmpty()) {
							mobiles = mo;
						} else {
							mobiles += "," + mo;
						}
					} else {
						if (user.debugLogging) {
							System.out.println("Mobile Invalid: " + mo);
						}
					}
				}
				rx.close();
				// Send failures are caught here, separately from query failures, so a failed SMS
				// send still lets the e-mail stage run.
				try {
					if (user.debugLogging) {
						System.out.println("SMS-Notification background job:"
								+ mobiles + ":" + sms + "");
					}
					if (!mobiles.isEmpty()) {
						// The comma-joined list is split back into an array for sendSmsMultiple,
						// with the SMSSender setting as sender.
						sendSmsMultiple(user, mobiles.split(","), user
								.getSettingText("SMSSender"), sms, true,
								false, null);
					}
				} catch (Exception e) {
					e.printStackTrace(System.out);
				}

			} catch (Exception e) {
				if (user.debugLogging) {
					e.printStackTrace(System.out);
				}
				return;
			}
		} else {
			if (user.debugLogging) {
				System.out.println("SMS Notification not enabled");
			}
		}

		// E-mail goes out only when the broadcast setting is 1 and mail is enabled for the user's
		// account.
		if (user.getSettingInt("EMailNotiBroadCastAllowed") == 1
				&& user.getMailEnabled() == 1) {
			
			String actorLabel = "";
			if (self) {
				actorLabel = user.getUserLabel()
						+ ":"
						+ user.getUserId()
						+ " "
						+ user.getFullTitledName()
						+ " ";
			}
			// The body is HTML: company heading, actor label, the message, then emailHtml inside a
			// div.
			String mailBody = "<h3>" + user.getCompanyName()
					+ " Activity Notification" + "</h3>" + "<br/><br/>"
					+ actorLabel + "<br/>" + "<p>" + message + "</p>"
					+ "<br/><br/>" + "<div>" + emailHtml + "</div>";

			try {
				
				// Recipients are chosen with the same tables and access id 88 as the SMS stage,
				// reading ExMail instead of the mobile number.
				String query = "select `UserID`,`ExMail`,`LocationID`,`users`.`Access` like '%:35:%' as `CanGlobal` from `notifiableevents_sms`,`users`,`staff` where `notifiableevents_sms`.`UserID`=`users`.`UID`  and `users`.`StaffID`=`staff`.`ID` "
						+ " and `users`.`Access` like '%:88:%' and `UserID`!="
						+ user.getUserId() + " and `EventID`=" + module;
				if (includedUsers != null) {
					query += " and `UserID` in (" + includedUsers + ")";
				}

				QueryResult rx = mDB.executeQuery(query);
				String addresses = "";
				while (rx.next()) {
					
					if (locationID > 0 && rx.getInt("LocationID") != locationID) {
						if (rx.getInt("CanGlobal") == 0)
							continue;
					}

					String address = rx.getString("ExMail");
					// Addresses failing MailSender.isValidAddress are dropped, and valid ones are
					// joined with commas into one recipient string.
					if (MailSender.isValidAddress(address)) {
						if (addresses.isEmpty()) {
							addresses = address;
						} else {
							addresses += "," + address;
						}
					} else {
						if (user.debugLogging) {
							System.out.println("EMail Invalid: " + address);
						}
					}
				}
				rx.close();
				try {
					if (user.debugLogging) {
						System.out.println("EMail-Notification background job: "
									+ addresses + " : " + mailBody + "");
					}
					if (!addresses.isEmpty()) {

						// All recipients share one sendMailWithLog call on this connection.
						sendMailWithLog(mDB, user, 0, addresses, "Activity Notification on "
										+ user.getCompanyName(), mailBody,
								null, true, false, null);
					}
				} catch (Exception e) {
					e.printStackTrace(System.out);
				}

			} catch (Exception e) {
				if (user.debugLogging) {
					e.printStackTrace(System.out);
				}
				return;
			}
		} else {
			if (user.debugLogging) {
				System.out.println("EMAIL Notification not enabled");
			}
		}
	}

	/**
	 * Option values 0 to 6 are the frequency codes posted with the form; Monthly (2) is
	 * preselected.
	 */
	public String buildFrequencyOptions(UserContext user) {
		StringBuilder sb = new StringBuilder();
		sb.append("<option value=\"0\" >")
				.append(translateLabel(user,"None"))
				.append("</option>");
		sb.append("<option value=\"1\">")
				.append(translateLabel(user,"Weekly"))
				.append("</option>");
		sb.append("<option value=\"2\" selected=\" selected\">")
				.append(translateLabel(user,"Monthly"))
				.append("</option>");
		sb.append("<option value=\"3\">")
				.append(translateLabel(user,"Quarterly"))
				.append("</option>");
		sb.append("<option value=\"4\">")
				.append(translateLabel(user,"Bi-Annually"))
				.append("</option>");
		sb.append("<option value=\"5\" >")
				.append(translateLabel(user,"Annually"))
				.append("</option>");
		sb.append("<option value=\"6\" >")
				.append(translateLabel(user,"Period Specified Above"))
				.append("</option>");
		return sb.toString();
	}

	/**
	 * Throws a checked Exception with the given text; rethrow lets it leave this method without a
	 * throws clause, so callers see it as unchecked.
	 */
	protected void throwError(String msg) {
		try {
			throw new Exception(msg);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Reads the attribute handleRequest stores; calling it on a request that never passed through
	 * handleRequest makes toString fail with a NullPointerException.
	 */
	public String getSessionId(HttpServletRequest request) {
		return request.getAttribute("SessionID").toString();
	}

	/**
	 * The "scriptname" attribute is set by checkLicense; any failure reading it, such as a missing
	 * attribute, yields "".
	 */
	public String getScriptName(HttpServletRequest request) {
		String scriptP = "";
		try {
			scriptP = request.getAttribute("scriptname").toString();
		} catch (Exception e) {

		}
		return scriptP;
	}

	/**
	 * The content-type helpers below all set UTF-8 both in the content type and as the character
	 * encoding so the writer encodes output to match.
	 */
	protected void setHtmlHeaders(final HttpServletResponse response) {
		response.setContentType("text/html; charset=UTF-8");
		response.setCharacterEncoding("UTF-8");

	}

	protected void setJsonHeaders(final HttpServletResponse response) {
		response.setContentType("application/json; charset=UTF-8");
		response.setCharacterEncoding("UTF-8");

	}

	protected void setJavascriptHeaders(final HttpServletResponse response) {
		response.setContentType("text/javascript; charset=UTF-8");
		response.setCharacterEncoding("UTF-8");

	}

	protected void setXmlHeaders(final HttpServletResponse response) {
		response.setContentType("text/xml; charset=UTF-8");
		response.setCharacterEncoding("UTF-8");

	}

	protected void setPlainTextHeaders(final HttpServletResponse response) {
		response.setContentType("text/plain; charset=UTF-8");
		response.setCharacterEncoding("UTF-8");

	}

	/**
	 * Date, Expires and Last-Modified all get the current GMT time in HTTP date format, so the
	 * response is already stale; X-Cached 0 marks it as uncached for clients that check that
	 * header.
	 */
	protected void setNoCacheHeaders(final HttpServletResponse response) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("GMT"));
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
		sdf.setCalendar(cal);
		final String nowString = sdf.format(cal.getTime());
		response.setHeader("Date", nowString);
		response.setHeader("Expires", nowString);
		response.setHeader("Last-Modified", nowString);
		response.setHeader("Cache-Control",
				"max-age=0, no-cache," + " no-store, must-revalidate,"
						+ " proxy-revalidate, s-maxage=0");
		response.setHeader("X-Cached", "0");
	}

	protected void setCacheHeaders(final HttpServletResponse response,
			int days, int hours, int mins) {

		// maxAge is a product of the three arguments, not a sum, which is why the helpers pass 1
		// for units they do not use; setCacheThirtyMinutes gives 30*60*1*1 = 1800 seconds and
		// setCacheOneYear gives 60*60*24*365 = 31,536,000, which still fits an int.
		int maxAge = mins * 60 * hours * days;
		SimpleDateFormat sdf = new SimpleDateFormat(
				"EEE, dd MMM yyyy HH:mm:ss z");
		Calendar cal;
		cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("GMT"));
		sdf.setCalendar(cal);
		// Expires is the current GMT time moved forward by maxAge seconds, matching the
		// Cache-Control lifetime.
		cal.add(Calendar.SECOND, maxAge);
		response.setHeader("Expires", sdf.format(cal.getTime()));
		response.setHeader("Cache-Control", "public, maxage=" + maxAge);
		response.setHeader("X-Cached", "1");
	}

	protected void setCacheThirtyMinutes(final HttpServletResponse response) {
		setCacheHeaders(response, 1, 1, 30);
	}

	protected void setCacheTwoMinutes(final HttpServletResponse response) {
		setCacheHeaders(response, 1, 1, 2);
	}

	protected void setCacheFiveMinutes(final HttpServletResponse response) {
		setCacheHeaders(response, 1, 1, 5);
	}

	protected void setCacheFifteenMinutes(final HttpServletResponse response) {
		setCacheHeaders(response, 1, 1, 15);
	}

	protected void setCacheOneDay(final HttpServletResponse response) {
		setCacheHeaders(response, 1, 24, 60);
	}

	protected void setCacheOneWeek(final HttpServletResponse response) {
		setCacheHeaders(response, 7, 24, 60);
	}

	protected void setCacheOneYear(final HttpServletResponse response) {
		setCacheHeaders(response, 365, 24, 60);
	}

	/**
	 * Uses the "_noUI" request parameter as the reply mode and refreshes the session timestamp.
	 */
	protected void validateSession(final HttpServletRequest request,
			final HttpServletResponse response, final UserContext user,
			MySqlDatabase mDB) {

		validateSession(request, response, user, mDB,
				getIntParam(request,"_noUI"), true);

	}

	protected void validateSession(final HttpServletRequest request,
			final HttpServletResponse response, final UserContext user,
			MySqlDatabase mDB, int mode) {

		validateSession(request, response, user, mDB, mode, true);

	}

	/**
	 * Checks that the user's session row still exists, matches this browser and is within the
	 * timeout; on failure sendSessionError writes a reply suited to mode, and on success the row's
	 * timestamp is refreshed when refresh is true.
	 */
	protected void validateSession(final HttpServletRequest request,
			final HttpServletResponse response, final UserContext user,
			MySqlDatabase mDB, int mode, boolean refresh) {
		boolean sessionError = false;
		// Initialized and debugMode users skip every check here.
		if (user.initialized || user.debugMode) {
			return;
		}
		boolean sessionFound = false;
		// sessionError holds true while the session still counts as valid; a user id of 0 or less,
		// or a forced password change, leaves it false.
		if (user.getUserId() > 0) {
			sessionError = true;
		}

		if (sessionError) {
			sessionError = isUnlocked(user);
		}

		if (sessionError) {
			sessionError = false;

			// The row must match the user, the session id and the browser hash from getClientHash,
			// so a session id reused from another browser finds no row.
			String browserId = getClientHash(request, user);
			QueryResult rs = null;
			// Valid is 1 when LastUpdated is within getSessionTimeout minutes of now; a timeout of
			// 30 gives SUBTIME(UTC_TIMESTAMP(),'00:30:00').
			rs = mDB.executeQuery("select *,`LastUpdated` > SUBTIME(UTC_TIMESTAMP(),'00:"
					+ user.getSessionTimeout()
					+ ":00') as `Valid` "
					+ (user.getUserId() !=1 && user.getSettingInt("TimeRestrictedAccess") == 1 ? 
					" ," +
					"(CURRENT_TIME>='"
					+ user.getAccessStartTime() + "' and CURRENT_TIME <='"
					+ user.getAccessEndTime() + "') as `AccessTimeValid`" +
					",concat(',"+user.getAccessDays()+",') like concat('%,',WEEKDAY(UTC_DATE()),',%') as `AccessDayValid`"
					:"")+
					" from  `session`  where "
					+ " `UID`='"
					+ user.getUserId()
					+ "' and `SessionID`='"
					+ getSessionId(request)
					+ "' and `BrowserID`='"
					+ browserId
					+ "'   order by `LastUpdated` desc ");
			try {
				if (rs.first()) {
					sessionFound = true;
				}

				// Reading Valid when no row exists throws, the empty catch below swallows it, and
				// sessionError stays false, so a missing row means an invalid session.
				if (rs.getInt("Valid") == 1) {
					sessionError = true;
				}

				// Widerelogin forces the logout redirect (mode -2) even for an otherwise valid
				// session.
				if (rs.getInt("Widerelogin") == 1) {
					sessionError = false;
					mode = -2;
					user.setPrintTitle(translateLabel(user,"System settings was changed! Please login afresh"));
				}
				
				if(user.getUserId()!=1 && user.getSettingInt("TimeRestrictedAccess")==1){
					if (rs.getInt("AccessTimeValid")==0 || rs.getInt("AccessDayValid")==0) {
						sessionError = false;
					}
					// The access-time title is set whenever the restriction applies; on success
					// clearPrintTitle below removes it again, so it is shown only when the check
					// failed.
					user.setPrintTitle(translateLabel(user,"Your system usage/access time has elapsed"));
				}

			} catch (Exception e) {

			}

		}

		if (!sessionError) {
			sendSessionError(request, response, user, mDB, mode, sessionFound);
			return;

		}
		
		 
		user.clearPrintTitle();
		
		// The timestamp update is keyed only on SessionID, and updateGlobalSession then refreshes
		// the tenant-wide record in web mode.
		if (refresh) {
			mDB.execute("update  `session` set  `LastUpdated`=UTC_TIMESTAMP() where  `SessionID`='"
							+ getSessionId(request) + "' ");
			updateGlobalSession(user, mDB);

		}

		
		// Users whose account is locked get a script that sends the top window to the two-factor
		// page; the method still returns normally afterwards.
		if(user.accountLocked){
			try {
				setHtmlHeaders(response);
				setNoCacheHeaders(response);
				printObject(response.getWriter(),
						("<script type=\"text/javascript\">try{top.pU.canunload=true;}catch(exception){}top.window.location=\"User_2fa.jsp\";</script>"));
			} catch (Exception e) {

			}
		}

	}

	/**
	 * Writes the reply for an expired or invalid session in the format the caller expects, then
	 * calls throwFinished; exceptions raised while writing are swallowed, so throwFinished always
	 * runs.
	 */
	protected void sendSessionError(HttpServletRequest request,
			HttpServletResponse response, UserContext user,
			MySqlDatabase mDB, int mode, boolean sessionFound) {
		try {

			// "Login Session Expired" is used only when a session row existed and no other reason,
			// such as the access-time message, was already set.
			if (sessionFound && !user.hasPrintTitle()) {
				user.setPrintTitle(translateLabel(user,"Login Session Expired"));
			}

			// Offline sync requests always get mode 6, whatever mode the caller passed.
			if (isNotNullString(getParam(request,"_offlinesync"))) {
				mode = 6;
			}

			switch (mode) {
			// Mode -2 logs out; -1 is an XML reply, 0 redirects to login, 3 is JSON with relogin
			// 1, 4 sets JavaScript headers with no body, 5 writes nothing, 6 sends the XML reply
			// with HTML headers, and any other value shows the lock screen.
			case -2:
				setHtmlHeaders(response);
				setNoCacheHeaders(response);
				printObject(response.getWriter(),
						("<script type=\"text/javascript\">try{top.pU.canunload=true;}catch(exception){}top.window.location=\"logout.jsp?_wsrl=1\";</script>"));
				break;
			case -1:
				setXmlHeaders(response);
				setNoCacheHeaders(response);
				printObject(response.getWriter(), "<reply status=\"-1\" msg=\""
						+ translateLabel(user,"Login Session Expired")
						+ "\" />");
				break;
			case 0:
				// Setting Location without changing the status does not redirect by itself, so the
				// script below moves the top window to login.jsp.
				response.setHeader("Location", "login.jsp");
				setHtmlHeaders(response);
				setNoCacheHeaders(response);
				printObject(response.getWriter(),
						("<script type=\"text/javascript\">top.window.location=\"login.jsp\";</script>"));
				break;

			case 3: {
				setJsonHeaders(response);
				setNoCacheHeaders(response);
				final PrintWriter out = response.getWriter();

				printObject(out, "{ \"relogin\":\"1\"");
				printObject(out, "}");
				break;
			}
			case 4:
				setJavascriptHeaders(response);
				setNoCacheHeaders(response);
				break;
			case 5:

				break;

			case 6: {
				setHtmlHeaders(response);
				setNoCacheHeaders(response);

				printObject(response.getWriter(), "<reply status=\"-1\" msg=\""
						+ translateLabel(user,"Login Session Expired")
						+ "\" />");
				break;
			}

			default: {
				setHtmlHeaders(response);
				setNoCacheHeaders(response);
				PrintWriter out = response.getWriter();

				printObject(out,
						("<script type=\"text/javascript\">pU.showScreenLoginLock();</script>"));
				printObject(out, "<div class='alert alert-warning'>"
						+ translateLabel(user,
								"Reload the page or resubmit the search-form")
						+ "</div>");

			}

			}
		} catch (Exception e) {

		}

		throwFinished();

	}

	/**
	 * A forced password change counts as locked, which makes validateSession treat the session as
	 * invalid.
	 */
	protected boolean isUnlocked(UserContext user) {
		if(user.forcePasswordChange){ 
			return false;
		}else{
			return true;
		}
		
	}

	/**
	 * Checks if user has the privilege to use a module
	 */
	protected boolean hasModuleAccess(HttpServletRequest request,UserContext user, MySqlDatabase mDB,
			String accessIDS, boolean dbCheck) {
		return hasModuleAccess(request,user, mDB, accessIDS, dbCheck, true);
	}

	/**
	 * Returns true when the user holds accessIDS; otherwise initialized users get a
	 * ConfigException, and other users get the error text (only when direct) followed by
	 * throwFinished.
	 */
	protected boolean hasModuleAccess(HttpServletRequest request,UserContext user, MySqlDatabase mDB,
			String accessIDS, boolean dbCheck, boolean direct) {
		try {
			if (!user.hasAccessIdText(accessIDS)) {
				if (user.initialized) {
					throw new ConfigException(
							"You dont have the privilege to use module : " + accessIDS);
				} else {
					if (direct)
						user.setError(translateLabel(user,"You dont have the privilege to use module")
								+ " : " + accessIDS);
					throwFinished();
					return false;
				}

			}

			// Usage is logged only when dbCheck is true and rpMode is above 0; accessIDS must be
			// numeric here, or parseInt throws and the exception is rethrown.
			if (dbCheck && getIntParam(request,"rpMode")>0) {
				logModuleUsage(request,user, mDB, Integer.parseInt(accessIDS));
			}

			return true;
		} catch (Throwable thrown) {
			// rethrow passes checked exceptions such as ConfigException on unchanged and without
			// wrapping.
			throw rethrow(thrown);
		}
	}

	protected boolean hasAnyModuleAccess(HttpServletRequest request,final UserContext user,
			MySqlDatabase mDB, String accessIDS, boolean dbCheck) {
		return hasAnyModuleAccess(request, user, mDB, accessIDS, dbCheck, true);
	}

	/**
	 * Accepts a comma-separated list such as "12,14"; a list without a comma goes through
	 * hasModuleAccess.
	 */
	protected boolean hasAnyModuleAccess(HttpServletRequest request,final UserContext user,
			MySqlDatabase mDB, String accessIDS, boolean dbCheck, boolean direct) {
		try {
			if (!accessIDS.contains(",")) {
				return hasModuleAccess(request,user, mDB, accessIDS, dbCheck);
			}

			String[] parts = accessIDS.split(",");
			// indexOfAccess gives the position of a matching id, or a negative value when none
			// matches; with "12,14" and a user holding only 14 it is 1, so module 14 is what gets
			// logged.
			int indexMatched = user.indexOfAccess(parts);

			if (indexMatched < 0) {
				if (user.initialized) {
					throw new ConfigException(
							"You dont have the privilege to use module : " + accessIDS);
				} else {
					if (direct)
						user.setError(translateLabel(user,"You dont have the privilege to use module")
								+ " : " + accessIDS);
					throwFinished();
					return false;
				}

			}

			if (dbCheck && getIntParam(request,"rpMode")>0) {
				logModuleUsage(request,user, mDB, Integer.parseInt(parts[indexMatched]));
			}

			return true;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * StartTime is FROM_UNIXTIME of the "LastUpdate" parameter (seconds since the epoch) when
	 * present, otherwise the current UTC time; DateTime and FinishTime are always now.
	 */
	protected void logActivity(HttpServletRequest request,
			final UserContext user, MySqlDatabase mDB, String event) {
		String sTimearg = getSanitizedParam(request,"LastUpdate");
		String startTime = "UTC_TIMESTAMP()";
		if (isNotBlank(sTimearg)) {

			startTime = "FROM_UNIXTIME(" + sTimearg + ")";
		}

		// The same &#x20A6; replacement as in dispatchNotifications, then HTML escaping, before
		// the event text is stored.
		event = replaceIn("&#x20A6;", "N", event);

		try {
			// GeoLocID is written only when geo tracking is on and a location row was resolved
			// (sessionIndex above 0); any failure is swallowed so logging cannot abort the
			// request.
			mDB.executeUpdate("INSERT INTO `act_log` set "
					+ "`LocationID`=" + user.getLocationId()
					+ ",`DateTime`=UTC_TIMESTAMP()"
					+ ",`FinishTime`=UTC_TIMESTAMP()"
					+ ",`StartTime`=" + startTime + "," + "`UserID`="
					+ user.getUserId() + ",`IP`='" + request.getRemoteAddr()
					+ "'," + "`SystemName`='" + user.timestamp + "-"
					+ user.deviceName + "'," + "`Event`='" + htmlEscape(event) + "'"
					+ (user.getSettingInt("TrackGeoLocation") == 1
							&& user.sessionIndex > 0 ? " ,`GeoLocID`='"
							+ user.sessionIndex + "'" : ""));
		} catch (Exception e) {

		}

	}

	protected void logModuleUsage(HttpServletRequest request,
			final UserContext user, MySqlDatabase mDB, int moduleID) {

		// Usage rows go to the admin database only in web mode and for tenants whose AppType is 6.
		if (isWeb && user.serverConfig.getInt("AppType") == 6) {
			try {

				String sTimearg = getSanitizedParam(request,"LastUpdate");
				String startTime = "NULL";
				if (isNotBlank(sTimearg)) {

					startTime = "FROM_UNIXTIME(" + sTimearg + ")";
				}

				// Device is "timestamp-deviceName", or just deviceName when timestamp is empty, so
				// it matches what logActivity stores.
				mDB
						.executeUpdate("INSERT INTO `" + user.adminDbName
								+ "`.`modules_usage` set "
								+ " `Version`='" + version + "'"
								+ " ,`DateTime`=UTC_TIMESTAMP()"
								+ "  ,`StartTime`=" + startTime + " ,`MID`='"
								+ moduleID + "'" + " ,`ClientID`='"
								+ user.getClientId() + "'" + " ,`UID`='"
								+ user.getUserId() + "'" + " ,`LID`='"
								+ user.getLocationId() + "'" + " ,`IP`='"
								+ user.ipAddress + "'" + " ,`Device`='"
								+ (!user.timestamp.isEmpty() ? user.timestamp
										+ "-" : "")
								+ user.deviceName + "'"
								+

								(user.sessionIndex > 0 ? " ,`GeoLocID`='"
										+ user.sessionIndex + "'" : "") + ";");
			} catch (Exception e) {
				
			}

		}

	}

	/**
	 * REPLACE removes any existing row that clashes on a unique key before inserting, so a second
	 * save for the same key overwrites rather than duplicates; errors are swallowed.
	 */
	protected void saveGlobalSession(final UserContext user, MySqlDatabase mDB) {

		if (isWeb) {
			try {

				mDB
						.executeUpdate("replace INTO `erprev_posrev`.`global_session` set "
								+ " `LastUpdate`=UTC_TIMESTAMP()"
								+ " ,`CID`='"
								+ user.getClientId()
								+ "'"
								+ " ,`UID`='"
								+ user.getUserId()
								+ "'"
								+ " ,`IP`='"
								+ user.ipAddress
								+ "'"
								+ " ,`Device`='"
								+ (!user.timestamp.isEmpty() ? user.timestamp
										+ "-" : "") 
								+ user.deviceName 
								+ "'"
								+ " ,`GeoLocID`='" + user.sessionIndex + "'" + ";");
			} catch (Exception e) {
				
			}
		}

	}

	/**
	 * Refreshes the record for this client and user; when none exists the UPDATE affects nothing
	 * and no row is created.
	 */
	protected void updateGlobalSession(final UserContext user, MySqlDatabase mDB) {

		if (isWeb) {
			try {

				mDB
						.executeUpdate("update `erprev_posrev`.`global_session` set "
								+ " `LastUpdate`=UTC_TIMESTAMP()"
								+ " ,`IP`='"
								+ user.ipAddress
								+ "'"
								+ " ,`GeoLocID`='" + user.sessionIndex + "'"
								+ " where `CID`='" + user.getClientId() + "'"
								+ " and `UID`='" + user.getUserId() + "'"
								+ ";");
			} catch (Exception e) {
				
			}
		}

	}

	protected void deleteGlobalSession(final UserContext user,
			MySqlDatabase mDB) {

		if (isWeb) {
			try {

				mDB
						.executeUpdate(" delete from `erprev_posrev`.`global_session` "
								+ " where `CID`='"
								+ user.getClientId()
								+ "'"
								+ " and `UID`='"
								+ user.getUserId() + "'" + ";");
			} catch (Exception e) {
				
			}
		}

	}

	/**
	 * Sets the script name attribute, loads configuration and, outside web mode, checks the
	 * license state the servlet context holds; any failure is rethrown unchanged for handleRequest
	 * to map to a response.
	 */
	protected void checkLicense(final HttpServletRequest request,
			final HttpServletResponse response, final MySqlDatabase mDB,
			UserContext user) {

		try {
			String pageName = request.getRequestURL() + "";
			String qS = request.getQueryString();
			if (isNotBlank(qS)) {
				pageName = pageName + "?" + qS;
			}

			// The name is "_" plus the absolute hash of the full URL with query string plus "_";
			// renderPageContent uses it as a JavaScript property name (pU.ps._12345_), which the
			// leading underscore makes valid.
			request.setAttribute("scriptname", "_" + Math.abs(pageName.hashCode())
					+ "_");

			if (!isWeb) {
				// Outside web mode the "licensed" context attribute must be present, since
				// toString is called on it.
				user.setEnabled(isTrueString(this.getContext().getAttribute(
						"licensed").toString()));

			}

			// Configuration is loaded here, after the script name and before the key checks, so
			// translateLabel and the version fields are ready for the messages below.
			loadConfiguration(request, mDB, user);

			if (!isWeb) {
				// check key settings
				if (!(AppStartupListener.isKeyValid(new String(
						hexToBytes(SecureData.getKey()))))) {
					// Each check below reads a context attribute; an invalid key or an unactivated
					// application raises ApplicationException (error page), while an expired
					// license raises ReportException (renewal box).
					throw new ApplicationException("Invalid Software Component Detected");
				}

				if (!isTrueString(getContext().getAttribute("activated").toString())) {
					throw new ApplicationException(translateLabel(user,
							"Application Not properly initialized")
							+ ": "
							+ getContext().getAttribute("ErrorMsg"));
				}

				if (isTrueString(getContext().getAttribute("expired").toString())) {
					throw new ReportException(
							translateLabel(user,"Application License Expired")
									+ ": "
									+ getContext().getAttribute("ErrorMsg"));
				}
			}

		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}

	}
 

	/**
	 * Adds a transaction id only for initialized users: an XML element for formats 1 and 2, and a
	 * JSON fragment that starts with a comma for format 3; any other value adds nothing.
	 */
	protected void appendTransactionId(final StringBuilder sb,
			final UserContext user, int stateLogID) {

		if (!user.initialized) {
			return;
		}

		switch (user.maxRetries) {
		case 1:
		case 2:
			sb.append("<TransactionID>" + stateLogID + "</TransactionID>");
			break;
		case 3: {
			sb.append(",\"TransactionID\":\"" + stateLogID + "\" ");
			break;
		}
		}
	}

	/**
	 * Non-initialized users always get the XML form (2); initialized users get the format held in
	 * maxRetries.
	 */
	protected void appendReply(final StringBuilder sb, final UserContext user,
			String message) {
		int reportMode = 2;
		if (user.initialized) {
			reportMode = user.maxRetries;
		}

		switch (reportMode) {
		case 1:
		case 2:
			appendString(sb, "<reply ");

			// When both a print title and an error exist, both are written one after the other in
			// the single error attribute.
			if (user.hasPrintTitle() || user.hasError()) {
				appendString(sb, "status=\"0\" msg=\"\" ");
				appendString(sb, " error=\"");

				if (user.hasPrintTitle()) {
					appendString(sb,
							escapeUrlComponent(user.getPrintTitle()));

				}
				if (user.hasError()) {

					appendString(sb,
							escapeUrlComponent(user.getError()));
				}
				appendString(sb, "\" ");

			} else
				 	if(user.hasNotice()){
				 	// Status 1 replies carry the notice and a lastupdate time from nowSeconds so
				 	// the client can record when the save happened.
				 	appendString(sb, "status=\"1\" error=\"\" msg=\"");

						appendString(sb,
								escapeUrlComponent(user.getNotice()));
						appendString(sb, "\" ");
						appendString(sb, "lastupdate=\""+nowSeconds()+"\" ");
						
				 	}

			appendString(sb, ">");

			// message is inserted unchanged after the status fields; in the JSON form it must
			// therefore supply its own leading comma, as appendTransactionId's fragment does.
			if (isNotNullString(message)) {
				appendString(sb, message);
			}

			appendString(sb, "</reply>");
			break;

		case 3:
			appendString(sb, "{ ");

			if (user.hasPrintTitle() || user.hasError()) {
				appendString(sb, "\"status\":\"0\"  ,\"error\":\"");

				if (user.hasPrintTitle()) {
					appendString(sb, escapeJsString(user.getPrintTitle()));
				}

				if (user.hasError()) {
					appendString(sb, escapeJsString(user.getError()));
				}

				appendString(sb, "\" ");

			} else 	if(user.hasNotice()){
					appendString(sb, "\"status\":\"1\" ,\"msg\":\"");
					appendString(sb, escapeJsString(user.getNotice()));
					appendString(sb, "\" ");
			}

			if (isNotNullString(message)) {
				appendString(sb,message);
			}

			appendString(sb,"}");

			break;
		}

	}

	/**
	 * Each helper inserts at position 0, so the last inserted shows first: the final order at the
	 * top is info, then success, then error, and each clears its state so a message is shown once.
	 */
	protected void appendMessages(final StringBuilder sb,
			final UserContext user) {

		appendNoticeAlert(sb, user);
		appendSuccessAlert(sb, user);
		appendInfoAlert(sb, user);
		
	}
	
	protected void appendInfoAlert(final StringBuilder sb,
			final UserContext user) {

		if(user.hasMessage()){
			sb
			.insert(
					0,
					("<div class=\"alert alert-info alert-dismissible\"><button aria-hidden=\"true\" data-dismiss=\"alert\" class=\"close\" type=\"button\"><i class=\"fa fa-times\"></i></button>"
							+ (user.getMessage()) + "</div>"));

		}
		// The message is cleared even when none was set, so calling this twice never shows the
		// same message again.
		user.clearMessage();
	}

	/**
	 * Unlike the other alerts it appends at the end and does not clear the print title.
	 */
	protected void appendWarningAlert(final StringBuilder sb,
			final UserContext user) {

		if (user.hasPrintTitle()) { 
			appendString(
					sb,
					("<div class=\"alert alert-warning alert-dismissible\"><button aria-hidden=\"true\" data-dismiss=\"alert\" class=\"close\" type=\"button\"><i class=\"fa fa-times\"></i></button>"
							+ "<i class=\"icon fa fa-warning\"></i>" + (user
								.getPrintTitle()) + "</div>"));

		}
	}

	protected void appendNoticeAlert(final StringBuilder sb,
			final UserContext user) {

		if (user.hasError()) {
			sb
					.insert(
							0,
							("<div class=\"alert alert-warning alert-dismissible\"><button aria-hidden=\"true\" data-dismiss=\"alert\" class=\"close\" type=\"button\"><i class=\"fa fa-times\"></i></button>"
									+ "<i class=\"icon fa fa-warning\"></i>" + (user
										.getError()) + "</div>"));

		}
		user.clearError();
	}

	protected void appendSuccessAlert(final StringBuilder sb,
			final UserContext user) {

		if (user.hasNotice()) {
			sb
					.insert(
							0,
							("<div class=\"alert alert-success alert-dismissible\"><button aria-hidden=\"true\" data-dismiss=\"alert\" class=\"close\" type=\"button\"><i class=\"fa fa-times\"></i></button>"
									+ "<i class=\"icon fa fa-check\"></i>" + (user
										.getNotice()) + "</div>"));

		}
		user.clearNotice();
	}
	
	
	protected void appendAlert(final StringBuilder sb,String msg) { 
			sb.append(("<div class=\"alert alert-warning alert-dismissible\"><button aria-hidden=\"true\" data-dismiss=\"alert\" class=\"close\" type=\"button\"><i class=\"fa fa-times\"></i></button>" +
					"<i class=\"icon fa fa-check\"></i>"
									+ (msg)
									+ "</div>"));
	}

	/**
	 * Closes the writer and database connection unless the request set "outputcloseable" to a
	 * false value, which lets a caller keep both open; closing steps that fail are ignored.
	 */
	protected void closeResources(final HttpServletRequest request,
			final PrintWriter out, MySqlDatabase mDB) {
		boolean clean = true;
		if (!isBlankObject(request.getAttribute("outputcloseable"))) {
			clean = isTrueObject(request.getAttribute("outputcloseable"));
		}
		if (clean) {

			if (out != null) {
				out.close();

			}

			Object st = null;
			try {
				// Statements are closed before the connection, and a null mDB fails here inside
				// the try and is ignored.
				mDB.closeStatements();
				mDB.close();
				st = null;
			} catch (Exception e) {

			}

			try {
				// Removing "conn" means a later request that looks for a stored connection will
				// not find this closed one.
				final HttpSession session = request.getSession(true);
				if (session != null)
					session.removeAttribute("conn");

				st = null;

				st = null;
			} catch (Exception e) {
			}

			try {
				System.gc();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Computes the module ids allowed by the tenant's key level once per configuration: nothing
	 * happens when appkeylevel is 0 or AllowedModules is already filled.
	 */
	protected void loadAllowedModules(MySqlDatabase mDB, UserContext user) {

		if (user.serverConfig.getInt("appkeylevel") > 0
				&& isBlank(user.serverConfig.getProperty("AllowedModules"))) {
			// load allowed modules
			boolean MSDB = false;
			// Without a connection from the caller, a temporary one to the admin database
			// (DBAdmin) is opened and closed below.
			if (mDB == null) {
				MSDB = true;
				mDB = new MySqlDatabase(
						user.serverConfig.getProperty("DBHost"),
						user.serverConfig.getProperty("DBPort"),
						user.serverConfig.getProperty("DBAdmin"), "");
				if (isWeb) {
					mDB.setPassword(user.serverConfig.getProperty("DBPass"));
					mDB.setUser(user.serverConfig.getProperty("DBUser"));
				}
			}

			// The list starts with "0" so it is never empty; modules 3 and 7 give "0,3,7", and a
			// failed query leaves just "0".
			StringBuilder moduleIds = new StringBuilder("0");
			try {

				QueryResult rs = mDB
						.executeQuery("select `ID` from `modules` where `AppKeyLevel`>="
								+ user.serverConfig.getInt("appkeylevel"));
				while (rs.next()) {
					moduleIds.append(",").append(rs.getString("ID"));
				}
				rs.close();

			} catch (Exception e) {

			}

			// update allowed modules
			user.serverConfig
					.setProperty("AllowedModules", moduleIds.toString());
			if (MSDB) {
				mDB.close();
				mDB = null;
			}

		}

	}

	/**
	 * Builds the session's web-mode configuration: reads online.config, finds the client by "_OID"
	 * or by host name, then copies that client's license and database settings into serverConfig.
	 */
	protected void loadClientConfig(final HttpServletRequest request,
			final HttpServletResponse response, UserContext user ) {
		try {

			String ApplicationFolder = getRealPathOrSlash(
					getContext(), "WEB-INF/conf/online.config");

			user.serverConfig = new ConfigFile(new File(
					ApplicationFolder));
			

			// "_OID" is cleared first so a client id left over from an earlier load is not carried
			// into this one.
			user.serverConfig.setProperty("_OID", "");
			MySqlDatabase	mDB = new MySqlDatabase(
					user.serverConfig.getProperty("DBHost"),
					user.serverConfig.getProperty("DBPort"),
					user.serverConfig.getProperty("DBAdmin"), "");
			mDB.setPassword(user.serverConfig.getProperty("DBPass"));
			mDB.setUser(user.serverConfig.getProperty("DBUser"));

			int cid = 0;
			QueryResult rs = null;
			// A positive "_OID" parameter picks the client directly; otherwise the client is
			// looked up by host name and application revision.
			if (isNotNullString(getParam(request,"_OID")) && getAbsIntParam(request,"_OID") > 0) {
				cid = getAbsIntParam(request,"_OID");
			} else {
				// the host name comes from the request, so it is escaped before use in SQL
				String serverName = request.getServerName().replace("\\", "\\\\")
						.replace("'", "''");
				rs = mDB
						.executeQuery("select `ClientID` from `erprev_posrev`.`accessurl` where `URL`='" + serverName
								+ "' and `AppID`=" + revision);
				if (mDB.rowCount(rs) > 0) {
					rs.next();
					cid = rs.getInt("ClientID");
				}

			}

			if (cid > 0) {
				// LicenseValid is 1 while the end of the LicenseExpires day (23:59:59) is later
				// than now; ExpireDays is the whole-day difference from today, which
				// appendRenewalNotice tests.
				rs = mDB
						.executeQuery("select *,(TIMESTAMP(`LicenseExpires`,'23:59:59') > UTC_TIMESTAMP() ) as `LicenseValid`,DATEDIFF(`LicenseExpires`,CURDATE())  as `ExpireDays` from `erprev_posrev`.`clients2` where `ID`="
								+ cid);
				if (mDB.rowCount(rs) > 0) {
					rs.next();
					
					// A disabled account raises ReportException, which handleRequest shows as the
					// renewal box.
					if(rs.getInt("Enabled")==0){
						throw new ReportException(translateLabel(user,"Account is disabled!"));
					}
					
					user.serverConfig.setProperty("_OID",
							rs.getString("ID"));
					user.serverConfig.setProperty("ClientID",
							rs.getString("ID"));
					user.serverConfig.setProperty("OrgName",
							rs.getString("CompanyName"));
					user.setClientId(rs.getInt("ID"));
					user.setCompanyName(rs.getString("CompanyName"));
					user.serverConfig.setProperty("IsFree",
							""+rs.getInt("IsFree"));
					

					// Free accounts are marked loaded; isLoaded later turns on the free-account
					// entry limits and hides some administration menu items.
					if(rs.getInt("IsFree")==1){
						user.markLoaded(); 
					}
					
					user.serverConfig.setProperty("AppType",
							rs.getString("Type"));
					user.serverConfig.setProperty("ExpireDays",
							rs.getString("ExpireDays"));
					// "expired" stores LicenseValid, so 1 means valid; handleRequest blocks on 0.
					user.serverConfig.setProperty("expired",
							rs.getInt("LicenseValid") + "");
					// DB_NAME replaces the database name from the file, so later connections and
					// loadConfiguration use the tenant's own database.
					user.serverConfig.setProperty("DBName",
							rs.getString("DB_NAME"));
					user.serverConfig.setProperty("ClientResPath",
							rs.getString("ClientResPath"));
					user.serverConfig.setProperty("maxallowedusers",
							rs.getString("Users"));
					user.serverConfig.setProperty("appkeylevel",
							rs.getString("AppKeyLevel"));
					user.serverConfig.setProperty("Keytimestamp",
							rs.getString("DateRegLong"));
					
					user.serverConfig.setProperty("DateRegLong",
							rs.getString("DateRegLong"));
					
					rs.close();

					loadAllowedModules(mDB, user);

				}
				mDB = null;

			} else {
				// serverConfig is set back to null so the next request of the session repeats the
				// lookup instead of using a half-built configuration.
				user.serverConfig = null;
				throw new Exception(
						translateLabel(user,
								"URL Error! Please check the access url."));
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}

	}

	/**
	 * Accepts null or closed results; the statement is closed before the result, and errors are
	 * logged only in debug mode.
	 */
	protected void closeQuery(QueryResult rs) {
		if (rs == null)
			return;
		try {
			if (rs.isClosed()) {
				return;
			}
			if (rs.getStatement() != null && !rs.getStatement().isClosed()) {
				rs.getStatement().close();
			}
			rs.close();

			rs = null;
		} catch (Exception e) {
			logExceptionIfDebug(e, (UserContext) null);
		}

	}

	protected QueryParts createPageInfo(final HttpServletRequest request,
			final UserContext user) {
		return createPageInfo(request, user, 0);
	}

	/**
	 * Builds paging state from the request: start row, known total and row limit, and from them
	 * the SQL LIMIT clause the caller appends to its query.
	 */
	protected QueryParts createPageInfo(final HttpServletRequest request,
			final UserContext user, int specPageLmit) {
		QueryParts stats = new QueryParts();

		if (isNotNullString(getParamString(request,"startRow"))) {
			stats.startRow = getAbsIntParam(request,"startRow");
			// Initialized clients send a 1-based start row, so it is moved to the 0-based offset
			// MySQL expects; a value of 41 becomes 40.
			if (user.initialized) {
				stats.startRow = stats.startRow - 1;
			}
		}
		// A total sent back by the client lets computeTotals skip the FOUND_ROWS query on later
		// pages.
		if (isNotNullString(getParamString(request,"TotalRecords"))) {
			stats.totalRecords = getAbsIntParam(request,"TotalRecords");
		}

		// A non-zero specPageLmit always wins; otherwise app clients get fullLimit and the rest
		// keep the default pageLimit.
		if (specPageLmit == 0) {
			if (user.usingAppClient) {
				stats.pageLimit = (stats.fullLimit);
			}
		} else {
			stats.pageLimit = (specPageLmit);
		}

		// rowLimit falls back to pageLimit when below 1 and is capped at pageLimit, so a page
		// never exceeds pageLimit rows.
		if (stats.rowLimit < 1) {
			stats.rowLimit = stats.pageLimit;
		}

		if (stats.rowLimit > stats.pageLimit) {
			stats.rowLimit = stats.pageLimit;
		}

		// With startRow 40, rowLimit 20 and 100 total records the clause is " limit 40,20"; when
		// the total fits in one page it is " limit 0,rowLimit" whatever startRow says.
		if (stats.totalRecords > stats.rowLimit) {
			if (stats.startRow > 0) {
				stats.limitClause = (" limit " + (stats.startRow));

			}
			if (stats.startRow > 0 && stats.rowLimit > 0) {
				stats.limitClause = (stats.limitClause + ("," + stats.rowLimit));

			} else if ((stats.startRow == 0) && stats.rowLimit > 0) {
				stats.limitClause = (" limit " + (0) + "," + stats.rowLimit);

			}

		} else {
			stats.limitClause = (" limit " + (0) + "," + stats.rowLimit);

		}
		return stats;
	}

	/**
	 * 
	 * retrieve total number of records for any query execution
	 * 
	 * @param user
	 * @param mDB
	 * @param stats
	 * @param queryString
	 */
	public void computeTotals(UserContext user, MySqlDatabase mDB,
			QueryParts stats, String queryString) {
		// countDone stops a second run, which matters because FOUND_ROWS reports the last
		// SQL_CALC_FOUND_ROWS select on the connection and would describe a different query once
		// another one has run.
		if (stats.countDone) {
			return;
		}

		if (stats.totalRecords == 0) {
			// The caller's queryString is replaced: the count must come from FOUND_ROWS, so this
			// has to run on the same connection right after the listing query; a failure leaves
			// the total at 0.
			queryString = "SELECT FOUND_ROWS() as  `TotalRecords`";

			QueryResult rs = null;
			try {
				rs = mDB.executeQuery(queryString);
				rs.next();
				stats.totalRecords = rs.getInt("TotalRecords");
				rs.close();

			} catch (Exception e) {

			}
		}
		// With 45 records and a rowLimit of 20, hasPages is true; with 20 or fewer records it is
		// false.
		stats.hasPages = (stats.totalRecords > stats.rowLimit);
		stats.countDone = (true);
	}

	protected String buildTotalsHtml(UserContext user,
			QueryParts stats, String htmlC, String footerString) {
		// "out of N" is added only when the results span more than one page.
		return ("<h3 class=\"redcolor view_totals\">" + (htmlC
				+ ": " + (footerString)
				+ (stats.hasPages ? " out of " + stats.totalRecords
						: "")) + "</h3>");
	}

	protected String buildTotalsHtml(UserContext user, String htmlC,
			String footerString) {
		return ("<h3 class=\"redcolor view_totals\">" +

		(htmlC + ": " + (footerString)) + "</h3>");
	}

	protected String buildPaginationNav(UserContext user,
			MySqlDatabase mDB, QueryParts stats, String queryString) {
		// computeTotals must run first, since hasPages and totalRecords come from it.
		computeTotals(user, mDB, stats, queryString);
		String basicPaging = "";

		if (stats.hasPages) {
			// endRow is clamped to the total; startRow 40, rowLimit 20 and 45 records shows
			// "Showing rows 41 to 45 of 45".
			stats.endRow = (stats.startRow + stats.rowLimit);
			if (stats.endRow > stats.totalRecords) {
				stats.endRow = (stats.totalRecords);
			}
			String pNav = ("<nav class=\"text-right view_totals hideonprint\"><ul class=\"pagination no-margin\">"
					+ (("<li ><span>Showing rows " + 
							(stats.startRow + 1) + " to "
							+ stats.endRow + " of "
							+ formatDouble(stats.totalRecords)) + "</span></li>")
					+ ("<li ><span> Page: </span></li>")
					+ ("    "));

			int pIndex = 0;
			if (!user.initialized) {
				// Page starts step by rowLimit from 0; 45 records at 20 per page give starts 0, 20
				// and 40 as pages 1 to 3, and the page whose start equals startRow is a plain
				// active span instead of a link.
				for (int startIndex = 0; startIndex < stats.totalRecords; startIndex += stats.rowLimit) {
					pIndex++;
					pNav += ("<li class='" + ((stats.startRow == startIndex) ? "active"
							: "") + "'>"
							+ (stats.startRow == startIndex ? "<span>"
									+ pIndex + "</span>"
									: "<a  onclick='pU.submitpagenatedform2(this,"
											+ stats.rowLimit
											+ "," + startIndex
											+ "," + stats.totalRecords + ");"
											+ " return false;'>"

											+ pIndex +

											"</a>") + "</li>");
				}
			}
			pNav += ("</ul></nav>");

			basicPaging = (pNav);
		}

		return basicPaging;
	}

	/**
	 * XML form of the pager for XML replies: a TotalRecords element, then a RecordNavigation
	 * element with one startRowOptions child per page for non-initialized users.
	 */
	protected String buildPaginationXml(UserContext user,
			MySqlDatabase mDB, QueryParts stats, String queryString) {
		String basicPaging = "";
		// do pagination if neccessary
		computeTotals(user, mDB, stats, queryString);

		if (stats.hasPages) {
			stats.endRow = (stats.startRow + stats.rowLimit);
			if (stats.endRow > stats.totalRecords) {
				stats.endRow = (stats.totalRecords);
			}

			String pNav = ("<TotalRecords>"
					+ (stats.totalRecords)
					+ "</TotalRecords><RecordNavigation"
					+ (" TotalRecords=\"" + formatDouble(stats.totalRecords) + "\"")
					+ (" startRow=\"" + (stats.startRow + 1) + "\"")
					+ (" endRow=\"" + stats.endRow + "\"") + "  RowLimit=\""
					+ stats.rowLimit + "\" >");

			int pIndex = 0;
			if (!user.initialized) {
				for (int startIndex = 0; startIndex < stats.totalRecords; startIndex += stats.rowLimit) {
					pIndex++;
					String cc = "0";
					// current is "1" only for the page whose start equals startRow.
					if (stats.startRow == startIndex) {
						cc = "1";
					}
					pNav += ("<startRowOptions" + (" value=\"" + startIndex
							+ "\"") + (" startRow=\"" + startIndex + "\"")
							+ (" TotalRecords=\"" + stats.totalRecords + "\"")
							+ (" RowLimit=\"" + stats.rowLimit + "\"")
							+ (" Page=\"" + pIndex + "\"")
							+ (" current=\"" + cc + "\"") + " />");
				}
			}
			pNav += ("</RecordNavigation>");

			basicPaging = (pNav);
		}

		return basicPaging;
	}

	protected String buildPaginationJson(UserContext user,
			MySqlDatabase mDB, QueryParts stats, String queryString) {
		String basicPaging = "";
		// do pagination if neccessary
		computeTotals(user, mDB, stats, queryString);

		// Without paging the result is "pagenation":{} with no fields, so clients can always read
		// the key.
		String pNav = "\"pagenation\":{";
		if (stats.hasPages) {
			stats.endRow = (stats.startRow + stats.rowLimit);
			if (stats.endRow > stats.totalRecords) {
				stats.endRow = (stats.totalRecords);
			}
			pNav += "" + "\"TotalRecords\":\"" + (stats.totalRecords)
					+ "\" " + (",\"startRow\":\"" + (stats.startRow + 1)
							+ "\" ") + (",\"endRow\":\"" + stats.endRow + "\"  ")
					+ (",\"PageLimit\":\"" + stats.rowLimit + "\" ");
		}

		return pNav + "}";
	}

	/**
	 * The UserContext lives in the session under "user"; a new one is created on first use with a
	 * token from randomHashed(32) that renderPageContent later sends to the page as the CSRF
	 * value.
	 */
	protected UserContext getUserFromSession(final HttpSession session) {
		UserContext user = (UserContext) session
				.getAttribute("user");

		if (user == null) {

			user = new UserContext();
			user.csrfToken = randomHashed(32);
			session.setAttribute("user", user);

		}
		return user;
	}
 

	/**
	 * Insert a New Customer and returns the customers's ID
	 * @param request
	 * @param r
	 * @param user
	 * @param mDB
	 * @param name
	 * @param address
	 * @param mobile
	 * @return
	 */
	protected String insertCustomer(HttpServletRequest request,StringBuilder r, UserContext  user, MySqlDatabase mDB,
			String name, String address,String mobile) {

		// Values are placed between quotes exactly as given, and LocationID comes from the user's
		// current location.
		String insSql = "INSERT INTO `customers1` "
				+ "set"
				+ "`ID`=NULL"
				+ ",`LocationID`="
				+ user.getLocationId() 
				+ " ,`Name`='"
				+ name
				+ "'"
				+ " ,`Address`='"
				+ address
				 
				+ "'"
				+ " ,`Mobile`='"
				+ mobile  
				+ "'"
				+ " ,`DateTime`=UTC_TIMESTAMP()"
				
				;
		mDB.execute(insSql);
		
		// getLastInsertId reads the id generated by this connection's latest insert, so no other
		// insert may run on mDB in between.
		int custid = mDB.getLastInsertId();
		return custid+"";
	}
	
	/**
	 * Update Existing Customer and retuurns a boolean
	 * 
	 * @param request
	 * @param r
	 * @param user
	 * @param mDB
	 * @param custid
	 * @param name
	 * @param address
	 * @param mobile
	 * @return
	 */
	protected boolean updateCustomer(HttpServletRequest request,StringBuilder r, UserContext  user, MySqlDatabase mDB,
			String custid, String name, String address,String mobile) {

		// Returns true when execute reports a count above zero for the update.
		String updCustomer = "update  `customers1` set "
				+ "`Name`='" + name + "'"
				+ " ,`Address`='" + address + "'" 
				+ " ,`Mobile`='" + mobile + "'" 
				+ " where `ID`='"
				+ custid + "'";
		int commandResult = 0;
		commandResult = mDB.execute(updCustomer);

		return commandResult > 0;
	}

	/**
	 * Loads the reverse translation map for user.language; "en" and null need no map, and codes
	 * missing from languageCodes are reset to "en".
	 */
	public void loadTranslations(MySqlDatabase mDB, UserContext user) {
		if (user.language == null || user.language.equalsIgnoreCase("en")) {
			return;
		}
		boolean found = false;
		// The language code becomes a column name in the query, so only codes listed in
		// languageCodes are accepted.
		for (String lang : languageCodes) {
			if (lang.equalsIgnoreCase(user.language)) {
				found = true;
				break;
			}
		}
		if (found) {

			user.reverseTranslationCache = new HashMap<Integer, String>();
			try {
				QueryResult rs = mDB
						.executeQuery("select `hashcode`,`en`,`"
								+ user.language
								+ "` from `"
								+ user.adminDbName
								+ "`.`lang`");
				while (rs.next()) {
					// An empty or null translation falls back to the English text, so every
					// hashcode maps to some word.
					String word = rs.getString(user.language);
					if(word==null || word.isEmpty()){
						word =  rs.getString("en");
					}
					user.reverseTranslationCache.put(rs.getInt("hashcode"),
							word);
				}
				rs.close();
			} catch (Exception e) {

			}
		} else {
			user.language = "en";
		}
	}

	/**
	 * Same loading as loadTranslations but for translationLang into translationCache, which
	 * loadConfiguration refreshes when the page language changes.
	 */
	public void loadUserTranslations(MySqlDatabase mDB, UserContext user) {
		if (user.translationLang == null
				|| user.translationLang.equalsIgnoreCase("en")) {
			return;
		}

		boolean found = false;
		for (String lang : languageCodes) {
			if (lang.equalsIgnoreCase(user.translationLang)) {
				found = true;
				break;
			}
		}
		if (found) {

			user.translationCache = new HashMap<Integer, String>();
			try {
				QueryResult rs = mDB
						.executeQuery("select `hashcode`,`en`,`"
								+ user.translationLang + "` from `"
								+ user.adminDbName + "`.`lang`");
				while (rs.next()) {
					String word = rs.getString(user.translationLang);
					if(word==null || word.isEmpty()){
						word =  rs.getString("en");
					}
					user.translationCache.put(rs.getInt("hashcode"),
							word);
				}
				rs.close();
			} catch (Exception e) {

			}
		} else {
			user.translationLang = "en";
		}
	}

	/**
	 * Builds the menu JSON from four sources: module submenus the user may open, the user's custom
	 * queries, custom module tables, and fixed administration and help entries; an exception stops
	 * the build and the items added so far are returned.
	 */
	protected JSONObject  buildMenuData(MySqlDatabase mDB,
			UserContext user) {
		JSONObject  result = new JSONObject();
		try { 
			QueryResult rt = mDB
					.executeQuery("SELECT "
							+ SqlQueries.subModulesQuery(user.adminDbName)
							+ ""
							+ " and  `modules`.`ID` in ("
							+ user.getAccessCommas()
							+ ")"
							+ " order by `modulemenu`.`ID` ASC ,"
							+ "`GroupLabel` asc, "
							+ " `URL` asc,"
							+ "`Label` asc "
							+ " ,`modules_sub`.`ID` asc");
			String prev = "";
			while (rt.next()) {

				// A row whose URL equals the previous row's (ignoring case) is skipped, so the
				// same page is listed only once in a run of adjacent rows.
				if (equalsIgnoreCaseNullable(prev, rt.getString("URL"))) {
					continue;
				}
				prev = rt.getString("URL");
				String finalURL = rt.getString("URL");
				
				
				addMenuItem(result,rt.getString("Label"), finalURL, rt.getString("SMID"),
						asNonNull(rt.getString("Title")),
						asNonNull(rt.getString("Target")),
						rt.getString("Icon"), 
						rt.getString("AllowMultiple"),
						rt.getString("GroupLabel"),
						rt.getString("GroupIcon"),
						rt.getString("GroupMenuLabel"),
						rt.getString("MenuIcon"));
				 
			}
			rt.close();

			// Custom queries come from two tables joined by UNION; the first gives Mode 0 with its
			// own DS and path, the second Mode 1 with DS -1 and DataQueryBaseM.
			QueryResult quR = mDB.executeQuery("SELECT "
					+ " 'Custom Reports' as `GroupMenuLabel`"
					+ ", 'fa fa-book' as `MenuIcon`"
					+ ", '' as `GroupLabel`"
					+ ", 'fa fa-table' as `GroupIcon`"
					+ ", 0 as `AllowMultiple`"
					+ ", 'fa fa-table' as `Icon`"
					+ ", '' as `Target`"
					+ ", `Description` as `Title`"
					+ ", concat('CQ_',`Type`,'_',`ID`) as `SMID`"
					+ ", LEFT(`Description`,30) as `Label`"
					+ ", 0 as `Mode`,`DS`      ,`ID`,`Type`,`ModulePath` FROM `customquery` WHERE   `UID`="
					+ user.getUserId() + " " + "union SELECT "
					+ " 'Custom Reports' as `GroupMenuLabel`"
					+ ", 'fa fa-book' as `MenuIcon`"
					+ ", '' as `GroupLabel`"
					+ ", 'fa fa-table' as `GroupIcon`"
					+ ", 0 as `AllowMultiple`"
					+ ", 'fa fa-table' as `Icon`"
					+ ", '' as `Target`"
					+ ", `Description` as `Title`"
					+ ", concat('CQ_',`Type`,'_',`ID`) as `SMID`"
					+ ", LEFT(`Description`,30) as `Label`"
					+ ", 1 as `Mode`,'-1' as `DS`,`ID`,`Type`,'DataQueryBaseM' as `ModulePath` FROM `customquery_m` WHERE   `UID`="
					+ user.getUserId() + "");

			while (quR.next()) {
				// DS 0 joins with "&", any other DS with "?"; Mode 1, ID 7 and DS -1 give
				// "DataQueryBaseM?runnow=1&qid1=7".
				String finalURL = quR.getString("ModulePath")
						+ (quR.getInt("DS") == 0 ? "&" : "?") + "runnow=1&qid"
						+ quR.getString("Mode") + "="
						+ quR.getString("ID");
				
				addMenuItem(result,quR.getString("Label"), finalURL, quR.getString("SMID"),
						asNonNull(quR.getString("Title")),
						asNonNull(quR.getString("Target")),
						quR.getString("Icon"), 
						quR.getString("AllowMultiple"),
						quR.getString("GroupLabel"),
						quR.getString("GroupIcon"),
						quR.getString("GroupMenuLabel"),
						quR.getString("MenuIcon"));
				
			}
			quR.close();

			// Access 44 adds a "View Records" item and 55 an "Add Record" item for each custom
			// module table.
			if (user.hasAccessId(44) || user.hasAccessId(55)) {
				boolean canV = user.hasAccessId(44);
				boolean canE = user.hasAccessId(55);

				String gVal = "SELECT `ID`,"
						+ "'Custom Modules' as `GroupMenuLabel`"
						+ ", 'fa fa-database' as `MenuIcon`"
						+ ", LEFT(`Description`,30) as `GroupLabel`"
						+ ", 'fa fa-table' as `GroupIcon`"
						+ ", 0 as `AllowMultiple`"
						+ ", 'fa fa-table' as `Icon`"
						+ ", '' as `Target`"
						+ ", `Description` as `Title`"
						+ ", concat('SD_',`ID`) as `SMID`"
						+ ", LEFT(`Description`,30) as `Label` FROM `shareddatabase` where"
						+ "  1 "
						+ ">0"
						+ " and (`LocationID`=" + user.getLocationId()
						+ " OR `LocationID`=0)";

				quR = mDB.executeQuery(gVal
						+ " and (`UserIDS` is null or concat(',',`UserIDS`,',') like '%,"
						+ user.getUserId() + ",%' )");
				while (quR.next()) {

					String finalURL = "CustomModule_Records.jsp?TableID="
							+ quR.getString("ID");
					String finalURLM ="CustomModule_Records.jsp?action2=1&TableID="+ quR.getString("ID") ;

					if (canV) {
						addMenuItem(result,"View Records", finalURL, quR.getString("SMID"),
								asNonNull(quR.getString("Title")),
								asNonNull(quR.getString("Target")),
								"fa fa-table", 
								quR.getString("AllowMultiple"),
								 quR.getString("GroupLabel"),
								 quR.getString("GroupIcon"),
								 quR.getString("GroupMenuLabel"),
								 quR.getString("MenuIcon"));
					}

					if (canE) {
						
						addMenuItem(result,"Add Record", finalURLM, quR.getString("SMID"),
								asNonNull(quR.getString("Title")),
								asNonNull(quR.getString("Target")),
								"fa fa-plus-square", 
								quR.getString("AllowMultiple"),
								 quR.getString("GroupLabel"),
								 quR.getString("GroupIcon"),
								 quR.getString("GroupMenuLabel"),
								 quR.getString("MenuIcon") );
					}
				}
				quR.close();
			}

		
			 
			   
			   // License and download items are only for user 1 in web mode; API management items
			   // also need a paid account (isLoaded false).
			   if(isWeb && user.getUserId()==1) {
				   addMenuItem(result,"License Details", "OnlineLicenseDetails", "",
							"", 
							"", 
							"", 
							"0",
					 "Software License", 
					"", 
					"Administration", 
					"fa fa-ticket");
				   
				   addMenuItem(result,"Download Database", "OnlineDatabaseDownload", "",
							"Download entire database for offline use/backup", 
							"", 
							"fa fa-cloud-download", 
							"0",
					 "Software License", 
					"", 
					"Administration", 
					"fa fa-ticket");
				   
				   if(!user.isLoaded()) {
					   addMenuItem(result,"Manage API Access", "ManAcessAPI", "",
								"Manage API Access Keys and Tokens", 
								"", 
								"fa fa-code", 
								"0",
						 "General Configuration", 
						"", 
						"Administration", 
						"fa fa-ticket");
					   
					   addMenuItem(result,"View API Token Usage Log", "AccessAPIUsageLogView", "",
								"", 
								"", 
								"fa fa-archive", 
								"0",
						 "General Configuration", 
						"", 
						"Administration", 
						"fa fa-ticket");
				   }
				}
			   
			   if(user.getUserId() == 1 && user.getBuySellProducts()>0) {
				   addMenuItem(result,"Initial "+user.getProductLabel()+"-Stock Importation", "FreshProductStockImport", "",
							""+user.getProductLabel()+"-Stock Mass Registration/Intake", 
							"", 
							"fa fa-download", 
							"0",
					 "", 
					"", 
					"<span class=\"ProductLabel\" /> Inventory", 
					"fa fa-building");
			   }
			   
			   addMenuItem(result,"Help/Knowledge Base", "https://" + domain + "/help", "", "", "_blank", "", "0",
					 "", 
					"fa fa-support", 
					"Help/Support", 
					"fa fa-support");
			   
			   // In web mode support opens the OnlineSupport page; otherwise a contact URL on the
			   // configured domain carries the company, user name, e-mail and mobile as query
			   // text.
			   addMenuItem(result,"Online Support", 

					   (isWeb ? "OnlineSupport"  : ("https://" + domain + "/contact?subject="+appName+" SUPPORT&org="+user.getCompanyName()+" ("+user.getFirstAndLastName()+")&email="+user.getExMail()+"&mobile="+user.getMobileNumber()+"")), 
							"", 
							"", 
							"_blank", 
							"", 
							"0",
					 "", 
					"fa fa-support", 
					"Help/Support", 
					"fa fa-support"
					 );
				 
		} catch (Exception e) {
			debugLog(user, e.getMessage() + "SQL:" + mDB.getLastQuery());

		}
		
		return result;

	}
	
	/**
	 * Nests items as menuData[groupmenulabel][grouplabel] = array of items, creating each level on
	 * first use; empty group labels become "-" and empty icons "fa fa-link".
	 */
	protected void addMenuItem( JSONObject menuData , 
			String label,
			String url,
			String smid,
			String title,
			String target,
			String icon, 
			String allowmultiple,
			
			String grouplabel, 
			String groupicon,
			String groupmenulabel,
			String groupmenuicon){
		
		if(grouplabel.isEmpty()) {
			grouplabel = "-";
		}
		if(icon.isEmpty()) {
			icon = "fa fa-link";
		}
		
	
		
		if(groupicon.isEmpty()) {
			groupicon = "fa fa-link";
		}
		
		if(groupmenuicon.isEmpty()) {
			groupmenuicon = "fa fa-link";
		}
		JSONObject gd = null;
		JSONArray gdx = null;
		// Existing groups are reused, so items with the same labels collect in one array in the
		// order they were added.
		if(menuData.has(groupmenulabel)) {
			gd = (JSONObject) menuData.get(groupmenulabel);
		}else {
			gd = new JSONObject();
			menuData.put(groupmenulabel, gd);
		}
		
		if(gd.has(grouplabel)) {
			gdx = (JSONArray) gd.get(grouplabel);
		}else {
			gdx = new JSONArray();
			gd.put(grouplabel, gdx);
		}
		
		JSONObject mi = new JSONObject();
		mi.put("Label", label);
		mi.put("URL", url);
		mi.put("ID", smid);
		mi.put("Title", title);
		mi.put("Target", target);
		mi.put("Icon", icon);
		mi.put("AllowMultiple", allowmultiple);
		mi.put("MenuIcon", groupmenuicon);
		mi.put("GroupIcon", groupicon);
		
		gdx.put(mi);
		
		 
	}

	/**
	 * Returns 0 unless "CurrencyOption" is present, in which case its absolute integer value is
	 * used.
	 */
	protected int getCurrencyOption(HttpServletRequest request) {
		int per = 0;
		if (isNotNullString(getParamString(request,"CurrencyOption"))) {
			per = getAbsIntParam(request,"CurrencyOption");
		}

		return per;
	}

	/**
	 * Option 1 returns a multiplier to append after an amount column, turning "`Amount`" into
	 * "`Amount`*`ToGCRate`" for totals in the global currency; any other option returns "".
	 */
	protected String getCurrencyColumnSql(int per) {
		String c = "";

		switch (per) {
		case 0:
			c = "";
			break;
		case 1:
			c = "*`ToGCRate`";
			break;
		}
		return c;
	}

	/**
	 * Single-currency users get a hidden CurrencyOption of 1; multi-currency users choose between
	 * 0 (all transacted currencies, preselected) and 1, followed by the optional currency select.
	 */
	protected void appendCurrencyOption(StringBuilder sb, UserContext user,
			String elementId) {
		if (!user.isMultiCurrency()) {
			appendString(sb,
					"<input type='hidden' name='CurrencyOption' value='1' />");
		} else {
			writeFormGroupField(sb,user,
					translateLabel(user,"Currency Option"),
					"<select class=\"form-control\" name=\"CurrencyOption\"><option value=\"0\" selected>"
							+ translateLabel(user,
									"All Transacted Currencies")
							+ "</option>"
							+ "<option value=\"1\" >"
							+ translateLabel(user,"Global Currency")
							+ "</option>"
							+ "</select>");
			renderOptionalCurrencySelect(sb, user, elementId);
		}
	}

	protected void appendCurrencySelect(StringBuilder sb, UserContext user,
			String elementId) {
		if (!user.isMultiCurrency()) {
			appendString(sb,
					"<input type='hidden' name='CurrencyOption' value='1' />");
		} else {
			writeFormGroupField(sb,user,
					translateLabel(user,"Currency Option"),
					"<select class=\"form-control\" name=\"CurrencyOption\"><option value=\"0\" selected>"
							+ translateLabel(user,
									"All Transacted Currencies")
							+ "</option>"
							+ "<option value=\"1\" >"
							+ translateLabel(user,"Global Currency")
							+ "</option>"
							+ "</select>");
		}
	}

	/**
	 * Both branches write the same hidden input, so the option is always 1 here.
	 */
	protected void appendHiddenCurrency(StringBuilder sb, UserContext user,
			String elementId) {
		if (!user.isMultiCurrency()) {
			appendString(sb,
					"<input type='hidden' name='CurrencyOption' value='1' />");
		} else {
			appendString(sb,
					"<input type='hidden' name='CurrencyOption' value='1' />");
		}
	}

	protected void appendCurrencyFields(StringBuilder sb, UserContext user,
			String elementId) {
		appendCurrencyInputs(sb, user, elementId);
	}

	protected void appendCurrencyInputs(StringBuilder sb, UserContext user,
			String elementId) {
		
		appendCurrencyLabel(sb, user, elementId);

		appendHiddenCurrency(sb, user, elementId);
	}

	protected void appendCurrencyLabel(StringBuilder sb, UserContext user,
			String elementId) {
		
		// Writes a hidden "Currency" input holding the user's default currency, with togcrate
		// fixed at 1 and the name, symbol and word as attributes for page scripts.
		appendString(sb,
				"<span id=\"" + elementId + "CurrencyLabel\""
						+ "><input type=\"hidden\"" + " id=\"" + elementId
						+ "CurrencyID\" name=\"Currency\"" + " togcrate=\'1'"
				+ (" valuesymbol=\"" + user.getCurrencyHtmlEntity() + "\"")
						+ (" valuename=\"" + user.getCurrencyName() + "\"")
						+ " valueword=\"" + user.getCurrencyWord() + "\""
						+ "  value=\""
						+ user.getCurrencyId()
						+ "\"" + " /> "
						+ "</span>");
	}

	protected void appendToGcRate(StringBuilder sb, UserContext user,
			String elementId) {
		appendToGcRate(sb, user, elementId, "1");
	}

	protected void appendToGcRate(StringBuilder sb, UserContext user,
			String elementId, String defValue) {
		
		appendString(sb,"<input id=\"" + elementId + "ToGCRate\""
						+ " class=\"numeric\" type='hidden' "
						+ " name=\"ToGCRate\" value=\""
						+ defValue + "\"" + " " + " />");
	}

	protected void appendCurrencyPicker(StringBuilder sb, UserContext user,
			String elementId) {
		if (user.isMultiCurrency()) {
			appendCurrencyPicker(sb, user, elementId, user.currencyChoice);
		} else {
			appendCurrencyPicker(sb, user, elementId, user.getCurrencyId(),
					user.getCurrencyName(), user.getCurrencyHtmlEntity(), true);
		}
	}

	protected void appendCurrencyPicker(StringBuilder sb, UserContext user,
			String elementId, int currencyID) {
		appendCurrencyPicker(sb, user, elementId, currencyID, user
				.getCurrencyNameById(currencyID), user
				.getCurrencyEntityById(currencyID), true);
	}

	protected void appendCurrencyPicker(StringBuilder sb, UserContext user,
			String elementId, int currencyID, boolean allowRemove) {
		appendCurrencyPicker(sb, user, elementId, currencyID, user
				.getCurrencyNameById(currencyID), user
				.getCurrencyEntityById(currencyID), allowRemove);
	}

	/**
	 * Multi-currency users get a select whose change handler passes the chosen option's name,
	 * symbol and rate to TransactionCurrencyChanged, plus an immediate call with the current
	 * currency's rate; others get a hidden read-only input and a call with rate "1" once the
	 * document is ready.
	 */
	protected void appendCurrencyPicker(StringBuilder sb, UserContext user,
			String elementId, int currencyID, String currencyName,
			String currencyEntity, boolean allowRemove) {
		if (user.isMultiCurrency()) {
			renderCurrencySelect(
					sb,
					user,
					"",
					currencyID + "",
					allowRemove,
					"" + translateLabel(user,"Transaction") + " "
							+ translateLabel(user,"Currency"),
					"TransactionCurrencyChanged('" + elementId
							+ "',this.value,"
							+ "this.options[this.selectedIndex].attributes['valuename'].value," +
							"this.options[this.selectedIndex].attributes['valuesymbol'].value," +
							"this.options[this.selectedIndex].attributes['togcrate'].value," +
							"1)",
					elementId + "CurrencyID");

			appendString(sb,
					("<script> TransactionCurrencyChanged('" + elementId + "','"
							+ currencyID
							+ "','"
							+ currencyName
							+ "','"
							+ currencyEntity
							+ "','"
							+ user.getCurrencyRateById(currencyID) + "',0);</script>"));
		} else {
			appendString(
					sb,
					("<input class=\"hide\" togcrate=\"1\" valuesymbol=\""
							+ currencyEntity + "\"" + " " + " valuename=\""
							+ currencyName + "\"" + " valueword=\""
							+ user.getCurrencyWordById(currencyID) + "\""
							+ " readonly=\"readonly\"" + " value=\""
							+ currencyID + "\"" + " name=\"Currency\""
							+ " id=\"" + elementId + "CurrencyID\"" + "/>"
							+ "<script>    $(document).ready(function(){ "
							+ "try{" + "TransactionCurrencyChanged('"
							+ elementId + "','" + currencyID + "','"
							+ currencyName + "','" + currencyEntity + "','"
									+ "1" + "',0);}catch(exception){}});" +
							"//end of document .ready</script>"));
		}
	}

	public void appendCustomerPicker(StringBuilder sb, UserContext user,
			MySqlDatabase mDB, String elementId, boolean autoSelectFirst,
			boolean isMandatory) {
		appendCustomerPicker(sb, user, mDB, elementId, autoSelectFirst,
				isMandatory, "", "");
	}

	public void appendCustomerPicker(StringBuilder sb, UserContext user,
			MySqlDatabase mDB, String elementId, boolean autoSelectFirst,
			boolean isMandatory, String changeCb) {
		appendCustomerPicker(sb, user, mDB, elementId, autoSelectFirst,
				isMandatory, changeCb, "");

	}

	public void appendCustomerPicker(StringBuilder sb, UserContext user,
			MySqlDatabase mDB, String elementId, boolean autoSelectFirst,
			boolean isMandatory, String changeCb, String selectedID) {
		appendCustomerPicker(sb, user, mDB, elementId, autoSelectFirst,
				isMandatory, changeCb, selectedID,"CustomerID",
				user.getCustomerLabel() + "-ID");
	}

	/**
	 * Renders the customer picker and, when a customer is preselected, a summary with contact,
	 * balance and discount values that page scripts read from hidden spans.
	 */
	public void appendCustomerPicker(StringBuilder sb, UserContext user,
			MySqlDatabase mDB, String elementId, boolean autoSelectFirst,
			boolean isMandatory, String changeCb, String selectedID,String selectTitle,String staffText) {
		String contactName = "";
		String coyName = "";
		String mobile = "";
		String address = "";
		String currentBal = "";
		String currencySymbol = user.getCurrencyHtmlEntity();
		String balColor = "green";
		String sDiscount = "";
		String iaDiscount = "";
		String bpDiscountval = "0";
		String pDiscount = "0";
		String clientId = selectedID;

		boolean useDefaultCust = user
				.getSettingInt("UseDefaultRegisteredCustomer") == 1 ? true
				: false;

		// Auto-selecting the first customer needs the UseDefaultRegisteredCustomer setting, but an
		// explicit selectedID always enables it.
		if (autoSelectFirst && !useDefaultCust) {
			autoSelectFirst = false;
		}
		if (isNotBlank(selectedID)) {
			autoSelectFirst = true;
		}

		if (autoSelectFirst) {
			try {
				int pbase = 1;
				int dbase = 0;
				// PointToDiscountRate is "points=discount"; with "100=5" and a PointBal of 250,
				// PointValue is (250/100)*5 = 12.5.
				if (user.getSettingInt("PointAccuSystem") == 1) {
					String ptod = user.getSettingText("PointToDiscountRate");
					String[] dats = ptod.split("=");
					pbase = parseIntSafe(dats[0]);
					dbase = parseIntSafe(dats[1]);
				}

				String query;
				if (isNotBlank(selectedID)) {
					query = "SELECT * ,(`PointBal`/" + pbase + ")*" + dbase
							+ " as `PointValue` FROM `customers` where "
							+ "`Status`=1" + " AND `ID`=" + selectedID + "";

				} else {
					query = "SELECT * ,(`PointBal`/" + pbase + ")*" + dbase
							+ " as `PointValue` FROM `customers` where "
							+ "`Status`=1" + " AND `ID`>0 ";
				}

				// Without access 80 only customers the user registered are considered; with
				// CustomerAttachedToLocation they are also limited to the user's location.
				if (!(user.hasAccessId(80))) {
					query += " and `UserID`=" + user.getUserId();
				}
				if (user.getSettingInt("CustomerAttachedToLocation")==1) {
					query += " and `LocationID`=" + user.getLocationId();
				}
				// pick first customer
				QueryResult rt = mDB.executeQuery(query + " limit 1");
				if (rt.next()) {
					clientId = rt.getString("ID");
					contactName = rt.getString("Title") + " "
							+ rt.getString("FirstName") + " "
							+ rt.getString("MiddleName") + " "
							+ rt.getString("LastName");
					coyName = rt.getString("CompanyName");
					mobile = rt.getString("MobileNumber");
					address = rt.getString("Address") + " "
							+ rt.getString("State_Region") + " "
							+ rt.getString("Country");
					currentBal = formatDouble(rt.getDouble("CurrentBal"));
					sDiscount = rt.getString("SDiscount");
					iaDiscount = rt.getString("IADiscount");
					pDiscount = rt.getString("PriceDiscountPercent");
					currencySymbol = user.getCurrencyHtmlEntity();
					if (user.getSettingInt("PointAccuSystem") == 1) {
						bpDiscountval = rt.getDouble("PointValue") + "";
					}

					if (rt.getDouble("CurrentBal") < 0) {
						balColor = "red";
					}
				}
				rt.close();
			} catch (Exception e) {

			}

			// When no customer row was found, id "1" is used.
			if (clientId.isEmpty()) {
				clientId = "1";
			}
		}

		StringBuilder bf = new StringBuilder();
		
		// The balance line is shown only to users with access 5.
		boolean hasClientBal = user.hasAccessId(5);

		
		if(user.getSettingInt("CustomerCoyNameUse")==0){
			coyName="";
		}
		
		
		if (autoSelectFirst) {
			
			appendString(
					bf,
					("<span class='clear'>" + "<span class='keyname'>"
							+ contactName + " : " + coyName + "</span>" + " :::"
							+ mobile + "" + "<span class='clear'>" + address
							+ "</span>"
							+ (hasClientBal ?
							"<span class='clear'>"
									+ "Current Balance: " + "<span class=\""
									+ balColor + "\">" + currencySymbol + " "
									+ currentBal + "</span>" + "</span>" : "")));

			appendString(bf,
					("<span class='hide SDiscount' val='" + sDiscount + "'></span>"));
			appendString(bf,
					("<span class='hide IADiscount' val='" + iaDiscount + "'></span>"));
			appendString(
					bf,
					("<span class='hide PriceDiscountPercent' val='"
							+ pDiscount + "'></span>"));
			if (user.getSettingInt("PointAccuSystem") == 1) {
				appendString(
						bf,
						("<span class='clear PointValue' val='" + bpDiscountval + "'>"
								+ "Point Value(for discount): "
								+ user.getCurrencyHtmlEntity()
								+ bpDiscountval + "</span>"

								));
			}

		}
		// Extra attributes go to renderPopupPicker as name/value pairs: the element id, and the
		// change callback when one is given.
		ArrayList<String> attrs = new ArrayList<String>();
		attrs.add("id");
		attrs.add(elementId + "CustomerID");
		if (isNotBlank(changeCb)) {
			attrs.add("onchangecallback");
			attrs.add(changeCb);
		}

		
	renderPopupPicker(sb, user,"customerpicker", selectTitle, clientId, staffText, true, isMandatory, bf.toString(),attrs.toArray(new String[attrs.size()]) );
		
	}

	public void appendSupplierPicker(StringBuilder sb, UserContext user,
			MySqlDatabase mDB, String elementId) {
		String contactName = "";
		String coyName = "";
		String mobile = "";
		String address = "";
		String currentBal = "";
		String currentCredit = "";
		String currencySymbol = user.getCurrencyHtmlEntity();
		String balColor = "green";
		String supplierId = "";

		// Loads the first active supplier (limited to the user's location when
		// SupplierAttachedToLocation is 1); with no row, the exception is swallowed and the
		// summary shows blanks.
		try {
			// pick first supplier
			QueryResult rt = mDB
					.executeQuery("SELECT * FROM `suppliers` where `Status`=1 "
							+ (user.getSettingInt("SupplierAttachedToLocation")==1 ? " and `LocationID`="+user.getLocationId()
									: "")
							+ " limit 1");
			rt.next();
			supplierId = rt.getString("ID");
			contactName = rt.getString("ContactName");
			coyName = rt.getString("CompanyName");
			mobile = rt.getString("MobileNumber");
			address = rt.getString("Address") + " "
					+ rt.getString("State_Region") + " "
					+ rt.getString("Country");
			currentBal = formatDouble(rt.getDouble("SCurrentBal"));
			currentCredit = formatDouble(rt.getDouble("CreditLimit"));
			currencySymbol = user.getCurrencyHtmlEntity();
			if (rt.getDouble("SCurrentBal") < 0) {
				balColor = "red";
			}
			rt.close();
		} catch (Exception e) {

		}
		StringBuilder bf = new StringBuilder();

		appendString(
				bf,
				("<span class='clear keyname'>" + contactName + " : " + coyName
						+ ":::" + mobile + "</span>"
						+ "<span class='clear'>" + address + "<br/>"
						+ "<span class='clear'>" + "Current Balance: "
						+ "<span class=\"" + balColor + "\">" + currencySymbol
						+ " " + currentBal + "</span>"
						+ "      Credit Limit: "

						+ "<span >" + currencySymbol + " " + currentCredit
						+ "</span>" + "</span>"));

		renderPopupPicker(sb, user,"supplierpicker", "SupplierID", supplierId, user.getSupplierLabel() + "-ID", true,
				true, bf.toString(),new String[] { "id", elementId + "SupplierID" });

	}

	public void appendWarehousePicker(StringBuilder sb, UserContext user,
			MySqlDatabase mDB, String elementId) {
		appendWarehousePicker(sb, user, mDB, "", elementId);
	}

	public void appendWarehousePicker(StringBuilder sb, UserContext user,
			MySqlDatabase mDB, String changeCb, String elementId) {
		String warehouseId = "";
		String warehouseName = "";
		String warehouseLocation = "";

		// Picks the lowest-ID enabled warehouse at the user's location; a missing row is swallowed
		// and leaves the picker empty.
		try {
			HashMap<String, String> criteria = new HashMap<String, String>();
			criteria.put("LocationID", user.getLocationId() + "");
			criteria.put("WareHouseEnabled","1");
			String query = "SELECT " + SqlQueries.buildWarehouseSelect(criteria);
			 
			
			query +=" order by `ID` asc"; 

			// pick first warehouse
			QueryResult rt = mDB.executeQuery(query + " limit 1");
			rt.next();
			warehouseId = rt.getString("ID");
			warehouseName = rt.getString("Name");
			warehouseLocation = rt.getString("OfficeLocation");
			rt.close();
		} catch (Exception e) {

		}

		// With a callback the attribute pairs are onchangecallback and id; otherwise only id.
		if (isNotBlank(changeCb)) {

			renderPopupPicker(sb,user, "warehousepicker", "WareHouseID", warehouseId,
					user.getWareHouseLabel() + "-ID", true, true,
					"" + warehouseName + " : " + warehouseLocation, "onchangecallback",changeCb,"id",
					elementId + "WareHouseID");
		} else {
			renderPopupPicker(sb, user,"warehousepicker", "WareHouseID", warehouseId,
					user.getWareHouseLabel() + "-ID", true, true,
					"" + warehouseName + " : " + warehouseLocation, "id",
					elementId + "WareHouseID");
		}
	}

	
	public void appendCustomFields(int multiple,QueryResult rsm, HttpServletRequest request1,StringBuilder r, UserContext user, MySqlDatabase mDB1){
		appendCustomFields("customers",multiple, rsm, request1, r, user, mDB1);
	}
	
	
	/**
	 * Renders the fields listed in table_cust_fields in DisplayOrder: 0 edit form filled from rsm,
	 * 1 new-record form, 11 quick form (ShowQuickForm only), 2 search form (ShowSearch only), 3
	 * print rows; other values render nothing.
	 */
	public void appendCustomFields(String table,int multiple,QueryResult rsm, HttpServletRequest request1,StringBuilder r, UserContext user, MySqlDatabase mDB1){
		
		switch(multiple){
		case 0: { //edit form
			String fieldsQuery="SELECT * FROM `"+table+"_cust_fields` "
					+
					" order by `DisplayOrder` asc" ;
			
			int iR2=0;
			QueryResult rs2i =mDB1.executeQuery(fieldsQuery);
			while(rs2i.next()){
				
			iR2++;
			
			String dataType2 = rs2i.getString("DataType");
			
			// DATE and DATETIME values that are blank become "-1" before being passed to the
			// renderers, which use it when no date is set.
			if(dataType2.equalsIgnoreCase("DATE")){
				String dVal2=rsm.getString(rs2i.getString("FieldName"));
				if(isBlank(dVal2)){
					dVal2="-1";
				}
				renderDateSelectRequired(r, user, rs2i.getString("FieldName"),
						convertDateFromZone(user.timeZoneOffset, dVal2, ""), "", rs2i.getString("FieldLabel"));
				
			}else if(dataType2.equalsIgnoreCase("DATETIME")){
				String dVal2=rsm.getString(rs2i.getString("FieldName"));
				if(isBlank(dVal2)){
					dVal2="-1";
				}
				renderDateTime(r, user, rs2i.getString("FieldName"),
						formatDateMinutesAt(user.timeZoneOffset, dVal2),
						rs2i.getString("FieldLabel"),false);
				
			}else if(dataType2.equalsIgnoreCase("BOOL")){
				
				// BOOL renders radios 1 (Yes) and 0 (No), checked by comparing the record's
				// integer value.
				writeFormGroupField(r,user, translateLabel(user, rs2i.getString("FieldLabel")), 
						
						"<input  name=\""+rs2i.getString("FieldName")+"\" rbig=\"1\" type=\"radio\"  value=\"1\" "+((rsm.getInt(rs2i.getString("FieldName"))==1)?"checked":"")+"/>"+
			            "Yes "+
						"&nbsp&nbsp&nbsp&nbsp <input  name=\""+rs2i.getString("FieldName")+"\" rbig=\"1\" type=\"radio\"  value=\"0\" "+((rsm.getInt(rs2i.getString("FieldName"))==0)?"checked":"")+"/>"+
				       "No "
						);
				
				
			}else if(dataType2.equalsIgnoreCase("THREESTATES")){
				
				// THREESTATES uses -1 NOT-YET, 0 IN-PROGRESS and 1 COMPLETED, the same codes the
				// search and print modes read.
				writeFormGroupField(r,user, translateLabel(user, rs2i.getString("FieldLabel")),  
						
					"<input  name=\""+rs2i.getString("FieldName")+"\" rbig=\"1\" type=\"radio\" value=\"-1\" "
					+ ""+((rsm.getInt(rs2i.getString("FieldName"))==-1)?"checked":"")+"/>"
		            +"NOT-YET"
					+ ""+" &nbsp&nbsp&nbsp&nbsp <input  name=\""+rs2i.getString("FieldName")+"\" rbig=\"1\" type=\"radio\"  value=\"0\" "+
					 ((rsm.getInt(rs2i.getString("FieldName"))==0)?"checked":"")+"/>"+
					"IN-PROGRESS"
					+ ""+" &nbsp&nbsp&nbsp&nbsp <input  name=\""+rs2i.getString("FieldName")+"\" rbig=\"1\" type=\"radio\"  value=\"1\" "+
					
					
					((rsm.getInt(rs2i.getString("FieldName"))==1)?"checked":"")+"/>"+
					"COMPLETED "
				
			);
			}else if(dataType2.equalsIgnoreCase("LIST")){
				String  listValuesV	= rs2i.getString("ListValues") ;			
				// ListValues is a comma-separated list; each item is trimmed and used both as
				// value and label, and the record's value selects a match ignoring case.
				String[] list2i=listValuesV.split(",");
				
				writeFormGroupStart(r, user, translateLabel(user, rs2i.getString("FieldLabel")));
				appendString(r,"<select class=\"select2\"  name=\""+rs2i.getString("FieldName") +"\" >" );
				
				for(String ii:list2i){
					String listItem=ii.trim();
					appendString(r,"<option value='"+listItem+"' "+((rsm.getString(rs2i.getString("FieldName"))).equalsIgnoreCase(listItem)?"selected":"")+">"+listItem+"</option>");
				}
				appendString(r,"</select>");
				
				writeFormGroupEnd(r, user);
				
			}else if(dataType2.equalsIgnoreCase("TEXT")){
				String tV  = asNonNull(rsm.getString(rs2i.getString("FieldName")));
				
				renderTextArea(r, user, rs2i.getString("FieldName"), tV,
						translateLabel(user, rs2i.getString("FieldLabel")), null,false,
						
						"rows" ,"2"
				
						);
				
			}else if(dataType2.equalsIgnoreCase("INT")){
				
				String tV  = asNonNull(rsm.getString(rs2i.getString("FieldName")));
				
				renderIntegerInput(r, user, rs2i.getString("FieldName"), tV,
						
						rs2i.getString("FieldLabel"));
				
			}else if(dataType2.equalsIgnoreCase("REAL") || dataType2.equalsIgnoreCase("DECIMAL") ){
				
				String tV  = asNonNull(rsm.getString(rs2i.getString("FieldName")));
				
				renderDecimalInput(r, user, rs2i.getString("FieldName"), tV,
						rs2i.getString("FieldLabel"));
				
			}else{
				
				String tV  = asNonNull(rsm.getString(rs2i.getString("FieldName")));
				
				renderTextInput(r, user, rs2i.getString("FieldName"), tV,
						rs2i.getString("FieldLabel"));
			}
				
			}//wend2i
			
			break;
		}
		case 1:
		case 11: { //new record form
			String fieldsQuery="SELECT * FROM `"+table+"_cust_fields` ";
			if(multiple==11){
				fieldsQuery+=" where `ShowQuickForm`=1 ";
			}
			 
			fieldsQuery	+= 
			 " order by `DisplayOrder` asc" ;
			
			int iR2=0;
			QueryResult rs2i =mDB1.executeQuery(fieldsQuery);
			while(rs2i.next()){
				
				iR2++;
				
				String dataType2 = rs2i.getString("DataType");
				 
				if(dataType2.equalsIgnoreCase("DATE")){
					// New-record forms start empty: dates at "-1", BOOL at No, THREESTATES at
					// NOT-YET and lists on their first item.
					renderDateSelectRequired(r, user, rs2i.getString("FieldName"), "-1", "", rs2i.getString("FieldLabel"));
				
				}else if(dataType2.equalsIgnoreCase("DATETIME")){
					renderDateTime(r, user, rs2i.getString("FieldName"), "-1",
							rs2i.getString("FieldLabel"),false);
				}else if(dataType2.equalsIgnoreCase("BOOL")){
				   
					writeFormGroupField(r,user, translateLabel(user, rs2i.getString("FieldLabel")), 
							
							"<input  name=\""+rs2i.getString("FieldName")+
					"\" rbig=\"1\" type=\"radio\" value=\"1\"/>"
						             +"Yes &nbsp&nbsp&nbsp&nbsp"
						             +" <input  name=\""+rs2i.getString("FieldName")
							   +"\" rbig=\"1\" type=\"radio\" checked value=\"0\"/>"+
						             "No"
					);
					
				}else if(dataType2.equalsIgnoreCase("THREESTATES")){
					writeFormGroupField(r,user, translateLabel(user, rs2i.getString("FieldLabel")),  
							
							"<input  name=\""+rs2i.getString("FieldName")+
					"\" rbig=\"1\" type=\"radio\" checked value=\"-1\"/>"
				             +"NOT-YET"
				             +" &nbsp&nbsp&nbsp&nbsp <input  name=\""+rs2i.getString("FieldName")+
				             "\" rbig=\"1\" type=\"radio\"  value=\"0\"/>" +
				             "IN-PROGRESS"
				            +" &nbsp&nbsp&nbsp&nbsp <input  name=\""+rs2i.getString("FieldName")+
				            "\" rbig=\"1\" type=\"radio\"  value=\"1\"/>"+
				            "COMPLETED");
				}else if(dataType2.equalsIgnoreCase("LIST")){
					 
					String  listValuesV	= rs2i.getString("ListValues") ;			
					String[] list2i=listValuesV.split(",");
					
					writeFormGroupStart(r, user, translateLabel(user, rs2i.getString("FieldLabel")));
					appendString(r,"<select   name=\""+rs2i.getString("FieldName") +"\" >" );
					
					for(String ii:list2i){
						String listItem=ii.trim();
						appendString(r,"<option value='"+listItem+"'>"+listItem+"</option>");
					}
					appendString(r,"</select>");
					writeFormGroupEnd(r, user);
					
				}else if(dataType2.equalsIgnoreCase("TEXT")){
					
					renderTextArea(r, user, rs2i.getString("FieldName"), "",
							translateLabel(user, rs2i.getString("FieldLabel")), null,false,
							
							"rows" ,"2"
					
							);
					
				}else if(dataType2.equalsIgnoreCase("INT")){
					
					renderIntegerInput(r, user, rs2i.getString("FieldName"), "",
							rs2i.getString("FieldLabel"));
					
				}else if(dataType2.equalsIgnoreCase("REAL") || dataType2.equalsIgnoreCase("DECIMAL")){
					
					renderDecimalInput(r, user, rs2i.getString("FieldName"), "",rs2i.getString("FieldLabel"));
					
				}else{
					renderTextInput(r, user, rs2i.getString("FieldName"), "",rs2i.getString("FieldLabel"));
				}
				
			}//wend2i
			break;
		}
		case 2: { //search form
			
			String fieldsQuery="SELECT * FROM `"+table+"_cust_fields` "
					+
					" where `ShowSearch`=1 order by `DisplayOrder` asc" ;
			
			int iR2=0;
			QueryResult rs2i =mDB1.executeQuery(fieldsQuery);
			while(rs2i.next()){
				
			String dataType2 = rs2i.getString("DataType");
			
			iR2++;
			
			if(dataType2.equalsIgnoreCase("DATE")){
				// Date fields become ranges named FieldName_startDate and FieldName_stopDate, the
				// names buildCustomFieldFilters case 4 reads back.
				renderDateRange(r, user, rs2i.getString("FieldLabel"),
						rs2i.getString("FieldName")+"_startDate","-1",
						rs2i.getString("FieldName")+"_stopDate","-1","");
				
			}else if(dataType2.equalsIgnoreCase("DATETIME")){
				renderDateRange(r, user, rs2i.getString("FieldLabel"),
						rs2i.getString("FieldName")+"_startDate","-1",
						rs2i.getString("FieldName")+"_stopDate","-1",false);
				 
			}else if(dataType2.equalsIgnoreCase("BOOL")){
				
				// The empty "Any" option adds no filter, because case 4 skips blank parameters.
				writeFormGroupField(r, user, translateLabel(user, rs2i.getString("FieldLabel")), 
						
						"<select class=\"form-control\"  name=\""+rs2i.getString("FieldName")+"\">"
					+ "<option value=\"\">Any</option>"
		             +"<option value=\"1\" >Yes</option>"
				             +"<option value=\"0\">No</option>"
							+ "</select>"
							);
				
				
			}else if(dataType2.equalsIgnoreCase("THREESTATES")){
				
				writeFormGroupField(r,user,translateLabel(user, rs2i.getString("FieldLabel")), 
						
						"<select class=\"form-control\"  name=\""+rs2i.getString("FieldName")+"\" >"
						+"<option value=''>Any</option>"
			             +"<option value='-1'>NOT-YET</option>" 
							 +"<option value='0'>IN-PROGRESS</option>"
			           +"<option value='1'>COMPLETED</option>"
			           + "</select>"
				);
				
			}else if(dataType2.equalsIgnoreCase("LIST")){
				String  listValuesV	= rs2i.getString("ListValues") ;			
				String[] list2i=listValuesV.split(",");
				
				
				writeFormGroupStart(r, user, translateLabel(user, rs2i.getString("FieldLabel")));
				appendString(r,"<select class=\"select2 form-control\"  name=\""+rs2i.getString("FieldName") +"\" >" +
						"<option value=''>Any</option>"
						);
				
				for(String ii:list2i){
					String listItem=ii.trim();
					appendString(r,"<option value='"+listItem+"'>"+listItem+"</option>");
				}
				appendString(r,"</select>");
				
				
				writeFormGroupEnd(r, user);
			}else{
				
				// Other types keep the text the user searched for, taken from the request.
				renderTextInput(r, user, rs2i.getString("FieldName"),
						isNotNullString(getParamString(request1,rs2i.getString("FieldName"))) ? getSanitizedParam(request1,rs2i.getString("FieldName")):"", rs2i.getString("FieldLabel"));
			} 
				
			}//loop 2
			
			break;
		}
		case 3: { //print_out form
			
			String fieldsQuery="SELECT * FROM `"+table+"_cust_fields` "
					 
					 + "order by `DisplayOrder` asc" ;
			
			int iR2=0;
			QueryResult rs2i =mDB1.executeQuery(fieldsQuery);
			while(rs2i.next()){
				
			String dataType2 = rs2i.getString("DataType");
			
			// iR2 alternates between 0 and 1 on each row.
			if(iR2==1){
				iR2=0;
			}else{
				iR2=1;
			}
			 
				appendString(r,"<tr><td>"+rs2i.getString("FieldLabel")+": </td>"
						
						+ "<td>"
						);
				
				String sV = asNonNull(rsm.getString(rs2i.getString("FieldName")));
				if(dataType2.equalsIgnoreCase("DATETIME")){
					// DATETIME values are formatted for the user's time zone; BOOL and THREESTATES
					// print icons instead of their numbers.
					appendString(r, formatDateAmPm(user.timeZoneOffset,sV));
				}else if(dataType2.equalsIgnoreCase("BOOL")){
					
					if(rsm.getInt(rs2i.getString("FieldName"))==1){
					 
					appendString(r,"<i class=\"taskicon fa fa-check \" />");
					}else{
						 appendString(r,"<i class=\"taskicon fa fa-times-circle \" />");
					}
					
				}else if(dataType2.equalsIgnoreCase("THREESTATES")){
					
					if(rsm.getInt(rs2i.getString("FieldName"))==1){
						
					 appendString(r,"<i class=\"taskicon green fa fa-check \" title=\"Completed\"/>");
					}else if(rsm.getInt(rs2i.getString("FieldName"))==-1){
						 appendString(r,"<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Not Yet\"/>");
					}else{
						 appendString(r,"<i class=\"taskicon fa fa-gears \" title=\"In Progress\"/>");
					}
					
				}else{
					
					appendString(r, sV);
					 
				}
				
				
				appendString(r,"</td></tr>");
				
			}//wend2
			
			break;
		}
		}
		
		
	}
	
	public String buildCustomFieldFilters(int type,QueryResult rsm, HttpServletRequest request1,StringBuilder r, UserContext user, MySqlDatabase mDB1){
		return buildCustomFieldFilters("customers",type, rsm, request1, r, user, mDB1);
	}
	
	/**
	 * Returns SQL built from request values for table_cust_fields: -2 gives a SET list over every
	 * field, 4 gives " and ..." conditions for searchable fields; any other type returns "".
	 */
	public String buildCustomFieldFilters(String table,int type,QueryResult rsm, HttpServletRequest request1,StringBuilder r, UserContext user, MySqlDatabase mDB1){
		
		String customQuery="";
		switch(type){
		
		case -2: { // update set clause

			String fieldsQuery="SELECT * FROM `"+table+"_cust_fields`";
			
			String fileLds="";
			QueryResult rs2i =mDB1.executeQuery(fieldsQuery);
			while(rs2i.next()){
				
			String dataType2 = rs2i.getString("DataType");
			String sV;
			
			if(dataType2.equalsIgnoreCase("DATETIME")){
				 sV=getZonedDateTimeParam(request1,user,rs2i.getString("FieldName"));
			}else{
				sV=getHtmlEscapedParam(request1,rs2i.getString("FieldName"));
			}
			
			// Blank values become NULL, so clearing a field stores NULL; fields Color "red" and
			// Due blank give "`Color`='red',`Due`=NULL".
			if(isNotBlank(sV)){
				fileLds+="`"+rs2i.getString("FieldName")+"`='"+sV+"',";
			}else{
				fileLds+="`"+rs2i.getString("FieldName")+"`=NULL,";
			}
			
		}//wend2i
		// Removing the trailing comma lets the result be appended directly after "set".
		customQuery=removeTrailingChar(fileLds,',');
		break;
		}
		case 4: {// search filter
			String custFields="";
			String fieldsQuery="SELECT * FROM `"+table+"_cust_fields` "
					+
					" where `ShowSearch`=1 order by `DisplayOrder` asc" ;
			
			int iR2=0;
			QueryResult rs2i =mDB1.executeQuery(fieldsQuery);
			while(rs2i.next()){
				
			String dataType2 = rs2i.getString("DataType");
			
			iR2++;
			
			
			if(dataType2.equalsIgnoreCase("DATE")){
				
				String s1=rs2i.getString("FieldName")+"_startDate";
				String e1=rs2i.getString("FieldName")+"_stopDate";
				 
				if(isNotBlank(getParamString(request1,s1))){
					// Ranges are inclusive: a start gives " and `F` >= 'start'" and a stop " and
					// `F` <= 'stop'"; either bound may be missing.
					custFields+=" and  `"+rs2i.getString("FieldName")+"` >= '"+getSanitizedParam(request1,s1)+"'";
				}
				if(isNotBlank(getParamString(request1,e1))){
					custFields+=	" and  `"+rs2i.getString("FieldName")+"` <= '"+getSanitizedParam(request1,e1)+"'";
				}
			}else if(dataType2.equalsIgnoreCase("DATETIME")){
				
				String s1=rs2i.getString("FieldName")+"_startDate";
				String e1=rs2i.getString("FieldName")+"_stopDate";
				if(isNotBlank(getParamString(request1,s1))){
				// DATETIME bounds are converted through the user's time zone before comparing.
				custFields+=" and  `"+rs2i.getString("FieldName")+"` >= '"+getZonedDateTimeParam(request1,user,s1)+"'";
				}
				if(isNotBlank(getParamString(request1,e1))){
				custFields+=" and  `"+rs2i.getString("FieldName")+"` <= '"+getZonedDateTimeParam(request1,user,e1)+"'";
				}
				
			}else if(dataType2.equalsIgnoreCase("THREESTATES") || dataType2.equalsIgnoreCase("BOOL")){
					 
				if(isNotBlank(getParamString(request1,rs2i.getString("FieldName")))){
				// BOOL and THREESTATES need an exact match on the coded value; other types match
				// anywhere in the text with LIKE '%value%'.
				custFields+=" and   `"+rs2i.getString("FieldName")+"` = '"+getSanitizedParam(request1,rs2i.getString("FieldName"))+"' ";
				}
			}else{
				if(isNotBlank(getParamString(request1,rs2i.getString("FieldName")))){
				custFields+=" and   `"+rs2i.getString("FieldName")+"` LIKE '%"+getSanitizedParam(request1,rs2i.getString("FieldName"))+"%' ";
				}
			}
			
		}//wend2
		customQuery=custFields;
		break;
		}
		}//case
		
		return customQuery;
	}
	
	
public boolean hasCustomFields(int type,QueryResult rsm, HttpServletRequest request1,StringBuilder r, UserContext user, MySqlDatabase mDB1){
		
		return hasCustomFields("customers",type, rsm, request1, r, user, mDB1);
	}
	
	/**
	 * Reports whether any field is shown in a place: 55 for views, 22 for search, 33 for
	 * print-outs; any other type returns false.
	 */
	public boolean hasCustomFields(String table,int type,QueryResult rsm, HttpServletRequest request1,StringBuilder r, UserContext user, MySqlDatabase mDB1){
		
		boolean has=false;
		
		switch(type){
		case 55: 
			String qs2i="SELECT count(*) as `Rows` FROM `"+table+"_cust_fields` "
					+
					" where `ShowView`=1";
			
			boolean has2i=false;
			QueryResult rs2i =mDB1.executeQuery(qs2i);
			rs2i.next();
				if(rs2i.getInt("Rows")>0){
					has2i=true;
				}
			has=has2i;
			break;
		case 22: 
			 qs2i="SELECT count(*) as `Rows` FROM `"+table+"_cust_fields` "
					+
					" where `ShowSearch`=1";
			
			 has2i=false;
			 rs2i =mDB1.executeQuery(qs2i);
			rs2i.next();
				if(rs2i.getInt("Rows")>0){
					has2i=true;
				}
			has=has2i;
			break;
			
		case 33: 
			 qs2i="SELECT count(*) as `Rows` FROM `"+table+"_cust_fields` "
					+
					" where `ShowOnPrintOut`=1";
			
			 has2i=false;
			 rs2i =mDB1.executeQuery(qs2i);
			rs2i.next();
				if(rs2i.getInt("Rows")>0){
					has2i=true;
				}
			has=has2i;
			break;
			
		}//case
		
		return has;
	}
	
	
	public String[][] getCustomFieldColumns(int type,QueryResult rsm, HttpServletRequest request1,StringBuilder r, UserContext user, MySqlDatabase mDB1){
		
		return getCustomFieldColumns("customers", type, rsm, request1, r, user, mDB1);
	}
	
	
	/**
	 * Writes column headings for the chosen fields and returns {fieldNames, typeCodes} with both
	 * arrays in heading order, or null for an unknown type.
	 */
	public String[][] getCustomFieldColumns(String table,int type,QueryResult rsm, HttpServletRequest request1,StringBuilder r, UserContext user, MySqlDatabase mDB1){
		
		String[][] custHeadingAccess=null;
		switch(type){
		
		case 31: 
		case 32: {
			String fieldsQuery="SELECT `FieldLabel`,`FieldName`,`DataType`,`Length` FROM `"+table+"_cust_fields` "
					+
					" where `ShowOnPrintOut`=1 order by `DisplayOrder` asc" ;
			
			int iRH2i=-1;
			QueryResult rs2i =mDB1.executeQuery(fieldsQuery);
				
			// The arrays are sized from getRowCount before iterating, so each row fills the next
			// slot starting at index 0.
			int count=rs2i.getRowCount();
			String[] hd=new String[count];
			String[] ty=new String[count];
			
			while(rs2i.next()){
				
			String dataType = rs2i.getString("DataType");
			
			
			iRH2i++;
			
			// 31 writes AFH elements for XML and 32 writes table headings; for both the type array
			// holds the raw DataType.
			if(type==31){
				appendString( r,"<AFH>"+rs2i.getString("FieldLabel")+"</AFH>");
			}else{
				 
				appendString( r,
						"<th class='remove_c_ifempty' st=\"0\" >"+ 
						translateLabel(user, rs2i.getString("FieldLabel"))+"</th>");
				
			}
			
			hd[iRH2i] = rs2i.getString("FieldName");	 
			ty[iRH2i] = dataType;
			}//wehiel
			
			custHeadingAccess=new String[][]{hd,ty};
			break;
		}
		case 50: 
		case 51: 
		case 52: {

				String fieldsQuery="SELECT `FieldLabel`,`FieldName`,`DataType`,`Length` FROM `"+table+"_cust_fields` "
						+
						" where `ShowView`=1 order by `DisplayOrder` asc" ;
				
				int iRH2i=-1;
				QueryResult rs2i =mDB1.executeQuery(fieldsQuery);
				
				int count=rs2i.getRowCount();
				String[] hd=new String[count];
				String[] ty=new String[count];
				

				while(rs2i.next()){
					
				String dataType = rs2i.getString("DataType");
				
				
				iRH2i++;
				 
				String type2="0"; 
				ty[iRH2i] = "0";
				
				// View modes map DataType to a code: 4 datetime, 3 date, 1 numeric, 2 boolean, 5
				// three-state, 0 other; the st attribute uses 0 for boolean and three-state
				// columns.
				switch (dataType) {
				case "DATETIME":
					type2="4";
					ty[iRH2i] = "4";
					break;
				case "DATE":
					type2="3";
					ty[iRH2i] = "3";
					break;
				case "INT":
					type2="1";
					ty[iRH2i] = "1";
					break;
				case "INTEGER":
					type2="1";
					ty[iRH2i] = "1";
					break;
				case "INTEGER UNSIGNED":
					type2="1";
					ty[iRH2i] = "1";
					break;
				case "REAL":
					type2="1";
					ty[iRH2i] = "1";
					break;
				case "DECIMAL":
					type2="1";
					ty[iRH2i] = "1";
					break;
				case "TINYINT":
					type2="0";
					ty[iRH2i] = "2";
					break;
				case "BOOL":
					type2="0";
					ty[iRH2i] = "2";
					break;
				case "THREESTATES":
					type2="0";
					ty[iRH2i] = "5";
					break;
				default:
					break;
				}
				
				// Type 50 writes no headings and only returns the arrays.
				if(type==50){
					appendString( r,"");
				}else if(type==51){
					appendString( r,"<AFH st=\""+type2+"\">"+rs2i.getString("FieldLabel")+"</AFH>");
				}else{
					
					appendString( r,
							"<th class='remove_c_ifempty' st=\""+type2+"\" >"+ 
							translateLabel(user, rs2i.getString("FieldLabel"))+"</th>");
					
				}
				

				hd[iRH2i] = (rs2i.getString("FieldName") );	 
			}//wehiel
				
				custHeadingAccess=new String[][]{hd,ty};
			break;
		}
		}//case
		
		return custHeadingAccess;
	}
	
	
	public String buildLocationFilter(HttpServletRequest request1,UserContext user,MySqlDatabase mDB1){
		return 	buildLocationFilter(request1,user,mDB1,"");
	}
	

	/**
	 * accessT defaults to "35"; "-1" skips the access check, so the LocationID parameter may be
	 * used whenever present.
	 */
	public String buildLocationFilter(HttpServletRequest request1,UserContext user,MySqlDatabase mDB1,String accessT){
		String baseLocationFilter="";
		
		if(isBlank(accessT)){
			accessT="35";
		}
		
		if (accessT.equals("-1")
				|| user.hasAnyAccess(accessT)) {
			
			// Users with the access choose the location through the parameter, with "" when
			// absent; everyone else is limited to their own location.
			if (isNotNullString(getParamString(request1,"LocationID"))) {
				baseLocationFilter = getSanitizedParam(request1,"LocationID");
			}
			
		} else {
			
			baseLocationFilter = user.getLocationId()+"";
		}
		
		
		
		return baseLocationFilter;
	}
	

	public String getStartDateFilter(HttpServletRequest request , UserContext user ){ 
		
		return getDateFilter(request, user, "startDate");
	}
	
	
	public String getStopDateFilter(HttpServletRequest request , UserContext user ){ 
		
		return getDateFilter(request, user, "stopDate");
	}
	
	/**
	 * A non-blank request date is converted through the user's zone; otherwise today's date in the
	 * user's zone is used, so a date filter is always returned.
	 */
	public String getDateFilter(HttpServletRequest request , UserContext user, String dateName ){
		String basicDateFilter = "";

		if (isNotBlank(getParamString(request,dateName))) {
			
			basicDateFilter = getZonedDateParam(request,user,dateName);
		} else {
			if(isNotBlank(basicDateFilter)){
				
			}else {
				basicDateFilter = currentDateInZone(user.timeZoneOffset);
			}
			
		}
		
		return basicDateFilter;
	}
	
	
	public int writeStockIntake(MySqlDatabase mDB,UserContext user,
			
			String batchNo,String date,String note) {
		
		// A BatchRefNo that already exists is rejected through throwException before anything is
		// inserted.
		QueryResult rs = mDB.executeQuery("select `ID_` from `rawmaterialsused_b` where `BatchRefNo`='" + batchNo + "'" );
		
		if (rs.next()) {
			throwException("Record already exist with given Batch/Ref/Inv No: "+batchNo);
		}
		
		
		// seq_next_val supplies the id, the same date fills DateTime and DateTime_, and an empty
		// note is stored as NULL.
		String sql = "INSERT INTO `rawmaterialsused_b` (`ID_` ,`BatchRefNo`,`DateTime` ,`DateTime_` ,`ANotes` ,`UserID` )VALUES ("
				+ "seq_next_val('rawmaterialsused_b') ,"
				+ "'" + batchNo + "'," 
				+ "'" + date + "' , "
				+ "'" + date + "' , "
				+ (note.isEmpty() ? "NULL," : "'"+note+"', ")
				+ "" + user.getUserId()
				+ " "
				+ ")";
		mDB.execute(sql);
		return mDB.getLastSequenceInsertId();
	}
	
	
	/**
	 * Takes qty from one raw-material stock row, adds its cost in global currency to nc, and
	 * records the usage against batchID, returning the new usage id.
	 */
	public int consumeRawMaterial(MySqlDatabase mDB,UserContext user,Accumulator nc,
			int batchID,String stockID,String RID,double qty,String note) {
		
		
		try { 
		
			Map selectCriteria = new HashMap();
			if (isNotBlank(RID)) {
				selectCriteria.put("RID", RID);
			}
			if (isNotBlank(stockID)) {
				selectCriteria.put("StockID", stockID);
			}
			selectCriteria.put("LocationID", "" + user.getLocationId());
			String q = "SELECT " + SqlQueries.buildRawMaterialStockQuery(selectCriteria);
			// Sorting by UnitsInStock descending picks the matching row with the most units.
			QueryResult r1 = mDB
					.executeQuery(q
							+ " order by `UnitsInStock` desc");
			if (r1.next()) {
				
				String sID = r1.getString("ID");
				// A row with 8 units asked for 10 gives -2, which is below 0 and stops the
				// operation with a message naming the stock, warehouse and quantities.
				if(r1.getDouble("UnitsInStock")-qty<0){
					throw new Exception(
							translateLabel(user,
									"The Specified Raw Material Stock") + " ID: "
									+ r1.getInt("ID") + " RawMaterial: "
									+ r1.getString("RawMaterial")+ " in " +user.getWareHouseLabel()+": "+r1.getString("WareHouse")
									+" "+
									translateLabel(user, "does not have up to the specified")+" "+translateLabel(user,"Quantity")
									+":"+qty+". "+translateLabel(user, "It has")+": "	+r1.getString("UnitsInStock")+" "+translateLabel(user, "Units"));
				}
				
				mDB
						.executeUpdate("UPDATE `stocks_rawm` SET `UnitsInStock` = `UnitsInStock`-"
								+ qty
								+ " "
								+ " WHERE `ID` ="
								+ sID
								+ " ");
				 
				// Cost is converted to global currency: 10 units at 2.5 with rate 1.2 adds 30 to
				// nc.
				nc.add(qty * r1.getDouble("UnitCostPrice") * r1.getDouble("ToGCRate"));
				
				String sql = "INSERT INTO `rawmaterialsused` set `ID`=seq_next_val('rawmaterialsused')"
						+ ",`BatchID`='" + batchID + "'"
						+ ",`StockID`= '" + sID + "'"
						+ ",`Note` ='" + note + "'"
						+ ",`Qty`='" + qty +"' "
						+ ",`Currency`='" + r1.getInt("Currency") +"'"
						+ ",`ToGCRate`=" + r1.getDouble("ToGCRate") + ""
						+ ",`UnitCostPrice`='" + r1.getDouble("UnitCostPrice") + "'"
						+ " "
						;
				
				mDB.executeUpdate(sql);
				
				return mDB.getLastSequenceInsertId();

			} else {
				throw new Exception(
						translateLabel(user,
								"The Specified "+user.getMaterialLabel()+" Stock Record Not Found"));
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * SneakyThrows lets IOException from getWriter leave this method without a throws clause.
	 */
	@lombok.SneakyThrows
	protected void renderPageContent(final HttpServletRequest request,
			final HttpServletResponse response, MySqlDatabase mDB,
			final UserContext user, String body, StringBuilder more) {

		

		// The menu JSON is stored as a user setting before the page is written, so page scripts
		// built from the user's settings can read it.
		user.setSetting("usermenudata", buildMenuData(mDB, user));

		if (user.usingAppClient) {
			appTitle = (user.getCompanyName());
		} else {
			appTitle = (user.getCompanyName());
		}

		StringBuilder sb = new StringBuilder();
		writeDoctype(sb, user);
		writeTitle(sb, user, appTitle);
		writeMetaTags(sb,user);
		
		writeFontStyles(sb,user);		
		writeBootstrapCss(sb,user);
		writeSelect2Css(sb,user);
		
		writeBootstrapScripts(sb,user);
		// The script name becomes a key under pU.ps, which checkLicense made a valid JavaScript
		// name.
		String curscriptName = getScriptName(request);
		
		appendString(sb,("\n"
				+ "<script type=\"text/javascript\" language=\"JavaScript\">"));
		appendString(sb,("pU.ajaxtimeout=2*60*1000;"));
		appendString(sb,("pU.ajaxtimeoutfileupload=5*60*1000;"));
		appendString(sb,("pU.ajaxgettimeout=1*45*1000;"));
		appendString(sb,("pU.bid='" + user.timestamp + "';"));
		appendString(sb,("pU.userlang='" + user.translationLang + "';"));
		
		
		// pid
		String newID = user.getClientId() + "."
				+ user.getLocationId() + "."
				+ user.getUserId() + "-"
				+ revision 
				+ "_" + version;
		
		String os = "";
		String bname = "";
		float bversion = 0f; 
		// deviceName must look like "name:version-x-os"; "Chrome:120.0-x-Windows" gives bname
		// Chrome, bversion 120.0 and os Windows, and a value without those parts throws an index
		// error.
		String[] spl = user.deviceName.split(":");
		bname = spl[0];
		bversion = parseFloatSafe(spl[1].split("-")[0]);

		os = spl[1].split("-")[2];
		appendString(sb,("pU.os='" + os + "';"));
		appendString(sb,("pU.bname='" + bname + "';"));
		appendString(sb,("pU.bversion=" + bversion + ";"));
		
		
		appendString(sb,("pU.usingAppClient="+(user.usingAppClient)+";"));
		appendString(sb,("pU.AppClientMobile="+(user.expired)+";"));
		appendString(sb,("pU.AppClientDesktop="+(user.allowRemember)+";"));
		
		
		appendString(sb,("pU.NotificationAllowed="+((user.getSettingInt("NotificationAllowed") == 1 && user.hasAccessId(145)))+";"));
		// urlcid is the hash of "client.location.user-revision_version", so client 4, location 2,
		// user 9 give the hash of "4.2.9-5_3" when revision is 5 and version 3.
		appendString(sb,("pU.intcheck={cid:"
								+ user.getClientId() + ",uid:"
								+ user.getUserId() + 
								",lid:"+user.getLocationId()+ 
								",urlcid:"
								+ newID.hashCode() + "};\n"));
		appendString(sb,(user.buildUserPreferencesScript()));
		appendString(sb,("UserPreferences['DateSimple']='"
				+ formatDateWithFallback(user.timeZoneOffset, currentDateInZone(user.timeZoneOffset),"")
				+ "';\n"));
		// Static resources in the page get versionQuery from setupRequestDefaults as their suffix.
		appendString(sb,("pU.staticurlsuffixe='" + versionQuery
				+ "';\n"));
		appendString(sb,("pU.debugmode="
				+ booleanString(user.debugLogging)
				+ ";\n"));

		appendString(sb,("var dateformartpassable2=false;\n"));
		appendString(sb,("var  UserPreferenceXML =null;\n"));
		
		
		appendString(sb,("pU.ps = {};\n"));
		appendString(sb,("pU.ps." + curscriptName + "= {};\n"));
		
		// With "_forofflinecache" set to 1 the page marks itself as loaded from the offline cache
		// and reports offline status before pU.init runs.
		boolean forOfflineCache = getIntParam(request,"_forofflinecache") == 1;
		appendString(sb,("    $(function(){\n"+
				(forOfflineCache ? 
				("pU.loadedfromoffline=true;\n" +
		"pU.updateOnlineStatus(false,false);\n")   :"") +
		"       pU.init();\n"+
						"    });"));
		
		appendString(sb,("</script>"));
		
		writeHeadEnd(sb,user); 
		writeBodyStart(sb,user); 
		writeFormEnd(sb,user); 
		
		
		writeContentWrapper(sb, user, body, more);
		
		writeFooter(sb,user); 
		 writeAudioAlert(sb, user);
		appendString(sb,("<div id='snapdrawercontent'"
				+ " onclick1='trigershowsidemenu(event)'"
				+ " ontouchstart='trigershowsidemenu(event)'"
				+ ">"
				+ "</div>"));

		appendString(sb,("<form target=\"_blank\"    "
				+ "action=\"printpdf.jsp\"" + " method=\"post\""
				+ " class=\"noformitevent hideonprint hidden-accessible\""
				+ " id=\"pdfform\"" + " name=\"pdfform\">"
				+ ""
				+ "<input name=\"html\" class='hidden-accessible'"
				+ " id=\"printpdf_html\"" + " type=\"text\""
				+ " value=\"\">"
				+ "<input name=\"title\" class='hidden-accessible'"
				+ " id=\"printpdf_downloadtitle\"" + " type=\"text\""
				+ " value=\"\">"
				+ "<input name=\"option\" class='hidden-accessible'"
				+ " id=\"printpdf_option\"" + " type=\"text\""
				+ " value=\"1\">"
				+ "<input type=\"submit\"  value=\"Save\" />" + ""
				+ "</form>"));

		

		writeJQuery(sb,user);
		
		writeTableFilter(sb,user);

		// Geolocation scripts are inlined from res/js/geolocate.js only in web mode with tracking
		// on; high accuracy is then turned on.
		if (isWeb && user.getSettingInt("TrackGeoLocation") == 1) {
			appendString(sb,"<script> ");
			appendString(sb,"pU.geolocation_debug=false;\n");
			appendString(sb,"pU.geo_enableHighAccuracy=false;\n");
			if (user.getSettingInt("TrackGeoLocation") == 1) {
				appendString(sb,"pU.geo_enableHighAccuracy=true;\n");
			}
			appendFileContent(sb,"res/js/geolocate.js", true);
			appendString(sb,"</script>");
		}
		 
		appendRenewalNotice(sb, user);
 
		// The calendar scripts are added only for users with access 162, 163 or 164.
		if (user.hasAnyAccess("162,163,164")) {
			writeFullCalendar(sb, user);
		}
		
		writeCryptoJs(sb,user);
		writeSidebar(sb,user); 
		
		appendOfflineCacheScript( sb,  user,forOfflineCache); 
		writeBodyEnd(sb,user);
		
		// Headers are set only after the whole page is built, then the page is written in one call
		// with caching turned off.
		setHtmlHeaders(response);
		setNoCacheHeaders(response);
		printObject(response.getWriter(), sb);

		sb = null;

	}

	protected void renderResponse(final HttpServletRequest request,
			final HttpServletResponse response, MySqlDatabase mDB,
			final UserContext user, String title, StringBuilder contentData,
			int reportMode) {
		// The "_noUI" parameter decides whether a default-mode reply is a bare fragment (1) or a
		// full page.
		renderResponse(request, response, mDB, user, title, contentData,
				reportMode, getIntParam(request,"_noUI"), true);
	}

	protected void renderResponse(final HttpServletRequest request,
			final HttpServletResponse response, MySqlDatabase mDB,
			final UserContext user, String title, StringBuilder contentData,
			int reportMode, boolean canCache) {
		renderResponse(request, response, mDB, user, title, contentData,
				reportMode, getIntParam(request,"_noUI"), canCache);
	}

	protected void renderResponse(final HttpServletRequest request,
			final HttpServletResponse response, MySqlDatabase mDB,
			final UserContext user, String title, StringBuilder contentData,
			int reportMode, int noPageRendering) {
		renderResponse(request, response, mDB, user, title, contentData,
				reportMode, noPageRendering, true);
	}

	/**
	 * Chooses content type, caching and framing from reportMode, then writes contentData;
	 * SneakyThrows lets writer exceptions leave without a throws clause.
	 */
	@lombok.SneakyThrows
	protected void renderResponse(final HttpServletRequest request,
			final HttpServletResponse response, MySqlDatabase mDB,
			final UserContext user, String title, StringBuilder contentData,
			int reportMode, int noPageRendering, boolean canCache) {

		boolean postReq = isPost(request);
		boolean durl = getIntParam(request,"_durl") == 1;

		// When another module runs this one, nothing is written so the caller can use the content
		// itself.
		if(1==getIntParam(request,"_fromanotherModule")){
			return;
		}

		switch (reportMode) {

		// Modes 1 (HTML), 2 (XML), 3 (JSON) and 6 (plain text) may be cached for five minutes only
		// when cacheDynamic is on, the request is not a POST and canCache is true; otherwise
		// caching is turned off.
		case 1:

			setHtmlHeaders(response);
			if (user.cacheDynamic) {
				if (postReq) {
					setNoCacheHeaders(response);
				} else {
					if (canCache) {
						setCacheFiveMinutes(response);
					}
				}
			} else {
				setNoCacheHeaders(response);
			}

			printObject(response.getWriter(), contentData);

			break;

		case 2:

			setXmlHeaders(response);

			if (user.cacheDynamic) {
				if (postReq) {
					setNoCacheHeaders(response);
				} else {
					if (canCache) {
						setCacheFiveMinutes(response);
					}
				}
			} else {
				setNoCacheHeaders(response);
			}

			printObject(response.getWriter(), contentData);

			break;

		case 3: {
			setJsonHeaders(response);

			if (user.cacheDynamic) {
				if (postReq) {
					setNoCacheHeaders(response);
				} else {
					if (canCache) {
						setCacheFiveMinutes(response);
					}
				}
			} else {
				setNoCacheHeaders(response);
			}

			printObject(response.getWriter(), contentData);
			break;
		}
		case 4:

		case 5:

			// Modes 4 and 5 get headers and queued messages only for non-initialized users;
			// initialized users receive the raw content.
			if ((!user.initialized)) {
				setHtmlHeaders(response);
				setNoCacheHeaders(response);
				appendMessages(contentData, user);
			}

			printObject(response.getWriter(), contentData);
			break;

		case 6: {
			setPlainTextHeaders(response);

			if (user.cacheDynamic) {
				if (postReq) {
					setNoCacheHeaders(response);
				} else {
					if (canCache) {
						setCacheFiveMinutes(response);
					}
				}
			} else {
				setNoCacheHeaders(response);
			}

			printObject(response.getWriter(), contentData);
			break;
		}

		// Mode 7 writes nothing; the caller has produced the output itself.
		case 7:

			break;

		default:

			// A "_noUI" fragment may be cached for fifteen minutes, but never for POST requests or
			// when "_durl" is 1; other default-mode replies become full pages through
			// renderPageContent.
			if (1 == noPageRendering) {
				setHtmlHeaders(response);
				if (user.cacheDynamic) {
					if (postReq || durl) {
						setNoCacheHeaders(response);
					} else {
						if (canCache) {
							setCacheFifteenMinutes(response);
						}
					}
				} else {
					setNoCacheHeaders(response);
				}
				
 
				appendMessages(contentData, user);

				printObject(response.getWriter(), contentData);

			} else {
				
				appendMessages(contentData, user);
				
				renderPageContent(request, response, mDB, user,
						title, contentData);
			}

			break;
		}

	}

	
	/**
	 * Checks the session and access to module "0", then renders an empty body in the requested
	 * rpMode; the switch has only a default branch, so every mode takes the same path.
	 */
	public void processRequest(HttpServletRequest request,
			final HttpServletResponse response, MySqlDatabase mDB,
			final UserContext user ) throws Exception {

		validateSession(request, response, user, mDB);
		hasModuleAccess(request, user, mDB, "0", true);
		
		getScriptName(request);
		
		String title ="";
		StringBuilder contentData  = new StringBuilder();

		int mode = getIntParam(request,"rpMode");

		switch (mode) {
		default:
			renderResponse(request, response, mDB, user, translateLabel(user,""),
					contentData, mode);
			return;
		}

	}
	
	/**
	 * Coordinates are stored as integers scaled by 10000, so a lat of 64523 becomes 6.4523;
	 * sessionIndex takes the location row id.
	 */
	public void loadGeoLocation(MySqlDatabase mDB,UserContext user,int locKey) {

		try {
			QueryResult r = mDB
					.executeQuery("select `id`,`lat`,`lon`,"
							+ "concat(`streetno`,', ',"
							+ "`area`,', ',"
							+ "`region`,', ',"
							+ "`country`) as `address`"
							+ " from `erprev_geoloc`.`location`"
							+ " where `id`="
							+ locKey
							+ " limit 1");
			if (r.next()) {
				user.latLon = ((r.getInt("lat") / 10000.0d) + "," + (r
						.getInt("lon") / 10000.0d));
				user.sessionIndex = (r.getInt("id"));
				user.geoAddress = r.getString("address");

			}
			r.close();
		} catch (Exception e) {

		}

	}

	public void loadGeoFromIp(MySqlDatabase mDB,UserContext user,String ip) {
		resolveGeoLocation(mDB, user, ip, null, null, null);
	}

	/**
	 * Resolves location and ISP either from the client's /24 network when no coordinates are
	 * given, or from coordinates sent by the client, storing new locations and ISPs; only
	 * non-blank results change the user's fields, and sessionIndex is always set.
	 */
	public void resolveGeoLocation(MySqlDatabase mDB,UserContext user,String ip,
			String latlon, String address, String isp) {
		try {
			String ipname = "";
			int lid = 0;
			String resolvedAddress = address == null ? "" : address;
			String resolvedLatLon = latlon == null ? "" : latlon;

			String dif = "5"; // +/- 0.0005 degree(s)
			String streetno = "";
			String area = "";
			String region = "";
			String country = "";

			// Address parts are read from the right: four parts give street, area, region and
			// country; three drop the street; two keep region and country.
			if (isNotBlank(address)) {
				String[] splx = address.split(",");

				if (splx.length == 4) {
					streetno = splx[0];
					area = splx[1];
					region = splx[2];
					country = splx[3];

				}

				if (splx.length == 3) {
					area = splx[0];
					region = splx[1];
					country = splx[2];

				}

				if (splx.length == 2) {
					region = splx[0];
					country = splx[1];

				}

			}

			String[] parts = ip.split("\\.");

			String ip24 = parts[0] + "." + parts[1] + "." + parts[2] + "."
					+ "0";

			QueryResult	r = null;
			if (isBlank(latlon)) {
				r = mDB
						.executeQuery("select `lat`,`lon`,"
								+ "`ispno`" + " from "

								+ "`erprev_geoloc`.`ipby24`" + " where "
								+ "`ip24`=INET_ATON('" + ip24 + "')");

				if (r.next()) {

					int isp1 = r.getInt("ispno");
					// Stored coordinates are divided by 10000 to get degrees.
					resolvedLatLon = ((r.getInt("lat") / 10000.0d) + "," + (r
							.getInt("lon") / 10000.0d));

					// check for closest address
					QueryResult r2 = mDB
							.executeQuery("select "
									+ "`id`,"
									+ " concat(`streetno`,', ',"
									+ "`area`,', ',"
									+ "`region`,', ',"
									+ "`country`) as `address`"

									+ " from "
									+ "`erprev_geoloc`.`location`"
									+ " where "
									+ "    (`lat` between "
									+ r.getString("lat") + "-" + dif
									+ " and " + r.getString("lat") + "+"
									+ dif + " )"

									+ " and (`lon` between "
									+ r.getString("lon") + "-" + dif
									+ " and " + r.getString("lon") + "+"
									+ dif + " )"

									+ " limit 1");

					if (r2.next()) {
						lid = r2.getInt("id");
						resolvedAddress = r2.getString("address");
					}

					// get isp
					r = mDB
							.executeQuery("select `description` from "
									+ "`erprev_geoloc`.`isp`"
									+ " where "
									+ "`sn`='" + isp1 + "'");
					if (r.next()) {
						ipname = r.getString("description");
					}

				}
				r.close();

			} else {

				// Client coordinates are scaled to the stored integer form: "6.4523,3.3792"
				// becomes 64523 and 33792.
				parts = latlon.split(",");
				int lat = (int) (Double.parseDouble(parts[0]) * 10000);
				int lon = (int) (Double.parseDouble(parts[1]) * 10000);

				r = mDB
						.executeQuery("select `id`,"
								+ " concat(`streetno`,`area`,`region`,`country`) as `rawadd`,"
								+ "concat(`streetno`,', ',"
								+ "`area`,', ',"
								+ "`region`,', ',"
								+ "`country`) as `address`"
								+ " from `erprev_geoloc`.`location` where "
								+ "     (`lat` between " + lat + "-" + dif
								+ " and " + lat + "+" + dif + " )"
								+ " and (`lon` between " + lon + "-" + dif
								+ " and " + lon + "+" + dif + " )"
								+ " limit 1");

				if (r.next()) {
					lid = r.getInt("id");

					// check matches if they are different in length for saving
					String comp = resolvedAddress.replace(",", "");
					if (comp.length() > r.getString("rawadd")
							.length()) {
						if (isNotBlank(streetno) && isNotBlank(area)
								&& isNotBlank(region) && isNotBlank(country)) {
							// update address
							mDB.executeUpdate("update "
									+ "`erprev_geoloc`.`location`"
									+ " set "

									+ "`country`='" + country
									+ "',`region`='" + region
									+ "',`area`='" + area
									+ "',`streetno`='" + streetno
									+ "'" + " where `id`=" + lid);
						}
					}
					if (r.getString("rawadd").length() > comp
							.length()) {

						resolvedAddress = r.getString("address");
					}

				} else if (isNotBlank(resolvedAddress)) {
					// add the location

					mDB.executeUpdate("insert into "
							+ "`erprev_geoloc`.`location`" + " set "
							+ "`lat`=" + lat + ",`lon`=" + lon + ""
							+ ",`country`='" + country + "'" + ",`region`='"
							+ region + "'" + ",`area`='" + area + "'"
							+ ",`streetno`='" + streetno + "'");
					lid = mDB.getLastInsertId();

				}

				if (isNotBlank(isp)) {
					// The ISP text is "CODE description": the first word is looked up as the code,
					// the rest is the description, and the code "undefined" is ignored.
					parts = isp.split(" ");
					int ipVal = 0;
					String ipnamex = parts[0];
					if (!(ipnamex.equalsIgnoreCase("undefined"))) {
						ipname = isp.substring(ipnamex.length());
						r = mDB.executeQuery("select `sn`,`description` from "
										+ "`erprev_geoloc`.`isp`"
										+ " where " + "`code`='" + ipnamex
										+ "'");

						if (r.next()) {
							ipVal = r.getInt("sn");
							ipname = r.getString("description");

						} else {
							// add new isp
							mDB.executeUpdate("insert into "
									+ "`erprev_geoloc`.`isp`" + " set "
									+ "`code`='" + ipnamex + "'"
									+ ",`description`='" + ipname + "'");
							ipVal = mDB.getLastInsertId();

						}
						r = mDB.executeQuery("select `lat`,`lon`,"
								+ "`ispno`" + " from "
								+ "`erprev_geoloc`.`ipby24`" + " where "
								+ "`ip24`=INET_ATON('" + ip24 + "')");

						if (r.next()) {
							// The /24 mapping is updated only when its ISP differs; a missing
							// mapping is inserted with these coordinates.
							if (r.getInt("ispno") != ipVal) {

								mDB.executeUpdate("update "
										+ "`erprev_geoloc`.`ipby24`"
										+ " set " + "`lat`=" + lat
										+ ",`lon`=" + lon
										+ ",`ispno`='" + ipVal
										+ "' where `ip24`=INET_ATON('"
										+ ip24 + "')");

							}
						} else {

							// add the location
							mDB
									.executeUpdate("insert into "
											+ "`erprev_geoloc`.`ipby24`"
											+ " set "
											+ "`ipdata`='"
											+ ip24
											+ "'"
											+ ",`lat`="
											+ lat
											+ ",`lon`="
											+ lon
											+ ",`ispno`="
											+ ipVal
											+ " , `ip24`=INET_ATON('"
											+ ip24 + "')");

						}

					}

				} else {

					// Without ISP text, the ISP name comes from the existing /24 mapping when
					// there is one.
					r = mDB.executeQuery("select `ispno`" + " from "
							+ "`erprev_geoloc`.`ipby24`" + " where "
							+ "`ip24`=INET_ATON('" + ip24 + "')");

					if (r.next()) {

						QueryResult r3 = mDB
								.executeQuery("select `description`"
										+ " from "
										+ "`erprev_geoloc`.`isp`"
										+ " where `sn`='"
										+ r.getInt("ispno") + "'");

						if (r3.next()) {
							ipname = r3.getString("description");

						}

					}

				}

			}

			if (isNotBlank(ipname)) {

				user.isp = (ipname);
			}

			if (isNotBlank(resolvedLatLon)) {

				user.latLon = (resolvedLatLon);
			}
			if (isNotBlank(resolvedAddress)) {

				user.geoAddress = (resolvedAddress);
			}

			// sessionIndex is 0 when no location row was matched or created, which logging treats
			// as no location.
			user.sessionIndex = (lid);

		} catch (Exception e) {

			logExceptionIfDebug(e, user);

		}
	}

	/**
	 * Free accounts (isLoaded) may hold at most 200 rows in tableName, or 100 through
	 * enforceEntryLimit2; paid accounts are not checked.
	 */
	public void enforceEntryLimit(MySqlDatabase mDB,UserContext user,String tableName,String itemName) {
		enforceEntryLimit(mDB, user, 200, tableName, itemName);
	}
	
	public void enforceEntryLimit2(MySqlDatabase mDB,UserContext user,String tableName,String itemName) {
		enforceEntryLimit(mDB, user, 100, tableName, itemName);
	}
	
	public void enforceEntryLimit(MySqlDatabase mDB,UserContext user,int limitTo,String tableName,String itemName) {
		try {
			if (user.isLoaded()) {
				QueryResult rw = mDB.executeQuery("select count(*) as `data` from "
								+ tableName + "");
				rw.next();

				// The check is "at least", so a table with exactly 200 rows already blocks the
				// next entry, with a link to the license page in the message.
				if (rw.getInt("data") >= limitTo) {
					throw new Exception("" + "A maximum of " + limitTo + " "
							+ itemName
							+ " entries are allowed for your free account"+
							" <br/><a class='btn btn-primary' href='OnlineLicenseDetails'>Migrate To Paid Account</a>");
				}
				rw.close();
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public String getPoweredByFooter(){
		return ("<div class='applicationadvert' style='text-align:center;clear: both;width:100%;display:block;'>"
				+ ("Powered By: Free " + (appName)
						+ " (  <a href='http://" + domain + "'>"
						+ (domain) + "</a> )")
				+ "</div>");
	}
	
	public String getEmailFooter(){
		return ("<div class='applicationadvert' style='text-align:left;font-size:10px;clear: both;width:100%;display:block;'>"
				+ ("sent by  <a href='http://" + domain + "'>"
					+ (domain) + "</a> ")
				+ "</div>");
	}
	/**
	 * Shown only in web mode to user 1 of a paid account, and only when ExpireDays is exactly 1, 7
	 * or 14; ExpireDays comes from loadClientConfig, which runs once per session.
	 */
	public void appendRenewalNotice(StringBuilder sb,UserContext user ) {
		
		if(isWeb && user.getUserId()==1){ 
			if(!user.isLoaded()){
				int renewing=user.serverConfig.getInt("ExpireDays");
				if(renewing==1 || renewing==7  || renewing==14){			
					appendString(sb,	"<div id='renewalnotice'>" +
							"Your ERPRev license is due for renewal in <br/>"
							+ "<span class='btn btn-success'>"+renewing+"</span> "+
							"day(s) "+
							"<a onclick=\"pU.load_atag_(this); $(this).parent().remove(); return false;\""+
							" class=\"btn btn-primary\" "+
							"title='License Details' href='OnlineLicenseDetails'>RENEW NOW</a>"+
							"<a class='closer' title='dismiss' onclick=\"$(this).parent().remove(); return false;\" '><i class='fa fa-close'></i></a>"+
							"</div>");
					
					// The notice starts hidden and slides in through the inline script.
					appendString(sb, (   "<style> #renewalnotice{"
							+ "display:none;"
							+ "position: fixed;\n"
							+ "right: 10px;\n"
							+ "bottom: 0px;\n"
							+ "width: 230px;\n"
							+ "height: 150px;\n"
							+ "background-color: #40591e;\n"
							+ "padding: 10px;\n"
							+ "font-size: 20px;\n"
							+ "text-align: center;\n"
							+ "color: white;}"
							+ "#renewalnotice a {display: block;\n"
							+ "margin-top: 10px;}#renewalnotice a.closer { position: absolute;\n"
							+ "top: -30px;\n"
							+ "right: -5px;\n"
							+ "border: 1px solid;\n"
							+ "border-radius: 10px;\n"
							+ "background-color: #fff;\n"
							+ "padding-left: 5px;\n"
							+ "color: #828384;\n"
							+ "padding-right: 5px;}</style>"
							+ ("<script> $('#renewalnotice').slideDown();</script>")));
					
				}
			}
		}
	}
	
	/**
	 * Emits offline-mode scripts only for users who work partly offline: opens a browser database
	 * named from a version hash, then schedules caching of the pages the user may use.
	 */
	public void appendOfflineCacheScript(StringBuilder sb,UserContext user, boolean fast) {

		if (user.isPartlyWorkOffline()) {
			// The database name is the absolute hash of "client_user_revision_version", so a new
			// version or another user opens a separate database.
			int cacheVersion = absInt(
					(user.getClientId() + "_" + user.getUserId() + "_" + revision
							+ "_" + version)
							.hashCode());

			writeLockscreen(sb, user);

			// The Dexie database is opened after 2 seconds with two schema versions declared;
			// queued offline requests run at 7 seconds and the home page is cached at 5 seconds.
			appendString(sb, (("" + "<script> pU.partlyworkoffline=true;\n"
					+ " var CACHE_NAME = '" + cacheVersion + "';\n"

					+ ("pU.serverpingresponse='"
							+ (user.csrfParam + ("=" + user.csrfToken) + "';"))

					+ " pU.db=null;"

					+ "setTimeout(function(){"
					+ ("pU.db = new Dexie(CACHE_NAME,dexieOptions);")

					+ ("pU.db.version(2)")
					+ (".stores({")
					+ ("     offlinerequests: 'offlineid'")
					+ ("    ,customers: 'i,m'")
					+ ("    ,salesitems: 'i,b,w'")
					+ ("   ,caches: 'reqUrl'")
					+ ("});")

					+ ("pU.db.version(1)")
					+ (".stores({")
					+ ("     offlinerequests: 'offlineid'")
					+ ("    ,customers: 'i,m'")
					+ ("    ,salesitems: 'i,b,w'")
					+ ("});")
					+ ("pU.db.open().catch(function(error) {\n"
							+ "\t\tconsole_log('Uh oh : ' + error);\n" + ""
							+ "pU.db=null;" + "\t});")

					+ ("}" + ((" ,2000);\n"))

					+ (" setTimeout(function(){pU.offlinequeexec(); } ,7000);\n")
					+ (" setTimeout(function(){ pU.homecotenttocache_encypt('home'"
							+ (",'" + user.getClientId() + "_" + user
									.getUserId() + "'")
							+ (",'" + user.sessionToken + "')") 

							+ "; } ,5000);\n")

			+ ""))));

			appendString(sb, ("  setTimeout(function(){\n"));
			// Each access id adds its pages to the lists for offline fetching, pages usable
			// offline, and posts that may be deferred until back online.
			if (user.hasAccessId(16)) {
				// to cache store
				appendString(sb, ("" +

				" pU.fetchtocache(pU.addUItoURL('/Sales_ReceiptWrite.jsp'));"
						+ " pU.offlinepages.push('/Sales_ReceiptWrite.jsp');"

						+ "pU.offlinepostdeferable.push('/Sales_ReceiptWrite.jsp');"

						+ " pU.fetchtocache(pU.addUItoURL('/Sales_ReceiptPrinterTemplate.jsp')"
								+ ",'/Sales_ReceiptPrinterTemplate.jsp');\n"

						+ " pU.offlinepages.push('/Sales_ReceiptPrinterTemplate.jsp');"

						+ " pU.pingtocache('/Fin_ExpensesCategorygetter.jsp?rpMode=1&selected=23');\n"
						+ " pU.pingtocache('/Fin_ExpensesSubCategorygetter.jsp?rpMode=1&CategoryID=23&selected=39');\n"));
			}

			if (user.hasAccessId(502)) {
				// to cache store
				appendString(sb, ("" +

				" pU.fetchtocache(pU.addUItoURL('/Fin_PettyCashRegExpense.jsp'));"
						+ " pU.offlinepages.push('/Fin_PettyCashRegExpense.jsp');"

						+ "pU.offlinepostdeferable.push('/Fin_PettyCashRegExpense.jsp');" + ""));
			}

			if (user.hasAccessId(8)) {
				// to cache store
				appendString(sb, ("" +

				" pU.fetchtocache(pU.addUItoURL('/Fin_BankedCashReg.jsp'));"
						+ " pU.offlinepages.push('/Fin_BankedCashReg.jsp');"

						+ "pU.offlinepostdeferable.push('/Fin_BankedCashReg.jsp');"

						+ ""));
			}
			if (user.hasAccessId(36)) {
				// to cache store
				appendString(sb, ("" +

				" pU.fetchtocache(pU.addUItoURL('/Fin_BankWithdrawReg.jsp'));"
						+ " pU.offlinepages.push('/Fin_BankWithdrawReg.jsp');"

						+ "pU.offlinepostdeferable.push('/Fin_BankWithdrawReg.jsp');" + ""));
			}
			
			if (user.hasAccessId(157)) {
				// to cache store
				appendString(sb, ("" +

				" pU.fetchtocache(pU.addUItoURL('/PVoucher_Write.jsp'));"
						+ " pU.offlinepages.push('/PVoucher_Write.jsp');"

						+ "pU.offlinepostdeferable.push('/PVoucher_Write.jsp');"+
						 
						" pU.fetchtocache(pU.addUItoURL('/PVoucher_PrinterTemplate.jsp')"
								+ ",'/PVoucher_PrinterTemplate.jsp');\n"+

				 " pU.offlinepages.push('/PVoucher_PrinterTemplate.jsp');"
				
				));
			}
			

			if (user.hasAccessId(56) ) {
				// to cache store
				appendString(sb,( "" +

				" pU.fetchtocache(pU.addUItoURL('/Fin_RequisitionWrite.jsp'));"
				+ " pU.offlinepages.push('/Fin_RequisitionWrite.jsp');"

				+ "pU.offlinepostdeferable.push('/Fin_RequisitionWrite.jsp');"
				
				+ " pU.fetchtocache(pU.addUItoURL('/Fin_RequisitionWriteBulk.jsp'));"
				+ " pU.offlinepages.push('/Fin_RequisitionWriteBulk.jsp');"

				+ "pU.offlinepostdeferable.push('/Fin_RequisitionWriteBulk.jsp');"
				
						+ ""));
			}


			if (user.hasAccessId(10)) {
				// to cache store
				appendString(sb,( "" +

				" pU.fetchtocache(pU.addUItoURL('/Fin_ExpensesReg.jsp'));"
				+ " pU.offlinepages.push('/Fin_ExpensesReg.jsp');"

				+ "pU.offlinepostdeferable.push('/Fin_ExpensesReg.jsp');"

						+ ""));
			}

			// Sales invoice (12) and proforma (14) pages share the sales-items cache; visual
			// invoicing adds its own pages and stylesheet.
			if (user.hasAccessId(12) || user.hasAccessId(14)) {
				// to cache store

				if (user.hasAccessId(12)) {
					appendString(sb,("" +

					" pU.fetchtocache(pU.addUItoURL('/Sales_InvoiceWrite.jsp'));"
					+ "\n pU.offlinepages.push('/Sales_InvoiceWrite.jsp');"

							+

							(user.getSettingInt("UseVisualInvoicing") == 1 ?
							" pU.fetchtocache(pU.addUItoURL('/Sales_InvoiceWriteVisual.jsp'));\n pU.offlinepages.push('/Sales_InvoiceWriteVisual.jsp');"
							: "")
							+

					" pU.fetchtocache(pU.addUItoURL('/Sales_InvoicePrinterTemplate.jsp?type=i')"
									+ ",'/Sales_InvoicePrinterTemplate.jsp');\n"
									+

									" pU.offlinepages.push('/Sales_InvoicePrinterTemplate.jsp');"

					+ "pU.offlinepostdeferable.push('/Sales_InvoiceWrite.jsp');" + ""));
				}

				if (user.hasAccessId(14)) {

					appendString(sb,("" +

					" pU.fetchtocache(pU.addUItoURL('/Sales_PInvoiceWrite.jsp'));"
					+ "\n pU.offlinepages.push('/Sales_PInvoiceWrite.jsp');"

							+

							(user.getSettingInt("UseVisualInvoicing") == 1 ?
							" pU.fetchtocache(pU.addUItoURL('/Sales_PInvoiceWriteVisual.jsp'));\n pU.offlinepages.push('/Sales_PInvoiceWriteVisual.jsp');"
							: "")
							+

					" pU.fetchtocache(pU.addUItoURL('/Sales_PInvoicePrinterTemplate.jsp?type=p')"
									+ ",'/Sales_PInvoicePrinterTemplate.jsp');\n"
									+

									" pU.offlinepages.push('/Sales_PInvoicePrinterTemplate.jsp');"

					+ "pU.offlinepostdeferable.push('/Sales_PInvoiceWrite.jsp');"

					+ ""));
				}

				appendString(sb,("" +	
						(user.getSettingInt("UseVisualInvoicing") == 1 ?
						(" pU.offlinepostpagedata.push('/InvoiceSalesItemsPopJS.cachexml');"
								+ " pU.pingtocache('/res/css/invoicevisual.css?v="
								+ versionString + "');\n"
								+ " pU.pingtocache('/res/xslt/InvoiceSalesItemsPopVisual.xsl');\n")
						: "" )


		+ " pU.offlinepostpagedata.push('/InvoiceSalesItemsPopJS.cachehtml');"

		+ (" pU.indexdb_sync.push({url:pU.addUItoURL('/InvoiceSalesItemsPopJS_offline.jsp')"
				+ ",storename:'salesitems'"
				+ "});")
+ " pU.fetchtocache(pU.addUItoURL('/InvoiceSalesItemsPopJS.jsp'));\n "
				+ "pU.offlinepages.push('/InvoiceSalesItemsPopJS.jsp');"

						+ ""));
			}

			if (user.hasAccessId(3)) {
				// to cache store
				appendString(sb,("" +

				" pU.fetchtocache(pU.addUItoURL('/Cust_Create.jsp'));"
						+ "\n pU.offlinepages.push('/Cust_Create.jsp');"
						+ " pU.offlinepostdeferable.push('/Cust_Create.jsp');" + ""));
			}

			
			// Customer, bank account and supplier pickers are cached for every offline user;
			// customers and sales items are synced into their own stores.
			appendString(sb,("" +
			 
					" pU.fetchtocache(pU.addUItoURL('/Cust_PopJS.jsp'));"
			+ "\n pU.offlinepages.push('/Cust_PopJS.jsp');"

			+ " pU.offlinepostpagedata.push('/Cust_PopJS.cachehtml');"

			+ (" pU.indexdb_sync.push({url:pU.addUItoURL('/Cust_PopJS_offline.jsp')"
					+ ",storename:'customers'"
							+ "});")

			+ "pU.fetchtocache(pU.addUItoURL('/Fin_BankAccPopJS.jsp'));"
					+ "\n pU.offlinepages.push('/Fin_BankAccPopJS.jsp');"
										+ " pU.fetchtocache(pU.addUItoURL('/Fin_BankAccPopJS.jsp?rpMode=1&foroffline=1'),'/Fin_BankAccPopJS.cachehtml');\n"
										+ " pU.offlinepostpagedata.push('/Fin_BankAccPopJS.cachehtml');"

										+ "pU.fetchtocache(pU.addUItoURL('/Supp_PopJS.jsp'));"
										+ "\n pU.offlinepages.push('/Supp_PopJS.jsp');"
										+ " pU.fetchtocache(pU.addUItoURL('/Supp_PopJS.jsp?rpMode=1&foroffline=1'),'/Supp_PopJS.cachehtml');\n"
										+ " pU.offlinepostpagedata.push('/Supp_PopJS.cachehtml');"));

			appendString(sb,("" +

					" pU.pingtocache('/res/css/invoice_new.css');\n"
			+ " pU.pingtocache('/res/css/print_line_pos.css');\n"
			+ " pU.pingtocache('/res/css/printinvoice.css');\n"
			+ " pU.pingtocache('/res/js/invoice.js?sn=5');\n"
			+ " pU.pingtocache('/res/js/invoice_mobile.js?sn=2');\n"

			+ ""));

			appendString(sb,(" pU.syncindexdb();\n"));

			// The page caching starts after 500 ms when fast is true, otherwise after 10 seconds.
			appendString(sb,("" + "  } ," + (fast ? "500" : "10000")
					+ ");"));

			appendString(sb,("pU.cleanentrycache([" +
					"'BLABLABLABLA'" + "," + "'v=3.0.350'" + "]);"

			+ ""));
			
			
			appendString(sb,("</script>"));
		}

	}

	/**
	 * Generic sneaky throw: at call sites T is inferred as RuntimeException, so checked exceptions
	 * pass unchanged without a throws clause; the RuntimeException return type lets callers write
	 * "throw rethrow(x)", though the method never returns.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
