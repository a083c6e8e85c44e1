import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every URL below /api/ maps here; the part after /api is what getPathInfo returns and
 * handleRequest splits into segments.
 */
@WebServlet(name = "api", urlPatterns = {"/api/*"})
public class ApiServlet extends LoginExecServlet {

    // Left empty, so nothing is loaded here for API callers; the user's data is loaded later in
    // handleRequest, after the key has been checked.
    @Override
    protected void loadAllowedModules(MySqlDatabase db, UserContext user) {
    }

    // HEAD and OPTIONS run the same handler; after the path checks they land in the method
    // switch's default branch, which only sets the CORS and content-type headers and returns
    // without a body or any database work.
    @Override
    protected void doHead(HttpServletRequest request, HttpServletResponse response) throws IOException {
        handleRequest(request, response);
    }

    @Override
    protected void doOptions(HttpServletRequest request, HttpServletResponse response) throws IOException {
        handleRequest(request, response);
    }

    @Override
    protected void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
        PrintWriter out;
        // Stays null until the connection step is reached; the finally block closes it only when
        // it was opened, so failures before that need no cleanup.
        MySqlDatabase db = null;
        QueryResult rs;
        // A fresh context for each request; it collects the server config, device name and the
        // authenticated user's data before any page is dispatched.
        UserContext user = new UserContext();
        user.initialized = true;
        // Starts at 3 (JSON) and lives outside the try so the catch block can format an error in
        // the requested format; a failure before the format segment is read, such as a short path,
        // is therefore answered in JSON.
        int rpmode = 3;
        try {
            // Requests are refused unless refreshIsWeb leaves isWeb set; the same flag decides
            // below whether database credentials are set on the connection.
            refreshIsWeb();
            if (!isWeb) {
                throw new IOException("Not allowed");
            }
            // Leading and trailing slashes are trimmed, so /api/v1/about/json/my-app/KEY/SECRET
            // leaves v1/about/json/my-app/KEY/SECRET, which splits into six segments.
            String path = trimChar(request.getPathInfo(), '/');
            if (isBlank(path)) {
                throw new IOException("Version, service name and client identity not provided in the URL");
            }
            String[] params = path.split("/");
            // Segments 0 to 3 are version, service, format and client and are needed for every
            // method; GET needs two more, the key and secret, checked further down.
            if (params.length < 4) {
                throw new IOException("Version, service name, response-format  and client identity not correctly provided in the URL");
            }
            String version = escapeSql(params[0]);
            String servicename = escapeSql(params[1]);
            String reponseformat = escapeSql(params[2]);
            // The client name has hyphens turned into underscores and is cut with
            // substringRange(…, 0, 15); my-app becomes my_app, which is later stored as the agent
            // and built into the device name.
            String client = escapeSql(substringRange(replaceIn("-", "_", params[3]), 0, 15));
            // 1 = html, 2 = xml, anything else stays 3 (json)
            switch (reponseformat) {
                case "html":
                    rpmode = 1;
                    break;
                case "xml":
                    rpmode = 2;
                    break;
            }
            user.maxRetries = rpmode;
            // String.split keeps empty inner segments, so a path like v1//json/app yields an empty
            // service name and is rejected here.
            if (isBlank(servicename)) {
                throw new IOException("service was provided");
            }
            // Starts empty so that a GET with no extra segments has no parameters key, and every
            // later doc.has("parameters") check sees that.
            JSONObject doc = new JSONObject();
            String accesskey = "", accesssecret = "";
            switch (request.getMethod().toLowerCase()) {
                case "post":
                    // The body lines are joined without separators and parsed; malformed JSON
                    // throws from the JSONObject constructor and ends in the catch block as a
                    // status 0 reply.
                    doc = new JSONObject(request.getReader().lines().collect(Collectors.joining()));
                    if (doc == null) {
                        throw new IOException("Could not parse json input");
                    }
                    // The body must hold auth.key and auth.secret; the rest of it, in particular
                    // its parameters object, is read later by parseParameters and by the service
                    // cases.
                    if (!doc.has("auth")) {
                        throw new IOException("authentication information not provided");
                    }
                    JSONObject auth = doc.getJSONObject("auth");
                    if (!auth.has("key") || !auth.has("secret")) {
                        throw new IOException("authentication information not provided");
                    }
                    accesskey = escapeSql(auth.getString("key"));
                    accesssecret = escapeSql(auth.getString("secret"));
                    break;
                // GET carries everything in the path: segments 4 and 5 are key and secret, and
                // from segment 6 on the values come as name/value pairs.
                case "get":
                    if (params.length < 6) {
                        throw new IOException("Version, service-name, response-format,"
                                + "client-identity,key,secret"
                                + " not correctly provided in the URL");
                    }
                    accesskey = escapeSql(params[4]);
                    accesssecret = escapeSql(params[5]);
                    // if there are parameters, extract them
                    if (params.length > 6) {
                        JSONObject parameters = new JSONObject();
                        // Pairs are taken two at a time; .../KEY/SECRET/ID/42/limit/10 gives {ID:
                        // "42", limit: "10"} as strings, and an odd trailing name with no value is
                        // dropped by the bounds check.
                        for (int i = 6; i < params.length; i += 2) {
                            if (i + 1 < params.length) {
                                parameters.put(params[i], params[i + 1]);
                            }
                        }
                        doc.put("parameters", parameters);
                    }
                    break;
                // Any other method, such as HEAD or OPTIONS, gets only the headers; nothing is
                // authenticated, counted or logged.
                default:
                    applyFormatHeaders(rpmode, response);
                    return;
            }
            //load environment config and initialize the db
            loadClientConfig(request, response, user);
            // Both checks throw ReportException, which the catch block answers like any other
            // error, with the message in a status 0 reply.
            if (user.isLoaded()) {
                throw new ReportException("Free account cannot use this service");
            }
            if (user.serverConfig.getInt("expired") == 0) {
                throw new ReportException("Your subscription to use this online-software has expired.");
            }
            if (db == null) {
                // Connection settings come from serverConfig; user.description is passed as the
                // fourth constructor argument.
                db = new MySqlDatabase(user.serverConfig.getProperty("DBHost"),
                        user.serverConfig.getProperty("DBPort"),
                        user.serverConfig.getProperty("DBName"),
                        user.description
                );
                if (isWeb) {
                    db.setPassword(user.serverConfig.getProperty("DBPass"));
                    db.setUser(user.serverConfig.getProperty("DBUser"));
                }
            }
            // A company-wide switch: the API is usable only while AllowAccessAPI in the first
            // companypref row equals 1, checked before the caller's own key is looked up.
            String sql = "SELECT `AllowAccessAPI` from `companypref`"
                    + " limit 1 ";
            db.query(sql);
            QueryResult cp = db.query(sql);
            cp.next();
            if (cp.getInt("AllowAccessAPI") != 1) {
                throw new IOException("Access-API is not allowed. It can be enabled in "
                        + user.getCompanyLabel() + " preferences");
            }
            cp.close();
            //authenticate the access
            rs = db.query("SELECT `id`,`uid`,`status` from `api_access`"
                    + " where `api_key`='" + accesskey + "'"
                    + " and `api_secret`=sha1('" + accesssecret + "') ");
            // A missing row means wrong credentials; a found row still needs status 1, so a
            // disabled key fails with a different message.
            if (!rs.first()) {
                throw new IOException(translateLabel(user, "Given authentication credentials are invalid"));
            } else if (rs.getInt("status") != 1) {
                throw new IOException("Your use of access-API is not enabled");
            }
            // id names the api_access row used for counting and logging; uid is the user the key
            // acts for and is passed to loadUserContext below.
            int id = rs.getInt("id");
            int uid = rs.getInt("uid");
            rs.close();
            // The monthly counter and last-hit time are updated before the service is looked up,
            // so unknown services and requests that fail later in dispatch are still counted.
            db.executeUpdate("update `api_access` set `month_hitcount`=`month_hitcount`+1,`lasthit`=UTC_TIMESTAMP() where `id`=" + id);
            //record the client details
            String payload = "";
            // The logged payload is the parameters object pretty-printed with an indent of 4, or
            // an empty string when none was sent.
            if (doc.has("parameters")) {
                payload = doc.getJSONObject("parameters").toString(4);
            }
            sql = "insert into `api_hits` set "
                    + "`apiaccess_id`=" + id + " "
                    + ",`hittime`=UTC_TIMESTAMP()"
                    + ",`service`='" + escapeSql(substringRange(params[1], 0, 20)) + "'"
                    + ",`rpmode`='" + reponseformat + "'"
                    + ",`agent`='" + client + "'"
                    + ",`IP`='" + request.getRemoteAddr() + "'"
                    + ",`payload`='" + escapeSql(payload) + "'"
                    + "";
            db.executeUpdate(sql);
            // Derived from absInt of the client name's String.hashCode, so a given client name
            // always yields the same text.
            user.timestamp = absInt(client.hashCode()) + "";
            // With version v1 and client my_app the device name is API:v1-my_app-API; the about
            // service echoes it back as client.
            user.deviceName = "API:" + version + "-" + client + "-API";
            user.ipAddress = request.getRemoteAddr();
            // These loads come after authentication, because loadUserContext needs uid, and before
            // the service switch, because the dispatched pages receive this filled user context.
            loadConfiguration(request, db, user);
            loadUserContext(db, user, uid);
            loadSessionData(db, user);
            // Output from dispatchPage and from the direct appends below is collected in
            // capturedResp and printed to the real writer only after the switch ends; if anything
            // throws first, the catch block writes an error reply instead.
            CapturingResponse capturedResp = new CapturingResponse(response);
            // Read services pass the requested format as rpMode and treat a missing parameters
            // object as an empty map; write services (register-customer, write-invoice,
            // write-quotation, write-receipt) require parameters and force rpMode 4 whatever
            // format was asked. Each case then sets the reply headers on the real response.
            switch (servicename) {
                case "get-activitylogs":
                    // parameters is declared in this first case, but the whole switch is one
                    // scope, so later cases assign to the same variable; removing or moving this
                    // case breaks those assignments.
                    TreeMap<String, String[]> parameters = parseParameters(doc);
                    if (parameters == null) {
                        parameters = new TreeMap<>();
                    }
                    // put replaces any rpMode the caller sent among its own parameters, so the
                    // URL's format always wins.
                    parameters.put("rpMode", new String[]{rpmode + ""});
                    dispatchPage(new ParameterOverrideRequest(request, parameters), capturedResp, db,
                            user,
                            "/Admin_UserActivitylog.jsp",
                            UserActivityLogServlet.class
                    );
                    this.applyFormatHeaders(rpmode, response);
                    break;
                case "register-customer":
                    parameters = parseParameters(doc);
                    if (parameters == null) {
                        throw new IOException("No parameters given");
                    }
                    JSONObject parameters2 = doc.getJSONObject("parameters");
                    // CustName is FirstName, a space, then MiddleName and LastName joined and
                    // trimmed: FirstName Ann, MiddleName empty and LastName Lee give Ann plus
                    // trim(" Lee"), that is Ann Lee. getString throws when any of the three keys
                    // is missing, so all three must be sent.
                    parameters.put("CustName",
                            new String[]{parameters2.getString("FirstName") + " "
                                + trimString(parameters2.getString("MiddleName") + " " + parameters2.getString("LastName"))});
                    parameters.put("rpMode", new String[]{"4"});
                    dispatchPage(new ParameterOverrideRequest(request, parameters), capturedResp, db,
                            user,
                            "/Cust_Create.jsp",
                            CustomerCreateServlet.class
                    );
                    this.applyFormatHeaders(rpmode, response);
                    break;
                case "get-products-list":
                    parameters = parseParameters(doc);
                    if (parameters == null) {
                        parameters = new TreeMap<>();
                    }
                    parameters.put("rpMode", new String[]{rpmode + ""});
                    dispatchPage(new ParameterOverrideRequest(request, parameters), capturedResp, db,
                            user,
                            "/Prod_View.jsp",
                            ProductViewServlet.class
                    );
                    this.applyFormatHeaders(rpmode, response);
                    break;
                case "get-stock-list":
                    parameters = parseParameters(doc);
                    if (parameters == null) {
                        parameters = new TreeMap<>();
                    }
                    parameters.put("rpMode", new String[]{rpmode + ""});
                    dispatchPage(new ParameterOverrideRequest(request, parameters), capturedResp, db,
                            user,
                            "/StocksView.jsp",
                            StockViewServlet.class
                    );
                    this.applyFormatHeaders(rpmode, response);
                    break;
                case "get-customer-ledger":
                    parameters = parseParameters(doc);
                    if (parameters == null) {
                        parameters = new TreeMap<>();
                    }
                    parameters.put("rpMode", new String[]{rpmode + ""});
                    dispatchPage(new ParameterOverrideRequest(request, parameters), capturedResp, db,
                            user,
                            "/Cust_Ledger.jsp",
                            CustomerLedgerServlet.class
                    );
                    this.applyFormatHeaders(rpmode, response);
                    break;
                case "get-salesitems":
                    parameters = parseParameters(doc);
                    if (parameters == null) {
                        parameters = new TreeMap<>();
                    }
                    parameters.put("rpMode", new String[]{rpmode + ""});
                    dispatchPage(new ParameterOverrideRequest(request, parameters), capturedResp, db,
                            user,
                            "/InvoiceSalesItemsPopJS.jsp",
                            InvoiceSalesItemsPopJsServlet.class
                    );
                    this.applyFormatHeaders(rpmode, response);
                    break;
                case "get-customers":
                    parameters = parseParameters(doc);
                    if (parameters == null) {
                        parameters = new TreeMap<>();
                    }
                    parameters.put("rpMode", new String[]{rpmode + ""});
                    dispatchPage(new ParameterOverrideRequest(request, parameters), capturedResp, db,
                            user,
                            "/Cust_View.jsp",
                            CustomerViewServlet.class
                    );
                    this.applyFormatHeaders(rpmode, response);
                    break;
                case "write-invoice":
                case "write-quotation":
                    //set parameters              
                    parameters = parseParameters(doc);
                    if (parameters == null) {
                        throw new IOException("No parameters given");
                    }
                    // parseParameters skips arrays, so items reaches the target page only as the
                    // Items count and the ItemsData text built here; a missing items key makes
                    // getJSONArray throw.
                    JSONArray items = doc.getJSONObject("parameters").getJSONArray("items");
                    if (items == null || items.length() == 0) {
                        throw new IOException("No items  provided");
                    }
                    int items_count = items.length();
                    StringBuilder itemsdata = new StringBuilder();
                    // Each item adds a newline, then type, sid, qty, soldprice, taxable,
                    // sellingprice and itemdiscount, each followed by a newline, then itemnotes
                    // followed by an underscore. Two items give two such blocks back to back and
                    // Items 2. getString needs all eight keys on every item.
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        itemsdata.append("\n");
                        itemsdata.append(item.getString("type")).append("\n");
                        itemsdata.append(item.getString("sid")).append("\n");
                        itemsdata.append(item.getString("qty")).append("\n");
                        itemsdata.append(item.getString("soldprice")).append("\n");
                        itemsdata.append(item.getString("taxable")).append("\n");
                        itemsdata.append(item.getString("sellingprice")).append("\n");
                        itemsdata.append(item.getString("itemdiscount")).append("\n");
                        itemsdata.append(item.getString("itemnotes")).append("_");
                    }
                    parameters.put("Items", new String[]{items_count+""});
                    parameters.put("ItemsData", new String[]{itemsdata.toString()});
                    parameters.put("rpMode", new String[]{"4"});
                    // Both services share the item encoding above and differ only in the page they
                    // are sent to.
                    if (servicename.equals("write-invoice")) {
                        dispatchPage(new ParameterOverrideRequest(request, parameters), capturedResp, db,
                                user,
                                "/Sales_InvoiceWrite.jsp",
                                SalesInvoiceWriteServlet.class
                        );
                    } else {
                        dispatchPage(new ParameterOverrideRequest(request, parameters), capturedResp, db,
                                user,
                                "/Sales_PInvoiceWrite.jsp",
                                PInvoiceWriteServlet.class
                        );
                    }
                    this.applyFormatHeaders(rpmode, response);
                    break;
                case "write-receipt":
                    //set parameters              
                    parameters = parseParameters(doc);
                    if (parameters == null) {
                        throw new IOException("No parameters given");
                    }
                    parameters.put("rpMode", new String[]{"4"});
                    dispatchPage(new ParameterOverrideRequest(request, parameters), capturedResp, db,
                            user,
                            "/Sales_ReceiptWrite.jsp",
                            SalesReceiptWriteServlet.class
                    );
                    this.applyFormatHeaders(rpmode, response);
                    break;
                case "get-receipts":
                    parameters = parseParameters(doc);
                    if (parameters == null) {
                        parameters = new TreeMap<>();
                    }
                    parameters.put("rpMode", new String[]{rpmode + ""});
                    dispatchPage(new ParameterOverrideRequest(request, parameters), capturedResp, db,
                            user,
                            "/Sales_ReceiptView.jsp",
                            ReceiptViewServlet.class
                    );
                    this.applyFormatHeaders(rpmode, response);
                    break;
                case "get-invoices":
                    parameters = parseParameters(doc);
                    if (parameters == null) {
                        parameters = new TreeMap<>();
                    }
                    parameters.put("rpMode", new String[]{rpmode + ""});
                    dispatchPage(new ParameterOverrideRequest(request, parameters), capturedResp, db,
                            user,
                            "/Sales_InvoiceView.jsp",
                            SalesInvoiceView.class
                    );
                    this.applyFormatHeaders(rpmode, response);
                    break;
                case "get-quotations":
                    parameters = parseParameters(doc);
                    if (parameters == null) {
                        parameters = new TreeMap<>();
                    }
                    parameters.put("rpMode", new String[]{rpmode + ""});
                    dispatchPage(new ParameterOverrideRequest(request, parameters), capturedResp, db,
                            user,
                            "/Sales_PInvoiceView.jsp",
                            SalesPInvoiceViewServlet.class
                    );
                    this.applyFormatHeaders(rpmode, response);
                    break;
                case "get-receipt-details":
                case "get-invoice-details":
                case "get-quotation-details":
                case "get-c-journal-details":
                    // doc.getJSONObject throws when no parameters object was sent, and a
                    // parameters object without ID is rejected here, so all four detail services
                    // need a reference number.
                    if (!doc.getJSONObject("parameters").has("ID")) {
                        throw new IOException("Reference number not provided");
                    }
                    parameters = parseParameters(doc);
                    if (parameters == null) {
                        throw new IOException("No parameters given");
                    }
                    // These flags go to the printer pages for every format; only JSON and XML add
                    // a data flag, so HTML (rpmode 1) gets neither getjsondata nor getxmldata.
                    parameters.put("__mailattacher", new String[]{"true"});
                    parameters.put("css4pdfprint", new String[]{"true"});
                    parameters.put("html4mail", new String[]{"true"});
                    if (rpmode == 3) {
                        parameters.put("getjsondata", new String[]{"1"});
                    } else if (rpmode == 2) {
                        parameters.put("getxmldata", new String[]{"1"});
                    }
                    switch (servicename) {
                        case "get-receipt-details":
                            dispatchPage(new ParameterOverrideRequest(request, parameters), capturedResp, db,
                                    user,
                                    "/Sales_ReceiptPrinter.jsp",
                                    SalesReceiptPrinterServlet.class
                            );
                            break;
                        case "get-c-journal-details":
                            dispatchPage(new ParameterOverrideRequest(request, parameters), capturedResp, db,
                                    user,
                                    "/Sales_JournalPrinter.jsp",
                                    SalesJournalPrinter.class
                            );
                            break;
                        // No break: quotations add type=p and then fall through to the invoice
                        // case, so both are rendered by the invoice printer page.
                        case "get-quotation-details":
                            parameters.put("type", new String[]{"p"});
                        case "get-invoice-details":
                            dispatchPage(new ParameterOverrideRequest(request, parameters), capturedResp, db,
                                    user,
                                    "/Sales_InvoicePrinter.jsp",
                                    InvoicePrinterServlet.class
                            );
                            break;
                    }
                    this.applyFormatHeaders(rpmode, response);
                    break;
                case "about":
                    // JSON and both XML-like modes report the same fields; app_version joins the
                    // API version and build, so version v1 with build 7 gives v1.7. This reply is
                    // built here rather than by a page servlet.
                    switch (rpmode) {
                        case 3:
                            capturedResp.append("{ \"status\":\"1\",\"api_version\":\"" + version + "\" "
                                    + ",\"app_name\":\"" + appName + "\" "
                                    + ",\"app_version\":\"" + version + "." + build + "\" "
                                    + ",\"client\":\"" + user.deviceName + "\" "
                                    + "}");
                            break;
                        case 1:
                        case 2:
                            capturedResp.append("<reply  status=\"1\" api_version=\"" + version + "\" "
                                    + " app_name=\"" + appName + "\" "
                                    + " app_version=\"" + version + "." + build + "\" "
                                    + " client=\"" + user.deviceName + "\" "
                                    + ">");
                            break;
                    }
                    this.applyFormatHeaders(rpmode, response);
                    break;
                // An unrecognised service name has still passed authentication and been counted
                // and logged; it is answered with status 0 and echoed back, HTML-escaped in the
                // XML-like form.
                default:
                    switch (rpmode) {
                        case 3:
                            capturedResp.append("{ \"status\":\"0\","
                                    + "\"error\":\"Unknown service requested\","
                                    + "\"service\":\"" + servicename + "\" "
                                    + "}");
                            break;
                        case 1:
                        case 2:
                            capturedResp.append("<reply  status=\"0\""
                                    + " error=\"Unknown service requested\""
                                    + " service=\"" + escapeHtmlNumeric(servicename) + "\" "
                                    + ">");
                            break;
                    }
                    this.applyFormatHeaders(rpmode, response);
                    break;
            }
            // The writer is fetched only after applyFormatHeaders ran in the chosen case, so the
            // content type is set before any output.
            out = response.getWriter();
            printString(out, capturedResp.getContent());
        } catch (Exception ex) {
            // Exceptions are logged only with debug logging on; the error reply itself is always
            // written, with the message escaped by escapeJsString for both JSON and XML-like
            // output.
            if (user.debugLogging) {
                logExceptionIfDebug(ex, user);
            }
            applyFormatHeaders(rpmode, response);
            out = response.getWriter();
            switch (rpmode) {
                case 3:
                    printString(out, "{ \"status\":\"0\",\"error\":\"" + escapeJsString(ex.getMessage()) + "\" " + "}");
                    break;
                case 1:
                case 2:
                    printString(out, "<reply  status=\"0\" error=\"" + escapeJsString(ex.getMessage()) + "\" " + ">");
                    break;
            }
        } finally {
            // Runs on success and failure alike; a failure while closing is logged and not
            // rethrown, so it cannot replace the reply already written.
            try {
                if (db != null) {
                    db.close();
                    db.close();
                    db = null;
                }
            } catch (Exception e) {
                logExceptionIfDebug(e, user);
            }
            if (user.debugLogging) {
                System.out.println("API finished execution");
            }
        }
    }

    // Called on each path that writes or ends a reply; the wildcard CORS headers are set first,
    // then the content type for codes 1, 2 and 3, while any other code would get only the CORS
    // headers.
    public void applyFormatHeaders(int rpmode, HttpServletResponse response) {
        response.setHeader("Access-Control-Allow-Origin", "*");
        response.setHeader("Access-Control-Allow-Headers", "*");
        switch (rpmode) {
            case 3:
                setJsonHeaders(response);
                break;
            case 1:
                setHtmlHeaders(response);
                break;
            case 2:
                setXmlHeaders(response);
                break;
        }
    }

    @Override
    public String getServletInfo() {
        return "API";
    }

    // Turns doc.parameters into the name-to-values shape of servlet parameters, one single-element
    // array per key. It returns null when doc has no parameters key, which lets callers tell
    // nothing sent (null) from an empty object (empty map); read services replace null with an
    // empty map, and write services reject it.
    public TreeMap<String, String[]> parseParameters(JSONObject doc) {
        TreeMap<String, String[]> parameters = null;
        if (doc.has("parameters")) {
            JSONObject parameterlist = doc.getJSONObject("parameters");
            parameters = new TreeMap<>();
            Iterator<String> keys = parameterlist.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object obj = parameterlist.get(key);
                // Nested objects and arrays are skipped, so they reach target pages only when a
                // service case passes them on itself, as it does with the invoice items.
                if (obj instanceof JSONObject || obj instanceof JSONArray) {
                    continue;
                }
                // JSON null becomes an empty string and other values their text form: 42 gives
                // "42", true gives "true".
                String val = JSONObject.NULL.equals(obj) ? "" : String.valueOf(obj);
                parameters.put(key, new String[]{val});
            }
        }
        return parameters;
    }
}
