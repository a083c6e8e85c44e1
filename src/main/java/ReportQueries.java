/*
 * Builds MySQL query text for receipt, printed invoice, service booking and service item listings
 * by string concatenation, plus customer name column fragments. Each listing method returns a
 * column list, then FROM with comma-separated tables, then WHERE join conditions, then optional
 * conditions for each key found in the filter map, and finally an ORDER BY. The text starts with
 * the column list and not the SELECT keyword. The name helpers return fragments that begin with a
 * comma, so they can be appended straight after another column. receiptsQuery also splices in
 * expense columns, tables and join conditions from helpers inherited from SqlQueries.
 */
import java.util.Map;

// Builds the SQL select text for the report and listing queries: receipts,
// invoice print, service booking and service item queries, plus the shared
// customer name column helpers they use.
public class ReportQueries extends SqlQueries {
	public static boolean enabled = true;

	// With selectColumns false only the FROM/WHERE part is built.
	public static String receiptsQuery(boolean selectColumns, String daysBack, boolean anonymized, boolean deleted,Map<String, String> filter) {
		// The deleted flag switches every reference from `receipts` to `receipts_d`, so both
		// tables must share the same column names. Editable is 1 when DateTimeWritten plus
		// daysBack days is not before the current UTC time. With daysBack "30", a receipt written
		// 10 days ago gives 1 and one written 40 days ago gives 0. Filter keys are tested one by
		// one in a fixed order, and only a key's presence turns its condition on. The "startDate"
		// key also needs "DateObject" and "stopDate": a missing DateObject makes get return null,
		// and replace then throws NullPointerException. Backticks in DateObject are doubled so the
		// name stays one quoted identifier. The "Editable" and "orderby" keys ignore their values,
		// and the ORDER BY must stay the last piece appended.
		return (""
				+ " "
				+ (selectColumns ?
						(""
								+ " `receipts"+(deleted?"_d":"")+"`.*"
								+ customerNameColumns(anonymized)
								+ ",`receipts"+(deleted?"_d":"")+"`.`Purpose` as `Notes`"
								+ ", "
								+ "DATE_ADD(`receipts"+(deleted?"_d":"")+"`.`DateTimeWritten`,INTERVAL "+(daysBack)+" DAY)>=UTC_TIMESTAMP() as `Editable`"
								+ ""
								+ ""+expenseSubcategoryColumns()
								+ ""
								+ ""
								+ " ,`off_locations`.`Name` as `OfficeLocation`"
								+ "")
						:"")
				+ ""
				+ " FROM "
				+ ""
				+ "`receipts"+(deleted?"_d":"")+"`"
				+ ",`customers1`,`customers`"
				+ ","+expenseTables()+""
				+",`off_locations`"
				+ " WHERE "
				+ "`expense_subcategory`.`ID`=`receipts"+(deleted?"_d":"")+"`.`SubCategoryID` and `receipts"+(deleted?"_d":"")+"`.`LocationID`=`off_locations`.`ID`"
				+ expenseJoinCondition() + ""
				+ " and `receipts"+(deleted?"_d":"")+"`.`CustomerIDA`=`customers1`.`ID` and `receipts"+(deleted?"_d":"")+"`.`CustomerID`=`customers`.`ID`"
				+ (filter!=null && filter.containsKey("ID")?" and `receipts"+(deleted?"_d":"")+"`.`ID`='"+filter.get("ID")+"'":"")
				+ (filter!=null && filter.containsKey("OF_ID")?" and `receipts"+(deleted?"_d":"")+"`.`OF_ID`='"+filter.get("OF_ID")+"'":"")
				+ (filter!=null && filter.containsKey("CategoryID")?" and `receipts"+(deleted?"_d":"")+"`.`CategoryID`='"+filter.get("CategoryID")+"'":"")
				+ (filter!=null && filter.containsKey("SubCategoryID")?" and `receipts"+(deleted?"_d":"")+"`.`SubCategoryID`='"+filter.get("SubCategoryID")+"'":"")
				+ (filter!=null && filter.containsKey("CustomerID")?" and `receipts"+(deleted?"_d":"")+"`.`CustomerID`='"+filter.get("CustomerID")+"'":"")
				+ (filter!=null && filter.containsKey("LocationID")?" and `receipts"+(deleted?"_d":"")+"`.`LocationID`='"+filter.get("LocationID")+"'":"")
				+ (filter!=null && filter.containsKey("LocationID")?" and `off_locations`.`ID` ='"+filter.get("LocationID")+"'":"")
				+ (filter!=null && filter.containsKey("UserID")?" and `receipts"+(deleted?"_d":"")+"`.`UserID`='"+filter.get("UserID")+"'":"")
				+ (filter!=null && filter.containsKey("Currency")?" and `receipts"+(deleted?"_d":"")+"`.`Currency`='"+filter.get("Currency")+"'":"")
				+ (filter!=null && filter.containsKey("Amount")?" and `receipts"+(deleted?"_d":"")+"`.`Amount` LIKE '%"+filter.get("Amount")+"%'":"")
				+ (filter!=null && filter.containsKey("Purpose")?" and `receipts"+(deleted?"_d":"")+"`.`Purpose` LIKE '%"+filter.get("Purpose")+"%'":"")
				+ (filter!=null && filter.containsKey("PaymentMode")?" and `receipts"+(deleted?"_d":"")+"`.`PaymentMode` ='"+filter.get("PaymentMode")+"'":"")
				+ (filter!=null && filter.containsKey("BankPType")?" and `receipts"+(deleted?"_d":"")+"`.`BankPType` ='"+filter.get("BankPType")+"'":"")
				+ (filter!=null && filter.containsKey("BankAccID")?" and `receipts"+(deleted?"_d":"")+"`.`BankAccID`='"+filter.get("BankAccID")+"'":"")
				+ (filter!=null && filter.containsKey("BankBranch")?" and `receipts"+(deleted?"_d":"")+"`.`BankBranch` LIKE '%"+filter.get("BankBranch")+"%'":"")
				+ (filter!=null && filter.containsKey("RefNo")?" and `receipts"+(deleted?"_d":"")+"`.`RefNo` LIKE '%"+filter.get("RefNo")+"%'":"")
				+ (anonymized && filter!=null && filter.containsKey("AnonymousName")?" and "+("`customers1`.`Name`")+" LIKE '%"+filter.get("AnonymousName")+"%'":"")
				+ (filter!=null && filter.containsKey("startDate")?" and `receipts"+(deleted?"_d":"")+"`.`"+filter.get("DateObject").replace("`", "``")+"` BETWEEN '"+filter.get("startDate")+"' AND '"+filter.get("stopDate")+"'":"")
				+ (filter!=null && filter.containsKey("Editable")?" and DATE_ADD(`receipts"+(deleted?"_d":"")+"`.`DateTimeWritten`,INTERVAL "+(daysBack)+" DAY)>=UTC_TIMESTAMP()":"")
				+ (filter!=null && filter.containsKey("orderby")?" order by `receipts"+(deleted?"_d":"")+"`.`ID` asc":"")
				+ "");
	}

