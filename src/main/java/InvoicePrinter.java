/*
 * Builds the HTML printout of a transaction and sends it as HTML, PDF, XML or JSON. writeDocument
 * can first fill an XmlDocument with the same data. It then writes the head, styles and scripts,
 * opens the Container, Wrapper and maincontentdiv elements, and adds the company header through
 * one of six header writers, followed by the customer and transaction tables. Markup appended
 * after that sits inside maincontentdiv until writeFooter closes all three elements and adds
 * signatures, an authenticity code and the closing tags. Request parameters such as css4pdfprint,
 * html4mail, ppdf and rto choose the variant, and printMode 0 or 1 chooses page or line-printer
 * layout.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.ListIterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calls helpers it does not declare, such as appendString, getParam, translateLabel and
 * formatNumber, unqualified, so they are inherited. Every writer appends to a caller-supplied
 * StringBuilder and returns nothing.
 */
public class InvoicePrinter extends BaseServlet {

    /**
     * When false, writeDocument never adds the watermark background. When true, the watermark also
     * needs a printMode other than 1 and a PrintWaterMark setting of 1.
     */
    protected boolean showWatermark = true;
    /**
     * When true, writeDocument leaves the SalesItems table untransposed in line-printer mode.
     * writeFooter then defines customcodeonready without calling it and adds
     * generateQRBarcodeOffline, which computes an authenticity key in the browser.
     */
    protected boolean offlineMode = false;

