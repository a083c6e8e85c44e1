/*
 * Checks a scanned printout barcode against a short hash built from the user's print key, and on a
 * match shows the type, document ID and writer, then opens a print popup for that document. The
 * Code parameter is split on underscores: the first part is the hash and the rest are hashed again
 * and compared with it. IDs starting with "OF" are first mapped to a local ID by a lookup in a
 * table chosen by the type. In the default mode the scan form is appended below any result, and
 * the assembled page goes to renderResponse.
 */
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
  name = "Sales_PrintersAuthenticate",
  urlPatterns = {"/Sales_PrintersAuthenticate", "/Sales_PrintersAuthenticate.jsp"})
public class PrintersAuthenticate extends BankedCashServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
        renderPage(request, response, user, db);
        hasAnyModuleAccess(request, user, db, "201", true);

        String PageURL = getScriptName(request);
        String PageDescription = ""; // put here some description about the page
        StringBuilder page = new StringBuilder();
        // rpMode values 1 to 5 skip all content, so renderResponse receives an empty page; every
        // other value runs the check and draws the form.
        int rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {
            case 4:
            case 1:
            case 5:
            case 2:
            case 3:
                break;
            default:

                if (isNotBlank(getParam(request, "Code"))) {

                    String[] code = this.splitOnPattern("_", getParam(request, "Code").trim());

                    // Fewer than four parts cannot hold hash, type, ID and writer, so the
                    // invalid-barcode message is shown instead.
                    if (code.length >= 4) {

                        String CodeKey_md5 = code[0];
                        String type = code[1];
                        String ID = code[2];
                        String code4 = code[3];
                        String code4_1 = "";
                        String CodeKey_md5_new;
                        // recompute the short hash from the code parts and compare it with the first part
                        if (code.length > 4) {
                            // Long form: parts 3 to 9 are all hashed, and part 4 rather than part
                            // 3 becomes the writer shown in the table.
                            String code3 = code[3];
                            code4 = code[4];
                            String code5 = code[5];
                            String code6 = code[6];
                            String code7 = code[7];
                            String code8 = code[8];
                            String code9 = code[9];

                            // The hex digest of the key and the parts joined by "_" is cut to its
                            // first five characters, which must equal the first part exactly.
                            CodeKey_md5_new = this.substringRange(md5Hex(getPrintAuthKey(user) + "_" + type + "_" + ID + "_" + code3 + "_" + code4 + "_"
                                    + code5 + "_" + code6 + "_" + code7 + "_" + code8 + "_"
                                    + code9), 0, 5);
                        } else {
                            // Short form: the digest is passed through digitsOnly before five
                            // characters are taken, so a code such as 12345_1_OF100_7 passes only
                            // if digitsOnly(md5Hex(key + "_1_OF100_7")) starts with 12345.
                            CodeKey_md5_new = this.substringRange(digitsOnly(md5Hex(getPrintAuthKey(user) + "_" + type + "_" + ID + "_" + code4)), 0, 5);
                        }

                        if (CodeKey_md5_new.equals(CodeKey_md5)) {
                            // Slashes in the ID become underscores here, before both the displayed
                            // table and the OF lookup use it.
                            ID = ID.replace("/", "_");

                            // The numeric type indexes transactionTypes to get the label used in
                            // the Type row and the ID row heading.
                            String TypeLabel = transactionTypes[parseIntSafe(type)];

                            appendString(page, "<div class=\"success msgdata\">" + translateLabel(user, "CODE IS VALID") + "!<br/> </div>");

                            appendString(page, "<table class=\"table table-condensed table-striped\">"
                                    + "<tbody>"
                                    + "<tr><td>" + translateLabel(user, "Type") + ":</td> <td><span >   " + translateLabel(user, TypeLabel) + "</span> </td> </tr>     \n"
                                    + "<tr><td>" + TypeLabel + " ID:</td> <td><span >" + ID + "</span> </td> </tr>     \n"
                                    + "<tr><td>" + translateLabel(user, "Written By") + "(" + user.getUserLabel() + "-ID):</td> <td><span >   " + code4 + "</span> </td> </tr>     \n"
                                    + "</tbody>"
                                    + "</table>");

                            String from = "";
                            // Only IDs longer than three characters that begin with "OF" go
                            // through the lookup; all others are used as given.
                            if (ID.length() > 3 && ID.substring(0, 2).equals("OF")) {
                                switch (parseIntSafe(type)) {
                                    case 1: {
                                        from = "select `ID` from `invoice` where `OF_ID`=?";
                                        break;
                                    }
                                    case 2: {
                                        from = "select `ID` from `receipts` where `OF_ID`=?";
                                        break;
                                    }
                                    // Types 3 and 31 have no lookup table, so the ID is cleared
                                    // and no popup script follows.
                                    case 3: {
                                        from = "";
                                        ID = "";
                                        break;
                                    }
                                    case 4:
                                        from = "select `ID` from `invoicep` where `OF_ID`=?";
                                        break;
                                    case 11: {
                                        from = "select `ID` from `invoice_d` where `OF_ID`=?";
                                        break;
                                    }
                                    case 21: {
                                        from = "select `ID` from `receipts_d` where `OF_ID`=?";
                                        break;
                                    }
                                    case 31: {
                                        from = "";
                                        ID = "";
                                        break;
                                    }
                                    // Other types leave the query empty, so the OF ID stays
                                    // unchanged.
                                    default:
                                        break;
                                }
                                if (!from.isEmpty()) {
                                    // The ID is bound as a parameter; a missing row or a SQL error
                                    // both clear ID, and the error text is stored on the user.
                                    try (PreparedStatement ps = db.getConnection().prepareStatement(from)) {
                                        ps.setString(1, ID);
                                        try (ResultSet rs = ps.executeQuery()) {
                                            if (rs.next()) {
                                                ID = rs.getString("ID");
                                            } else {
                                                ID = "";
                                            }
                                        }
                                    } catch (SQLException e) {
                                        user.setError(e.getMessage());
                                        ID = "";
                                    }
                                }

                            }

                            // A blank ID, from a failed lookup or from types 3 and 31, suppresses
                            // the whole script block.
                            if (isNotBlank(ID)) {
                                appendString(page, "<script type=\"text/javascript\">");
                                // Only types 1 to 4 emit a loadPrintPop call; types such as 11 and
                                // 21 can resolve an ID yet produce a script block with no call.
                                switch (parseIntSafe(type)) {
                                    case 1: {
                                        appendString(page, "loadPrintPop(\"Sales_InvoicePrinter.jsp?_durl=1&ID=" + ID + "&rto=1\",\"" + translateLabel(user, "Print") + " " + user.getInvoiceLabel() + ":" + ID + "\");\n");
                                        break;
                                    }
                                    case 2: {
                                        appendString(page, "loadPrintPop(\"Sales_ReceiptPrinter.jsp?_durl=1&ID=" + ID + "\",\"" + translateLabel(user, "Print Receipt") + ":" + ID + "\");\n");
                                        break;
                                    }
                                    case 3: {
                                        appendString(page, "loadPrintPop(\"Sales_JournalPrinter.jsp?_durl=1&ID=" + ID + "\",\"" + translateLabel(user, "Print Journal") + ":" + ID + "\");\n");
                                        break;
                                    }
                                    case 4: {
                                        // Type 4 reuses the invoice printer page with type=p and
                                        // is titled with the quotation label.
                                        appendString(page, "loadPrintPop(\"Sales_InvoicePrinter.jsp?_durl=1&ID=" + ID + "&type=p\",\"" + translateLabel(user, "Print") + " " + user.getQuotationLabel() + ":" + ID + "\");\n");
                                        break;
                                    }
                                }

                                appendString(page, "</script>");
                            }

                        } else {// hash does not match

                            appendString(page, "<div class=\"error\"> " + translateLabel(user, "INVALID BARCODE") + "!!! <br/>"
                                    + translateLabel(user, "or it was not generated by this Application Server") + "</div>");
                        }

                    } else {// too few code parts

                        appendString(page, "<div class=\"error\"> " + translateLabel(user, "INVALID BARCODE") + "!!! <br/>"
                                + translateLabel(user, "or it was not generated by this Application Server") + "</div>");
                    }

                } // if data sent to Server

                // The form posts Code back to this page; the input id is prefixed with PageURL and
                // passed to scanbrowser by the scan icon's click handler, and the submit button
                // carries the hide class.
                appendString(page, "<div   style=\"display:block; margin:0\"><form  method=\"post\" class=\"left \" targetcontainer=\"1\"  action=\"Sales_PrintersAuthenticate.jsp\" >"
                        + "    <br/>" + translateLabel(user, "Scan the Barcode into this box") + ":  <input id=\"" + PageURL + "codeinput\" type=\"text\" name=\"Code\" value=\"\" size=\"8\" class=\"submitonenter\"/> <img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('" + PageURL + "codeinput',0)\"/>"
                        + "<input type=\"submit\"  class=\" hide\" value=\"Authenticate\"  />"
                        + "</form>"
                        + "</div>"
                        + "    </div>          \n");

                break;


        }


        // The title is translated for the user and the page is rendered in the same rpMode that
        // chose the branch above.
        renderResponse(request, response, db, user,
                translateLabel(user, "Transaction Printouts Authenticity Verification"),
                page, rpMode);

    }

  @Override
  public String getServletInfo() {
    return "Servlet/Page Sales_PrintersAuthenticate";
  }

}