	/**
	 * Same filter scheme as receiptsQuery, but it always returns the column list and has no
	 * deleted table switch. Editable is measured from `invoicep`.`DateTime`, and the date range
	 * always uses that column, so no DateObject key is read.
	 */
	public static String invoicePrintQuery(String daysBack, boolean anonymized, Map<String, String> filter) {
		// DPercent is the discount as a percentage of the pre-discount amount, with VAT counted
		// only when VatInclusive is 1. With Total 90, Discount 10 and VatInclusive 0, it gives
		// 10/(90+0+10)*100 = 10. If the denominator is zero, MySQL returns NULL for the division.
		// A LocationID key adds a condition on both `invoicep` and `off_locations`. AnonymousName
		// is applied only when anonymized is true.
		return (""
				+ "  `invoicep`.*"
				+ ",`Total`+`Vat` as `Total_Vat`,(`Discount` /(`Total`+(`VatInclusive`*`Vat`)+`Discount`))*100 as `DPercent`"
				+ customerNameColumns(anonymized)
				+ " , DATE_ADD(`invoicep`.`DateTime`,INTERVAL "+daysBack+" DAY)>=UTC_TIMESTAMP() as `Editable`"
				+ " ,`off_locations`.`Name` as `OfficeLocation`"
				+ ", `invoicep_cust`.*"
				+ " FROM "
				+ "`invoicep`,`invoicep_cust` "
				+ ",`customers1`,`customers`"
				+",`off_locations`"
				+ " WHERE "
				+ "`invoicep`.`ID` = `invoicep_cust`.`__ID`"
				+ " and `invoicep`.`LocationID`=`off_locations`.`ID`"
				+ " and `invoicep`.`CustomerIDA`=`customers1`.`ID` and `invoicep`.`CustomerID`=`customers`.`ID`"
				+ (filter!=null && filter.containsKey("ID")?" and `invoicep`.`ID`='"+filter.get("ID")+"'":"")
				+ (filter!=null && filter.containsKey("OF_ID")?" and `invoicep`.`OF_ID`='"+filter.get("OF_ID")+"'":"")
				+ (filter!=null && filter.containsKey("CustomerID")?" and `invoicep`.`CustomerID`='"+filter.get("CustomerID")+"'":"")
				+ (filter!=null && filter.containsKey("LocationID")?" and `invoicep`.`LocationID`='"+filter.get("LocationID")+"'":"")
				+ (filter!=null && filter.containsKey("LocationID")?" and `off_locations`.`ID` ='"+filter.get("LocationID")+"'":"")
				+ (filter!=null && filter.containsKey("UserID")?" and `invoicep`.`UserID`='"+filter.get("UserID")+"'":"")
				+ (filter!=null && filter.containsKey("Currency")?" and `invoicep`.`Currency`='"+filter.get("Currency")+"'":"")
				+ (filter!=null && filter.containsKey("Notes")?" and `invoicep`.`Notes` LIKE '%"+filter.get("Notes")+"%'":"")
				+ (filter!=null && filter.containsKey("Total")?" and `invoicep`.`Total` LIKE '%"+filter.get("Total")+"%'":"")
				+ (filter!=null && filter.containsKey("Vat")?" and `invoicep`.`Vat` LIKE '%"+filter.get("Vat")+"%'":"")
				+ (filter!=null && filter.containsKey("Editable")?" and DATE_ADD(`invoicep`.`DateTime`,INTERVAL "+(daysBack)+" DAY)>=UTC_TIMESTAMP()":"")
				+ (anonymized && filter!=null && filter.containsKey("AnonymousName")?" and "+("`customers1`.`Name`")+" LIKE '%"+filter.get("AnonymousName")+"%'":"")
				+ (filter!=null && filter.containsKey("startDate")?" and `invoicep`.`DateTime` BETWEEN '"+filter.get("startDate")+"' AND '"+filter.get("stopDate")+"'":"")
				+ (filter!=null && filter.containsKey("orderby")?" order by `invoicep`.`ID` asc":"")
				+ "");
	}

