import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The page layer between BaseServlet2 and BaseServlet: page-shell and form writers,
 * translation, the page set-up that checks the session, and the resubmission guard.
 * Abstract because the session check it starts (validateSession) lives in BaseServlet.
 */
public abstract class HtmlFormFields extends BaseServlet2 {

	// the page's own title; error pages put their prefix in front of it
	protected String pageTitle = "";
	// the event attribute of the inline editors (quantity, price, discount cells)
	protected String changeEventAttr = "oninput";

	// ---- core: translation, page set-up, resubmission guard, page shell and form writers ----

	// browser libraries, served by the container from the WebJars (paths relative to the context root)
	protected static final String WEBJARS = "webjars/";

	/**
	 * Text shown on screen, in the user's language (the lang table of the admin schema, loaded by
	 * loadUserTranslations); the text itself where there is no translation.
	 */
	public String translateLabel(UserContext user, String text) {
		// A null user or null text comes back unchanged, so callers may pass either without
		// checking.
		if (user == null || text == null) {
			return text;
		}
		return user.translate(text);
	}

	/**
	 * Text written to the activity log, notifications and journal narrations, in the language
	 * kept for stored text (loadTranslations); the text itself where there is no translation.
	 */
	public String translate2(UserContext user, String text) {
		if (user == null || text == null) {
			return text;
		}
		// A null from reverseTranslate means no stored form exists, and the original text is kept.
		String stored = user.reverseTranslate(text);
		return stored == null ? text : stored;
	}

	/**
	 * Page set-up at the top of processRequest: checks the login session, answering in the form
	 * the request asked for (_noUI).
	 */
	protected void renderPage(HttpServletRequest request, HttpServletResponse response,
			UserContext user, MySqlDatabase mDB) {
		// The answer form (full page or not) comes from the request's _noUI parameter.
		renderPage(request, response, user, mDB, getIntParam(request, "_noUI"));
	}

	/** Public pages (login, blank and cache pages) override this with an empty body. */
	protected void renderPage(HttpServletRequest request, HttpServletResponse response,
			UserContext user, MySqlDatabase mDB, int mode) {
		// Every page set-up ends in validateSession. Overriding this method is the only way a page
		// skips the session check.
		validateSession(request, response, user, mDB, mode);
	}

	protected abstract void validateSession(final HttpServletRequest request,
			final HttpServletResponse response, final UserContext user,
			MySqlDatabase mDB, int mode);