    /**
     * Fills the print XML document (when supplied) and writes the HTML head,
     * company header and the customer/transaction info sections of a printout.
     */
    protected void writeDocument(StringBuilder out, UserContext user, HttpServletRequest request, MySqlDatabase db,
            String title, String compName, String compPhone, String address, String compEmail, String compWeb,
            String userName, String customerLastName, String customerFirstName, String customerCompany,
            String customerPhone, String customerAddress, String dateTime, String customerId, String customerIdLabel,
            String customerNameLabel, String customerCompanyLabel, double customerBal, String userId,
            String currencyWord, String transactionId, String ofId, String extraField, int printMode,
            int currencyid, String dateTimeWritten, List<ColumnDef> fields,
            List<ColumnDef> fields1, String docType, XmlDocument doc) {

        // Each value becomes a text child of the location, user, transaction or customer element
        // that getOrCreateElement returns, in the order written here, so the XSL template used by
        // handlePrintRequest sees the fixed fields before the extra ColumnDef entries. The block
        // is skipped when doc is null. An exception stops the filling at that point, keeps the
        // nodes already appended, and the HTML below is still written.
        if (doc != null) {
            try {
                doc.appendNode(doc.getOrCreateElement("location"), doc.createElementWithText("Name", compName));
                doc.appendNode(doc.getOrCreateElement("location"), doc.createElementWithText("PhoneNumber", compPhone));
                doc.appendNode(doc.getOrCreateElement("location"), doc.createElementWithText("Address", address));
                doc.appendNode(doc.getOrCreateElement("location"), doc.createElementWithText("Email", compEmail));
                doc.appendNode(doc.getOrCreateElement("location"), doc.createElementWithText("Website", compWeb));

                doc.appendNode(doc.getOrCreateElement("user"), doc.createElementWithText("UserID", userId));
                doc.appendNode(doc.getOrCreateElement("user"), doc.createElementWithText("Name", userName));

                doc.appendNode(doc.getOrCreateElement("transaction"), doc.createElementWithText("Title", title));
                doc.appendNode(doc.getOrCreateElement("transaction"), doc.createElementWithText("ID", transactionId));
                doc.appendNode(doc.getOrCreateElement("transaction"), doc.createElementWithText("OF_ID", ofId));
                // DateTime is shifted by the user's timeZoneOffset through formatDateAmPm, the
                // same formatting writeTransactionInfo prints, whereas DateTimeWritten is stored
                // exactly as passed.
                doc.appendNode(doc.getOrCreateElement("transaction"), doc.createElementWithText("DateTime", formatDateAmPm(user.timeZoneOffset, dateTime)));

                doc.appendNode(doc.getOrCreateElement("transaction"), doc.createElementWithText("DateTimeWritten", dateTimeWritten));

                // Appending an empty string turns each lookup result into text, and a null result
                // becomes the four letters null rather than an empty element.
                doc.appendNode(doc.getOrCreateElement("transaction"), doc.createElementWithText("Currency", user.getCurrencyNameById(currencyid) + ""));
                doc.appendNode(doc.getOrCreateElement("transaction"), doc.createElementWithText("CurrencySymbol", user.getCurrencyEntityById(currencyid) + ""));
                doc.appendNode(doc.getOrCreateElement("transaction"), doc.createElementWithText("CurrencyWord", currencyWord));

                // Extra transaction columns become elements named after ColumnDef.name, with value
                // as their text. A null or empty list adds nothing.
                if (fields1 != null) {
                    ListIterator<ColumnDef> iterColumnDef = fields1.listIterator();
                    while (iterColumnDef.hasNext()) {
                        ColumnDef curColumnDef = iterColumnDef.next();
                        doc.appendNode(doc.getOrCreateElement("transaction"), doc.createElementWithText(curColumnDef.name, curColumnDef.value));
                    }
                }

                doc.appendNode(doc.getOrCreateElement("customer"), doc.createElementWithText("ID", customerId));
                // First and last name are joined with one space, so two empty names still give a
                // single space.
                doc.appendNode(doc.getOrCreateElement("customer"), doc.createElementWithText("ContactName", customerFirstName + " " + customerLastName));
                doc.appendNode(doc.getOrCreateElement("customer"), doc.createElementWithText("CompanyName", customerCompany));
                doc.appendNode(doc.getOrCreateElement("customer"), doc.createElementWithText("PhoneNumber", customerPhone));
                doc.appendNode(doc.getOrCreateElement("customer"), doc.createElementWithText("Address", customerAddress));
                // Uses the user's default currency name rather than currencyid. The double is
                // converted by Java's own string conversion, so a balance of 2500 is written as
                // the currency name, a space and 2500.0.
                doc.appendNode(doc.getOrCreateElement("customer"), doc.createElementWithText("CurrentBalance", user.getCurrencyName() + " " + customerBal + ""));

                // Customer extra columns follow the fixed customer fields and are named and filled
                // the same way as the transaction ones.
                if (fields != null) {
                    ListIterator<ColumnDef> iterColumnDef = fields.listIterator();
                    while (iterColumnDef.hasNext()) {
                        ColumnDef curColumnDef = iterColumnDef.next();
                        doc.appendNode(doc.getOrCreateElement("customer"), doc.createElementWithText(curColumnDef.name, curColumnDef.value));
                    }
                }

            } catch (Exception ee) {
                // The trace goes to standard output and the exception is not rethrown, so printing
                // continues with whatever the document already holds.
                ee.printStackTrace(System.out);
            }
        }

        // A reopened printout is logged only when the rto parameter is non-blank and
        // LogShowReopenedPrintouts is 1. The same pair of conditions later shows the RE-PRINTED
        // banner and shapes printFrame. The message joins translated words with the title and the
        // transaction ID.
        if (isNotBlank(getParam(request, "rto")) && user.getSettingInt("LogShowReopenedPrintouts") == 1) {
            logActivity(request, user, db, translate2(user, "RE-Opened") + " " + title + " " + translate2(user, "with") + " ID:" + transactionId + " " + translate2(user, "for") + " " + translate2(user, "View") + "/" + translate2(user, "Print"));
        }

        // Only the presence of these parameters matters, so css4pdfprint with an empty value still
        // selects PDF styling. The Save as PDF link built further down adds both ppdf and
        // css4pdfprint, so writeResponse converts a page styled by this branch.
        boolean printingPdf = (getParam(request, "css4pdfprint") != null);
        boolean printingMobileFormattedEmail = (getParam(request, "html4mail") != null);
        // A PDF is always laid out as a page printout. Forcing printMode to 0 here also reaches
        // the header and info writers, which receive this changed value.
        if (printingPdf) {
            printMode = 0;
        }

        // The e-mail variant writes no doctype, html or head element; its output starts at the
        // inline style blocks and the Container div.
        if (!printingMobileFormattedEmail) {
            appendString(out, "<!DOCTYPE html><html><head><title>" + title + "</title>"
                    + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />"
                    + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,user-scalable=yes\">"
                    + "<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge,chrome=1\">"
                    + "<meta name=\"HandheldFriendly\" content=\"true\">");
        }

        if (!printingMobileFormattedEmail) {

            // The PrintPageFontFamily rule comes before the stylesheets, so at equal specificity
            // the base sheet and the later rules can override it.
            appendString(out, "<style  type=\"text/css\" >"
                    + "body{"
                    + "    font-family:" + user.getSettingText("PrintPageFontFamily") + ";"
                    + "}</style>");

            // For a PDF the stylesheet text is copied inline with appendFileContent, so the HTML
            // handed on carries its own styles; on screen the sheet is linked with media all.
            if (printingPdf) {
                appendString(out, "<style  type=\"text/css\" >");
                appendFileContent(out, "res/css/invoice_new.css", true);
                appendString(out, "</style>");
            } else {
                appendString(out, "<link href=\"res/css/invoice_new.css\" type=\"text/css\" rel=\"stylesheet\"  media=\"all\"/>");
            }

            // printMode 0 is the page layout and 1 the line-printer layout. Any other value adds
            // no mode-specific styles and goes straight on to the shared PrintCSS.
            switch (printMode) {
                case 0: 
                    if (printingPdf) {
                        appendString(out, "<style  type=\"text/css\" >");
                        appendFileContent(out, "res/css/printinvoice.css", true);
                        appendString(out, "</style>");
                    } else {
                        appendString(out, "<link href=\"res/css/printinvoice.css\" type=\"text/css\" rel=\"stylesheet\"  media=\"print\"/>");
                    }

                    // Printer width and height are emitted in inches. With pw 8.5 and ph 11, the
                    // @page size is 8.5 by 11 inches, #Container is capped at 8.5 inches wide and
                    // #Wrapper is at least 11 inches tall. A width of 0 or less falls back to A4
                    // portrait.
                    float pw = user.getNormalPrinterWidth();
                    float ph = user.getNormalPrinterHeight();

                    if (pw > 0) {
                        // media all for a PDF makes these rules apply without a print context;
                        // media print elsewhere leaves the on-screen view unchanged.
                        appendString(out, "<style media=\"" + ((printingPdf) ? "all" : "print") + "\"> "
                                + "@page {\n"
                                + "  size: " + formatNumber((double) pw, 2) + "in " + formatNumber((double) ph, 2) + "in;  \n"
                                + "  margin-top: 5pt;\n"
                                + "  margin-left: 10pt;\n"
                                + "  margin-right: 15pt;\n"
                                + "  margin-bottom: 5pt;\n"
                                + "}"
                                + "#Container{"
                                + "margin:0 auto; text-align:center; float:none;"
                                + "max-width:" + formatNumber((double) pw, 2) + "in !important;"
                                + "}"
                                + "#Wrapper{"
                                + " min-height:" + formatNumber((double) ph, 2) + "in !important;"
                                + "}"
                                + "</style>"
                        );

                    } else {
                        // The A4 rule uses 10pt on both sides, while the custom-size rule above
                        // uses 10pt left and 15pt right.
                        appendString(out, "<style media=\"" + ((printingPdf) ? "all" : "print") + "\"> "
                                + "@page {\n"
                                + "  size: A4 portrait;  \n"
                                + "  margin-top: 5pt;\n"
                                + "  margin-left: 10pt;\n"
                                + "  margin-right: 10pt;\n"
                                + "  margin-bottom: 5pt;\n"
                                + "}"
                                + "</style>"
                        );
                    }
                    break;

                case 1: 
                    if (printingPdf) {
                        appendString(out, "<style  type=\"text/css\" >");
                        appendFileContent(out, "res/css/print_line_pos.css", true);
                        appendString(out, "</style>");
                    } else {
                        appendString(out, "<link href=\"res/css/print_line_pos.css\" type=\"text/css\" rel=\"stylesheet\"  media=\"print\"/>");
                    }

                    // Caps the on-screen container at 400px, separately from the print-only width
                    // set below.
                    appendString(out, "<style type=\"text/css\" >#Container{max-width:400px;}</style>");

                    // The universal selector gives every element the line printer's font size in
                    // px and maximum width in inches; .applicationadvert is then cut to 70% of
                    // that size.
                    appendString(out, "<style media=\"" + ((printingPdf) ? "all" : "print") + "\">"
                            + "* {"
                            + "font-size:" + user.getLinePrinterFontSize() + "px;"
                            + "max-width:" + user.getLinePrinterWidth() + "in !important;"
                            + "}"
                            + ".applicationadvert{ font-size:70% !important;"
                            + "}"
                            + "@page {\n"
                            + "  margin: 7pt 7pt 7pt 7pt;\n"
                            + "}"
                            + "</style>"
                    );
                    break;

                default:
                    break;
            }

            // PrintCSS comes after all built-in rules, so at equal specificity its declarations
            // win by cascade order.
            appendString(out, "<style media=\"" + ((printingPdf) ? "all" : "print") + "\"> "
                    + user.getSettingText("PrintCSS") + "</style>");

        }

        // Stays empty, giving the Wrapper no background, unless the watermark is enabled and the
        // printout is not for the line printer.
        String wmclstyle = "";
        if (this.showWatermark && printMode != 1 && user.getPrintWaterMark() == 1) {
            String watermarkfile = "watermark.png";
            // The image lives under ClientResPath/ClientRes. writeCompanyBarcode creates it only
            // when it is missing and that directory already exists; otherwise no file is written
            // and the background URL below may point at nothing.
            File wmarkfile = new File(user.serverConfig.getProperty("ClientResPath") + "/ClientRes/" + watermarkfile);
            if (!wmarkfile.exists() && wmarkfile.getParentFile().exists()) {
                user.writeCompanyBarcode(wmarkfile);
            }


            // A PDF gets no background image. On screen, the n parameter is the company name's
            // hashCode, so renaming the company changes the URL.
            if (printingPdf) {
                wmclstyle = "";
            } else {
                wmclstyle = "background-image:url(getClientRes?ch=1&ID=" + watermarkfile + "&n=" + user.getCompanyName().hashCode() + ");";
            }
        }

        // _pp and _pp2 become 1 when their request parameters are present, whatever their values.
        // Together with AutoPrintAfterTransactions they decide whether printing starts on its own.
        int _pp = 0;
        int _pp2 = 0;
        if (getParam(request, "_pp") != null) {
            _pp = 1;
        }
        if (getParam(request, "_pp2") != null) {
            _pp2 = 1;
        }
        appendString(out, "\n");

        // PDFs get no scripts. jQuery and CryptoJS are written first because the inline code uses
        // $ and the offline key generator in writeFooter uses CryptoJS.
        if (!printingPdf) {

            writeJQuery(out, user);
            writeCryptoJs(out, user);
            // Opens a $(document).ready handler that is closed only by the text appended below, so
            // the optional auto-print call lands inside it. When ready, the handler copies
            // otherverifycodesdata, if non-empty, into the otherverifycodes span written by
            // writeTransactionInfo. In online line-printer mode it also transposes the SalesItems
            // table if that table exists.
            appendString(out, "<script src=\"res/js/invoice.js?sn=5\"></script>"
                    + "<script src=\"res/js/invoice_mobile.js?sn=2\"></script>"
                    + "<script type=\"text/javascript\">var otherverifycodesdata='';" + "\n$(document).ready(function(){" + "\n" + "if(otherverifycodesdata!='')$('#otherverifycodes').text(otherverifycodesdata);" + "\n"
                    + (printMode == 1 ? ((!(this.offlineMode)) ? " if(document.getElementById('SalesItems')) transposetableSalesitems('SalesItems');\n" : "") : "")
            );

            // Auto-print fires 2000 ms after the page is ready, and only when _pp is present, _pp2
            // is absent and AutoPrintAfterTransactions is 1.
            if (_pp == 1 && user.getAutoPrintAfterTransactions() == 1 && _pp2 != 1) {
                appendString(out, "\nsetTimeout( function () { printFrame();\n},2000 );");
            }

            // printFrame removes the .printlink toolbar before printing only when rto is blank and
            // LogShowReopenedPrintouts is 1. After printing, if rto is blank and either that
            // setting or auto-print is on, it waits 3000 ms. It then closes the window when
            // canBackdate is true, or else calls the top frame's pU.removeMDI for the element
            // whose id is the hookid parameter. That id is JSON-quoted, so a missing parameter
            // becomes the text null.
            appendString(out, "\n});\n"
                    + "function printFrame()\n"
                    + "{\n"
                    + (isNotBlank(getParam(request, "rto")) || user.getSettingInt("LogShowReopenedPrintouts") != 1 ? "" : "$('.printlink').remove();\n")
                    + "    window.focus();\n"
                    + "    window.print();\n"
                    + (isNotBlank(getParam(request, "rto")) || (!(user.getSettingInt("LogShowReopenedPrintouts") == 1 || user.getAutoPrintAfterTransactions() == 1)) ? "" : ""
                            + "setTimeout( function () {" + ((user.canBackdate) ? " window.close();" : (" top.pU.removeMDI(top.$('#'+" + JSONObject.quote(String.valueOf(getParam(request, "hookid"))) + "));")) + "}, 3000);")
                    + "return false;\n"
                    + "}\n"
                    + "</script>");
        }

        if (!printingMobileFormattedEmail) {
            appendString(out, "</head><body >");
        }

        // In e-mail mode the mail stylesheet is inlined inside the fragment, since no head element
        // was written to hold it.
        if (printingMobileFormattedEmail) {
            appendString(out, "<style  type=\"text/css\" >");
            appendFileContent(out, "res/css/mailinvoice.css", true); 
            appendString(out, "</style>");
        }

        // Container and Wrapper open here, and writeFooter closes both together. The toolbar
        // appears only outside PDFs and only when isCopyProtectionDisabled() is true. It offers
        // Print and Share, Save as PDF in page mode, a switch to the other printer mode and an
        // Email Transaction link, with URLs passed through encodeAttribute. changeprinter strips
        // the first PL=0 or PL=1 and appends the chosen one: a location ending in ?id=5&PL=0,
        // clicked with 1, becomes ?id=5&PL=1.
        appendString(out,
                "<div id=\"Container\" "
                + " style=\"" + (printingMobileFormattedEmail ? "clear: both;margin: 5px 20px 20px 20px;width: 600px;float: left;box-shadow: 5px 5px 10px #444;border: 1px solid #BECBCF;" : "") + "\" "
                + ">"
                + ((printingPdf || !user.isCopyProtectionDisabled()) ? ""
                        : ("\t <div class=\"right  hideonprint printlink\">"
                                + "<script> function changeprinter(t){var str=document.location+'';str=str.replace('&PL=1','');str=str.replace('PL=1','');str=str.replace('&PL=0','');str=str.replace('PL=0','');str=str+'&PL='+t;document.location=str;return false;}</script>"
                                + "<a style=\"margin-right:15px;\" onclick=\"printFrame()\">" + translateLabel(user, "Print") + "</a>"
                                + ((!user.expired) ? "" : "<a class='otherlinksnearprint1' style=\"margin-right:15px;\" onclick=\"mobile_printthermal(); return false;\">" + translateLabel(user, "Print-Thermal") + "</a>")
                                + "<a class='otherlinksnearprint1' style=\"margin-right:15px;\" onclick=\"mobile_doShareThis(); return false;\">" + translateLabel(user, "Share") + "</a>"
                                + ((printMode != 0) ? "" : ("<a class='otherlinksnearprint' style=\"margin-right:15px;\" href=\"" + encodeAttribute(request.getRequestURL() + "?" + request.getQueryString() + "&ppdf=1&css4pdfprint=1") + "\" target=\"blank\" >" + translateLabel(user, "Save as PDF") + "</a>"))
                                + ((!user.passwordReset) ? "" : "<br/>")
                                + ((printMode == 0) ? "<a class='otherlinksnearprint' onclick=\"changeprinter(1); return false;\">" + translateLabel(user, "POS-Printer") + "</a>" : "<a class='otherlinksnearprint' onclick=\" changeprinter(0);return false;\">" + translateLabel(user, "Common-Printer") + "</a>")
                                + "<a class='otherlinksnearprint' style=\"margin-left:15px;\" href=\"" + encodeAttribute("emailtransaction.jsp?a=" + request.getServletPath() + "&" + request.getQueryString()) + "\" >" + translateLabel(user, "Email Transaction") + "</a>"
                                + "</div>"))
                + "<div id=\"Wrapper\" style=\"" + wmclstyle + " " + (printingMobileFormattedEmail ? "width: 100%;font-family: 'Lato', 'Helvetica Neue', Helvetica, Roboto, Arial, sans-serif;color: #3a4953;padding-top: 10px;padding-bottom: 20px;float: left;" : "") + "\">"
        );
        // The RE-PRINTED banner uses the same rto and LogShowReopenedPrintouts test as the logging
        // above and is never added to e-mails.
        if (isNotBlank(getParam(request, "rto")) && user.getSettingInt("LogShowReopenedPrintouts") == 1 && !printingMobileFormattedEmail) {
            appendString(out, "<div id=\"reprintwatermark\">" + translateLabel(user, "RE-PRINTED") + "</div>");
        }

        // PDF and e-mail output always get the company header, even when PrintHeader is off.
        // Line-printer mode forces header style 0, and styles outside 0 to 5 leave the
        // companyheader div empty.
        if (user.getPrintHeader() == 1 || printingPdf || printingMobileFormattedEmail) {
            appendString(out, "<div class=\"companyheader\" style=\"" + (printingMobileFormattedEmail ? "padding-left: 5px;" : "") + "\">"
            );
            int printheaderStyle = user.getPrintHeaderStyle();
            if (printMode == 1) {
                printheaderStyle = 0;
            }
            switch (printheaderStyle) {
                case 0:
                    writeHeaderStandard(out, user, title, compName, compPhone, address, compEmail, compWeb, printMode, printingPdf, printingMobileFormattedEmail);
                    break;
                case 1:
                    writeHeaderCompact(out, user, title, compName, compPhone, address, compEmail, compWeb, printMode, printingPdf, printingMobileFormattedEmail);
                    break;
                case 2:
                    writeHeaderTitleBelow(out, user, title, compName, compPhone, address, compEmail, compWeb, printMode, printingPdf, printingMobileFormattedEmail);
                    break;
                case 3:
                    writeHeaderLogoRight(out, user, title, compName, compPhone, address, compEmail, compWeb, printMode, printingPdf, printingMobileFormattedEmail);
                    break;
                case 4:
                    writeHeaderTitleLeft(out, user, title, compName, compPhone, address, compEmail, compWeb, printMode, printingPdf, printingMobileFormattedEmail);
                    break;
                case 5:
                    writeHeaderTitleRight(out, user, title, compName, compPhone, address, compEmail, compWeb, printMode, printingPdf, printingMobileFormattedEmail);
                    break;
                default:
                    break;
            }

            appendString(out, "</div>");

        } else {

            // Without a header, an empty div getNoPrintHeaderOffset() inches tall reserves that
            // much blank space at the top.
            appendString(out, " <div class=\"companyheader companyheader2\""
                    + " style=\" height:" + user.getNoPrintHeaderOffset() + "in;\">"
                    + "</div>");

        }
        if (printingMobileFormattedEmail) {
            appendString(out, "<div"
                    + " style=\"margin: 5px 0 20px;padding: 0 0 20px;border-bottom: 2px solid #BECBCF;clear: both;text-align: center;width:100%;\"></div>");
        }
        // maincontentdiv stays open after this method. The first closing tag in writeFooter ends
        // it, so everything appended in between sits inside it.
        appendString(out, "<div id=\"maincontentdiv\" style=\"" + (printingMobileFormattedEmail ? "padding-left: 20px;padding-right: 20px;width: auto;" : "") + "\">");
        // Receives printMode after the PDF override above, plus the e-mail flag, but not the PDF
        // flag.
        writeInfoSections(out, user, request, db, title, userName, customerLastName, customerFirstName, customerCompany,
                customerPhone, customerAddress, dateTime, customerId, customerIdLabel, customerNameLabel, customerCompanyLabel,
                customerBal, userId, currencyWord, transactionId, ofId, extraField, printMode, printingMobileFormattedEmail,
                currencyid, dateTimeWritten, fields, fields1, docType);

    }