	/**
	 * Uses customerNameColumnsFull instead of customerNameColumns because this query joins only
	 * `customers`, and the other helper refers to `customers1`. No daysBack is taken, so Editable
	 * is always 1.
	 */
	public static String serviceBookingQuery(Map<String, String> filter) {
		// DateAppointmentEnd joins the appointment date and time into one timestamp and adds
		// DurationMinutes. For example, 09:30 with 45 minutes ends at 10:15 on the same day.
		// CustomerID and ServiceID keys each constrain both the booking column and the joined
		// table's ID. A "startDate" key needs "DateObject" too, or replace throws on null. Rows
		// are sorted by DateAppointment, not by ID.
		return (""
				+ "  `servicebooking`.*"
				+ ""+customerNameColumnsFull()
				+ " , DATE_ADD(TIMESTAMP(`DateAppointment`,`DateAppointment_`),INTERVAL `DurationMinutes` MINUTE) as `DateAppointmentEnd`" 
				+ " ,1 as  `Editable`"
				+ " ,concat(`staff`.`FirstName`,' ',`staff`.`LastName`) as `StaffName`"
				+ " ,`services`.`Name` as `Service`"
				+ " FROM "
				+ "`servicebooking` "
				+ ",`customers`,`services`,`staff` "
				+ " WHERE "
				+ "`servicebooking`.`CustomerID`=`customers`.`ID`"
				+ " and `servicebooking`.`StaffID`=`staff`.`ID`"
				+ " and `servicebooking`.`ServiceID`=`services`.`ID`"

				+ (filter!=null && filter.containsKey("ID")?" and `servicebooking`.`ID`='"+filter.get("ID")+"'":"")
				+ (filter!=null && filter.containsKey("CustomerID")?" and `servicebooking`.`CustomerID`='"+filter.get("CustomerID")+"'":"")
				+ (filter!=null && filter.containsKey("CustomerID")?" and `customers`.`ID`='"+filter.get("CustomerID")+"'":"")
				+ (filter!=null && filter.containsKey("LocationID")?" and `servicebooking`.`LocationID`='"+filter.get("LocationID")+"'":"")
				+ (filter!=null && filter.containsKey("StaffID")?" and `servicebooking`.`StaffID`='"+filter.get("StaffID")+"'":"")
				+ (filter!=null && filter.containsKey("ServiceID")?" and `servicebooking`.`ServiceID`='"+filter.get("ServiceID")+"'":"")
				+ (filter!=null && filter.containsKey("ServiceID")?" and `services`.`ID`='"+filter.get("ServiceID")+"'":"")
				+ (filter!=null && filter.containsKey("Status")?" and `servicebooking`.`Status` LIKE '%"+filter.get("Status")+"%'":"")
				+ (filter!=null && filter.containsKey("Address")?" and `servicebooking`.`Address` LIKE '%"+filter.get("Address")+"%'":"")
				+ (filter!=null && filter.containsKey("startDate")?" and `servicebooking`.`"+filter.get("DateObject").replace("`", "``")+"` BETWEEN '"+filter.get("startDate")+"' AND '"+filter.get("stopDate")+"'":"")
				+ (filter!=null && filter.containsKey("orderby")?" order by `DateAppointment` asc":"")
				+ "");
	}

