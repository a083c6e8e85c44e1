/*
 * Holds one signed-in user's session state: the profile and access list from loadUser, company
 * details from loadCompany, company-wide options from loadSettings and personal options from
 * loadUserSettings. It also holds lookup lists of locations, departments, options, staff and
 * currencies. Most loaders copy each column into a typed field and also into the settings map
 * under the column name, so callers can read either the getters or getSettingInt/getSettingText.
 * Some loaders depend on values set by others: loadCurrencies needs multiCurrency and currencyId
 * from loadSettings, and loadDeptNames compares rows against the deptId from loadUser. The class
 * also builds a preferences script, looks up translations, narrows or widens the access list,
 * rewrites print markup and draws a small text image.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * All state sits in mutable fields, many of them public, and only renderTextImage is synchronized.
 * Callers sharing one instance across threads therefore see fields exactly as the last writer left
 * them.
 */
public class UserContext {

    public boolean initialized=false;
    public int maxRetries=3;
    public boolean debugMode=false;

    public String description = "";
    public String sessionToken = "";
    public int failedLogins = 0;
    public  String userAgent = "";

    public boolean accountLocked = false;
    public int loginAttempts = 0;

    public String csrfParam = "csrf";
    public String csrfToken="";   

    public String timeZoneOffset="+00:00";
    public boolean usingAppClient=false;
    public boolean allowRemember=false;
    public boolean expired=false;
    public boolean passwordReset=false;

    public String adminDbName=null;
    public String dbName=null;


    protected boolean enabled = true;

    // [int]UID, [int]StaffID 
    protected int userId = 0;
    protected int staffId = 0;

    protected String exMail = "";
    protected String mobileNumber = "";
    // [string]Title, [string]FirstName, [string]LastName, [string]ExMail, [string]MobileNumber, [string]Designation, [string]Photo
    protected String firstName;
    protected String lastName;
    protected String title;
    protected String designation;
    protected String photoPath;       

    // [string]Access    
    protected String accessString;
    /**
     * Holds the same IDs as accessString, separated by commas and with no trailing comma. It is
     * "0" when accessString is null, and parseAccessList rebuilds it whenever the access list
     * changes.
     */
    protected String accessCommas;    
    /**
     * This is the parsed form of accessString that hasAccessId searches with containsId. It keeps
     * the order of accessString, which is ascending after restrictAccess or revokeAccess.
     * parseAccessList leaves it unchanged when accessString is null.
     */
    protected int[] accessIds;  


    /**
     * loadUser fills the three access-window fields, using 00:00:00, 24:00:00 and 0,1,2,3,4,5,6
     * when a column is null or empty. This class only stores and returns them and never checks the
     * current time against them.
     */
    protected String accessStartTime=null;
    protected String accessEndTime=null;
    protected String accessDays=null;

    /**
     * These are copied from the user row as given and returned by no getter here, so any reader
     * goes through a subclass or the protected field.
     */
    protected String accessIps=null;
    protected String accessDevices=null;
        
    // [int]LocationID, OfficeLocation [string]
    protected int locationId;
    protected String officeLocation;        
    // [int]DeptID  DeptName [string]
    protected int deptId;
    protected String deptName;

    protected int level;


    //form state messages
    protected String message = null;
    protected String notice = null;
    protected String error = null;
    
    //status
    protected boolean loaded = false;

    protected int clientId = 0;

    protected String companyName;
    protected String companySlogan;
    protected String legalRegistrationNo;
    protected String address;

    protected String country;
    protected String officePhone;
    protected String mobilePhone;
    protected String fax;
    protected String email;//coyEmail
    protected String website;
    protected String logoPath;

    protected int renderServices;
    protected int useRawMaterials;
    protected int buySellProducts;
    protected int produceProducts;
    protected int multiCurrency;
    /**
     * Feature flags from loadSettings are stored as ints. The is... helpers compare them with 1,
     * so any value other than 1, including 2 or a negative number, reads as off.
     */
    protected int multiOfficeLocation = 0;
    protected int printCompanyLogo = 0;
    protected int printCompanyName = 0;
    protected int printLocationSpecific = 0;
    protected int printWaterMark = 0;

    protected int logShowReopenedPrintouts = 0;
    /**
     * These label defaults last only until loadSettings runs. It replaces each of them with
     * whatever the matching column returns, and websiteLabel and thankYouMessage have no default
     * at all.
     */
    protected String quotationLabel = "Quotation";
    protected String staffLabel = "Staff";
    protected String departmentLabel = "Dept";
    protected String userLabel = "User";
    protected String customerLabel = "Customer";
    protected String contactNameLabel = "Contact Name";
    protected String companyNameLabel = "Company Name";
    protected String websiteLabel;
  
    protected String serviceLabel = "Service";
    protected String apptLabel = "Appointment";
    protected String materialLabel = "Raw Material";
    protected String productLabel = "Product";
    protected String fundNoteLabel = "Note";
    protected String categoryLabel = "Category";
    protected String classLabel = "Class";
    protected String thankYouMessage;
    protected String salesLabel = "Sales Name";
    protected String invoiceLabel = "Invoice";
    protected String patronizationLabel = "Patronization";
    protected String companyLabel = "Company";
    protected String wareHouseLabel = "WareHouse";
    protected String supplierLabel = "Supplier";
    protected String officeLocationLabel = "Office_LocationLabel";

    protected int regCustomerPaysComplete = 0;
    protected int customersMakePaymentsDuringInvoicing = 1;
    protected int defaultPaymentMethod = 0;
    protected int customersCanGetDiscountDuringInvoicing = 0;
    protected int customersCanProdSpecDiscRate = 0;
    protected int autoPrintAfterTransactions = 0;
    protected int invoicePrintWareHouse = 0;
    protected int expenseAutoApproved = 1;

    protected int payrollMode = 0;
    protected int printedTransactionAuthenticity = 0;
    protected String printedTransactionAuthenticityBCode = "CODE128C";

    protected int useDefaultRegisteredCustomer = 1;
    /**
     * Default pattern used until loadSettings reads the DateFormart column.
     * buildUserPreferencesScript upper-cases it, so "yyyy-MM-dd" reaches the script as
     * "YYYY-MM-DD".
     */
    protected String dateFormat = "yyyy-MM-dd";

    protected int allowWholeSalePriceSwitching = 0;
    protected int enforceCreditLimitation = 0;
    protected int enforceSupplierCreditLimitation = 0;
    protected int emailCustomerTransaction = 0;

    protected int showCashCreditOnInvoice = 1;
    protected int showCustomerInfoOnPrintout = 1;
    protected int showCustomerBalanceOnPrintout = 1;
    protected int showCustomerBalanceBfcdOnPrintout = 0;  

    protected int currencyId; // - linked to Currency table    
    protected String currencyName;
    protected String currencyWord;
    protected String currencyHtmlEntity;    


    protected int printLayout = 0;
    protected int printLayout2 = 0;
    protected int printLayout3 = 0;
    protected int printLayout4 = 0;
    protected int printLayout5 = 0;

    /**
     * A value of -1 means the user has no personal layout, and getPrintLayout through
     * getPrintLayout5 then fall back to the company printLayout fields. Any other value, including
     * 0, is a real user choice.
     */
    protected int userPrintLayout = -1;
    protected int userPrintLayout2 = -1;
    protected int userPrintLayout3 = -1;
    protected int userPrintLayout4 = -1;
    protected int userPrintLayout5 = -1;

    protected int printHeader = 1;
    protected float noPrintHeaderOffset = (float) 2.0;
    protected int invoicedItemsAutoSupplied = 1;
    protected int invoicedItemsNeedWhmApproval = 1;

    protected int linePrinterFontSize = 10;
    protected float linePrinterWidth = (float) 3.0;
    protected float normalPrinterWidth = (float) 0.0;
    protected float normalPrinterHeight = (float) 0.0;
    protected int barcodeScanner = 0;
    protected int stockExpires = 0;
    protected int allowAddNotesToInvoiceItems = 1;

    /**
     * The six edit and reversal limits are copied from settings as plain ints. Nothing in this
     * class enforces them or checks their range.
     */
    protected int invoiceRevertionLimit = 3;
    protected int receiptRevertionLimit = 1;
    protected int expenseEditLimit = 7;
    protected int stockIntakeEditLimit = 7;
    protected int journalRevertionLimit = 3;
    protected int bankTransRevertionLimit = 3;

    //mail
    protected int mailProvider = 0;
    protected String mailUserName;
    protected String mailPassword;
    protected String mailHost;
    protected int mailPort = 25;
    protected int mailUseSsl = 0;
    protected int mailEnabled = 0;
    protected int mailByUsersAcctEnabled = 0;
    protected int mailDailyReportEnabled = 0;
    protected int evetBroadCastAllowed = 0;
    protected int useProductsAttributes = 0;
    protected int showProductsDescInInv = 0;
    protected int useVisualInvoicing = 0;

    public int taxEnabled = 0;
    /**
     * Stored in settings as a Float. getSettingInt("VatRate") would fail on text such as "7.5", so
     * read it through this field or getSettingText.
     */
    public float vatRate = (float) 0.0;
    public int vatInclusive = 1;

    protected int smsEnabled = 0;
    protected String smsSender = "";
    protected String smsApiUrl = "";
    protected int smsMultiple = 0;
    protected int smsCustomerTransaction = 0;

    protected String uiTheme="";
    protected String autoLoad;
    protected String dashBoardGadgets;

    //user preference currency
    public int currencyChoice = 0;

    protected String uMailUserName = "";
    protected String uMailPassword = "";
    protected int notificationAllowed = 0;
    protected int notificationTone = 0;

    //logging context for this user
    public String ipAddress = "";
    public String deviceName = "";
    public String timestamp = "";
    public int sessionIndex = 0;
    public String latLon = "";
    public String geoAddress = "";
    public String isp = "";

    /**
     * The raw value from the SessionTimeOut column. It is package-private, and callers should use
     * getSessionTimeout, which replaces zero or negative values with 15.
     */
    int sessionTimeout = 0;
    public int autoPriceDecimalPlaces = 0;
        
    /**
     * A raw map whose values are Integer or Float from numeric columns, String from text columns,
     * or any object passed to setSetting. The getters read values through toString, so the stored
     * type matters only to getSettingInt.
     */
    protected HashMap settings;

    public ArrayList<String> pendingItems = new ArrayList<String>();
    /**
     * Must be set before getLogoUrl is called, because that method reads the ClientResPath
     * property from it without a null check.
     */
    public ConfigFile serverConfig=null;

    public  boolean canBackdate = false;
    public boolean debugLogging = false;
    public boolean cacheDynamic = false;
    // payroll payslips are written as an .html download instead of a .doc
    public boolean htmlMode = false;

    public int accessTimeValid=0;
    public int accessDayValid=0;
    

    public boolean forcePasswordChange=false;

    //location data
    public int locationCount = 0;
    /**
     * loadLocations fills this by position, where ID n sits at index n-1. IDs missing from the
     * query leave null slots, which getLocationName handles.
     */
    public List<Location> locations = null; // array[1...N]
    public List<String> deptNames = null;
    public List<String> optionNames = null;

    //staff data
    private List<ResultInfo> staffList = null;

    //currency data
    public List<Currency> currencies = null;

    //translation cache
    public Map<Integer, String> translationCache = null;
    /**
     * Both translation maps are keyed by the hashCode of the lower-cased text. lookupTranslation
     * is gated by translationLang, while reverseTranslate is gated by language, so the two can be
     * switched on independently.
     */
    public Map<Integer, String> reverseTranslationCache = null;
    public String translationLang = null;
    public String language = null;