    /**
     * Orders the two info tables. E-mail and line-printer output put the transaction table first.
     * E-mail then adds the customer table only when ShowCustomerInfoOnPrintout is not 0, while
     * line-printer output always writes it, and writeCustomerInfo hides it on print when that
     * setting is 0. Any other printMode writes the customer table first. Only mode 0 wraps the two
     * tables in customer_id_info, customer_info and printoutinfo divs, whose opening and closing
     * fragments are split across three appends that must stay balanced.
     */
    protected void writeInfoSections(StringBuilder out, UserContext context, HttpServletRequest request, MySqlDatabase db,
            String title, String userName, String customerLastName, String customerFirstName, String customerCompany,
            String customerPhone, String customerAddress, String dateTime, String customerId, String customerIdLabel,
            String customerNameLabel, String customerCompanyLabel, double customerBal, String userId,
            String currencyWord, String transactionId, String ofId, String extraField, int printMode,
            boolean printingMobileFormattedEmail, int currencyid, String dateTimeWritten,
            List<ColumnDef> fields, List<ColumnDef> fields1, String docType) {

        if (printingMobileFormattedEmail || printMode == 1) {
            writeTransactionInfo(out, context, title, userName, dateTime, userId, currencyWord, transactionId, ofId, extraField, printMode, currencyid, fields1, docType, printingMobileFormattedEmail);
            if (!printingMobileFormattedEmail || ((context.getSettingInt("ShowCustomerInfoOnPrintout") != 0))) {
                writeCustomerInfo(out, context, customerLastName, customerFirstName, customerCompany, customerPhone, customerAddress, customerId, customerIdLabel, customerNameLabel, customerCompanyLabel, customerBal, printMode, fields, printingMobileFormattedEmail);
            }
        } else {
            // For a printMode other than 0, each of these three appends adds a single space and no
            // markup.
            appendString(out, (" " + ((printMode != 0) ? "" : ("<div class=\"customer_id_info\" >"
                    + "<div class=\"customer_info\" >"))));
            writeCustomerInfo(out, context, customerLastName, customerFirstName, customerCompany, customerPhone, customerAddress, customerId, customerIdLabel, customerNameLabel, customerCompanyLabel, customerBal, printMode, fields, printingMobileFormattedEmail);
            appendString(out, (" " + ((printMode != 0) ? "" : ("</div>"
                    + "<div class=\"printoutinfo\" >           \n"))));

            writeTransactionInfo(out, context, title, userName, dateTime, userId, currencyWord, transactionId, ofId, extraField, printMode, currencyid, fields1, docType, printingMobileFormattedEmail);
            appendString(out, (" " + ((printMode != 0) ? "" : ("</div>"
                    + "</div>"))));

        }
    }

    /**
     * Writes the customerinfot table row by row; every row is optional except the name. customerId
     * must be non-null, since equals is called on it, and the value 0 drops the ID row. ti
     * advances only in e-mail mode, because the ternary evaluates ti++ only there. Stripes
     * therefore alternate over the rows actually written: with no ID row, the name row is plain,
     * the phone row grey, and so on.
     */
    protected void writeCustomerInfo(StringBuilder out, UserContext context, String lastName, String firstName, String companyName,
            String phone, String address, String customerId, String idLabel, String nameLabel, String companyLabel, double bal, int printMode, List<ColumnDef> fields, boolean printingMobileFormattedEmail) {
        // alternating row backgrounds, used only in the e-mail layout
        String[] rowStyles = new String[]{"", "background-color:#f9f9f9;"};
        int ti=0;
        // With ShowCustomerInfoOnPrintout 0, the table still shows on screen but carries
        // hideonprint.
        appendString(out, " <table id=\"customerinfot\" class=\"" + ((context.getSettingInt("ShowCustomerInfoOnPrintout") == 0) ? "hideonprint" : "") + "\" style=\"" + (printingMobileFormattedEmail ? "border-collapse:separate;border-spacing:0; padding:0; margin:0 0 0 0; text-align:left;width:100%;" : "") + "\" >");
        if (!(customerId.equals("0"))) {
            appendString(out, "<tr style=\"" + (!(printingMobileFormattedEmail) ? "" : rowStyles[(ti++) % 2]) + "\">"
                    + "<td  class=\"nowrap\"  >" + idLabel + " ID: </td>"
                    + "<td class=\"left3 b\" id=\"print_customerid\">" + customerId + "</td>"
                    + "</tr>");
        }
        appendString(out, "<tr class='customername' style=\"" + (!(printingMobileFormattedEmail) ? "" : rowStyles[(ti++) % 2]) + "\">"
                + "<td class=\"nowrap\" >" + nameLabel + ": </td>"
                + "<td class=\"left3 b\" id=\"print_customername\">" + firstName + " " + lastName + "</td>"
                + "</tr>");
        if (isNotBlank(phone)) {
            appendString(out, "          <tr class='customerphonenumber' style=\"" + (!(printingMobileFormattedEmail) ? "" : rowStyles[(ti++) % 2]) + "\">"
                    + "<td class=\"nowrap\" >" + translateLabel(context, "Phone Number") + ": </td>"
                    + "<td class=\"left3 b\" id=\"print_customermobile\">" + phone + "</td>"
                    + "</tr>");
        }
        // The company row is skipped when it repeats the last name, ignoring case, so lastName
        // Riverside with company RIVERSIDE gives no row.
        if (isNotBlank(companyName) && !(companyName.equalsIgnoreCase(lastName))) {
            appendString(out, "<tr class='customercoyname' style=\"" + (!(printingMobileFormattedEmail) ? "" : rowStyles[(ti++) % 2]) + "\">"
                    + "<td class=\"nowrap\" >" + companyLabel + ": </td>"
                    + "<td class=\"left3 b\" id=\"print_customercoyname\">" + companyName + "</td>"
                    + "</tr>");
        }
        if (isNotBlank(address)) {
            appendString(out, "          <tr class='customeraddress' style=\"" + (!(printingMobileFormattedEmail) ? "" : rowStyles[(ti++) % 2]) + "\">"
                    + "<td class=\"nowrap\" >" + translateLabel(context, "Address") + ": </td>"
                    + "<td class=\"left3 b\" id=\"print_customeraddress\">" + address + "</td>"
                    + "</tr>");
        }
        // Extra columns print their name and value verbatim, in list order, after the fixed rows.
        if (fields != null) {
            ListIterator<ColumnDef> iterColumnDef = fields.listIterator();
            while (iterColumnDef.hasNext()) {
                ColumnDef curColumnDef = iterColumnDef.next();
                appendString(out, "          <tr style=\"" + (!(printingMobileFormattedEmail) ? "" : rowStyles[(ti++) % 2]) + "\">"
                        + "<td class=\"nowrap\" >" + curColumnDef.name + ": </td>"
                        + "<td class=\"left3 b\" >" + curColumnDef.value + "</td>"
                        + "</tr>");
            }
        }
        // The balance row needs ShowCustomerBalanceOnPrintout set to 1 and a nonzero balance.
        // Negative balances are shown too: -45.5 prints the currency entity followed by
        // formatNumber(-45.5, 2).
        if ((((context.getSettingInt("ShowCustomerBalanceOnPrintout") == 1) && (bal != 0)) && (bal != 0))) {
            appendString(out, "          <tr style=\"" + (!(printingMobileFormattedEmail) ? "" : rowStyles[(ti++) % 2]) + "\">"
                    + "<td class=\"nowrap\" >" + translateLabel(context, "Current Balance") + ": </td>"
                    + "<td class=\"left3 b\" >" + context.getCurrencyHtmlEntity() + " " + formatNumber(bal, 2) + "</td>"
                    + "</tr>");
        }
        appendString(out, "</table>");
    }