	// Anonymized rows take every name column from `customers1`.
	public static String customerNameColumns(boolean anonymized) {
		// In the non-anonymized branch, CustomerNameShort is CompanyName when it is non-empty,
		// otherwise the person name, cut to 20 characters. The person name is Title, then "
		// FirstName" only when FirstName is not null, then a space and LastName.
		// CustomerNameMerged falls back to `customers1`.`Name` when customer ID is 0. When the
		// company and person names match, it is the company alone. Otherwise it joins both, e.g.
		// "Acme", "Mr", "Jo", "Lee" gives "Acme /Mr Jo Lee". The balance is 0 for customer ID 0
		// and for anonymized rows.
		return anonymized?(""
				+ " , LEFT(`customers1`.`Name`,20) as `CustomerNameShort`"
				+ " ,"+("`customers1`.`Name`")+" as `CompanyName`"
				+ " ,"+("`customers1`.`Name`")+" as `CustomerName`"
				+ " ,"+("`customers1`.`Name`")+" as `CustomerNameMerged`,0 as `CustomerCurrentBal`"
				+ ""):
				(" ,LEFT(IF(LENGTH(`customers`.`CompanyName`)>0,`customers`.`CompanyName`,trim(concat(`customers`.`Title`,IFNULL(concat(' ',`customers`.`FirstName`),''),' ',`customers`.`LastName`))),20) as `CustomerNameShort`"
				+ ",`customers`.`CompanyName`"
				+ ",concat(`customers`.`Title`,IFNULL(concat(' ',`customers`.`FirstName`),''),' ',`customers`.`LastName`) as `CustomerName`"
				+ " ,IF(`customers`.`ID`=0,`customers1`.`Name`,IF(trim(`customers`.`CompanyName`)=trim(concat(`customers`.`Title`,IFNULL(concat(' ',`customers`.`FirstName`),''),' ',`customers`.`LastName`)),`customers`.`CompanyName`,trim(concat(`customers`.`CompanyName`,' /',`customers`.`Title`,IFNULL(concat(' ',`customers`.`FirstName`),''),' ',`customers`.`LastName`)))) as `CustomerNameMerged`"
				+ ",IF(`customers`.`ID`=0,0,`customers`.`CurrentBal`) as `CustomerCurrentBal`"
				+ "");
	}

