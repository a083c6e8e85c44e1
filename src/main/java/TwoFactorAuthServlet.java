/*
 * Serves the second-factor page after password login. Mode 3 checks a code against the
 * authenticator, with the value held in userAgent passed as its secret. Modes 4 and 5 generate a
 * six-digit code, held in loginAttempts, and send it by email or SMS. A session counter,
 * twofa_repeated, tracks failed attempts: it unlocks a resend link, then a recovery-phrase form,
 * and above 10 it forces logout. A valid entry records the client in `users_pw`, unlocks the
 * account and redirects by script; otherwise the form is rendered again.
 */
import com.warrenstrange.googleauth.GoogleAuthenticator;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

@WebServlet(name = "User_2fa", urlPatterns = { "/User_2fa.jsp" })
public class TwoFactorAuthServlet extends BaseServlet {

	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse  response, MySqlDatabase db , UserContext user) throws java.io.IOException {

		// accountLocked is cleared only for the validateSession call and set again at once, so the
		// session check passes while the rest of the page stays locked until a code is accepted.
		user.accountLocked = false;
		validateSession(request, response, user, db  , 0 , false);
		user.accountLocked = true;
		StringBuilder builder = new StringBuilder();
		int maxRetryNum=0;

		final HttpSession session = request.getSession(true);

		final Object sRetry = session.getAttribute("twofa_repeated");
		if (sRetry != null) {
			maxRetryNum = (int) sRetry;
		}

		if (maxRetryNum > 10) {// force to logout
			appendString(builder,"<script type=\"text/javascript\"> window.location=\"logout.jsp\"; </script>");
			session.removeAttribute("twofa_repeated");
			setHtmlHeaders(response);
			printObject(response.getWriter(), builder);
			builder = null;
			throwFinished();
		}

		final boolean shouldResend = getAbsIntValue(request, "shouldresend") == 1  ;

		// A new code is made only when none is pending (loginAttempts is 0) or a resend is asked
		// for, and only for modes 4 and 5. A successful check resets loginAttempts to 0, which
		// allows the next code.
		if ((user.loginAttempts == 0 || shouldResend) && ( user.failedLogins == 4 || user.failedLogins == 5 ) ) {

			user.loginAttempts = randomNumberWithDigits(6);
			maxRetryNum=0;

			if(user.debugLogging) {
				System.out.println("Token Code generated");
			}



			if ( user.failedLogins == 4) {

				int  providerSnap =  user.getMailProvider();
				// On web, when mail is disabled, the provider is switched to 5 just for this
				// message and restored afterwards from providerSnap.
				if(isWeb && (user.getMailEnabled()==0)) {
					user.setMailProvider( 5 );
				}

				sendMailWithLog(db, user, 0, user.getExMail(), "Access Verification code", "Hello " + user.getTitleAndFirstName() + ", " + "<br/>Verification code: "+"<b>"+user.loginAttempts+"</b>"+" <br/>for access to your "+user.getCompanyName()+" account."   + "<br/><br/>This code will expire in 20 minutes"
						+"<br/><br/>If you did not attempt to sign in to your account and yet you received this mail, please change your account password immediately.", null, false,false,null);
				if(isWeb) {  
					user.setMailProvider(providerSnap);
				}
			}

			if ( user.failedLogins == 5) {
				// The SMS text is cut with substringRange(…, 0, 159) to keep it to one message.
				sendSmsTo(user, user.getMobileNumber(), user.getSettingText("SMSSender"), substringRange(("Verification code: "+user.loginAttempts+" \nfor access to "+user.getCompanyName()+""+" This code will expire in 20 minutes"), 0, 159), false, false, null);
			}

		}
		//try proceed

		if (isNotBlank(getParam(request,"proceed"))) {
			try {

				String bpage = "home.jsp";

				if (!user.getAutoLoad().isEmpty()) {
					bpage += "?_autoloadm=1";
				}

				boolean isValid = false;

				// After more than 5 failures the recovery phrase replaces the token. It is the
				// upper-case SHA-1 hex of failedLogins, a space and userAgent. A dash is inserted
				// at r+1 for r = 4, 9, … below the original length, and each insert shifts later
				// text. The first group therefore keeps 5 characters and later groups 4, 48
				// characters in all.
				if (maxRetryNum > 5 && isNotBlank(getParam(request,"recoverycode"))) {
					final StringBuilder builder1 = new StringBuilder(sha1Hex(user.failedLogins + " " + user.userAgent).toUpperCase());
					final int hashlen = builder1.length();
					for (int r = 4; r < hashlen; r += 5) {
						builder1.insert(r + 1, "-");
					}
					if (!(builder1.toString()).equalsIgnoreCase(getHtmlEscapedParam(request,"recoverycode"))) {
						throw new Exception( "Could not validate the given recovery-phrase!");
					}

					isValid=true;
					// Using the phrase clears the 2FA mode and its stored value and sends the user
					// to the 2FA configuration page instead of home.
					user.failedLogins = 0;
					user.userAgent="";
					user.setMessage("Your 2FA recovery-phrase has been used! You should change/reconfigure your 2FA");
					bpage="User_2faConfig.jsp";
				} else {

					final int codeg = getAbsIntValue(request,"tokencode");

					// A zero value is treated as no code entered.
					if (codeg==0) {
						throw new Exception( "Token code was not provided");
					}

					switch (user.failedLogins) {
					case 3:

						final GoogleAuthenticator service = new GoogleAuthenticator();
						if(!service.authorize(user.userAgent, codeg)){
							throw new Exception( "Could not validate the given token code. Generate and enter another one");
						}
						isValid=true;
						break;
					case 5:
					case 4:

						if(user.loginAttempts!=codeg) {
							throw new Exception( "Given token code is invalid");
						}
						user.loginAttempts=0;
						isValid=true;
						break;
					}

				}

				if (isValid) {
					db.execute("update `users_pw` set `last_ip`='" + request.getRemoteAddr() + "',`last_deviceid`='" + user.timestamp + "-" + user.deviceName + "' where `UID`=" + user.getUserId());
					user.accountLocked = false;

					appendString(builder, "<script type=\"text/javascript\"> window.location=\"" + bpage + "\"; </script>");
					session.removeAttribute("twofa_repeated");
				}

			} catch (Exception e) { 
				// Every failed attempt raises the session counter by one. The counter drives the
				// recovery form (above 5), the resend link (3 to 5) and forced logout (above 10).
				user.setPrintTitle ( e.getMessage() );
				if(maxRetryNum>0) {
					maxRetryNum=maxRetryNum+1;
				}
				else {
					maxRetryNum=1;
				}

				session.setAttribute("twofa_repeated", maxRetryNum);
			}

		}

		// After a valid code accountLocked is false, so the builder holds only the redirect
		// script.
		if(user.accountLocked) {
			writeDoctype(builder, user);
			writeTitle(builder, user, "Second Factor Verfication");  
			writeMetaTags(builder, user);
			writeBootstrapCss(builder, user);


			writeHeadEnd(builder, user);

			appendString(builder, "<body class=\"hold-transition login-page\"><div class=\"login-box\">");

			writeLoginHeader(builder, user);

			appendString(builder, 
					"<div class=\"login-box-body\">" +
							"    <p class=\"login-box-msg\">"+user.serverConfig.getProperty("OrgName")+"</p>");

			appendString(builder,"    <div class='center'>"+user.getFirstAndLastName()+"</div>"+
					"    <form  action=\"User_2fa.jsp\" method=\"post\" autocomplete=\"off\" >" +
					"<input type=\"hidden\" name=\"proceed\" value=\"1\" >" );

			if(maxRetryNum>5) {
				appendString(builder,"<p>It seems you cannot access your authentication device or generate a valid token.<br/> Enter your RECOVERY PHRASE </p>"
						+"<div class=\"form-group\"><textarea  autofocus name=\"recoverycode\"   class=\"form-control\" placeholder=\"Enter recovery phrase here\"  required autocomplete=\"off\" maxlength=\"60\"></textarea></div>");

			} else  {
				appendString(builder, "<p>");
				switch(user.failedLogins) {
				case 3:
					appendString(builder,  translateLabel(user,"Enter the code generated by your Authentication-App"));
					break;
				case 4:
					appendString(builder, translateLabel(user,"Enter the code sent to your email address"));
					break;
				case 5:
					appendString(builder, translateLabel(user,"Enter the code sent to your mobile number"));

					break;
				}

				appendString(builder, "</p>");

				appendString(builder,				"<div class=\"form-group has-feedback\"><input  autofocus name=\"tokencode\"   class=\"form-control\"   required max=\"999999\" autocomplete=\"off\" type=\"number\" min=\"0\" step=\"1\" pattern=\"[0-9]+\"><span class=\"glyphicon glyphicon-sunglasses form-control-feedback\"></span></div>");
			}

			appendString(builder, "<div class=\"row\"><div class=\"col-xs-8\">");
			// The resend link appears only for emailed or texted codes, while the counter is
			// between 3 and 5.
			if(maxRetryNum>2 && maxRetryNum<6){
				
				if(user.failedLogins==4 || user.failedLogins==5) {
				appendString(builder, "<a href='?shouldresend=1'>"+translateLabel(user,"Resend new Code?")+"</a>");
				}
			}
			appendString(builder,"</div>"+
					"<div class=\"col-xs-4\">" +
					"          <button id=\"submitbuton\"  type=\"submit\" class=\"btn btn-primary btn-block btn-flat\">"+translateLabel(user,"Proceed")+"</button>"+
					"</div>"+
					"</div>");

			if(maxRetryNum>3) {
				appendString(builder,"<br/><div class='callout callout-info'>"+translateLabel(user,"If you cannot access your second factor authentication device/medium or recovery-phrase; then contact your system-admin to reset your password and 2fa.")+"</div>");

			}

			appendString(builder,
					"    </form>" +
							"</div>");

			appendString(builder, "</div><!-- /.login-box -->");

			writeBodyEnd(builder, user);
		}

		setHtmlHeaders(response);

		setNoCacheHeaders(response);

		printObject(response.getWriter() , builder);
		builder= null;
	}

		
	 
	@Override
	public String getServletInfo() {
		return "User_2fa form";
	}

 
}