    /**
     * Writes the transactioninfot table: title, ID, optional OF_ID, date, user, then the section 1
     * custom fields, and closes the table. The title row is left out when the header style is
     * above 1 outside line-printer mode, because header styles 2 to 5 already print the title as
     * transactiontitle. Line-printer mode forces header style 0, so it keeps the row. Striping
     * uses the same e-mail-only ti counter as writeCustomerInfo.
     */
    protected void writeTransactionInfo(StringBuilder out, UserContext user, String title,
            String userName, String dateTime, String userId,
            String currencyWord, String transactionId, String ofId, String extraField, int printMode, int currencyid, List<ColumnDef> fields, String docType, boolean printingMobileFormattedEmail) {

        String[] rowStyles = new String[]{"", "background-color:#f9f9f9;"};
        int ti=0;
        // ID and OF_ID use fixed, untranslated labels, unlike Date. The user row's
        // otherverifycodes span starts as a slash and the user name, and the ready handler from
        // writeDocument replaces its text when otherverifycodesdata is non-empty.
        appendString(out, "        <table id=\"transactioninfot\" "
                + "style=\"" + (printingMobileFormattedEmail ? "border-collapse:separate;border-spacing:0; padding:0; margin:0 0 0 0; text-align:left;width:100%;" : "") + "\" >"
                + (((user.getPrintHeaderStyle() > 1) && printMode != 1) ? "" : ("<tr><td colspan=\"2\" class=\"left3 bold bold2\" style=\"" + (printingMobileFormattedEmail ? "font-size:20px;" : "") + "\" >" + title + "</td></tr>"))
                + "<tr style=\"" + (!(printingMobileFormattedEmail) ? "" : rowStyles[(ti++) % 2]) + "\">"
                + "<td>" + ("ID") + ": </td>"
                + "<td class=\"left3 bold\" id=\"print_tid\">  " + transactionId + "</td>"
                + "</tr>"
                + (isNotBlank(ofId)
                        ? ("<tr style=\"" + (!(printingMobileFormattedEmail) ? "" : rowStyles[(ti++) % 2]) + "\">"
                                + "<td>" + (("OF_ID")) + ": </td>"
                                + "<td class=\"left3 bold\" id=\"print_tid\">  " + ofId + "</td>"
                                + "</tr>")
                        : "")
                + "<tr style=\"" + (!(printingMobileFormattedEmail) ? "" : rowStyles[(ti++) % 2]) + "\">"
                + "<td>" + translateLabel(user, "Date") + ": </td>"
                + "<td class=\"left3 b\" id=\"print_tdatetime\">" + formatDateAmPm(user.timeZoneOffset, dateTime) + "</td>"
                + "</tr>"
                + "<tr style=\"" + (!(printingMobileFormattedEmail) ? "" : rowStyles[(ti++) % 2]) + "\">"
                + "<td class=\"nowrap\" >" + user.getUserLabel() + " ID: </td>"
                + "<td class=\"left3 b\" >" + userId
                + "<span id='otherverifycodes'" + ">/" + userName + "</span></td>"
                + "</tr>"
        );

        // editable is false for a null docType. Otherwise it depends on docType, compared ignoring
        // case: invoice checks access ID 195, invoicep 196 and porder_b 156, and any other type
        // gets false. Section 1 makes writeCustomFields emit table rows that fit this table.
        writeCustomFields(user, out, fields, docType, transactionId, "1", (docType == null) ? false : (docType.equalsIgnoreCase("invoice")) ? user.hasAccessId(195) : (docType.equalsIgnoreCase("invoicep")) ? user.hasAccessId(196) : (docType.equalsIgnoreCase("porder_b")) ? user.hasAccessId(156) : false, printingMobileFormattedEmail);

        appendString(out, "</table>");
    }

    /**
     * Header style 0, which line-printer output also forces. In mode 1 the logo sits centered
     * above the name and the company address follows the whole block. In mode 0 the name block
     * takes 89% and the logo a 10% div after it, with the address inside the name block. Any other
     * mode without location-specific printing writes no address.
     */
    protected void writeHeaderStandard(StringBuilder out, UserContext user, String title, String compName, String f2,
            String address, String compEmail, String compWeb, int printMode, boolean printingPdf, boolean printingMobileFormattedEmail) {

        appendString(out, "<div class=\"headercname_logo\">");

        if (printMode == 1 && user.getPrintCompanyLogo() == 1) {
            appendString(out, "<div  class=\"printheaderlogo \" "
                    + "style=\"width:100%; text-align: center;\"" + ">    \t<img  src=\"" + (printingPdf || printingMobileFormattedEmail ? imageToDataUri(user.getLogoUrl()) : ("getClientRes?ch=1&ID=" + user.getLogoPath())) + "\"  class=\"comppic \" alt=\" \"  /> "
                    + "</div>");
        }

        // The h1 appears when PrintCompanyName is 1 or for a PDF. It shows compName instead of the
        // company name when isPrintLocationNameAsCompanyName() is true.
        appendString(out, "<div "
                + " class=\"printheadercname\" "
                + "style=\""
                + ((printMode == 0 && user.getPrintCompanyLogo() == 1) ? "width:89%;" : "width:100%;") + " "
                + (printingMobileFormattedEmail ? "text-align: center;float:left;" : "")
                + "\""
                + ">"
                + ((user.getPrintCompanyName() != 1 && !printingPdf) ? "" : ("<h1 class=\"boldheader coyname\" "
                + "style=\"" + (printingMobileFormattedEmail ? "margin:0px;" + "font-weight:bold;font-size:25px;" : "") + "\""
                + ">  " + (user.isPrintLocationNameAsCompanyName() ? compName : user.getCompanyName()) + "</h1>"))
        );

        // Location-specific printing shows the location h3 only when the h1 did not already show
        // compName, or for a PDF. It then writes the address, f2 on its own line if non-blank, and
        // compEmail and compWeb on a further line when either is non-blank. Otherwise the slogan
        // and writeCompanyAddress's account-level details are used.
        if (user.getPrintLocationSpecific() == 1) {
            appendString(out, ""
                    + ((user.getPrintCompanyName() == 1 && !user.isPrintLocationNameAsCompanyName()) || printingPdf
                            ? ("<h3 class=\"locationname\" " + "style=\"" + (printingMobileFormattedEmail ? "margin:0px;font-size:18px;" : "") + "\" " + ">" + compName + "</h3>")
                            : ""));
            appendString(out, "<div class='coyaddress'>" + address
                    + (isNotBlank(f2) ? ("<br/>" + f2) : "")
                    + ((!(isNotBlank(compEmail) || isNotBlank(compWeb))) ? "" : ("<br/>" + compEmail + "  " + compWeb))
                    + "</div>");
        } else {
            if (isNotBlank(user.getCompanySlogan())) {
                appendString(out, "<h3 class=\"coyslogan\" " + "style=\"" + (printingMobileFormattedEmail ? "margin:0px;font-size:18px;" : "") + "\"" + ">" + user.getCompanySlogan() + "</h3> ");
            }
            if (printMode == 0) {
                writeCompanyAddress(out, user);
            }
        }

        appendString(out, "</div>"); //printheadercname
        if (printMode == 0 && user.getPrintCompanyLogo() == 1) {
            appendString(out, "<div  class=\"printheaderlogo\""
                    + " style=\"width:10%; "
                    + (printingMobileFormattedEmail ? "text-align: center;float:left;" : "")
                    + "\">"
                    + "<img  src=\"" + (printingPdf || printingMobileFormattedEmail ? imageToDataUri(user.getLogoUrl()) : ("getClientRes?ch=1&ID=" + user.getLogoPath())) + "\"  class=\"comppic \" alt=\" \"  /> "
                    + "</div>");
        }
        appendString(out, "</div>"); //headercname_logo

        // Line-printer mode writes the account address after the logo block, so it spans the full
        // width.
        if (printMode == 1) {

            if (user.getPrintLocationSpecific() == 0) {
                writeCompanyAddress(out, user);
            }

        }

    }

    /**
     * Header style 1 keeps the content rules and per-mode address placement of
     * writeHeaderStandard. The difference is that the logo div is written before the name block in
     * both modes.
     */
    protected void writeHeaderCompact(StringBuilder out, UserContext user, String title, String compName, String f2,
            String address, String compEmail, String compWeb, int printMode, boolean printingPdf, boolean printingMobileFormattedEmail) {

        appendString(out, "<div class=\"headercname_logo\">");

        if (printMode == 1 && user.getPrintCompanyLogo() == 1) {
            appendString(out, "<div  class=\"printheaderlogo \" "
                    + "style=\"width:100%; text-align: center;\"" + ">    \t<img  src=\"" + (printingPdf || printingMobileFormattedEmail ? imageToDataUri(user.getLogoUrl()) : ("getClientRes?ch=1&ID=" + user.getLogoPath())) + "\"  class=\"comppic \" alt=\" \"  /> "
                    + "</div>");
        }
        if (printMode == 0 && user.getPrintCompanyLogo() == 1) {
            appendString(out, "<div  class=\"printheaderlogo\""
                    + " style=\"width:10%  "
                    + (printingMobileFormattedEmail ? "text-align: center;float:left;" : "")
                    + "\">"
                    + "<img  src=\"" + (printingPdf || printingMobileFormattedEmail ? imageToDataUri(user.getLogoUrl()) : ("getClientRes?ch=1&ID=" + user.getLogoPath())) + "\"  class=\"comppic \" alt=\" \"  /> "
                    + "</div>");
        }

        appendString(out, "<div "
                + " class=\"printheadercname\" "
                + "style=\""
                + ((printMode == 0 && user.getPrintCompanyLogo() == 1) ? "width:89%;" : "width:100%;") + " "
                + (printingMobileFormattedEmail ? "text-align: center;float:left;" : "")
                + "\""
                + ">"
                + ((user.getPrintCompanyName() != 1 && !printingPdf) ? "" : ("<h1 class=\"boldheader coyname\" "
                + "style=\"" + (printingMobileFormattedEmail ? "margin:0px;" + "font-weight:bold;font-size:25px;" : "") + "\""
                + ">  " + (user.isPrintLocationNameAsCompanyName() ? compName : user.getCompanyName()) + "</h1>"))
        );

        if (user.getPrintLocationSpecific() == 1) {
            appendString(out, ""
                    + ((user.getPrintCompanyName() == 1 && !user.isPrintLocationNameAsCompanyName()) || printingPdf
                            ? ("<h3 class=\"locationname\" " + "style=\"" + (printingMobileFormattedEmail ? "margin:0px;font-size:18px;" : "") + "\" " + ">" + compName + "</h3>")
                            : ""));
            appendString(out, "<div class='coyaddress'>" + address
                    + (isNotBlank(f2) ? ("<br/>" + f2) : "")
                    + ((!(isNotBlank(compEmail) || isNotBlank(compWeb))) ? "" : ("<br/>" + compEmail + "  " + compWeb))
                    + "</div>");
        } else {
            if (isNotBlank(user.getCompanySlogan())) {
                appendString(out, "<h3 class=\"coyslogan\" " + "style=\"" + (printingMobileFormattedEmail ? "margin:0px;font-size:18px;" : "") + "\"" + ">" + user.getCompanySlogan() + "</h3> ");
            }
            if (printMode == 0) {
                writeCompanyAddress(out, user);
            }
        }

        appendString(out, "</div>"); //printheadercname

        appendString(out, "</div>"); //headercname_logo

        if (printMode == 1) {

            if (user.getPrintLocationSpecific() == 0) {
                writeCompanyAddress(out, user);
            }
        }
    }