	/**
	 * Same columns as the non-anonymized branch of customerNameColumns, but without the customer
	 * ID 0 fallback. It reads only `customers`, so it fits queries that do not join `customers1`.
	 */
	public static String customerNameColumnsFull() {
		return (""
				+ " ,LEFT(IF(LENGTH(`customers`.`CompanyName`)>0,`customers`.`CompanyName`,trim(concat(`customers`.`Title`,IFNULL(concat(' ',`customers`.`FirstName`),''),' ',`customers`.`LastName`))),20) as `CustomerNameShort`"
				+ ",`customers`.`CompanyName`"
				+ ",concat(`customers`.`Title`,IFNULL(concat(' ',`customers`.`FirstName`),''),' ',`customers`.`LastName`) as `CustomerName`"
				+ " ,IF(trim(`customers`.`CompanyName`)=trim(concat(`customers`.`Title`,IFNULL(concat(' ',`customers`.`FirstName`),''),' ',`customers`.`LastName`)),`customers`.`CompanyName`,trim(concat(`customers`.`CompanyName`,' /',`customers`.`Title`,IFNULL(concat(' ',`customers`.`FirstName`),''),' ',`customers`.`LastName`))) as `CustomerNameMerged`"
				+ ",`customers`.`CurrentBal` as `CustomerCurrentBal`"
				+ "");
	}
	
	/**
	 * Returns only the merged name and balance columns. The anonymized branch takes the name from
	 * `customers1` and sets the balance to 0. The other branch applies the same company/person
	 * merge rule, with no customer ID 0 fallback.
	 */
	public static String customerNameMergedColumns(boolean anonymized) {
		return anonymized?(" ,"+("`customers1`.`Name`")+" as `CustomerNameMerged`,0 as `CustomerCurrentBal`"):(" ,IF(trim(`customers`.`CompanyName`)=trim(concat(`customers`.`Title`,IFNULL(concat(' ',`customers`.`FirstName`),''),' ',`customers`.`LastName`)),`customers`.`CompanyName`,trim(concat(`customers`.`CompanyName`,' /',`customers`.`Title`,IFNULL(concat(' ',`customers`.`FirstName`),''),' ',`customers`.`LastName`))) as `CustomerNameMerged`,`customers`.`CurrentBal` as `CustomerCurrentBal`");
	}

