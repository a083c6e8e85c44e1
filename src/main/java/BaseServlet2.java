/*
 * Gathers the helpers that request-handling servlets share: reading request values with blank
 * checks, escaping and numeric cleaning; formatting numbers; converting dates between UTC and a
 * user's offset such as "+01:00"; and file, HTTP, mail, SMS, upload, zip and PDF work. Parameter
 * getters funnel through getParam and then through escapeByMode or the parse*Safe family, so a
 * rule changed there reaches every getter. Instance fields are the shared state: isWeb is set by
 * detectWebMode and copied into dispatched servlets, getContext reads the servletContext override,
 * and numberFormat and datePattern drive formatting. Background jobs go to an executor stored in
 * the servlet context, and checked exceptions are rethrown unchecked through sneakyThrow.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.commons.codec.binary.Base64;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.PrettyXmlSerializer;
import org.htmlcleaner.TagNode;
import org.imgscalr.Scalr;
import org.json.JSONObject;
import org.json.XML;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;
import org.xhtmlrenderer.pdf.ITextRenderer;

public class BaseServlet2 extends HttpServlet {

    protected String version = "3.0";
    protected String revision = "1";
    protected String build = "001";
    protected String patch = "3";

    protected String appName = "Application";
    protected String domain = "vendor.example";
    protected String siteUrl = "http://vendor.example/app";
    /**
     * Computed once while the instance is built, from appName and version as they stand at that
     * point; later changes to either field do not update it.
     */
    protected String appTitle = appName + " " + version;
    protected String copyrightYear = "2019";
    // VERSION QUERY
    protected String versionQuery = "?__v=" + version + "." + build + "." + patch + "_" + revision;
    // BASE SERVLET VERSION 
    protected String versionString = version + "." + build + "." + patch + "_" + revision;
    // set from the presence of isweb.txt
    public boolean isWeb = false;
    /**
     * Shared template only: formatNumber and formatNumberZero clone it before changing fraction
     * settings, so those settings never stick to this instance. Grouping and separators follow the
     * default locale.
     */
    protected NumberFormat numberFormat = NumberFormat.getInstance();
    protected String datePattern = "yyyy-MM-dd";
    public boolean isDevMode = false;
    /**
     * Parallel to languageNames: index i in one array pairs with index i in the other, so both
     * must change together.
     */
    public String[] languageCodes = {"en", "fr", "ig", "ha", "yo"};
    public String[] languageNames = {"English", "French", "Igbo", "Hausa", "Yoruba"};
    public ServletContext servletContext = null;
    /**
     * Matches any character outside 0x00–0x7F; stripNonAscii deletes every match, and that is the
     * first step of every escapeByMode mode.
     */
    private static final Pattern nonAsciiPattern = Pattern.compile("[^\\x00-\\x7f]");
    private boolean initialized = false;

    /**
     * dispatchPageWithContext sets servletContext on servlet instances it creates itself, because
     * those never receive a context from the container; paths, logging and executor lookups all go
     * through here.
     */
    public ServletContext getContext() {
        if (servletContext != null) {
            return servletContext;
        } else {
            return getServletContext();
        }
    }

    /**
     * Re-reads the marker file on each call, so isWeb follows the file if it is added or removed
     * at runtime.
     */
    protected void refreshIsWeb() {
        detectWebMode(getContext());
    }

    /**
     * isWeb becomes true only when isweb.txt exists in the web root. getRealPath returns null when
     * the container cannot map the path to a file, and that case counts as not web. isWeb changes
     * IP masking, mail logging and the database credentials given to queued mail.
     */
    protected void detectWebMode(ServletContext context) {
        String runPath = context.getRealPath("/isweb.txt");
        if (runPath != null) {
            isWeb = new File(runPath).exists();
        } else {
            isWeb = false;
        }
    }

    protected boolean isPost(HttpServletRequest request) {
        if (request.getMethod().equalsIgnoreCase("post")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Names compare case-insensitively and the first match wins; a missing cookie or a request
     * with no cookies gives "" rather than null.
     */
    protected String getCookie(HttpServletRequest request, String key) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            int count = cookies.length;
            for (int a = 0; a < count; a++) {
                if (cookies[a].getName().equalsIgnoreCase(key)) {
                    return cookies[a].getValue();
                }
            }
        }
        return "";
    }

    /**
     * Each parameter becomes one line: "name:" followed by a tab before each value. For example,
     * a=1&a=2 gives "a:\t1\t2\n". Order follows the container's enumeration.
     */
    protected StringBuilder dumpParameters(HttpServletRequest request) {
        StringBuilder retVal = new StringBuilder();
        //displays the parameters received
        Enumeration paramNames = request.getParameterNames();
        while (paramNames.hasMoreElements()) {
            String paramName = (String) paramNames.nextElement();
            appendString(retVal, paramName);
            appendString(retVal, ":");
            String[] paramValues = request.getParameterValues(paramName);
            int pc = paramValues.length;
            for (int a = 0; a < pc; a++) {
                String pv = paramValues[a];
                appendString(retVal, "\t" + pv);
            }
            appendString(retVal, "\n");
        }
        return retVal;
    }

    //GETTING  PARAMETERS, NULL tested and TRIMMED

    public String[] getParamValues(HttpServletRequest request, String key) {
        // A blank key, including the text "null", gives null without querying the request.
        // Otherwise the key is trimmed and the container's array, or null if the parameter is
        // absent, is returned.
        if (isBlank(key)) {
            return null;
        }

        return request.getParameterValues(key.trim());
    }

    /**
     * Falls back to a request attribute of the same name, so values set with setAttribute by
     * dispatching or forwarding code read like parameters; non-string attributes come back through
     * toString. Any exception from the request yields null. The value itself is not trimmed.
     */
    public String getParam(HttpServletRequest request, String key) {
        if (isBlank(key)) {
            return null;
        }
        key = key.trim();
        String retVal = null;
        try {
            retVal = request.getParameter(key);
            if (retVal == null) {
                Object obj = request.getAttribute(key);
                if (obj != null) {
                    retVal = obj.toString();
                }
            }
        } catch (Exception ex) {
            /*ignore this*/
        }
        return retVal;
    }

    public String getParamText(HttpServletRequest request, String key) {
        return getParam(request, key);
    }

    public String getParamString(HttpServletRequest request, String key) {
        return getParam(request, key);
    }

    /**
     * Blank or "null" gives 0. Otherwise Integer.parseInt runs on the trimmed text, so "1.5" or
     * "1,000" throws NumberFormatException to the caller, unlike the getAbs* getters, which clean
     * the text first.
     */
    public int getIntParam(HttpServletRequest request, String key) {
        String value = getParam(request, key);
        if (isBlank(value)) {
            return 0;
        }
        return Integer.parseInt(value.trim());
    }

    public float getFloatParam(HttpServletRequest request, String key) {
        String value = getParam(request, key);
        if (isBlank(value)) {
            return 0;
        }
        return Float.parseFloat(value.trim());
    }

    public String getCleanParam(HttpServletRequest request, String key) {
        return htmlEscape(getParam(request, key));
    }

    /**
     * The time of day comes from a companion parameter named key + "_timefactor", for example
     * "due" and "due_timefactor". convertDateToZone uses it to decide which UTC date the local
     * date falls on, and the result is HTML-escaped.
     */
    public String getZonedDateParam(HttpServletRequest request, UserContext uc, String key) {
        return htmlEscape(convertDateToZone(uc.timeZoneOffset, getParamText(request, key), getParamText(request, key + "_timefactor")));
    }

    public String getZonedTimeParam(HttpServletRequest request, UserContext uc, String key) {
        String inputtime = getParamText(request, key);
        if (inputtime == null) {
            return null;
        }
        if (inputtime.isEmpty()) {
            return "";
        }
        // A five-character "HH:mm" value such as "09:30" becomes "09:30:00", because
        // convertTimeZone parses strictly with HH:mm:ss.
        if (inputtime.length() == 5) {
            inputtime += ":00";
        }
        return htmlEscape(convertTimeZone(uc.timeZoneOffset, inputtime));
    }

    public String getZonedDateTimeParam(HttpServletRequest request, UserContext uc, String key) {
        String inputdate = getParamText(request, key);
        if (inputdate == null) {
            return null;
        }
        if (inputdate.isEmpty()) {
            return "";
        }
        // Browser date-time inputs send "yyyy-MM-ddTHH:mm". Replacing T with a space and appending
        // seconds to reach 19 characters gives the "yyyy-MM-dd HH:mm:ss" form that
        // convertDateTimeZone parses.
        if (inputdate.contains("T")) {
            inputdate = inputdate.replace("T", " ");
        }
        if (inputdate.length() < 19) {
            inputdate += ":00";
        }
        return htmlEscape(convertDateTimeZone(uc.timeZoneOffset, inputdate));
    }

    /**
     * Sanitizes first, then escapes. escapeSql is mode 3, which no switch case handles, so it only
     * strips non-ASCII and escapes backslashes and single quotes, leaving the kept tags intact.
     */
    public String getSafeHtmlParam(HttpServletRequest request, String key) {
        return escapeSql(sanitizeRichHtml(getParamText(request, key)));
    }

    public String getHtmlEscapedParam(HttpServletRequest request, String key) {
        return htmlEscape(getParamText(request, key));
    }

    public String getQuoteEscapedParam(HttpServletRequest request, String key) {
        return escapeSql(getParamText(request, key));
    }

    public String getSanitizedParam(HttpServletRequest request, String key) {
        return htmlEscape(getParamString(request, key));
    }

    /**
     * escapeAndClean keeps only digits, '.', 'E', 'e' and '-', so "-1,200" becomes "-1200" and
     * 1200 is returned. A value that still holds a '.' makes Integer.parseInt throw
     * NumberFormatException.
     */
    public int getAbsIntParam(HttpServletRequest request, String key) {
        String value = escapeAndClean(getParamString(request, key));
        if (isBlank(value)) {
            return 0;
        }
        return Math.abs(Integer.parseInt(value));
    }

    /**
     * Same cleaning as getAbsIntParam, then Math.abs of the parsed double: "-3.5" gives 3.5. Text
     * that cleans to something unparseable, such as "1-2", throws NumberFormatException.
     */
    public double getAbsDoubleParam(HttpServletRequest request, String key) {
        String value = escapeAndClean(getParamString(request, key));
        if (isBlank(value)) {
            return 0;
        }
        return Math.abs(Double.parseDouble(value));
    }

    public float getAbsFloatParam(HttpServletRequest request, String key) {
        String value = escapeAndClean(getParamString(request, key));
        if (isBlank(value)) {
            return 0;
        }
        return Math.abs(Float.parseFloat(value));
    }

    /**
     * Behaves exactly like getAbsIntParam, because getParamText and getParamString both return
     * getParam unchanged; the same holds for the other getAbs*Value and getAbsIntParamAlt
     * variants.
     */
    public int getAbsIntValue(HttpServletRequest request, String key) {
        String value = escapeAndClean(getParamText(request, key));
        if (isBlank(value)) {
            return 0;
        }
        return Math.abs(Integer.parseInt(value));
    }

    public double getAbsDoubleValue(HttpServletRequest request, String key) {
        String value = escapeAndClean(getParamText(request, key));
        if (isBlank(value)) {
            return 0;
        }
        return Math.abs(Double.parseDouble(value));
    }

    public float getAbsFloatValue(HttpServletRequest request, String key) {
        String value = escapeAndClean(getParamText(request, key));
        if (isBlank(value)) {
            return 0;
        }
        return Math.abs(Float.parseFloat(value));
    }

    public int getAbsIntParamAlt(HttpServletRequest request, String key) {
        String value = escapeAndClean(getParam(request, key));
        if (isBlank(value)) {
            return 0;
        }
        return Math.abs(Integer.parseInt(value));
    }

    // NULL SAFE, strips non ASCII characters and escapes quotes

    protected String escapeByMode(String input, int mode) {
        // Null passes through as null. Mode 1 replaces HTML specials through escapeHtmlEntities,
        // mode 2 keeps only the small tag whitelist of sanitizeSimpleHtml, and any other value
        // does no HTML work. Every mode strips non-ASCII first and ends with escapeSingleQuotes,
        // which also trims.
        if (input == null) {
            return null;
        }
        input = stripNonAscii(input);
        switch (mode) {
            case 1:
                input = escapeHtmlEntities(input);
                break;
            case 2:                 // clean html
                input = toSimpleHtml(input);
                break;
        }
        return escapeSingleQuotes(input);
    }

    protected String escapeSingleQuotes(String value) {
        // Backslashes are doubled before quotes are escaped; in the other order, the backslash
        // just added in front of each quote would be doubled too. For example, a'b\c becomes
        // a\'b\\c.
        value = value.replace("\\", "\\\\");
        return value.replace("'", "\\'").trim();
    }

    /**
     * Undoes escapeSingleQuotes for text it produced: a\'b\\c turns back into a'b\c.
     */
    protected String unescapeSingleQuotes(String value) {
        return value.replace("\\\\", "\\").replace("\\'", "'");
    }

    protected String htmlEscape(String input) {
        return escapeByMode(input, 1);
    }

    protected String escapeSql(String input) {
        return escapeByMode(input, 3);
    }

    protected String escapeAndClean(String input) {
        return cleanNumericSigned(htmlEscape(input));
    }

    protected String stripNonAscii(String input) {
        return nonAsciiPattern.matcher(input).replaceAll("");
    }

    protected String keepAlphanumeric(String data) {
        return data.replaceAll("[^a-zA-Z0-9]+", "");
    }

    protected String keepAlnumSpace(String data) {
        return data.replaceAll("[^a-zA-Z0-9 ]+", "");
    }

    /**
     * Only the length is checked. Any non-blank text of 11 to 15 characters counts, whatever
     * characters it holds: a plus sign followed by 13 digits passes, and a 10-digit number does
     * not.
     */
    protected boolean isPhoneNumber(String data) {
        if (!isBlank(data)) {
            if (data.length() >= 11 && data.length() <= 15) {
                return true;
            }
        }
        return false;
    }

    protected String escapeHtmlEntities(String target) {
        if (isBlank(target)) {
            return "";
        }

        // '&' is handled first, so the '&' inside entities added by later pairs is not escaped
        // again. '<' and '>' become spaces rather than entities, so tags lose their brackets.
        target = replaceWithPairs(
                new String[]{"&", "<", ">", "\""},
                new String[]{"&amp;", " ", " ", "&quot;"},
                target);

        // Input that already held entities is now double-escaped, and these steps collapse the
        // known cases. "&amp;" in the input became "&amp;amp;" and returns to "&amp;"; "&#38;"
        // ends as "&amp;".
        target = replaceIn("&amp;#38;", "&amp;", target);
        target = replaceIn("&amp;amp;", "&amp;", target);
        target = replaceIn("&amp;quot;", "&quot;", target);
        return target;
    }

    /**
     * Blank input, including "null", gives "". Backslash comes first in the table, so the
     * backslashes added by later pairs are not doubled; quotes, '/', newlines, carriage returns
     * and tabs each get a backslash escape.
     */
    protected String escapeJsString(String target) {
        if (isBlank(target)) {
            return "";
        }
        target = replaceWithPairs(
                new String[]{"\\", "/", "\"", "\n", "\r", "\t"},
                new String[]{"\\\\", "\\/", "\\\"", "\\n", "\\r", "\\t"},
                target);
        return target;
    }

    /**
     * '&' goes first so that the '&' of the numeric entities written afterwards is not replaced
     * again. For example, "<a&b>" becomes "&#60;a&#38;b&#62;".
     */
    protected String escapeHtmlNumeric(String target) {
        if (isBlank(target)) {
            return "";
        }
        target = replaceWithPairs(
                new String[]{"&", "<", ">", "\""},
                new String[]{"&#38;", "&#60;", "&#62;", "&#34;"},
                target);
        return target;
    }

    /**
     * Only the listed characters are percent-encoded. Spaces, '%', '+', '#' and other non-ASCII
     * characters stay as they are, and the not sign U+00AC becomes a space. Unlike urlEncode, this
     * leaves the '%' of an already encoded value untouched.
     */
    protected String escapeUrlComponent(String target) {
        if (isBlank(target)) {
            return "";
        }

        target = replaceWithPairs(
                new String[]{"<", ">", "&", "'", "\"", "\n", "=", "\u00ac"},
                new String[]{"%3C", "%3E", "%26", "%27", "%22", "%0A", "%3D", " "},
                target);
        return target;
    }

    /**
     * A null builder or null value is a no-op, so callers can append optional fields without
     * checks; appendObject and the print helpers follow the same rule.
     */
    public void appendString(StringBuilder bin, String value) {
        if (bin != null && value != null) {
            bin.append(value);
        }
    }

    public void appendObject(StringBuilder bin, Object obj) {
        if (bin != null && obj != null) {
            bin.append(obj);
        }
    }

    public void printString(PrintWriter pw, String value) {
        if (pw != null && value != null) {
            pw.print(value);
        }
    }

    public void printObject(PrintWriter pw, Object obj) {
        if (pw != null && obj != null) {
            pw.print(obj);
        }
    }

    /**
     * Flushing after each write sends partial output to the client before the rest of the page is
     * built.
     */
    public void printAndFlush(PrintWriter pw, String value) {
        if (pw != null && value != null) {
            pw.print(value);
            pw.flush();
        }
    }

    protected boolean isBlankObject(Object obj) {
        if (obj == null) {
            return true;
        }
        return isBlank(obj.toString());
    }

    protected boolean isBlank(String data) { // true means the provided value is not suitable
        // The text "null" in any case, with surrounding spaces, is also blank; " NULL " counts.
        // Many getters rely on this, so a literal "null" sent by a client reads as missing.
        if ((data == null) || (data.trim().equals("")) || (data.trim().equalsIgnoreCase("null"))) {
            return true;
        }
        return false;
    }

    /**
     * Unlike isBlank, this does not trim: "" and " null" count as present, and only null and
     * "null" in any case do not.
     */
    protected boolean isNotNullString(String data) {
        if ((data == null) || (data.equalsIgnoreCase("null"))) {
            return false;
        }
        return true;
    }

    protected boolean isNotNull(Object entity) {
        if (entity == null) {
            return false;
        }
        return true;
    }

    protected boolean isNotBlank(String data) {
        return !isBlank(data);
    }

    protected boolean isNonBlankObject(Object obj) {
        return !isBlankObject(obj);
    }

    // NULL SAFE

    protected String defaultIfBlank(String val, String defaultValue) {
        // Blank is judged by isBlank, so the text "null" also yields defaultValue.
        if (isBlank(val)) {
            return defaultValue;
        }
        return val;
    }

    protected String formatDouble(double value) {
        return formatNumber(value, 2);
    }

    protected String formatDoubleWithPrefix(double value, String prefix) {
        return formatAmountWithPrefix(value, 2, prefix, "");
    }

    protected String formatDoubleWithPrefixSuffix(double value, String prefix, String suffix) {
        return formatAmountWithPrefix(value, 2, prefix, suffix);
    }

    protected String formatAmount(String value) {
        return formatAmountDigits(value, 2);
    }

    /**
     * Blank input and the exact texts "0", "0.0" and "0.00" give "". Other zero spellings such as
     * "0.000" also give "", through formatNumber. Non-numeric text makes Double.parseDouble throw
     * NumberFormatException.
     */
    protected String formatAmountDigits(String value, int digits) {
        if (isBlank(value)) {
            return "";
        }
        if (equalsIgnoreCaseNullable(value, "0") || equalsIgnoreCaseNullable(value, "0.0") || equalsIgnoreCaseNullable(value, "0.00")) {
            return "";
        }
        return formatNumber(Double.parseDouble(value), digits);
    }

    protected String formatAmountPrefix(String value, String prefix) {
        return formatStringAmount(value, 2, prefix, "");
    }

    protected String formatStringAmount(String value, int digits, String prefix, String suffix) {
        // There is no blank check here: null or "" reaches Double.parseDouble and throws, so
        // callers must pass a number.
        return formatAmountWithPrefix(Double.parseDouble(value), digits, prefix, suffix);
    }

    /**
     * A zero value returns only suffix, which is "" when called from formatDoubleWithPrefix. For
     * negatives a space goes between the prefix and the already signed amount: prefix "P" with -5
     * gives "P -5", while 1234.5 gives "P1,234.5" in a locale that groups with commas.
     */
    protected String formatAmountWithPrefix(double value, int digits, String prefix, String suffix) {
        String amount = formatNumber(value, digits);
        if (amount.isEmpty()) {
            return suffix;
        }
        String mon = "";
        if (value < 0) {
            mon = " ";
        }
        return prefix + mon + amount;
    }

    protected String formatStringWithUnit(String value, String unit) {
        // Null and "" give "". Any other text goes to Double.parseDouble, so " " or "abc" throws
        // NumberFormatException.
        if (value == null) {
            return "";
        }
        if (value.isEmpty()) {
            return "";
        }
        return formatAmountUnitStr(Double.parseDouble(value), 2, unit);
    }

    protected String formatAmountUnit(double value, String unit) {
        return formatAmountUnitStr(value, 2, unit);
    }

    protected String formatAmountUnitStr(double value, int digits, String unit) {
        // Zero formats to "" in formatNumber, and then no unit is added, so zero amounts show as
        // nothing.
        String amount = formatNumber(value, digits);
        if (amount.isEmpty()) {
            return "";
        }
        return amount + " " + unit;
    }

    /**
     * Zero gives "". The clone keeps the locale's grouping, keeps at most digits fraction digits
     * and forces no trailing zeros. Because the separator is always shown, a whole number prints
     * as "5." and the trim below turns it into "5"; 2.456 with digits 2 prints "2.46".
     */
    protected String formatNumber(double value, int digits) {
        // catch all null / blank
        if (isBlankObject(value)) {
            return "";
        }
        if (0 == value || 0.0 == value || 0.00 == value) {
            return "";
        }
        NumberFormat numberFormat = (NumberFormat) this.numberFormat.clone();
        if (numberFormat instanceof DecimalFormat) {
            ((DecimalFormat) numberFormat).setDecimalSeparatorAlwaysShown(true);
        }
        numberFormat.setMaximumFractionDigits(digits);
        numberFormat.setMinimumFractionDigits(0);
        if (digits <= 0) {
            numberFormat.setParseIntegerOnly(true);
        }
        String formatted = numberFormat.format(value);
        // Runs only when a '.' appears after the first character. It removes one trailing '0' and
        // then a trailing '.', which drops the separator forced above.
        if (indexOfChar(formatted, '.') > 0) {
            formatted = removeTrailingChar(removeTrailingChar(formatted, '0'), '.');
        }
        return formatted;
    }

    /**
     * Works on the text, not on a parsed number. Up to two trailing '0's are removed and then a
     * trailing '.', so "12.50" gives "12.5" and "12.00" gives "12". Zero texts and blanks give "".
     */
    protected String formatNumberTrimmed(String value) {
        if (isBlank(value)) {
            return "";
        }
        if (equalsIgnoreCaseNullable(value, "0") || equalsIgnoreCaseNullable(value, "0.0") || equalsIgnoreCaseNullable(value, "0.00")) {
            return "";
        }
        if (indexOfChar(value, '.') > 0) {
            value = removeTrailingChar(removeTrailingChar(removeTrailingChar(value, '0'), '0'), '.');
        }
        return value;
    }

    /**
     * Uses the server's default time zone, unlike getUtcDate.
     */
    protected String formatTodayWith(String pattern) {
        LocalDate dz = LocalDate.now();
        DateTimeFormatter f = DateTimeFormatter.ofPattern(pattern);
        return dz.format(f);
    }

    /**
     * The argument is used as a zone offset, not a pattern. The current UTC time is shifted to
     * that offset and written as HH:mm:ss: "+01:00" at 10:15:00 UTC gives "11:15:00". The fixed
     * reference date in formatDateTimeAt only carries the time through ZonedDateTime.
     */
    protected String formatCurrentTime(String pattern) {
        return formatDateTimeAt(pattern, "HH:mm:ss", getUtcTime());
    }

    /**
     * The first argument is again the offset. timevalue must be a UTC "HH:mm:ss" time, and the
     * shifted time is written back in the same form.
     */
    protected String formatTimeWithPattern(String pattern, String timevalue) {
        return formatDateValue(pattern, "HH:mm:ss", timevalue);
    }

    /**
     * The current UTC moment is shifted to the offset passed as pattern and written with the date,
     * a 12-hour time, an AM/PM marker and the offset itself, for example ending in "+01:00".
     */
    protected String formatDateTimeWithZone(String pattern) {
        return formatZonedDateTime(pattern, "yyyy-MM-dd hh:mm a XXX", getUtcNow());
    }

    /**
     * Like its neighbours, this takes the offset as its first argument and formats the current UTC
     * moment in that offset; these methods differ only in the output pattern, and some of them are
     * built around datePattern.
     */
    protected String formatWithPattern(String pattern, String specifiedPattern) {
        return formatZonedDateTime(pattern, specifiedPattern, getUtcNow());
    }

    protected String formatDateMinutes(String pattern) {
        return formatZonedDateTime(pattern, "yyyy-MM-dd HH:mm", getUtcNow());
    }

    protected String formatDateMinutesAt(String pattern, String dTime) {
        return formatDateTimeValue(pattern, "yyyy-MM-dd HH:mm", dTime);
    }

    protected String formatTimeAmPmDate(String pattern) {
        return formatZonedDateTime(pattern, "hh:mm a " + this.datePattern, getUtcNow());
    }

    protected String formatDateTimeAmPm(String pattern) {
        return formatZonedDateTime(pattern, this.datePattern + " hh:mm a", getUtcNow());
    }

    public LocalDateTime getUtcNow() {
        return LocalDateTime.now(Clock.systemUTC());
    }

    public LocalTime getUtcTime() {
        return LocalTime.now(Clock.systemUTC());
    }

    public LocalDate getUtcDate() {
        return LocalDate.now(Clock.systemUTC());
    }

    protected String getUtcDateString() {
        LocalDate dz = getUtcDate();
        return dz.toString();
    }

    protected String getUtcDateTimeString() {
        LocalDateTime dz = getUtcNow();
        return dz.toString();
    }

    /**
     * dateTime is read as a UTC wall time in "yyyy-MM-dd HH:mm:ss". The result is that instant's
     * epoch seconds times 1000, so the last three digits are always 0. ZoneOffset.of throws
     * DateTimeException for a malformed zoneValue.
     */
    protected long toEpochMillis(String zoneValue, String dateTime) {
        ZonedDateTime z = ZonedDateTime.of(LocalDateTime.parse(dateTime, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), ZoneOffset.UTC);
        return z.withZoneSameInstant(ZoneOffset.of(zoneValue)).toEpochSecond() * 1000L;
    }

    protected long nowMillis() {
        Instant nowtime = Instant.now();
        return nowtime.toEpochMilli();
    }

    /**
     * Integer division drops the milliseconds, so 1999 ms past a second counts as that second.
     */
    protected long nowSeconds() {
        Instant nowtime = Instant.now();
        long now = nowtime.toEpochMilli();
        now = now / 1000L;
        return now;
    }

    /**
     * Works in the server's default zone and adds the fields one after another, from years down to
     * seconds. The order matters near month ends: adding a month to the 31st lands on the month's
     * last day before any days are added. Calendar.HOUR adds plain hours here.
     */
    public Calendar addToNow(int year, int month, int day, int hr, int min, int sec) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.YEAR, year);
        cal.add(Calendar.MONTH, month);
        cal.add(Calendar.DATE, day);
        cal.add(Calendar.HOUR, hr);
        cal.add(Calendar.MINUTE, min);
        cal.add(Calendar.SECOND, sec);
        return cal;
    }

    public String formatDateOffset(int year, int month, int day) {
        return formatOffsetDate("", year, month, day, 0, 0, 0);
    }

    /**
     * "Y-m-d" and a blank pattern both map to "yyyy-MM-dd". Any other text is used as a
     * SimpleDateFormat pattern, and an invalid one throws IllegalArgumentException. Output uses
     * the server's default zone.
     */
    public String formatOffsetDate(String dateTime, int y, int m, int d, int hr, int mins, int secs) {
        Calendar cal = addToNow(y, m, d, hr, mins, secs);
        if (equalsIgnoreCaseNullable(dateTime, "Y-m-d")) {
            dateTime = "yyyy-MM-dd";
        }
        if (isBlank(dateTime)) {
            dateTime = "yyyy-MM-dd";
        }
        SimpleDateFormat dt = new SimpleDateFormat(dateTime);
        return dt.format(cal.getTime());
    }

    public String formatTimeAmPm(String value) {
        return formatLocalTime(value, "hh:mm a");
    }

    /**
     * value must be an ISO local time such as "14:05" or "14:05:30"; with "hh:mm a" that gives
     * "02:05 PM", with AM/PM text from the default locale. Unparseable text or a bad pattern
     * returns value unchanged.
     */
    public String formatLocalTime(String value, String pattern) {
        if (isBlank(value)) {
            return "";
        }
        try {
            LocalTime t = LocalTime.parse(value);
            DateTimeFormatter fm = DateTimeFormatter.ofPattern(pattern);
            value = t.format(fm);
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * sformat is the offset and value is a UTC "HH:mm:ss" time; the result is that time in the
     * offset, written as "hh:mm a".
     */
    public String formatTimeShort(String sformat, String value) {
        if (isBlank(value)) {
            return "";
        }
        return formatDateValue(sformat, "hh:mm a", value);
    }

    public String formatTimeSeconds(String sformat, String value) {
        if (isBlank(value)) {
            return "";
        }
        return formatDateValue(sformat, "hh:mm:ss a", value);
    }

    /**
     * Puts the fixed reference date and a space in front, so that a bare "HH:mm:ss" time can pass
     * through the date-time parser in formatDateTimeValue. Callers use time-only output patterns,
     * so the date does not show.
     */
    public String formatDateValue(String sformat, String writeFormat, String value) {
        if (isBlank(value)) {
            return "";
        }
        return formatDateTimeValue(sformat, writeFormat, "2010-01-29 " + value);
    }

    /**
     * Uses the same fixed reference date as formatDateValue and convertTimeZone, only to give the
     * time a full date-time for the offset shift.
     */
    public String formatDateTimeAt(String pattern, String writeFormat, LocalTime t) {
        return formatZonedDateTime(pattern, writeFormat, LocalDateTime.of(LocalDate.of(2010, 1, 29), t));
    }

    /**
     * As in the other format*Value helpers, the first argument is the offset and value is a UTC
     * "yyyy-MM-dd HH:mm:ss" string.
     */
    public String formatDateDefault(String sformat, String value) {
        return this.formatDateTimeValue(sformat, this.datePattern, value);
    }

    public String formatTimeAmPmValue(String sformat, String value) {
        return formatDateTimeValue(sformat, "hh:mm a", value);
    }

    public String formatTimeAmPmDateValue(String sformat, String value) {
        return formatDateTimeValue(sformat, "hh:mm a " + this.datePattern, value);
    }

    public String formatDateTimeAmPmValue(String sformat, String value) {
        return formatDateTimeValue(sformat, "yyyy-MM-dd hh:mm a", value);
    }

    public String formatDateAmPm(String sformat, String value) {
        return formatDateTimeValue(sformat, this.datePattern + " hh:mm a", value);
    }

    public String formatDateTimeSeconds(String sformat, String value) {
        return formatDateTimeValue(sformat, "yyyy-MM-dd HH:mm:ss", value);
    }

    /**
     * "-1" passes through as is. value must be a UTC "yyyy-MM-dd HH:mm:ss"; it is shifted to the
     * offset in sformat and written with writeFormat. Any failure in parsing, offset or pattern
     * returns value unchanged, so callers get the raw text instead of an exception. With offset
     * "+01:00" and pattern "yyyy-MM-dd HH:mm", a value at 23:30:00 shows the next day at 00:30.
     */
    public String formatDateTimeValue(String sformat, String writeFormat, String value) {
        if (isBlank(value)) {
            return "";
        }
        if (equalsIgnoreCaseNullable(value, "-1")) {
            return "-1";
        }
        String returnVal = value;
        try {
            LocalDateTime t = LocalDateTime.parse(value, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            returnVal = formatZonedDateTime(sformat, writeFormat, t);
        } catch (Exception e) {
        }
        return returnVal;
    }

    /**
     * zoneValue must be a ZoneOffset id such as "+01:00", "-05:30" or "Z", or ZoneOffset.of throws
     * DateTimeException. dateTime is always read as UTC and converted to that offset before
     * formatting.
     */
    public String formatZonedDateTime(String zoneValue, String sformat, LocalDateTime dateTime) {
        return ZonedDateTime.of(dateTime, ZoneOffset.UTC).withZoneSameInstant(ZoneOffset.of(zoneValue)).format(DateTimeFormatter.ofPattern(sformat));
    }

    /**
     * Converts a HH:mm:ss time from the given offset to UTC; the value is kept
     * when the conversion crosses into another day.
     */
    public String convertTimeZone(String zoneValue, String valueTime) {
        // Cutting off the first character drops the sign, so "+00:00" and "-00:00" both skip
        // conversion. A null zoneValue throws NullPointerException here, before the blank check.
        // With "+01:00", "10:00:00" gives "09:00:00".
        String offset = zoneValue.substring(1);
        if (offset.equals("00:00")) {
            return valueTime;
        }
        LocalTime t;
        LocalDate dz;
        LocalDateTime dr;
        ZonedDateTime r;
        if (isBlank(valueTime)) {
            return "";
        } else {
            t = LocalTime.parse(valueTime, DateTimeFormatter.ofPattern("HH:mm:ss"));
        }
        // always picks a dummy date as the date for the reference.
        dz = LocalDate.of(2010, 1, 29);
        dr = LocalDateTime.of(dz, t);
        // The time is read as local to the offset and moved to UTC. The day comparison that
        // follows detects a wrap past midnight: "+01:00" with "00:30:00" lands on the previous
        // day.
        r = ZonedDateTime.of(dr, ZoneOffset.of(zoneValue)).withZoneSameInstant(ZoneOffset.UTC);
        if (r.getDayOfMonth() != dz.getDayOfMonth()) {
            return valueTime;
        }
        return r.format(DateTimeFormatter.ofPattern("HH:mm:ss"));
    }

    /**
     * Converts a yyyy-MM-dd HH:mm:ss value from the given offset to UTC.
     */
    public String convertDateTimeZone(String zoneValue, String valueDateTime) {
        // The zero-offset check runs before the blank check, so with "+00:00" even a blank value
        // comes back unchanged. With "+01:00", a value at 00:30:00 gives the previous day at
        // 23:30:00. A value not in "yyyy-MM-dd HH:mm:ss" throws DateTimeParseException.
        String offset = zoneValue.substring(1);
        if (offset.equals("00:00")) {
            return valueDateTime;
        }
        if (isBlank(valueDateTime)) {
            return "";
        } else {
            LocalDateTime t = LocalDateTime.parse(valueDateTime, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            ZonedDateTime z = ZonedDateTime.of(t, ZoneOffset.of(zoneValue));
            z = z.withZoneSameInstant(ZoneOffset.UTC);
            return z.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        }
    }

    /**
     * @return the date part of a "date time" value
     */
    public String getDatePart(String value) {
        // Splits on a single space and returns the first piece. A value with no space comes back
        // whole, and a leading space gives "".
        try {
            if (isBlank(value)) {
                return "";
            }
            String[] parts = value.split(" ");
            return parts[0];
        } catch (Exception e) {
            e.printStackTrace(System.out);
            return value;
        }
    }

    /**
     * @return the time part of a "date time" value
     */
    public String getTimePart(String value) {
        // A value with no space has no second piece; the resulting ArrayIndexOutOfBoundsException
        // is printed and "" is returned.
        try {
            if (isBlank(value)) {
                return "";
            }
            String[] parts = value.split(" ");
            return parts[1];
        } catch (Exception e) {
            e.printStackTrace(System.out);
            return "";
        }
    }

    public String toDisplayDate(String value) {
        return formatDateParsed(value, this.datePattern);
    }

    /**
     * A date-time value is cut to its date part first. The rest must be "yyyy-MM-dd", or
     * DateTimeParseException reaches the caller, since nothing here catches it.
     */
    public String formatDateParsed(String value, String pattern) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        if (value.contains(" ")) {
            value = getDatePart(value);
        }
        LocalDate dz = LocalDate.parse(value, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        return dz.format(DateTimeFormatter.ofPattern(pattern));
    }

    public String formatDateWithDefault(String zoneValue, String dateValue) {
        return formatDateZone(zoneValue, this.datePattern, dateValue, "");
    }

    public String formatDateWithFallback(String zoneValue, String dateValue, String timeValue) {
        return formatDateZone(zoneValue, this.datePattern, dateValue, timeValue);
    }

    /**
     * dateValue is a UTC date. Without a time, or at a zero offset, it is only reformatted. With a
     * time, the UTC date-time is moved to the offset, so the shown date can change: 23:30 at
     * "+01:00" shows the next day. Any exception is printed and dateValue is returned as is.
     */
    public String formatDateZone(String zoneValue, String pattern, String dateValue, String timeValue) {
        if (isBlank(dateValue)) {
            return "";
        }
        LocalDate dz;
        try {
            dz = LocalDate.parse(dateValue, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            String offset = zoneValue.substring(1);
            if (isBlank(timeValue) || offset.equals("00:00")) {
                return dz.format(DateTimeFormatter.ofPattern(pattern));
            } else {
                return ZonedDateTime.of(LocalDateTime.of(dz, LocalTime.parse(timeValue)), ZoneOffset.UTC).withZoneSameInstant(ZoneOffset.of(zoneValue)).format(DateTimeFormatter.ofPattern(pattern));
            }
        } catch (Exception t) {
            t.printStackTrace(System.out);
            return dateValue;
        }
    }

    /**
     * Converts a yyyy-MM-dd date from the given offset to UTC, using the
     * given time or the current time in that offset.
     */
    public String convertDateToZone(String zoneValue, String valueDate, String valueTime) {
        // Works in the opposite direction to formatDateZone: valueDate is local to the offset, and
        // the UTC date is returned. "-1" gives "" and "UTC_DATE()" gives today's UTC date. With
        // "+01:00" and time "00:30", the result is the day before valueDate.
        LocalTime t;
        LocalDate dz;
        LocalDateTime dr;
        ZonedDateTime r;
        String offset = "";
        try {
            if (isBlank(valueDate)) {
                return "";
            }
            if (valueDate.equalsIgnoreCase("-1")) {
                return "";
            }
            if (valueDate.equalsIgnoreCase("UTC_DATE()")) {
                return getUtcDateString();
            }
            offset = zoneValue.substring(1);
            if (offset.equals("00:00")) {
                return valueDate;
            }
            dz = LocalDate.parse(valueDate, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            if (isBlank(valueTime)) {
                // With no time supplied, the current time in the offset stands in.
                // formatCurrentTime takes the offset as its argument and returns "HH:mm:ss", which
                // LocalTime.parse accepts.
                t = LocalTime.parse(formatCurrentTime(zoneValue));
            } else {
                t = LocalTime.parse(valueTime);
            }
            dr = LocalDateTime.of(dz, t);
            r = ZonedDateTime.of(dr, ZoneOffset.of(zoneValue)).withZoneSameInstant(ZoneOffset.UTC);
            return r.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        } catch (Exception e) {
            e.printStackTrace(System.out);
            return valueDate;
        }
    }

    /**
     * valueDate is a UTC date, and the date in the offset is returned; unlike convertDateToZone,
     * "-1" comes back as "-1". Without a time the current UTC time is used, so near midnight the
     * result depends on when the call runs. Errors return valueDate.
     */
    protected String convertDateFromZone(String zoneValue, String valueDate, String valueTime) {
        try {
            if (isBlank(valueDate)) {
                return "";
            }
            if (valueDate.equalsIgnoreCase("-1")) {
                return "-1";
            }
            String offset = zoneValue.substring(1);
            if (offset.equals("00:00")) {
                return valueDate;
            }
            LocalDate dz = LocalDate.parse(valueDate, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            LocalTime t;
            if (isBlank(valueTime)) {
                t = getUtcTime();
            } else {
                t = LocalTime.parse(valueTime);
            }
            LocalDateTime dr = LocalDateTime.of(dz, t);
            ZonedDateTime r = ZonedDateTime.of(dr, ZoneOffset.UTC).withZoneSameInstant(ZoneOffset.of(zoneValue));
            return r.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        } catch (Exception t) {
            t.printStackTrace(System.out);
            return valueDate;
        }
    }

    /**
     * Server local time is read in the system default zone and converted to the offset, giving the
     * current date there. A zero offset or any error, including a malformed offset, gives today's
     * UTC date.
     */
    protected String currentDateInZone(String zoneValue) {
        try {
            String offset = zoneValue.substring(1);
            if (offset.equals("00:00")) {
                return getUtcDateString();
            }
            LocalDateTime dz = LocalDateTime.now();
            ZonedDateTime z = ZonedDateTime.of(dz, ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.of(zoneValue));
            return z.toLocalDate().toString();
        } catch (Exception t) {
            t.printStackTrace(System.out);
            return getUtcDateString();
        }
    }

    /**
     * Both keywords, in any case, map to today's UTC date with no time, so "UTC_TIMESTAMP()" loses
     * its time part too. Other text is returned unchanged, and null throws NullPointerException.
     */
    protected String resolveUtcKeyword(String value) {
        if (value.equalsIgnoreCase("UTC_TIMESTAMP()") || value.equalsIgnoreCase("UTC_DATE()")) {
            return this.getUtcDateString();
        }
        return value;
    }

    /**
     * input has the form "Name: value". The text is split at every ':', so only what lies between
     * the first and second ':' becomes the value, and input without any ':' throws
     * ArrayIndexOutOfBoundsException.
     */
    protected void setHeaderFromLine(HttpServletResponse response, String input) {
        String[] parts = input.split(":");
        response.setHeader(parts[0].trim(), parts[1].trim());
    }

    /**
     * Removes at most one matching character; "" and null come back as they are. formatNumber
     * calls it twice, to strip a '0' and then a '.'.
     */
    protected String removeTrailingChar(String input, char fd) {
        if (input == null) {
            return null;
        }
        if (input.equalsIgnoreCase("")) {
            return input;
        }
        if (input.charAt(input.length() - 1) == fd) {
            return input.substring(0, input.length() - 1);
        }
        return input;
    }

    protected int absInt(int value) {
        return Math.abs(value);
    }

    protected double absDouble(double value) {
        return Math.abs(value);
    }

    protected String removeLeadingChar(String input, char fd) {
        if (input == null) {
            return null;
        }
        if (input.isEmpty()) {
            return input;
        }
        if (input.charAt(0) == fd) {
            return input.substring(1);
        }
        return input;
    }

    protected String trimString(String input) {
        if (input == null) {
            return null;
        }
        if (input.isEmpty()) {
            return input;
        }
        return input.trim();
    }

    /**
     * Repeats the single-character removals until neither end matches: "--a--" with '-' gives "a",
     * and "---" gives "". The isEmpty checks stop the loops once everything has been removed.
     */
    protected String trimChar(String input, char fd) {
        if (input == null) {
            return null;
        }
        if (input.isEmpty()) {
            return input;
        }
        while (!input.isEmpty() && input.charAt(0) == fd) {
            input = removeLeadingChar(input, fd);
        }
        while (!input.isEmpty() && input.charAt(input.length() - 1) == fd) {
            input = removeTrailingChar(input, fd);
        }
        return input;
    }

    /**
     * ConfigException is thrown unchecked, which ends the current processing path at whichever
     * caller catches it.
     */
    protected void throwFinished() {
        // stop processing
        throw sneakyThrow(new ConfigException("Servlet Execution Finished Exception"));
    }

    /**
     * Writes the content and then always throws, like throwFinished. An IOException from getWriter
     * is ignored and the throw still happens; a null content prints nothing.
     */
    protected void finishResponse(HttpServletResponse response, StringBuilder content) {
        try {
            PrintWriter pw = response.getWriter();
            printObject(pw, content);
        } catch (IOException e) {
        }
        // stop processing
        throw sneakyThrow(new ConfigException("ServletExecutionFinishedException: "));
    }

    // avoid NPE

    protected boolean equalsIgnoreCaseNullable(String first, String second) {
        // Null on either side gives false, never a NullPointerException.
        if ((first == null) || (second == null)) {
            return false;
        }
        return first.equalsIgnoreCase(second);
    }

    /**
     * The string goes through parseIntSafe, so "2.9" matches 2 and unparseable text matches 0;
     * hasIntValue("abc", 0) is true.
     */
    protected boolean hasIntValue(String first, int second) {
        return equalsInt(parseIntSafe(first), second);
    }

    protected boolean equalsIntString(int first, String second) {
        return equalsInt(first, parseIntSafe(second));
    }

    protected boolean equalsInt(int first, int second) {
        return (first == second);
    }

    protected boolean isNullObject(Object first) {
        return (first == null);
    }

    protected int lengthOf(Object[] input) {
        if (input == null) {
            return 0;
        }
        return input.length;
    }

    protected String toUpper(String input) {
        return input.toUpperCase();
    }

    protected String toLower(String input) {
        return input.toLowerCase();
    }

    /**
     * An out-of-range start, including a negative one, returns input unchanged instead of
     * throwing, and null input comes back as null.
     */
    protected String substringFrom(String input, int start) {
        try {
            return input.substring(start);
        } catch (Exception esubstring) {
        }
        return input;
    }

    /**
     * Same fallback: any invalid range returns the whole input. randomHashed and getPrintAuthKey
     * rely on this when the text is shorter than the range asked for.
     */
    protected String substringRange(String input, int start, int end) {
        try {
            return input.substring(start, end);
        } catch (Exception esubstring) {
        }
        return input;
    }

    protected int stringLength(String input) {
        return input.length();
    }

    protected int indexOfChar(String input, char fd) {
        if (input == null) {
            return -1;
        }
        return input.indexOf(fd);
    }

    /**
     * The arguments are (old, new, input), the reverse of String.replace's receiver form; null
     * input throws NullPointerException.
     */
    protected String replaceIn(String old, String fresh, String input) {
        return input.replace(old, fresh);
    }

    // NULL_SAFE, failed replacements are skipped
    protected String replaceEach(String[] olds, String fresh, String input) {
        // A null array runs no iterations. A pair that throws, for example because of a null
        // element, is skipped and the rest still apply.
        int max = lengthOf(olds);
        for (int a = 0; a < max; a++) {
            try {
                input = replaceIn(olds[a], fresh, input);
            } catch (Exception e) {
            }
        }
        return input;
    }

    /**
     * Pairs run in array order on the growing result, so later pairs see earlier replacements;
     * this is why the escape tables put '&' or '\' first. A missing news entry or a null element
     * throws inside the try, and that pair is skipped.
     */
    protected String replaceWithPairs(String[] olds, String[] news, String input) {
        int max = lengthOf(olds);
        for (int a = 0; a < max; a++) {
            try {
                input = replaceIn(olds[a], news[a], input);
            } catch (Exception e) {
            }
        }
        return input;
    }

    /**
     * '+' decodes to a space. Only UnsupportedEncodingException falls back to the input; a
     * malformed '%' sequence throws IllegalArgumentException to the caller, which is why the
     * sanitizers rewrite stray '%' and '+' before calling this.
     */
    protected static String urlDecode(String input) {
        String out = "";
        try {
            out = URLDecoder.decode(input, "UTF-8");
        } catch (UnsupportedEncodingException ue) {
            out = input;
        }
        return out;
    }

    /**
     * Spaces become '+' and reserved characters become UTF-8 %XX sequences. sendSmsTo uses this
     * for the values it puts into the SMS API template.
     */
    protected static String urlEncode(String input) {
        String out = "";
        try {
            out = URLEncoder.encode(input, "UTF-8");
        } catch (UnsupportedEncodingException ue) {
            out = input;
        }
        return out;
    }

    /**
     * Raises a checked Exception without a throws clause; catch blocks for Exception still see it.
     */
    protected void throwException(String text) {
        throw sneakyThrow(new Exception(text));
    }

    /**
     * token is a regular expression, so "." or "|" must be escaped. Trailing empty strings are
     * dropped, so "a,b,," gives two elements. splitOnPattern behaves the same.
     */
    protected String[] splitString(String token, String input) {
        return input.split(token);
    }

    protected String[] splitOnPattern(String token, String input) {
        return input.split(token);
    }

    protected String join(String token, String[] input) {
        return joinArray(token, input);
    }

    /**
     * Null gives null. An empty array throws ArrayIndexOutOfBoundsException on input[0], and null
     * elements appear as "null". ("-", {"a","b","c"}) gives "a-b-c".
     */
    protected String joinArray(String token, String[] input) {
        if (input == null) {
            return null;
        }

        int len = lengthOf(input);

        String output = input[0];

        for (int a = 1; a < len; a++) {
            output += token + input[a];
        }

        return output;
    }

    /**
     * readTextFile returns null for a missing or unreadable file and for an empty one; all of
     * these become "".
     */
    protected String readTextFileOrEmpty(String path) {
        String out = readTextFile(path);
        if (out == null) {
            out = "";
        }
        return out;
    }

    // A mail template's body: the file that its mailtemplate row's Path names in the organisation's ClientRes folder.
    protected String readMailTemplateBody(UserContext user, QueryResult template) {
        // Any problem reading the file gives an empty body, not an error.
        return readTextFileOrEmpty(user.serverConfig.getProperty("ClientResPath") + "/ClientRes/" + template.getString("Path"));
    }

    protected byte[] readFileBytes(String path) {
        return readBytes(new File(path));
    }

    /**
     * Reads with a single read call into a buffer sized to the file's length; any exception,
     * including a missing file, gives null.
     */
    protected byte[] readBytes(File file) {

        try {
            FileInputStream fis = new FileInputStream(file);
            byte[] in = new byte[(int) file.length()];
            fis.read(in);
            return in;
        } catch (Exception unsupportedException) {
            return null;
        }
    }

    protected String readTextFile(String path) {
        return readFileText(new File(path));
    }

    /**
     * Lines are joined with "\n", so "\r\n" endings become "\n" and a final newline is dropped. An
     * empty file leaves data null, which is returned just like the null for an error.
     */
    protected String readFileText(File file) {
        String aLine;
        String data = null;
        BufferedReader reader = null;
        try {
            //set up the buffered reader for reading
            reader = new BufferedReader(new FileReader(file));
            aLine = reader.readLine();
            while (aLine != null) {
                if (data == null) {
                    data = aLine;
                } else {
                    data = data + "\n" + aLine;
                }
                aLine = reader.readLine();
            }
            reader.close();
        } catch (Exception unsupportedException) {
            return null;
        }
        return data;
    }

    // THROWS ERROR 

    protected void writeTextFile(String path, String value) {
        writeFileText(new File(path), value);
    }

    /**
     * Replaces the file's contents using the platform's default encoding; failures are rethrown
     * unchecked with their original type.
     */
    protected void writeFileText(File file, String data) {
        try {
            FileWriter fw = new FileWriter(file);
            fw.write(data);
            fw.flush();
            fw.close();
        } catch (Throwable unsupportedException) {
            throw sneakyThrow(unsupportedException);
        }
    }

    /**
     * isAppend chooses between adding to the end and replacing the file; writeLinesToFile adds a
     * newline after value either way.
     */
    protected void appendTextFile(String path, String value, boolean isAppend) {
        writeLinesToFile(new File(path), value, isAppend);
    }

    /**
     * Passes append=false, so in spite of its name the file is replaced by value plus a newline.
     */
    protected void appendText(File file, String value) {
        writeLinesToFile(file, value, false);
    }

    protected void writeLinesToFile(File file, String content, boolean append) {
        FileWriter fw;
        try {
            // Errors are passed to logError instead of being thrown, so callers are not told that
            // a write failed.
            fw = new FileWriter(file, append);
            try {
                fw.write(content);
                fw.write("\n");
                fw.close();
            } finally {
                if (fw != null) {
                    fw.close();
                }
            }
        } catch (Exception unsupportedException) {
            logError("Problem saving disk file: " + unsupportedException.getMessage());
        }
    }

    // request based
    protected String getRequestUri(HttpServletRequest request) {
        return request.getRequestURI();
    }

    // request based
    protected String getFullRequestUri(HttpServletRequest request) {
        // Returns the path and query only, without scheme, host or port, for example
        // "/app/page?id=3".
        String path = request.getRequestURI();
        // add queries
        String query = request.getQueryString();
        if (query != null && !query.isEmpty()) {
            path += "?" + query;
        }
        return path;
    }

    // request based
    protected String getFileName(String recentUri) {
        // lastIndexOf("") is the string's length, so this returns everything after the last '/':
        // "/app/page.jsp" gives "page.jsp".
        return substringBetweenSlash(recentUri, "");
    }

    protected String substringBetweenSlash(String data, String ignore) {
        // With ignore ".jsp", "/app/page.jsp" gives "page". ignore must occur after the last '/',
        // or substring throws StringIndexOutOfBoundsException.
        return data.substring(data.lastIndexOf("/") + 1, data.lastIndexOf(ignore));
    }

    protected String asIs(String data) {
        return data;
    }

    // html based
    protected String toSimpleHtml(String data) {
        // escapeByMode mode 2 calls this. The input must be non-null, which escapeByMode ensures
        // by returning early on null.
        return sanitizeSimpleHtml(data);
    }

    protected void appendFile(StringBuilder bin, String path) {
        appendFileContent(bin, path, false);
    }

    /**
     * With notFullPath true, path is resolved against the web root through getRealPathOrSlash. A
     * missing file makes readFileText return null, and StringBuilder.append then writes the text
     * "null".
     */
    protected void appendFileContent(StringBuilder bin, String path, boolean notFullPath) {
        if (notFullPath) {
            path = getRealPathOrSlash(getContext(), path);
        }
        String value = readFileText(new File(path));
        bin.append(value);
    }

    protected <T extends BaseServlet> void dispatchPage(HttpServletRequest request, HttpServletResponse response, MySqlDatabase mManager, UserContext uc, String uri, Class<T> servletClass) {
        dispatchPageWithContext(request, response, mManager, uc, uri, servletClass, null);
    }

    /**
     * servletClass needs an accessible no-argument constructor. A new instance is made on each
     * call, outside the container, so its init is not run. Setup runs first, then isWeb and the
     * context are copied. processRequest runs with uc.debugMode set to true, which is reset
     * afterwards, and uri appears only in the debug log lines. Any Throwable, including checked
     * reflection errors, is rethrown unchanged.
     */
    protected <T extends BaseServlet> void dispatchPageWithContext(HttpServletRequest request, HttpServletResponse response, MySqlDatabase mManager, UserContext uc, String uri, Class<T> servletClass, ServletContext con) {
        try {
            //dynamically call the required class
            T servlet = servletClass.newInstance();
            servlet.setupRequestDefaults(request, mManager, uc);
            // we set the mode to match this instance
            servlet.isWeb = isWeb;
            // what context is used; level 1, or level 2
            servlet.servletContext = con == null ? getContext() : con;
            if (uc.debugLogging) {
                this.debugLog(uc, "about to call executepage of class:" + uri);
            }
            uc.debugMode = true;
            servlet.processRequest(request, response, mManager, uc);
            // disable debug mode
            uc.debugMode = false;
            // cleanup
            servlet.servletContext = null;
            servlet = null;
            if (uc.debugLogging) {
                this.debugLog(uc, "Finished to call executepage of class" + uri);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // we dont fail request even if something is not right
    protected <T extends BaseServlet> void dispatchPageSafely(HttpServletRequest request, HttpServletResponse response, MySqlDatabase mManager, UserContext uc, String uri, Class<T> servletClass) {
        // The attributes tell the dispatched page that it runs inside another module's request,
        // and they are restored only after a normal return. TransactionSuccess is set to false
        // beforehand and keeps whatever value the dispatched page leaves. Exceptions are swallowed
        // and printed only with debugLogging, and in that case the flags keep their dispatch
        // values.
        try {
            // prepare for dispatch
            request.setAttribute("outputcloseable", false);
            request.setAttribute("transferedexecution", true);
            request.setAttribute("TransactionSuccess", false);
            request.setAttribute("_fromanotherModule", 1);
            this.dispatchPage(request, response, mManager, uc, uri, servletClass);
            request.setAttribute("outputcloseable", true);
            request.setAttribute("transferedexecution", false);
            request.removeAttribute("_fromanotherModule");
        } catch (Exception e) {
            if (uc.debugLogging) {
                e.printStackTrace(System.out);
            }
        }
    }

    /**
     * Sets the same request flags as dispatchPageSafely. The database handle is exposed to the
     * included resource as session attribute "conn", creating a session if none exists, and it is
     * removed after include returns. A null RequestDispatcher skips the include silently, and
     * exceptions from include propagate.
     */
    protected void includePage(HttpServletRequest request, HttpServletResponse response, MySqlDatabase mManager, String url) throws ServletException, IOException {
        // prepare for dispatch
        request.setAttribute("outputcloseable", false);
        request.setAttribute("transferedexecution", true);
        request.setAttribute("TransactionSuccess", false);
        request.setAttribute("_fromanotherModule", 1);
        HttpSession session = null;
        if (mManager != null) {
            // the connection is passed on to the included servlet through the session
            session = request.getSession(true);
            session.setAttribute("conn", mManager);
        }
        RequestDispatcher rd = request.getRequestDispatcher(url);
        if (rd != null) {
            rd.include(request, response);
        }
        request.setAttribute("outputcloseable", true);
        request.setAttribute("transferedexecution", false);
        request.removeAttribute("_fromanotherModule");
        if (session != null) {
            session.removeAttribute("conn");
        }
    }

    /**
     * forward needs an uncommitted response, or the container throws IllegalStateException; a null
     * dispatcher does nothing.
     */
    protected void forwardPage(HttpServletRequest request, HttpServletResponse response, String path) throws ServletException, IOException {
        RequestDispatcher dispatch = request.getRequestDispatcher(path);
        if (dispatch != null) {
            dispatch.forward(request, response);
        }
    }

    protected void appendTable(StringBuilder bin, String[][] table) {
        appendTableFull(bin, table, false, false, true, 0);
    }

    protected void appendTableWithFooter(StringBuilder bin, String[][] table, boolean border, boolean sorttable, int footer) {
        appendTableFull(bin, table, border, sorttable, false, footer);
    }

    /**
     * Row 0 supplies the header cells and fixes the column count, so every row needs at least that
     * many cells. The last footer rows are drawn in tfoot with th cells: 5 rows with footer 1 put
     * rows 1–3 in tbody and row 4 in tfoot. border adds an inline style to every cell.
     */
    protected void appendTableFull(StringBuilder bin, String[][] table, boolean border, boolean sorttable, boolean numberitems, int footer) {
        String b = "";
        if (border) {
            b = "style=\"border:1px solid #ccc\"";
        }
        appendString(bin, "<div  class=\"scrolldiv table-responsive\"><table class=\"" + (sorttable ? "advtablesorter" : "") + " table table-condensed table-striped table-hover\">");
        appendString(bin, "<thead>");
        appendString(bin, "<tr>");
        String[] cols = table[0]; // 1st row is heading
        int cols_max = lengthOf(cols);
        int rows_max = lengthOf(table);
        int a = 0;
        for (; a < cols_max; a++) {
            // With sorttable, every header cell except the first gets st='2'; numberitems adds the
            // remove_c_ifempty class to each header cell.
            appendString(bin, "<th " + (sorttable && a > 0 ? "st='2'" : "") + " " + (numberitems ? "class='remove_c_ifempty'" : "") + " >" + cols[a] + "</th>");
        }
        appendString(bin, "</tr></thead><tbody>");
        //this starts from index 1 (cos there's a heading)
        for (a = 1; a < (rows_max - footer); a++) {
            appendString(bin, "<tr>");
            for (int b1 = 0; b1 < cols_max; b1++) {
                appendString(bin, "<td " + b + ">" + table[a][b1] + "</td>");
            }
            appendString(bin, "</tr>");
        }
        appendString(bin, "</tbody>");
        if (footer > 0) {
            appendString(bin, "<tfoot>");
            // After the body loop a holds rows_max - footer, so the footer starts exactly where
            // the body stopped.
            for (int c = a; c < rows_max; c++) {
                appendString(bin, "<tr>");
                for (int b2 = 0; b2 < cols_max; b2++) {
                    appendString(bin, "<th " + b + ">" + table[c][b2] + "</th>");
                }
                appendString(bin, "</tr>");
            }
            appendString(bin, "</tfoot>");
        }
        appendString(bin, "</table></div>");
    }

    protected String[][] removeZeroRows(String[][] table) {
        return removeZeroRowsFrom(table, 1); //ignoring the 1st colum as we assume it isn't numeral
    }

    /**
     * The heading row is always kept. A data row is dropped when every cell from column offset
     * onward parses to zero through parseDoubleSafe, which also counts blank or non-numeric cells
     * as zero. With offset 1, {"Tea","0","0.00",""} is dropped and {"Tea","0","3"} is kept. Rows
     * need at least as many cells as the heading.
     */
    protected String[][] removeZeroRowsFrom(String[][] table, int offset) {
        int len = lengthOf(table);
        int cols = lengthOf(table[0]);
        List<String[]> keptRows = new ArrayList<String[]>();
        // offset is the amount of columns to skip when checking for zero values
        // the heading row is always kept and not scanned
        keptRows.add(table[0]);
        for (int a = 1; a < len; a++) {
            boolean allzero = true;
            for (int b = offset; b < cols; b++) {
                if (parseDoubleSafe(table[a][b]) != 0) {
                    allzero = false;
                    break;
                }
            }
            if (!allzero) {
                keptRows.add(table[a]);
            }
        }
        String[][] nt = new String[keptRows.size()][cols];
        for (int a = 0, i = keptRows.size(); a < i; a++) {
            String[] row = keptRows.get(a);
            for (int b = 0; b < cols; b++) {
                // Nulls are replaced inside the kept row arrays themselves, so the caller's table
                // rows change too, not only the returned copy.
                if (row[b] == null) {
                    row[b] = "";
                }
                nt[a][b] = row[b];
            }
        }
        return nt;
    }

    /**
     * Returns 0 to max-1; a max of zero or less makes Random.nextInt throw
     * IllegalArgumentException.
     */
    protected int randomInt(int max) {
        Random rd = new Random();
        return rd.nextInt(max);
    }

    protected String randomString() {
        return randomHashed(8);
    }

    protected String randomHashed(int bsize) {
        // 0 -> zero, 1
        // o -> oscar -> 2
        long now = nowMillis();
        int rndInt = randomInt(99999);
        // now + rndInt is numeric addition done before the string concatenation, so the hashed
        // text is their sum, not the two numbers side by side. The last bsize hex characters are
        // then kept: bsize 8 keeps characters 24–31, and bsize above 32 falls back to the whole
        // hash.
        String visibleString = md5Hex(now + rndInt + "");
        int start = stringLength(visibleString) - bsize;
        if (start < 0) {
            start = 0;
        }
        String code = substringRange(visibleString, start, start + bsize);
        code = toLower(code);
        code = replaceIn("0", "1", code);
        code = replaceIn("o", "2", code);
        return code;
    }

    /**
     * noOfDigits of 1 or less is raised to 2. min is 10^(n-1) and max is 10^n; nextInt excludes
     * its upper bound max-1, so n=4 gives 1000 to 9998. n up to 9 fits in an int, and 10 or more
     * overflows the multiplication.
     */
    protected int randomNumberWithDigits(int noOfDigits) {
        if (noOfDigits <= 1) {
            noOfDigits = 2;
        }
        int min = 1;
        for (int a = 0; a < noOfDigits - 1; a++) {
            min = min * 10;
        }
        int max = 1;
        for (int a = 0; a < noOfDigits; a++) {
            max = max * 10;
        }
        return ThreadLocalRandom.current().nextInt(min, max - 1);
    }

    protected String hashCodeString(String data) {
        // Decimal text of String.hashCode, which can be negative.
        return data.hashCode() + "";
    }

    /**
     * BigInteger drops leading zero bytes, so the hex is left-padded to 32 digits; a digest
     * starting with 0x0a would otherwise lose its '0'. If MD5 is unavailable, the decimal hashCode
     * of the input stands in. Bytes come from the platform default charset.
     */
    protected String md5Hex(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes(), 0, input.length());
            String hex = new BigInteger(1, md.digest()).toString(16);
            while (hex.length() < 32) {
                hex = "0" + hex;
            }
            return hex;
        } catch (Exception e) {
            return input.hashCode() + "";
        }
    }

    /**
     * "SHA" is the JCA name for SHA-1. Padding to 40 digits has the same reason as in md5Hex, with
     * the same hashCode fallback.
     */
    protected String sha1Hex(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA");
            md.update(input.getBytes(), 0, input.length());
            String hex = new BigInteger(1, md.digest()).toString(16);
            while (hex.length() < 40) {
                hex = "0" + hex;
            }
            return hex;
        } catch (Exception e) {
            return input.hashCode() + "";
        }
    }

    /**
     * Null or fewer than two characters gives null. Each pair of hex digits becomes one byte, so
     * "ff01" gives {-1, 1}; an odd trailing digit is ignored, and a non-hex pair throws
     * NumberFormatException.
     */
    protected static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return null;
        }
        if (hex.length() < 2) {
            return null;
        }
        int l = hex.length() / 2;
        byte[] data = new byte[l];
        for (int i = 0; i < l; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }

    /**
     * After cleanNumericSigned the value is rounded to two places: "1,234.567" gives 1234.57. Text
     * that cleans to something unparseable, such as "1-2", gives 0.
     */
    protected float parseFloatSafe(String value) {
        if (value == null || value.isEmpty()) {
            return 0;
        }
        value = cleanNumericSigned(value);
        if (value.isEmpty()) {
            return 0;
        }
        try {
            return round2Float(Float.parseFloat(value));
        } catch (Exception e) {
            return 0;
        }
    }

    protected boolean isTrueObject(Object val) {
        if (val == null) {
            return false;
        }
        return isTrueString(val.toString());
    }

    /**
     * "1" and "0" are checked before Boolean.parseBoolean, which accepts only "true" in any case,
     * so "yes" or "on" are false.
     */
    protected boolean isTrueString(String val) {
        if (val == null) {
            return false;
        }
        if (val.equals("1")) {
            return true;
        }
        if (val.equals("0")) {
            return false;
        }
        if (val.isEmpty()) {
            return false;
        }
        return Boolean.parseBoolean(val);
    }

    protected String booleanText(boolean val) {
        String retVal = "false";
        if (val) {
            retVal = "true";
        }
        return retVal;
    }

    protected double identityDouble(double val) {
        return val;
    }

    /**
     * cleanNumericSigned keeps 'E' and 'e' for exponents, so "12e3" gives 12000, while "1 item"
     * cleans to "1e", fails to parse and gives 0. Commas and symbols are dropped: "$1,200.456"
     * gives 1200.46.
     */
    protected double parseDoubleSafe(String value) {
        if (value == null || value.isEmpty()) {
            return 0;
        }
        value = cleanNumericSigned(value);  
        if (value.isEmpty()) {
            return 0;
        }
        try {
            return round2(Double.parseDouble(value));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * cleanNumeric also drops '-', so "-5" gives 5.
     */
    protected double parseDoubleStripped(String value) {
        if (value == null || value.isEmpty()) {
            return 0;
        }
        value = cleanNumeric(value);
        if (value.isEmpty()) {
            return 0;
        }
        try {
            return round2(Double.parseDouble(value));
        } catch (Exception e) {
            return 0;
        }
    }

    protected double roundDouble(double val, int precision) {
        return roundTo(val, precision);
    }

    /**
     * Like formatNumber, but zero prints as "0" and no separator is forced, so whole numbers print
     * without a trailing separator.
     */
    protected String formatNumberZero(double value, int digits) {
        // catch all null / blank
        if (isBlankObject(value)) {
            return "0";
        }
        if (0 == value || 0.0 == value || 0.00 == value) {
            return "0";
        }
        NumberFormat numberFormat = (NumberFormat) this.numberFormat.clone();
        if (numberFormat instanceof DecimalFormat) {
            ((DecimalFormat) numberFormat).setDecimalSeparatorAlwaysShown(false);
        }
        numberFormat.setMaximumFractionDigits(digits);
        numberFormat.setMinimumFractionDigits(0);
        if (digits <= 0) {
            numberFormat.setParseIntegerOnly(true);
        }
        String formatted = numberFormat.format(value);
        if (indexOfChar(formatted, '.') > 0) {
            formatted = removeTrailingChar(removeTrailingChar(formatted, '0'), '.');
        }
        return formatted;
    }

    protected double round2(double val) {
        return roundTo(val, 2);
    }

    /**
     * Zero returns at once. The pattern has no grouping, so the formatted text can be parsed back.
     * DecimalFormat rounds HALF_EVEN, so with precision 0 both 1.5 and 2.5 give 2. Precision above
     * 2 adds one '#' per place, and the separator comes from the default locale.
     */
    protected double roundTo(double val, int precision) {
        if (val == 0) {
            return 0;
        }
        if (precision < 0) {
            precision = 0;
        }
        // pickup the formart
        String decimalPoints = "";
        if (precision == 1) {
            decimalPoints = ".#";
        }
        if (precision == 2) {
            decimalPoints = ".##";
        }
        if (precision > 2) {
            decimalPoints = ".";
            for (int a = 0; a < precision; a++) {
                decimalPoints += "#";
            }
        }
        DecimalFormat df = new DecimalFormat("##" + decimalPoints);
        return Double.parseDouble(df.format(val));
    }

    protected float round2Float(float val) {
        return roundFloatTo(val, 2);
    }

    /**
     * Float counterpart of roundTo, with the same pattern rules.
     */
    protected float roundFloatTo(float val, int precision) {
        if (val == 0) {
            return 0;
        }
        if (precision < 0) {
            precision = 0;
        }
        if (precision < 0) {
            precision = 0;
        }
        // pickup the formart
        String decimalPoints = "";
        if (precision == 1) {
            decimalPoints = ".#";
        }
        if (precision == 2) {
            decimalPoints = ".##";
        }
        if (precision > 2) {
            decimalPoints = ".";
            for (int a = 0; a < precision; a++) {
                decimalPoints += "#";
            }
        }
        DecimalFormat df = new DecimalFormat("##" + decimalPoints);
        return Float.parseFloat(df.format(val));
    }

    /**
     * avoids converting 200000 to 2.0E5
     */
    public static final String doubleToString(double myvalue) {
        // Double.toString switches to exponent form for magnitudes of 10^7 and above or below
        // 10^-3, and only then is "###.##" used, giving up to two fraction digits without
        // grouping: 12345678.9 gives "12345678.9" and 0.0001 gives "0". Other values keep the
        // toString form, so 3.0 stays "3.0".
        if (myvalue == 0) {
            return "0";
        }
        try {
            String param = myvalue + "";
            if (param.toLowerCase().contains("e")) {
                DecimalFormat df = new DecimalFormat("###.##");
                df.setMaximumFractionDigits(2);
                return df.format(myvalue);
            }
        } catch (Exception e) {
        }
        return myvalue + "";
    }

    /**
     * After cleanNumericSigned, the fraction is cut off rather than rounded, so "-2.9" gives -2
     * and "1,234.9" gives 1234. Values beyond the int range give 0.
     */
    protected int parseIntSafe(String value) {
        if (value == null || value.isEmpty()) {
            return 0;
        }
        value = cleanNumericSigned(value);
        if (value.isEmpty()) {
            return 0;
        }
        // if it is a decimal value just take the value before 
        // the dot; 2.22 will be 2
        if (value.contains(".")) {
            // The dot is escaped because split takes a regex. ".5" yields an empty first piece, so
            // parseInt throws and 0 is returned.
            String[] bits = value.split("\\.");
            value = bits[0];
        }
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Same as parseIntSafe, except that cleanNumeric also removes '-', so "-7" gives 7.
     */
    protected int parseIntStripped(String value) {
        if (value == null || value.isEmpty()) {
            return 0;
        }
        value = cleanNumeric(value);
        if (value.isEmpty()) {
            return 0;
        }
        // if it is a decimal value just take the value before 
        // the dot; 2.22 will be 2
        if (value.contains(".")) {
            String[] bits = value.split("\\.");
            value = bits[0];
        }
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Null or "" gives -1, text with no numeric characters gives 0, and text that still fails to
     * parse, such as "1-2", gives -1; "3.7" gives 3.
     */
    protected int parseIntOrMinus(String value) {
        if (value == null || value.isEmpty()) {
            return -1;
        }
        value = cleanNumericSigned(value);
        if (value.isEmpty()) {
            return 0;
        }
        // if it is a decimal value just take the value before 
        // the dot; 2.22 will be 2
        if (value.contains(".")) {
            String[] bits = value.split("\\.");
            value = bits[0];
        }
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * long counterpart of parseIntSafe: the fraction is dropped, and unparseable text or overflow
     * gives 0.
     */
    protected long parseLongSafe(String value) {
        if (value == null || value.isEmpty()) {
            return 0;
        }
        value = cleanNumericSigned(value);
        if (value.isEmpty()) {
            return 0;
        }
        // if it is a decimal value just take the value before 
        // the dot; 2.22 will be 2
        if (value.contains(".")) {
            String[] bits = value.split("\\.");
            value = bits[0];
        }
        try {
            return Long.parseLong(value);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Writes to a file literally named "System.out" in the web root, or at "/System.out" when no
     * context is available; each message is followed by a newline.
     */
    protected void logError(String data) {
        String logPath = getRealPathOrSlash(getContext(), "System.out");
        writeLog(data, logPath);
    }

    protected void writeLog(String text, String path) {
        appendTextFile(path, text, true);
    }

    /**
     * message.toString runs only when debugLogging is on, so a null message fails only then.
     */
    protected void printIfDebug(PrintWriter ot, UserContext uc, Object message) {
        if (uc.debugLogging) {
            printString(ot, message.toString());
        }
    }

    // this prints the stack trace into the given builder
    protected void printStackToBuilder(Exception e, StringBuilder ot) {
        PrintStream p = new PrintStream(new StringBuilderOutputStream(ot));
        e.printStackTrace(p);
    }

    // prints only when the user context allows debug output
    protected void debugLog(UserContext uc, Object message) {
        if (uc != null && uc.debugLogging) {
            System.out.println(message.toString());
        }
    }

    protected void logExceptionIfDebug(Exception e, UserContext uc) {
        if (uc != null && uc.debugLogging) {
            System.out.println(e.getMessage());
            e.printStackTrace(System.out);
        }
    }

    /**
     * uc is not used; the message and stack trace go to standard output whatever the debug
     * setting.
     */
    protected void logException(Exception e, UserContext uc) {
        System.out.println(e.getMessage());
        e.printStackTrace(System.out);
    }

    /**
     * The text "null" in any case also becomes "", matching isBlank's treatment of it; whitespace
     * is kept.
     */
    public String nullToEmpty(String input) {
        if (input == null) {
            return "";
        }
        if ("null".equalsIgnoreCase(input)) {
            return "";
        }
        return input;
    }

    protected String asNonNull(String input) {
        return nullToEmpty(input);
    }

    /**
     * First tries a case-insensitive match against the whole string, then a case-sensitive match
     * against the comma-separated pieces without trimming, so "a, b" does not contain "b". values
     * must not be null.
     */
    protected boolean isInCommaList(String values, String item) {
        if (equalsIgnoreCaseNullable(values, item)) {
            return true;
        }
        if (containsObjectIn(item, splitString(",", values))) {
            return true;
        }
        return false;
    }

    /**
     * True when c1 and c2 match whole, ignoring case, or share any comma-separated piece exactly:
     * "1,2" and "2,5" share "2". Both must be non-null.
     */
    protected boolean anyInCommaList(String c1, String c2) {
        if (equalsIgnoreCaseNullable(c1, c2)) {
            return true;
        }

        String[] arr1 = splitString(",", c1);
        String[] arr2 = splitString(",", c2);

        for (String h : arr1) {
            if (containsObject(h, arr2)) {
                return true;
            }
        }

        return false;
    }

    public boolean containsObject(Object x, Object[] arry) {
        return containsObjectIn(x, arry);
    }

    /**
     * Calls equals on each element, so a null element before the match throws
     * NullPointerException, and a null x is never found.
     */
    public boolean containsObjectIn(Object x, Object[] arry) {

        if (arry == null) {
            return false;
        }

        int sz = arry.length;

        int pos = -1;

        for (int a = 0; a < sz; a++) {
            if (arry[a].equals(x)) {
                pos = a;
                break;
            }
        }

        if (pos > -1) {
            return true;
        }

        return false;
    }

    public boolean containsInt(int x, int[] arry) {

        if (arry == null) {
            return false;
        }

        int sz = arry.length;

        int pos = -1;

        for (int a = 0; a < sz; a++) {
            if (arry[a] == x) {
                pos = a;
                break;
            }
        }

        if (pos > -1) {
            return true;
        }

        return false;
    }

    /**
     * Returns the first position of x, or -1, with the same equals rule as containsObjectIn.
     */
    public int indexOfObject(Object[] arry, Object x) {

        if (arry == null) {
            return -1;
        }

        int sz = arry.length;

        int pos = -1;

        for (int a = 0; a < sz; a++) {
            if (arry[a].equals(x)) {
                pos = a;
                break;
            }
        }

        return pos;
    }

    public int indexOfInt(int[] arry, int x) {
        if (arry == null) {
            return -1;
        }
        int sz = arry.length;
        int pos = -1;
        for (int a = 0; a < sz; a++) {
            if (arry[a] == x) {
                pos = a;
                break;
            }
        }
        return pos;
    }

    protected String booleanString(boolean x) {
        if (x) {
            return "true";
        }
        return "false";
    }

    protected String digitsOnly(String input) {
        return input.replaceAll("[^0-9]+", "");
    }

    /**
     * Keeps digits, '.', 'E' and 'e', so exponent forms survive but signs and commas do not.
     */
    protected String cleanNumeric(String input) {
        if (input == null) {
            return input;
        }
        if (input.isEmpty()) {
            return input;
        }
        return input.replaceAll("[^0-9.Ee]+", "");
    }

    protected String cleanNumericSigned(String input) {
        if (input == null) {
            return input;
        }
        if (input.isEmpty()) {
            return input;
        }
        return input.replaceAll("[^0-9.Ee-]+", "");
    }

    // request duty      
    protected String getUserAgentHeader(HttpServletRequest request) {
        return request.getHeader("User-Agent");
    }

    /**
     * The User-Agent header must be present; a missing one throws NullPointerException. Platform
     * tests run in a fixed order, and the order matters: mobile agent strings also contain the
     * desktop tokens tested after them, so the earlier tests must stay first.
     */
    protected String getBrowserInfo(HttpServletRequest request) {
        String agent = request.getHeader("User-Agent");
        String nbrowser = agent.toLowerCase();
        String plat = "";
        if (nbrowser.indexOf("windows") >= 0) {
            plat = "Windows";
        } else if (nbrowser.indexOf("iphone") >= 0) {
            plat = "IPhone_Mac";
        } else if (nbrowser.indexOf("ipad") >= 0) {
            plat = "IPad_Mac";
        } else if (nbrowser.indexOf("mac") >= 0) {
            plat = "Mac";
        } else if (nbrowser.indexOf("android") >= 0) {
            plat = "Android";
        } else if (nbrowser.indexOf("linux") >= 0) {
            plat = "Linux";
        } else if (nbrowser.indexOf("x11") >= 0) {
            plat = "Unix";
        } else if (nbrowser.indexOf("blackberry") >= 0) {
            plat = "BlackBerry";
        } else if (nbrowser.indexOf("bb10") >= 0) {
            plat = "BlackBerry";
        } else {
            plat = "Unknown";
        }

        String retVal = "";
        String b = "";
        //Get Pre-browser information
        if (nbrowser.contains("AppClient_")) {
            String mvalue = agent.substring(agent.indexOf("AppClient_"));
            mvalue = mvalue.split(" ")[0];
            mvalue = mvalue.replace("/", ":");
            retVal = mvalue.split(":")[1];
            b = mvalue.split(":")[0];
        } else if (nbrowser.contains("msie")) {
            String mvalue = agent.substring(agent.indexOf("MSIE"));
            mvalue = mvalue.split(";")[0];
            b = mvalue.split(" ")[0].replace("MSIE", "IE");
            retVal = mvalue.split(" ")[1];
        } else if (nbrowser.contains("edge")) {
            // Browser tests are ordered too. Agents that add a token of their own also carry the
            // more generic tokens tested later, so the specific tokens are checked first. Each
            // branch reads "Name/version" up to the next space.
            String mvalue = agent.substring(agent.indexOf("Edge"));
            mvalue = mvalue.split(" ")[0];
            mvalue = mvalue.replace("/", ":");
            retVal = mvalue.split(":")[1];
            b = mvalue.split(":")[0];
        } else if (nbrowser.contains("opr") || nbrowser.contains("opera")) {
            if (nbrowser.contains("opera")) {
                String mvalue = agent.substring(agent.indexOf("Opera"));
                mvalue = mvalue.split(" ")[0];
                b = mvalue.split("/")[0];
                mvalue = agent.substring(agent.indexOf("Version"));
                mvalue = mvalue.split(" ")[0];
                retVal = mvalue.split("/")[1];
            } else if (nbrowser.contains("opr")) {
                String mvalue = agent.substring(agent.indexOf("OPR"));
                mvalue = mvalue.split(" ")[0];
                mvalue = mvalue.replace("/", ":").replace("OPR", "Opera");
                retVal = mvalue.split(":")[1];
                b = mvalue.split(":")[0];
            }
        } else if (nbrowser.contains("chrome")) {
            String mvalue = agent.substring(agent.indexOf("Chrome"));
            mvalue = mvalue.split(" ")[0];
            mvalue = mvalue.replace("/", ":");
            retVal = mvalue.split(":")[1];
            b = mvalue.split(":")[0];
        } else if ((nbrowser.indexOf("mozilla/7.0") > -1) || (nbrowser.indexOf("netscape6") != -1) || (nbrowser.indexOf("mozilla/4.7") != -1) || (nbrowser.indexOf("mozilla/4.78") != -1) || (nbrowser.indexOf("mozilla/4.08") != -1) || (nbrowser.indexOf("mozilla/3") != -1)) {
            b = "Netscape";
        } else if (nbrowser.contains("firefox")) {
            String mvalue = agent.substring(agent.indexOf("Firefox"));
            mvalue = mvalue.split(" ")[0];
            mvalue = mvalue.replace("/", ":");
            retVal = mvalue.split(":")[1];
            b = mvalue.split(":")[0];
        } else if (nbrowser.contains("bb10") && nbrowser.contains("version")) {
            b = agent.substring(agent.indexOf("BB10"));
            b = b.split(" ")[0];
            retVal = agent.substring(agent.indexOf("Version"));
            retVal = retVal.split(" ")[0].split("/")[1];
        } else if (nbrowser.contains("crios") && nbrowser.contains("os ")) {
            // the iOS version is taken as the version
            String mvalue = agent.substring(agent.indexOf("OS ") + 3);
            mvalue = mvalue.split(" ")[0];
            retVal = mvalue.replace("_", ".");
            b = "ChromeIOS";
        } else if (nbrowser.contains("fxios") && nbrowser.contains("os ")) {
            // the iOS version is taken as the version
            String mvalue = agent.substring(agent.indexOf("OS ") + 3);
            mvalue = mvalue.split(" ")[0];
            retVal = mvalue.replace("_", ".");
            b = "FirefoxIOS";
        } else if (nbrowser.contains("safari") && nbrowser.contains("version")) {
            b = agent.substring(agent.indexOf("Safari"));
            b = b.split(" ")[0].split("/")[0];
            retVal = agent.substring(agent.indexOf("Version"));
            retVal = retVal.split(" ")[0].split("/")[1];
        } else if (nbrowser.indexOf("rv") >= 0) {
            b = "IE";
        } else {
            b = "Browser";
        }

        // Versions with more than two parts are cut, so "120.0.6099.109" becomes "120.0"; with no
        // version, a single space stands in.
        if (!retVal.isEmpty()) {
            String[] bits = retVal.split("\\.");
            if (bits.length > 2) {
                retVal = bits[0] + "." + bits[1]; // we shorten to only 2 Numbers
            }
        } else {
            retVal = " ";
        }
        // at most 40 characters
        String finalV = b + ":" + retVal + "- -" + plat;
        // The result has the form "Name:120.0- -" followed by the platform label, and anything
        // past 40 characters is cut off.
        if (finalV.length() > 40) {
            finalV = finalV.substring(0, 40);
        }
        return finalV;
    }

    /**
     * As a side effect, uc.ipAddress is set to the remote address. The Host header is left out
     * when it equals that address. The hashed text is uc.timestamp, the User-Agent, the host and
     * the masked IP, so a changed agent or network prefix changes the result. The value is
     * String.hashCode in decimal and can be negative.
     */
    protected String getClientHash(HttpServletRequest request, UserContext uc) {
        String x = "";
        x = request.getHeader("User-Agent");
        String host = request.getHeader("Host");
        if (host == null) {
            host = "";
        }
        String remoteAddr = request.getRemoteAddr();
        uc.ipAddress = remoteAddr;
        if (host.equalsIgnoreCase(remoteAddr)) {
            host = "";
        }

        x = uc.timestamp + x + host + maskIp(uc, remoteAddr);
        return x.hashCode() + "";
    }

    /**
     * Masks only when isWeb is true; otherwise the full address is returned. mode is fixed at 1
     * here.
     */
    protected String maskIp(UserContext uc, String ip) {
        // if this isn't local
        if (isWeb) {
            /*
             * IPv4 keeps its leading parts, IPv6 (8 groups) keeps its
             * leading groups
             */
            int mode = 1;
            switch (mode) {
                case 0:
                    //use empty for total silence
                    ip = "";
                    break;
                case 1:
                    // Mode 1 keeps the first two parts of a dotted IPv4 address, so "a.b.c.d"
                    // becomes "a.b", or the first three groups of a full eight-group IPv6 address;
                    // anything else is cut to its first five characters.
                    String[] pts = ip.split("\\.");
                    if (pts.length == 4) {
                        return pts[0] + "." + pts[1];
                    }
                    String[] iparts = ip.split("\\:");
                    if (iparts.length == 8) {
                        return iparts[0] + ":" + iparts[1] + ":" + iparts[2];
                    }
                    return ip.substring(0, 5);
                case 2:
                    String[] pts1 = ip.split("\\.");
                    if (pts1.length == 4) {
                        return pts1[0] + "." + pts1[1] + "." + pts1[2];
                    }
                    String[] iparts1 = ip.split("\\:");
                    if (iparts1.length == 8) {
                        return iparts1[0] + ":" + iparts1[1] + ":" + iparts1[2] + ":" + iparts1[3] + ":" + iparts1[4];
                    }
                    return ip.substring(0, 8);
            }
        }
        // return as is
        return ip;
    }

    // removes javascript part and keeps other tags
    protected String sanitizeRichHtml(String input) {
        // Null gives null. Starts from jsoup's relaxed list and adds layout tags, font face and
        // color, iframes limited to http and https sources, the dtag element with src, and a style
        // attribute on every tag.
        if (input == null) {
            return null;
        }
        Safelist mwhitelist = Safelist.relaxed();
        mwhitelist.addTags("div");
        mwhitelist.addTags("span");
        mwhitelist.addTags("hr");
        mwhitelist.addTags("font");
        mwhitelist.addAttributes("font", "face", "color");
        mwhitelist.addTags("iframe");
        mwhitelist.addAttributes("iframe", "src", "width", "height", "frameborder");
        mwhitelist.addProtocols("iframe", "src", "http", "https");
        // number tags
        mwhitelist.addTags("dtag");
        mwhitelist.addAttributes("dtag", "src");
        mwhitelist.addAttributes(":all", "style");
        // The input is URL-decoded before cleaning. A stray '%' not followed by two hex digits
        // becomes "%25" and '+' becomes "%2B", so URLDecoder neither throws nor turns '+' into a
        // space: "50% + tax" survives unchanged.
        input = urlDecode(input.replaceAll("%(?![0-9a-fA-F]{2})", "%25").replace("+", "%2B"));
        // we remove any script and unwanted tags
        String output = Jsoup.clean(input, mwhitelist);
        // do some formatting on correctness of html
        Document doc = Jsoup.parse(output);
        // clean returns a body fragment. Parsing it again and taking the body's inner HTML
        // normalizes the markup without adding html and head wrappers.
        if (doc.getElementsByTag("body").isEmpty()) {
            output = doc.outerHtml();
        } else {
            output = doc.getElementsByTag("body").html();
        }
        return output;
    }

    // a very simple whitelist
    protected String sanitizeSimpleHtml(String input) {
        // Only br, b and em survive, with no attributes. Null input throws, so callers go through
        // escapeByMode, which handles null first.
        Safelist mwhitelist = new Safelist();
        mwhitelist.addTags("br");
        mwhitelist.addTags("b");
        mwhitelist.addTags("em");
        // Same '%' and '+' rewrite before decoding as in sanitizeRichHtml, for the same reason.
        input = urlDecode(input.replaceAll("%(?![0-9a-fA-F]{2})", "%25").replace("+", "%2B"));
        // we remove any script and unwanted tags
        String output = Jsoup.clean(input, mwhitelist);
        // do some formatting on correctness of html
        Document doc = Jsoup.parse(output);
        if (doc.getElementsByTag("body").isEmpty()) {
            output = doc.outerHtml();
        } else {
            output = doc.getElementsByTag("body").html();
        }
        return output;
    }
    
    /**
     * The image is scaled with FIT_TO_WIDTH, so the width w sets the size and the aspect ratio is
     * kept. It is written back over the same file as PNG, whatever its original format. Failures
     * are rethrown unchecked; for a format ImageIO cannot read, ImageIO.read returns null and
     * Scalr then throws.
     */
    public void resizeImage(File imageFile, int w, int h) {
        try {
            ImageIO.write(Scalr.resize(ImageIO.read(imageFile), Scalr.Method.SPEED, Scalr.Mode.FIT_TO_WIDTH, w, h, Scalr.OP_ANTIALIAS), "png", imageFile);
        } catch (Throwable ioe) {
            throw sneakyThrow(ioe);
        }
    }

    /**
     * Any HTTP status of 200 or more counts as reachable, including 404 or 500. Only an exception,
     * such as a refused connection or the connect timeout in milliseconds expiring, gives false;
     * with debug set, that exception is rethrown instead.
     */
    protected boolean checkUrlReachable(String url, int timeout, boolean debug) {
        try {
            try {
                URL u = new URL(url);
                HttpURLConnection huc = (HttpURLConnection) u.openConnection();
                huc.setConnectTimeout(timeout);
                huc.setRequestMethod("HEAD");
                int code = huc.getResponseCode();
                return code >= 200;
            } catch (Exception e) {
                // process only if debugging
                if (debug) {
                    throw e;
                }
            }
            return false;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * The response body is read line by line and joined without line breaks. A null stream or a
     * caught error gives null, unless throwAll is set, in which case the error propagates
     * unchecked.
     */
    protected String sendHttpRequest(String url, String postBody, File[] files, boolean debug, boolean throwAll) {
        try {
            String returnCode = "";
            BufferedReader rd = null;
            try {
                InputStream rcontent = openHttpConnection(url, postBody, files, debug, throwAll);
                if (rcontent == null) {
                    return null;
                }
                rd = new BufferedReader(new InputStreamReader(rcontent));
                String line = rd.readLine();
                while (line != null) {
                    try {
                        returnCode += line;
                        line = rd.readLine();
                    } catch (Exception e) {
                        throw e;
                    }
                }
            } catch (Exception e) {
                //swallow
                System.out.println("Exception:Connecting to Server " + e.getMessage());
                if (debug) {
                    e.printStackTrace(System.out);
                }
                if (throwAll) {
                    throw e;
                }
                return null;
            } finally {
                if (rd != null) {
                    try {
                        rd.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            return returnCode;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * A body or any file switches the request to POST; with neither, a plain GET is sent. The
     * returned stream belongs to the caller, who must close it, as sendHttpRequest does.
     */
    protected InputStream openHttpConnection(String url, String postBody, File[] files, boolean debug, boolean throwAll) {
        try {
            HttpURLConnection connection = null;
            try {

                if (debug) {
                    System.out.println("Openng:" + url);
                }

                URL purl = new URL(url);
                if (url.startsWith("https")) {
                    connection = (HttpsURLConnection) purl.openConnection();
                } else {
                    connection = (HttpURLConnection) purl.openConnection();
                }

                if (postBody != null || (files != null && files.length > 0)) {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    // for file type acts differently
                    if (files == null || files.length == 0) {
                        // plain form body
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                        // postBody is written as given, so it must already be URL-encoded
                        // name=value pairs.
                        OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                        if (debug) {
                            System.out.println("Writing to output stream:" + postBody);
                        }
                        writer.write(postBody);
                        writer.flush();
                    } else {
                        // using mime type
                        String boundary = Long.toHexString(System.currentTimeMillis());
                        // The multipart boundary is the current time in hex. Each name=value pair
                        // of postBody becomes its own text part, and the second piece of its split
                        // on '=' is used as the value without decoding.
                        String CRLF = "\r\n";
                        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                        PrintWriter writer = null;
                        OutputStream output = connection.getOutputStream();
                        try {
                            String charset = "UTF-8";
                            writer = new PrintWriter(new OutputStreamWriter(output, charset), false);
                            if (postBody != null && !postBody.isEmpty()) {
                                // form fields are separated by &
                                String[] formFields = postBody.split("&");
                                for (String b : formFields) {
                                    String a = b.split("=")[0];
                                    String aValue = b.split("=")[1];
                                    writer.append("--" + boundary).append(CRLF);
                                    writer.append("Content-Disposition: form-data; name=\"" + a + "\" ").append(CRLF);
                                    writer.append("Content-Type: text/plain; charset=" + charset).append(CRLF);
                                    writer.append(CRLF);
                                    writer.append(aValue).append(CRLF);
                                }
                            }

                            // ---PART BIN Stream Begins
                            for (File binaryFile : files) {
                                // Every file is sent under the field name "binaryFile[]", with its
                                // file name and a content type guessed from that name.
                                writer.append("--" + boundary).append(CRLF);
                                writer.append("Content-Disposition: form-data; name=\"binaryFile[]\"; filename=\"" + binaryFile.getName() + "\"").append(CRLF);
                                writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(binaryFile.getName())).append(CRLF);
                                writer.append("Content-Transfer-Encoding: binary").append(CRLF);
                                writer.append(CRLF);
                                // The part headers are still in the writer's buffer; flushing
                                // before the raw bytes go to the same stream keeps them ahead of
                                // the file content.
                                writer.flush();
                                // BIN stream starts
                                InputStream streamBin = null;
                                try {
                                    streamBin = new FileInputStream(binaryFile);
                                    byte[] buffer = new byte[1024];
                                    for (int len; (len = streamBin.read(buffer)) > 0;) {
                                        output.write(buffer, 0, len);
                                    }
                                    output.flush(); // Important before continuing with writer!
                                } finally {
                                    if (streamBin != null) {
                                        try {
                                            streamBin.close();
                                        } catch (IOException ignored) {
                                        }
                                    }
                                }
                                writer.append(CRLF); // CRLF is important! It indicates end of boundary.
                            }

                            // -------- End of multipart/form-data.
                            writer.append("--" + boundary + "--").append(CRLF);
                            // The closing boundary carries the trailing "--" that ends the
                            // multipart body.
                            writer.flush();
                        } finally {
                            if (writer != null) {
                                writer.close();
                            }
                        }
                    }
                }

                int responseCode = connection.getResponseCode();
                if (responseCode == -1) {
                    // invalid Response
                    throw new IOException("Invalid Server Response ");
                }
                // A response code of -1 and statuses 404 and 500 become IOException here. Other
                // error statuses reach getInputStream, which throws IOException for them, and that
                // lands in the same handler.
                if (responseCode == HttpURLConnection.HTTP_NOT_FOUND || responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    // bad connection
                    throw new IOException("Invalid Server Response: " + responseCode);
                }

                return connection.getInputStream();
            } catch (MalformedURLException e) {
                System.out.println("MalformedURLException: " + e.getMessage());
                if (debug) {
                    e.printStackTrace(System.out);
                }
                if (throwAll) {
                    throw e;
                }
            } catch (IOException ne) {
                System.out.println("IOException:Connecting to Server " + ne.getMessage());
                if (debug) {
                    ne.printStackTrace(System.out);
                }
                if (throwAll) {
                    throw ne;
                }
            } catch (Exception ne) {
                System.out.println("Exception:Connecting to Server " + ne.getMessage());
                if (debug) {
                    ne.printStackTrace(System.out);
                }
                if (throwAll) {
                    throw ne;
                }
            }
            return null;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // dependecy / commons
    protected String base64Encode(byte[] input) {
        return Base64.encodeBase64String(input);
    }

    /**
     * The UTF-8 bytes of input are encoded; base64DecodeUtf8 reverses this.
     */
    protected String base64EncodeUtf8(String input) {
        try {
            byte[] stringArray = input.getBytes("UTF-8");
            return Base64.encodeBase64String(stringArray);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // dependecy / commons
    protected String base64DecodeUtf8(String input) {
        try {
            return new String(Base64.decodeBase64(input), "UTF-8");
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * file is a two-element array in the {original name, stored path} shape that saveUploadedPart
     * returns. It is wrapped in a list and sent through the user context's default provider.
     */
    public boolean sendMail(MySqlDatabase mManager, UserContext uc, int useServReq, String email, String subject, String html, String[] file, boolean throwError) {
        ArrayList<String[]> files = new ArrayList<String[]>();
        if (file != null) {
            files.add(file);
        }
        return sendMailWithLog(mManager, uc, useServReq, email, subject, html, files, throwError, false, null);
    }

    public boolean sendMailWithLog(MySqlDatabase mManager, UserContext uc, int useServReq, String email, String subject, String html, ArrayList<String[]> files, boolean throwError, boolean showMessages, StringBuilder mlog) {
        // get the default provider to use
        return sendMailFull(mManager, uc, useServReq, email, subject, html, files, throwError, showMessages, uc.getMailProvider(), mlog);
    }

    // core of mail sender
    public boolean sendMailFull(MySqlDatabase mManager, UserContext uc, int useServReq, String email, String subject, String html, ArrayList<String[]> files, boolean throwError, boolean showMessages, int providerID, StringBuilder mlog) {
        // Returns true without sending when the recipient, subject or body is blank. providerID
        // above 0 applies a preset; otherwise host, port and SSL come from the user context, where
        // mail SSL value 1 means SSL and 2 means STARTTLS. providerID 5 sends from a fixed service
        // mailbox with the company as reply-to; otherwise useServReq 0 sends from the company
        // account and any other value from the user's own account.
        try {
            boolean sent = true;
            if (email == null || email.trim().isEmpty() || subject == null || subject.trim().isEmpty() || html == null || html.trim().isEmpty()) {
                return sent;
            }

            // we implement throw exception here
            try {

                MailSender isender;
                isender = new MailSender();

                if (showMessages) {
                    isender.debug = true;
                    isender.debugOut = new PrintStream(new StringBuilderOutputStream(mlog));
                }

                // we use the preset of the system being sent
                if (providerID > 0) {
                    isender.applyPreset(providerID);
                } else {
                    isender.setHost(uc.getMailHost());
                    isender.setPort(uc.getMailPort());
                    isender.setUseSsl(uc.getMailUseSsl() == 1);
                    isender.setStartTls(uc.getMailUseSsl() == 2);
                    isender.setUseAuth(true);
                }

                if (providerID == 5) {
                    isender.setUsername("mailservice@vendor.example");
                    isender.setFrom(uc.getCompanyName() + "<" + "mailservice@vendor.example" + ">");
                    isender.setReplyTo(uc.getCompanyName() + "<" + uc.getMailUserName() + ">");
                } else if (useServReq == 0) { // company
                    isender.setUsername(uc.getMailUserName());
                    isender.setPassword(uc.getMailPassword());
                    isender.setFrom(uc.getCompanyName() + "<" + uc.getMailUserName() + ">");
                    isender.setReplyTo(uc.getCompanyName() + "<" + uc.getMailUserName() + ">");
                } else {
                    // user's own mail account
                    isender.setUsername(uc.getUMailUserName());
                    isender.setPassword(uc.getUMailPassword());
                    isender.setFrom(uc.getFirstAndLastName() + "<" + uc.getUMailUserName() + ">");
                    isender.setReplyTo(uc.getFirstAndLastName() + "<" + uc.getUMailUserName() + ">");
                }

                isender.addHeader("X-Mailer", appName + " " + version + "." + build);
                // The connection is tested before the message is built. A failed test returns
                // false, or throws when throwError is set.
                if (!isender.testConnection()) {
                    sent = false;
                    if (throwError) {
                        throw new Exception("Mail Error: " + isender.lastError);
                    }
                    return sent;
                }

                isender.setSubject(subject);
                isender.setHtml(html);
                if (files != null && files.size() > 0) {
                    // attach each file
                    for (String[] bfile : files) {
                        if (bfile != null) {
                            // Element 1 is passed first and element 0 second, matching the
                            // {original name, stored path} order that saveUploadedPart uses.
                            isender.addAttachment(bfile[1], bfile[0]);
                        }
                    }
                }

                if (uc.isBccAllMailToUserName()) {
                    isender.setBcc(uc.getMailUserName());
                }

                // email is split on ',' without trimming. The first address receives the message
                // together with any BCC, and only that address is logged.
                String[] mailList = email.split(",");
                // the 1st recipient goes first, the rest are sent separately
                isender.setTo(mailList[0]);

                if (showMessages) {
                    appendString(mlog, isender.describe());
                }
                // The log row is written before sending, so failed sends are logged too.
                if (mManager != null && isWeb) {
                    // send every mail log to database
                    logMail(uc, mManager, isender.getTo(), isender.getBcc(), subject, isender.getFrom(), isender.getReplyTo());
                }
                sent = isender.send();
                if (showMessages && !sent) {
                    appendString(mlog, isender.lastError);
                }

                // The remaining addresses are sent one at a time, and only if the first send
                // succeeded. BCC and CC are cleared so the BCC copy goes out once, and the results
                // of these sends do not change the return value.
                if (mailList.length > 1 && sent) {
                    // send to the rest if it was ok
                    // remove bcc & cc set for the 1st recipient
                    isender.setBcc("");
                    isender.setCc("");
                    for (int m = 1; m < mailList.length; m++) {
                        isender.setTo(mailList[m]);
                        isender.send();
                    }
                }

                //there's no need for keeping it open
                isender.closeTransport();
                isender = null;
            } catch (Exception e) {
                if (throwError) {
                    throw e;
                }
            }
            return sent;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Runs only when isWeb is true. Text fields go through escapeSingleQuotes, and String.valueOf
     * turns null into the text "null". The time comes from the database's UTC_TIMESTAMP(), and
     * GeoLocID is written only when sessionIndex is above 0. Any database error is ignored.
     */
    public void logMail(UserContext uc, MySqlDatabase con, String to, String bcc, String sub, String from, String replyTo) {
        if (isWeb) {
            try {
                con.executeUpdate("INSERT INTO " + "`" + uc.adminDbName + "`" + ".`maillog` set "
                        + " `DateTime`=UTC_TIMESTAMP()"
                        + " ,`To`='" + escapeSingleQuotes(String.valueOf(to)) + "'"
                        + " ,`Bcc`='" + escapeSingleQuotes(String.valueOf(bcc)) + "'"
                        + " ,`Subject`='" + escapeSingleQuotes(String.valueOf(sub)) + "'"
                        + " ,`From`='" + escapeSingleQuotes(String.valueOf(from)) + "'"
                        + " ,`ReplyTo`='" + escapeSingleQuotes(String.valueOf(replyTo)) + "'"
                        + " ,`CID`='" + uc.getClientId() + "'"
                        + " ,`UID`='" + uc.getUserId() + "'"
                        + " ,`LID`='" + uc.getLocationId() + "'"
                        + " ,`IP`='" + uc.ipAddress + "'"
                        + " ,`Device`='" + escapeSingleQuotes((!uc.timestamp.isEmpty() ? uc.timestamp + "-" : "") + uc.deviceName) + "'"
                        + (uc.sessionIndex > 0 ? " ,`GeoLocID`='" + uc.sessionIndex + "'" : "")
                        + ";"
                );
            } catch (Exception e) {
            }
        }

    }

    ///// JOBS DEFINITIIONS SECTION //
    protected void queueMailTask(UserContext uc, String to, String subject, String msg, int delay) {
        // A separate database handle is built from the server configuration for the background
        // job, and user and password are set only when isWeb is true. delay is in seconds; with 0
        // the job runs as soon as the executor allows.
        MailJob mj;
        MySqlDatabase mailDb = new MySqlDatabase(uc.serverConfig.getProperty("DBHost"), uc.serverConfig.getProperty("DBPort"), uc.serverConfig.getProperty("DBName"), "");
        if (isWeb) {
            mailDb.setPassword(uc.serverConfig.getProperty("DBPass"));
            mailDb.setUser(uc.serverConfig.getProperty("DBUser"));
        }
        mj = new MailJob(this, uc, to, subject, msg, mailDb);
        runInBackgroundAfter(mj, delay);
    }

    /**
     * No delay: the job goes straight to the shared executor.
     */
    protected void queueSmsTask(UserContext uc, String to, String msg) {
        Runnable nj = new NotifyJob(this, uc, to, msg);
        runInBackground(nj);
    }

    /**
     * Sends only when the SMS flag, the SMSCustomerTransaction setting and the isPhoneNumber
     * length test all pass; the sender name comes from the SMSSender setting. Every failure is
     * swallowed, so callers learn nothing of it.
     */
    protected void sendSmsInBackground(UserContext uc, String to, String msg) {
        try {
            if (uc.getSmsEnabled() == 1) {
                if (uc.getSettingInt("SMSCustomerTransaction") == 1) {
                    // we only send SMS if the phone number is correct
                    if (isPhoneNumber(to)) {
                        try {
                            if (uc.debugLogging) {
                                System.out.println("SMS background job:" + to + msg);
                            }
                            this.sendSms(uc, to, uc.getSettingText("SMSSender"), msg);
                        } catch (Exception e) {
                            e.printStackTrace(System.out);
                        }
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    protected void queueSmsDelayed(UserContext uc, String to, String msg, int delay) {
        Runnable nj = new SmsJob(this, uc, to, msg);
        runInBackgroundAfter(nj, delay);
    }

    public boolean sendSms(UserContext uc, String number, String sender, String message) {
        return this.sendSmsTo(uc, number, sender, message, false, false, null);
    }

    public boolean sendSmsMultiple(UserContext uc, String[] numbers, String sender, String message, boolean throwError, boolean showMessages, StringBuilder messageText) {
        boolean gt = true;
        // With SMSMultiple 0, each number is sent alone and the loop stops at the first failure.
        if (uc.getSettingInt("SMSMultiple") == 0) {           // send one after another
            for (String number : numbers) {
                gt = this.sendSmsTo(uc, number, sender, message, throwError, showMessages, messageText);
                if (!gt) {
                    // we dont proceed if there was an issue
                    break;
                }
            }
        } else {
            // send in bulk       
            int maxSplit = 100;
            // if there is less than 100 we put it in just one record
            if (maxSplit > numbers.length) {
                // Bulk mode joins up to 100 numbers per call with commas, so 250 numbers go out as
                // 100, 100 and 50. An empty array makes maxSplit 0, the loop never runs, and true
                // is returned.
                maxSplit = numbers.length;
            }
            for (int k = 0; k < numbers.length; k += maxSplit) {
                // we take the nummbers in sequence
                StringBuilder mlist = new StringBuilder();
                // add all the numbers in a comma list
                for (int m = k; (m < k + maxSplit) && (m < numbers.length); m++) {
                    if (mlist.length() == 0) {
                        mlist.append(numbers[m]);
                    } else {
                        mlist.append(",").append(numbers[m]);
                    }
                }

                gt = this.sendSmsTo(uc, mlist.toString(), sender, message, throwError, showMessages, messageText);
                if (!gt) {
                    // we dont proceed if there was an issue
                    break;
                } // no issues proceed to next
            }
        }
        return gt;
    }

    /**
     * Returns false without sending when number, sender or message is blank. A disabled SMS
     * setting or an empty SMSAPIURL returns false, or throws when throwError is set. Success only
     * means a non-null response came back; the response text is not inspected.
     */
    public boolean sendSmsTo(UserContext uc, String number, String sender, String message, boolean throwError, boolean showMessages, StringBuilder mlog) {
        try {
            boolean sent = false;
            if (number == null || number.trim().isEmpty() || sender == null || sender.trim().isEmpty() || message == null || message.trim().isEmpty()) {
                return sent;
            }
            if (uc.getSettingInt("SMSEnabled") == 0) {
                if (throwError) {
                    throw new Exception("SMS sending not enabled");
                }
                return false;
            }
            if (uc.getSettingText("SMSAPIURL").isEmpty()) {
                if (throwError) {
                    throw new Exception("SMS API NOT PROVIDED");
                }
                return false;
            }
            try {
                // the API url holds the [MOBILE], [SENDER] and [MESSAGE] placeholders
                String[] urlBits = uc.getSettingText("SMSAPIURL").split("\\?");
                // When the template has a query part, the placeholders are filled there and it is
                // POSTed as a form body to the part before '?'. Without a query part they are
                // filled in the URL itself and a GET is sent. Each value is URL-encoded first.
                String mainUrl = urlBits[0];
                if (urlBits.length > 1) {
                    String body = urlBits[1];
                    //since mobile number can have special characters we encode them to prevent interference
                    if (showMessages) {
                        // With showMessages, the template is logged first and then the filled
                        // request, so the log shows both forms.
                        appendString(mlog, mainUrl + "?" + body);
                    }
                    body = body.replace("[MOBILE]", urlEncode(number)).replace("[SENDER]", urlEncode(sender)).replace("[MESSAGE]", urlEncode(message));
                    if (showMessages) {
                        appendString(mlog, mainUrl + "?" + body);
                    }
                    String resp = sendHttpRequest(mainUrl, body, null, showMessages, throwError);
                    if (showMessages) {
                        appendString(mlog, resp);
                    }
                    if (resp == null) {
                        return false;
                    }
                } else {
                    //since mobile number can have special characters we encode them to prevent interference
                    mainUrl = mainUrl.replace("[MOBILE]", urlEncode(number)).replace("[SENDER]", urlEncode(sender)).replace("[MESSAGE]", urlEncode(message));
                    if (showMessages) {
                        appendString(mlog, mainUrl);
                    }
                    String resp = sendHttpRequest(mainUrl, null, null, showMessages, throwError);
                    if (showMessages) {
                        appendString(mlog, resp);
                    }
                    if (resp == null) {
                        return false;
                    }
                }
                sent = true;
            } catch (Exception e) {
                if (throwError) {
                    throw e;
                }
            }
            return sent;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * The leading and trailing spaces let the string be inserted straight into a tag.
     */
    public String getAutocompleteOffAttrs() {
        // disables autocomplete and copy/paste/drag of values
        return " autocomplete=\"off\" onpaste=\"return false\" ondrop=\"return false\" ondrag=\"return false\" oncopy=\"return false\" ";
    }

    /**
     * Works depth first: children are deleted before their directory, and the first failure stops
     * the walk, leaving the rest in place. A path that does not exist gives false.
     */
    public static boolean deleteRecursive(File path) {

        if (!path.exists()) {
            return false;
        }

        if (path.isDirectory()) {
            String[] files = path.list();
            for (int i = 0; i < files.length; i++) {
                if (!deleteRecursive(new File(path, files[i]))) {
                    return false;
                }
            }
        }
        boolean success = false;
        try {
            success = path.delete();
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
        return success;
    }

    /**
     * Only the directory's direct entries are added, each under its bare name and read as a file
     * through a 1000-byte buffer. Any exception, including one from an entry that is itself a
     * directory, gives false.
     */
    public boolean zipDirectory(String directoryPath, String destinationPath) {
        try {
            // create output zip file
            File directoryObject = new File(directoryPath);
            File zipObject = new File(destinationPath);
            BufferedInputStream origin = null;
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipObject)));
            String data = null;
            int BUFFER = 1000;

            // add contents of the sepecfied directory
            byte[] databytes = new byte[BUFFER];
            // address the objects in the dir_path
            String[] files = directoryObject.list();
            // add each item into the zip method
            for (int i = 0; i < files.length; i++) {

                FileInputStream fi = new FileInputStream(directoryObject.getPath() + "/" + files[i]);
                origin = new BufferedInputStream(fi, BUFFER);
                ZipEntry readEntry = new ZipEntry(files[i]);
                out.putNextEntry(readEntry);
                int count;
                while ((count = origin.read(databytes, 0, BUFFER)) != -1) {
                    out.write(databytes, 0, count);
                }
                out.closeEntry();
            }

            out.flush();
            out.close();

        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * Uses zip4j with deflate at its strongest level and AES-128 encryption under secret. A
     * directory is added as a folder with its contents, and anything else as a single file. Errors
     * are printed and give false.
     */
    public boolean zipWithPassword(String rootPath, String destinationPath, String secret) {
        try {
            ZipFile zipFile = new ZipFile(destinationPath);
            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE); // set compression method to deflate compression
            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_ULTRA);
            parameters.setEncryptFiles(true); // Set the encryption flag to true
            parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
            // AES Encryption
            parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_128); // Key strength. Only valid in case of AES encryption method    
            parameters.setPassword(secret);

            File toadd = new File(rootPath);
            if (toadd.isDirectory()) {
                // zip the whole folder
                zipFile.addFolder(rootPath, parameters);
            } else {
                zipFile.addFile(toadd, parameters);
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
            return false;
        }
        return true;
    }

    public String getRealPathOrSlash(ServletContext context, String path) {
        if (context == null) {
            System.out.println("getRealPath context object is null");
            return "/" + path;
        }
        // With no context, "/" + path is returned, a path from the filesystem root. "tmp/"
        // resolves to the web root's tmp folder.
        String real = context.getRealPath("/" + path);
        // a file not written yet has no real path in every container: it lies under the webapp's root
        return real != null ? real : new File(context.getRealPath("/"), path).getPath();
    }

    /**
     * The user sees only a generic message through uc.setError. The SQL text, client, user,
     * servlet and error message go to the log file through logError.
     */
    public void logSqlError(String sql, SQLException se, UserContext uc, String servletName) {
        uc.setError("Query error has occured based on the data entered");
        logError("\n SQL Error Time: " + getUtcDateTimeString()
                + " ClientID: " + uc.getClientId() + "(" + uc.getCompanyName() + ") UserID: " + uc.getUserId()
                + "\n SQL: " + sql
                + "\n Servlet: " + servletName
                + "\nException: " + se.getMessage()
                + "\n\n");
        if (uc.debugLogging) {
            se.printStackTrace(System.out);
        }
    }
    
    ////////// JOB SEGMENT //////////

    public int getThumbnailSize(int width) {
        // Thresholds are checked in ascending order and the last one passed wins: 500 gives 300,
        // since it is above 450 but not above 600. 75 or less gives 130, and anything above 1000
        // gives 500.
        int thWidth = 130;

        if (width > 75) {
            thWidth = 150;
        }

        if (width > 130) {
            thWidth = 170;
        }

        if (width > 150) {
            thWidth = 180;
        }
        if (width > 190) {
            thWidth = 200;
        }

        if (width > 270) {
            thWidth = 220;
        }

        if (width > 360) {
            thWidth = 240;
        }

        if (width > 420) {
            thWidth = 260;
        }
        if (width > 450) {
            thWidth = 300;
        }
        if (width > 600) {
            thWidth = 400;
        }
        if (width > 800) {
            thWidth = 450;
        }
        if (width > 1000) {
            thWidth = 500;
        }
        return thWidth;
    }

    public void runInBackground(Runnable task) {
        runInBackgroundAfter(task, 0);
    }

    /**
     * Both branches read the same BGTASK_EXECUTOR context attribute, so it must be a
     * ScheduledExecutorService for delayed tasks to work; if the attribute is missing, a
     * NullPointerException results. Delays of 0 or less submit the task at once.
     */
    public void runInBackgroundAfter(Runnable task, int delaySeconds) {
        if (delaySeconds > 0) {
            ScheduledExecutorService executor = (ScheduledExecutorService) getContext().getAttribute("BGTASK_EXECUTOR");
            executor.schedule(task, delaySeconds, TimeUnit.SECONDS);
        } else {
            ExecutorService executor = (ExecutorService) getContext().getAttribute("BGTASK_EXECUTOR");
            executor.submit(task);
        }
    }

    protected String getPrintAuthKey(UserContext uc) {
        if (uc.serverConfig.containsKey("coyprintauthkey")) {
            return uc.serverConfig.getProperty("coyprintauthkey");
        } else {
            // Without a configured key, one is derived: the MD5 hex of the Keytimestamp property
            // plus "printauth", reduced to its digits, of which the first 10 are kept (all of them
            // if there are fewer). The key is stored back into serverConfig, so later calls return
            // the same value.
            String rsKey = substringRange(digitsOnly(md5Hex(uc.serverConfig.getProperty("Keytimestamp") + "printauth")), 0, 10);
            uc.serverConfig.setProperty("coyprintauthkey", rsKey);
            return rsKey;
        }
    }

    /**
     * Indexed by value. Entry 0 is empty so that zero adds no word, and each word starts with a
     * space so the pieces concatenate with spacing.
     */
    public static final String[] numberWordsUnder20 = new String[]{
        "", " one", " two", " three", " four", " five", " six",
        " seven", " eight", " nine", " ten", " eleven", " twelve", " thirteen", " fourteen", " fifteen", " sixteen", " seventeen", " eighteen", " nineteen"};
    /**
     * Indexed by the tens digit. Entries 0 and 1 are empty because values under 20 use
     * numberWordsUnder20.
     */
    public static final String[] tensWords = new String[]{"", "", " twenty", " thirty", " forty", " fifty", " sixty", " seventy", " eighty", " ninety"};
    /**
     * Indexed by the scale argument of numberToWords: 0 for units, 1 for thousands, and so on.
     */
    public static final String[] scaleWords = new String[]{"", " thousand", " million", " billion", " trillion", " quadrillion", " quintillion", " sextillion", " septillion", " octillion", " nonillion"};

    public String numberToWords(long number, int scale) {
        // Each call handles one group of three digits, and higher groups recurse first with scale
        // + 1. For 1234, this call builds " two hundred and  thirty four", the thousands part
        // recurses to " one thousand", and the result is " one thousand, two hundred and  thirty
        // four". An all-zero group adds no word and no comma, so 1000000 gives " one million".
        String words = "";
        String separator = "";
        // number / 1000 is already integer division; subtracting 0.5 and rounding gives the same
        // whole number back, since 9 - 0.5 = 8.5 rounds to 9.
        int thousands = (int) Math.round((number / 1000) - 0.5); //thousands comes first
        int hundreds = ((int) Math.round((number / 100) - 0.5)) % 10; //hundreds comes second 989 / 100 = 9.89-0.5 = 9.39
        //   remainder of 10 so 9.39%10=9
        int tensunits = (int) Math.round((number % 100) - 0.5); // tensunits comes last 989 % 100 = 89-0.5 = 88.5
        int remainder = Math.round(number % 100); // tensunits comes last 989 % 100 = 89-0.5 = 88,89
        if (hundreds > 0) {
            words = numberWordsUnder20[hundreds] + " hundred";
            if (remainder > 0) {
                words += " and ";
            }
        }

        // Below 20 the word comes straight from numberWordsUnder20; otherwise it is the tens word
        // plus the unit word, so 89 gives " eighty nine".
        if (tensunits < 20) {
            words += numberWordsUnder20[tensunits];
        } else {
            words += (tensWords[(int) Math.round((tensunits / 10) - 0.5)] + numberWordsUnder20[tensunits % 10]);
        }
        if (!words.isEmpty()) {
            words += scaleWords[scale];
        }
        if (thousands > 0) {
            if (!words.isEmpty()) {
                separator = separator + ",";
            }
            return numberToWords(thousands, scale + 1) + separator + words;
        }
        return words;
    }

    public String toWords(String number) {
        return toWordsWithFlag(number, false);
    }

    /**
     * With dot true, number is treated as fraction digits: at most two are kept and a leading zero
     * is spoken, so "05" gives " zero " plus " five". Otherwise a leading '-' adds "minus " and
     * leading zeros are stripped. Zero, negative or unparseable text gives " zero".
     */
    public String toWordsWithFlag(String number, boolean dot) {

        String zeroPrefix = "";
        int z = 1;

        number = number.trim();

        if (number.isEmpty()) {
            return "";
        }
        // adding a heading zero
        if (dot) {
            // maximum of two
            if (number.length() > 2) {
                number = number.substring(0, 2);
            }
            // a leading zero is spoken as zero
            if (number.charAt(0) == '0') {
                zeroPrefix = " zero ";
                // the number is treated after substracting the zero from the number
                number = number.substring(1);
            }
        } else {
            // add a minus if any
            if (number.charAt(0) == '-') {
                z *= -1;
                // the number is treated after substracting the minus from the number
                number = number.substring(1);
            }
            // removes any leading zero from the number
            while (number.charAt(0) == '0' && number.length() > 1) {
                // the number is treated after substracting the zero from the number
                number = number.substring(1);
            }
        }

        long mNumber = parseLongSafe(number);

        if (mNumber <= 0) {
            return " zero";
        }
        return (z < 0 ? "minus " : "") + (zeroPrefix) + numberToWords(mNumber, 0) + "";
    }

    /**
     * The fraction is read as one number of up to two digits, not digit by digit: "12.50" gives
     * twelve point fifty, "12.05" gives twelve point zero five, and "12.00" gives only twelve.
     * Exceptions are printed and "" is returned.
     */
    public String decimalToWords(String data) {
        data = data.trim();
        String retVal = "";
        try {
            String[] bits = data.split("\\.");
            if (bits.length == 2 && parseLongSafe(bits[1]) > 0) {
                retVal = (toWords(bits[0]) + " point " + toWordsWithFlag(bits[1], true));
            } else {
                retVal = toWords(bits[0]);
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
        return retVal;
    }

    /**
     * Deletes each path that saveUploadedPart recorded in uc.pendingItems. Files already moved by
     * uploadFile no longer exist at those paths and are skipped. The list itself is not cleared.
     */
    public void deleteTempFiles(UserContext uc) {
        // we remove all the temporarily uploaded files 
        if (uc.pendingItems != null && uc.pendingItems.size() > 0) {
            for (String sr : uc.pendingItems) {
                try {
                    File f = new File(sr);
                    if (f.exists()) {
                        f.delete();
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * File.renameTo returns false instead of throwing on failure, and it can fail when the target
     * is on another filesystem.
     */
    public boolean renameFile(String lPath, String npath) {
        File old = new File(lPath);
        File nfile = new File(npath);
        return this.renameFileTo(old, nfile);
    }

    public boolean renameFileTo(File old, File neu) {
        return old.renameTo(neu);
    }

    public ArrayList<String[]> getUploadedFiles(HttpServletRequest request, UserContext uc, String fieldName) {
        ArrayList<String[]> files = new ArrayList<String[]>();
        Part part;
        try {
            // Every part with a matching name is saved, so a multi-file input yields several
            // entries. An exception stops the loop, and whatever was saved so far is returned.
            List<Part> prtList = request.getParts().stream().filter(pf -> fieldName.equals(pf.getName())).collect(Collectors.toList());
            for (int a = 0; a < prtList.size(); a++) {
                part = prtList.get(a);
                String[] file = saveUploadedPart(uc, part);
                if (file != null) {
                    files.add(file);
                }
            }
        } catch (Exception e) {
        }
        return files;
    }

    /**
     * A missing part, a non-multipart request or any save error gives null.
     */
    public String[] getUploadedFile(HttpServletRequest request, UserContext uc, String paramName) {
        Part part = null;
        try {
            part = request.getPart(paramName);
            return saveUploadedPart(uc, part);
        } catch (Exception ex) {
            return null;
        }
    }

    public String[] saveUploadedPart(UserContext uc, Part part) throws IOException {
        // The file is saved under the web root's tmp folder as "_" + base name without spaces +
        // "_" + a random number from 0 to 1000000 + extension, so "My File.jpg" becomes something
        // like "_MyFile_482913.jpg". The path is added to uc.pendingItems for deleteTempFiles, and
        // {original name, saved path} is returned.
        if(part==null){
            return null;
        }
        String rootpath = getRealPathOrSlash(getContext(), "tmp/");

        String origFileName = getPartFileName(part);
        // keep only the name itself, without any directory part sent by the client
        origFileName = origFileName.substring(Math.max(origFileName.lastIndexOf('/'), origFileName.lastIndexOf('\\')) + 1);
        String fileNameBase = origFileName;
        String ext = "";
        if (origFileName.contains(".")) {
            fileNameBase = origFileName.substring(0, origFileName.lastIndexOf('.'));
            ext = origFileName.substring(origFileName.lastIndexOf('.'));
        }
        // avoid spaces in the stored filenames
        fileNameBase = fileNameBase.replace(" ", "");
        String saveFilePath = rootpath + File.separator + "_" + fileNameBase + "_" + Math.round(Math.random() * 1000000) + ext;
        // copied from the part's stream: the container resolves part.write's name under its own temp folder
        try (java.io.InputStream in = part.getInputStream()) {
            // Files.copy without options throws FileAlreadyExistsException if the random name is
            // already taken.
            java.nio.file.Files.copy(in, new File(saveFilePath).toPath());
        }
        uc.pendingItems.add(saveFilePath);
        return new String[]{origFileName, saveFilePath};
    }

    /**
     * Expects a quoted value such as filename="x.png": the substring skips '=' and the opening
     * quote and drops the last character. A part without a filename parameter gives "".
     */
    public String getPartFileName(Part part) {
        String contentDisp = part.getHeader("content-disposition");
        String[] sectionDisp = contentDisp.split(";");
        for (String pn : sectionDisp) {
            if (pn.trim().startsWith("filename")) {
                return pn.substring(pn.indexOf("=") + 2, pn.length() - 1);
            }
        }
        return "";
    }

    /**
     * Images over 200 KB are shrunk, and the file lands in the ClientRes folder.
     */
    public String uploadPhoto(HttpServletRequest request, UserContext uc, boolean throwError) {
        return uploadFile(request, uc, "Photo", "ClientRes", 200 * 1024, throwError);
    }

    public String uploadProductImage(HttpServletRequest request, UserContext uc, String itemParam, boolean throwError) {
        return uploadFile(request, uc, itemParam, "products", 200 * 1024, throwError);
    }

    /**
     * The part is saved to tmp and its size checked; oversize images are shrunk first to width 400
     * and then to 200, and the file is moved to ClientResPath/destinationSubUri under a new name.
     * Returns that name, or "" on any failure; with throwError set, failures are thrown unchecked
     * instead.
     */
    public String uploadFile(HttpServletRequest request, UserContext uc, String itemParam, String destinationSubUri, int ipMaxSizeAllowed, boolean throwError) {
        String pickLink = "";
        try {
            String[] fileData;
            String rawfilename;
            String filename;
            try {
                fileData = getUploadedFile(request, uc, itemParam);
                if (fileData == null) {
                    if (throwError) {
                        throwException("Could not read uploaded file:" + itemParam);
                    }
                    return pickLink;
                }
                rawfilename = fileData[0];
                String fullPath = fileData[1];
                File f1 = new File(fullPath);
                long fileLen = f1.length();
                if (fileLen > 0) {
                    if (fileLen > ipMaxSizeAllowed) {
                        // files above the allowed size are shrunk
                        resizeImage(f1, 400, 400);
                        // file length changed we reassign
                        fileLen = f1.length();
                        if (fileLen > ipMaxSizeAllowed) {
                            resizeImage(f1, 200, 200);
                        }
                    }
                    // keep the last 4 characters of the original name as the extension
                    String extension = substringFrom(rawfilename, (stringLength(rawfilename)) - 4);
                    // The new name is the current milliseconds, a random number up to 1000, and
                    // then the original name's last four characters with spaces turned into
                    // underscores. "a.png" keeps ".png", but "photo.jpeg" ends in "jpeg" with no
                    // dot. After a resize the bytes are PNG while the name keeps the original
                    // extension.
                    filename = nowMillis() + "" + Math.round(Math.random() * 1000) + replaceIn(" ", "_", extension);
                    String destPath = uc.serverConfig.getProperty("ClientResPath") + "/" + destinationSubUri + "/" + filename;
                    // renameTo moves the file out of tmp, so deleteTempFiles later finds nothing
                    // at its pending path.
                    if (f1.renameTo(new File(destPath))) {
                        // write ok
                        pickLink = filename;
                    } else {
                        pickLink = "";
                        if (throwError) {
                            throwException("File not successfuly moved to destination:" + itemParam);
                        }
                    }
                } else {
                    // File.length gives 0 for an empty or missing file.
                    if (throwError) {
                        if (fileLen == -1) {
                            throwException("File not successfuly uploaded:" + itemParam);
                        }
                        if (fileLen == 0) {
                            throwException("File not successfuly uploaded Size 0 for :" + itemParam);
                        }
                    }
                    pickLink = "";
                }
            } catch (Exception e) {
                if (throwError) {
                    throw e;
                }//swallow error
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
        return pickLink;
    }

    /**
     * HtmlCleaner turns the markup into well-formed XHTML, which the renderer needs, and
     * ITextRenderer lays it out and writes a PDF to path. Any exception is printed and false is
     * returned.
     */
    public boolean cleanHtmlToFile(StringBuilder content, String path) {
        boolean written = true;
        try {
            HtmlCleaner cleaner = new HtmlCleaner();
            CleanerProperties props = cleaner.getProperties();
            //customize cleaning rules
            props.setUseCdataForScriptAndStyle(true);
            props.setRecognizeUnicodeChars(true);

            props.setUseEmptyElementTags(true);
            props.setAdvancedXmlEscape(true);
            props.setTranslateSpecialEntities(true);
            props.setBooleanAttributeValues("empty");
            props.setOmitComments(true);

            // clean and transform input html to compact xml
            TagNode node = cleaner.clean(content.toString());
            StringBuilder mxmlBin = new StringBuilder();
            // serialize resulting XML to output ctream
            PrettyXmlSerializer mpretty = new PrettyXmlSerializer(props);
            mpretty.writeXmlToStream(node, new StringBuilderOutputStream(mxmlBin));
            // let's save it to file
            OutputStream out = new FileOutputStream(new File(path));
            ITextRenderer doc = new ITextRenderer();
            doc.setDocumentFromString(mxmlBin.toString());
            doc.layout();
            // free up space
            mxmlBin = null;
            doc.createPDF(out);
            out.close();
            doc = null;
        } catch (Exception e) {
            e.printStackTrace(System.out);
            written = false;
        }
        return written;
    }

    // replaces every occurrence of "from" with "to" in the builder
    public static void replaceAllInBuilder(StringBuilder builder, String from, String to) {
        // Searching from the end means each replacement only changes text after the next search
        // point, so earlier indexes stay valid and the replacement text is never searched again:
        // "aXbX" with X replaced by "XX" gives "aXXbXX".
        int index = builder.lastIndexOf(from);
        while (index != -1) {
            builder.replace(index, index + from.length(), to);
            index = builder.lastIndexOf(from, index - 1);
        }
    }

    public void copyFileToWriter(PrintWriter outgoing, File path) {
        FileInputStream ifile = null;
        try {
            try {
                ifile = new FileInputStream(path);
                // Copies one byte at a time. PrintWriter.write(int) treats each byte as a
                // character code, so the bytes are not decoded and multi-byte UTF-8 text comes out
                // as separate characters. Errors are rethrown unchecked.
                int value = ifile.read();
                while (value != -1) {
                    //process
                    outgoing.write(value);
                    value = ifile.read();
                }
            } finally {
                if (ifile != null) {
                    try {
                        ifile.close();
                    } catch (IOException ignore) {
                    }
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // simple interface
    public JSONObject xmlToJson(String xmlStr) {

        // org.json turns elements and attributes into keys and repeated elements into arrays;
        // malformed XML throws JSONException.
        return XML.toJSONObject(xmlStr);
    }

    // builds a data uri from the file, using java.nio to probe the mime type
    public String imageToDataUri(String lPath) {
        // The mime type comes from Files.probeContentType and the bytes are Base64-encoded into a
        // data URI; any exception gives "".
        try {
            System.out.println("Image path:" + lPath);
            String mimeType = Files.probeContentType(new File(lPath).toPath());
            byte[] imgData = readFileBytes(lPath);
            String encodedImg;
            encodedImg = base64Encode(imgData);
            return "data:" + mimeType + ";charset=utf-8;base64," + encodedImg;
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Removes single quotes only; blank input, including "null", gives "".
     */
    protected String removeQuotes(String data) {
        if (isBlank(data)) {
            return "";
        }
        return data.replace("'", "");
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable leaves unchanged even when
        // it is checked. The RuntimeException return type only lets callers write "throw
        // sneakyThrow(e)", so the compiler sees the path end. It never returns normally.
        throw (T) thrown;
    }
}