    /**
     * Header style 2 puts the logo at 40% floated left and the name block, up to 60%, floated
     * right. The title follows, centered, and its clear:both starts it below both floats. The
     * address is written regardless of printMode, and no e-mail inline styles are applied.
     */
    protected void writeHeaderTitleBelow(StringBuilder out, UserContext user, String title, String compName, String f2,
            String address, String compEmail, String compWeb, int printMode, boolean printingPdf, boolean printingMobileFormattedEmail
    ) {

        appendString(out, "<div class=\"headercname_logo\">");
        if (user.getPrintCompanyLogo() == 1) {
            appendString(out, "<div  class=\"printheaderlogo ph2\" "
                    + "style=\"width:40%; text-align: center; float:left; vertical-align: middle;padding-top: 10px;\"" + ">    \t<img  src=\"" + (printingPdf || printingMobileFormattedEmail ? imageToDataUri(user.getLogoUrl()) : ("getClientRes?ch=1&ID=" + user.getLogoPath())) + "\"  class=\"comppic2 \" alt=\" \"  /> "
                    + "</div>");
        }

        appendString(out, "<div "
                + " class=\"printheadercname ph2\" "
                + "style=\""
                + "max-width:60%;padding-top: 10px; text-align: left; float:right;\""
                + ">"
                + ((user.getPrintCompanyName() != 1 && !printingPdf) ? "" : ("<h1 class=\"boldheader coyname\" "
                + ">  " + (user.isPrintLocationNameAsCompanyName() ? compName : user.getCompanyName()) + "</h1>"))
        );

        if (user.getPrintLocationSpecific() == 1) {
            appendString(out, ""
                    + ((user.getPrintCompanyName() == 1 && !user.isPrintLocationNameAsCompanyName()) || printingPdf
                            ? ("<h3 class=\"locationname\"" + ">" + compName + "</h3>")
                            : ""));
            appendString(out, "<div class='coyaddress'>" + address
                    + (isNotBlank(f2) ? ("<br/>" + f2) : "")
                    + ((!(isNotBlank(compEmail) || isNotBlank(compWeb))) ? "" : ("<br/>" + compEmail + "  " + compWeb))
                    + "</div>");
        } else {
            if (isNotBlank(user.getCompanySlogan())) {
                appendString(out, "<h3 class=\"coyslogan\" " + ">" + user.getCompanySlogan() + "</h3> ");
            }
            writeCompanyAddress(out, user);
        }

        appendString(out, "</div>"); //printheadercname
        appendString(out, "</div>"); //headercname_logo
        appendString(out, "<div class=\"bold bold2 transactiontitle\" "
                + "style=\""
                + "width:100%;text-align: center;clear: both;\""
                + ">" + title + "</div>");
    }

    /**
     * Header style 3 mirrors style 2: the name block floats left and the logo, written after it,
     * floats right, with the centered title again below.
     */
    protected void writeHeaderLogoRight(StringBuilder out, UserContext user, String title, String compName, String f2,
            String address, String compEmail, String compWeb, int printMode, boolean printingPdf, boolean printingMobileFormattedEmail
    ) {

        appendString(out, "<div class=\"headercname_logo\">");

        appendString(out, "<div "
                + " class=\"printheadercname ph2\" "
                + "style=\""
                + "max-width:60%;padding-top: 10px; text-align: left; float:left;\""
                + ">"
                + ((user.getPrintCompanyName() != 1 && !printingPdf) ? "" : ("<h1 class=\"boldheader coyname\" "
                + ">  " + (user.isPrintLocationNameAsCompanyName() ? compName : user.getCompanyName()) + "</h1>"))
        );

        if (user.getPrintLocationSpecific() == 1) {
            appendString(out, ""
                    + ((user.getPrintCompanyName() == 1 && !user.isPrintLocationNameAsCompanyName()) || printingPdf
                            ? ("<h3 class=\"locationname\"" + ">" + compName + "</h3>")
                            : ""));
            appendString(out, "<div class='coyaddress'>" + address
                    + (isNotBlank(f2) ? ("<br/>" + f2) : "")
                    + ((!(isNotBlank(compEmail) || isNotBlank(compWeb))) ? "" : ("<br/>" + compEmail + "  " + compWeb))
                    + "</div>");
        } else {
            if (isNotBlank(user.getCompanySlogan())) {
                appendString(out, "<h3 class=\"coyslogan\" " + ">" + user.getCompanySlogan() + "</h3> ");
            }
            writeCompanyAddress(out, user);
        }

        appendString(out, "</div>"); //printheadercname
        if (user.getPrintCompanyLogo() == 1) {
            appendString(out, "<div  class=\"printheaderlogo ph2\" "
                    + "style=\"width:40%; text-align: center; float:right; vertical-align: middle;padding-top: 10px;\"" + ">    \t<img  src=\"" + (printingPdf || printingMobileFormattedEmail ? imageToDataUri(user.getLogoUrl()) : ("getClientRes?ch=1&ID=" + user.getLogoPath())) + "\"  class=\"comppic2 \" alt=\" \"  /> "
                    + "</div>");
        }

        appendString(out, "</div>"); //headercname_logo
        appendString(out, "<div class=\"bold bold2 transactiontitle\" "
                + "style=\""
                + "width:100%;text-align: center;clear: both;\""
                + ">" + title + "</div>");
    }

    /**
     * Header style 4 sets three floated columns side by side: logo 24% plus a 1% margin, name
     * block 45%, and title 30% with 40px top padding, adding up to 100%. Without a logo the
     * columns use 75%.
     */
    protected void writeHeaderTitleLeft(StringBuilder out, UserContext user, String title, String compName, String f2,
            String address, String compEmail, String compWeb, int printMode, boolean printingPdf, boolean printingMobileFormattedEmail
    ) {

        appendString(out, "<div class=\"headercname_logo\">");
        if (user.getPrintCompanyLogo() == 1) {
            appendString(out, "<div  class=\"printheaderlogo ph2\" "
                    + "style=\"width:24%; margin-right:1%;text-align: center; float:left; vertical-align: middle;overflow: hidden;\"" + ">    \t<img  src=\"" + (printingPdf || printingMobileFormattedEmail ? imageToDataUri(user.getLogoUrl()) : ("getClientRes?ch=1&ID=" + user.getLogoPath())) + "\"  class=\"comppic2 \" alt=\" \"  /> "
                    + "</div>");
        }

        appendString(out, "<div "
                + " class=\"printheadercname ph2\" "
                + "style=\""
                + "width:45%;text-align: left; float:left;\""
                + ">"
                + ((user.getPrintCompanyName() != 1 && !printingPdf) ? "" : ("<h1 class=\"boldheader coyname\" "
                + ">  " + (user.isPrintLocationNameAsCompanyName() ? compName : user.getCompanyName()) + "</h1>"))
        );

        if (user.getPrintLocationSpecific() == 1) {
            appendString(out, ""
                    + ((user.getPrintCompanyName() == 1 && !user.isPrintLocationNameAsCompanyName()) || printingPdf
                            ? ("<h3 class=\"locationname\"" + ">" + compName + "</h3>")
                            : ""));
            appendString(out, "<div class='coyaddress'>" + address
                    + (isNotBlank(f2) ? ("<br/>" + f2) : "")
                    + ((!(isNotBlank(compEmail) || isNotBlank(compWeb))) ? "" : ("<br/>" + compEmail + "  " + compWeb))
                    + "</div>");
        } else {
            if (isNotBlank(user.getCompanySlogan())) {
                appendString(out, "<h3 class=\"coyslogan\" " + ">" + user.getCompanySlogan() + "</h3> ");
            }
            writeCompanyAddress(out, user);
        }

        appendString(out, "</div>"); //printheadercname

        appendString(out, "<div class=\"bold bold2 transactiontitle \" "
                + "style=\""
                + "width:30%;text-align: center; float:left; padding-top: 40px;\""
                + ">" + title + "</div>");
        appendString(out, "</div>"); //headercname_logo
    }