	/**
	 * Produces one row per participant of each service item, because `serviceparticipants` joins
	 * on SID. It follows the same daysBack and filter conventions as the other listings, with
	 * dates taken from `invoice`.
	 */
	public static String serviceItemsQuery(String daysBack, boolean anonymized, Map<String, String> filter) {
		// The money columns are derived from the discounted unit price. With Qty 2, UnitPriceA 50
		// and ItemDiscount 5, UnitPriceE is 45 and Amount is 90. With 3 Participants, Allocation
		// is 30, and 0 Participants makes it NULL. NickName is the first initial, ".M" when a
		// middle name exists, a space and the last name, e.g. "J.M Smith" or "J Smith". ServiceIDs
		// is placed raw inside in(...), so "3,7" gives in(3,7). StaffIDs has each comma turned
		// into quote-comma-quote, so "4,9" gives in ('4','9').
		return (""
				+ "  `servicesitems`.*"
				+ ", (`UnitPriceA`-`ItemDiscount`) as `UnitPriceE`" 
				+ " ,(`Qty`*(`UnitPriceA`-`ItemDiscount`))/`Participants` as `Allocation`" 
				+ ",`Qty`*(`UnitPriceA`-`ItemDiscount`)  as `Amount`"
				+ " , DATE_ADD(`invoice`.`DateTimeWritten`,INTERVAL "+(daysBack)+" DAY)>=UTC_TIMESTAMP() as `Editable`"

				+ ",`invoice`.`Supplied` "
				+ ",`invoice`.`Paid`>0 as `Paid` "
				+ ",`invoice`.`CustomerID` "
				+ ",`invoice`.`LocationID` "
				+ ",`invoice`.`DateTime` "
				+ ",`invoice`.`DateTimeWritten` "
				+ ",`invoice`.`DateTimeWritten_` "
				+ ",`invoice`.`Currency` "
				+ ",`invoice`.`ToGCRate` "
				+ ",`services`.`Name` as `Service`"
				+ customerNameColumns(anonymized)
				+ ",`serviceparticipants`.`ID` as `ParticipationID`"
				+ ",`serviceparticipants`.`StaffID` as `ParticipantID`"
				+ ",`serviceparticipants`.`Participants` "
				+ ",concat(`staff`.`FirstName`,' ', `staff`.`LastName`) as `StaffName`"
				+ "  ,concat(LEFT(`staff`.`FirstName`,1),IFNULL(concat('.',LEFT(`staff`.`MiddleName`,1)),''),' ',`staff`.`LastName`  ) as `NickName`"
				+ ""
				+ " FROM "
				+ "`invoice`"
				+ ",`serviceparticipants` "
				+ ",`customers1`,`customers`"
				+ ",`servicesitems` "
				+ ",`services` "
				+ ",`staff` "
				+ " ,`off_locations`"
				+ " WHERE "
				+ "`invoice`.`LocationID`=`off_locations`.`ID`"
				+ " and `servicesitems`.`InvoiceID` = `invoice`.`ID`"
				+ " and `servicesitems`.`ServiceID` = `services`.`ID`"
				+ " and `servicesitems`.`ID` = `serviceparticipants`.`SID`"
				+ " and `serviceparticipants`.`StaffID` = `staff`.`ID`"
				+ " and `invoice`.`CustomerIDA`=`customers1`.`ID` and `invoice`.`CustomerID`=`customers`.`ID`"
				+ (filter!=null && filter.containsKey("LocationID")?" and `invoice`.`LocationID` ='"+filter.get("LocationID")+"'":"")
				+ (filter!=null && filter.containsKey("LocationID")?" and `off_locations`.`ID` ='"+filter.get("LocationID")+"'":"")
				+ (filter!=null && filter.containsKey("ServiceID")?" and `servicesitems`.`ServiceID` ='"+filter.get("ServiceID")+"'":"")
				+ (filter!=null && filter.containsKey("ServiceIDs")?" and `servicesitems`.`ServiceID` in("+filter.get("ServiceIDs")+")":"")
				+ (filter!=null && filter.containsKey("StaffID")?" and `serviceparticipants`.`StaffID`='"+filter.get("StaffID")+"'":"")
				+ (filter!=null && filter.containsKey("StaffIDs")?" and `serviceparticipants`.`StaffID` in ('"+filter.get("StaffIDs").replace(",", "','")+"')":"")
				+ (filter!=null && filter.containsKey("InvoiceID")?" and `invoice`.`ID` ='"+filter.get("InvoiceID")+"'":"")
				+ (filter!=null && filter.containsKey("CustomerID")?" and `invoice`.`CustomerID` ='"+filter.get("CustomerID")+"'":"")
				+ (filter!=null && filter.containsKey("Supplied")?" and `invoice`.`Supplied` ='"+filter.get("Supplied")+"'":"")
				+ (filter!=null && filter.containsKey("Paid")?" and (`invoice`.`ReceiptID`>0)='"+filter.get("Paid")+"'":"")
				+ (filter!=null && filter.containsKey("Currency")?" and `invoice`.`Currency` ='"+filter.get("Currency")+"'":"")
				+ (filter!=null && filter.containsKey("Note")?" and `services`.`Name` LIKE '%"+filter.get("Note")+"%'":"")
				+ (anonymized && filter!=null && filter.containsKey("AnonymousName")?" and `customers1`.`Name` LIKE '%"+filter.get("AnonymousName")+"%'":"")
				+ (filter!=null && filter.containsKey("startDate")?" and `invoice`.`"+filter.get("DateObject").replace("`", "``")+"` BETWEEN '"+filter.get("startDate")+"' AND '"+filter.get("stopDate")+"'":"")
				+ (filter!=null && filter.containsKey("Editable")?" and DATE_ADD(`invoice`.`DateTimeWritten`,INTERVAL "+(daysBack)+" DAY)>=UTC_TIMESTAMP()":"")
				+ (filter!=null && filter.containsKey("orderby")?" order by `invoice`.`ID` asc":"")
				+ "");
	}

}