    //print title
    protected String printTitle;

    public ArrayList<String> stringList = null;

    /**
     * Records the creation time as epoch milliseconds in decimal text. It also creates the
     * settings map, so every setting getter works before any loader runs and returns its empty or
     * zero default.
     */
    public UserContext() {
        
        //logging
       timestamp = (new Date()).getTime()+"";
       translationCache=null;

        //initialize properties
        settings = new HashMap ();       
    }

    /**
     * Zero or negative stored values fall back to 15. For example, a SessionTimeOut column of 0
     * gives 15 and a column of 30 gives 30, in whatever unit the caller applies.
     */
    public int getSessionTimeout() {
        if(this.sessionTimeout>0){
            return sessionTimeout;
        }else{
            return 15;
        }
    }

    public void setEnabled(boolean v) {
        this.enabled=v;
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    //settings
    public void removeSetting(String key) {
        if(settings.containsKey(key)){
            settings.remove(key);
        }
    }

    /**
     * Returns null both for an absent key and for a key stored with a null value. Callers cannot
     * tell those two cases apart through this method.
     */
    public Object getSettingObject(String key) {
       if(settings.containsKey(key)){
            return settings.get(key);
        }else{
            return null;
        }
    }

     

    /**
     * An absent key gives "", and a present key gives its value's toString. A key that is present
     * but holds null makes toString throw a NullPointerException rather than return "".
     */
    public String getSettingText(String key) {
        if(settings.containsKey(key)){
            return settings.get(key).toString();
        }else{
            return "";
        }
    }

    
    /**
     * Same lookup as getSettingText, but an absent key gives "0". buildUserPreferencesScript
     * relies on this so that switched-off options such as MinimumPointValueRequired still produce
     * a number.
     */
    public String getSettingTextOrZero(String key) {
        if(settings.containsKey(key)){
            return settings.get(key).toString();
        }else{
            return "0";
        }
    }

   


    /**
     * Parses the stored value's text, so it only suits keys that hold integers. A Float such as
     * 7.5 or a text value throws NumberFormatException, and an absent key gives 0.
     */
    public int getSettingInt(String key) {
        if(settings.containsKey(key)){
             return Integer.parseInt(settings.get(key).toString());
        }else{
            return 0;
        }
    }


    /**
     * Scans linearly and stops at the first match, so the order of values does not matter. A null
     * array gives false. For example, key 7 in [3,7,12] is found at index 1 and the method returns
     * true.
     */
    public static boolean containsId(int key, int[] values) {
        if(values==null){
            return false;
        }

        int n = values.length;
        int ans=-1;
        
        for(int i = 0 ; i < n; i++)
        {
           if(values[i] == key)
           {
                ans = i;
                break;
            }
        }

        return ans>-1;
    }

    //access && modules support
    public boolean hasAnyAccess(String itemIds) {
        // An ID list without commas goes straight to hasAccessIdText. "5,9" is split and passes if
        // either ID is granted. Spaces or empty entries such as "5, 9" or "5," make
        // Integer.parseInt throw NumberFormatException.
        boolean granted=false;
        if(!itemIds.contains(",")){
            granted = hasAccessIdText(itemIds);
        }else{
            String[] list = itemIds.split(",");
            granted = indexOfAccess(list)>-1;
        }

        return granted;
    }

    /**
     * Walks from the last entry backwards, so it returns the highest index whose ID is granted, or
     * -1 when none is. For example, ["4","9","12"] with access to 4 and 12 returns 2.
     */
    public int indexOfAccess(String[] values) {
        int n = values.length-1;
        int ans=-1;

        for(int i = n ; i >= 0; i--)
        {
            if(hasAccessIdText(values[i]))
            {
                ans = i;
                break;
            }
        }

        return ans;
    }

    /**
     * Every access check in this class ends here. It tests accessIds, which reflects the latest
     * loadUser, restrictAccess or revokeAccess.
     */
    public boolean hasAccessId(int itemId) {
        return containsId(itemId, this.accessIds);
    }

    /**
     * Parses the text as a decimal int first, so a value such as "abc" or "" throws
     * NumberFormatException instead of returning false.
     */
    public boolean hasAccessIdText(String itemId) {
        return hasAccessId(Integer.parseInt(itemId));
    }

    /**
     * A userId of 0 is the unset value, which holds from construction until loadUser or setUserId
     * stores a real ID.
     */
    public boolean hasUser() {
        return this.userId != 0;
    }

    public void setLocationId(int value){
         this.locationId=value;
    }
    
    /**
     * Looks the name up through getLocationName, so call it after loadLocations. Before that,
     * officeLocation becomes the ID as text, or "" for ID 0.
     */
    public void setLocationIdWithName(int value){
         this.locationId=value;
         this.officeLocation=getLocationName(value);
    }

    /**
     * Reads the current row of result without advancing it, so the caller must position the row
     * first. It fills the profile fields, parses Access into accessIds and accessCommas, and
     * applies defaults to the access window. Run it before loadDeptNames, which matches rows
     * against the deptId set here.
     */
    public void loadUser(QueryResult result)
    {
        this.userId = result.getInt("UID");
        this.staffId = result.getInt("StaffID");
        this.designation = result.getString("Designation");
        // A non-empty Photo column becomes a getClientRes request path. Otherwise the path points
        // at a static image named after the Sex column, for example "res/img/F.gif" for Sex "F".
        if(!result.getString("Photo").isEmpty()){
            photoPath= "getClientRes?ch=1&ID=" + result.getString("Photo");
        }else{
            photoPath= "res/img/" + result.getString("Sex") + ".gif";
        }

        this.firstName = result.getString("FirstName");
        this.exMail = result.getString("ExMail");
        this.mobileNumber = result.getString("MobileNumber");
        this.lastName = result.getString("LastName");
        this.title = result.getString("Title");
        // Drops one trailing ':' before parsing, so "3:7:12:" becomes "3:7:12". trimTrailing
        // throws on an empty string, so the Access column must not be empty.
        this.accessString = trimTrailing(result.getString("Access"),':');
        this.parseAccessList();
        this.accessStartTime = result.getString("AccessStartTime");
        if(this.accessStartTime==null || this.accessStartTime.isEmpty()){
            this.accessStartTime="00:00:00";
        }
        this.accessEndTime = result.getString("AccessEndTime");
        if(this.accessEndTime==null || this.accessEndTime.isEmpty()){
            this.accessEndTime="24:00:00";
        }
         this.accessDays = result.getString("AccessDays");
        if(this.accessDays==null || this.accessDays.isEmpty()){
            this.accessDays="0,1,2,3,4,5,6";
        }
        this.accessIps= result.getString("AccessIPs");
        this.accessDevices= result.getString("AccessDevices");
        this.locationId= result.getInt("LocationID");
        this.officeLocation= result.getString("OfficeLocation");
        // Only a positive LCurrency replaces currencyChoice. Zero or a negative value leaves the
        // earlier choice in place.
        if(result.getInt("LCurrency")>0){
            currencyChoice= result.getInt("LCurrency");
        }

        this.deptId= result.getInt("DeptID");
        this.level= result.getInt("Level");
        this.accessTimeValid= result.getInt("AccessTimeValid");
        this.accessDayValid= result.getInt("AccessDayValid");
    }

    /**
     * Splits accessString on ':' into accessIds and rebuilds accessCommas. For example, "3:7:12"
     * gives [3,7,12] and "3,7,12". Any non-numeric or empty piece, as in "3::7", makes parseInt
     * throw NumberFormatException. A null accessString leaves accessIds unchanged and sets
     * accessCommas to "0".
     */
    private void parseAccessList() {
        if (this.accessString != null) {
             this.accessIds = Arrays.stream(this.accessString.split(":")).mapToInt(Integer::parseInt).toArray();
        }

        if (this.accessString != null) {
            this.accessCommas = accessString.replace(":", ",");
            this.accessCommas = trimTrailing(this.accessCommas,',');
        } else {
            this.accessCommas = "0";
        }
    }

    public void markLoaded() {
        this.loaded = true;
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    public void setClientId(int clientId) {
         this.clientId = clientId;
    }

    public void setCompanyName(String coyName) {
        this.companyName = coyName;
    }

    /**
     * Copies the company row field by field, reading the current row only. The values feed the
     * company getters, getLogoUrl and toString.
     */
    public void loadCompany(QueryResult result) {
        this.clientId = result.getInt("ClientID");
        this.companyName=result.getString("CompanyName");
        this.companySlogan=result.getString("CompanySlogan");
        this.legalRegistrationNo=result.getString("LegalRNo");
        this.address=result.getString("Address");
        this.country=result.getString("Country");
        this.officePhone=result.getString("OfficePhone");
        this.mobilePhone=result.getString("MobilePhone");
        this.fax=result.getString("Fax");
        this.email=result.getString("Email");
        this.website=result.getString("Website");
        this.logoPath=result.getString("LogoPath");
    }

    /**
     * Starts a new list on each call, replacing any earlier one. IDs must be 1 or higher, because
     * ID 0 would make set target index -1 and throw. A later row with the same ID overwrites the
     * earlier entry.
     */
    public void loadLocations(QueryResult result) {
        this.locations=new ArrayList<Location>();
        while (result.next()) 
        {
            // The list is filled by index ID-1, padded up to the highest ID seen, so gaps in the
            // IDs or any row order still fit. getLocationName depends on this position rule.
            while (this.locations.size() < result.getInt("ID")) {
                this.locations.add(null);
            }
            // Each Location is built from the row's ID, from whether Status equals 1, and from
            // Name.
            this.locations.set(result.getInt("ID")-1, new Location(result.getInt("ID"), result.getInt("Status")==1, result.getString("Name")));
        }
    }

    /**
     * ID 0 gives "". With no list, the ID is returned as text. An ID past the end or on a null gap
     * slot throws inside the try and also falls back to the ID as text. For example, with
     * locations [North, null], ID 1 gives "North", ID 2 gives "2" and ID 9 gives "9".
     */
    public String getLocationName(int locationId) {        
        if(locationId==0){
            return "";
        }else{
            try{
                if(this.locations !=null){
                    return this.locations.get(locationId-1).getName();
                }else{
                    return locationId+"";
                }
            }catch(Exception ex){
                return locationId+"";
            }
        }
    }

    /**
     * Rows must arrive ordered by ID starting at 1 with no gaps, because add at index ID-1 needs
     * that index to be at most the current size. For example, IDs 1 and 3 throw
     * IndexOutOfBoundsException on the second row.
     */
    public void loadDeptNames(QueryResult result) {
        this.deptNames=new ArrayList<String>();
        while (result.next()) {
           this.deptNames.add(result.getInt("ID")-1, result.getString("Name"));
           // Sets deptName from the row whose ID equals the user's deptId, so loadUser must have
           // run first. A deptId of 0 matches no row and leaves deptName unchanged.
           if(result.getInt("ID")==this.getDeptId()){
               this.setDeptName(result.getString("Name"));
           }
        }
    }

    /**
     * Follows the same ordering rule as loadDeptNames: IDs must run 1, 2, 3… in row order, or add
     * at ID-1 throws IndexOutOfBoundsException.
     */
    public void loadOptionNames(QueryResult result) {
        this.optionNames=new ArrayList<String>();
        while (result.next()) {
             this.optionNames.add(result.getInt("ID")-1, result.getString("Name"));
        }
    }

  /**
   * Each entry lands at index UID-1, so rows must be ordered by UID from 1 with no gaps. Each
   * entry holds StaffID, Title, FirstName, LastName and LocationID in that constructor order.
   */
  public void loadStaff(QueryResult result) {
        this.staffList=new ArrayList<ResultInfo>();
        while (result.next()) {
             this.staffList.add(result.getInt("UID")-1, new ResultInfo(result.getInt("StaffID"), result.getString("Title"), result.getString("FirstName"), result.getString("LastName"), result.getInt("LocationID")) );
        }
    }

    /**
     * Scans for the first entry whose getCode() equals code and returns that entry's getLevel().
     * It returns 0 when the list is null, nothing matches or an exception is thrown.
     */
    public int getStaffLocationId(int code) {
        try {
            if (this.staffList != null) {
                for (ResultInfo staff : staffList) {
                    if (staff.getCode() == code) {
                        return staff.getLevel();
                    }
                }
            }
        } catch (Exception ex) {
        }

        return 0;//catzall
    }

    /**
     * Scans for the first entry whose getCode() equals code and returns its getDescription(). A
     * null list, no match or an exception gives "".
     */
    public String getStaffTitle(int code) {
        try {
            if (this.staffList != null) {
                for (ResultInfo staff : staffList) {
                    if (staff.getCode() == code) {
                        return staff.getDescription();
                    }
                }
            }
        } catch (Exception ex) {
        }

        return "";
    }

    /**
     * The index is 1-based to match loadStaff's UID-1 placement. Index 0, an index past the end or
     * a null entry all give "", because the exception is caught.
     */
    public String getStaffTitleByIndex(int index) {
        try {
            if (this.staffList == null) {
                return "";
            } else {
                return this.staffList.get(index-1).getDescription();
            }

        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Integer.parseInt runs outside the try, so non-numeric text throws NumberFormatException
     * instead of returning "".
     */
    public String getStaffNameByIndexText(String index) {
        return this.getStaffNameByIndex(Integer.parseInt(index));
    }

    /**
     * Uses the same 1-based index as getStaffTitleByIndex but returns the entry's getLabel(). A
     * null list, an out-of-range index or a null entry gives "".
     */
    public String getStaffNameByIndex(int index) {
        try {
            if (this.staffList == null) {
                return "";
            } else {
                return this.staffList.get(index-1).getLabel();
            }

        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Requires loadSettings to have run, because it reads multiCurrency through isMultiCurrency
     * and compares against currencyId. In multi-currency mode every row is listed and the row
     * matching currencyId becomes the default. Otherwise the list stays null and only the first
     * row is loaded as the default.
     */
    public void loadCurrencies(QueryResult result) 
    {
        if(this.isMultiCurrency())
        {
            this.currencies=new ArrayList<Currency>();
            while (result.next()) 
            { 
                // The default currency's name, word and entity come from the row whose ID equals
                // currencyId. If no row matches, those fields keep their earlier values.
                if(result.getInt("ID")==this.currencyId)
                {
                    loadCurrency(result);
                }
                // Entries sit at index ID, not ID-1, so IDs must start at 0 and rise by 1 in row
                // order. The ...ById getters then index the list directly by currency ID.
                this.currencies.add(result.getInt("ID"), new Currency(result.getInt("ID"), result.getString("Name"), result.getString("Word"), result.getString("HtmlEntity"), result.getString("Country"), result.getFloat("ToGCRate") ));
            }
        }else{
          // In single-currency mode the first row is the default regardless of currencyId, and
          // currencies stays null. The ...ById getters then fall back to this default or, for the
          // rate, to 1.0.
          result.first();
          //set user default
          this.loadCurrency(result);        
        }
    }

    /**
     * Reads name, word and HTML entity from the row result is currently on, without moving it.
     */
    public void loadCurrency(QueryResult result) {
            this.currencyName=result.getString("Name");
            this.currencyWord=result.getString("Word");
            this.currencyHtmlEntity=result.getString("HtmlEntity");
    }

    /**
     * Reads one settings row without advancing it. Most columns go into a typed field and also
     * into settings under the column name. Some, such as AllowSellingPriceVariation and the
     * point-system values, live only in the map and are read with getSettingInt or getSettingText.
     * Whatever each column returns replaces the field default. This method must run before
     * loadCurrencies and before any read of getSessionTimeout, getRenderType or the labels.
     */
    public void loadSettings(QueryResult result) 
    {
        this.timeZoneOffset=result.getString("TZone");
        this.language=result.getString("lang");

        this.renderServices=result.getInt("RenderServices");
        this.settings.put("RenderServices", this.renderServices);

        this.useRawMaterials=result.getInt("UseRawMaterials");
        this.settings.put("UseRawMaterials", this.useRawMaterials);

        this.buySellProducts=result.getInt("BuySellProducts");
        this.settings.put("BuySellProducts", this.buySellProducts);

        this.produceProducts=result.getInt("ProduceProducts");
        this.settings.put("ProduceProducts", this.produceProducts);

        this.multiCurrency=result.getInt("MultiCurrency");
        this.settings.put("MultiCurrency", this.multiCurrency);

        this.multiOfficeLocation=result.getInt("MultiOfficeLocation");
        this.settings.put("MultiOfficeLocation", this.multiOfficeLocation);

        this.quotationLabel=result.getString("QuotationLabel");
        this.settings.put("QuotationLabel", this.quotationLabel);

        this.staffLabel=result.getString("StaffLabel");
        this.settings.put("StaffLabel", this.staffLabel);

        this.departmentLabel=result.getString("DepartmentLabel");
        this.settings.put("DepartmentLabel", this.departmentLabel);

        this.userLabel=result.getString("UserLabel");
        this.settings.put("UserLabel", this.userLabel);

        this.customerLabel=result.getString("CustomerLabel");
        this.settings.put("CustomerLabel", this.customerLabel);

        this.contactNameLabel=result.getString("ContactNameLabel");
        this.settings.put("ContactNameLabel", this.contactNameLabel);

        this.companyNameLabel=result.getString("CompanyNameLabel");
        this.settings.put("CompanyNameLabel", this.companyNameLabel);

        this.websiteLabel=result.getString("WebsiteLabel");
        this.settings.put("WebsiteLabel", this.websiteLabel);

        this.serviceLabel=result.getString("ServiceLabel");
        this.settings.put("ServiceLabel", this.serviceLabel);

        this.apptLabel=result.getString("ApptLabel");
        this.settings.put("ApptLabel", this.apptLabel);

        this.materialLabel=result.getString("MaterialLabel");
        this.settings.put("MaterialLabel", this.materialLabel);

        this.productLabel=result.getString("ProductLabel");
        this.settings.put("ProductLabel", this.productLabel);

        this.fundNoteLabel=result.getString("FundNoteLabel");
        this.settings.put("FundNoteLabel", this.fundNoteLabel);

        this.categoryLabel=result.getString("CategoryLabel");
        this.settings.put("CategoryLabel", this.categoryLabel);

        this.classLabel=result.getString("ClassLabel");
        this.settings.put("ClassLabel", this.classLabel);

        this.thankYouMessage=result.getString("ThankYouMessage");
        this.settings.put("ThankYouMessage", this.thankYouMessage);

        this.salesLabel=result.getString("SalesLabel");
        this.settings.put("SalesLabel", this.salesLabel);

        this.invoiceLabel=result.getString("InvoiceLabel");
        this.settings.put("InvoiceLabel", this.invoiceLabel);

        this.patronizationLabel=result.getString("PatronizationLabel");
        this.settings.put("PatronizationLabel", this.patronizationLabel);

        this.companyLabel=result.getString("CompanyLabel");
        this.settings.put("CompanyLabel", this.companyLabel);

        this.officeLocationLabel=result.getString("Office_LocationLabel");
        this.settings.put("Office_LocationLabel", this.officeLocationLabel);

        this.wareHouseLabel=result.getString("WareHouseLabel");
        this.settings.put("WareHouseLabel", this.wareHouseLabel);

        this.supplierLabel=result.getString("SupplierLabel");
        this.settings.put("SupplierLabel", this.supplierLabel);

        this.currencyId=result.getInt("Currency");
        this.settings.put("Currency", this.currencyId);

        this.printLayout=result.getInt("PrintLayout");
        this.settings.put("PrintLayout", this.printLayout);

        this.printLayout2=result.getInt("PrintLayout2");
        this.settings.put("PrintLayout2", this.printLayout2);

        this.printLayout3=result.getInt("PrintLayout3");
        this.settings.put("PrintLayout3", this.printLayout3);

        this.printLayout4=result.getInt("PrintLayout4");
        this.settings.put("PrintLayout4", this.printLayout4);

        this.printLayout5=result.getInt("PrintLayout5");
        this.settings.put("PrintLayout5", this.printLayout5);


        this.linePrinterFontSize=result.getInt("LinePrinterFontSize");
        this.settings.put("LinePrinterFontSize", this.linePrinterFontSize);

        this.linePrinterWidth=result.getFloat("LinePrinterWidth");
        this.settings.put("LinePrinterWidth", this.linePrinterWidth);

        this.normalPrinterWidth=result.getFloat("NormalPrinterWidth");
        this.settings.put("NormalPrinterWidth", this.normalPrinterWidth);

        this.normalPrinterHeight=result.getFloat("NormalPrinterHeight");
        this.settings.put("NormalPrinterHeight", this.normalPrinterHeight);

        this.printCompanyName=result.getInt("PrintCompanyName");
        this.settings.put("PrintCompanyName", this.printCompanyName);

        this.printCompanyLogo=result.getInt("PrintCompanyLogo");
        this.settings.put("PrintCompanyLogo", this.printCompanyLogo);

        this.printLocationSpecific=result.getInt("PrintLocationSpecific");
        this.settings.put("PrintLocationSpecific", this.printLocationSpecific);

        this.printWaterMark=result.getInt("PrintWaterMark");
        this.settings.put("PrintWaterMark", this.printWaterMark);

        this.logShowReopenedPrintouts=result.getInt("LogShowReopenedPrintouts");
        this.settings.put("LogShowReopenedPrintouts", this.logShowReopenedPrintouts);

        this.barcodeScanner=result.getInt("BarcodeScanner");
        this.settings.put("BarcodeScanner", this.barcodeScanner);

        this.printedTransactionAuthenticity=result.getInt("PrintedTransactionAuthenticity");
        this.settings.put("PrintedTransactionAuthenticity", this.printedTransactionAuthenticity);

        this.printedTransactionAuthenticityBCode=result.getString("PrintedTransactionAuthenticityBCode");
        this.settings.put("PrintedTransactionAuthenticityBCode", this.printedTransactionAuthenticityBCode);

        this.regCustomerPaysComplete=result.getInt("RegCustomerPaysComplete");
        this.settings.put("RegCustomerPaysComplete", this.regCustomerPaysComplete);

        this.customersMakePaymentsDuringInvoicing=result.getInt("CustomersMakePaymentsDuringInvoicing");
        this.settings.put("CustomersMakePaymentsDuringInvoicing", this.customersMakePaymentsDuringInvoicing);

        this.defaultPaymentMethod=result.getInt("DefaultPaymentMethod");
        this.settings.put("DefaultPaymentMethod", this.defaultPaymentMethod);

        this.customersCanGetDiscountDuringInvoicing=result.getInt("CustomersCanGetDiscountDuringInvoicing");
        this.settings.put("CustomersCanGetDiscountDuringInvoicing", this.customersCanGetDiscountDuringInvoicing);

        this.customersCanProdSpecDiscRate=result.getInt("CustomersCanProdSpecDiscRate");
        this.settings.put("CustomersCanProdSpecDiscRate", this.customersCanProdSpecDiscRate);


        this.invoiceRevertionLimit=result.getInt("InvoiceRevertionLimit");
        this.settings.put("InvoiceRevertionLimit", this.invoiceRevertionLimit);

        this.receiptRevertionLimit=result.getInt("ReceiptRevertionLimit");
        this.settings.put("ReceiptRevertionLimit", this.receiptRevertionLimit);

        this.expenseEditLimit=result.getInt("ExpenseEditLimit");
        this.settings.put("ExpenseEditLimit", this.expenseEditLimit);

        this.stockIntakeEditLimit=result.getInt("StockIntakeEditLimit");
        this.settings.put("StockIntakeEditLimit", this.stockIntakeEditLimit);

        this.journalRevertionLimit=result.getInt("JournalRevertionLimit");
        this.settings.put("JournalRevertionLimit", this.journalRevertionLimit);

        this.bankTransRevertionLimit=result.getInt("BankTransRevertionLimit");
        this.settings.put("BankTransRevertionLimit", this.bankTransRevertionLimit);

        this.expenseAutoApproved=result.getInt("ExpenseAutoApproved");
        this.settings.put("ExpenseAutoApproved", this.expenseAutoApproved);

        this.payrollMode=result.getInt("PayrollMode");
        this.settings.put("PayrollMode", this.payrollMode);

        //mail
        this.mailProvider=result.getInt("MailProvider");
        this.settings.put("MailProvider", this.mailProvider);
        this.mailUserName=result.getString("MailUserName");
        this.settings.put("MailUserName", this.mailUserName);
        this.mailPassword=result.getString("MailPassword");
        this.settings.put("MailPassword", this.mailPassword);
        this.mailHost=result.getString("MailHost");
        this.settings.put("MailHost", this.mailHost);
        this.mailPort=result.getInt("MailPort");
        this.settings.put("MailPort", this.mailPort);
        this.mailUseSsl=result.getInt("MailUseSSL");
        this.settings.put("MailUseSSL", this.mailUseSsl);
        this.mailEnabled=result.getInt("MailEnabled");
        this.settings.put("MailEnabled", this.mailEnabled);
        this.mailByUsersAcctEnabled=result.getInt("MailByUsersAcctEnabled");
        this.settings.put("MailByUsersAcctEnabled", this.mailByUsersAcctEnabled);
        this.mailDailyReportEnabled=result.getInt("MailDailyReportEnabled");
        this.settings.put("MailDailyReportEnabled", this.mailDailyReportEnabled);


        this.printHeader=result.getInt("PrintHeader");
        this.settings.put("PrintHeader", this.printHeader);

        this.noPrintHeaderOffset=result.getFloat("NoPrintHeaderOffset");
        this.settings.put("NoPrintHeaderOffset", this.noPrintHeaderOffset);

        this.invoicedItemsAutoSupplied=result.getInt("InvoicedItemsAutoSupplied");
        this.settings.put("InvoicedItemsAutoSupplied", this.invoicedItemsAutoSupplied);

        this.invoicedItemsNeedWhmApproval=result.getInt("InvoicedItemsNeedWHMApproval");
        this.settings.put("InvoicedItemsNeedWHMApproval", this.invoicedItemsNeedWhmApproval);

        this.invoicePrintWareHouse=result.getInt("InvoicePrintWareHouse");
        this.settings.put("InvoicePrintWareHouse", this.invoicePrintWareHouse);

        this.evetBroadCastAllowed=result.getInt("EvetBroadCastAllowed");
        this.settings.put("EvetBroadCastAllowed", this.evetBroadCastAllowed);

        this.useDefaultRegisteredCustomer=result.getInt("UseDefaultRegisteredCustomer");
        this.settings.put("UseDefaultRegisteredCustomer", this.useDefaultRegisteredCustomer);

        // The column, map key and script key all use the spelling DateFormart. Anyone reading it
        // with getSettingText must use that spelling too.
        this.dateFormat=result.getString("DateFormart");
        this.settings.put("DateFormart", this.dateFormat);


        this.allowWholeSalePriceSwitching=result.getInt("AllowWholeSalePriceSwitching");
        this.settings.put("AllowWholeSalePriceSwitching", this.allowWholeSalePriceSwitching);

        // Keys with no matching field can only be read from the map, usually through
        // getSettingInt, which gives 0 when loadSettings has not run.
        this.settings.put("AllowSellingPriceVariation", result.getInt("AllowSellingPriceVariation"));

        this.settings.put("CheckPreventSellingBelowCost", result.getInt("CheckPreventSellingBelowCost"));

        this.stockExpires=result.getInt("StockExpires");
        this.settings.put("StockExpires", this.stockExpires);

        this.allowAddNotesToInvoiceItems=result.getInt("AllowAddNotesToInvoiceItems");
        this.settings.put("AllowAddNotesToInvoiceItems", this.allowAddNotesToInvoiceItems);

        this.enforceCreditLimitation=result.getInt("EnforceCreditLimitation");
        this.settings.put("EnforceCreditLimitation", this.enforceCreditLimitation);

        this.enforceSupplierCreditLimitation=result.getInt("EnforceSupplierCreditLimitation");
        this.settings.put("EnforceSupplierCreditLimitation", this.enforceSupplierCreditLimitation);


        this.useProductsAttributes=result.getInt("UseProductsAttributes");
        this.settings.put("UseProductsAttributes", this.useProductsAttributes);

        this.showProductsDescInInv=result.getInt("ShowProductsDescInInv");
        this.settings.put("ShowProductsDescInInv", this.showProductsDescInInv);

        this.useVisualInvoicing=result.getInt("UseVisualInvoicing");
        this.settings.put("UseVisualInvoicing", this.useVisualInvoicing);



        this.emailCustomerTransaction=result.getInt("EmailCustomerTransaction");
        this.settings.put("EmailCustomerTransaction", this.emailCustomerTransaction);

         this.settings.put("EmailCustomerTransactionPDF", result.getInt("EmailCustomerTransactionPDF"));


        this.taxEnabled=result.getInt("TaxEnabled");
        this.settings.put("TaxEnabled", this.taxEnabled);

        this.vatRate=result.getFloat("VatRate");
        this.settings.put("VatRate", this.vatRate);

        this.vatInclusive=result.getInt("VatInclusive");
        this.settings.put("VatInclusive", this.vatInclusive);

        //sms
        this.smsEnabled=result.getInt("SMSEnabled");
        this.settings.put("SMSEnabled", this.smsEnabled);

        this.smsSender=result.getString("SMSSender");
        this.settings.put("SMSSender", this.smsSender);

        this.smsApiUrl=result.getString("SMSAPIURL");
        this.settings.put("SMSAPIURL", this.smsApiUrl);

        this.smsMultiple=result.getInt("SMSMultiple");
        this.settings.put("SMSMultiple", this.smsMultiple);

        this.smsCustomerTransaction=result.getInt("SMSCustomerTransaction");
        this.settings.put("SMSCustomerTransaction", this.smsCustomerTransaction);

        //sms end 


        this.showCustomerInfoOnPrintout=result.getInt("ShowCustomerInfoOnPrintout");
        this.settings.put("ShowCustomerInfoOnPrintout", this.showCustomerInfoOnPrintout);

        this.showCustomerBalanceOnPrintout=result.getInt("ShowCustomerBalanceOnPrintout");
        this.settings.put("ShowCustomerBalanceOnPrintout", this.showCustomerBalanceOnPrintout);

        this.showCustomerBalanceBfcdOnPrintout=result.getInt("ShowCustomerBalanceBFCDOnPrintout");
        this.settings.put("ShowCustomerBalanceBFCDOnPrintout", this.showCustomerBalanceBfcdOnPrintout);

        this.showCashCreditOnInvoice=result.getInt("ShowCASH_CREDITonInvoice");
        this.settings.put("ShowCASH_CREDITonInvoice", this.showCashCreditOnInvoice);

        this.sessionTimeout=result.getInt("SessionTimeOut");
        this.settings.put("SessionTimeOut", this.sessionTimeout);

        this.autoPriceDecimalPlaces=result.getInt("AutoPriceDPlaces");
        this.settings.put("AutoPriceDPlaces", this.autoPriceDecimalPlaces);


        this.settings.put("SupplierJournalAutoExpense", result.getInt("SupplierJournalAutoExpense"));

        this.settings.put("UseWalkinCustomer", result.getInt("UseWalkinCustomer"));
        this.settings.put("DefaultWalkinCustomerName", result.getString("DefaultWalkinCustomerName"));
      

        this.settings.put("CanUseDemoDB", result.getInt("CanUseDemoDB"));
        this.settings.put("TrackServiceParticipants", result.getInt("TrackServiceParticipants"));
            
        this.settings.put("MaterialUsageRenderedService", result.getInt("MaterialUsageRenderedService"));
        this.settings.put("PointAccuSystem", result.getInt("PointAccuSystem"));

        this.settings.put("InvoiceToPointRate", result.getString("InvoiceToPointRate"));
        this.settings.put("PointToDiscountRate", result.getString("PointToDiscountRate"));

        this.settings.put("MinimumPointsRequired", result.getInt("MinimumPointsRequired"));

        // The default is the String "0" so the script shows zero when the point system is off.
        // When the system is on, the branch below replaces it with an Integer.
        this.settings.put("MinimumPointValueRequired", "0");

        //rate is written as "points=discount"
        if(result.getInt("PointAccuSystem")==1){
            // PointToDiscountRate must contain '=', or dgx[1] throws
            // ArrayIndexOutOfBoundsException. parseLeadingInt keeps only the part before any '.',
            // so "100.0=5" reads as 100 and 5.
            String[] dgx=result.getString("PointToDiscountRate").split("=");
            int a=this.parseLeadingInt(dgx[0]);
            int b=this.parseLeadingInt(dgx[1]);
            // Integer division runs before the multiplication. For example, with rate "100=5" and
            // MinimumPointsRequired 250, (250/100)*5 = 2*5 = 10, so 10 is stored rather than 12.5.
            // A zero points side makes the division throw ArithmeticException.
            this.settings.put("MinimumPointValueRequired", (result.getInt("MinimumPointsRequired")/a)*b );
        }

        this.settings.put("SendPointsEarnedSMS", result.getInt("SendPointsEarnedSMS"));
        this.settings.put("SendPointsEarnedEMail", result.getInt("SendPointsEarnedEMail"));


       


        this.settings.put("ShowProductsImageInInv", result.getInt("ShowProductsImageInInv"));

        this.settings.put("UsersAttachedToWareHouse", result.getInt("UsersAttachedToWareHouse"));
        this.settings.put("SupplierAttachedToLocation", result.getInt("SupplierAttachedToLocation"));
        this.settings.put("CustomerAttachedToLocation", result.getInt("CustomerAttachedToLocation"));


        this.settings.put("CustomersCanInvoiceAmountDiscRate", result.getInt("CustomersCanInvoiceAmountDiscRate"));

        this.settings.put("BuyNXqtyGetNFree", result.getInt("BuyNXqtyGetNFree"));

        this.settings.put("TimeRestrictedAccess", result.getInt("TimeRestrictedAccess"));


        this.settings.put("UniqueMobileNumbers", result.getInt("UniqueMobileNumbers"));

        this.settings.put("CustomerMobileNumberCompulsory", result.getInt("CustomerMobileNumberCompulsory"));

        this.settings.put("UniqueCustomerEmails", result.getInt("UniqueCustomerEmails"));
        this.settings.put("CustomerEmailCompulsory", result.getInt("CustomerEmailCompulsory"));

        this.settings.put("CustomerCoyNameUse", result.getInt("CustomerCoyNameUse"));
        this.settings.put("CustomerCoyNameCompulsory", result.getInt("CustomerCoyNameCompulsory"));
        this.settings.put("UniqueCustomerCoyName", result.getInt("UniqueCustomerCoyName"));


        this.settings.put("AllowDiscountPriceLevels", result.getInt("AllowDiscountPriceLevels"));

        this.settings.put("ShowOnlyStockAvailableInInvoicing", result.getInt("ShowOnlyStockAvailableInInvoicing"));

        this.settings.put("SMSInvoice", result.getString("SMSInvoice"));
        this.settings.put("SMSInvoiceW", result.getString("SMSInvoiceW"));
        this.settings.put("SMSReceipt", result.getString("SMSReceipt"));

        this.settings.put("SMSFundNote", result.getString("SMSFundNote"));

        this.settings.put("SpecialNotesLabel", result.getString("SpecialNotesLabel"));        
        this.settings.put("WayBillLabel", result.getString("WayBillLabel"));

        this.settings.put("SMSScheduleEnabled", result.getInt("SMSScheduleEnabled"));
        this.settings.put("SMSNotiBroadCastAllowed", result.getInt("SMSNotiBroadCastAllowed"));
        this.settings.put("EMailNotiBroadCastAllowed", result.getInt("EMailNotiBroadCastAllowed"));

        this.settings.put("AccrualAccounting", result.getInt("AccrualAccounting"));
        this.settings.put("AccountingPeriodEnds", result.getString("AccountingPeriodEnds"));

        this.settings.put("TrackGeoLocation", result.getInt("TrackGeoLocation"));

        this.settings.put("PrintCSS", result.getString("PrintCSS"));
        this.settings.put("PrintJS", result.getString("PrintJS"));

        this.settings.put("PrintLocationNameAsCompanyName", result.getInt("PrintLocationNameAsCompanyName"));
        //PrintPageFontFamily
        this.settings.put("PrintPageFontFamily", result.getString("PrintPageFontFamily"));

        //PrintHeaderStyle
        this.settings.put("PrintHeaderStyle", result.getInt("PrintHeaderStyle"));

        this.settings.put("UnwantedModuleGrps", result.getString("UnwantedModuleGrps"));

        this.settings.put("ConfigLastUpdate", result.getString("LastUpdate"));

        this.settings.put("BCCAllMailToUserName", result.getInt("BCCAllMailToUserName"));
        
        this.settings.put("DirectDiscountEntryAllowed", result.getInt("DirectDiscountEntryAllowed"));
        this.settings.put("SpecialDiscountAllowed", result.getInt("SpecialDiscountAllowed"));

        this.settings.put("AllowItemDiscountsOnWrite", result.getInt("AllowItemDiscountsOnWrite"));
        this.settings.put("ShowItemDiscountsOnPrintout", result.getInt("ShowItemDiscountsOnPrintout"));

        this.settings.put("PVoucherAutoApproved", result.getInt("PVoucherAutoApproved"));
        this.settings.put("BankLodgementAutoApproved", result.getInt("BankLodgementAutoApproved"));

        this.settings.put("StockCostValuationMethod", result.getInt("StockCostValuationMethod"));
        this.settings.put("MobileNumberLength", result.getInt("MobileNumberLength"));


        this.settings.put("CR_Allowed", result.getInt("CR_Allowed"));
        this.settings.put("CR_Commision", result.getString("CR_Commision"));
        this.settings.put("CR_MaxFrequency", result.getInt("CR_MaxFrequency"));
        this.settings.put("CR_MinimumAmount", result.getInt("CR_MinimumAmount"));

        //welcome messages
        this.settings.put("SendWelcomeSMSCustomer", result.getInt("SendWelcomeSMSCustomer"));
        this.settings.put("SMSCustomerWelcome", result.getString("SMSCustomerWelcome"));

        this.settings.put("SendWelcomeMailCustomer", result.getInt("SendWelcomeMailCustomer"));
        this.settings.put("MailCustomerWelcomeSubject", result.getString("MailCustomerWelcomeSubject"));
        this.settings.put("MailCustomerWelcome", result.getString("MailCustomerWelcome"));

        // Always stored as 1, with no column read, so getSettingInt reports it as enabled for
        // every company.
        this.settings.put("HideDisabledRecordsinViews", 1);
    }


     /**
      * Reads one per-user preference row and mirrors values into settings as loadSettings does.
      * The UserPrintLayout values set here take precedence in getPrintLayout through
      * getPrintLayout5 unless they are -1. A positive PCurrency replaces currencyChoice, so if
      * loadUser runs afterwards with a positive LCurrency, that value wins instead.
      */
     public void loadUserSettings(QueryResult result) {

         this.uiTheme=result.getString("UITheme");
         // The map keeps the raw column value, but the field is then forced to "skin-blue" unless
         // the theme starts with "skin-". getUiTheme and the preferences script read the field,
         // while getSettingText("UITheme") can still return the unmapped text.
         this.settings.put("UITheme", this.uiTheme);
         if( ! this.uiTheme.startsWith("skin-")){
             this.uiTheme="skin-blue";
         }
         // Appending "" turns a null column into the text "null", which the equalsIgnoreCase test
         // then maps to "". A stored literal "NULL" is emptied the same way.
         this.autoLoad=result.getString("AutoLoad")+"";
         if(this.autoLoad==null || this.autoLoad.equalsIgnoreCase("null")){
             this.autoLoad="";
         }
         this.settings.put("AutoLoad", this.autoLoad);

         this.dashBoardGadgets=result.getString("DashBoardGadgets")+"";
         if(this.dashBoardGadgets==null || this.dashBoardGadgets.equalsIgnoreCase("null")){
             this.dashBoardGadgets="";
         }
         this.settings.put("DashBoardGadgets", this.dashBoardGadgets);

         // Only a positive PCurrency takes effect, so 0 leaves whatever loadUser chose.
         if(result.getInt("PCurrency")>0){
            currencyChoice= result.getInt("PCurrency");
        }
         

         this.uMailUserName=result.getString("UMailUserName");
         this.settings.put("UMailUserName", this.uMailUserName);

         this.uMailPassword=result.getString("UMailPassword");
         this.settings.put("UMailPassword", this.uMailPassword);

         this.notificationAllowed=result.getInt("NotificationAllowed");
         this.settings.put("NotificationAllowed", this.notificationAllowed);

         this.notificationTone=result.getInt("NotificationTone");
         this.settings.put("NotificationTone", this.notificationTone);

         // This value exists only in the map. Read it with getSettingInt("WareHouseID"), which
         // gives 0 before this loader runs.
         this.settings.put("WareHouseID", result.getInt("WareHouseID"));

         this.userPrintLayout=result.getInt("UserPrintLayout");
         this.settings.put("UserPrintLayout", this.userPrintLayout);

         this.userPrintLayout2=result.getInt("UserPrintLayout2");
         this.settings.put("UserPrintLayout2", this.userPrintLayout2);

         this.userPrintLayout3=result.getInt("UserPrintLayout3");
         this.settings.put("UserPrintLayout3", this.userPrintLayout3);

         this.userPrintLayout4=result.getInt("UserPrintLayout4");
         this.settings.put("UserPrintLayout4", this.userPrintLayout4);

         this.userPrintLayout5=result.getInt("UserPrintLayout5");
         this.settings.put("UserPrintLayout5", this.userPrintLayout5);

         this.autoPrintAfterTransactions=result.getInt("AutoPrintAfterTransactions");
         this.settings.put("AutoPrintAfterTransactions", this.autoPrintAfterTransactions);

         this.settings.put("SessionIpChangePolicy", result.getInt("SessionIpChangePolicy"));
         this.settings.put("PartlyWorkOffline", result.getInt("PartlyWorkOffline"));

         this.settings.put("LocationRoamingAllowed", result.getInt("LocationRoamingAllowed"));


     }

     //settings expose 
     public void setSetting(String key, Object value) {
         // All three overloads store the value unchanged, with an int boxed to Integer. Any value
         // works with getSettingText, but getSettingInt needs a value whose text is a plain
         // integer.
         this.settings.put(key, value);
     }

      public void setSetting(String key, String value) {
         this.settings.put(key, value);
     }

     public void setSetting(String key, int value) {
         this.settings.put(key, value);
     }


    public int getUserId() {
        return this.userId;
    }

    public int getStaffId() {
        return staffId;
    }

    public void setUserId(int userId) {
        this.userId=userId;
    }

    public String getDeptName() {
        return this.deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName=deptName;
    }

    //set
    public void setLogoPath(String value) {
        this.logoPath=value;
    }

    //profile
    public String getTitleAndFirstName() {
        // A null part is concatenated as the text "null", while trim removes only the spaces left
        // by empty parts. For example, title "Dr" with an empty first name gives "Dr".
        return (this.title + " "+ this.firstName).trim();
    }

    public String getFirstAndLastName() {
        return (this.firstName + " "+ this.lastName).trim();
    }

    public String getFullTitledName() {
        return (this.title + " "+ this.firstName + " "+ this.lastName).trim();
    }

    public String getExMail() {
        return this.exMail;
    }

    public String getMobileNumber() {
        return this.mobileNumber;
    }

    public String getDesignation() {
        return this.designation;
    }

    public String getPhotoPath() {
        return this.photoPath ;
    }

    //access
    public String getAccess() {
        return this.accessString;
    }

    public String getAccessCommas() {
        return this.accessCommas;
    }    

    public String getAccessStartTime() {
       return this.accessStartTime;
    }  
    public String getAccessEndTime() {
       return this.accessEndTime;
    }  
    
    public String getAccessDays() {
       return this.accessDays;
    }    


    public int getLocationId() {
        return locationId;
    }

    public String getOfficeLocation() {
        return officeLocation;
    }

    public int getDeptId() {
        return deptId;
    }

 
    public int getLevel() {
        return this.level;
    }


   
 
    public int getClientId() {
        return this.clientId;
    }   

    public String getCompanyName() {
        return this.companyName;
    }

    public String getCompanySlogan() {
        return this.companySlogan;
    }

    public String getAddress() {
        return this.address;
    }

    public String getOfficePhone() {
        return this.officePhone;
    }

    public String getMobilePhone() {
        return this.mobilePhone;
    }

    public String getEmail() {
        return this.email;
    }

    public String getWebsite() {
        return this.website;
    }

    public String getLogoPath() {
        return this.logoPath;
    }

    /**
     * Joins the server's ClientResPath property, "/ClientRes/" and logoPath. For example, "/res"
     * and "logo.png" give "/res/ClientRes/logo.png". serverConfig must be set first.
     */
    public String getLogoUrl() {
        return this.serverConfig.getProperty("ClientResPath") + "/ClientRes/" + this.logoPath;
    }

  

    /**
     * Returns 0 for services only, 1 for products without services, 2 for services plus products,
     * and -1 otherwise. For example, renderServices 1, buySellProducts 0 and produceProducts 1
     * fail the first two tests and return 2. All flags 0, or any flag outside 0 and 1, give -1.
     */
    public int getRenderType() {
        if ((this.renderServices == 1) && (this.buySellProducts == 0) && (this.produceProducts == 0)) {
            return 0;
        }
        if ((this.renderServices == 0) && ((this.buySellProducts == 1) || (this.produceProducts == 1))) {
            return 1;
        }
        if ((this.renderServices == 1) && ((this.buySellProducts == 1) || (this.produceProducts == 1))) {
            return 2;
        }
        return -1;
    }

 /**
  * Each of the four tests checks both flags, so only values of exactly 0 or 1 are classified. A
  * flag of 2, for example, falls through to -1, the same result as having neither kind of product.
  */
 public int getProductType() {//0 buy sell stock, 1 manufactured, 2 both
        if ((this.buySellProducts == 0) && (this.produceProducts == 0)) {
            return -1;
        }
        
        if ((this.buySellProducts == 1) && (this.produceProducts == 0)) {
            return 0;
        }
        
        if ((this.buySellProducts == 0) && (this.produceProducts == 1)) {
            return 1;
        }
        
        if ((this.buySellProducts == 1) && (this.produceProducts == 1)) {
            return 2;
        }
        return -1;
    }

    public int getRenderServices() {
        return renderServices;
    }

    public int getUseRawMaterials() {
        return useRawMaterials;
    }

    public int getBuySellProducts() {
        return buySellProducts;
    }

    public int getProduceProducts() {
        return produceProducts;
    }

    public int getExpenseAutoApproved() {
        return this.expenseAutoApproved;
    }

    public int getMultiOfficeLocation() {
        return multiOfficeLocation;
    }

    public boolean isMultiOfficeLocation() {
        return multiOfficeLocation == 1;
    }

    /**
     * All four conditions must hold: multiOfficeLocation is 1, locationCount is above 1, and
     * locations is loaded with more than one slot. This class never assigns locationCount, so
     * whoever builds the context must set it, or the answer stays false.
     */
    public boolean hasMultipleLocations() {
        if ((multiOfficeLocation != 1) || (this.locationCount <= 1) || (this.locations == null) || (this.locations.size() <= 1)) {
            return false;
        }
        return true;
    }

    public boolean isPrintedTransactionAuthenticity() {
        return this.printedTransactionAuthenticity == 1;
    }

    public boolean isMultiCurrency() {
        return multiCurrency == 1;
    }

  
    //labels
    public String getCustomerLabel() {
        return customerLabel;
    }

    public String getContactNameLabel() {
        return contactNameLabel;
    }

    public String getCompanyNameLabel() {
        return companyNameLabel;
    }

    public String getWebsiteLabel() {
        return websiteLabel;
    }

    public String getServiceLabel() {
        return serviceLabel;
    }

    public String getApptLabel() {
        return apptLabel;
    }

    public String getMaterialLabel() {
        return materialLabel;
    }

    public String getProductLabel() {
        return productLabel;
    }   

    public String getCategoryLabel() {
        return categoryLabel;
    }

    public String getClassLabel() {
        return classLabel;
    }
 
    public String getThankYouMessage() {
        return thankYouMessage;
    }        
 
    public String getFundNoteLabel() {
        return fundNoteLabel;
    }

    public String getSalesLabel() {
        return salesLabel;
    }

    public String getInvoiceLabel() {
        return invoiceLabel;
    }

    public String getPatronizationLabel() {
        return patronizationLabel;
    } 

    public String getCompanyLabel() {
        return companyLabel;
    }


    public String getQuotationLabel() {
        return quotationLabel;
    }

    public String getUserLabel() {
        return userLabel;
    }

    public String getStaffLabel() {
        return staffLabel;
    }

    public String getDepartmentLabel() {
        return departmentLabel;
    }

    

    public String getOfficeLocationLabel() {
        return officeLocationLabel;
    }

    public String getWareHouseLabel() {
        return wareHouseLabel;
    } 

    public String getSupplierLabel() {
        return supplierLabel;
    }

    public int getCurrencyId() {
        return currencyId;
    }

    public String getCurrencyHtmlEntity() {
        return currencyHtmlEntity;
    }
    /**
     * Empty text gives the default currency's entity. Otherwise the text is parsed as a currency
     * ID, so "-1" gives "" and non-numeric text throws NumberFormatException.
     */
    public String getCurrencyHtmlEntityByText(String code) {

        if(code.isEmpty()){
            return getCurrencyHtmlEntity();
        }else{
            return getCurrencyEntityById(Integer.parseInt(code));
        }

    }

    /**
     * An ID of -1 means no currency and gives "". Without a currency list, or for an ID past its
     * end, the default entity is returned, because the exception is caught.
     */
    public String getCurrencyEntityById(int value) {
         if(value==-1){
             return "";
         }else{
              try{
                if(this.currencies !=null){
                    return this.currencies.get(value).getHtmlEntity();
                }else{
                    return currencyHtmlEntity;
                }

            }catch(Exception ex){
                return currencyHtmlEntity;
            }
        }
       
    }

    public String getCurrencyName() {
        return this.currencyName;
    }

    /**
     * Uses the same rules as getCurrencyEntityById: -1 gives "", and a missing list or
     * out-of-range ID gives the default currencyName.
     */
    public String getCurrencyNameById(int value) {
        if(value==-1){
             return "";
        }else{
            try{
                if(this.currencies !=null){
                    return this.currencies.get(value).getName();
                }else{
                    return currencyName;
                }

            }catch(Exception ex){
                return currencyName;
            }

        }
       
    }

    public String getCurrencyWord() {
        return this.currencyWord;
    }

    /**
     * Unlike the entity and name lookups, this one has no try. When the list exists, an
     * out-of-range ID throws IndexOutOfBoundsException to the caller.
     */
    public String getCurrencyWordById(int value) {
        if(value==-1){
            return "";
         }else{ 
             if(this.currencies !=null){
                 return this.currencies.get(value).getWord();
            }else{
                return this.currencyWord;
            }
         }
    }

    /**
     * Returns a neutral rate of 1.0 for -1 or in single-currency mode. Otherwise it indexes the
     * list by ID, and an out-of-range ID throws IndexOutOfBoundsException.
     */
    public float getCurrencyRateById(int value) {
        if(value==-1){
            return (float)1.0;
         }else{ 
             if(this.currencies !=null){
                 return this.currencies.get(value).getRate();
            }else{
                  return (float)1.0;
            }
         }
    }

    public int getCustomersMakePaymentsDuringInvoicing() {
        return customersMakePaymentsDuringInvoicing;
    }

    public int getDefaultPaymentMethod() {
        return defaultPaymentMethod;
    }

    public int getCustomersCanGetDiscountDuringInvoicing() {
        return customersCanGetDiscountDuringInvoicing;
    }

    public int getCustomersCanProdSpecDiscRate() {
        return customersCanProdSpecDiscRate;
    }

    public int getEvetBroadCastAllowed() {
        return evetBroadCastAllowed;
    }

    public int getAutoPrintAfterTransactions() {
        return autoPrintAfterTransactions;
    }

    /**
     * Both conditions must hold: the company setting PartlyWorkOffline is 1 and the user's access
     * list holds ID 524.
     */
    public boolean isPartlyWorkOffline() {
       return getSettingInt("PartlyWorkOffline")==1 && hasAccessId(524);
    }

    /**
     * With userPrintLayout at -1 (its default, or a stored -1) the company's printLayout is used.
     * For example, company 2 and user -1 give 2, while company 2 and user 0 give 0.
     */
    public int getPrintLayout() {
        if (this.userPrintLayout == -1) {
            return printLayout;
        } else {
            return this.userPrintLayout;
        }
    }

    public int getPrintLayout2() {
        if (this.userPrintLayout2 == -1) {
            return printLayout2;
        } else {
            return this.userPrintLayout2;
        }
    }

    public int getPrintLayout3() {
        if (this.userPrintLayout3 == -1) {
            return printLayout3;
        } else {
            return this.userPrintLayout3;
        }
    }

    public int getPrintLayout4() {
        if (this.userPrintLayout4 == -1) {
            return printLayout4;
        } else {
            return this.userPrintLayout4;
        }
    }

    public int getPrintLayout5() {
        if (this.userPrintLayout5 == -1) {
            return printLayout5;
        } else {
            return this.userPrintLayout5;
        }
    }

    /**
     * This value exists only in the map, so the result is 0 until loadSettings has run.
     */
    public int getPrintHeaderStyle() {
        return getSettingInt("PrintHeaderStyle");
    }
    
  
    public int getLinePrinterFontSize() {
        return linePrinterFontSize;
    }

    public float getLinePrinterWidth() {
        return linePrinterWidth;
    }

    public float getNormalPrinterWidth() {
        return normalPrinterWidth;
    }

    public float getNormalPrinterHeight() {
        return normalPrinterHeight;
    }   


    public int getPrintCompanyLogo() {
        return printCompanyLogo;
    }

    public int getPrintCompanyName() {
        return printCompanyName;
    }

    /**
     * Reads the map key through getSettingInt, so an absent key reads as 0 and gives false.
     */
    public boolean isPrintLocationNameAsCompanyName() {
        return this.getSettingInt("PrintLocationNameAsCompanyName") == 1;
    }
    
    public int getPrintHeader() {
        return printHeader;
    }

    public float getNoPrintHeaderOffset() {
        return noPrintHeaderOffset;
    }
    public int getInvoicedItemsAutoSupplied() {
        return invoicedItemsAutoSupplied;
    }

    public int getInvoicedItemsNeedWhmApproval() {
        return invoicedItemsNeedWhmApproval;
    }

    public int getAllowWholeSalePriceSwitching() {
        return allowWholeSalePriceSwitching;
    }

    public int getInvoicePrintWareHouse() {
        return invoicePrintWareHouse;
    }
    
  
    public int getPrintLocationSpecific() {
        return printLocationSpecific;
    }
    public int getPrintWaterMark() {
        return printWaterMark;
    }

    public int getBarcodeScanner() {
        return barcodeScanner;    
    }

    public int getMailProvider() {
        return mailProvider;
    }

    public void setMailProvider(int provider) {
        this.mailProvider=provider;
    }

    public String getMailUserName() {
        return mailUserName;
    }

    public String getMailPassword() {
        return mailPassword;
    }

  

    public String getUMailUserName() {
        return uMailUserName;
    }

    public String getUMailPassword() {
        return uMailPassword;
    }

    public String getMailHost() {
        return mailHost;
    }

    /**
     * Only a stored value of exactly 1 enables it, and an absent key reads as 0.
     */
    public boolean isBccAllMailToUserName(){
        return getSettingInt("BCCAllMailToUserName") == 1;
    }    

    public int getMailPort() {
        return mailPort;
    }

    public int getMailUseSsl() {
        return mailUseSsl;
    }

    public int getMailEnabled() {
        return mailEnabled;
    }

    public int getMailDailyReportEnabled() {
        return mailDailyReportEnabled;
    }
    //sms
    public int getSmsEnabled() {
        return smsEnabled;
    }  
 
    public String getUiTheme() {
        return this.uiTheme;
    }
 
    public String getAutoLoad() {
        return this.autoLoad;
    }

    public String getDashBoardGadgets() {
        return this.dashBoardGadgets;
    }
 
    public String escapeQuotes(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '<': sb.append("\\u003C"); break;
                case '>': sb.append("\\u003E"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                // U+2028 and U+2029 count as line terminators inside string literals in older
                // JavaScript engines, so they are written as escapes too.
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * Builds JavaScript that defines UserPreferences with every value as a single-quoted string,
     * so numbers arrive as text such as '1'. Labels are translated first and then escaped. Other
     * text goes through escapeQuotes, with String.valueOf turning null into "null". The result has
     * no script tags around it, and dateFormat must be non-null because it is upper-cased.
     */
    public String buildUserPreferencesScript() {
        return "var UserPreferences={};"
                + "UserPreferences['MultiCurrency']='" + this.multiCurrency + "';"
                + "UserPreferences['MultiOfficeLocation']='" + this.multiOfficeLocation + "';"
                + "UserPreferences['AccrualAccounting']='" + this.getSettingInt("AccrualAccounting") + "';" 
                + "UserPreferences['Type']='" + this.getRenderType() + "';"
                + "UserPreferences['ProductType']='" + this.getProductType() + "';"
                + "UserPreferences['RenderServices']='" + this.renderServices + "';"
                + "UserPreferences['UseRawMaterials']='" + this.useRawMaterials + "';"
                + "UserPreferences['BuySellProducts']='" + this.buySellProducts + "';"
                + "UserPreferences['ProduceProducts']='" + this.produceProducts + "';"
                + "UserPreferences['UserLabel']='" + escapeQuotes(translate(this.userLabel)) + "';"
                + "UserPreferences['QuotationLabel']='" + escapeQuotes(translate(this.quotationLabel)) + "';"
                + "UserPreferences['StaffLabel']='" + escapeQuotes(translate(this.staffLabel)) + "';"
                + "UserPreferences['DepartmentLabel']='" + escapeQuotes(translate(this.departmentLabel)) + "';"
                + "UserPreferences['CustomerLabel']='" + escapeQuotes(translate(this.customerLabel)) + "';"
                + "UserPreferences['ContactNameLabel']='" + escapeQuotes(translate(this.contactNameLabel)) + "';"
                + "UserPreferences['CompanyNameLabel']='" + escapeQuotes(translate(this.companyNameLabel)) + "';"
                + "UserPreferences['WebsiteLabel']='" + escapeQuotes(translate(this.websiteLabel)) + "';"
                + "UserPreferences['ServiceLabel']='" + escapeQuotes(translate(this.serviceLabel)) + "';"
                + "UserPreferences['ApptLabel']='" + escapeQuotes(translate(this.apptLabel)) + "';"
                + "UserPreferences['MaterialLabel']='" + escapeQuotes(translate(this.materialLabel)) + "';"
                + "UserPreferences['ProductLabel']='" + escapeQuotes(translate(this.productLabel)) + "';"
                + "UserPreferences['CategoryLabel']='" + escapeQuotes(translate(this.categoryLabel)) + "';"
                + "UserPreferences['ClassLabel']='" + escapeQuotes(translate(this.classLabel)) + "';" 
                + "UserPreferences['SalesLabel']='" + escapeQuotes(translate(this.salesLabel)) + "';"
                + "UserPreferences['InvoiceLabel']='" + escapeQuotes(translate(this.invoiceLabel)) + "';" 
                + "UserPreferences['FundNoteLabel']='" + escapeQuotes(translate(this.fundNoteLabel)) + "';"
                + "UserPreferences['CompanyLabel']='" + escapeQuotes(translate(this.companyLabel)) + "';" 
                + "UserPreferences['Office_LocationLabel']='" + escapeQuotes(translate(this.officeLocationLabel)) + "';"
                + "UserPreferences['WareHouseLabel']='" + escapeQuotes(translate(this.wareHouseLabel)) + "';" 
                + "UserPreferences['SupplierLabel']='" + escapeQuotes(translate(this.supplierLabel)) + "';"           
                + "UserPreferences['DateFormart']='" + escapeQuotes(this.dateFormat.toUpperCase()) + "';"
                + "UserPreferences['Currency']='" + this.currencyId + "';"
                + "UserPreferences['CurrencyName']='" + escapeQuotes(String.valueOf(this.currencyName)) + "';"
                + "UserPreferences['PrintLayout']='" + this.printLayout + "';"
                + "UserPreferences['LinePrinterFontSize']='" + this.linePrinterFontSize + "';"
                + "UserPreferences['LinePrinterWidth']='" + this.linePrinterWidth + "';"
                + "UserPreferences['NormalPrinterWidth']='" + this.normalPrinterWidth + "';"
                + "UserPreferences['NormalPrinterHeight']='" + this.normalPrinterHeight + "';"
                + "UserPreferences['BarcodeScanner']='" + this.barcodeScanner + "';"
                + "UserPreferences['InvoicedItemsAutoSupplied']='" + this.invoicedItemsAutoSupplied + "';" 
                + "UserPreferences['RegCustomerPaysComplete']='" + this.regCustomerPaysComplete + "';" 
                + "UserPreferences['CustomersMakePaymentsDuringInvoicing']='" + this.customersMakePaymentsDuringInvoicing + "';" 
                + "UserPreferences['DefaultPaymentMethod']='" + this.defaultPaymentMethod + "';" 
                + "UserPreferences['CustomersCanProdSpecDiscRate']='" + this.customersCanProdSpecDiscRate + "';" 
                + "UserPreferences['CustomersCanInvoiceAmountDiscRate']='" + this.getSettingInt("CustomersCanInvoiceAmountDiscRate") + "';" 
                + "UserPreferences['SpecialDiscountAllowed']='" + this.getSettingInt("SpecialDiscountAllowed") + "';"
                + "UserPreferences['DirectDiscountEntryAllowed']='" + this.getSettingInt("DirectDiscountEntryAllowed") + "';"
                + "UserPreferences['CustomersCanGetDiscountDuringInvoicing']='" + this.customersCanGetDiscountDuringInvoicing + "';" 
                + "UserPreferences['AutoPrintAfterTransactions']='" + this.autoPrintAfterTransactions + "';" 
                + "UserPreferences['UseDefaultRegisteredCustomer']='" + this.useDefaultRegisteredCustomer + "';" 
                + "UserPreferences['AllowWholeSalePriceSwitching']='" + this.allowWholeSalePriceSwitching + "';" 
                + "UserPreferences['AllowSellingPriceVariation']='" + this.getSettingInt("AllowSellingPriceVariation") + "';" 
                + "UserPreferences['AllowDiscountPriceLevels']='" + this.getSettingInt("AllowDiscountPriceLevels") + "';"
                + "UserPreferences['MaterialUsageRenderedService']='" + this.getSettingInt("MaterialUsageRenderedService") + "';"            
                + "UserPreferences['UseProductsAttributes']='" + this.useProductsAttributes + "';"
                + "UserPreferences['UseVisualInvoicing']='" + this.useVisualInvoicing + "';"
                + "UserPreferences['TrackServiceParticipants']='" + this.getSettingTextOrZero("TrackServiceParticipants") + "';"
                + "UserPreferences['PointAccuSystem']='" + this.getSettingTextOrZero("PointAccuSystem") + "';" 
                + "UserPreferences['MinimumPointValueRequired']='" + this.getSettingTextOrZero("MinimumPointValueRequired") + "';" 
                +  "UserPreferences['DefaultWalkinCustomerName']='" + escapeQuotes(this.getSettingText("DefaultWalkinCustomerName")) + "';"
                + "UserPreferences['AutoPriceDPlaces']='" + this.autoPriceDecimalPlaces + "';"
                + "UserPreferences['CustomerCoyNameUse']='" + this.getSettingTextOrZero("CustomerCoyNameUse") + "';"
                + "UserPreferences['UID']='" + this.userId + "';"
                + "UserPreferences['UITheme']='" + escapeQuotes(String.valueOf(this.uiTheme)) + "';"
                + "UserPreferences['AutoLoad']='" + escapeQuotes(String.valueOf(this.autoLoad)) + "';"
                + ""; 
    }


    public String getMessage() {
        return this.message;
    }

    public void setMessage(String value) {
        this.message=value;
    }

    public void clearMessage() {
        this.message=null;
    }

    /**
     * Null and "" both count as no message. setMessage, unlike setNotice and setError, accepts
     * either of them.
     */
    public boolean hasMessage() {
        return (message != null) && (!message.isEmpty());
    }

    public String getNotice() {
        return this.notice;
    }

    /**
     * Null or empty input is ignored and leaves the old notice in place, so only clearNotice
     * empties it.
     */
    public void setNotice(String value) {
         if( !(value ==null || value.isEmpty())){
            this.notice=value;
        }
    }

    /**
     * Concatenates with no separator, so "Saved." followed by "Sent." gives "Saved.Sent.". A null
     * notice is started from "".
     */
    public void appendNotice(String value) {
        if( !(value==null || value.isEmpty())){
            if (this.notice == null)  this.notice = "";
            this.notice +=value;
        }
    }

     public void clearNotice() {
        this.notice=null;
    }

    public boolean hasNotice() {
        return (notice != null) && (!notice.isEmpty());
    }

    public String getError() {
        return this.error;
    }

    /**
     * Like setNotice, this ignores null and empty values, so use clearError to reset the error.
     */
    public void setError(String value) {
       if( !(value ==null || value.isEmpty())){
            this.error=value;
        }
    }

    public void clearError() {
        this.error=null;
    }

    public boolean hasError() {
        if( (this.error==null || this.error.isEmpty()) ){
            return false;
        }else{
            return true;
        }
    }

     public String getPrintTitle() {
        return this.printTitle;
    }

    public void setPrintTitle(String value) {
         this.printTitle=value;
    }

    public void clearPrintTitle() {
        this.printTitle=null;
    }

    /**
     * Unlike hasMessage, an empty title still counts as present. Only null means no title.
     */
    public boolean hasPrintTitle() {
        return ( printTitle != null);
    }

    //Access modules
    public void restrictAccess(String withThis) {
        // Keeps only the current IDs that also appear in the comma-separated withThis. For
        // example, accessString "3:12:7" with "7,3,40" gives "3:7", and parseAccessList then
        // updates accessIds and accessCommas. If no ID survives, the result is empty and trimChar
        // throws.
        int[] given = Arrays.stream(this.accessString.split(":")).mapToInt(Integer::parseInt).toArray();
        int[] allowed = Arrays.stream(withThis.split(",")).mapToInt(Integer::parseInt).toArray();

        // Sorting given makes the new accessString ascending. containsId scans linearly, so
        // sorting allowed has no effect on which IDs pass.
        Arrays.sort(given);
        Arrays.sort(allowed);

        final int size = given.length;

        String result="";

        for (int i = 0 ; i < size; i++) {
            if(containsId(given[i], allowed)){
                result +=given[i]+":";
            }
        }
        

        this.accessString=trimChar(result,':');
        this.parseAccessList();
    }

    public void revokeAccess(String except) {
        // Drops every current ID listed in the comma-separated except. For example, "3:12:7" with
        // "12" gives "0:3:7".
        int[] given = Arrays.stream(this.accessString.split(":")).mapToInt(Integer::parseInt).toArray();
        int[] exclude = Arrays.stream(except.split(",")).mapToInt(Integer::parseInt).toArray();

        Arrays.sort(given);
        Arrays.sort(exclude);

        final int size = given.length;

        // The result is seeded with "0:", so it always starts with ID 0. Even when every ID is
        // revoked, "0:" trims to "0" instead of an empty string that trimChar would reject.
        String result="0:";

        for (int i = 0 ; i < size; i++) {
            if(! containsId(given[i], exclude)){
                result +=given[i]+":";
            }
        }
        

        this.accessString=trimChar(result,':');
        this.parseAccessList();
    }

    public String intersectAccess(String withUser) {
        // Returns, without changing this context, the IDs from withUser that this user also holds,
        // sorted ascending. For example, withUser "0:5:9:12" against "5:12:20" gives "5:12".
        int[] accessToReturn = Arrays.stream(withUser.split(":")).mapToInt(Integer::parseInt).toArray();
        int[] accessAllowed = Arrays.stream(this.accessString.split(":")).mapToInt(Integer::parseInt).toArray();

        Arrays.sort(accessToReturn);
        Arrays.sort(accessAllowed);

        String result = "";
        final int size = accessToReturn.length;

        for (int i = 0 ; i < size; i++) {
            if(containsId(accessToReturn[i], accessAllowed)){
                result +=accessToReturn[i]+":";
            }
        }

        // trimLeading drops one leading '0', which removes ID 0 when it leads the result:
        // "0:5:12:" becomes ":5:12:" and then "5:12". An empty intersection makes trimLeading
        // throw on charAt(0).
        return trimChar(trimLeading(result,'0'),':');
    }

    //print marking
    public String stripHtmlMarkup(Object html) {
        // Deletes the words span and class wherever they appear, then all spaces and the
        // characters / \ & ' " < > =. For example, <span class='Tax'/> becomes Tax, and ordinary
        // text such as "classic" becomes "ic".
        String text = html.toString();
        text = text.replace("span", "");
        text = text.replace("class", "");
        text = text.replace(" ", "");

        text = text.replace("/", "");
        text = text.replace("\\", "");
        text = text.replace("&", "");
        text = text.replace("'", "");
        text = text.replace("\"", "");
        text = text.replace("<", "");
        text = text.replace(">", "");
        text = text.replace("=", "");

        return text;
    }


    /**
     * Calls toString on the argument, so a null argument throws a NullPointerException, and then
     * rewrites at most two span tags through cleanSpanMarkup.
     */
    public String cleanHtmlMarkup(Object html) {
        String text = html.toString();     

        return cleanSpanMarkup(text);
    }

    /**
     * Runs replaceSpanElements up to two times. Each run substitutes the first remaining tag and
     * every identical copy of it, so a third distinct tag stays in the output.
     */
    public String cleanSpanMarkup(String html) {
        String text = html;        

        if (text.indexOf("<span" )> -1){
            text = replaceSpanElements(text);
        }

        if (text.indexOf("<span" )> -1){
            text = replaceSpanElements(text);
        }

        return text;
    }

    /**
     * For example, Total <span class="VatRate"/> incl, with VatRate stored as 7.5, becomes Total
     * 7.5 incl. An unknown key gives "" from getSettingText, so the tag simply disappears.
     */
    public String replaceSpanElements(String text) {
        //replaces the first <span class='Key'/> tag with the setting stored under Key
        String result = "";
        if (text.contains("<span")) {
            // The tag runs from the first "<span" to the first '>' anywhere in the text. A span
            // must therefore come before any other '>', or the substring bounds are out of order
            // and throw.
            String tag=text.substring(text.indexOf("<span"), text.indexOf(">")+1);
            // The key is what remains after stripping the opening <span class= with a double quote
            // or a backslash-escaped single quote, and the matching closers with zero, one or two
            // spaces before />. String.replace swaps every identical copy of the tag at once.
            text=text.replace(tag, getSettingText( tag.replace("<span class=\\'", "").replace("\\'/>", "").replace("\\' />","").replace("\\'  />", "").replace("<span class=\"", "").replace("\"/>", "").replace("\" />", "").replace("\"  />", "")));
        }        

        return text;
    }
    

    //helpers
    protected String trimTrailing(String value, char toTrim) {
        // Removes at most one trailing toTrim: "3:7::" becomes "3:7:". Null gives null, and an
        // empty string throws StringIndexOutOfBoundsException at charAt(-1).
        if(value==null){
            return null;
        }else{
            if(value.charAt(value.length() - 1)==toTrim){
                return value.substring(0, value.length() - 1);
            }
            else{
                return value;
            }
        }
    }

    protected String trimLeading(String value, char toTrim) {
         // Removes at most one leading toTrim. Null gives null, and an empty string throws
         // StringIndexOutOfBoundsException.
         if(value==null){
            return null;
        }else{
            if(value.charAt(0)==toTrim){
                return value.substring(1);
            }
            else{
                return value;
            }
        }
    }

    protected String trimChar(String value, char toTrim) {
         // Strips every leading and then every trailing toTrim, so "::5::" becomes "5". The value
         // must contain some other character: "::" shrinks to "" and the next charAt then throws.
         if(value==null){
            return null;
        }else{
            while(value.charAt(0)==toTrim){
                 value=trimLeading(value, toTrim);
            }

            while(value.charAt(value.length()-1) ==toTrim){
                 value=trimTrailing(value, toTrim);
            }
          
            return value;
         }
             
    }

    /**
     * Draws the company name through renderTextImage. A null name or a failed write leaves target
     * unwritten, because that method catches every exception.
     */
    public void writeCompanyBarcode(File target) {
      String input = this.getCompanyName() ;

      renderTextImage(input, target);
    }

    /**
     * Upper-cases the input and draws it as gray 6-point text on white. Any exception, including
     * one from null input or a failed write, is caught and ignored, so the caller cannot tell
     * success from failure. Synchronizing on this context keeps two renders from the same context
     * from running together.
     */
    public synchronized void renderTextImage(String input,File target) {
          try{
            String barcodeText = input.toUpperCase();

            int len = barcodeText.length();
            char[] barcodeTextChars = barcodeText.toCharArray();
            
            // Width allows 4 pixels per character, so "ABC" gives a 12 by 10 grayscale image.
            // Longer glyphs may run past that width and be clipped.
            BufferedImage bufferedImage = new BufferedImage(len*4, 10, BufferedImage.TYPE_BYTE_GRAY);
            Graphics2D g = bufferedImage.createGraphics();
            
            Font font = new Font("Lucida Sans", Font.PLAIN, 6);
            
                         
               RenderingHints qualityHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
               qualityHints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
               g.setRenderingHints(qualityHints);
            g.setFont(font);
            
            g.setColor(Color.white);
            g.fillRect(0, 0, len*4, 10);
            
            g.setColor(Color.gray);
            // Text starts at x 0 with its baseline at y 8, which leaves 2 pixels of the 10-pixel
            // height for descenders.
            g.drawChars(barcodeTextChars, 0, barcodeTextChars.length, 0, 8);

            g.dispose();
            
            ImageIO.write(bufferedImage, "png", target);   
            
          }catch(Exception ex){
              
          }
        
    }

      /**
       * Checks for access ID 32 only. buildAntiCopyMarkup takes its print restriction as a
       * parameter instead of calling this.
       */
      public boolean isPrintRestricted() {
           return this.hasAccessId(32);
      }

      public boolean isCopyProtectionDisabled() {
            return this.hasAccessId(33);
      }

      /**
       * Returns "" when the user holds access ID 33. Otherwise it returns an optional style that
       * hides the page body in print, a style that blocks text selection and hides the title-bar
       * report, download and print links, and a script that cancels the context menu.
       */
      public String buildAntiCopyMarkup(boolean addPrintRestriction) {
            String pPc = "";

            if (!(this.isCopyProtectionDisabled())) {
                pPc += ""+((addPrintRestriction) ? "<style media=\"print\" type=\"text/css\"> body { display: none !important; visibility:hidden !important; }</style>" : ""); 
                pPc += "<style  type=\"text/css\">"
                        + " body{ "
                        + "-webkit-touch-callout: none;"
                        + "-webkit-user-select: none;"
                        + "-khtml-user-select: none;"
                        + "-moz-user-select: none;"
                        + "-ms-user-select: none;"
                        + "user-select: none;"
                        + "}.title-bar a.report,"
                        + ".title-bar a.download,"
                        + ".title-bar a.print"
                        + "{"
                        + "display: none !important; visibility:hidden !important;"
                        + "}"
                        + "</style>";

                pPc += ""
                        + "<script type=\"text/javascript\">"
                        + "document.addEventListener(\"contextmenu\", function(e){"
                        + "    e.preventDefault();"
                        + "}, false);"
                        + "</script>";
            }
            return pPc;
    }

    /**
     * Skips the lookup and returns text unchanged when there is no reverse cache, when language is
     * null or "en" in any case, or when text is empty. It is gated by language, not by
     * translationLang.
     */
    public String reverseTranslate(String text) {
         if ((this.reverseTranslationCache == null) || (this.language == null) || (this.language.equalsIgnoreCase("en")) || (text.isEmpty())) {
         return text;
       }
        //retrieve
        int hash = text.toLowerCase().hashCode();
        // On a hit the stored value comes back. On the first miss the text is stored under its own
        // key and null is returned, so a second call with the same text returns the text itself.
        if (this.reverseTranslationCache.containsKey(hash)) {
            return this.reverseTranslationCache.get(hash).toString();
        } else {
            this.reverseTranslationCache.put(hash, text);
            //unknown text is cached and reported as missing
            return null;
        }   
    }
    
    /**
     * lookupTranslation returns null only on the first miss for a given text. This method turns
     * that into the input text, so its result is never null for non-null input.
     */
    public String translate(String text) {
        String trns = lookupTranslation(text) ;
        if (trns != null) {
            return trns;
        } else {
            //fall back to the original text
            return text;
        }
    }

    /**
     * Returns text unchanged when there is no cache, when translationLang is null or "en" in any
     * case, or when text is empty. Keys are the hashCode of the lower-cased text, so "Invoice" and
     * "INVOICE" share one entry, as do any two texts whose hashes are equal.
     */
    public String lookupTranslation(String text) {
        if ((this.translationCache == null) || (this.translationLang == null) || (this.translationLang.equalsIgnoreCase("en")) || (text.isEmpty())) {
            return text;
        }

        //retrieve
        int hash = text.toLowerCase().hashCode();
        // The first miss stores the text as its own translation and returns null. Later lookups of
        // the same text hit and return that untranslated text.
        if (this.translationCache.containsKey(hash)) {
            return this.translationCache.get(hash);
        } else {
            this.translationCache.put(hash, text);
            //unknown text is cached and reported as missing
            return null;
        }

    }
   
    /**
     * Keeps the part before the first '.' and parses it, and any parse failure gives 0. For
     * example, "12.75" gives 12, "-3.9" gives -3, ".5" gives 0 because the part before the dot is
     * empty, and "12abc" gives 0.
     */
    public int parseLeadingInt(String value) {
        if ((value == null) || (value.isEmpty())) {
            return 0;
        }

        int rsp = 0;
        String val = value;
        if(val.isEmpty()){
            return 0;
        }
        if (val.contains(".")) {
            val = val.split("\\.")[0];
        }
        try {
            rsp = Integer.parseInt(val);
        } catch (Exception ex) {
        }

        return rsp;
    }
    

    @Override
    public String toString() {
        // Segments follow each other with no separator, as in "ORG= 4:NameUser= 9:…". The Device
        // segment prints the creation timestamp, a slash and then deviceName, and null fields
        // appear as the text "null".
        return "ORG= " + this.clientId + ":" + this.companyName + "User= " + this.userId + ":" + this.title + " " + this.lastName + " " + this.firstName + "Dept= " + this.deptName + "Location= " + this.officeLocation+ "IP= " + this.ipAddress + "Device= " + this.timestamp + "/" + this.deviceName + "AddressArea= " + this.latLon + " - " + this.geoAddress + "ISP= " + this.isp  ;
    }

}