    /**
     * Header style 5 floats the title left and both the name block and the logo right. With float
     * right, the first box written goes furthest right, so across the page the order is title,
     * logo, name block.
     */
    protected void writeHeaderTitleRight(StringBuilder out, UserContext user, String title, String compName, String f2,
            String address, String compEmail, String compWeb, int printMode, boolean printingPdf, boolean printingMobileFormattedEmail
    ) {

        appendString(out, "<div class=\"headercname_logo\">");

        appendString(out, "<div class=\"bold bold2 transactiontitle \" "
                + "style=\""
                + "width:30%;text-align: center; float:left; padding-top: 40px;\""
                + ">" + title + "</div>");

        appendString(out, "<div "
                + " class=\"printheadercname ph2\" "
                + "style=\""
                + "width:45%;text-align: left; float:right;\""
                + ">"
                + ((user.getPrintCompanyName() != 1 && !printingPdf) ? "" : ("<h1 class=\"boldheader coyname\" "
                + ">  " + (user.isPrintLocationNameAsCompanyName() ? compName : user.getCompanyName()) + "</h1>"))
        );

        if (user.getPrintLocationSpecific() == 1) {
            appendString(out, ""
                    + ((user.getPrintCompanyName() == 1 && !user.isPrintLocationNameAsCompanyName()) || printingPdf
                            ? ("<h3 class=\"locationname\"" + ">" + compName + "</h3>")
                            : ""));
            appendString(out, "<div class='coyaddress'>" + address
                    + (isNotBlank(f2) ? ("<br/>" + f2) : "")
                    + ((!(isNotBlank(compEmail) || isNotBlank(compWeb))) ? "" : ("<br/>" + compEmail + "  " + compWeb))
                    + "</div>");
        } else {
            if (isNotBlank(user.getCompanySlogan())) {
                appendString(out, "<h3 class=\"coyslogan\" " + ">" + user.getCompanySlogan() + "</h3> ");
            }
            writeCompanyAddress(out, user);
        }

        appendString(out, "</div>"); //printheadercname

        if (user.getPrintCompanyLogo() == 1) {
            appendString(out, "<div  class=\"printheaderlogo ph2\" "
                    + "style=\"width:24%; margin-right:1%;text-align: center; float:right; vertical-align: middle;overflow: hidden;\"" + ">    \t<img  src=\"" + (printingPdf || printingMobileFormattedEmail ? imageToDataUri(user.getLogoUrl()) : ("getClientRes?ch=1&ID=" + user.getLogoPath())) + "\"  class=\"comppic2 \" alt=\" \"  /> "
                    + "</div>");
        }

        appendString(out, "</div>"); //headercname_logo

    }

    /**
     * Has an empty body; calling it appends nothing to out.
     */
    protected void writeNothing(StringBuilder out, String f2, String compEmail) {
    }

