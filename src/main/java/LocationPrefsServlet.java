/*
 * Serves the admin page that shows and saves one location's row of the `companypref` table, keyed
 * by `ConfigID`. In the default mode, processRequest loads the requested location's row and writes
 * a tabbed HTML form into a page buffer. If the location has no row yet, it first copies the
 * `ConfigID`=1 row. The form posts back with rpMode 5. Modes 4 and 5 read the posted fields, build
 * one UPDATE, flag the location's sessions, reload the signed-in user's settings and set a notice
 * or error. Modes 1 to 3 change nothing, and every mode ends by passing the buffer to
 * renderResponse.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The second pattern, with the .jsp suffix, is needed because the location selector on the form
 * reloads the page through 'Admin_Sett_Pref_Loc.jsp?LocationID=...', so both spellings must reach
 * this servlet.
 */
@WebServlet(name = "Admin_Sett_Pref_Loc", urlPatterns = {"/Admin_Sett_Pref_Loc", "/Admin_Sett_Pref_Loc.jsp"})
public class LocationPrefsServlet extends BankedCashServlet {

    // Runs one request in a fixed order: page setup, access check, reading the mode and location,
    // then the mode switch. The switch fills pageStr, and renderResponse is called at the end
    // whichever branch ran. The save branch and the form branch share only LocationID, idPrefix
    // and pageStr; each branch opens and closes its own query result.
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response,
                                  MySqlDatabase db, UserContext user) {

        // Called before the access check and before any request parameter is read, so page setup
        // happens even for a request that then fails the module check.
        renderPage(request, response, user, db);
        // Module access check with module id "179" and a true flag; it runs before the mode
        // switch, so it covers viewing the form and saving it alike.
        hasModuleAccess(request, user, db, "179", true);
        // Every element id written below starts with this prefix: tab panes, toggled divs and the
        // split rate inputs. The tab links and toggleDiv calls use the same prefix, so ids and
        // their targets stay matched.
        final String idPrefix = getScriptName(request);

        // Buffer for the page body; the form branch writes the whole form into it, the save branch
        // writes only the reply, and in modes 1 to 3 it stays empty when passed to renderResponse.
        StringBuilder pageStr = new StringBuilder();
        // Selects the branch of the switch below; any value other than 1 to 5 takes the default
        // branch, which renders the edit form.
        int mode = getIntParam(request, "rpMode");
        // Names the location whose preference row is read or written; it is kept as a string and
        // parsed to an int only where SQL is built.
        String LocationID = getSanitizedParam(request, "LocationID");
        // A missing, empty or whitespace-only LocationID falls back to the signed-in user's own
        // location, so opening the page with no query string edits the user's current location.
        if (isBlank(LocationID)) {
            // Concatenating with "" turns the numeric location id into the string form that
            // LocationID holds; for example a location id of 7 gives "7".
            LocationID = user.getLocationId() + "";
        }
        switch (mode) {
            // Modes 1, 2 and 3 do no work here, so the page is rendered with an empty body.
            case 1:
            case 2:
            case 3:
                break;
            // Modes 4 and 5 share the save path; the generated form always posts rpMode 5.
            case 4:
            case 5:
                // The resubmission check runs before any field is read or any SQL is built, and
                // logSubmission is called only after the update succeeds. Anything thrown inside
                // this try is turned into a logged SQL error or a user error below, instead of
                // escaping the method.
                try {checkResubmission(request, db, user);
                    String RenderServices = getHtmlEscapedParam(request, "RenderServices");
                    String UseRawMaterials = getHtmlEscapedParam(request, "UseRawMaterials");
                    String BuySellProducts = getHtmlEscapedParam(request, "BuySellProducts");
                    String ProduceProducts = getHtmlEscapedParam(request, "ProduceProducts");
                    // Rebuilds the stored time-zone string from the three selects on the form:
                    // sign, hour and minute, joined with a colon before the minute. For example
                    // "-", "05" and "30" give "-05:30". The form branch reads it back with
                    // substring(1,3) for the hour and substring(4) for the minute.
                    String TZone = getHtmlEscapedParam(request, "TZone1") + getHtmlEscapedParam(request, "TZone2") + ":" + getHtmlEscapedParam(request, "TZone3");
                    // Checkbox and select flags are read as integers; the form posts "1" for
                    // checked and "0" as the unchecked value of each checkbox.
                    int PrintCompanyLogo = getAbsIntValue(request, "PrintCompanyLogo");
                    int PrintCompanyName = getAbsIntValue(request, "PrintCompanyName");
                    int PrintLocationNameAsCompanyName = getAbsIntValue(request, "PrintLocationNameAsCompanyName");
                    int PrintLocationSpecific = getAbsIntValue(request, "PrintLocationSpecific");
                    int BarcodeScanner = getAbsIntValue(request, "BarcodeScanner");
                    int PrintWaterMark = getAbsIntValue(request, "PrintWaterMark");
                    int LogShowReopenedPrintouts = getAbsIntValue(request, "LogShowReopenedPrintouts");
                    int RegCustomerPaysComplete = getAbsIntValue(request, "RegCustomerPaysComplete");
                    int CustomersMakePaymentsDuringInvoicing = getAbsIntValue(request, "CustomersMakePaymentsDuringInvoicing");
                    int DefaultPaymentMethod = getAbsIntValue(request, "DefaultPaymentMethod");
                    int CustomersCanGetDiscountDuringInvoicing = getAbsIntValue(request, "CustomersCanGetDiscountDuringInvoicing");
                    int AllowItemDiscountsOnWrite = getAbsIntValue(request, "AllowItemDiscountsOnWrite");
                    int ShowItemDiscountsOnPrintout = getAbsIntValue(request, "ShowItemDiscountsOnPrintout");
                    int DirectDiscountEntryAllowed = getAbsIntValue(request, "DirectDiscountEntryAllowed");
                    int SpecialDiscountAllowed = getAbsIntValue(request, "SpecialDiscountAllowed");
                    int CustomersCanProdSpecDiscRate = getAbsIntValue(request, "CustomersCanProdSpecDiscRate");
                    int InvoicePrintWareHouse = getAbsIntValue(request, "InvoicePrintWareHouse");
                    int EvetBroadCastAllowed = getAbsIntValue(request, "EvetBroadCastAllowed");
                    int SMSNotiBroadCastAllowed = getAbsIntValue(request, "SMSNotiBroadCastAllowed");
                    int EMailNotiBroadCastAllowed = getAbsIntValue(request, "EMailNotiBroadCastAllowed");
                    int ExpenseAutoApproved = getAbsIntValue(request, "ExpenseAutoApproved");
                    int PVoucherAutoApproved = getAbsIntValue(request, "PVoucherAutoApproved");
                    int BankLodgementAutoApproved = getAbsIntValue(request, "BankLodgementAutoApproved");
                    // Read as a string even though the form renders it as a 1/0 checkbox; it is
                    // stored quoted like the numeric flags.
                    String PrintedTransactionAuthenticity = getHtmlEscapedParam(request, "PrintedTransactionAuthenticity");
                    int UseDefaultRegisteredCustomer = getAbsIntValue(request, "UseDefaultRegisteredCustomer");
                    int UseWalkinCustomer = getAbsIntValue(request, "UseWalkinCustomer");
                    int CustomerMobileNumberCompulsory = getAbsIntValue(request, "CustomerMobileNumberCompulsory");
                    int UniqueMobileNumbers = getAbsIntValue(request, "UniqueMobileNumbers");
                    // Fixed mobile-number length, where 0 means no length rule, as the form's
                    // label says; it is written on every save.
                    int MobileNumberLength = getAbsIntValue(request, "MobileNumberLength");
                    int UniqueCustomerEmails = getAbsIntValue(request, "UniqueCustomerEmails");
                    int CustomerEmailCompulsory = getAbsIntValue(request, "CustomerEmailCompulsory");
                    int CustomerCoyNameUse = getAbsIntValue(request, "CustomerCoyNameUse");
                    int CustomerCoyNameCompulsory = getAbsIntValue(request, "CustomerCoyNameCompulsory");
                    int UniqueCustomerCoyName = getAbsIntValue(request, "UniqueCustomerCoyName");
                    int AllowWholeSalePriceSwitching = getAbsIntValue(request, "AllowWholeSalePriceSwitching");
                    int AllowSellingPriceVariation = getAbsIntValue(request, "AllowSellingPriceVariation");
                    int CheckPreventSellingBelowCost = getAbsIntValue(request, "CheckPreventSellingBelowCost");
                    int AllowDiscountPriceLevels = getAbsIntValue(request, "AllowDiscountPriceLevels");
                    int StockExpires = getAbsIntValue(request, "StockExpires");
                    int TrackServiceParticipants = getAbsIntValue(request, "TrackServiceParticipants");
                    int MaterialUsageRenderedService = getAbsIntValue(request, "MaterialUsageRenderedService");
                    int AllowAddNotesToInvoiceItems = getAbsIntValue(request, "AllowAddNotesToInvoiceItems");
                    int EnforceCreditLimitation = getAbsIntValue(request, "EnforceCreditLimitation");
                    int EnforceSupplierCreditLimitation = getAbsIntValue(request, "EnforceSupplierCreditLimitation");
                    int ShowProductsDescInInv = getAbsIntValue(request, "ShowProductsDescInInv");
                    int ShowProductsImageInInv = getAbsIntValue(request, "ShowProductsImageInInv");
                    int UseVisualInvoicing = getAbsIntValue(request, "UseVisualInvoicing");
                    int ShowOnlyStockAvailableInInvoicing = getAbsIntValue(request, "ShowOnlyStockAvailableInInvoicing");
                    int EmailCustomerTransaction = getAbsIntValue(request, "EmailCustomerTransaction");
                    int EmailCustomerTransactionPDF = getAbsIntValue(request, "EmailCustomerTransactionPDF");
                    int TaxEnabled = getAbsIntValue(request, "TaxEnabled");
                    // The rate is kept as the posted string and stored quoted; no numeric parsing
                    // happens here.
                    String VatRate = getHtmlEscapedParam(request, "VatRate");
                    // With tax turned off, any posted rate is replaced by "0". The rate input sits
                    // in a div the user may have hidden, so it can still carry an old value.
                    if (TaxEnabled == 0) {
                        VatRate = "0";
                    }
                    int VatInclusive = getAbsIntValue(request, "VatInclusive");
                    // With tax turned off, VatInclusive is forced to 1. The form's option text
                    // says that under inclusive mode VAT is calculated but not added to the total.
                    // For example TaxEnabled=0, VatRate="7.5", VatInclusive=0 is saved as VatRate
                    // "0" and VatInclusive 1.
                    if (TaxEnabled == 0) {
                        VatInclusive = 1;
                    }
                    int SMSEnabled = getAbsIntValue(request, "SMSEnabled");
                    int SMSMultiple = getAbsIntValue(request, "SMSMultiple");
                    // The sender name input on the form has maxlength 11; that limit is only
                    // enforced in the browser, and nothing here checks the length again.
                    String SMSSender = getHtmlEscapedParam(request, "SMSSender");
                    // The SMS API URL uses a different escaping helper from the label fields. The
                    // URL template carries placeholders such as [MOBILE] and [MESSAGE] that are
                    // filled when messages are sent.
                    String SMSAPIURL = getQuoteEscapedParam(request, "SMSAPIURL");
                    int SMSCustomerTransaction = getAbsIntValue(request, "SMSCustomerTransaction");
                    String SMSInvoice = getHtmlEscapedParam(request, "SMSInvoice");
                    String SMSInvoiceW = getHtmlEscapedParam(request, "SMSInvoiceW");
                    String SMSReceipt = getHtmlEscapedParam(request, "SMSReceipt");
                    String SMSFundNote = getHtmlEscapedParam(request, "SMSFundNote");
                    int ShowCASH_CREDITonInvoice = getAbsIntValue(request, "ShowCASH_CREDITonInvoice");
                    int ShowCustomerInfoOnPrintout = getAbsIntValue(request, "ShowCustomerInfoOnPrintout");
                    int ShowCustomerBalanceOnPrintout = getAbsIntValue(request, "ShowCustomerBalanceOnPrintout");
                    int ShowCustomerBalanceBFCDOnPrintout = getAbsIntValue(request, "ShowCustomerBalanceBFCDOnPrintout");
                    int SupplierJournalAutoExpense = getAbsIntValue(request, "SupplierJournalAutoExpense");
                    String DateFormart = getHtmlEscapedParam(request, "DateFormart");
                    String PrintedTransactionAuthenticityBCode = getHtmlEscapedParam(request, "PrintedTransactionAuthenticityBCode");
                    String QuotationLabel = getHtmlEscapedParam(request, "QuotationLabel");
                    String FundNoteLabel = getHtmlEscapedParam(request, "FundNoteLabel");
                    String StaffLabel = getHtmlEscapedParam(request, "StaffLabel");
                    String DepartmentLabel = getHtmlEscapedParam(request, "DepartmentLabel");
                    String UserLabel = getHtmlEscapedParam(request, "UserLabel");
                    String CustomerLabel = getHtmlEscapedParam(request, "CustomerLabel");
                    String ContactNameLabel = getHtmlEscapedParam(request, "ContactNameLabel");
                    String CompanyNameLabel = getHtmlEscapedParam(request, "CompanyNameLabel");
                    String WebsiteLabel = getHtmlEscapedParam(request, "WebsiteLabel");
                    String SpecialNotesLabel = getHtmlEscapedParam(request, "SpecialNotesLabel");
                    String ProductLabel = getHtmlEscapedParam(request, "ProductLabel");
                    String ServiceLabel = getHtmlEscapedParam(request, "ServiceLabel");
                    String ApptLabel = getHtmlEscapedParam(request, "ApptLabel");
                    String MaterialLabel = getHtmlEscapedParam(request, "MaterialLabel");
                    String CategoryLabel = getHtmlEscapedParam(request, "CategoryLabel");
                    String ClassLabel = getHtmlEscapedParam(request, "ClassLabel");
                    // The thank-you message comes from an HTML-editable textarea on the form, so
                    // it is read through the helper that keeps permitted HTML instead of escaping
                    // it like the plain labels.
                    String ThankYouMessage = getSafeHtmlParam(request, "ThankYouMessage");
                    String SalesLabel = getHtmlEscapedParam(request, "SalesLabel");
                    String InvoiceLabel = getHtmlEscapedParam(request, "InvoiceLabel");
                    String WayBillLabel = getHtmlEscapedParam(request, "WayBillLabel");
                    String PatronizationLabel = getHtmlEscapedParam(request, "PatronizationLabel");
                    String DefaultWalkinCustomerName = getHtmlEscapedParam(request, "DefaultWalkinCustomerName");
                    String CompanyLabel = getHtmlEscapedParam(request, "CompanyLabel");
                    String Office_LocationLabel = getHtmlEscapedParam(request, "Office_LocationLabel");
                    String WareHouseLabel = getHtmlEscapedParam(request, "WareHouseLabel");
                    String SupplierLabel = getHtmlEscapedParam(request, "SupplierLabel");
                    // The five print-layout selects each post "0", "1" or "2" (office printer, POS
                    // printer, custom template). They are strings here and written only when
                    // non-blank.
                    String PrintLayout = getHtmlEscapedParam(request, "PrintLayout");
                    String PrintLayout2 = getHtmlEscapedParam(request, "PrintLayout2");
                    String PrintLayout3 = getHtmlEscapedParam(request, "PrintLayout3");
                    String PrintLayout4 = getHtmlEscapedParam(request, "PrintLayout4");
                    String PrintLayout5 = getHtmlEscapedParam(request, "PrintLayout5");
                    // Printer sizes and limits use the ...Param helpers rather than the ...Value
                    // helpers used for the flags above. Widths and heights are doubles so
                    // fractional inches survive; they are written further down only when the blank
                    // check passes.
                    int LinePrinterFontSize = getAbsIntParam(request, "LinePrinterFontSize");
                    int LinePrinterWidth = getAbsIntParam(request, "LinePrinterWidth");
                    double NormalPrinterWidth = getAbsDoubleParam(request, "NormalPrinterWidth");
                    double NormalPrinterHeight = getAbsDoubleParam(request, "NormalPrinterHeight");
                    // Day counts after which transactions can no longer be reverted, edited or
                    // deleted; the form notes that 0 disables the action entirely.
                    int InvoiceRevertionLimit = getAbsIntParam(request, "InvoiceRevertionLimit");
                    int ReceiptRevertionLimit = getAbsIntParam(request, "ReceiptRevertionLimit");
                    int ExpenseEditLimit = getAbsIntParam(request, "ExpenseEditLimit");
                    int StockIntakeEditLimit = getAbsIntParam(request, "StockIntakeEditLimit");
                    int JournalRevertionLimit = getAbsIntParam(request, "JournalRevertionLimit");
                    int BankTransRevertionLimit = getAbsIntParam(request, "BankTransRevertionLimit");
                    String MailProvider = getHtmlEscapedParam(request, "MailProvider");
                    String MailUserName = getHtmlEscapedParam(request, "MailUserName");
                    // Read with the quote-escaping helper instead of the HTML one. The form always
                    // renders this field empty, so an untouched field posts a blank value.
                    String MailPassword = getQuoteEscapedParam(request, "MailPassword");
                    String MailHost = getHtmlEscapedParam(request, "MailHost");
                    String MailPort = getHtmlEscapedParam(request, "MailPort");
                    int MailUseSSL = getAbsIntValue(request, "MailUseSSL");
                    int MailEnabled = getAbsIntValue(request, "MailEnabled");
                    int MailDailyReportEnabled = getAbsIntValue(request, "MailDailyReportEnabled");
                    int MailByUsersAcctEnabled = getAbsIntValue(request, "MailByUsersAcctEnabled");
                    int BCCAllMailToUserName = getAbsIntValue(request, "BCCAllMailToUserName");
                    int PrintHeader = getAbsIntValue(request, "PrintHeader");
                    // Blank space left at the top of printouts when no header is printed, in
                    // inches, as a double.
                    double NoPrintHeaderOffset = getAbsDoubleParam(request, "NoPrintHeaderOffset");
                    int BuyNXqtyGetNFree = getAbsIntValue(request, "BuyNXqtyGetNFree");
                    int InvoicedItemsAutoSupplied = getAbsIntValue(request, "InvoicedItemsAutoSupplied");
                    int InvoicedItemsNeedWHMApproval = getAbsIntValue(request, "InvoicedItemsNeedWHMApproval");
                    int PointAccuSystem = getAbsIntValue(request, "PointAccuSystem");
                    // Both loyalty rates travel as one "left=right" string assembled in the
                    // browser. For example "1000=1" means 1000 of invoice amount earns 1 point.
                    // They are stored as posted when non-blank.
                    String InvoiceToPointRate = getHtmlEscapedParam(request, "InvoiceToPointRate");
                    String PointToDiscountRate = getHtmlEscapedParam(request, "PointToDiscountRate");
                    int MinimumPointsRequired = getAbsIntValue(request, "MinimumPointsRequired");
                    int SendPointsEarnedSMS = getAbsIntValue(request, "SendPointsEarnedSMS");
                    int SendPointsEarnedEMail = getAbsIntValue(request, "SendPointsEarnedEMail");
                    // Only 0 (whole numbers) or 2 (fractions allowed) are offered on the form for
                    // auto-calculated prices.
                    int AutoPriceDPlaces = getAbsIntParam(request, "AutoPriceDPlaces");
                    String PrintPageFontFamily = getHtmlEscapedParam(request, "PrintPageFontFamily");
                    int PrintHeaderStyle = getAbsIntParam(request, "PrintHeaderStyle");
                    // Referral-commission settings; CR_Commision is a string because the form
                    // allows a direct amount or a percentage.
                    int CR_Allowed = getAbsIntValue(request, "CR_Allowed");
                    String CR_Commision = getHtmlEscapedParam(request, "CR_Commision");
                    int CR_MaxFrequency = getAbsIntValue(request, "CR_MaxFrequency");
                    int CR_MinimumAmount = getAbsIntValue(request, "CR_MinimumAmount");
                    // The UPDATE is assembled as this head, then a comma-separated list of
                    // "`column`= 'value'" pairs collected in sql, then a WHERE clause on
                    // `ConfigID`. Every pair ends with a comma, which is stripped once after the
                    // last one is added.
                    final String updateHead = "update `companypref`  set";
                    String sql = "";
                    // The columns from here to `CR_MinimumAmount` are appended without conditions,
                    // so a save always rewrites them from the request, whatever the form showed or
                    // hid.
                    sql += " `RenderServices`= '" + RenderServices + "',";
                    sql += " `UseRawMaterials`= '" + UseRawMaterials + "',";
                    sql += " `BuySellProducts`= '" + BuySellProducts + "',";
                    sql += " `ProduceProducts`= '" + ProduceProducts + "',";
                    // Stored as the joined sign, hour and minute, for example "+01:00". The form
                    // branch depends on this exact layout when it splits the value again.
                    sql += " `TZone`= '" + TZone + "',";
                    sql += " `PrintCompanyLogo`= '" + PrintCompanyLogo + "',";
                    sql += " `PrintCompanyName`= '" + PrintCompanyName + "',";
                    sql += " `PrintLocationNameAsCompanyName`= '" + PrintLocationNameAsCompanyName + "',";
                    sql += " `PrintLocationSpecific`= '" + PrintLocationSpecific + "',";
                    sql += " `PrintWaterMark`= '" + PrintWaterMark + "',";
                    sql += " `LogShowReopenedPrintouts`= '" + LogShowReopenedPrintouts + "',";
                    sql += " `BarcodeScanner`= '" + BarcodeScanner + "',";
                    sql += " `TaxEnabled`= '" + TaxEnabled + "',";
                    // Holds "0" whenever tax is disabled, because of the override above.
                    sql += " `VatRate`= '" + VatRate + "',";
                    sql += " `VatInclusive`= '" + VatInclusive + "',";
                    sql += " `SMSEnabled`= '" + SMSEnabled + "',";
                    sql += " `SMSSender`= '" + SMSSender + "',";
                    sql += " `SMSAPIURL`= '" + SMSAPIURL + "',";
                    sql += " `SMSMultiple`= '" + SMSMultiple + "',";
                    sql += " `SMSCustomerTransaction`= '" + SMSCustomerTransaction + "',";
                    sql += " `SMSInvoice`= '" + SMSInvoice + "',";
                    sql += " `SMSInvoiceW`= '" + SMSInvoiceW + "',";
                    sql += " `SMSReceipt`= '" + SMSReceipt + "',";
                    sql += " `SMSFundNote`= '" + SMSFundNote + "',";
                    // Written only when non-blank, so a save with no date format posted leaves the
                    // stored format unchanged.
                    if (isNotBlank(DateFormart)) {
                        sql += " `DateFormart`= '" + DateFormart + "',";
                    }
                    sql += " `UseDefaultRegisteredCustomer`= '" + UseDefaultRegisteredCustomer + "',";
                    sql += " `UseWalkinCustomer`= '" + UseWalkinCustomer + "',";
                    sql += " `CustomerMobileNumberCompulsory`= '" + CustomerMobileNumberCompulsory + "',";
                    sql += " `UniqueMobileNumbers`= '" + UniqueMobileNumbers + "',";
                    sql += " `MobileNumberLength`= '" + MobileNumberLength + "',";
                    sql += " `UniqueCustomerEmails`= '" + UniqueCustomerEmails + "',";
                    sql += " `CustomerEmailCompulsory`= '" + CustomerEmailCompulsory + "',";
                    sql += " `CustomerCoyNameUse`= '" + CustomerCoyNameUse + "',";
                    sql += " `CustomerCoyNameCompulsory`= '" + CustomerCoyNameCompulsory + "',";
                    sql += " `UniqueCustomerCoyName`= '" + UniqueCustomerCoyName + "',";
                    sql += " `AllowWholeSalePriceSwitching`= '" + AllowWholeSalePriceSwitching + "',";
                    sql += " `AllowSellingPriceVariation`= '" + AllowSellingPriceVariation + "',";
                    sql += " `CheckPreventSellingBelowCost`= '" + CheckPreventSellingBelowCost + "',";
                    sql += " `AllowDiscountPriceLevels`= '" + AllowDiscountPriceLevels + "',";
                    sql += " `RegCustomerPaysComplete`= '" + RegCustomerPaysComplete + "',";
                    sql += " `CustomersMakePaymentsDuringInvoicing`= '" + CustomersMakePaymentsDuringInvoicing + "',";
                    sql += " `DefaultPaymentMethod`= '" + DefaultPaymentMethod + "',";
                    sql += " `CustomersCanGetDiscountDuringInvoicing`= '" + CustomersCanGetDiscountDuringInvoicing + "',";
                    sql += " `AllowItemDiscountsOnWrite`= '" + AllowItemDiscountsOnWrite + "',";
                    sql += " `ShowItemDiscountsOnPrintout`= '" + ShowItemDiscountsOnPrintout + "',";
                    sql += " `DirectDiscountEntryAllowed`= '" + DirectDiscountEntryAllowed + "',";
                    sql += " `SpecialDiscountAllowed`= '" + SpecialDiscountAllowed + "',";
                    sql += " `CustomersCanProdSpecDiscRate`= '" + CustomersCanProdSpecDiscRate + "',";
                    sql += " `ExpenseAutoApproved`= '" + ExpenseAutoApproved + "',";
                    sql += " `PVoucherAutoApproved`= '" + PVoucherAutoApproved + "',";
                    sql += " `BankLodgementAutoApproved`= '" + BankLodgementAutoApproved + "',";
                    sql += " `PrintedTransactionAuthenticity`= '" + PrintedTransactionAuthenticity + "',";
                    // The barcode type is kept unless a non-blank value is posted. Its select
                    // stays in the form even when its div is hidden, so it normally posts a value.
                    if (isNotBlank(PrintedTransactionAuthenticityBCode)) {
                        sql += " `PrintedTransactionAuthenticityBCode`= '" + PrintedTransactionAuthenticityBCode + "',";
                    }
                    sql += " `StockExpires`= '" + StockExpires + "',";
                    sql += " `TrackServiceParticipants`= '" + TrackServiceParticipants + "',";
                    sql += " `MaterialUsageRenderedService`= '" + MaterialUsageRenderedService + "',";
                    sql += " `AllowAddNotesToInvoiceItems`= '" + AllowAddNotesToInvoiceItems + "',";
                    sql += " `EnforceCreditLimitation`= '" + EnforceCreditLimitation + "',";
                    sql += " `EnforceSupplierCreditLimitation`= '" + EnforceSupplierCreditLimitation + "',";
                    sql += " `ShowProductsDescInInv`= '" + ShowProductsDescInInv + "',";
                    sql += " `ShowProductsImageInInv`= '" + ShowProductsImageInInv + "',";
                    sql += " `UseVisualInvoicing`= '" + UseVisualInvoicing + "',";
                    sql += " `ShowOnlyStockAvailableInInvoicing`= '" + ShowOnlyStockAvailableInInvoicing + "',";
                    sql += " `EmailCustomerTransaction`= '" + EmailCustomerTransaction + "',";
                    sql += " `EmailCustomerTransactionPDF`= '" + EmailCustomerTransactionPDF + "',";
                    sql += " `ShowCASH_CREDITonInvoice`= '" + ShowCASH_CREDITonInvoice + "',";
                    sql += " `ShowCustomerInfoOnPrintout`= '" + ShowCustomerInfoOnPrintout + "',";
                    sql += " `ShowCustomerBalanceOnPrintout`= '" + ShowCustomerBalanceOnPrintout + "',";
                    sql += " `ShowCustomerBalanceBFCDOnPrintout`= '" + ShowCustomerBalanceBFCDOnPrintout + "',";
                    sql += " `SupplierJournalAutoExpense`= '" + SupplierJournalAutoExpense + "',";
                    sql += " `AutoPriceDPlaces`= '" + AutoPriceDPlaces + "',";
                    sql += " `CR_Allowed`= '" + CR_Allowed + "',";
                    sql += " `CR_Commision`= '" + CR_Commision + "',";
                    sql += " `CR_MaxFrequency`= '" + CR_MaxFrequency + "',";
                    sql += " `CR_MinimumAmount`= '" + CR_MinimumAmount + "',";
                    // From here to the end, each optional column is added only if its value passes
                    // a blank check. An emptied label input therefore keeps the stored label
                    // rather than clearing it; a label cannot be set to an empty string from this
                    // page.
                    if (isNotBlank(QuotationLabel)) {
                        sql += " `QuotationLabel`= '" + QuotationLabel + "',";
                    }
                    if (isNotBlank(FundNoteLabel)) {
                        sql += " `FundNoteLabel`= '" + FundNoteLabel + "',";
                    }
                    if (isNotBlank(StaffLabel)) {
                        sql += " `StaffLabel`= '" + StaffLabel + "',";
                    }
                    if (isNotBlank(DepartmentLabel)) {
                        sql += " `DepartmentLabel`= '" + DepartmentLabel + "',";
                    }
                    if (isNotBlank(UserLabel)) {
                        sql += " `UserLabel`= '" + UserLabel + "',";
                    }
                    if (isNotBlank(CustomerLabel)) {
                        sql += " `CustomerLabel`= '" + CustomerLabel + "',";
                    }
                    if (isNotBlank(ContactNameLabel)) {
                        sql += " `ContactNameLabel`= '" + ContactNameLabel + "',";
                    }
                    if (isNotBlank(CompanyNameLabel)) {
                        sql += " `CompanyNameLabel`= '" + CompanyNameLabel + "',";
                    }
                    if (isNotBlank(WebsiteLabel)) {
                        sql += " `WebsiteLabel`= '" + WebsiteLabel + "',";
                    }
                    if (isNotBlank(SpecialNotesLabel)) {
                        sql += " `SpecialNotesLabel`= '" + SpecialNotesLabel + "',";
                    }
                    if (isNotBlank(ProductLabel)) {
                        sql += " `ProductLabel`= '" + ProductLabel + "',";
                    }
                    if (isNotBlank(ServiceLabel)) {
                        sql += " `ServiceLabel`= '" + ServiceLabel + "',";
                    }
                    if (isNotBlank(ApptLabel)) {
                        sql += " `ApptLabel`= '" + ApptLabel + "',";
                    }
                    if (isNotBlank(MaterialLabel)) {
                        sql += " `MaterialLabel`= '" + MaterialLabel + "',";
                    }
                    if (isNotBlank(CategoryLabel)) {
                        sql += " `CategoryLabel`= '" + CategoryLabel + "',";
                    }
                    if (isNotBlank(ClassLabel)) {
                        sql += " `ClassLabel`= '" + ClassLabel + "',";
                    }
                    // The thank-you message follows the same rule: blank input keeps the stored
                    // message.
                    if (isNotBlank(ThankYouMessage)) {
                        sql += " `ThankYouMessage`= '" + ThankYouMessage + "',";
                    }
                    if (isNotBlank(SalesLabel)) {
                        sql += " `SalesLabel`= '" + SalesLabel + "',";
                    }
                    if (isNotBlank(InvoiceLabel)) {
                        sql += " `InvoiceLabel`= '" + InvoiceLabel + "',";
                    }
                    if (isNotBlank(WayBillLabel)) {
                        sql += " `WayBillLabel`= '" + WayBillLabel + "',";
                    }
                    if (isNotBlank(PatronizationLabel)) {
                        sql += " `PatronizationLabel`= '" + PatronizationLabel + "',";
                    }
                    if (isNotBlank(DefaultWalkinCustomerName)) {
                        sql += " `DefaultWalkinCustomerName`= '" + DefaultWalkinCustomerName + "',";
                    }
                    if (isNotBlank(CompanyLabel)) {
                        sql += " `CompanyLabel`= '" + CompanyLabel + "',";
                    }
                    if (isNotBlank(Office_LocationLabel)) {
                        sql += " `Office_LocationLabel`= '" + Office_LocationLabel + "',";
                    }
                    if (isNotBlank(WareHouseLabel)) {
                        sql += " `WareHouseLabel`= '" + WareHouseLabel + "',";
                    }
                    if (isNotBlank(SupplierLabel)) {
                        sql += " `SupplierLabel`= '" + SupplierLabel + "',";
                    }
                    if (isNotBlank(PrintLayout)) {
                        sql += " `PrintLayout`= '" + PrintLayout + "',";
                    }
                    if (isNotBlank(PrintLayout2)) {
                        sql += " `PrintLayout2`= '" + PrintLayout2 + "',";
                    }
                    if (isNotBlank(PrintLayout3)) {
                        sql += " `PrintLayout3`= '" + PrintLayout3 + "',";
                    }
                    if (isNotBlank(PrintLayout4)) {
                        sql += " `PrintLayout4`= '" + PrintLayout4 + "',";
                    }
                    if (isNotBlank(PrintLayout5)) {
                        sql += " `PrintLayout5`= '" + PrintLayout5 + "',";
                    }
                    // The int is autoboxed before the check; whether a value such as 0 counts as
                    // blank is decided entirely inside isNonBlankObject.
                    if (isNonBlankObject(LinePrinterFontSize)) {
                        sql += " `LinePrinterFontSize`= '" + LinePrinterFontSize + "',";
                    }
                    if (isNonBlankObject(LinePrinterWidth)) {
                        sql += " `LinePrinterWidth`= '" + LinePrinterWidth + "',";
                    }
                    // Doubles are appended with Java's default formatting, so a posted "3" is
                    // written as "3.0" inside the quotes.
                    if (isNonBlankObject(NormalPrinterWidth)) {
                        sql += " `NormalPrinterWidth`= '" + NormalPrinterWidth + "',";
                    }
                    if (isNonBlankObject(NormalPrinterHeight)) {
                        sql += " `NormalPrinterHeight`= '" + NormalPrinterHeight + "',";
                    }
                    if (isNotBlank(PrintPageFontFamily)) {
                        sql += " `PrintPageFontFamily`= '" + PrintPageFontFamily + "',";
                    }
                    if (isNonBlankObject(PrintHeaderStyle)) {
                        sql += " `PrintHeaderStyle`= '" + PrintHeaderStyle + "',";
                    }
                    if (isNonBlankObject(InvoiceRevertionLimit)) {
                        sql += " `InvoiceRevertionLimit`= '" + InvoiceRevertionLimit + "',";
                    }
                    if (isNonBlankObject(ReceiptRevertionLimit)) {
                        sql += " `ReceiptRevertionLimit`= '" + ReceiptRevertionLimit + "',";
                    }
                    if (isNonBlankObject(ExpenseEditLimit)) {
                        sql += " `ExpenseEditLimit`= '" + ExpenseEditLimit + "',";
                    }
                    if (isNonBlankObject(StockIntakeEditLimit)) {
                        sql += " `StockIntakeEditLimit`= '" + StockIntakeEditLimit + "',";
                    }
                    if (isNonBlankObject(JournalRevertionLimit)) {
                        sql += " `JournalRevertionLimit`= '" + JournalRevertionLimit + "',";
                    }
                    if (isNonBlankObject(BankTransRevertionLimit)) {
                        sql += " `BankTransRevertionLimit`= '" + BankTransRevertionLimit + "',";
                    }
                    if (isNotBlank(MailProvider)) {
                        sql += " `MailProvider`= '" + MailProvider + "',";
                    }
                    if (isNotBlank(MailUserName)) {
                        sql += " `MailUserName`= '" + MailUserName + "',";
                    }
                    // The form always renders the password input empty. So the stored password
                    // changes only when the user types a new one, and an untouched field keeps the
                    // old one.
                    if (isNotBlank(MailPassword)) {
                        sql += " `MailPassword`= '" + MailPassword + "',";
                    }
                    if (isNotBlank(MailHost)) {
                        sql += " `MailHost`= '" + MailHost + "',";
                    }
                    if (isNotBlank(MailPort)) {
                        sql += " `MailPort`= '" + MailPort + "',";
                    }
                    if (isNonBlankObject(MailUseSSL)) {
                        sql += " `MailUseSSL`= '" + MailUseSSL + "',";
                    }
                    if (isNonBlankObject(MailEnabled)) {
                        sql += " `MailEnabled`= '" + MailEnabled + "',";
                    }
                    if (isNonBlankObject(MailDailyReportEnabled)) {
                        sql += " `MailDailyReportEnabled`= '" + MailDailyReportEnabled + "',";
                    }
                    if (isNonBlankObject(MailByUsersAcctEnabled)) {
                        sql += " `MailByUsersAcctEnabled`= '" + MailByUsersAcctEnabled + "',";
                    }
                    if (isNonBlankObject(BCCAllMailToUserName)) {
                        sql += " `BCCAllMailToUserName`= '" + BCCAllMailToUserName + "',";
                    }
                    if (isNonBlankObject(PrintHeader)) {
                        sql += " `PrintHeader`= '" + PrintHeader + "',";
                    }
                    // Same boxing check as the integer columns, applied to the offset double.
                    if (isNonBlankObject(NoPrintHeaderOffset)) {
                        sql += " `NoPrintHeaderOffset`= '" + NoPrintHeaderOffset + "',";
                    }
                    if (isNonBlankObject(InvoicedItemsAutoSupplied)) {
                        sql += " `InvoicedItemsAutoSupplied`= '" + InvoicedItemsAutoSupplied + "',";
                    }
                    if (isNonBlankObject(BuyNXqtyGetNFree)) {
                        sql += " `BuyNXqtyGetNFree`= '" + BuyNXqtyGetNFree + "',";
                    }
                    if (isNonBlankObject(InvoicedItemsNeedWHMApproval)) {
                        sql += " `InvoicedItemsNeedWHMApproval`= '" + InvoicedItemsNeedWHMApproval + "',";
                    }
                    if (isNonBlankObject(InvoicePrintWareHouse)) {
                        sql += " `InvoicePrintWareHouse`= '" + InvoicePrintWareHouse + "',";
                    }
                    if (isNonBlankObject(EvetBroadCastAllowed)) {
                        sql += " `EvetBroadCastAllowed`= '" + EvetBroadCastAllowed + "',";
                    }
                    if (isNonBlankObject(SMSNotiBroadCastAllowed)) {
                        sql += " `SMSNotiBroadCastAllowed`= '" + SMSNotiBroadCastAllowed + "',";
                    }
                    if (isNonBlankObject(EMailNotiBroadCastAllowed)) {
                        sql += " `EMailNotiBroadCastAllowed`= '" + EMailNotiBroadCastAllowed + "',";
                    }
                    if (isNonBlankObject(PointAccuSystem)) {
                        sql += " `PointAccuSystem`= '" + PointAccuSystem + "',";
                    }
                    // Both rate strings keep the "left=right" shape the form builds. The form
                    // branch later splits the stored value on "=" and uses both halves.
                    if (isNotBlank(InvoiceToPointRate)) {
                        sql += " `InvoiceToPointRate`= '" + InvoiceToPointRate + "',";
                    }
                    if (isNotBlank(PointToDiscountRate)) {
                        sql += " `PointToDiscountRate`= '" + PointToDiscountRate + "',";
                    }
                    if (isNonBlankObject(MinimumPointsRequired)) {
                        sql += " `MinimumPointsRequired`= '" + MinimumPointsRequired + "',";
                    }
                    if (isNonBlankObject(SendPointsEarnedSMS)) {
                        sql += " `SendPointsEarnedSMS`= '" + SendPointsEarnedSMS + "',";
                    }
                    if (isNonBlankObject(SendPointsEarnedEMail)) {
                        sql += " `SendPointsEarnedEMail`= '" + SendPointsEarnedEMail + "',";
                    }
                    // Drops the comma after the last pair, for example " `A`= '1', `B`= '2',"
                    // becomes " `A`= '1', `B`= '2'". Because many columns are always appended, sql
                    // is never blank here and both checks pass.
                    if (isNotBlank(sql)) {
                        sql = removeTrailingChar(sql, ',');
                    }
                    if (isNotBlank(sql)) {
                        // LocationID is trimmed and parsed just before use, so " 12 " gives 12. A
                        // non-numeric value throws NumberFormatException; the generic catch turns
                        // it into a user error, and no update runs.
                        int locId = Integer.parseInt(LocationID.trim());
                        // The final statement reads "update `companypref`  set ... where
                        // `ConfigID`=12", so only the row of the edited location changes.
                        sql = updateHead + " " + sql + " where `ConfigID`=" + locId + " ";
                        db.executeUpdate(sql);
                        // After the preference row is written, every `session` row whose `LID` is
                        // this location gets `Widerelogin`=1. This uses the same parsed id, so it
                        // touches exactly the location just updated.
                        db.executeUpdate("update `session` set `Widerelogin`=1 where `LID`=" + locId);
                    }
                    // Reloads settings for the signed-in user's own location, not necessarily the
                    // edited one. Sorting by `ConfigID` descending with limit 1 prefers the user's
                    // row over the default. For location 7 with its own row, rows 7 and 1 match
                    // and 7 wins; with no row 7, row 1 is used.
                    QueryResult rs = db.executeQuery(" select * from  `companypref` where `ConfigID`=" + user.getLocationId() + " OR `ConfigID`=1 order by `ConfigID` desc limit 1");
                    // Moves to the single selected row before it is handed to loadSettings; the
                    // default row 1 is expected to exist, so a row is expected here.
                    rs.next();
                    // The in-memory settings are refreshed before the activity message below is
                    // built, so getOfficeLocationLabel returns the just-saved label when the user
                    // edited their own location.
                    user.loadSettings(rs);
                    rs.close();
                    // Recorded only after the update and reload succeed; it pairs with
                    // checkResubmission at the start of this try.
                    logSubmission(request, db, user);
                    // Each word is translated separately and joined with spaces, ending with the
                    // location id. Untranslated, editing location 12 gives "Edited Location
                    // specific preferences for Location 12", where "Location" is whatever
                    // office-location label is set.
                    String msg = translate2(user, "Edited") + " " + translate2(user, user.getOfficeLocationLabel()) + " " + translate2(user, "specific") + " " + translate2(user, "preferences") + " " + translate2(user, "for") + " " + translate2(user, user.getOfficeLocationLabel()) + " " + LocationID;
                    logActivity(request, user, db, msg);
                    // The notice uses the raw office-location label, without translate2, unlike
                    // the activity message.
                    user.setNotice("" + user.getOfficeLocationLabel() + " specific preferences saved ");
                } catch (SQLException sE) {
                    logSqlError(db.getLastQuery(), sE, user, this.getServletName());
                } catch (Exception e) {
                    user.setError(e.getMessage());
                }
                // Adds the outcome (notice or error set above) to the page buffer; it runs on
                // success and on both failure paths.
                appendReply(pageStr, user, null);
                break;
            default:
                // Normalises the id by parsing and printing it again, so " 07 " becomes "7". This
                // line is outside any try, so a non-numeric LocationID throws from processRequest
                // here.
                LocationID = String.valueOf(Integer.parseInt(LocationID.trim()));
                // Loads the stored preferences for the chosen location; each control below is
                // prefilled from this row.
                QueryResult rs = db.executeQuery(" select * from  `companypref` where `ConfigID`=" + LocationID + "");
                // A location without a row gets one copied from the `ConfigID`=1 row. The copy
                // goes through a temporary table so that every column carries over without listing
                // them.
                if (!rs.next()) {
                    // no preferences for this location yet: copy the default row (ConfigID 1)
                    db.execute("CREATE TEMPORARY TABLE `temp_records` select * from `companypref` where `ConfigID`=1");
                    // Changes the copied row's key to the chosen location before inserting it, so
                    // the insert does not clash with the existing row 1.
                    db.execute("update `temp_records` set `ConfigID`=" + LocationID);
                    db.execute("insert into `companypref` select * from `temp_records`");
                    // Dropping the temporary table matters because a later visit on the same
                    // database session would otherwise fail to create `temp_records` again.
                    db.execute("drop TABLE `temp_records`");
                    // Queries again so that rs points at the newly inserted row, and moves onto
                    // it, before the form is filled.
                    rs = db.executeQuery(" select * from  `companypref` where `ConfigID`=" + LocationID + "");
                    rs.next();
                }
                // TZone is expected in the "+HH:MM" layout written by the save branch. For
                // "-05:30", tzHH is 5 from characters 1–2 and tzMM is 30 from character 4 on; the
                // sign is read with charAt(0) below.
                String tzo = rs.getString("TZone");
                int tzHH = Integer.parseInt(tzo.substring(1, 3));
                int tzMM = Integer.parseInt(tzo.substring(4));
                // Appends an empty string to the buffer; nothing is added to the page by this
                // call.
                appendString(pageStr, "");
                // The form opens with rpMode set to "5", so submitting it runs the save branch of
                // the switch.
                writeDataEntryForm(pageStr, user, idPrefix, "rpMode", "5");
                // Choosing another location reloads this page through the .jsp URL with the new
                // LocationID. That is why the servlet also answers the .jsp pattern.
                renderLocationSelect(pageStr, user, LocationID, null, "pU.loadcustomurl(this, 'Admin_Sett_Pref_Loc.jsp?LocationID='+this.value)");

                // Tab links point at panes tab1, tab2, tab3, tab5, tab9, tab6, tab7 and tab8, in
                // that display order; each pane written below must reuse the same prefixed id. The
                // sales tab title uses the user's sales label without translateLabel.
                appendString(pageStr, new StringBuilder().append("<div id=\"").append(idPrefix).append("tabul\" class=\"nav-tabs-custom\">").append("<ul  class=\"nav nav-tabs\">").append("<li class=\"active\"><a href=\"#").append(idPrefix).append("tab1\"  data-toggle=\"tab\" aria-expanded=\"true\" class=\"noaclickevent\"><span>").append(translateLabel(user, "General")).append("</span></a></li> ").append("<li><a href=\"#").append(idPrefix).append("tab2\" data-toggle=\"tab\" class=\"noaclickevent\"><span>").append(translateLabel(user, "Labels")).append("</span></a></li>").append("<li><a href=\"#").append(idPrefix).append("tab3\" data-toggle=\"tab\" class=\"noaclickevent\"><span>").append(translateLabel(user, "Printing")).append("</span></a></li> ").append("<li><a href=\"#").append(idPrefix).append("tab5\" data-toggle=\"tab\" class=\"noaclickevent\"><span>").append(translateLabel(user, "E-Mail")).append("</span></a></li> ").append("<li><a href=\"#").append(idPrefix).append("tab9\" data-toggle=\"tab\" class=\"noaclickevent\"><span>").append(translateLabel(user, "SMS")).append("</span></a></li> ").append("<li><a href=\"#").append(idPrefix).append("tab6\" data-toggle=\"tab\" class=\"noaclickevent\"><span>").append(translateLabel(user, "Reversals")).append("</span></a></li> ").append("<li><a href=\"#").append(idPrefix).append("tab7\" data-toggle=\"tab\" class=\"noaclickevent\"><span>").append(user.getSalesLabel()).append("</span></a></li> ").append("<li><a href=\"#").append(idPrefix).append("tab8\" data-toggle=\"tab\" class=\"noaclickevent\"><span>").append(translateLabel(user, "Others")).append("</span></a></li> ").append("</ul> ").append("<div class=\"tab-content\">").append("").toString());
                // The General pane is the only one rendered with the active class, so it is the
                // one shown first.
                appendString(pageStr, "<div id=\"" + idPrefix + "tab1\" class=\"tab-pane active\">");
                renderCheckboxWithScript(pageStr, user, "RenderServices", "1", "0",
                        ((rs.getInt("RenderServices") == 1)), "We Render Services", null);
                renderCheckboxWithScript(pageStr, user, "UseRawMaterials", "1", "0",
                        ((rs.getInt("UseRawMaterials") == 1)), "We Use Raw Materials", null);
                renderCheckboxWithScript(pageStr, user, "BuySellProducts", "1", "0",
                        ((rs.getInt("BuySellProducts") == 1)), "We buy and sell Products", null);
                renderCheckboxWithScript(pageStr, user, "ProduceProducts", "1", "0",
                        ((rs.getInt("ProduceProducts") == 1)), "We produce what we sell", null);
                // The tax checkbox's script toggles the VAT div below. The div starts hidden when
                // TaxEnabled is 0, and the save branch then ignores its posted values.
                renderCheckboxWithScript(pageStr, user, "TaxEnabled", "1", "0",
                        ((rs.getInt("TaxEnabled") == 1)),
                        "Use Tax System", "toggleDiv('" + idPrefix + "vatdiv')");
                // Initial visibility follows the stored flag, so the div's state and the checkbox
                // start out matched; toggleDiv then flips both together.
                appendString(pageStr, "<div id=\"" + idPrefix + "vatdiv\"  style=\"" + (((rs.getInt("TaxEnabled") == 0)) ? "display:none;" : "") + "\">");
                renderTextInput(pageStr, user, "VatRate", rs.getString("VatRate"), translateLabel(user, "Tax Rate(VAT RATE in percentage)"));
                // VatInclusive offers 1 (VAT calculated but not added to the total) and 0 (VAT
                // added to the total); the option titles shown on hover give these meanings.
                writeFormGroupField(pageStr, user, translateLabel(user, user.getCustomerLabel() + " VAT Payment Option"),
                        new StringBuilder().append("<select class=\"form-control\" name=\"VatInclusive\" ><option value=\"1\"")
                        .append((rs.getInt("VatInclusive") == 1) ? " selected " : "").append(" title=\"During transactions, VAT is calculated but not added to the total amout to be paid\" >").append(translateLabel(user, "Vat Inclusive")).append("</option>")
                        .append("<option value=\"0\"").append((rs.getInt("VatInclusive") == 0) ? " selected " : "").append(" title=\"During transactions, VAT is calculated and added to the total amout to be paid\" >").append(translateLabel(user, "Vat Exclusive")).append("</option>")
                        .append("</select>").toString());
                appendString(pageStr, "</div>");
                // Time-zone controls: a sign select, an hour select from 00 to 18 and a minute
                // select in quarter hours. The save branch joins them back as
                // sign+hour+":"+minute.
                writeFormGroupStart(pageStr, user, translateLabel(user, "Time Zone Offset"));
                // Each option is marked selected by comparing with the parsed hour and minute. A
                // stored minute outside 00/15/30/45, or an hour above 18, leaves that select with
                // no option marked, so the browser shows its first option.
                appendString(pageStr, new StringBuilder().append("<span>").append(translateLabel(user, "UTC ")).append("</span>")
                        .append("<select name=\"TZone1\" > ").append("<option value=\"+\" ").append((tzo.charAt(0) == '+') ? " selected " : "").append(">+</option>")
                        .append("<option value=\"-\" ").append((tzo.charAt(0) == '-') ? " selected " : "").append(">-</option>").append("</select> ")
                        .append("<select name=\"TZone2\" > ").append("<option value=\"00\" ").append((tzHH == 0) ? " selected " : "").append(">00</option>")
                        .append("<option value=\"01\" ").append((tzHH == 1) ? " selected " : "").append(">01</option>").append("<option value=\"02\" ").append((tzHH == 2) ? " selected " : "").append(">02</option>").append("<option value=\"03\" ").append((tzHH == 3) ? " selected " : "").append(">03</option>").append("<option value=\"04\" ").append((tzHH == 4) ? " selected " : "").append(">04</option>").append("<option value=\"05\" ").append((tzHH == 5) ? " selected " : "").append(">05</option>").append("<option value=\"06\" ").append((tzHH == 6) ? " selected " : "").append(">06</option>").append("<option value=\"07\" ").append((tzHH == 7) ? " selected " : "").append(">07</option>").append("<option value=\"08\" ").append((tzHH == 8) ? " selected " : "").append(">08</option>").append("<option value=\"09\" ").append((tzHH == 9) ? " selected " : "").append(">09</option>").append("<option value=\"10\" ").append((tzHH == 10) ? " selected " : "").append(">10</option>").append("<option value=\"11\" ").append((tzHH == 11) ? " selected " : "").append(">11</option>").append("<option value=\"12\" ").append((tzHH == 12) ? " selected " : "").append(">12</option>").append("<option value=\"13\" ").append((tzHH == 13) ? " selected " : "").append(">13</option>").append("<option value=\"14\" ").append((tzHH == 14) ? " selected " : "").append(">14</option>").append("<option value=\"15\" ").append((tzHH == 15) ? " selected " : "").append(">15</option>").append("<option value=\"16\" ").append((tzHH == 16) ? " selected " : "").append(">16</option>").append("<option value=\"17\" ").append((tzHH == 17) ? " selected " : "").append(">17</option>").append("<option value=\"18\" ").append((tzHH == 18) ? " selected " : "").append(">18</option>").append("</select> ")
                        .append("<span>:</span>").append("<select name=\"TZone3\" > ").append("<option value=\"00\" ").append((tzMM == 0) ? " selected " : "").append(">00</option>").append("<option value=\"15\" ").append((tzMM == 15) ? " selected " : "").append(">15</option>").append("<option value=\"30\" ").append((tzMM == 30) ? " selected " : "").append(">30</option>").append("<option value=\"45\" ").append((tzMM == 45) ? " selected " : "").append(">45</option>").append("</select> ").toString());
                writeFormGroupEnd(pageStr, user);
                // The stored pattern is compared case-insensitively with each option's value and
                // is expected to be non-null. Each option's text shows today's date formatted with
                // its pattern as a live example.
                String dtf = rs.getString("DateFormart");
                writeFormGroupField(pageStr, user, translateLabel(user, "Preferred Date Format"),
                        new StringBuilder().append("<select class=\"form-control\" name=\"DateFormart\" > <option value=\"MMM dd, yyyy\" ").append((dtf.equalsIgnoreCase("MMM dd, yyyy")) ? " selected " : "").append(">").append(formatTodayWith("MMM dd, yyyy")).append("</option>")
                        .append("<option value=\"yyyy-MM-dd\" ").append((dtf.equalsIgnoreCase("yyyy-MM-dd")) ? " selected " : "").append(">").append(formatTodayWith("yyyy-MM-dd")).append("</option>")
                        .append("<option value=\"yyyy/MM/dd\" ").append((dtf.equalsIgnoreCase("yyyy/MM/dd")) ? " selected " : "").append(">").append(formatTodayWith("yyyy/MM/dd")).append("</option>")
                        .append("<option value=\"yyyy-MMM-dd\" ").append((dtf.equalsIgnoreCase("yyyy-MMM-dd")) ? " selected " : "").append(">").append(formatTodayWith("yyyy-MMM-dd")).append("</option>")
                        .append("<option value=\"dd-MM-yyyy\" ").append((dtf.equalsIgnoreCase("dd-MM-yyyy")) ? " selected " : "").append(">").append(formatTodayWith("dd-MM-yyyy")).append("</option>")
                        .append("<option value=\"dd/MM/yyyy\" ").append((dtf.equalsIgnoreCase("dd/MM/yyyy")) ? " selected " : "").append(">").append(formatTodayWith("dd/MM/yyyy")).append("</option>")
                        .append("<option value=\"dd-MMM-yyyy\" ").append((dtf.equalsIgnoreCase("dd-MMM-yyyy")) ? " selected " : "").append(">").append(formatTodayWith("dd-MMM-yyyy")).append("</option>")
                        .append("<option value=\"MM-dd-yyyy\" ").append((dtf.equalsIgnoreCase("MM-dd-yyyy")) ? " selected " : "").append(">").append(formatTodayWith("MM-dd-yyyy")).append("</option>")
                        .append("<option value=\"MM/dd/yyyy\" ").append((dtf.equalsIgnoreCase("MM/dd/yyyy")) ? " selected " : "").append(">").append(formatTodayWith("MM/dd/yyyy")).append("</option>")
                        .append("<option value=\"MMM-dd-yyyy\" ").append((dtf.equalsIgnoreCase("MMM-dd-yyyy")) ? " selected " : "").append(">").append(formatTodayWith("MMM-dd-yyyy")).append("</option>")
                        .append("<option value=\"dd MMM, yyyy\" ").append((dtf.equalsIgnoreCase("dd MMM, yyyy")) ? " selected " : "").append(">").append(formatTodayWith("dd MMM, yyyy")).append("</option>")
                        .append("<option value=\"yy-MMM-dd\" ").append((dtf.equalsIgnoreCase("yy-MMM-dd")) ? " selected " : "").append(">").append(formatTodayWith("yy-MMM-dd")).append("</option>")
                        .append("<option value=\"yy/MMM/dd\" ").append((dtf.equalsIgnoreCase("yy/MMM/dd")) ? " selected " : "").append(">").append(formatTodayWith("yy/MMM/dd")).append("</option>")
                        .append("<option value=\"dd-MMM-yy\" ").append((dtf.equalsIgnoreCase("dd-MMM-yy")) ? " selected " : "").append(">").append(formatTodayWith("dd-MMM-yy")).append("</option>")
                        .append("<option value=\"dd/MMM/yy\" ").append((dtf.equalsIgnoreCase("dd/MMM/yy")) ? " selected " : "").append(">").append(formatTodayWith("dd/MMM/yy")).append("</option>")
                        .append("<option value=\"dd MMM, yy\" ").append((dtf.equalsIgnoreCase("dd MMM, yy")) ? " selected " : "").append(">").append(formatTodayWith("dd MMM, yy")).append("</option>")
                        .append("<option value=\"MMM-dd-yy\" ").append((dtf.equalsIgnoreCase("MMM-dd-yy")) ? " selected " : "").append(">").append(formatTodayWith("MMM-dd-yy")).append("</option>")
                        .append("<option value=\"MMM/dd/yy\" ").append((dtf.equalsIgnoreCase("MMM/dd/yy")) ? " selected " : "").append(">").append(formatTodayWith("MMM/dd/yy")).append("</option>")
                        .append("<option value=\"MMM dd, yy\" ").append((dtf.equalsIgnoreCase("MMM dd, yy")) ? " selected " : "").append(">").append(formatTodayWith("MMM dd, yy")).append("</option>")
                        .append("</select> ").toString());
                // Notification broadcast switches for the general, SMS and e-mail channels; the
                // save branch writes each only if it passes the blank check.
                renderCheckboxWithScript(pageStr, user, "EvetBroadCastAllowed", "1", "0",
                        ((rs.getInt("EvetBroadCastAllowed") == 1)), "Allow Notification BroadCasts ", null);
                renderCheckboxWithScript(pageStr, user, "SMSNotiBroadCastAllowed", "1", "0",
                        ((rs.getInt("SMSNotiBroadCastAllowed") == 1)), "Allow Notification BroadCasts via SMS ", null);
                renderCheckboxWithScript(pageStr, user, "EMailNotiBroadCastAllowed", "1", "0",
                        ((rs.getInt("EMailNotiBroadCastAllowed") == 1)), "Allow Notification BroadCasts via EMail", null);
                // Closes the General pane and opens the Labels pane. Label inputs left blank on
                // submit keep their stored values, because the save branch skips blank labels.
                appendString(pageStr, "\n</div>");
                appendString(pageStr, "       <div id=\"" + idPrefix + "tab2\" class=\"tab-pane\">\t");
                renderTextInput(pageStr, user, "CompanyLabel", rs.getString("CompanyLabel"), translateLabel(user, "Preferred Company Label"));
                renderTextInput(pageStr, user, "Office_LocationLabel", rs.getString("Office_LocationLabel"), translateLabel(user, "Preferred Office Location Label"));
                renderTextInput(pageStr, user, "DepartmentLabel", rs.getString("DepartmentLabel"), translateLabel(user, "Preferred Department Label"));
                renderTextInput(pageStr, user, "UserLabel", rs.getString("UserLabel"), translateLabel(user, "Preferred User Label"));

                renderTextInput(pageStr, user, "StaffLabel", rs.getString("StaffLabel"), translateLabel(user, "Preferred Staff Label"));

                renderTextInput(pageStr, user, "WareHouseLabel", rs.getString("WareHouseLabel"), translateLabel(user, "Preferred WareHouse Label"));
                renderTextInput(pageStr, user, "SupplierLabel", rs.getString("SupplierLabel"), translateLabel(user, "Preferred Supplier Label"));
                renderTextInput(pageStr, user, "ProductLabel", rs.getString("ProductLabel"), translateLabel(user, "Preferred Product Label"));
                renderTextInput(pageStr, user, "ServiceLabel", rs.getString("ServiceLabel"), translateLabel(user, "Preferred Service Label"));
                renderTextInput(pageStr, user, "ApptLabel", rs.getString("ApptLabel"), translateLabel(user, "Preferred Service Appointment Label"));
                renderTextInput(pageStr, user, "MaterialLabel", rs.getString("MaterialLabel"), translateLabel(user, "Preferred Material Label"));
                renderTextInput(pageStr, user, "CategoryLabel", rs.getString("CategoryLabel"), translateLabel(user, "Preferred Item-Category Label"));
                renderTextInput(pageStr, user, "ClassLabel", rs.getString("ClassLabel"), translateLabel(user, "Preferred Item-Class Label"));
                // Customer-facing labels and the default walk-in customer name follow; each is
                // saved only when non-blank.
                appendString(pageStr, "<h3>" + translateLabel(user, "Customer Fields/Display Label Customization") + "</h3>");
                renderTextInput(pageStr, user, "DefaultWalkinCustomerName", rs.getString("DefaultWalkinCustomerName"), translateLabel(user, "Default Walkin Customer's Name"));
                renderTextInput(pageStr, user, "CustomerLabel", rs.getString("CustomerLabel"), translateLabel(user, "Preferred Customer Label"));
                renderTextInput(pageStr, user, "ContactNameLabel", rs.getString("ContactNameLabel"), translateLabel(user, "Preferred Contact-Name Label"));
                renderTextInput(pageStr, user, "CompanyNameLabel", rs.getString("CompanyNameLabel"), translateLabel(user, "Preferred Company-Name Label"));
                renderTextInput(pageStr, user, "WebsiteLabel", rs.getString("WebsiteLabel"), translateLabel(user, "Preferred Website  Label"));
                renderTextInput(pageStr, user, "SpecialNotesLabel", rs.getString("SpecialNotesLabel"), translateLabel(user, "Preferred Special-Notes  Label"));
                renderTextInput(pageStr, user, "PatronizationLabel", rs.getString("PatronizationLabel"), translateLabel(user, "Preferred Patronization Label"));
                appendString(pageStr, "<h3>" + translateLabel(user, "Sales Display Label Customization") + "</h3>");
                renderTextInput(pageStr, user, "SalesLabel", rs.getString("SalesLabel"), translateLabel(user, "Preferred Sales Label"));
                renderTextInput(pageStr, user, "InvoiceLabel", rs.getString("InvoiceLabel"), translateLabel(user, "Preferred Invoice Label"));
                renderTextInput(pageStr, user, "QuotationLabel", rs.getString("QuotationLabel"), translateLabel(user, "Preferred Quotation Label"));
                renderTextInput(pageStr, user, "FundNoteLabel", rs.getString("FundNoteLabel"), translateLabel(user, "Preferred Fund-Note Label"));
                renderTextInput(pageStr, user, "WayBillLabel", rs.getString("WayBillLabel"), translateLabel(user, "Preferred WayBill Label"));
                // Closes Labels and opens the Printing pane, which holds layouts, header options
                // and printout flags.
                appendString(pageStr, "     </div>    <div id=\"" + idPrefix + "tab3\" class=\"tab-pane\">   \n");
                // The thank-you message uses the htmleditable editor with maxlength 500 and 2
                // rows. It is saved through the HTML-keeping helper.
                renderTextArea(pageStr, user, "ThankYouMessage", rs.getString("ThankYouMessage"), (user.getCustomerLabel() + "'s " + translateLabel(user, "Printout Thank You Message")), "htmleditable", false, "maxlength", "500", "rows", "2");
                // Each document type has its own print-layout column with values 0, 1 or 2. The
                // on-screen order is invoice (PrintLayout), quotation (PrintLayout3), receipts
                // (PrintLayout2), fund notes (PrintLayout4) and payment vouchers (PrintLayout5),
                // so column numbers do not follow display order.
                writeFormGroupField(pageStr, user, user.getInvoiceLabel() + " " + translateLabel(user, "Print-out Type"),
                        new StringBuilder().append("<select class=\"form-control\" name=\"PrintLayout\"  ><option value=\"0\"").append((rs.getInt("PrintLayout") == 0) ? " selected" : "").append(" >Common Office Printer (A4 , Legal,A5 etc)</option>")
                        .append("<option value=\"1\" ").append((rs.getInt("PrintLayout") == 1) ? " selected" : "").append(" >").append(translateLabel(user, "POS Printer")).append("</option>")
                        .append("<option value=\"2\" ").append((rs.getInt("PrintLayout") == 2) ? " selected" : "").append(" >").append(translateLabel(user, "Custom Print Template")).append("</option>")
                        .append("    </select>").toString());

                writeFormGroupField(pageStr, user, user.getQuotationLabel() + " " + translateLabel(user, "Print-out Type"),
                        new StringBuilder().append("<select class=\"form-control\" name=\"PrintLayout3\"  ><option value=\"0\"").append((rs.getInt("PrintLayout3") == 0) ? " selected" : "").append(" >Common Office Printer (A4 , Legal,A5 etc)</option>")
                        .append("<option value=\"1\" ").append((rs.getInt("PrintLayout3") == 1) ? " selected" : "").append(" >").append(translateLabel(user, "POS Printer")).append("</option>")
                        .append("<option value=\"2\" ").append((rs.getInt("PrintLayout3") == 2) ? " selected" : "").append(" >").append(translateLabel(user, "Custom Print Template")).append("</option>")
                        .append("    </select>").toString());
                writeFormGroupField(pageStr, user, translateLabel(user, "Receipts") + " " + translateLabel(user, "Print-out Type"),
                        new StringBuilder().append("<select class=\"form-control\" name=\"PrintLayout2\" ><option value=\"0\"").append((rs.getInt("PrintLayout2") == 0) ? " selected" : "")
                        .append(" >Common Office Printer (A4 , Legal,A5 etc)</option>")
                        .append("<option value=\"1\" ").append((rs.getInt("PrintLayout2") == 1) ? " selected" : "").append(" >").append(translateLabel(user, "POS Printer")).append("</option>")
                        .append("<option value=\"2\" ").append((rs.getInt("PrintLayout2") == 2) ? " selected" : "").append(" >").append(translateLabel(user, "Custom Print Template")).append("</option>")
                        .append("    </select> \n").toString());
                writeFormGroupField(pageStr, user, "Fund " + user.getFundNoteLabel() + "s " + translateLabel(user, "Print-out Type"),
                        new StringBuilder().append("<select class=\"form-control\" name=\"PrintLayout4\" ><option value=\"0\"").append((rs.getInt("PrintLayout4") == 0) ? " selected" : "")
                        .append(" >Common Office Printer (A4 , Legal,A5 etc)</option>")
                        .append("<option value=\"1\" ").append((rs.getInt("PrintLayout4") == 1) ? " selected" : "").append(" >").append(translateLabel(user, "POS Printer")).append("</option>")
                        .append("<option value=\"2\" ").append((rs.getInt("PrintLayout4") == 2) ? " selected" : "").append(" >").append(translateLabel(user, "Custom Print Template")).append("</option>")
                        .append("    </select> \n").toString());
                writeFormGroupField(pageStr, user, "Payment-Voucher " + translateLabel(user, "Print-out Type"),
                        new StringBuilder().append("<select class=\"form-control\" name=\"PrintLayout5\" ><option value=\"0\"").append((rs.getInt("PrintLayout5") == 0) ? " selected" : "")
                        .append(" >Common Office Printer (A4 , Legal,A5 etc)</option>")
                        .append("<option value=\"1\" ").append((rs.getInt("PrintLayout5") == 1) ? " selected" : "").append(" >").append(translateLabel(user, "POS Printer")).append("</option>")
                        .append("<option value=\"2\" ").append((rs.getInt("PrintLayout5") == 2) ? " selected" : "").append(" >").append(translateLabel(user, "Custom Print Template")).append("</option>")
                        .append("    </select> \n").toString());

                // POS printer font size and page width are always shown, whichever layout is
                // chosen.
                appendString(pageStr, "    <div id=\"" + idPrefix + "posprinter\" > ");
                renderTextInput(pageStr, user, "LinePrinterFontSize", rs.getString("LinePrinterFontSize"), translateLabel(user, "POS Printer Font Size(in PX)"));
                renderTextInput(pageStr, user, "LinePrinterWidth", rs.getString("LinePrinterWidth"), translateLabel(user, "POS Printer Page Width (in Inches)"));
                appendString(pageStr, "</div> ");
                // The font list uses ":" as the separator because single entries contain commas.
                // For example "Arial,Tahoma,Helvetica,sans-serif" is one option and "Arial Black,
                // sans-serif" another.
                String PrintPageFontFamily = rs.getString("PrintPageFontFamily");
                writeSelectFormGroup(pageStr, user, "PrintPageFontFamily", PrintPageFontFamily, "Print Page Font Family", true,
                        "Arial,Tahoma,Helvetica,sans-serif:Arial,sans-serif:Arial Black, sans-serif:Comic Sans-MS, sans-serif:cursive, sans-serif:"
                        + "Verdana, sans-serif:Geneva, sans-serif:Impact, sans-serif:Charcoal, sans-serif:Trebuchet MS, sans-serif:"
                        + "Helvetica, sans-serif:Helvetica Neue, sans-serif:Lato, sans-serif:Roboto, sans-serif:"
                        + "sans-serif:Times New Roman, serif:Times, serif:Georgia, serif:Palatino Linotype, serif:Book Antiqua, serif:Palatino, serif:serif:"
                        + "Courier, monospace:Courier New, monospace:Lucida Console, monospace:Monaco, monospace:monospace",
                        ":", "maxlength", "50");
                // The header checkbox flips two divs at once. They start in opposite states
                // (blank-offset shown when PrintHeader is 0, header options shown when it is 1),
                // so exactly one stays visible.
                renderCheckboxWithScript(pageStr, user, "PrintHeader", "1", "0", (rs.getInt("PrintHeader") == 1),
                        "Transaction Printout, print page header",
                        "toggleDiv('" + idPrefix + "noprintheaderoptions');toggleDiv('" + idPrefix + "printheaderoptions');");
                appendString(pageStr, "<div id=\"" + idPrefix + "noprintheaderoptions\" style=\"" + (((rs.getInt("PrintHeader") == 1)) ? "display:none;" : "") + "\" >");
                appendString(pageStr, "<p class=\"center right\">" + translateLabel(user, "What offset/margin should be left blank at the top") + "</p>");
                renderTextInput(pageStr, user, "NoPrintHeaderOffset", rs.getString("NoPrintHeaderOffset"), translateLabel(user, "Blank header print offset (in inches)"));
                appendString(pageStr, "</div>");
                // Header style, logo, name, location and watermark options all sit inside this div
                // and are shown only while header printing is on.
                appendString(pageStr, "<div id=\"" + idPrefix + "printheaderoptions\" style=\"border:1px solid #ccc;padding-left:20px;padding-top:10px;" + (((rs.getInt("PrintHeader") == 0)) ? "display:none;" : "") + "\" >");
                writeFormGroupField(pageStr, user, (translateLabel(user, " Header Style")),
                        new StringBuilder().append("<select class=\"form-control\" name=\"PrintHeaderStyle\"  ><option value=\"0\"").append((rs.getInt("PrintHeaderStyle") == 0) ? " selected" : "").append(" >").append(translateLabel(user, "Company info left centered, Logo right")).append("</option>")
                        .append("<option value=\"1\" ").append((rs.getInt("PrintHeaderStyle") == 1) ? " selected" : "").append(" >").append(translateLabel(user, "Company info right centered, Logo left")).append("</option>")
                        .append("<option value=\"2\" ").append((rs.getInt("PrintHeaderStyle") == 2) ? " selected" : "").append(" >").append(translateLabel(user, "Big Logo left, Company info right and small,Transaction Title under ")).append("</option>")
                        .append("<option value=\"3\" ").append((rs.getInt("PrintHeaderStyle") == 3) ? " selected" : "").append(" >").append(translateLabel(user, "Big Logo right, Company info left and small,Transaction Title under ")).append("</option>")
                        .append("<option value=\"4\" ").append((rs.getInt("PrintHeaderStyle") == 4) ? " selected" : "").append(" >").append(translateLabel(user, "Transaction Title right, Big Logo left, Company info left and small ")).append("</option>")
                        .append("<option value=\"5\" ").append((rs.getInt("PrintHeaderStyle") == 5) ? " selected" : "").append(" >").append(translateLabel(user, "Transaction Title left, Big Logo right, Company info right and small")).append("</option>")
                        .append("    </select>").toString());
                renderCheckboxWithScript(pageStr, user, "PrintCompanyLogo", "1", "0",
                        ((rs.getInt("PrintCompanyLogo") == 1)), "Print " + user.getCompanyLabel() + " logo", null);
                renderCheckboxWithScript(pageStr, user, "PrintCompanyName", "1", "0",
                        ((rs.getInt("PrintCompanyName") == 1)), "Print " + user.getCompanyLabel() + " name", null);
                renderCheckboxWithScript(pageStr, user, "PrintLocationNameAsCompanyName", "1", "0",
                        ((rs.getInt("PrintLocationNameAsCompanyName") == 1)), "Print " + user.getOfficeLocationLabel() + " name as " + user.getCompanyLabel() + " name", null);
                renderCheckboxWithScript(pageStr, user, "PrintLocationSpecific", "1", "0",
                        ((rs.getInt("PrintLocationSpecific") == 1)), "Print " + user.getOfficeLocationLabel() + " specific information", null);
                renderCheckboxWithScript(pageStr, user, "PrintWaterMark", "1", "0",
                        ((rs.getInt("PrintWaterMark") == 1)), "Print " + user.getCompanyLabel() + " name as background watermark", null);
                // Closes the header-options div; the customer info, balance and invoice printout
                // flags after it are visible regardless of PrintHeader.
                appendString(pageStr, "</div>");
                renderCheckboxWithScript(pageStr, user, "ShowCustomerInfoOnPrintout", "1", "0",
                        ((rs.getInt("ShowCustomerInfoOnPrintout") == 1)), "Transaction Printouts, show  " + user.getCustomerLabel() + "'s Information", null);
                renderCheckboxWithScript(pageStr, user, "ShowCustomerBalanceOnPrintout", "1", "0",
                        ((rs.getInt("ShowCustomerBalanceOnPrintout") == 1)), "Transaction Printouts, show  " + user.getCustomerLabel() + "'s Current Balance", null);
                renderCheckboxWithScript(pageStr, user, "ShowCustomerBalanceBFCDOnPrintout", "1", "0",
                        ((rs.getInt("ShowCustomerBalanceBFCDOnPrintout") == 1)), "Transaction Printouts, show " + user.getCustomerLabel() + "'s Balance Brought Forward/Carried Down", null);
                renderCheckboxWithScript(pageStr, user, "ShowCASH_CREDITonInvoice", "1", "0",
                        ((rs.getInt("ShowCASH_CREDITonInvoice") == 1)), "" + user.getInvoiceLabel() + " Printouts, add  CASH or CREDIT  to " + user.getInvoiceLabel() + " Title", null);
                renderCheckboxWithScript(pageStr, user, "InvoicePrintWareHouse", "1", "0",
                        ((rs.getInt("InvoicePrintWareHouse") == 1)), "" + user.getInvoiceLabel() + " Printout, print the " + user.getWareHouseLabel() + " column", null);
                renderCheckboxWithScript(pageStr, user, "ShowProductsDescInInv", "1", "0",
                        ((rs.getInt("ShowProductsDescInInv") == 1)), "Show Product/" + user.getServiceLabel() + " full description in " + user.getInvoiceLabel() + " print-outs", null);
                renderCheckboxWithScript(pageStr, user, "ShowProductsImageInInv", "1", "0",
                        ((rs.getInt("ShowProductsImageInInv") == 1)), "Show Product/" + user.getServiceLabel() + " image in " + user.getInvoiceLabel() + " print-outs", null);
                renderCheckboxWithScript(pageStr, user, "LogShowReopenedPrintouts", "1", "0",
                        ((rs.getInt("LogShowReopenedPrintouts") == 1)), "Log and Show Re-Opened Transaction Printouts", null);
                // The authenticity checkbox toggles the barcode-type div; the select inside is
                // still submitted while hidden.
                renderCheckboxWithScript(pageStr, user, "PrintedTransactionAuthenticity", "1", "0",
                        ((rs.getInt("PrintedTransactionAuthenticity") == 1)), "Printout Authenticity Verification System", "toggleDiv('" + idPrefix + "BARCODEdiv')");
                // Compared case-insensitively with "QR", "Code128", "Code128A" and "Code128B"; the
                // stored value is expected to be non-null.
                String PrintedTransactionAuthenticityBCode = rs.getString("PrintedTransactionAuthenticityBCode");
                appendString(pageStr, "<div id=\"" + idPrefix + "BARCODEdiv\" style=\"" + ((rs.getInt("PrintedTransactionAuthenticity") == 0) ? "display:none;" : "") + "\" >");
                writeFormGroupField(pageStr, user, translateLabel(user, "Printout authenticity verification BARCODE type"),
                        new StringBuilder().append("<select class=\"form-control\" name=\"PrintedTransactionAuthenticityBCode\" > \t\t\t\t<option value=\"QR\" ").append((PrintedTransactionAuthenticityBCode.equalsIgnoreCase("QR")) ? " selected " : "").append(">").append(translateLabel(user, "QR Code")).append("</option>").append("\t\t\t\t<option value=\"Code128\" ").append((PrintedTransactionAuthenticityBCode.equalsIgnoreCase("Code128")) ? " selected " : "").append(">").append(translateLabel(user, "Code128")).append("</option>").append("\t\t\t\t<option value=\"Code128A\" ").append((PrintedTransactionAuthenticityBCode.equalsIgnoreCase("Code128A")) ? " selected " : "").append(">").append(translateLabel(user, "Code128A")).append("</option>").append("\t\t\t\t<option value=\"Code128B\" ").append((PrintedTransactionAuthenticityBCode.equalsIgnoreCase("Code128B")) ? " selected " : "").append(">").append(translateLabel(user, "Code128B")).append("</option>").append("</select> ").toString());
                appendString(pageStr, "</div>");
                // Closes Printing and opens the Others pane (tab8): approval and supplier
                // settings, plus stock options.
                appendString(pageStr, "</div><div id=\"" + idPrefix + "tab8\" class=\"tab-pane\">   \n");
                renderCheckboxWithScript(pageStr, user, "ExpenseAutoApproved", "1", "0",
                        ((rs.getInt("ExpenseAutoApproved") == 1)), "Expenses are automatically approved", null);
                renderCheckboxWithScript(pageStr, user, "PVoucherAutoApproved", "1", "0",
                        ((rs.getInt("PVoucherAutoApproved") == 1)), "Payment Vouchers are automatically approved", null);
                renderCheckboxWithScript(pageStr, user, "BankLodgementAutoApproved", "1", "0",
                        ((rs.getInt("BankLodgementAutoApproved") == 1)), "Bank Lodgements are automatically approved", null);
                renderCheckboxWithScript(pageStr, user, "EnforceSupplierCreditLimitation", "1", "0",
                        ((rs.getInt("EnforceSupplierCreditLimitation") == 1)), "Enforce " + user.getSupplierLabel() + "s Credit Limitation During Transactions", null);
                renderCheckboxWithScript(pageStr, user, "SupplierJournalAutoExpense", "1", "0",
                        ((rs.getInt("SupplierJournalAutoExpense") == 1)), "Always register expenditure when writing " + user.getSupplierLabel() + "s DEBIT journal", null);
                // Stock expiry and barcode scanning are offered only when the signed-in user's
                // loaded settings buy/sell or produce products. Those flags may differ from the
                // row being edited, and the save branch writes both columns unconditionally.
                if (user.getBuySellProducts() == 1 || user.getProduceProducts() == 1) {
                    renderCheckboxWithScript(pageStr, user, "StockExpires", "1", "0",
                            ((rs.getInt("StockExpires") == 1)), "Products/Stocks Can Expire", null);
                    renderCheckboxWithScript(pageStr, user, "BarcodeScanner", "1", "0",
                            ((rs.getInt("BarcodeScanner") == 1)), "Use BarCode Scanner", null);
                }
                // Closes Others and opens the E-Mail pane (tab5).
                appendString(pageStr, "\n</div>    <div id=\"" + idPrefix + "tab5\" class=\"tab-pane\">   \n");
                renderCheckboxWithScript(pageStr, user, "MailEnabled", "1", "0",
                        ((rs.getInt("MailEnabled") == 1)), "Allow Mail Sending", null);
                renderCheckboxWithScript(pageStr, user, "MailDailyReportEnabled", "1", "0",
                        ((rs.getInt("MailDailyReportEnabled") == 1)), "Allow Daily Report Mail", null);
                // Instant e-mail of customer transactions toggles the format selector below, where
                // 1 means PDF attachment and 0 means HTML in the mail body.
                renderCheckboxWithScript(pageStr, user, "EmailCustomerTransaction", "1", "0",
                        ((rs.getInt("EmailCustomerTransaction") == 1)),
                        "Instantly send " + user.getCustomerLabel() + " Transaction Printouts via Email", "toggleDiv('" + idPrefix + "EmailCustomerTransactionoptions')");
                appendString(pageStr, "<div id=\"" + idPrefix + "EmailCustomerTransactionoptions\"  style=\"" + (((rs.getInt("EmailCustomerTransaction") == 0)) ? "display:none;" : "") + "\">");
                writeFormGroupField(pageStr, user, user.getCustomerLabel() + " " + translateLabel(user, "Transaction Email content format"),
                        new StringBuilder().append("<select class=\"form-control\" name=\"EmailCustomerTransactionPDF\" ><option value=\"1\"").append((rs.getInt("EmailCustomerTransactionPDF") == 1) ? " selected" : "").append(" >").append(translateLabel(user, "PDF attachment")).append("</option>")
                        .append("<option value=\"0\"").append((rs.getInt("EmailCustomerTransactionPDF") == 0) ? " selected" : "").append(" >").append(translateLabel(user, "HTML in mail body")).append("</option>")
                        .append("    </select>").toString());
                appendString(pageStr, "\n</div> \n");
                // The provider select always offers 0 (custom mail host). A second hosted option,
                // value 5, is added only when isWeb is set. Choosing 0 shows the host, port and
                // password block and any other value hides it.
                writeFormGroupField(pageStr, user, translateLabel(user, "Mail Service Provider"),
                        new StringBuilder().append("<select class=\"form-control\" name=\"MailProvider\" onchange=\" if(this.value=='0') $('#").append(idPrefix).append("othermailproviders').show(); else $('#").append(idPrefix).append("othermailproviders').hide(); \" > ")
                        .append("    <option value=\"0\" ").append((rs.getInt("MailProvider") == 0) ? " selected" : "").append(" >").append(translateLabel(user, "Custom Mail Host")).append("</option> ")
                        .append((this.isWeb) ? "     <option value=\"5\" " + (rs.getInt("MailProvider") == 5 ? " selected" : "") + " >" + translateLabel(user, "ERPREV Mail Service ") + "</option> " : "")
                        .append("</select> ").toString());
                renderEmailInput(pageStr, user, "MailUserName", rs.getString("MailUserName"), translateLabel(user, "Mail Username(Reply-To Address)"));
                // The custom-host block starts hidden only when isWeb is set and the stored
                // provider is above 0. Otherwise it is shown, including for a stored non-zero
                // provider when isWeb is off.
                appendString(pageStr, "    <div id=\"" + idPrefix + "othermailproviders\" style=\"");
                if (this.isWeb && rs.getInt("MailProvider") > 0) {
                    appendString(pageStr, "display:none");
                }
                appendString(pageStr, "\"> ");
                // The password input is deliberately rendered empty so the stored password is
                // never echoed into the page; the save branch keeps it unless a new one is typed.
                renderTextInput(pageStr, user, "MailPassword", "", translateLabel(user, "Mail Password"));
                renderTextInput(pageStr, user, "MailHost", rs.getString("MailHost"), translateLabel(user, "Mail Host"));
                renderTextInput(pageStr, user, "MailPort", rs.getString("MailPort"), translateLabel(user, "Mail Port"));
                // SSL mode values 0, 1 and 2 map to None, SSL/TLS and STARTTLS through the
                // parallel value and label lists.
                writeSelectFormGroupLabeled(pageStr, user, "MailUseSSL", rs.getString("MailUseSSL"), "Mail server requires SSL/TLS connection", false, "0,1,2", "None,SSL/TLS,STARTTLS");
                renderCheckboxWithScript(pageStr, user, "MailByUsersAcctEnabled", "1", "0",
                        ((rs.getInt("MailByUsersAcctEnabled") == 1)), "Allow " + user.getUserLabel() + "s  use their personal e-mail accounts for  sending emails", null);
                // Closes the custom-host block; the BCC option after it is shown for every
                // provider and refers to the Mail-Username entered above.
                appendString(pageStr, "\n</div> \n");
                renderCheckboxWithScript(pageStr, user, "BCCAllMailToUserName", "1", "0",
                        ((rs.getInt("BCCAllMailToUserName") == 1)), "BCC All Sent Mails to the Mail-Username specified above", null);
                // Closes E-Mail and opens the SMS pane (tab9).
                appendString(pageStr, "\n</div>    <div id=\"" + idPrefix + "tab9\" class=\"tab-pane\">   \n");
                renderCheckboxWithScript(pageStr, user, "SMSEnabled", "1", "0",
                        ((rs.getInt("SMSEnabled") == 1)), "Allow Sending of SMS", null);
                renderLabeledInput(pageStr, user, false, translateLabel(user, "Sender Name/Title"), "name", "SMSSender", "value", rs.getString("SMSSender"), "maxlength", "11");
                // Explains the URL template: the [MOBILE], [SENDER] and [MESSAGE] tokens in the
                // SMS API text mark where the number, sender and message go, with a sample URL.
                appendString(pageStr, new StringBuilder().append("<div class='callout callout-info '>").append(translateLabel(user, "The part where the Mobile Number would be should be replaced with")).append(" [MOBILE]").append("<br/>").append(translateLabel(user, "The part where the Sender would be should be replaced with")).append(" [SENDER]").append("<br/>").append(translateLabel(user, "The part where the Message would be should be replaced with")).append(" [MESSAGE] ").append("<br/>eg http://thesmsapiurl.com/sms?username=username&password=password&mobile=[MOBILE]&sender=[SENDER]&message=[MESSAGE]").append("</div>").toString());
                renderTextArea(pageStr, user, "SMSAPIURL", rs.getString("SMSAPIURL"), translateLabel(user, "SMS API"), null, false, "rows", "4");
                renderCheckboxWithScript(pageStr, user, "SMSMultiple", "1", "0",
                        ((rs.getInt("SMSMultiple") == 1)), translateLabel(user, "SMS API accepts multiple Mobile Numbers separated by comma"), null);
                renderCheckboxWithScript(pageStr, user, "SMSCustomerTransaction", "1", "0",
                        ((rs.getInt("SMSCustomerTransaction") == 1)),
                        "Instantly send " + user.getCustomerLabel() + " Transaction status via SMS", null);
                // Lists the bracketed insert-parameters that may be used in the four transaction
                // alert templates that follow.
                appendString(pageStr, new StringBuilder().append("\n<div class='callout callout-info'>").append(translateLabel(user, "You can use the following insert-parameters to construct the message")).append(": <br/>").append("[CONTACTNAME], [TRANSACTIONTYPE], [TRANSACTIONID], [AMOUNT], [CUSTOMERID], [DESCRIPTION], [AMOUNTPAID], [CURRENTBALANCE]").append("</div>").toString());
                renderTextArea(pageStr, user, "SMSInvoice", rs.getString("SMSInvoice"), translateLabel(user, "Registered") + " " + user.getCustomerLabel() + "'s " + user.getInvoiceLabel() + " " + translateLabel(user, "transaction alert message"), null, false,
                        "rows", "3");
                renderTextArea(pageStr, user, "SMSInvoiceW", rs.getString("SMSInvoiceW"), translateLabel(user, "Walkin") + " " + user.getCustomerLabel()
                        + "'s " + user.getInvoiceLabel() + " " + translateLabel(user, "transaction alert message"), null, false, "rows", "3");
                renderTextArea(pageStr, user, "SMSReceipt", rs.getString("SMSReceipt"), translateLabel(user, "Payment Receipt") + " " + translateLabel(user, "transaction alert message"), null, false,
                        "rows", "3");
                renderTextArea(pageStr, user, "SMSFundNote", rs.getString("SMSFundNote"), user.getFundNoteLabel() + " " + translateLabel(user, "transaction alert message"), null, false,
                        "rows", "3");
                // Closes SMS and opens the Reversals pane (tab6). Its note says 0 disables
                // reverting, cancelling, editing or deleting for that kind of record.
                appendString(pageStr, new StringBuilder().append("</div><div id=\"").append(idPrefix).append("tab6\" class=\"tab-pane\"> ").append("<div class='callout callout-info center'>").append(translateLabel(user, "NOTE: You can enter 0 to completely disable Revertion/Cancellation/Editing/Deletion  where applicable")).append("</div>").toString());
                renderIntegerInput(pageStr, user, "InvoiceRevertionLimit", rs.getString("InvoiceRevertionLimit"), translateLabel(user, "Days after which an " + user.getInvoiceLabel() + "/" + user.getQuotationLabel() + " cannot be Reverted/Canceled"));
                renderIntegerInput(pageStr, user, "ReceiptRevertionLimit", rs.getString("ReceiptRevertionLimit"), translateLabel(user, "Days after which a Payment Receipt  cannot be Reverted/Canceled"));
                renderIntegerInput(pageStr, user, "JournalRevertionLimit", rs.getString("JournalRevertionLimit"), translateLabel(user, "Days after which a Journal Transaction  cannot be Reverted/Canceled"));
                renderIntegerInput(pageStr, user, "ExpenseEditLimit", rs.getString("ExpenseEditLimit"), translateLabel(user, "Days after which an Expense/Payment-Voucher record  cannot be Edited/Deleted"));
                renderIntegerInput(pageStr, user, "StockIntakeEditLimit", rs.getString("StockIntakeEditLimit"), translateLabel(user, "Days after which a Stock-Intake/Transfers/Adjustment Record   cannot be Edited/Deleted"));
                renderIntegerInput(pageStr, user, "BankTransRevertionLimit", rs.getString("BankTransRevertionLimit"), translateLabel(user, "Days after which Bank Lodgements/Withdrawals   cannot be Edited/Deleted"));
                // Closes Reversals and opens the sales pane (tab7), which holds customer rules,
                // pricing, invoicing, discounts, loyalty points and referrals.
                appendString(pageStr, "</div><div id=\"" + idPrefix + "tab7\" class=\"tab-pane\"> ");
                // Service-participation tracking is offered only when the user's loaded settings
                // render services. Material usage also needs raw materials to be in use.
                if (user.getRenderServices() == 1) {
                    renderCheckboxWithScript(pageStr, user, "TrackServiceParticipants", "1", "0",
                            ((rs.getInt("TrackServiceParticipants") == 1)), "Track " + user.getStaffLabel() + " participation in rendered " + user.getServiceLabel() + "(s)", null);
                }
                if (user.getUseRawMaterials() == 1 && user.getRenderServices() == 1) {
                    renderCheckboxWithScript(pageStr, user, "MaterialUsageRenderedService", "1", "0",
                            ((rs.getInt("MaterialUsageRenderedService") == 1)), "Auto register " + user.getMaterialLabel() + " usage for rendered " + user.getServiceLabel() + "(s)", null);
                }
                renderCheckboxWithScript(pageStr, user, "EnforceCreditLimitation", "1", "0",
                        ((rs.getInt("EnforceCreditLimitation") == 1)), "Enforce Registered " + user.getCustomerLabel() + "s Credit Limitation During Transactions", null);

                renderCheckboxWithScript(pageStr, user, "CustomerMobileNumberCompulsory", "1", "0",
                        ((rs.getInt("CustomerMobileNumberCompulsory") == 1)), "" + user.getCustomerLabel() + " Mobile Number is compulsory", null);
                renderCheckboxWithScript(pageStr, user, "UniqueMobileNumbers", "1", "0",
                        ((rs.getInt("UniqueMobileNumbers") == 1)), "" + user.getCustomerLabel() + " Mobile Numbers should be unique", null);
                renderIntegerInput(pageStr, user, "MobileNumberLength", rs.getString("MobileNumberLength"), translateLabel(user, "Mobile Number Fixed Length ( enter 0 to ignore )"));
                renderCheckboxWithScript(pageStr, user, "CustomerEmailCompulsory", "1", "0",
                        ((rs.getInt("CustomerEmailCompulsory") == 1)), "" + user.getCustomerLabel() + " E-Mail is compulsory", null);
                renderCheckboxWithScript(pageStr, user, "UniqueCustomerEmails", "1", "0",
                        ((rs.getInt("UniqueCustomerEmails") == 1)), "" + user.getCustomerLabel() + " E-Mail should be unique", null);
                renderCheckboxWithScript(pageStr, user, "CustomerCoyNameUse", "1", "0",
                        ((rs.getInt("CustomerCoyNameUse") == 1)), "Allow use of " + user.getCustomerLabel() + " " + user.getCompanyNameLabel() + "", null);
                renderCheckboxWithScript(pageStr, user, "CustomerCoyNameCompulsory", "1", "0",
                        ((rs.getInt("CustomerCoyNameCompulsory") == 1)), "" + user.getCustomerLabel() + " " + user.getCompanyNameLabel() + " is compulsory", null);
                renderCheckboxWithScript(pageStr, user, "UniqueCustomerCoyName", "1", "0",
                        ((rs.getInt("UniqueCustomerCoyName") == 1)), "" + user.getCustomerLabel() + " " + user.getCompanyNameLabel() + " should be unique", null);
                renderCheckboxWithScript(pageStr, user, "UseDefaultRegisteredCustomer", "1", "0",
                        ((rs.getInt("UseDefaultRegisteredCustomer") == 1)), "Show Default Registered " + user.getCustomerLabel() + " During Transactions", null);
                renderCheckboxWithScript(pageStr, user, "UseWalkinCustomer", "1", "0",
                        ((rs.getInt("UseWalkinCustomer") == 1)), "Allow use of Walkin-" + user.getCustomerLabel() + " During Transactions", null);

                renderCheckboxWithScript(pageStr, user, "AllowAddNotesToInvoiceItems", "1", "0",
                        ((rs.getInt("AllowAddNotesToInvoiceItems") == 1)), "Allow additional notes in " + user.getInvoiceLabel() + " items", null);
                renderCheckboxWithScript(pageStr, user, "CustomersCanProdSpecDiscRate", "1", "0",
                        ((rs.getInt("CustomersCanProdSpecDiscRate") == 1)), "" + user.getCustomerLabel() + "s  can get  Specific  Price-Rates for " + user.getProductLabel() + "(s)/" + user.getServiceLabel() + "(s)", null);
                renderCheckboxWithScript(pageStr, user, "AllowDiscountPriceLevels", "1", "0",
                        ((rs.getInt("AllowDiscountPriceLevels") == 1)), "Allow " + user.getCustomerLabel() + " Price Level Reduction Switching", null);
                // Selling-below-cost control and, further down, free-quantity, warehouse approval
                // and in-stock filtering appear only when products are bought/sold or produced.
                if (user.getBuySellProducts() == 1 || user.getProduceProducts() == 1) {
                    renderCheckboxWithScript(pageStr, user, "CheckPreventSellingBelowCost", "1", "0",
                            ((rs.getInt("CheckPreventSellingBelowCost") == 1)), "Check/Prevent Selling below Cost Price", null);
                }
                renderCheckboxWithScript(pageStr, user, "AllowWholeSalePriceSwitching", "1", "0",
                        ((rs.getInt("AllowWholeSalePriceSwitching") == 1)), "Allow Whole Sale Price Switching", null);
                renderCheckboxWithScript(pageStr, user, "AllowSellingPriceVariation", "1", "0",
                        ((rs.getInt("AllowSellingPriceVariation") == 1)), "Allow Selling Price Variations", null);
                // Auto price mode stores 0 for whole numbers and 2 for fractions; it is saved
                // without a blank check.
                writeFormGroupField(pageStr, user, translateLabel(user, "Auto Calculated Price Mode"),
                        new StringBuilder().append("<select class=\"form-control\" name=\"AutoPriceDPlaces\" ><option value=\"0\"").append((rs.getInt("AutoPriceDPlaces") == 0) ? " selected" : "").append(" >").append(translateLabel(user, "Whole number only")).append("</option>").append("<option value=\"2\"").append((rs.getInt("AutoPriceDPlaces") == 2) ? " selected" : "").append(" >").append(translateLabel(user, "Fraction Allowed")).append("</option>").append("    </select>").toString());
                if (user.getBuySellProducts() == 1 || user.getProduceProducts() == 1) {
                    renderCheckboxWithScript(pageStr, user, "BuyNXqtyGetNFree", "1", "0",
                            ((rs.getInt("BuyNXqtyGetNFree") == 1)), "" + user.getCustomerLabel() + "'s can get FREE qty of certain products when they buy certain qty", null);
                    renderCheckboxWithScript(pageStr, user, "InvoicedItemsNeedWHMApproval", "1", "0",
                            ((rs.getInt("InvoicedItemsNeedWHMApproval") == 1)), "Allow " + user.getWareHouseLabel() + "-Manager's approval of collected " + user.getInvoiceLabel() + " items", null);
                    renderCheckboxWithScript(pageStr, user, "ShowOnlyStockAvailableInInvoicing", "1", "0",
                            ((rs.getInt("ShowOnlyStockAvailableInInvoicing") == 1)), "Show only items available in stock during " + user.getInvoiceLabel() + " writing", null);
                }
                renderCheckboxWithScript(pageStr, user, "InvoicedItemsAutoSupplied", "1", "0",
                        ((rs.getInt("InvoicedItemsAutoSupplied") == 1)), "" + user.getInvoiceLabel() + " items/" + user.getServiceLabel() + " are supplied/rendered instantly on purchase", null);
                renderCheckboxWithScript(pageStr, user, "UseVisualInvoicing", "1", "0",
                        ((rs.getInt("UseVisualInvoicing") == 1)), "Allow use of Touch-Only Invoicing Interface", null);
                renderCheckboxWithScript(pageStr, user, "CustomersMakePaymentsDuringInvoicing", "1", "0",
                        ((rs.getInt("CustomersMakePaymentsDuringInvoicing") == 1)), "" + user.getCustomerLabel() + "s pay during " + user.getInvoiceLabel() + " writing", null);
                // Default payment method uses 1 for Bank/POS and 0 for Cash.
                writeFormGroupField(pageStr, user, translateLabel(user, "Default Payment Method"),
                        new StringBuilder().append("<select class=\"form-control\" name=\"DefaultPaymentMethod\" ><option value=\"1\"").append(((rs.getInt("DefaultPaymentMethod") == 1) ? " selected " : "")).append("  >").append(translateLabel(user, "Bank/POS")).append("</option>").append("<option value=\"0\"").append(((rs.getInt("DefaultPaymentMethod") == 0) ? " selected " : "")).append("  >").append(translateLabel(user, "Cash")).append("</option>").append("</select>").toString());
                renderCheckboxWithScript(pageStr, user, "RegCustomerPaysComplete", "1", "0",
                        ((rs.getInt("RegCustomerPaysComplete") == 1)), "Registered " + user.getCustomerLabel() + "s usually pay completely during " + user.getInvoiceLabel() + " writing", null);
                // The discount checkbox toggles the discount-options div. The loyalty-points block
                // is nested inside that div, so it is also hidden while discounts are off.
                renderCheckboxWithScript(pageStr, user, "CustomersCanGetDiscountDuringInvoicing", "1", "0",
                        ((rs.getInt("CustomersCanGetDiscountDuringInvoicing") == 1)), "" + user.getCustomerLabel() + "s can get DISCOUNT during " + user.getInvoiceLabel() + " writing", "toggleDiv('" + idPrefix + "discountoptions')");
                appendString(pageStr, "<div id=\"" + idPrefix + "discountoptions\"  style=\"border: 1px solid #ccc; " + (((rs.getInt("CustomersCanGetDiscountDuringInvoicing") == 0)) ? "display:none;" : "") + "\">");
                renderCheckboxWithScript(pageStr, user, "DirectDiscountEntryAllowed", "1", "0",
                        ((rs.getInt("DirectDiscountEntryAllowed") == 1)), "Allow " + user.getUserLabel() + "s enter DISCOUNT-amount directly during " + user.getInvoiceLabel() + " writing", null);
                renderCheckboxWithScript(pageStr, user, "AllowItemDiscountsOnWrite", "1", "0",
                        ((rs.getInt("AllowItemDiscountsOnWrite") == 1)), "Allow items specific discount  during " + user.getInvoiceLabel() + "/" + user.getQuotationLabel() + " writing", null);
                renderCheckboxWithScript(pageStr, user, "ShowItemDiscountsOnPrintout", "1", "0",
                        ((rs.getInt("ShowItemDiscountsOnPrintout") == 1)), "Show items discount amount/percentage on " + user.getInvoiceLabel() + "/" + user.getQuotationLabel() + " print page", null);
                renderCheckboxWithScript(pageStr, user, "SpecialDiscountAllowed", "1", "0",
                        ((rs.getInt("SpecialDiscountAllowed") == 1)), "Allow Special-Admin-Controlled Auto Discounts", null);
                renderCheckboxWithScript(pageStr, user, "PointAccuSystem", "1", "0",
                        ((rs.getInt("PointAccuSystem") == 1)), "Use the Loyalty Points-Accumulation-Discount system", "toggleDiv('" + idPrefix + "pointdiv')");
                appendString(pageStr, "<div id=\"" + idPrefix + "pointdiv\"  style=\"" + (((rs.getInt("PointAccuSystem") == 0)) ? "display:none;" : "") + "\">");
                // The stored rate is "amount=points", split on "=" into two visible inputs; for
                // "1000=1" they show 1000 and 1, and the value must contain "=" for index 1 to
                // exist. Only the hidden input carries a name, so it alone is posted; the onchange
                // scripts rebuild it by joining the two parts with "=".
                writeFormGroupField(pageStr, user, "" + user.getInvoiceLabel() + "-Amount To Points Rate",
                        new StringBuilder().append("<div class=\"form-group\"><input id=\"").append(idPrefix).append("InvoiceToPointRate\" name=\"InvoiceToPointRate\" type=\"hidden\" value=\"")
                        .append(rs.getString("InvoiceToPointRate")).append("\"/>").append(user.getCurrencyHtmlEntity())
                        .append("<input class=\"form-control2\" id=\"").append(idPrefix).append("InvoiceToPointRate0\"  type=\"text\" size=\"5\"  value=\"").append(rs.getString("InvoiceToPointRate").split("=")[0])
                        .append("\" onchange=\"$$('").append(idPrefix).append("InvoiceToPointRate').value=$$$('").append(idPrefix).append("InvoiceToPointRate0')+'='+$$$('").append(idPrefix).append("InvoiceToPointRate1')\"/>").append("=")
                        .append("<input class=\"form-control2\" id=\"").append(idPrefix).append("InvoiceToPointRate1\"  type=\"text\" size=\"5\"  value=\"").append(rs.getString("InvoiceToPointRate").split("=")[1])
                        .append("\" onchange=\"$$('").append(idPrefix).append("InvoiceToPointRate').value=$$$('").append(idPrefix).append("InvoiceToPointRate0')+'='+$$$('").append(idPrefix).append("InvoiceToPointRate1')\" />Point(s)").append("</div>").toString());
                // Same split-and-join layout for points to discount, where the left part is points
                // and the right part is currency. For example "10=1" shows 10 Point(s) = 1
                // Discount, and the hidden field posts "10=1".
                writeFormGroupField(pageStr, user, "Points To Discount-Amount Rate",
                        new StringBuilder().append("<div class=\"form-group\"><input id=\"").append(idPrefix).append("PointToDiscountRate\" name=\"PointToDiscountRate\" type=\"hidden\" value=\"")
                        .append(rs.getString("PointToDiscountRate")).append("\"/>")
                        .append("<input class=\"form-control2\" id=\"").append(idPrefix).append("PointToDiscountRate0\"  type=\"text\" size=\"5\"  value=\"").append(rs.getString("PointToDiscountRate").split("=")[0])
                        .append("\" onchange=\"$$('").append(idPrefix).append("PointToDiscountRate').value=$$$('").append(idPrefix).append("PointToDiscountRate0')+'='+$$$('").append(idPrefix).append("PointToDiscountRate1')\"/> Point(s)").append(" = ").append(user.getCurrencyHtmlEntity())
                        .append("<input class=\"form-control2\" id=\"").append(idPrefix).append("PointToDiscountRate1\"  type=\"text\" size=\"5\"  value=\"").append(rs.getString("PointToDiscountRate").split("=")[1])
                        .append("\" onchange=\"$$('").append(idPrefix).append("PointToDiscountRate').value=$$$('").append(idPrefix).append("PointToDiscountRate0')+'='+$$$('").append(idPrefix).append("PointToDiscountRate1')\" />Discount").append("</div>").toString());
                renderIntegerInput(pageStr, user, "MinimumPointsRequired", rs.getString("MinimumPointsRequired"), translateLabel(user, "Minimum points needed before point-based-discount can be given"));
                renderCheckboxWithScript(pageStr, user, "SendPointsEarnedSMS", "1", "0",
                        ((rs.getInt("SendPointsEarnedSMS") == 1)), "Send earned/used loyalty-points alert to " + user.getCustomerLabel() + " via SMS", null);
                renderCheckboxWithScript(pageStr, user, "SendPointsEarnedEMail", "1", "0",
                        ((rs.getInt("SendPointsEarnedEMail") == 1)), "Send earned/used loyalty-points alert to  " + user.getCustomerLabel() + " via E-Mail", null);
                // Closes the points div and then the discount-options div that encloses it.
                appendString(pageStr, "</div></div>");
                // The referral-commission checkbox toggles its options div. Commission, minimum
                // invoice amount and maximum frequency are saved unconditionally whatever its
                // state.
                renderCheckboxWithScript(pageStr, user, "CR_Allowed", "1", "0",
                        ((rs.getInt("CR_Allowed") == 1)), "Use " + user.getCustomerLabel() + "-Referral-Commission System ", "toggleDiv('" + idPrefix + "CustomerRefoptions')");
                appendString(pageStr, "<div id=\"" + idPrefix + "CustomerRefoptions\"  style=\"border: 1px solid #ccc; " + (((rs.getInt("CR_Allowed") == 0)) ? "display:none;" : "") + "\">");
                renderTextInput(pageStr, user, "CR_Commision", rs.getString("CR_Commision"), translateLabel(user, "Referral Commission (direct amount or %)"));
                writeDatalistFormGroup(pageStr, user, "CR_MinimumAmount", rs.getString("CR_MinimumAmount"), user.getCurrencyHtmlEntity(), translateLabel(user, "Minimum " + user.getInvoiceLabel() + " Amount before commission can be given"), false, idPrefix);
                renderIntegerInput(pageStr, user, "CR_MaxFrequency", rs.getString("CR_MaxFrequency"), translateLabel(user, "Maximum No. of times commission can be given( Enter 0 to ignore )"));
                appendString(pageStr, "</div>");
                // Closes the sales pane, the tab-content container and the outer tab wrapper
                // opened at the start of the form.
                appendString(pageStr, "</div></div></div>");
                // Adds the standard form controls after the tabs, so they appear below every pane.
                writeDefaultFormControls(pageStr, user, idPrefix);
                // The result is closed only after the last control has read from it.
                rs.close();
                break;
        }
        // Reached in every mode, so a save, a no-op mode or the form view all render through the
        // same call with a translated page title.
        renderResponse(request, response, db, user, (translateLabel(user, "Edit") + " " + user.getOfficeLocationLabel() + " " + translateLabel(user, "Specific Preferences")), pageStr, mode, false);
    }

    // Returns a fixed description naming the page's servlet mapping.
    @Override
    public String getServletInfo() {
        return "Servlet/Page Admin_Sett_Pref_Loc";
    }
}