	/**
	 * Resubmission guard, called before anything of a posted form is written: a form carries the
	 * time it was issued (LastUpdate, see writeHiddenTokens); once a post with that value has been
	 * saved (logSubmission), the same post sent again is refused.
	 */
	protected void checkResubmission(HttpServletRequest request, MySqlDatabase mDB,
			UserContext user) {
		// A post without LastUpdate is never checked, so only forms written with writeHiddenTokens
		// are guarded.
		String token = getSanitizedParam(request, "LastUpdate");
		if (isBlank(token)) {
			return;
		}
		try (PreparedStatement ps = mDB.getConnection().prepareStatement(
				"SELECT `FormID` FROM `formlog` WHERE `FormID`=?")) {
			// The key must match the one logSubmission stores. For example, user 7 on servlet
			// "Fin_Expense" with token "1700000000.123" gives "7-Fin_Expense-1700000000.123". The
			// same token from another user or page does not collide.
			ps.setString(1, user.getUserId() + "-" + getServletName() + "-" + token);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					// Refused before any row of the post is written; the user must reload to get a
					// new LastUpdate.
					throwException(translateLabel(user, "This form has already been submitted.")
							+ " " + translateLabel(user, "Reload the form to make a new entry."));
				}
			}
		} catch (SQLException e) {
			// A database error during the check also stops the request, with the driver's message.
			throwException(e.getMessage());
		}
	}

	/**
	 * Records the submission checked by checkResubmission. Called after the form's rows are written
	 * and before commit, so it is part of the same transaction and a failed save can be sent again.
	 */
	protected void logSubmission(HttpServletRequest request, MySqlDatabase mDB,
			UserContext user) {
		String token = getSanitizedParam(request, "LastUpdate");
		if (isBlank(token)) {
			return;
		}
		// Runs on the same connection as the form's rows, so a rollback also removes this mark and
		// the post can be resent.
		try (PreparedStatement ps = mDB.getConnection().prepareStatement(
				"INSERT INTO `formlog` (`FormID`,`UID`,`LastUpdate`) VALUES (?,?,NOW())")) {
			ps.setString(1, user.getUserId() + "-" + getServletName() + "-" + token);
			ps.setInt(2, user.getUserId());
			ps.executeUpdate();
		} catch (SQLException e) {
			throwException(e.getMessage());
		}
	}

	// ---- page shell: head, libraries, body, header, menu, footer ----

	protected void writeDoctype(StringBuilder sb, UserContext user) {
		// Falls back to "en" when the user has no translation language.
		appendString(sb, "<!DOCTYPE html>\n<html lang=\""
				+ (isBlank(user.translationLang) ? "en" : user.translationLang) + "\">\n<head>\n");
	}

	protected void writeTitle(StringBuilder sb, UserContext user, String title) {
		// A blank title shows appTitle instead.
		appendString(sb, "<title>" + (isBlank(title) ? appTitle : title) + "</title>\n");
	}

	protected void writeMetaTags(StringBuilder sb, UserContext user) {
		appendString(sb, "<meta charset=\"UTF-8\">\n"
				+ "<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">\n"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no\">\n"
				+ "<meta name=\"robots\" content=\"noindex, nofollow\">\n");
	}

	protected void writeFontStyles(StringBuilder sb, UserContext user) {
		// WebJar paths include the library version, which must match the WebJar packaged with the
		// app or the file is not found.
		appendString(sb, "<link rel=\"stylesheet\" href=\"" + WEBJARS
				+ "font-awesome/4.7.0/css/font-awesome.min.css\">\n");
	}

	protected void writeBootstrapCss(StringBuilder sb, UserContext user) {
		// Only the app's own stylesheet carries versionQuery; the WebJar paths already change with
		// each library version.
		appendString(sb, "<link rel=\"stylesheet\" href=\"" + WEBJARS + "bootstrap/3.4.1/css/bootstrap.min.css\">\n"
				+ "<link rel=\"stylesheet\" href=\"" + WEBJARS + "AdminLTE/2.4.18/dist/css/AdminLTE.min.css\">\n"
				+ "<link rel=\"stylesheet\" href=\"" + WEBJARS + "AdminLTE/2.4.18/dist/css/skins/_all-skins.min.css\">\n"
				+ "<link rel=\"stylesheet\" href=\"res/css/app.css" + versionQuery + "\">\n");
	}

	protected void writeSelect2Css(StringBuilder sb, UserContext user) {
		appendString(sb, "<link rel=\"stylesheet\" href=\"" + WEBJARS + "select2/4.0.13/css/select2.min.css\">\n");
	}

	/**
	 * The scripts the head needs: jQuery and its plugins, then the app's client script (pU), which
	 * the page's own head script uses right after.
	 */
	protected void writeBootstrapScripts(StringBuilder sb, UserContext user) {
		// Order matters: jQuery loads first because Bootstrap, AdminLTE, wysihtml5 and select2
		// need it at load time. pu.js comes last, after every library it may call.
		appendString(sb, "<script src=\"" + WEBJARS + "jquery/3.7.1/jquery.min.js\"></script>\n"
				+ "<script src=\"" + WEBJARS + "bootstrap/3.4.1/js/bootstrap.min.js\"></script>\n"
				+ "<script src=\"" + WEBJARS + "AdminLTE/2.4.18/dist/js/adminlte.min.js\"></script>\n"
				+ "<link rel=\"stylesheet\" href=\"" + WEBJARS + "AdminLTE/2.4.18/plugins/bootstrap-wysihtml5/bootstrap3-wysihtml5.min.css\">\n"
				+ "<script src=\"" + WEBJARS + "AdminLTE/2.4.18/plugins/bootstrap-wysihtml5/bootstrap3-wysihtml5.all.min.js\"></script>\n"
				+ "<script src=\"" + WEBJARS + "select2/4.0.13/js/select2.full.min.js\"></script>\n"
				+ "<script src=\"" + WEBJARS + "momentjs/2.29.4/min/moment.min.js\"></script>\n"
				+ "<script src=\"" + WEBJARS + "chart.js/2.9.4/dist/Chart.min.js\"></script>\n"
				+ "<script src=\"res/js/dexie.js\"></script>\n"
				+ "<script src=\"res/js/scanbrowser.js\"></script>\n"
				+ "<script src=\"res/js/pu.js" + versionQuery + "\"></script>\n");
	}

	/** jQuery for pages that load no other script; a page that already has it keeps its own. */
	protected void writeJQuery(StringBuilder sb, UserContext user) {
		// Loads jQuery only if the page has none. The escaped "<\/script>" keeps the inline script
		// from ending inside the written string.
		appendString(sb, "<script>window.jQuery || document.write('<script src=\"" + WEBJARS
				+ "jquery/3.7.1/jquery.min.js\"><\\/script>');</script>\n");
	}

	protected void writeCryptoJs(StringBuilder sb, UserContext user) {
		appendString(sb, "<script src=\"" + WEBJARS + "crypto-js/4.1.1/crypto-js.js\"></script>\n");
	}

	protected void writeFullCalendar(StringBuilder sb, UserContext user) {
		// FullCalendar 3 needs moment loaded before it. Moment is written only when absent, so a
		// page that already loaded it through writeBootstrapScripts does not load it twice.
		appendString(sb, "<link rel=\"stylesheet\" href=\"" + WEBJARS + "fullcalendar/3.10.2/fullcalendar.min.css\">\n"
				+ "<script>window.moment || document.write('<script src=\"" + WEBJARS
				+ "momentjs/2.29.4/min/moment.min.js\"><\\/script>');</script>\n"
				+ "<script src=\"" + WEBJARS + "fullcalendar/3.10.2/fullcalendar.min.js\"></script>\n");
	}

	protected void writeHeadEnd(StringBuilder sb, UserContext user) {
		appendString(sb, "</head>\n");
	}

	/**
	 * Body, page wrapper and the top bar (company, user, lock and sign-out); the top bar ends with
	 * the menu search form, which writeFormEnd closes.
	 */
	protected void writeBodyStart(StringBuilder sb, UserContext user) {
		// Leaves the body, div.wrapper, header, nav and the search form open. writeFormEnd,
		// writeFooter and writeBodyEnd close them. The menu search hides entries whose text lacks
		// the query and opens every treeview while the query is non-empty, so matches inside
		// collapsed groups show.
		appendString(sb, "<body class=\"hold-transition " + user.getUiTheme() + " sidebar-mini\">\n"
				+ "<div class=\"wrapper\">\n"
				+ "<header class=\"main-header hideonprint\">"
				+ "<a href=\"home.jsp\" class=\"logo\"><span class=\"logo-mini\"><b>"
				+ firstLetters(user.getCompanyName()) + "</b></span>"
				+ "<span class=\"logo-lg\">" + asNonNull(user.getCompanyName()) + "</span></a>"
				+ "<nav class=\"navbar navbar-static-top\">"
				+ "<a href=\"#\" class=\"sidebar-toggle\" data-toggle=\"push-menu\" role=\"button\">"
				+ "<span class=\"sr-only\">" + translateLabel(user, "Toggle navigation") + "</span></a>"
				+ "<div class=\"navbar-custom-menu\"><ul class=\"nav navbar-nav\">"
				+ "<li class=\"dropdown user user-menu\">"
				+ "<a href=\"#\" class=\"dropdown-toggle\" data-toggle=\"dropdown\"><i class=\"fa fa-user\"></i> "
				+ "<span class=\"hidden-xs\">" + asNonNull(user.getFirstAndLastName()) + "</span></a>"
				+ "<ul class=\"dropdown-menu\"><li class=\"user-header\"><p>"
				+ asNonNull(user.getFirstAndLastName()) + "<small>" + asNonNull(user.getOfficeLocation())
				+ "</small></p></li>"
				+ "<li class=\"user-footer\">"
				+ "<div class=\"pull-left\"><a href=\"#\" onclick=\"pU.showScreenLoginLock();return false;\" class=\"btn btn-default btn-flat\">"
				+ translateLabel(user, "Lock") + "</a></div>"
				+ "<div class=\"pull-right\"><a href=\"logout.jsp\" class=\"btn btn-default btn-flat\">"
				+ translateLabel(user, "Sign out") + "</a></div>"
				+ "</li></ul></li></ul></div>"
				+ "<form class=\"navbar-form navbar-left hidden-xs\" role=\"search\" onsubmit=\"return false;\">"
				+ "<input type=\"text\" class=\"form-control\" id=\"menusearch\" autocomplete=\"off\" placeholder=\""
				+ translateLabel(user, "Search menu") + "\" onkeyup=\"var q=this.value.toLowerCase();"
				+ "$('#sidebarmenu li.menuitem').each(function(){$(this).toggle($(this).text().toLowerCase().indexOf(q)>=0);});"
				+ "if(q) $('#sidebarmenu .treeview').addClass('menu-open').children('.treeview-menu').show();\"/>");
	}

	/** Closes the top bar's search form (and the top bar) opened by writeBodyStart. */
	protected void writeFormEnd(StringBuilder sb, UserContext user) {
		// Must follow writeBodyStart: it closes the search form, nav and header in that order.
		appendString(sb, "</form></nav></header>\n");
	}

	/** The content area: the page's title and its content; pages opened from the menu load here. */
	protected void writeContentWrapper(StringBuilder sb, UserContext user, String title,
			StringBuilder content) {
		// The title section is written only for a non-blank title; the content goes in unchanged.
		appendString(sb, "<div class=\"content-wrapper\">"
				+ (isBlank(title) ? "" : "<section class=\"content-header\"><h1>" + title + "</h1></section>")
				+ "<section class=\"content\" id=\"maincontent\">");
		appendObject(sb, content);
		appendString(sb, "</section></div>\n");
	}

	/** Footer of the page shell; closes the wrapper opened by writeBodyStart. */
	protected void writeFooter(StringBuilder sb, UserContext user) {
		// The last </div> closes the div.wrapper opened in writeBodyStart.
		appendString(sb, "<footer class=\"main-footer hideonprint\"><div class=\"pull-right hidden-xs\">"
				+ versionString + "</div><b>" + appName + "</b> &copy; " + copyrightYear
				+ "</footer>\n</div>\n");
	}

	/** The element the notification tone (NotificationTone setting) is played through. */
	protected void writeAudioAlert(StringBuilder sb, UserContext user) {
		// With preload none, the browser does not fetch audio until the tone is played.
		appendString(sb, "<audio id=\"audioalert\" preload=\"none\" tone=\""
				+ user.getSettingInt("NotificationTone") + "\"></audio>\n");
	}

	/** Rows of a table in a data target are filtered by the text typed in an input.tablefilter. */
	protected void writeTableFilter(StringBuilder sb, UserContext user) {
		// The window flag binds the handler only once even when several fragments write this
		// script. The handler is delegated on document, so filter inputs added later work too.
		// Rows are searched under the parent of the input's form, so the table must sit beside
		// that form.
		appendString(sb, "<script>if(!window.tablefilterset){window.tablefilterset=true;"
				+ "$(document).on('keyup','input.tablefilter',function(){var q=this.value.toLowerCase();"
				+ "$('tbody tr',$(this).closest('form').parent()).each(function(){"
				+ "$(this).toggle($(this).text().toLowerCase().indexOf(q)>=0);});});}</script>\n");
	}

	/**
	 * The menu (left side bar) from the modules the user may use, built by buildMenuData into the
	 * user's setting "usermenudata": menu, then group ("-" for none), then entries, menus and groups
	 * in alphabetical order (the data keeps none). An entry opens
	 * its page in the shell (pU.load_atag_url), or in a new window when it names a target.
	 */
	protected void writeSidebar(StringBuilder sb, UserContext user) {
		// The Dashboard entry is always first, even when the user has no menu data.
		appendString(sb, "<aside class=\"main-sidebar hideonprint\"><section class=\"sidebar\">"
				+ "<ul class=\"sidebar-menu\" id=\"sidebarmenu\" data-widget=\"tree\">"
				+ "<li class=\"menuitem\"><a href=\"home.jsp\"><i class=\"fa fa-dashboard\"></i> <span>"
				+ translateLabel(user, "Dashboard") + "</span></a></li>");
		Object data = user.getSettingObject("usermenudata");
		// Menu data that is absent or not a JSONObject leaves just the Dashboard entry.
		if (data instanceof org.json.JSONObject) {
			org.json.JSONObject menus = (org.json.JSONObject) data;
			// JSONObject keys carry no order, so menus and groups are sorted by name here.
			for (String menu : new java.util.TreeSet<String>(menus.keySet())) {
				org.json.JSONObject groups = menus.getJSONObject(menu);
				StringBuilder items = new StringBuilder();
				// The menu's icon becomes the MenuIcon of the last entry that has one, or fa
				// fa-link when none do.
				String menuIcon = "fa fa-link";
				for (String group : new java.util.TreeSet<String>(groups.keySet())) {
					org.json.JSONArray entries = groups.getJSONArray(group);
					boolean grouped = !"-".equals(group);
					// Entries of group "-" go straight into the menu. A named group with no
					// entries writes nothing, not even its header.
					if (grouped && entries.length() > 0) {
						appendString(items, "<li class=\"treeview\"><a href=\"#\"><i class=\""
								+ entries.getJSONObject(0).optString("GroupIcon") + "\"></i> <span>"
								+ translateLabel(user, group) + "</span><span class=\"pull-right-container\">"
								+ "<i class=\"fa fa-angle-left pull-right\"></i></span></a><ul class=\"treeview-menu\">");
					}
					for (int i = 0; i < entries.length(); i++) {
						org.json.JSONObject entry = entries.getJSONObject(i);
						menuIcon = entry.optString("MenuIcon", menuIcon);
						String target = entry.optString("Target");
						appendString(items, "<li class=\"menuitem\"><a href=\"" + entry.optString("URL")
								+ "\" title=\"" + translateLabel(user, entry.optString("Title")) + "\""
								+ " allowmultiple=\"" + entry.optString("AllowMultiple") + "\""
								+ (isBlank(target) ? " onclick=\"pU.load_atag_url(this.href,this.title);return false;\""
										: " target=\"" + target + "\"")
								+ "><i class=\"" + entry.optString("Icon") + "\"></i> <span>"
								+ translateLabel(user, entry.optString("Label")) + "</span></a></li>");
					}
					if (grouped && entries.length() > 0) {
						appendString(items, "</ul></li>");
					}
				}
				// The menu header is written after its items are built, because its icon depends
				// on those entries.
				appendString(sb, "<li class=\"treeview\"><a href=\"#\"><i class=\"" + menuIcon + "\"></i> <span>"
						+ translateLabel(user, menu) + "</span><span class=\"pull-right-container\">"
						+ "<i class=\"fa fa-angle-left pull-right\"></i></span></a><ul class=\"treeview-menu\">");
				appendObject(sb, items);
				appendString(sb, "</ul></li>");
			}
		}
		appendString(sb, "</ul></section></aside>\n");
	}

	/**
	 * The screen that covers the cached pages when the app works partly offline, until the user's
	 * password unlocks them again (pU.showScreenLoginLock shows it).
	 */
	protected void writeLockscreen(StringBuilder sb, UserContext user) {
		appendString(sb, "<div id=\"lockscreen\" class=\"lockscreen hideonprint\" style=\"display:none;\">"
				+ "<div class=\"lockscreen-wrapper\"><div class=\"lockscreen-logo\"><b>"
				+ asNonNull(user.getCompanyName()) + "</b></div>"
				+ "<div class=\"lockscreen-name\">" + asNonNull(user.getFirstAndLastName()) + "</div>"
				+ "<div class=\"lockscreen-item\"><form class=\"lockscreen-credentials noformitevent\" onsubmit=\"return false;\">"
				+ "<div class=\"input-group\"><input type=\"password\" id=\"lockscreenpassword\" class=\"form-control\" placeholder=\""
				+ translateLabel(user, "Password") + "\" autocomplete=\"off\"/>"
				+ "<div class=\"input-group-btn\"><button type=\"submit\" class=\"btn\"><i class=\"fa fa-arrow-right text-muted\"></i></button></div>"
				+ "</div></form></div>"
				+ "<div class=\"text-center\"><a href=\"logout.jsp\">" + translateLabel(user, "Or sign in as a different user")
				+ "</a></div></div></div>\n");
	}

	protected void writeBodyEnd(StringBuilder sb, UserContext user) {
		appendString(sb, "</body>\n</html>");
	}

	/** The heading of the small pages built on the login box (two-factor check, password reset). */
	protected void writeLoginHeader(StringBuilder sb, UserContext user) {
		appendString(sb, "<div class=\"login-logo\"><b>" + appName + "</b></div>");
	}

	private String firstLetters(String name) {
		// Takes the first letter of at most three words, so "North River Supply Co" gives "NRS". A
		// null or blank name gives "".
		StringBuilder letters = new StringBuilder();
		if (name != null) {
			for (String word : name.trim().split("\\s+")) {
				if (!word.isEmpty() && letters.length() < 3) {
					letters.append(word.charAt(0));
				}
			}
		}
		return letters.toString();
	}

	// ---- forms ----

	/**
	 * Appends name/value pairs as attributes; a null value leaves its attribute out. Attributes
	 * the caller gives are written before the defaults, and a default already given is skipped.
	 */
	protected void appendAttributes(StringBuilder sb, String[] attrs, String... defaults) {
		// A given name is recorded even when its value is null. So attrs {"id", null} removes a
		// default id altogether. Names are compared without case.
		ArrayList<String> given = new ArrayList<String>();
		if (attrs != null) {
			// Reads pairs only; a trailing unpaired name is ignored.
			for (int i = 0; i + 1 < attrs.length; i += 2) {
				if (attrs[i] != null && attrs[i + 1] != null) {
					// Only the caller's values have quotes escaped; default values are written as
					// they are.
					appendString(sb, " " + attrs[i] + "=\"" + attrs[i + 1].replace("\"", "&quot;") + "\"");
				}
				given.add(String.valueOf(attrs[i]).toLowerCase());
			}
		}
		for (int i = 0; i + 1 < defaults.length; i += 2) {
			if (!given.contains(defaults[i].toLowerCase()) && defaults[i + 1] != null) {
				appendString(sb, " " + defaults[i] + "=\"" + defaults[i + 1] + "\"");
			}
		}
	}

	/**
	 * The hidden fields every form that saves carries: the user's CSRF token (id
	 * scriptName+"csrfcontrol") and the time the form was issued (id scriptName+"LastUpdate", which
	 * the reply's lastupdate renews after a save; it is the form's mark for checkResubmission and the
	 * start time of the activity log).
	 */
	protected void writeHiddenTokens(StringBuilder sb, String scriptName, UserContext user) {
		// LastUpdate is the current millisecond count written as seconds with three decimals:
		// 1700000000123 gives "1700000000.123". The CSRF field takes its name from user.csrfParam.
		appendString(sb, "<input type=\"hidden\" id=\"" + scriptName + "csrfcontrol\" name=\""
				+ user.csrfParam + "\" value=\"" + user.csrfToken + "\"/>"
				+ "<input type=\"hidden\" id=\"" + scriptName + "LastUpdate\" name=\"LastUpdate\" value=\""
				+ java.math.BigDecimal.valueOf(nowMillis(), 3).toPlainString() + "\"/>");
	}

	protected void renderHiddenField(StringBuilder sb, UserContext user, String name, String value,
			String... attrs) {
		appendString(sb, "<input type=\"hidden\"");
		// name and value are defaults, so attrs can replace or drop them.
		appendAttributes(sb, attrs, "name", name, "value", value);
		appendString(sb, "/>");
	}

	/**
	 * Opens a form that saves: it posts back (to its action, else to the page it came from) with the
	 * given rpMode (4 by default) and the hooks the attributes name (validator, resetHandler,
	 * onpostformreset, printpophandler, ...); writeDefaultFormControls closes it.
	 */
	protected void writeDataEntryForm(StringBuilder sb, UserContext user, String scriptName,
			String... attrs) {
		appendString(sb, "<form");
		// The hidden tokens are written right after the opening tag so they are always inside this
		// form.
		appendAttributes(sb, attrs, "id", scriptName + "regeditform", "method", "post", "rpMode", "4",
				"class", "dataentryform hideonprint");
		appendString(sb, ">");
		writeHiddenTokens(sb, scriptName, user);
	}

	/** The reset and submit buttons that end a data entry form, and the form's end. */
	protected void writeDefaultFormControls(StringBuilder sb, UserContext user, String scriptName) {
		writeDefaultFormControls(sb, user, scriptName, translateLabel(user, "Cancel/Reset"),
				translateLabel(user, "Submit"));
	}

	/** The same with the buttons' own (translated) labels. */
	protected void writeDefaultFormControls(StringBuilder sb, UserContext user, String scriptName,
			String resetLabel, String submitLabel) {
		// Closes the form opened by writeDataEntryForm; the two must be used together.
		appendString(sb, "<div class=\"form-group formcontrols clearfix\">"
				+ "<button type=\"reset\" class=\"btn btn-default\" id=\"" + scriptName + "resetbutton\">"
				+ resetLabel + "</button> "
				+ "<button type=\"submit\" class=\"btn btn-primary pull-right\" id=\"" + scriptName + "submitbutton\">"
				+ submitLabel + "</button>"
				+ "</div></form>");
	}

	/** Ends a data entry form with the page's own buttons (which name the form they submit). */
	protected void writeFormFooter(StringBuilder sb, UserContext user, String scriptName, String buttons) {
		// The buttons sit outside the form, so each must name the form it submits.
		appendString(sb, "</form><div class=\"form-group formcontrols clearfix\">" + buttons + "</div>");
	}

	/**
	 * Opens a search (filter) form: it fetches the page's rows (rpMode 1 by default) into the data
	 * target that writeFetchDataForm writes; "callback" names a function to run after the rows
	 * arrive, "autosubmit" 1 fetches as soon as the form is shown.
	 */
	protected void writeSearchBox(StringBuilder sb, UserContext user, String scriptName,
			String... attrs) {
		appendString(sb, "<div class=\"box box-default searchbox hideonprint\"><div class=\"box-body\"><form");
		// The target selector must match the datatarget div that writeFetchDataForm writes for the
		// same scriptName.
		appendAttributes(sb, attrs, "id", scriptName + "searchform", "method", "post", "rpMode", "1",
				"class", "datasearchform", "target", "#" + scriptName + "datatarget");
		appendString(sb, ">");
	}

	/**
	 * Ends a search form with its Fetch Data button, then the chart target (filled by a page's
	 * drawchart callback) and the data target the rows go into.
	 */
	protected void writeFetchDataForm(StringBuilder sb, UserContext user, String scriptName) {
		// Closes the form and both box divs opened by writeSearchBox, then places the chart target
		// before the data target.
		appendString(sb, "<div class=\"form-group formcontrols clearfix\">"
				+ "<button type=\"submit\" class=\"btn btn-primary pull-right\"><i class=\"fa fa-search\"></i> "
				+ translateLabel(user, "Fetch Data") + "</button></div>"
				+ "</form></div></div>"
				+ "<div id=\"" + scriptName + "charttarget\" class=\"charttarget\"></div>"
				+ "<div id=\"" + scriptName + "datatarget\" class=\"datatarget\"></div>");
	}

	/**
	 * Opens the search form of a picker page (pickerName is the pU picker, popId the popup it was
	 * opened in, action the picker page); the extra markup (such as an "add new" link) comes first.
	 * writeFetchDataFooter ends it; the rows the picker page returns go below it.
	 */
	protected void writePopupSearchBox(StringBuilder sb, UserContext user, String pickerName,
			String popId, String action, String extra, String... attrs) {
		appendString(sb, "<div class=\"popsearchbox hideonprint\" id=\"" + popId + "searchbox\">" + asNonNull(extra)
				+ "<form");
		// "~ .popdatatarget" picks the sibling after the search box, which is the div that
		// writeFetchDataFooter writes.
		appendAttributes(sb, attrs, "id", popId + "searchform", "method", "post", "action", action, "rpMode", "1",
				"class", "datasearchform popsearchform", "picker", pickerName,
				"target", "#" + popId + "searchbox ~ .popdatatarget");
		appendString(sb, ">");
	}

	/** Ends a picker page's search form, then the target its rows go into. */
	protected void writeFetchDataFooter(StringBuilder sb, UserContext user) {
		appendString(sb, "<div class=\"form-group formcontrols clearfix\">"
				+ "<button type=\"submit\" class=\"btn btn-primary pull-right\"><i class=\"fa fa-search\"></i> "
				+ translateLabel(user, "Search") + "</button></div>"
				+ "</form></div><div class=\"datatarget popdatatarget\"></div>");
	}

	// ---- labelled rows ----

	protected void writeFormGroupStart(StringBuilder sb, UserContext user, String label) {
		writeFormGroupStart(sb, user, label, false);
	}

	/** Opens a labelled row; a required row's label is marked. */
	protected void writeFormGroupStart(StringBuilder sb, UserContext user, String label, boolean required) {
		// The label is written as given; callers pass text that is already translated.
		appendString(sb, "<div class=\"form-group\"><label class=\"control-label\">" + label
				+ (required ? " <span class=\"text-red\">*</span>" : "") + "</label>");
	}

	protected void writeFormGroupEnd(StringBuilder sb, UserContext user) {
		appendString(sb, "</div>");
	}

	/** A labelled row around the given field markup. */
	protected void writeFormGroupField(StringBuilder sb, UserContext user, String label, String html) {
		writeFormGroupField(sb, user, label, false, html);
	}

	protected void writeFormGroupField(StringBuilder sb, UserContext user, String label, boolean required,
			String html) {
		writeFormGroupStart(sb, user, label, required);
		appendString(sb, html);
		writeFormGroupEnd(sb, user);
	}

	/**
	 * A labelled amount field with its unit (currency sign) in front; "required" makes it
	 * mandatory. The attributes go on the input; it has an id only where they give one.
	 */
	protected void writeDatalistFormGroup(StringBuilder sb, UserContext user, String name,
			String value, String unit, String label, boolean required, String scriptName,
			String... attrs) {
		// The label gets no required mark; required goes only on the input.
		writeFormGroupStart(sb, user, label);
		appendString(sb, "<div class=\"input-group\"><span class=\"input-group-addon\">" + unit + "</span>"
				+ "<input type=\"text\"" + (required ? " required" : ""));
		appendAttributes(sb, attrs, "name", name, "value", value, "class", "form-control numeric");
		appendString(sb, "/></div>");
		writeFormGroupEnd(sb, user);
	}

	// ---- widgets: inputs, selects, pickers, dates, amounts, charts ----
	// Widgets write one line of markup; those a page puts inside single-quoted script strings (table rows)
	// use double quotes only. A labelled widget is a form group (writeFormGroupField).
	// A popup picker is an input of class PopupControl whose popupclass attribute names the pU picker
	// (customerpicker, supplierpicker, ...); pU.attachPopupClass opens the picker page over it.

	private String fieldValue(String value) {
		// Only double quotes are escaped, which is enough for a double-quoted attribute. Null
		// becomes "".
		return value == null ? "" : value.replace("\"", "&quot;");
	}

	/** An input of the given type; attrs (name/value pairs from the page) win over the defaults and more. */
	private String fieldInput(String type, String name, String value, boolean required, String cssClass, String[] attrs, String... more) {
		StringBuilder in = new StringBuilder("<input");
		// The page's attrs are written first and win. After them come the extras in more, then
		// class, type, name, value and required. A caller's "class" replaces the whole default,
		// form-control included. A null value leaves out the value attribute.
		appendAttributes(in, attrs, joinAttributes(more, new String[] { "class", "form-control" + (isNotBlank(cssClass) ? " " + cssClass : ""), "type", type,
				"name", name, "value", value == null ? null : fieldValue(value), "required", required ? "required" : null }));
		appendString(in, " />");
		return in.toString();
	}

	private void fieldGroup(StringBuilder sb, UserContext uc, String label, String html) {
		// A null label becomes "". Labels are translated here, so callers of these widgets pass
		// untranslated text.
		writeFormGroupField(sb, uc, translateLabel(uc, label == null ? "" : label), html);
	}

	private String fieldOption(String value, String text, boolean selected, String... attrs) {
		StringBuilder op = new StringBuilder();
		appendString(op, "<option value=\"" + fieldValue(value) + "\"" + (selected ? " selected=\"selected\"" : ""));
		appendAttributes(op, attrs);
		appendString(op, ">" + text + "</option>");
		return op.toString();
	}

	private String fieldSelect(String name, boolean required, String options, String... attrs) {
		StringBuilder sel = new StringBuilder();
		// A blank name leaves out the name attribute, so such a select posts nothing.
		appendString(sel, "<select class=\"form-control select2\"" + (isNotBlank(name) ? " name=\"" + name + "\"" : "")
				+ (required ? " required=\"required\"" : ""));
		appendAttributes(sel, attrs);
		appendString(sel, ">" + options + "</select>");
		return sel.toString();
	}

	// ---- text inputs ----

	protected void renderTextInput(StringBuilder sb, UserContext uc, String name, String label) {
		renderTextInput(sb, uc, name, "", label, null, 0);
	}

	protected void renderTextInput(StringBuilder sb, UserContext uc, String name, String value, String label) {
		renderTextInput(sb, uc, name, value, label, null, 0);
	}

	protected void renderTextInput(StringBuilder sb, UserContext uc, String name, String value, String label, String id) {
		renderTextInput(sb, uc, name, value, label, id, 0);
	}

	protected void renderTextInput(StringBuilder sb, UserContext uc, String name, String value, String label, int maxLength) {
		renderTextInput(sb, uc, name, value, label, null, maxLength);
	}

	protected void renderTextInput(StringBuilder sb, UserContext uc, String name, String value, String label, boolean required) {
		// This overload writes no id and no maxlength.
		fieldGroup(sb, uc, label, fieldInput("text", name, value, required, null, null));
	}

	protected void renderTextInput(StringBuilder sb, UserContext uc, String name, String value, String label, String id, int maxLength) {
		// A maxLength of 0 or less writes no maxlength attribute.
		fieldGroup(sb, uc, label, fieldInput("text", name, value, false, null, null, "id", id, "maxlength", maxLength > 0 ? maxLength + "" : null));
	}

	protected void renderRequiredTextInput(StringBuilder sb, UserContext uc, String name, String value, String label) {
		renderRequiredTextInput(sb, uc, name, value, label, null, 0);
	}

	protected void renderRequiredTextInput(StringBuilder sb, UserContext uc, String name, String value, String label, String id) {
		renderRequiredTextInput(sb, uc, name, value, label, id, 0);
	}

	protected void renderRequiredTextInput(StringBuilder sb, UserContext uc, String name, String value, String label, int maxLength) {
		renderRequiredTextInput(sb, uc, name, value, label, null, maxLength);
	}

	protected void renderRequiredTextInput(StringBuilder sb, UserContext uc, String name, String value, String label, String id, int maxLength) {
		fieldGroup(sb, uc, label, fieldInput("text", name, value, true, null, null, "id", id, "maxlength", maxLength > 0 ? maxLength + "" : null));
	}

	/** A labelled input whose name, value and type come in the attribute list. */
	protected void renderLabeledInput(StringBuilder sb, UserContext uc, boolean required, String label, String... attrs) {
		fieldGroup(sb, uc, label, fieldInput("text", null, null, required, null, attrs));
	}

	protected void renderLabeledInput(StringBuilder sb, UserContext uc, boolean required, String label, int maxLength, String... attrs) {
		renderLabeledInput(sb, uc, required, label, joinAttributes(attrs, new String[] { "maxlength", maxLength + "" }));
	}

	/**
	 * first may be null; more must not be.
	 */
	private String[] joinAttributes(String[] first, String[] more) {
		ArrayList<String> all = new ArrayList<String>();
		if (first != null) {
			all.addAll(java.util.Arrays.asList(first));
		}
		all.addAll(java.util.Arrays.asList(more));
		return all.toArray(new String[all.size()]);
	}

	protected void renderEmailInput(StringBuilder sb, UserContext uc, String name, String value, String label) {
		renderEmailInput(sb, uc, name, value, label, null, false);
	}

	protected void renderEmailInput(StringBuilder sb, UserContext uc, String name, String value, String label, boolean required) {
		renderEmailInput(sb, uc, name, value, label, null, required);
	}

	protected void renderEmailInput(StringBuilder sb, UserContext uc, String name, String value, String label, String id, boolean required) {
		fieldGroup(sb, uc, label, fieldInput("email", name, value, required, null, null, "id", id));
	}

	protected void renderMobileInput(StringBuilder sb, UserContext uc, String name, String value, String label) {
		renderMobileInput(sb, uc, name, value, label, null, false);
	}

	protected void renderMobileInput(StringBuilder sb, UserContext uc, String name, String value, String label, boolean required) {
		renderMobileInput(sb, uc, name, value, label, null, required);
	}

	protected void renderMobileInput(StringBuilder sb, UserContext uc, String name, String value, String label, String id, boolean required) {
		fieldGroup(sb, uc, label, fieldInput("tel", name, value, required, null, null, "id", id));
	}

	protected void renderReadonlyInput(StringBuilder sb, UserContext uc, String name, String value) {
		// With no label given, the field name is used as the label.
		renderReadonlyInput(sb, uc, name, value, name, null);
	}

	protected void renderReadonlyInput(StringBuilder sb, UserContext uc, String name, String value, String label) {
		renderReadonlyInput(sb, uc, name, value, label, null);
	}

	protected void renderReadonlyInput(StringBuilder sb, UserContext uc, String name, String value, String label, String id) {
		fieldGroup(sb, uc, label, fieldInput("text", name, value, false, null, null, "id", id, "readonly", "readonly"));
	}

	protected void renderIntegerInput(StringBuilder sb, UserContext uc, String name, String value, String label) {
		renderIntegerInput(sb, uc, name, value, label, null, false);
	}

	protected void renderIntegerInput(StringBuilder sb, UserContext uc, String name, String value, String label, boolean required) {
		renderIntegerInput(sb, uc, name, value, label, null, required);
	}

	protected void renderIntegerInput(StringBuilder sb, UserContext uc, String name, String value, String label, String id, boolean required) {
		// step 1 limits input to whole numbers; the decimal input uses "any" so the browser
		// accepts any fraction.
		fieldGroup(sb, uc, label, fieldInput("number", name, value, required, "numeric", null, "id", id, "step", "1"));
	}

	protected void renderDecimalInput(StringBuilder sb, UserContext uc, String name, String value, String label) {
		renderDecimalInput(sb, uc, name, value, label, null, false);
	}

	protected void renderDecimalInput(StringBuilder sb, UserContext uc, String name, String value, String label, boolean required) {
		renderDecimalInput(sb, uc, name, value, label, null, required);
	}

	protected void renderDecimalInput(StringBuilder sb, UserContext uc, String name, String value, String label, String id, boolean required) {
		fieldGroup(sb, uc, label, fieldInput("number", name, value, required, "numeric", null, "id", id, "step", "any"));
	}

	/** An amount with its currency sign in front and no label (writeDatalistFormGroup is the labelled one). */
	protected void renderCurrencyInput(StringBuilder sb, UserContext uc, String name, String value, String currencyEntity, boolean required, String scriptName, String... attrs) {
		// The id is scriptName+name unless attrs give one.
		appendString(sb, "<div class=\"input-group\"><span class=\"input-group-addon\">" + (currencyEntity == null ? "" : currencyEntity) + "</span>"
				+ fieldInput("text", name, value, required, "numeric", attrs, "id", scriptName + name)
				+ "</div>");
	}

	private String suggestionField(String name, String value, String list, String separator, boolean required, String... attrs) {
		// The list id gets the nanoTime in base 36 so several suggestion fields with the same name
		// do not share a datalist.
		String listId = name + "list" + Long.toString(System.nanoTime(), 36);
		StringBuilder field = new StringBuilder(fieldInput("text", name, value, required, null, attrs, "list", listId));
		appendString(field, "<datalist id=\"" + listId + "\">");
		if (isNotBlank(list)) {
			// The separator is split on as literal text, so "|" or "." work as written; a blank
			// separator means a comma. Items are trimmed and blank ones skipped.
			for (String item : list.split(java.util.regex.Pattern.quote(isBlank(separator) ? "," : separator))) {
				if (isNotBlank(item)) {
					appendString(field, "<option value=\"" + fieldValue(item.trim()) + "\"></option>");
				}
			}
		}
		appendString(field, "</datalist>");
		return field.toString();
	}

	/** A text input with the listed values (separated by separator) offered as suggestions. */
	protected void renderIpInput(StringBuilder sb, UserContext uc, String name, String value, String list, String separator, boolean required, String... attrs) {
		appendString(sb, "<div class=\"form-group\">" + suggestionField(name, value, list, separator, required, attrs) + "</div>");
	}

	protected void renderDeviceInput(StringBuilder sb, UserContext uc, String name, String value, boolean required, String list, String... attrs) {
		renderIpInput(sb, uc, name, value, list, ",", required, attrs);
	}

	protected void writeFileInput(StringBuilder sb, UserContext uc, String name, String label) {
		fieldGroup(sb, uc, label, fieldInput("file", name, null, false, null, null));
	}

	/** A file input for a picture, showing the current one (currentUrl) when there is one. */
	protected void renderImageUpload(StringBuilder sb, UserContext uc, String name, String currentUrl, String label, String id, String... attrs) {
		fieldGroup(sb, uc, label, (isNotBlank(currentUrl) ? "<img src=\"" + fieldValue(currentUrl) + "\" style=\"max-height:80px;\" /><br/>" : "")
				+ fieldInput("file", name, null, false, null, attrs, "id", id, "accept", "image/*"));
	}

	protected void renderTextArea(StringBuilder sb, UserContext uc, String name, String value, String label, String cssClass, boolean required, String... attrs) {
		StringBuilder field = new StringBuilder();
		appendString(field, "<textarea class=\"form-control" + (isNotBlank(cssClass) ? " " + cssClass : "") + "\" name=\"" + name + "\""
				+ (required ? " required=\"required\"" : ""));
		appendAttributes(field, attrs);
		appendString(field, ">" + (value == null ? "" : value) + "</textarea>");
		fieldGroup(sb, uc, label, field.toString());
	}

	// ---- checkboxes ----

	/** A checkbox for a row of a script-built table (inside a single-quoted string), one value per row. */
	protected String renderCheckbox(String name) {
		// The quotes are backslash-escaped because this goes inside a single-quoted script string.
		// The checkbox has no name, so only the hidden field posts, 0 or 1. It is updated through
		// previousSibling and must stay directly before the checkbox.
		return "<input type=\\'hidden\\' name=\\'" + name + "\\' value=\\'0\\' /><input cbig=\\'1\\' type=\\'checkbox\\' value=\\'1\\'"
				+ " onclick=\\'this.previousSibling.value=(this.checked?1:0)\\' />";
	}

	/** A checkbox posting checkedValue, or uncheckedValue (when not blank) while unchecked. */
	protected void renderCheckboxWithScript(StringBuilder sb, UserContext uc, String name, String checkedValue, String uncheckedValue, boolean checked,
			String label, String onclick, String... attrs) {
		StringBuilder box = new StringBuilder();
		// An unchecked box posts nothing, hence the hidden uncheckedValue after it. When checked,
		// both values post, and getParameter reads the checkbox's value because it comes first.
		appendString(box, "<div class=\"checkbox\"><label><input cbig=\"1\" type=\"checkbox\" name=\"" + name + "\" value=\"" + fieldValue(checkedValue) + "\""
				+ (checked ? " checked=\"checked\"" : ""));
		appendAttributes(box, attrs, "onclick", onclick);
		appendString(box, " /> " + translateLabel(uc, label == null ? "" : label) + "</label>");
		if (isNotBlank(uncheckedValue)) {
			appendString(box, "<input type=\"hidden\" name=\"" + name + "\" value=\"" + fieldValue(uncheckedValue) + "\" />");
		}
		appendString(sb, box + "</div>");
	}

	/** One checkbox of a list (name ending in []), posting its value only when checked. */
	protected void renderCheckboxWithLabel(StringBuilder sb, UserContext uc, String name, String value, boolean checked, String label, String onclick, String... attrs) {
		renderCheckboxWithScript(sb, uc, name, value, null, checked, label, onclick, attrs);
	}

	/** A labelled select whose option values and texts come as two comma lists. */
	protected void writeSelectFormGroupLabeled(StringBuilder sb, UserContext uc, String name, String value, String label, boolean required, String values,
			String texts) {
		// Null texts reuse the values as texts. Missing texts fall back to their value. The
		// selected option is the one whose trimmed value equals value exactly.
		String[] v = values == null ? new String[0] : values.split(",");
		String[] t = texts == null ? v : texts.split(",");
		StringBuilder options = new StringBuilder();
		for (int i = 0; i < v.length; i++) {
			appendString(options, fieldOption(v[i].trim(), i < t.length ? t[i].trim() : v[i].trim(), v[i].trim().equals(value)));
		}
		fieldGroup(sb, uc, label, fieldSelect(name, required, options.toString()));
	}

	/** A labelled text input offering the listed values (separated by separator) as suggestions. */
	protected void writeSelectFormGroup(StringBuilder sb, UserContext uc, String name, String value, String label, boolean required, String list, String separator,
			String... attrs) {
		fieldGroup(sb, uc, label, suggestionField(name, value, list, separator, required, attrs));
	}

	// ---- locations, departments, levels, countries, currencies ----

	private String locationOptions(UserContext uc, String value, boolean any) {
		StringBuilder options = new StringBuilder();
		if (any) {
			// "Any" is selected when no value is given.
			appendString(options, fieldOption("", translateLabel(uc, "Any"), isBlank(value)));
		}
		// With no location list loaded, the user's own location is the only option, and it is
		// selected.
		if (uc.locations == null) {
			appendString(options, fieldOption(uc.getLocationId() + "", uc.getOfficeLocation(), true));
			return options.toString();
		}
		for (int i = 0; i < uc.locations.size(); i++) {
			// the list holds location ID at index ID-1 (UserContext.loadLocations)
			if (uc.locations.get(i) != null) {
				// The option value is index+1; null slots are skipped, so their IDs never appear.
				appendString(options, fieldOption((i + 1) + "", uc.locations.get(i).getName(), (i + 1 + "").equals(value)));
			}
		}
		return options.toString();
	}

	protected void renderLocationSelect(StringBuilder sb, UserContext uc) {
		renderLocationSelect(sb, uc, "", "");
	}

	/** accessIds: the privileges (comma list) that let the user pick another location than his own. */
	protected void renderLocationSelect(StringBuilder sb, UserContext uc, String accessIds) {
		renderLocationSelect(sb, uc, "", accessIds);
	}

	protected void renderLocationSelect(StringBuilder sb, UserContext uc, String value, String accessIds) {
		renderLocationSelect(sb, uc, value, accessIds, null, null);
	}

	protected void renderLocationSelect(StringBuilder sb, UserContext uc, String value, String accessIds, String onchange) {
		renderLocationSelect(sb, uc, value, accessIds, onchange, null);
	}

	protected void renderLocationSelect(StringBuilder sb, UserContext uc, String value, String accessIds, String onchange, String id) {
		// the same rule as buildLocationFilter: "-1" or one of the privileges (35 by default) frees the choice
		boolean anyLocation = "-1".equals(accessIds) || uc.hasAnyAccess(isBlank(accessIds) ? "35" : accessIds);
		// With a single location there is no select, only a hidden LocationID holding the given
		// value or the user's own location.
		if (!uc.isMultiOfficeLocation()) {
			appendString(sb, "<input type=\"hidden\" name=\"LocationID\" value=\"" + (isBlank(value) ? uc.getLocationId() + "" : fieldValue(value)) + "\" />");
		} else if (anyLocation) {
			fieldGroup(sb, uc, uc.getOfficeLocationLabel(), fieldSelect("LocationID", false, locationOptions(uc, value, true), "id", id, "onchange", onchange));
		} else {
			fieldGroup(sb, uc, uc.getOfficeLocationLabel(), fieldSelect("LocationID", false,
					fieldOption(uc.getLocationId() + "", uc.getOfficeLocation(), true), "id", id, "onchange", onchange));
		}
	}

	/** A location select under another field name and label (custom module records). */
	protected void renderOffLocationPicker(StringBuilder sb, UserContext uc, String name, String value, String label, boolean required, String onchange) {
		fieldGroup(sb, uc, label, fieldSelect(name, required, locationOptions(uc, value, true), "onchange", onchange));
	}

	protected void renderDeptSelect(StringBuilder sb, UserContext uc) {
		renderDeptSelect(sb, uc, "", null);
	}

	protected void renderDeptSelect(StringBuilder sb, UserContext uc, String value, String onchange) {
		// "Any" comes first and is selected when no value is given.
		StringBuilder options = new StringBuilder(fieldOption("", translateLabel(uc, "Any"), isBlank(value)));
		if (uc.deptNames == null) {
			// With no department list, only the user's own department is offered, and it is
			// selected only when value matches.
			appendString(options, fieldOption(uc.getDeptId() + "", uc.getDeptName(), (uc.getDeptId() + "").equals(value)));
		} else {
			for (int i = 0; i < uc.deptNames.size(); i++) {
				// index ID-1, as UserContext.loadDeptNames fills it
				if (uc.deptNames.get(i) != null) {
					appendString(options, fieldOption((i + 1) + "", uc.deptNames.get(i), (i + 1 + "").equals(value)));
				}
			}
		}
		fieldGroup(sb, uc, uc.getDepartmentLabel(), fieldSelect("DeptID", false, options.toString(), "onchange", onchange));
	}

	/** The staff level by its ID (the user context holds no list of levels to choose from). */
	protected void renderLevelSelect(StringBuilder sb, UserContext uc) {
		renderLevelSelect(sb, uc, "", null);
	}

	protected void renderLevelSelect(StringBuilder sb, UserContext uc, String value, String onchange) {
		fieldGroup(sb, uc, "Level", fieldInput("number", "Level", value, false, "numeric", null, "min", "0", "onchange", onchange));
	}

	protected void renderCountrySelect(StringBuilder sb, UserContext uc) {
		renderCountrySelect(sb, uc, "");
	}

	/** The country select of the Country page, loaded into the form by the client script. */
	protected void renderCountrySelect(StringBuilder sb, UserContext uc, String value) {
		// target is unique per call. The Country page fills the span, whose hidden Country field
		// carries the value until then. The select id it writes is target+"sel".
		String target = "country" + Long.toString(System.nanoTime(), 36);
		String url = "Country.jsp?ACountryName=Country&ACountryID=" + target + "sel&ACountry="
				+ URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
		fieldGroup(sb, uc, "Country", "<span id=\"" + target + "\"><input type=\"hidden\" name=\"Country\" value=\"" + fieldValue(value) + "\" /></span>"
				+ "<script>pU.geturl(\"" + url + "\",\"" + target + "\");</script>");
	}

	/** Options carry the rate, symbol, name and word of each currency, as the Currency2 page writes them. */
	protected void renderCurrencySelect(StringBuilder sb, UserContext uc, String name, String value, boolean allowEmpty, String label, String onchange, String id) {
		StringBuilder options = new StringBuilder();
		if (allowEmpty) {
			// "Any" carries rate 1 and empty symbol, name and word, so scripts reading these
			// attributes always find them.
			appendString(options, fieldOption("", translateLabel(uc, "Any"), isBlank(value), "togcrate", "1", "valuesymbol", "", "valuename", "", "valueword", ""));
		}
		if (uc.currencies == null) {
			// With no currency list, only the user's own currency is offered, and it is selected.
			appendString(options, fieldOption(uc.getCurrencyId() + "", uc.getCurrencyName(), true, "togcrate", "1",
					"valuesymbol", uc.getCurrencyHtmlEntity(), "valuename", uc.getCurrencyName(), "valueword", uc.getCurrencyWord()));
		} else {
			for (Currency c : uc.currencies) {
				if (c != null) {
					appendString(options, fieldOption(c.getId() + "", c.getName(), (c.getId() + "").equals(value), "togcrate", c.getRate() + "",
							"valuesymbol", c.getHtmlEntity(), "valuename", c.getName(), "valueword", c.getWord()));
				}
			}
		}
		// The field name defaults to "Currency", and the id is left out when blank.
		fieldGroup(sb, uc, label, fieldSelect(isBlank(name) ? "Currency" : name, false, options.toString(), "id", isBlank(id) ? null : id, "onchange", onchange));
	}

	protected void renderOptionalCurrencySelect(StringBuilder sb, UserContext uc) {
		renderOptionalCurrencySelect(sb, uc, "");
	}

	/** The currency of a filter or a record; one currency only: a hidden field with it. */
	protected void renderOptionalCurrencySelect(StringBuilder sb, UserContext uc, String value) {
		// With a single currency there is no select, only a hidden Currency holding the given
		// value or the user's own currency.
		if (!uc.isMultiCurrency()) {
			appendString(sb, "<input type=\"hidden\" name=\"Currency\" value=\"" + (isBlank(value) ? uc.getCurrencyId() + "" : fieldValue(value)) + "\" />");
		} else {
			renderCurrencySelect(sb, uc, "Currency", value, true, "Currency", null, null);
		}
	}

	// ---- dates and times: a date posts as yyyy-MM-dd, with its time in name_timefactor (getZonedDateParam) ----

	private String dateValue(String value) {
		// Blank and "-1" both mean no date.
		if (isBlank(value) || "-1".equals(value.trim())) {
			return "";
		}
		value = value.trim();
		// Text not starting with four digits and a dash is read with the user's datePattern and
		// rewritten as yyyy-MM-dd. If parsing fails, the text passes on unchanged.
		if (!value.matches("\\d{4}-.*")) {
			// a date written in the user's pattern (formatDateDefault): a date input takes yyyy-MM-dd
			try {
				value = java.time.LocalDate.parse(value, java.time.format.DateTimeFormatter.ofPattern(datePattern)).toString();
			} catch (RuntimeException e) {
				// not a date in that pattern: given as it stands
			}
		}
		// A value shaped like "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-ddTHH:mm" keeps only its first 10
		// characters, the form a date input accepts.
		return value.length() > 10 && (value.charAt(10) == ' ' || value.charAt(10) == 'T') ? value.substring(0, 10) : value;
	}

	private String dateTimeValue(String value) {
		if (isBlank(value) || "-1".equals(value.trim())) {
			return "";
		}
		// The space becomes "T", and the value is cut to 16 characters ("yyyy-MM-ddTHH:mm"), the
		// datetime-local form; seconds are dropped.
		value = value.trim().replace(' ', 'T');
		return value.length() > 16 ? value.substring(0, 16) : value;
	}

	private String dateField(String name, String value, String time, boolean required) {
		// name_timefactor is written only when a time is given.
		return fieldInput("date", name, dateValue(value), required, null, null)
				+ (isNotBlank(time) ? "<input type=\"hidden\" name=\"" + name + "_timefactor\" value=\"" + fieldValue(time) + "\" />" : "");
	}

	/** A date without a label, for a table row. */
	protected void renderDateInput(StringBuilder sb, UserContext uc, String name, String value, String time, boolean required) {
		appendString(sb, dateField(name, value, time, required));
	}

	protected void renderDateDropdown(StringBuilder sb, UserContext uc, String name, String label) {
		renderDateDropdown(sb, uc, name, "", "", label, false);
	}

	protected void renderDateDropdown(StringBuilder sb, UserContext uc, String name, String value, String label) {
		renderDateDropdown(sb, uc, name, value, "", label, false);
	}

	protected void renderDateDropdown(StringBuilder sb, UserContext uc, String name, String value, String time, String label) {
		renderDateDropdown(sb, uc, name, value, time, label, false);
	}

	protected void renderDateDropdown(StringBuilder sb, UserContext uc, String name, String value, String time, String label, boolean required) {
		fieldGroup(sb, uc, label, dateField(name, value, time, required));
	}

	protected void renderDateSelectRequired(StringBuilder sb, UserContext uc, String name, String label) {
		renderDateDropdown(sb, uc, name, "", "", label, true);
	}

	protected void renderDateSelectRequired(StringBuilder sb, UserContext uc, String name, String value, String time, String label) {
		renderDateDropdown(sb, uc, name, value, time, label, true);
	}

	/** A date stored as it is entered (no time zone), such as a date of birth. */
	protected void renderDayMonthYearSelect(StringBuilder sb, UserContext uc, String name, String value, String label, boolean required, String... attrs) {
		fieldGroup(sb, uc, label, fieldInput("date", name, dateValue(value), required, null, attrs));
	}

	protected void renderDateTime(StringBuilder sb, UserContext uc, String name, String value, String label, boolean required) {
		fieldGroup(sb, uc, label, fieldInput("datetime-local", name, dateTimeValue(value), required, null, null));
	}

	/** The date and time a to-do was done, posted as Date. */
	protected void appendDateTimeField(StringBuilder sb, UserContext uc, String label) {
		renderDateTime(sb, uc, "Date", "", label, true);
	}

	protected void writeTimeField(StringBuilder sb, UserContext uc, String name, String value, String label, boolean required) {
		// "-1" means no time and shows an empty field.
		fieldGroup(sb, uc, label, fieldInput("time", name, "-1".equals(value) ? "" : value, required, null, null));
	}

	private String rangeFields(UserContext uc, String type, String startName, String startValue, String stopName, String stopValue, boolean required) {
		return "<div class=\"input-group\">" + fieldInput(type, startName, startValue, required, null, null)
				+ "<span class=\"input-group-addon\">" + translateLabel(uc, "to") + "</span>"
				+ fieldInput(type, stopName, stopValue, required, null, null) + "</div>";
	}

	/** The startDate/stopDate filter of the list pages, empty (the list then takes today). */
	protected void renderBlankDateRange(StringBuilder sb, UserContext uc) {
		renderDateRange(sb, uc, "", "startDate", "", "stopDate", "", false);
	}

	protected void renderRequiredDateRange(StringBuilder sb, UserContext uc) {
		renderDateRange(sb, uc, "", "startDate", "", "stopDate", "", true);
	}

	protected void renderLabeledDateRange(StringBuilder sb, UserContext uc, String label) {
		renderDateRange(sb, uc, label, "startDate", "", "stopDate", "", false);
	}

	protected void renderLabeledDateRange(StringBuilder sb, UserContext uc, String label, boolean required) {
		renderDateRange(sb, uc, label, "startDate", "", "stopDate", "", required);
	}

	/** The date range again with the dates the request carries. */
	protected void renderDateRange(HttpServletRequest request, StringBuilder sb, UserContext uc) {
		renderDateRange(sb, uc, "", "startDate", getParamString(request, "startDate"), "stopDate", getParamString(request, "stopDate"), false);
	}

	protected void renderDateRange(StringBuilder sb, UserContext uc, String label, String startName, String startValue, String stopName, String stopValue, String id) {
		renderDateRange(sb, uc, label, startName, startValue, stopName, stopValue, id, false, false);
	}

	protected void renderDateRange(StringBuilder sb, UserContext uc, String label, String startName, String startValue, String stopName, String stopValue, boolean required) {
		renderDateRange(sb, uc, label, startName, startValue, stopName, stopValue, null, required, false);
	}

	protected void renderDateRange(StringBuilder sb, UserContext uc, String label, String startName, String startValue, String stopName, String stopValue,
			String id, boolean required, boolean withTime) {
		String type = withTime ? "datetime-local" : "date";
		// Blank field names fall back to startDate and stopDate; the values are converted for a
		// date or datetime-local input.
		String html = rangeFields(uc, type, isBlank(startName) ? "startDate" : startName, withTime ? dateTimeValue(startValue) : dateValue(startValue),
				isBlank(stopName) ? "stopDate" : stopName, withTime ? dateTimeValue(stopValue) : dateValue(stopValue), required);
		// The label defaults to "Date Range", and the wrapper div is added only when an id is
		// given.
		fieldGroup(sb, uc, isBlank(label) ? "Date Range" : label, isBlank(id) ? html : "<div id=\"" + id + "\">" + html + "</div>");
	}

	protected void renderDateRangeSimple(StringBuilder sb, UserContext uc, String label, String startValue, String stopValue, String id) {
		renderDateRange(sb, uc, label, "startDate", startValue, "stopDate", stopValue, id);
	}

	/** The start and end date and time of a to-do (startDate/stopDate, read by getZonedDateTimeParam). */
	protected void appendDateRangeFields(StringBuilder sb, UserContext uc) {
		appendDateRangeFields(sb, uc, "", "");
	}

	protected void appendDateRangeFields(StringBuilder sb, UserContext uc, String startValue, String stopValue) {
		renderDateRange(sb, uc, "Date/Time", "startDate", startValue, "stopDate", stopValue, null, true, true);
	}

	protected void renderTimeRange(StringBuilder sb, UserContext uc, String label, String startName, String startValue, String stopName, String stopValue, boolean required) {
		// "-1" at either end means no time and shows an empty field.
		fieldGroup(sb, uc, label, rangeFields(uc, "time", startName, "-1".equals(startValue) ? "" : startValue, stopName, "-1".equals(stopValue) ? "" : stopValue, required));
	}

	protected void renderTimeRangeNamed(StringBuilder sb, UserContext uc, String label, String startValue, String stopValue) {
		renderTimeRange(sb, uc, label, "startTime", startValue, "stopTime", stopValue, false);
	}

	// ---- popup pickers ----

	private String pickerField(String pickerType, String name, String value, boolean readonly, boolean required, boolean multiple, String... attrs) {
		// readonly and multiselect are written only when set. Browser autocomplete is off so its
		// suggestions do not cover the picker. The search icon clicks the input, which opens the
		// picker.
		return "<div class=\"input-group\">" + fieldInput("text", name, value, required, "PopupControl", attrs, "popupclass", pickerType,
				"readonly", readonly ? "readonly" : null, "multiselect", multiple ? "1" : null, "autocomplete", "off")
				+ "<span class=\"input-group-addon link\" onclick=\"$(this).prev().click()\"><i class=\"fa fa-search\"></i></span></div>";
	}

	/** The full picker: the value input, and display, the text shown for the picked record. */
	protected void renderPopupPicker(StringBuilder sb, UserContext uc, String pickerType, String name, String value, String label, boolean readonly,
			boolean required, String display, String... attrs) {
		fieldGroup(sb, uc, label, pickerField(pickerType, name, value, readonly, required, false, attrs)
				+ "<div class=\"popupdisplay\">" + (display == null ? "" : display) + "</div>");
	}

	protected void renderPopupPicker(StringBuilder sb, UserContext uc, String pickerType, String name, String value, String label) {
		renderPopupPicker(sb, uc, pickerType, name, value, label, false, false, "");
	}

	protected void renderPopupPicker(StringBuilder sb, UserContext uc, String pickerType, String name, String value, String label, String... attrs) {
		renderPopupPicker(sb, uc, pickerType, name, value, label, false, false, "", attrs);
	}

	protected void renderPopupPicker(StringBuilder sb, UserContext uc, String pickerType, String name, String value, String label, String display) {
		renderPopupPicker(sb, uc, pickerType, name, value, label, false, false, display);
	}

	protected void renderPopupPicker(StringBuilder sb, UserContext uc, String pickerType, String name, String value, String label, String display, String... attrs) {
		renderPopupPicker(sb, uc, pickerType, name, value, label, false, false, display, attrs);
	}

	protected void renderPopupPickerWithoutValue(StringBuilder sb, UserContext uc, String pickerType, String name, String label, String... attrs) {
		renderPopupPicker(sb, uc, pickerType, name, "", label, false, false, "", attrs);
	}

	protected void renderRequiredPopupPicker(StringBuilder sb, UserContext uc, String pickerType, String name, String label, String... attrs) {
		renderPopupPicker(sb, uc, pickerType, name, "", label, false, true, "", attrs);
	}

	/** A picker without a label, for a table row. */
	protected void renderReadonlyPopupPicker(StringBuilder sb, UserContext uc, String pickerType, String name, String value, boolean readonly, boolean required,
			String display, String... attrs) {
		// Unlike renderPopupPicker, the display div is written only when display is not blank.
		appendString(sb, pickerField(pickerType, name, value, readonly, required, false, attrs) + (isNotBlank(display) ? "<div class=\"popupdisplay\">" + display + "</div>" : ""));
	}

	/** A picker that gathers several IDs, comma separated. */
	protected void renderMultiSelectPicker(StringBuilder sb, UserContext uc, String pickerType, String name, String value, String label, boolean required, String... attrs) {
		fieldGroup(sb, uc, label, pickerField(pickerType, name, value, false, required, true, attrs));
	}

	protected void writeProductCategoryPicker(StringBuilder sb, String scriptName, UserContext uc) {
		writeProductCategoryPicker(sb, scriptName, uc, false, false);
	}

	protected void writeProductCategoryPicker(StringBuilder sb, String scriptName, UserContext uc, boolean readonly, boolean required) {
		renderPopupPicker(sb, uc, "prodcategorypicker", "CategoryID", "", uc.getCategoryLabel(), readonly, required, "", "id", scriptName + "CategoryID");
	}

	protected void writeProductClassPicker(StringBuilder sb, String scriptName, UserContext uc) {
		writeProductClassPicker(sb, scriptName, uc, false, false);
	}

	protected void writeProductClassPicker(StringBuilder sb, String scriptName, UserContext uc, boolean readonly, boolean required) {
		renderPopupPicker(sb, uc, "prodclasspicker", "ClassID", "", uc.getClassLabel(), readonly, required, "", "id", scriptName + "ClassID");
	}

	// ---- expense (fund) category and sub-category ----

	private String fundOptions(MySqlDatabase db, UserContext uc, String sql, String key, String selected) {
		// "Select" is first and selected when nothing is chosen. key, when given, binds the
		// query's only parameter. On an SQL error, the error is logged and the options built so
		// far are returned.
		StringBuilder options = new StringBuilder(fieldOption("", translateLabel(uc, "Select"), isBlank(selected)));
		try (PreparedStatement ps = db.getConnection().prepareStatement(sql)) {
			if (key != null) {
				ps.setString(1, key);
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					appendString(options, fieldOption(rs.getString("ID"), rs.getString("Name"), rs.getString("ID").equals(selected)));
				}
			}
		} catch (SQLException e) {
			logSqlError(sql, e, uc, getServletName());
		}
		return options.toString();
	}

	protected void writeFundPicker(StringBuilder sb, UserContext uc, MySqlDatabase db, String scriptName) {
		writeFundPicker(sb, uc, db, scriptName, "", "", "", false);
	}

	protected void writeFundPicker(StringBuilder sb, UserContext uc, MySqlDatabase db, String scriptName, String label) {
		writeFundPicker(sb, uc, db, scriptName, label, "", "", false);
	}

	protected void writeFundPicker(StringBuilder sb, UserContext uc, MySqlDatabase db, String scriptName, String label, String categoryId, String subCategoryId) {
		writeFundPicker(sb, uc, db, scriptName, label, categoryId, subCategoryId, false);
	}

	/** CategoryID and SubCategoryID from expense_category / expense_subcategory; a new category reloads the sub-categories. */
	protected void writeFundPicker(StringBuilder sb, UserContext uc, MySqlDatabase db, String scriptName, String label, String categoryId, String subCategoryId,
			boolean required) {
		String prefix = isBlank(label) ? "" : label + " ";
		// Changing the category reloads the sub-category select (scriptName+"SubCategoryID") from
		// Fin_ExpensesSubCategorygetter with the chosen ID. Only active categories are listed.
		fieldGroup(sb, uc, prefix + translateLabel(uc, "Category"), fieldSelect("CategoryID", required,
				fundOptions(db, uc, "SELECT `ID`,`Name` FROM `expense_category` WHERE `Status`=1 ORDER BY `Name`", null, categoryId),
				"id", scriptName + "CategoryID", "onchange",
				"pU.geturl('Fin_ExpensesSubCategorygetter.jsp?rpMode=1&CategoryID='+this.value,'" + scriptName + "SubCategoryID')"));
		fieldGroup(sb, uc, prefix + translateLabel(uc, "Sub-Category"), fieldSelect("SubCategoryID", required,
				isBlank(categoryId) ? fieldOption("", translateLabel(uc, "Select"), true)
						: fundOptions(db, uc, "SELECT `ID`,`Name` FROM `expense_subcategory` WHERE `CategoryID`=? ORDER BY `Name`", categoryId, subCategoryId),
				"id", scriptName + "SubCategoryID"));
	}

	/** Options "category-subcategory" for a script-built row (no single quotes). */
	protected void writeCategoryOptions(StringBuilder sb, UserContext uc, MySqlDatabase db, int categoryId, int subCategoryId) {
		String sql = "SELECT `expense_subcategory`.`ID`,`expense_subcategory`.`CategoryID`,`expense_category`.`Name` AS `Category`,`expense_subcategory`.`Name`"
				+ " FROM `expense_subcategory`,`expense_category` WHERE `expense_category`.`ID`=`expense_subcategory`.`CategoryID` AND `expense_category`.`Status`=1"
				+ " ORDER BY `expense_category`.`Name`,`expense_subcategory`.`Name`";
		try (PreparedStatement ps = db.getConnection().prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				// The value joins both IDs, so category 3 with sub-category 12 gives "3-12".
				// Single quotes in names become &#39; because the options go into a single-quoted
				// script string.
				appendString(sb, fieldOption(rs.getInt("CategoryID") + "-" + rs.getInt("ID"),
						(rs.getString("Category") + " / " + rs.getString("Name")).replace("'", "&#39;"),
						rs.getInt("CategoryID") == categoryId && rs.getInt("ID") == subCategoryId));
			}
		} catch (SQLException e) {
			logSqlError(sql, e, uc, getServletName());
		}
	}

	// ---- charts and tables ----

	/** Closes the search form (writeFetchDataForm), then the chart target the page's drawchart script fills. */
	protected void writeChartDataTargets(StringBuilder sb, UserContext uc, String scriptName) {
		writeFetchDataForm(sb, uc, scriptName);
	}

	/** The same, the fetch button reading buttonLabel. */
	protected void writeChartDataTargets(StringBuilder sb, UserContext uc, String scriptName, String buttonLabel) {
		StringBuilder close = new StringBuilder();
		writeChartDataTargets(close, uc, scriptName);
		// Every occurrence of the translated "Fetch Data" in the closing markup is replaced with
		// the translated buttonLabel.
		appendString(sb, close.toString().replace(translateLabel(uc, "Fetch Data"), translateLabel(uc, buttonLabel)));
	}

	protected String buildHtmlTable(String[][] table) {
		StringBuilder sb = new StringBuilder();
		appendTable(sb, table);
		return sb.toString();
	}

	// ---- utilities called by the pages ----

    // NULL and blank safe: 0 when the parameter is not given
    public double getDoubleParam(HttpServletRequest request, String key) {
        // A blank or missing parameter gives 0. Text that stays non-numeric after cleaning throws
        // NumberFormatException from Double.parseDouble.
        String value = getParam(request, key);
        if (isBlank(value)) {
            return 0;
        }
        return Double.parseDouble(cleanNumericSigned(value.trim())); // the client script writes amounts with grouping commas
    }

    // a numeric value that was not provided reads as 0
    protected boolean isMissing(double value) {
        // A value that really is 0 cannot be told apart from one that was never given.
        return value == 0;
    }

    // whole or decimal number, optionally negative
    protected boolean isNumber(String data) {
        if (isBlank(data)) {
            return false;
        }
        // "-3" and "1.5" pass; "+2", "1.", ".5" and "1e3" do not.
        return data.trim().matches("-?\\d+(\\.\\d+)?");
    }

    // record IDs start at 1
    protected boolean isValidId(String data) {
        return isNumber(data) && parseIntSafe(data) > 0;
    }

    protected boolean isValidId(int id) {
        return id > 0;
    }

    // keeps only digits and commas of a comma separated list of IDs
    protected String sanitizeIdList(String list) {
        if (list == null) {
            return "";
        }
        // "4, 7, 9" gives "4,7,9"; empty items such as "1,,2" are kept.
        return list.replaceAll("[^0-9,]+", "");
    }

    // drops the message, notice and error that are waiting to be shown
    protected void clearMessages(UserContext uc) {
        // Clears all three, so none of them is shown on the next page.
        uc.clearMessage();
        uc.clearNotice();
        uc.clearError();
    }
}