    /**
     * Escapes the five HTML-special characters in a single pass, so entities it produces are never
     * escaped again. A null argument becomes the text null through String.valueOf. For example,
     * a&b"c becomes a&amp;b&quot;c. The 16 extra characters of capacity only reduce regrowth.
     */
    private static String encodeAttribute(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    /**
     * Calls buildAuthKey with an empty extra segment, so a type 1 key then ends in an underscore.
     */
    protected String buildAuthKeyWithExtra(int type, int stype, String f7, String f9, String f10, long tdate, double ptax, String recoveryPassword, UserContext user) {
        return buildAuthKey(type, stype, f7, f9, f10, tdate, ptax, recoveryPassword, "", user);
    }

    /**
     * Builds an underscore-separated key whose first segment is cut by substringRange from md5Hex
     * of getPrintAuthKey(user) joined with the other segments. Type 1 includes every argument plus
     * the current time. Any other type uses only stype, f7 and f10 and keeps just the digits of
     * the hash through digitsOnly. Segments are split only by underscores, so a value containing
     * one changes the segment count.
     */
    protected String buildAuthKey(int type, int stype, String f7, String f9, String f10, long tdate, double ptax, String recoveryPassword, String extra, UserContext user) {
        String resp = "";
        switch (type) {
            case 1:
                // recoveryPassword must be non-null for type 1. Encoded ampersands become spaces
                // and encoded quotes are removed. keepAlnumSpace and substringRange(…, 0, 10) then
                // reduce the rest before it enters both the hash and the key.
                recoveryPassword = substringRange(keepAlnumSpace(recoveryPassword.replace("&amp;", " ").replace("&#38;", " ").replace("&#34;", "")), 0, 10);
                // The current time in milliseconds makes two type 1 keys for the same data differ
                // when built at different moments. Numbers are joined with Java's string
                // conversion, so ptax 7.5 appears as 7.5 and 0 as 0.0.
                long currenttimemillis = nowMillis();
                String v2 = substringRange(md5Hex(getPrintAuthKey(user) + "_" + stype + "_" + f7 + "_" + f9 + "_" + f10 + "_" + tdate + "_" + ptax + "_" + currenttimemillis + "_" + recoveryPassword + "_" + extra), 0, 5);
                String v1 = v2 + "_" + stype + "_" + f7 + "_" + f9 + "_" + f10 + "_" + tdate + "_" + ptax + "_" + currenttimemillis + "_" + recoveryPassword + "_" + extra;
                resp = v1;
                break;

            default:
                // For the same secret, stype, f7 and f10, this branch always gives the same key.
                // writeFooter's offline generateQRBarcodeOffline builds the same shape in the
                // browser: MD5 of key_type_id_uid, filtered, cut to five characters and followed
                // by the other three values.
                v2 = substringRange(digitsOnly(md5Hex(getPrintAuthKey(user) + "_" + stype + "_" + f7 + "_" + f10)), 0, 5);
                v1 = v2 + "_" + stype + "_" + f7 + "_" + f10;
                resp = v1;
                break;
        }

        return resp;
    }

   
    /**
     * Draws the key as a QR code in a square PrintAuth div sized by
     * getThumbnailSize(key.length()). If getThumbnailSize returns 120, the div and the code are
     * both 120 px. The key is embedded in a single-quoted script string. remakeQRBarcode is also
     * defined by writeBarcodeAuthCode and called by the offline generator, and writeSignature
     * writes only one of the two per page.
     */
    protected void writeQrAuthCode(StringBuilder out, UserContext user, String key) {
        // size enlargement percentages, both fixed at zero
        float perc = 0f;
        float perc2 = 0f;

        int basesize = getThumbnailSize(key.length());
        // Truncating 0 times basesize to int gives 0, so each size equals basesize.
        int percVal = (int) (perc / 100f * basesize);
        int percVal2 = (int) (perc2 / 100f * basesize);

        appendString(out, ""
                + "<div id=\"PrintAuth\" class=\"PrintAuthQR\" style=\"background-color:#fff;width:"+(basesize+percVal)+"px;height:"+(basesize+percVal)+"px; overflow:hidden;"+"\""+">"
                + "</div>"
                + "<script src='res/js/qrcode.min.js'></script>"
                + "<script type=\"text/javascript\">\n"
                + "function remakeQRBarcode(codedata){"
                + "var qrcoder = new QRCode(document.getElementById(\"PrintAuth\"), {\n"
                + "width: "+(basesize+percVal2)+",\n"
                + "height: "+(basesize+percVal2)+"\n"
                + "});\n"
                + "\tqrcoder.makeCode(codedata);\n"
                + "} "
                + "remakeQRBarcode('" + key + "');"
                + "</script>");
    }

    /**
     * Draws the key as a one-dimensional barcode with JsBarcode, under a Time Printed stamp in the
     * user's time zone. The setting is lowercased and the value qr is cleared, so no format option
     * is passed and JsBarcode's default applies. Any other non-empty value is passed as the format
     * name.
     */
    protected void writeBarcodeAuthCode(StringBuilder out, UserContext user, String key) {
        String format = user.getSettingText("PrintedTransactionAuthenticityBCode").toLowerCase();
        if (format.equalsIgnoreCase("qr")) {
            format = "";
        }

        appendString(out, "<div id=\"PrintAuth\" class=\"PrintAuth\" style=\"background-color:#fff;width:100%;clear:both;height:70px;padding: 5px; "
                + "\"><span style=\"clear:both;\" class='timeprinted'>Time Printed: " + formatDateTimeAmPm(user.timeZoneOffset) + "</span>"
                + "<img style=\"clear:both;\" id=\"barcode\"/>" + "</div>"
                + "<script src='res/js/JsBarcode.code128.min.js'></script>"
                + "<script type=\"text/javascript\">\n"
                + "function remakeQRBarcode(codedata){"
                + "JsBarcode(\"#barcode\", codedata, {\n"
                + ((!(format.isEmpty())) ? (" format: \"" + format + "\",\n") : "")
                + "  width:1,\n"
                + "  height:40,\n"
                + "  displayValue: false\n"
                + "});"
                + "} "
                + "remakeQRBarcode('" + key + "');"
                + "</script>");
    }

    /**
     * Closes what writeDocument opened: the first tag ends maincontentdiv, and the later pair ends
     * Wrapper and Container. In between come the signatures, or a single Prepared by line in
     * e-mail, then the footer text, the anti-copy markup and, outside e-mail, a script that runs
     * the PrintJS setting on document ready. E-mail output gets PrintCSS at the end and no closing
     * body or html tags, matching its missing head.
     */
    protected void writeFooter(StringBuilder out, UserContext user, String preparedForName, String sign_png_data, int printMode, String f1,
            String f3, String key, String plural, int showsign, boolean printingMobileFormattedEmail) {

        appendString(out, "</div>");

        if (printingMobileFormattedEmail) {
            appendString(out, "<div class='printfootersign' style=\"text-align:center; width:100%;float: left;\">" + translateLabel(user, "Prepared by") + ": <span>" + preparedForName + "</span></div>");
        } else {
            writeSignature(out, user, preparedForName, sign_png_data, printMode, f1, f3, key, showsign);
        }

        if (printingMobileFormattedEmail) {
            // In e-mail, a divider and footer are added when isLoaded() is true, which gives the
            // powered-by text, or when the mail provider is 5, which gives the e-mail footer.
            // Outside e-mail, only the isLoaded() case adds the powered-by text.
            if (user.isLoaded() || user.getMailProvider() == 5) {
                appendString(out, "<div style=\"margin: 5px 0 20px;padding: 0 0 20px;border-bottom: 2px solid #BECBCF;clear: both;text-align: center;width:100%;\"></div>");
                appendString(out, "<div style=\"padding-left: 5%;width:95%;clear: both;\">");
                if (user.isLoaded()) {
                    appendString(out, getPoweredByFooter());
                } else {
                    appendString(out, getEmailFooter());
                }
                appendString(out, "</div>");
            }
        } else {
            if (user.isLoaded()) {
                appendString(out, getPoweredByFooter());
            }
        }

        if (!printingMobileFormattedEmail) {
            // When isPrintRestricted() returns false, a print-only rule hides #Container.
            // buildAntiCopyMarkup(false) is appended in every non-e-mail case.
            if (!user.isPrintRestricted()) {
                appendString(out, ""
                        + "<style media=\"print\" type=\"text/css\">    "
                        + " #Container { display: none !important; visibility:hidden !important; }</style>");
            }
            appendString(out, user.buildAntiCopyMarkup(false));

        }

        appendString(out, "</div></div>"); //Wrapper Container

        if (!printingMobileFormattedEmail) {
        // PrintJS is placed inside customcodeonready's ready handler. Online, that function is
        // called at once; offline, it is only defined, and generateQRBarcodeOffline is added.
        // generateQRBarcodeOffline turns the first underscore of id into a slash and hashes the
        // print auth key with type, id and uid using CryptoJS. It then passes the hash through
        // filter, keeps five characters and redraws the code through remakeQRBarcode.
        appendString(out, "<script> "
                + "function customcodeonready(){$(document).ready(function(){\n"
                + user.getSettingText("PrintJS")
                + "\n });"
                + "}"
                + (!(this.offlineMode) ? " customcodeonready();\n" : "")
                + (!(this.offlineMode) ? ""
                        : ""
                        + " function generateQRBarcodeOffline(id,type,uid){id=id.replace('_','/');var key_=''+CryptoJS.MD5('" + getPrintAuthKey(user) + "'+'_'+type+'_'+id+'_'+uid); "
                        + "key_=filter(key_).substr(0,5);"
                        + "key= key_+'_'+type+'_'+id+'_'+uid; "
                        + "remakeQRBarcode(key);"
                        + "} ")
                + "</script>");
        }

        if (printingMobileFormattedEmail) {
            appendString(out, "<style type=\"text/css\" > " + user.getSettingText("PrintCSS") + "</style>");
        }

        if (!printingMobileFormattedEmail) {
            appendString(out, "</body></html> \n");
        }

    }

    /**
     * With showsign other than 1, writes a left Prepared By column, an optional authenticity code
     * and a right Prepared For column; with showsign 1, only the code. Each column is 49% wide, or
     * 33% when an authenticity code will be written between them. In line-printer mode, a
     * non-empty sign_png_data is used as SVG path data for the drawn signature, and both sign
     * boxes get a height of 55px.
     */
    protected void writeSignature(StringBuilder out, UserContext user, String preparedForName, String sign_png_data, int printMode, String f1, String f3, String key, int showsign) {

        if (showsign != 1) {

            String signwidth = "49";
            if (user.isPrintedTransactionAuthenticity() && key != null && !(key.isEmpty())) {
                signwidth = "33";
            }

            String sstyle = "";

            if (printMode == 1 && sign_png_data != null && !(sign_png_data.isEmpty())) {
                sstyle = "height:55px;";

            }

            appendString(out, "<div  class=\"printfootersign\" >" + "<div id=\"PrintSignLeft\" "
                    + "style=\"width:" + signwidth + "%; \">"
                    + "<div  class=\"footerpreparedsign\" style=\"" + sstyle + "\" >"
                    + ((printMode == 1 && sign_png_data != null && !(sign_png_data.isEmpty())) ? ("<svg class=\"svgsign\">" + "<g transform1=\"translate(50.5 47.5)\">"
                            + "<path d=\"" + sign_png_data + "\" "
                            + "style=\"stroke: #000; stroke-width: 1; stroke-dasharray: ; stroke-linecap: round; stroke-linejoin: round; stroke-miterlimit: 10; fill: none; opacity: 1;\" \n"
                            + "stroke-linecap=\"round\" />"
                            + "</g>"
                            + "</svg>") : "") + "</div>"
                    + "<div class=\"footerpreparedby\" >"
                    + "\t \t<p class=\"center\" ><span style=\"text-decoration:overline\">" + translateLabel(user, "Prepared By") + ": </span><br/>(  " + preparedForName + ") </p>"
                    + "</div>"
                    + "</div>");

            if (user.isPrintedTransactionAuthenticity() && key != null && !(key.isEmpty())) {
                appendString(out, ""
                        + "<div id=\"PrintAuthDiv\" >");

                // Only the exact setting QR selects the QR writer. Any other value, including
                // lowercase qr, goes to writeBarcodeAuthCode, which then drops qr as a format
                // name.
                if (user.getSettingText("PrintedTransactionAuthenticityBCode").equals("QR")) {
                    writeQrAuthCode(out, user, key);
                } else {
                    writeBarcodeAuthCode(out, user, key);
                }
                appendString(out, ""
                        + "</div>");
            }

            // The right column prints f3, a space and f1 inside print_customernamesign.
            appendString(out, "<div id=\"PrintSignRight\" "
                    + "style=\"width:" + signwidth + "%;\""
                    + ">"
                    + "<div  class=\"footerpreparedsign\""
                    + "  style=\"" + sstyle + "\" >           \n"
                    + "</div>"
                    + "<div  class=\"footerpreparedfor\" >           \n"
                    + "<p class=\"center\" ><span style=\"text-decoration:overline\">" + translateLabel(user, "Prepared For") + ": </span><br/>(  <span id=\"print_customernamesign\">" + f3 + " " + f1 + "</span> ) </p>"
                    + "</div>"
                    + "</div>"
                    + "</div>");
        } else {
            if (user.isPrintedTransactionAuthenticity() && key != null && !(key.isEmpty())) {
                if (user.getSettingText("PrintedTransactionAuthenticityBCode").equals("QR")) {
                    writeQrAuthCode(out, user, key);
                } else {
                    writeBarcodeAuthCode(out, user, key);
                }
            }
        }

    }

    /**
     * Writes each ColumnDef whose section equals the section argument. Those entries need non-null
     * section, type, value, editable and printable, since equals is called on them. Each field
     * gets display text and, when the editable argument is true and the column's editable flag is
     * 1, an input that saves changes through saveinvoiceadddfeild. Section 1 writes table rows and
     * section 0 writes paragraphs; any other section value emits nothing for the field.
     */
    public void writeCustomFields(UserContext user, StringBuilder out, List<ColumnDef> fields, final String tableName, final String id, final String section, boolean editable, boolean printingMobileFormattedEmail
    ) {
        if (fields != null) {
            int ti=0;
            ListIterator<ColumnDef> iterColumnDef = fields.listIterator();
            while (iterColumnDef.hasNext()) {
                ColumnDef curColumnDef = iterColumnDef.next();
                if (curColumnDef.section.equals(section)) {
                    String cftype = curColumnDef.type;
                    String cfvalue = curColumnDef.value;
                    String input = "";

                    if (editable && curColumnDef.editable.equals("1")) {

                        // DATE inputs accept four digits, a dash, one or two digits, a dash and
                        // one or two digits. DATETIME adds a T or a space, hours and minutes, then
                        // Z or seconds.
                        if (cftype.equalsIgnoreCase("DATE")) {
                            input = "<input onchange=\"saveinvoiceadddfeild(this,'" + cftype + "')\" class=\"i-form-control\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\"  name=\"" + curColumnDef.name + "\" type=\"date\" value=\""
                                    + cfvalue
                                    + "\"  oldvalue=\"" + cfvalue + "\"" + "/>";
                        } else if (cftype.equalsIgnoreCase("DATETIME")) {
                            input = "<input onchange=\"saveinvoiceadddfeild(this,'" + cftype + "')\" class=\"i-form-control\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}(T| )[0-9]{2}:[0-9]{2}(Z|:[0-9]{2})\" name=\"" + curColumnDef.name + "\" type=\"datetime-local\" value=\""
                                    + cfvalue
                                    + "\"  oldvalue=\"" + cfvalue + "\"" + "/>";
                        } else if (cftype.equalsIgnoreCase("BOOL")) {
                            // BOOL and THREESTATES selects mark the option equal to the stored
                            // value. An unmatched value leaves none selected, so the browser shows
                            // the first option.
                            input = "<select class=\"i-form-control\" onchange=\"saveinvoiceadddfeild(this,'" + cftype + "')\"  name=\"" + curColumnDef.name + "\"  oldvalue=\"" + cfvalue + "\">"
                                    + "<option value='0' " + (cfvalue.equals("0") ? "selected" : "") + ">" + translateLabel(user, "No") + "</option>"
                                    + "<option value='1' " + (cfvalue.equals("1") ? "selected" : "") + ">" + translateLabel(user, "Yes") + "</option>"
                                    + "</select>";
                        } else if (cftype.equalsIgnoreCase("THREESTATES")) {
                            input = "<select class=\"i-form-control\" onchange=\"saveinvoiceadddfeild(this,'" + cftype + "')\"  "
                                    + " name=\"" + curColumnDef.name + "\" style=\"max-width:100px;\"  oldvalue=\"" + cfvalue + "\">"
                                    + "<option value='-1' " + (cfvalue.equals("-1") ? "selected" : "") + ">" + translateLabel(user, "NOT-YET") + "</option>"
                                    + "<option value='0' " + (cfvalue.equals("0") ? "selected" : "") + ">" + translateLabel(user, "IN-PROGRESS") + "</option>"
                                    + "<option value='1' " + (cfvalue.equals("1") ? "selected" : "") + ">" + translateLabel(user, "COMPLETED") + "</option>"
                                    + "</select>";
                        } else if (cftype.equalsIgnoreCase("LIST")) {
                            // LIST options come from the comma-separated options text, trimmed,
                            // and are matched against the value ignoring case: options Red, Green
                            // ,Blue with value green select Green.
                            String[] temparray = curColumnDef.options.split(",");
                            input = "<select class=\"i-form-control\" onchange=\"saveinvoiceadddfeild(this,'" + cftype + "')\"  name=\"" + curColumnDef.name + "\"  oldvalue=\"" + cfvalue + "\">";
                            for (String mystring : temparray) {
                                String temp = mystring.trim();
                                input += "<option value='" + (temp) + "' " + (cfvalue.equalsIgnoreCase(temp) ? "selected" : "") + ">" + temp + "</option>";
                            }
                            input += ("</select>");
                        } else if (cftype.equalsIgnoreCase("TEXT")) {
                            input = "<textarea class=\"i-form-control\" onchange=\"saveinvoiceadddfeild(this,'" + cftype + "')\"  " + " name=\"" + curColumnDef.name + "\" " + " oldvalue=\"" + cfvalue + "\" >"
                                    + cfvalue
                                    + "</textarea>";
                        } else if (cftype.equalsIgnoreCase("INT") || cftype.equalsIgnoreCase("REAL") || cftype.equalsIgnoreCase("DECIMAL")) {
                            // Numeric types accept digits with an optional decimal part after a
                            // dot or a comma, so 12,5 passes and -3 does not.
                            input = "<input pattern=\"[0-9]+([\\.,][0-9]+)?\" onchange=\"saveinvoiceadddfeild(this,'" + cftype + "')\" class=\"numeric2 i-form-control\" "
                                    + " name=\"" + curColumnDef.name + "\" type=\"text\" value=\"" + cfvalue + "\"  oldvalue=\"" + cfvalue + "\"/>";
                        } else {
                            input = "<input class=\"i-form-control\" onchange=\"saveinvoiceadddfeild(this,'" + cftype + "')\"  "
                                    + " name=\"" + curColumnDef.name + "\" type=\"text\" value=\"" + cfvalue + "\" oldvalue=\"" + cfvalue + "\"/>";
                        }
                    }

                    // Display text for BOOL and THREESTATES is fixed English. BOOL shows Yes only
                    // for 1. THREESTATES shows Completed for 1, Not Yet for -1 and In Progress for
                    // anything else, including an empty value.
                    if (cftype.equalsIgnoreCase("BOOL")) {
                        if (cfvalue.equals("1")) {
                            cfvalue = "Yes";
                        } else {
                            cfvalue = "No";
                        }
                    } else if (cftype.equalsIgnoreCase("THREESTATES")) {
                        if (cfvalue.equals("1")) {
                            cfvalue = "Completed";
                        } else if (cfvalue.equals("-1")) {
                            cfvalue = "Not Yet";
                        } else  {
                            cfvalue = "In Progress";
                        }
                    }

                    // Without an editable input, the on-screen cell repeats the display text.
                    if (input.isEmpty()) {
                        input = cfvalue;
                    }

                    switch (section) {
                        case "1":
                            if (!printingMobileFormattedEmail) {
                                // On screen both spans are written: the showonprint2 span holds
                                // the display text and the hideonprint span holds the input.
                                // printable 0 hides the whole row on print. E-mail writes only
                                // printable 1 rows and no input.
                                appendString(out, "          <tr class=\"" + ((curColumnDef.printable.equals("0")) ? "hideonprint" : "") + "\">"
                                        + "<td>" + curColumnDef.label + ": </td>"
                                        + "<td class=\"left3 b\" >"
                                        + "<span class='showonprint2'>" + cfvalue + "</span>"
                                        + "<span class='hideonprint'>" + input + "</span>"
                                        + "</td>"
                                        + "</tr>"
                                );

                            } else {
                                if (curColumnDef.printable.equals("1")) {
                                    appendString(out, " <tr><td>" + curColumnDef.label + ": </td>"
                                            + "<td class=\"left3 b\" >" + cfvalue + " </td>"
                                            + "</tr>");
                                }
                            }
                            break;
                        case "0":
                            if (!printingMobileFormattedEmail) {
                                // Section 0 takes its alternation from ti: reven and rodd classes
                                // on screen, left and right floats in e-mail.
                                appendString(out, "          <p  class=\" " + ((ti != 0) ? "rodd" : "reven") + " " + ((curColumnDef.printable.equals("0")) ? "hideonprint" : "") + "\">" + curColumnDef.label + ":"
                                        + "<span class='showonprint2 " + cftype + "'>" + cfvalue + "</span>"
                                        + "<span class='hideonprint'>" + input + "</span>"
                                        + "</p>");
                            } else {
                                if (curColumnDef.printable.equals("1")) {
                                    appendString(out, " <p   style=\"display:inline; text-align: left;clear:none;     margin-right:10px;    margin-bottom:0px;  border: 1px dotted #ccc;padding: 5px;width:45%; " + ((ti != 0) ? "float:right;" : "float:left;clear:both;") + "\">" + curColumnDef.label + ":" + cfvalue + "</p>");
                                }
                            }
                            break;
                    }
                    // ti flips after every field of the section, including fields that e-mail
                    // skips as not printable, so the alternation follows list position rather than
                    // the visible count.
                    ti=ti==0?1:0;
                }
            }

            if (!printingMobileFormattedEmail && editable) {
                // The save script is emitted once per call, after the loop, whenever editing is
                // allowed and the output is not e-mail, even if no field produced an input. On
                // change it stores the new value as oldvalue and writes the value, or a select's
                // option text, into the showonprint2 span just before the input's wrapper. It then
                // sends a GET to Sales_InvoiceAddFieldUpdate.jsp with the table name, id, raw
                // value, field name, shown text and data type.
                appendString(out, "<script type=\"text/javascript\">" + "function saveinvoiceadddfeild(obj1,DataType){ var obj=$(obj1);var oldvalue=obj.attr('oldvalue');var value=obj1.value;if(value!=oldvalue){obj.attr('oldvalue',value);var valued=obj1.value;if(obj1.tagName.toLowerCase()=='select') valued=obj1.options[obj1.selectedIndex].text;obj.parent().prev().text(valued);$.ajax({"
                        + "    type: 'GET',"
                        + "    cache:false,"
                        + "   dataType :'html', "
                        + "    url: 'Sales_InvoiceAddFieldUpdate.jsp?tname=" + tableName + "&ID=" + id + "&val='+value+'&Fname='+obj1.name+'&valued='+valued+'&dt='+DataType,"
                        + "     success: function(data, textStatus){"
                        + "     },"
                        + "     error: function (XMLHttpreq, textStatus) {"
                        + ""
                        + "  }"
                        + "   });"
                        + "}"
                        + "}"
                        + "</script>");

            }

        }
    }

    /**
     * Writes the account address, then a line break only if a mobile number, office phone or
     * e-mail follows. A comma follows the mobile number only when an office phone or e-mail comes
     * after it. The website is appended after a space even when nothing else is. A mobile number
     * and an e-mail alone give the address, a break, the mobile number, a comma, a space and the
     * e-mail. Each getter must return non-null, since isEmpty is called on it.
     */
    public void writeCompanyAddress(StringBuilder out, UserContext user) {
        appendString(out, "     \t <div class=\"coyaddress\" >  " + user.getAddress());
        if (!user.getMobilePhone().isEmpty() || !user.getOfficePhone().isEmpty() || !user.getEmail().isEmpty()) {
            appendString(out, "<br/>");
        }
        if (!user.getMobilePhone().isEmpty()) {
            appendString(out, user.getMobilePhone());
            if (!user.getOfficePhone().isEmpty() || !user.getEmail().isEmpty()) {
                appendString(out, ",");
            }
        }
        if (!user.getOfficePhone().isEmpty()) {
            appendString(out, user.getOfficePhone());
        }
        if (!user.getEmail().isEmpty()) {
            appendString(out, " " + user.getEmail());
        }
        if (!user.getWebsite().isEmpty()) {
            appendString(out, " " + user.getWebsite());
        }
        appendString(out, "</div>");
    }

    /**
     * Chooses the output from request parameters. getxmldata=1 returns the XmlDocument as XML, and
     * getjsondata=1 returns it converted to JSON. Otherwise the document is transformed with the
     * named template under ClientResPath/ClientRes/PrintTemplates and passed to writeResponse for
     * HTML or PDF output. Headers are set before the writer is taken. Any exception is printed to
     * standard output, and the response stays as far as it got.
     */
    public void handlePrintRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user,
            String title, String templateXsl, XmlDocument doc) {
        try {
            if (getIntParam(request, "getxmldata") == 1) {

                setXmlHeaders(response);

                printString(response.getWriter(), doc.toXmlString());

            } else if (getIntParam(request, "getjsondata") == 1) {

                setJsonHeaders(response);

                // The JSON is unwrapped from a top-level data key when present, and items.Item is
                // lifted so that items becomes the array itself. getJSONArray requires Item to be
                // an array; otherwise its exception ends the response. status is added as the
                // string 1.
                JSONObject respjson = xmlToJson(doc.toXmlString());
                if ((respjson.has("data"))) {
                    respjson = respjson.getJSONObject("data");
                }
                if (respjson.has("items")) {
                    JSONObject itemsj = respjson.getJSONObject("items");
                    if (itemsj.has("Item")) {
                        JSONArray itemsjarr = itemsj.getJSONArray("Item");
                        respjson.remove("items");
                        respjson.put("items", itemsjarr);
                    }
                }

                respjson.put("status", "1");

                printObject(response.getWriter(), respjson);

            } else {

                writeResponse(request, response, db, user, title, new StringBuilder(
                        doc.transformWithStylesheet(user.serverConfig.getProperty("ClientResPath") + "/ClientRes/PrintTemplates/" + templateXsl)));

            }

        } catch (Exception ee) {
            ee.printStackTrace(System.out);
        }
    }

