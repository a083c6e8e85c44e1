/*
 * Renders the sign-in page as one HTML document. processRequest appends the head, the form, the
 * footer and the script blocks to a StringBuilder through the inherited write and append helpers,
 * then sets headers and prints the buffer to the response writer in one call. Request parameters
 * decide the optional parts (debugmode, sil, sfp), the session attribute loginrepeated adds a
 * captcha field, and server config supplies OrgName and _OID. renderPage has an empty body. Form
 * field ids reach res/js/login.js only through script variables, so the ids in the markup and in
 * those variables must stay identical.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

@WebServlet(name = "Login", urlPatterns = {"", "/index", "/index.jsp" ,"/login","/login.jsp"})
public class LoginServlet extends BaseServlet {

	@Override
	protected void renderPage(HttpServletRequest req, HttpServletResponse response, UserContext userContext,MySqlDatabase db, int mainpage) {
	}

	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, final UserContext userContext) throws java.io.IOException {

		StringBuilder rows = new StringBuilder();
		// Cpage is escaped before it is echoed into a hidden input's value attribute; a null is
		// turned into an empty string so the concatenation never writes the text null.
		String Cpage = htmlEscape(getParamString(request, "Cpage"));
		if (Cpage == null) {
			Cpage = "";
		}
		// These names serve both as HTML ids or names and as the values of the matching JavaScript
		// variables written near the end, so renaming one here changes both places consistently.
		final String fID = "ID";
		final String password = "Password";
		final String password1 = "Password1";
		final String fname = "loginform";
		final String formdata = "";


		// The head section must be fully written and closed before the body markup below is
		// appended, because the buffer is emitted in append order.
		writeDoctype(rows, userContext);
		writeTitle(rows, userContext, userContext.serverConfig.getProperty("OrgName"));
		writeMetaTags(rows, userContext);
		writeBootstrapCss(rows, userContext);
		writeHeadEnd(rows, userContext);

		appendString(rows, "<body class=\"hold-transition login-page\"><div class=\"login-box\">"
				+ "<noscript class=\"alert alert-error \">" + translateLabel(userContext, "Please enable JAVASCRIPT ") + "</noscript>"
				+ "<div id=\"responsetarget\" >");
		appendMessages(rows, userContext);
		appendString(rows, "</div>"
				+ "<div class=\"login-box-body\">"
				+ "    <p class=\"login-box-msg\">" + userContext.serverConfig.getProperty("OrgName") + "</p>"
				+ "    <form "
				+ "id=\"" + fname + "\""
				+ " class=\"\" method=\"post\" name=\"" + fname + "\" onsubmit=\"return valid()\" " + getAutocompleteOffAttrs() + ">"
				+ "<input  name=\"relogin_geoid\" id=\"relogin_geoid\" type=\"hidden\" value=\"" + userContext.sessionIndex + "\" />"
				+ "<input id=\"locip\"  name=\"locip\" type=\"hidden\"  value=\"\"/>"
				+ "<input id=\"cityregionip\"  name=\"cityregionip\" type=\"hidden\"  value=\"\"/>"
				+ "<input id=\"ispip\"  name=\"ispip\" type=\"hidden\"  value=\"\"/>"
				+ ((isBlank(getParam(request, "sil"))) ? "<input id=\"ignoresession\"  name=\"IgnoreSession\" type=\"hidden\"  value=\"\"/>" : "")


				+ "<input id=\"bid\"  name=\"bid\" type=\"hidden\"  value=\"\"/>"
				+ "<input id=\"dname\"  name=\"dname\" type=\"hidden\"  value=\"\"/>"
				+ "<input id=\"mc\"  name=\"mc\" type=\"hidden\"  value=\"\"/>"
				+ "<input  name=\"formdata\" type=\"hidden\"  value=\"" + formdata + "\"/>"
				+ "<input id=\"smallscreen\" name=\"smallscreen\" type=\"hidden\"  value=\"0\"/>"
				+ "<input name=\"Cpage\" type=\"hidden\" value=\"" + Cpage + "\"/>"
		);
		// Hidden tokens are written inside the form, so they are submitted together with the
		// credentials.
		writeHiddenTokens(rows, "", userContext);

		if (isNotNullString(getParam(request, "debugmode"))) {
			appendString(rows, "<input type=\"hidden\" name=\"debugmode\" value=\"1\" />");
		}
		if (isNotNullString(getParam(request, "sil"))) {
			appendString(rows, "<div class=\"form-group has-feedback form-control shouldhidelogin\">"
					+ "<div class=\"col-xs-2 shouldhidelogin\"><input id=\"ignoresession\" name=\"IgnoreSession\" value=\"1\" cbig=\"1\" type=\"checkbox\"  /></div>"
					+ "<label class=\"col-xs-10\">" + translateLabel(userContext, "Delete the signed-in session") + "</label>"
					+ "</div>");
		}
		// An editable Org-ID box appears only when isWeb is set and the configured _OID is empty;
		// otherwise the configured value travels in a hidden field so the form always posts _OID.
		if (isWeb && userContext.serverConfig.getProperty("_OID").isEmpty()) {
			appendString(rows, "<div class=\"form-group has-feedback\">"
					+ "<input name=\"_OID\" id=\"_OID\" value=\"" + userContext.serverConfig.getProperty("_OID") + "\" type=\"text\"  class=\"form-control\" placeholder=\"Org-ID\" title=\"" + translateLabel(userContext, "Enter Your Organization ID") + "\" required>"
					+ "<span class=\"glyphicon glyphicon-king form-control-feedback\"></span>"
					+ "</div>");
		} else {
			appendString(rows, "<input name=\"_OID\" type=\"hidden\" id=\"_OID\"  value=\"" + (userContext.serverConfig.getProperty("_OID")) + "\"/>");
		}
		// The visible password box has an id but no name attribute, so browsers never submit it;
		// only the hidden Password field with a name is posted, and its id is passed to login.js
		// below.
		appendString(rows, "<div class=\"form-group has-feedback shouldhidelogin\"><input  autofocus name=\"" + fID + "\" id=\"" + fID + "\" type=\"text\"  class=\"form-control\" placeholder=\"" + translateLabel(userContext, "User-ID") + " e.g 1\" title=\"" + translateLabel(userContext, "Enter Your User ID") + "\" required " + getAutocompleteOffAttrs() + ">"
				+ "<span class=\"glyphicon glyphicon-user form-control-feedback\"></span>"
				+ "</div>"
				+ "<div class=\"form-group has-feedback shouldhidelogin\">"
				+ "<input  id=\"" + password1 + "\" type=\"password\" class=\"form-control\" placeholder=\"" + translateLabel(userContext, "Password") + " e.g admin\" title=\"" + translateLabel(userContext, "Enter Your Password") + "\"  required " + getAutocompleteOffAttrs() + ">"
				+ "<input name=\"" + password + "\" id=\"" + password + "\" type=\"password\" class=\"hide\"  style=\"display:none;\">"
				+ "<span class=\"glyphicon glyphicon-lock form-control-feedback\"></span>"
				+ "</div>");


		// Passing true creates a session when none exists, so a first-time visitor gets one here.
		HttpSession session = request.getSession(true);
		// The captcha block is added once the repeat counter parses above 2, so a value of 3 shows
		// it and 2 does not.
		if (session.getAttribute("loginrepeated") != null && parseIntSafe(session.getAttribute("loginrepeated").toString()) > 2) {
			appendString(rows,
					"<div class=\"form-group text-center \"><img src='captcha.jsp' /></div><div class=\"form-group has-feedback\">"
					+ "          <input name=\"CAPTCHA\"   id=\"catpcha\" type=\"text\" class=\"form-control\" placeholder=\""
					+ translateLabel(userContext, "Enter the code displayed above") + "\" title=\"" + translateLabel(userContext, "Enter Codes Displayed by the image") + "\" required " + getAutocompleteOffAttrs() + ">"
					+ "<span class=\"glyphicon glyphicon-sunglasses form-control-feedback\"></span>"
					+ "</div>");
		}
		appendString(rows,
				"<div class=\"row\">"
				+ "<div class=\"col-xs-8 \">");

		// The reset link is shown only when sfp is present, and its value is HTML-escaped before
		// being placed in the href.
		String showforgetpassword = getParam(request, "sfp");
		if (isNotNullString(showforgetpassword)) {
			appendString(rows, "<a href='ResetUserOnePassword.jsp?sfp=" + htmlEscape(getParam(request, "sfp")) + "'>" + translateLabel(userContext, "Forgot Password?") + "</a>");
		}
		// The submit button starts hidden with display:none, so signing in relies on page scripts
		// to reveal it.
		appendString(rows, "</div><!-- /.col -->"
				+ "<div class=\"col-xs-4 shouldhidelogin\">"
				+ "          <button id=\"submitbuton\" style=\"display:none;\" type=\"submit\" class=\"btn btn-primary btn-block btn-flat\">" + translateLabel(userContext, "Sign-In") + "<i class='glyphicon glyphicon-log-in'></i></button>"
				+ "</div>"
				+ "<!-- /.col -->"
				+ "</div>"
				+ "    </form>"
				+ "   \n"
				+ "   \n"

				+ "</div>" //end of boxbody
				+ "<!-- /.login-box-body -->"
				+ "<p class=\"text-center shouldhidelogin\"><b>" + revision + "</b> " + version + "." + copyrightYear + "</p>"
				+ "");

		// The language picker exists only in dev mode; languageCodes and languageNames are read by
		// the same index, so both arrays must have the same length and order, and the option whose
		// code matches translationLang, ignoring case, is preselected.
		if (isDevMode) {
			appendString(rows, "<p class=\"text-center shouldhidelogin\">Language: <select onchange=\"setCookie('__lang',this.value,365)\"> ");
			for (int i = 0; i < languageCodes.length; i++) {
				appendString(rows, "<option value=\"" + languageCodes[i] + "\" " + (userContext.translationLang.equalsIgnoreCase(languageCodes[i]) ? "selected" : "") + ">" + languageNames[i] + "</option>");
			}
			appendString(rows, "</select></p>");
		}
		appendString(rows, "</div><!-- /.login-box -->");

		writeJQuery(rows, userContext);
		// These variables give login.js the field ids and form name; the script is loaded async
		// with versionQuery appended to its URL.
		appendString(rows, "<script type=\"text/javascript\" language=\"JavaScript\">var ID=\"" + fID + "\";\n"
				+ "var Password=\"" + password + "\";\n"
				+ "var Password1=\"" + password1 + "\";"
				+ "var loginform=\"" + fname + "\";"
				+ "</script>"
				+ "<script async src=\"res/js/login.js" + versionQuery + "\"></script>");

		appendString(rows, "<script type=\"text/javascript\" language=\"JavaScript\">"
				+ "var $isweb=" + isWeb + ";\n"
				+ " var ApplicationID=" + revision + ";\n"
				+ " var ApplicationVersion=" + version + ";\n"
				+ "var usingAppClient=" + (userContext.usingAppClient ? 1 : 0) + ";\n"
				+ "  var pU = {};\n"
				+ "");

		int useServiceWorker = 1;
		// deviceName is expected as type:version; for example Firefox:66 turns the service worker
		// off, while Firefox:67 or any other browser type keeps it on.
		String[] typeAndVersion = userContext.deviceName.split(":");
		if (typeAndVersion[0].equalsIgnoreCase("Firefox") && parseIntSafe(typeAndVersion[1]) < 67) {
			useServiceWorker = 0;
		}
		// When the service worker is used, the emitted text ends with else, so the
		// applicationCache iframe is added only in browsers without serviceWorker support; when it
		// is off, the applicationCache check runs on its own.
		appendString(rows, ((useServiceWorker != 0) ? "if('serviceWorker' in navigator) {\n"
				+ "  navigator.serviceWorker\n"
				+ "           .register('/login_sw.js')\n"
				+ "           .then(function(registration) {  });\n"
				+ "}\nelse " : "")
				+ "if('applicationCache' in window) \n"
				+ " {\n"
				+ "    var iframe = document.createElement('iframe');\n"
				+ "    iframe.style.display = 'none';\n"
				+ "    iframe.src = 'appcache.html'\n"
				+ "    document.body.appendChild(iframe);\n"
				+ "    console.log('Iframe loaded for AppCache management');\n"
				+ "  }\n"
				+ "</script>");

		writeCryptoJs(rows, userContext);
		writeBodyEnd(rows, userContext);

		setHtmlHeaders(response);
		// Cache headers are set only for a request without a query string, so any parameterised
		// form, for example one with sil or sfp, is not given them.
		if (isBlank(request.getQueryString())) {
			setCacheHeaders(response, 5, 24, 60);
		}
		// The whole page is written in one call only after all headers are set, since headers
		// cannot change once body output has started.
		printObject(response.getWriter(), rows);

		rows = null;
	}

	@Override
	public String getServletInfo() {
		return "login form";
	}

}