    /**
     * Sends the finished HTML or, when the ppdf parameter is present, converts it to a PDF file
     * and streams that file as a download. Exceptions are caught and dropped without logging, so a
     * failure leaves whatever was already written.
     */
    public void writeResponse(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user,
            String title, StringBuilder out) {
        try {
            {
                boolean printingPdf = (getParam(request, "ppdf") != null);
                if (printingPdf) {

                    // The character reference &#x20A6; is replaced with the letter N before
                    // conversion. The title characters listed are then passed to replaceEach with
                    // an underscore to form the file name.
                    replaceAllInBuilder(out, "&#x20A6;", "N");
                    title = replaceEach(new String[]{":", "-", "=", "&", "+", " ", ",", "(", ")", "\r", "\n", "\r\n"}, "_", title);
                    // The file name joins the title, the user ID and a random number from 0 to
                    // 1000000, such as Invoice_12_48213.pdf, inside the folder getRealPathOrSlash
                    // returns for tmp/.
                    String fileName = title + "_" + user.getUserId() + "_" + Math.round(Math.random() * 1000000) + ".pdf";
                    String fullfileName = getRealPathOrSlash(getContext(), "tmp/") + "/" + fileName;
                    cleanHtmlToFile(out, fullfileName);

                    File file = new File(fullfileName);
                    // Nothing is sent when the converter did not create the file. Headers are set
                    // from header lines before the body; they name the file for download and give
                    // its byte length.
                    if (file.isFile()) {
                        setHeaderFromLine(response, "Pragma: public");
                        setHeaderFromLine(response, "Expires: 0");
                        setHeaderFromLine(response, "Cache-Control: must-revalidate, post-check=0, pre-check=0");
                        setHeaderFromLine(response, "Content-Length: " + file.length());
                        setHeaderFromLine(response, "Content-Type: application/force-download");
                        setHeaderFromLine(response, "Content-Disposition: attachment; filename=" + fileName + "");
                        setHeaderFromLine(response, "Filename: " + fileName);
                        setHeaderFromLine(response, "Content-Description: File Transfer");
                        FileInputStream input = null;
                        PrintWriter writer = response.getWriter();
                        try {
                            input = new FileInputStream(file);
                            // The file is copied one byte at a time to the response's character
                            // writer, each byte value written as one character.
                            for (int b = input.read(); b != -1; b = input.read()) {
                                writer.write(b);
                            }
                        } finally {
                            // The stream is closed in finally and a failure to close is ignored;
                            // the temporary file is deleted once the copy finishes.
                            if (input != null) {
                                try {
                                    input.close();
                                } catch (IOException ignore) {
                                }
                            }
                        }
                        file.delete();
                    }
                } else {

                    // The __mailattacher parameter leaves out whatever appendMessages adds, so
                    // HTML fetched as a mail attachment holds only the printout.
                    boolean fromemailAttachment = (getParam(request, "__mailattacher") != null);
                    setHtmlHeaders(response);
                    setNoCacheHeaders(response);
                    if (!fromemailAttachment) {
                        appendMessages(out, user);
                    }

                    printObject(response.getWriter(), out);

                }
            }
        } catch (Exception ee) {
        }

    }
}
