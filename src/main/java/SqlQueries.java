/*
 * Builds MySQL query text by string concatenation for users, staff, invoices, stock, raw
 * materials, expenses, banking and other record lists. Most methods return everything after the
 * SELECT keyword, starting at the column list, so the caller adds SELECT;
 * buildInvoiceItemsViewQuery instead returns a parenthesised derived table with its own SELECTs.
 * Most methods join a set table list with WHERE equalities, then append one " and ..." clause for
 * each recognised key in a Map, so a null or empty map leaves only the joins. Fragment helpers
 * such as expenseTables, expenseJoinCondition, warehouseTables and warehouseFilters are spliced
 * into several queries. Boolean flags pick "_d" table names or drop the column list so that only
 * the FROM and WHERE text remains, and the methods read no shared mutable state.
 */
import java.util.Map;

/**
 * Holds only static members; every method is public static and returns a String, so callers use it
 * without creating an instance.
 */
public class SqlQueries {



	public static boolean enabled = true;
		
/**
 * The database argument goes inside backtick-qualified names, so with database "app" the tables
 * read `app`.`modules`, `app`.`modulegroup` and `app`.`modulemenu`. Each module is tied to its
 * group by GID and each group to its menu by MenuID, so a module whose group or menu row is
 * missing drops out of the inner join.
 */
public static String modulesQuery(String database){
// The group and menu columns get aliases such as GroupDescription and GroupMenuLabel so that they
// stand apart from the module's own columns, which `modules`.* already supplies.
return "  `modules`.* "
		+" , `modulegroup`.`Description` AS `GroupDescription`"
		+" ,  `modulemenu`.`Label` AS `GroupMenuLabel`"
		+" , `modulemenu`.`ID` AS `GroupMenuID`"
		+", `modulegroup`.`GroupLabel` "
		+"FROM\t`"+database+"`.`modules`,`"+database+"`.`modulegroup`,`"+database+"`.`modulemenu`"
		+ " where `modules`.`GID`=`modulegroup`.`ID`"
		+ " and `modulegroup`.`MenuID` = `modulemenu`.`ID`";
}

/**
 * Lists sub-modules with their parent module, group and menu: four tables, all qualified by the
 * given database name and chained by MID, GID and MenuID equalities, so a sub-module is returned
 * only when the whole chain resolves.
 */
public static String subModulesQuery(String database){
// `modules_sub`.`ID` is selected twice, once plainly and once as SMID, so each row carries the
// value under both names.
return " `modules_sub`.`ID` "
		+" ,`modules_sub`.`ID` AS `SMID`"
		+" ,`modules_sub`.`MID`"
		+" , `modules_sub`.`Label`"
		+" ,`modules_sub`.`URL`"
		+" , `modules_sub`.`Target`"
		+" , `modules_sub`.`Title`"
		+",`modules_sub`.`Icon`"
		+",`modules_sub`.`AllowMultiple`"
		+",`modules`.`GID`"
		+" ,`modules`.`Name`"
		+" ,`modules`.`Position`"
		+" ,`modulegroup`.`Description` AS `GroupDescription`"
		+" ,`modulemenu`.`Label` AS `GroupMenuLabel`"
		+" ,`modulemenu`.`ID` AS `GroupMenuID`"
		+",`modulemenu`.`MenuIcon`"
		+",`modulegroup`.`GroupLabel`"
		+",`modulegroup`.`GroupIcon`"
		
		+" FROM  `" + database + "`.`modules_sub`,`" + database + "`.`modules`,`"
		+ database + "`.`modulegroup`,`" + database + "`.`modulemenu`"
		+" WHERE `modules`.`ID` = `modules_sub`.`MID`"
		+" and `modules`.`GID`=`modulegroup`.`ID`" 
		+" and `modulegroup`.`MenuID` = `modulemenu`.`ID`";
}
 




/**
 * Lists user IDs with the staff member's display name and location by joining users to staff on
 * StaffID. With a null or empty fieldPairs, every joined pair comes back, with no ORDER BY.
 */
public static String usersStaffQuery(Map<String, String> fieldPairs) {


	// MySQL CONCAT yields NULL when any argument is NULL, and IFNULL here guards only the
	// FirstName part: Title "Mr", no FirstName and LastName "X" give "Mr X". UID and UserID both
	// test `users`.`UID`, so passing both requires both to match. UIDs "3,7" becomes in ('3','7')
	// by turning each comma into ','. Only the presence of orderby matters, never its value, and
	// it is appended last because no AND clause may follow ORDER BY.
	return "  `users`.`UID`  "
				+" ,concat(`staff`.`Title`,IFNULL(concat(' ',`staff`.`FirstName`),''),' ',`staff`.`LastName` "+ 
						" ) as `FullName`,`staff`.`LocationID`"+
						" FROM `users`,`staff` where `users`.`StaffID`=`staff`.`ID` "    
            					+ ((fieldPairs!=null&&fieldPairs.containsKey("Enabled"))?" and `users`.`Enabled`='" + fieldPairs.get("Enabled") + "'" : "")+((fieldPairs!=null&&fieldPairs.containsKey("UID"))?" and `users`.`UID`='" + fieldPairs.get("UID") + "'" : "")	+ ((fieldPairs!=null&&fieldPairs.containsKey("UserID"))?" and `users`.`UID`='" + fieldPairs.get("UserID") + "'" : "")
            					
						+ ((fieldPairs!=null&&fieldPairs.containsKey("UIDs"))?" and `users`.`UID` in ('" + fieldPairs.get("UIDs").replace(",", "','") + "')" : "")
						+ ((fieldPairs!=null&&fieldPairs.containsKey("StaffID"))?" and `users`.`StaffID` ='" + fieldPairs.get("StaffID") + "'" : "") 
								
				+ ((fieldPairs!=null&&fieldPairs.containsKey("LocationID"))?" and `staff`.`LocationID`='" + fieldPairs.get("LocationID") + "'" : "")
				+((fieldPairs!=null&&fieldPairs.containsKey("MobileNumber"))? " and `staff`.`MobileNumber`  LIKE '%"+fieldPairs.get("MobileNumber") + "%'" : "")
				+((fieldPairs!=null&&fieldPairs.containsKey("FirstName"))? " and `staff`.`FirstName`  LIKE '%"+fieldPairs.get("FirstName") + "%'" : "")
				+((fieldPairs!=null&&fieldPairs.containsKey("LastName"))? " and `staff`.`LastName`  LIKE '%"+fieldPairs.get("LastName") + "%'" : "")
            	+((fieldPairs!=null&&fieldPairs.containsKey("orderby"))?" order by `UID` asc":"") ; 

				
				
				
	}




 
  
/**
 * Works like usersStaffQuery but also joins users_cust on `users`.`UID` = `users_cust`.`ID`, so a
 * user without a users_cust row is left out. It adds Access, DailyReportItems, the mobile number,
 * ExMail and the separate name parts next to FullName.
 */
public static String usersWithCustomQuery(Map<String, String> fieldPairs) {


	// The filter keys and their clauses are the same set as in usersStaffQuery and come after the
	// three-table join. MobileNumber, FirstName and LastName are substring matches, e.g. FirstName
	// "an" builds LIKE '%an%'.
	return "  `users`.`UID`"
	+" ,`users`.`Access`"
	+" ,`users_cust`.`DailyReportItems`"
	+" ,`staff`.`MobileNumber`  "
	+" ,concat(`staff`.`Title`,IFNULL(concat(' ',`staff`.`FirstName`),''),' ',`staff`.`LastName` "+ 
			" ) as `FullName`,`staff`.`Title` ,`staff`.`FirstName` ,`staff`.`LastName` ,`staff`.`ExMail` "
			+" FROM `users`,`users_cust`,`staff` where `users`.`UID`=`users_cust`.`ID` and `users`.`StaffID`=`staff`.`ID` "    
            			+ ((fieldPairs!=null&&fieldPairs.containsKey("Enabled"))?" and `users`.`Enabled`='" + fieldPairs.get("Enabled") + "'" : "")+((fieldPairs!=null&&fieldPairs.containsKey("UID"))?" and `users`.`UID`='" + fieldPairs.get("UID") + "'" : "")	+ ((fieldPairs!=null&&fieldPairs.containsKey("UserID"))?" and `users`.`UID`='" + fieldPairs.get("UserID") + "'" : "")
            					
				+ ((fieldPairs!=null&&fieldPairs.containsKey("UIDs"))?" and `users`.`UID` in ('" + fieldPairs.get("UIDs").replace(",", "','") + "')" : "")
				
				
				
				+ ((fieldPairs!=null&&fieldPairs.containsKey("StaffID"))?" and `users`.`StaffID` ='" + fieldPairs.get("StaffID") + "'" : "") 
								
				+ ((fieldPairs!=null&&fieldPairs.containsKey("LocationID"))?" and `staff`.`LocationID`='" + fieldPairs.get("LocationID") + "'" : "")
				+((fieldPairs!=null&&fieldPairs.containsKey("MobileNumber"))? " and `staff`.`MobileNumber`  LIKE '%"+fieldPairs.get("MobileNumber") + "%'" : "")
				+((fieldPairs!=null&&fieldPairs.containsKey("FirstName"))? " and `staff`.`FirstName`  LIKE '%"+fieldPairs.get("FirstName") + "%'" : "")
				+((fieldPairs!=null&&fieldPairs.containsKey("LastName"))? " and `staff`.`LastName`  LIKE '%"+fieldPairs.get("LastName") + "%'" : "")
            			+((fieldPairs!=null&&fieldPairs.containsKey("orderby"))?" order by `UID` asc":"") ; 

				
	
				
	}




/**
 * Returns full user and staff rows with the office location, its currency and the department name,
 * plus two computed 0/1 columns that tell whether the current time of day and the current weekday
 * lie inside the user's access window.
 */
public static String usersDetailsQuery(Map<String, String> fieldPairs) {

	
	

	// AccessTimeValid is 1 when CURRENT_TIME lies between AccessStartTime and AccessEndTime
	// inclusive, e.g. 12:30 against 08:00–17:00. AccessDayValid wraps AccessDays in commas and
	// looks for ",N," where N is WEEKDAY of the UTC date (0 Monday to 6 Sunday): "0,1,2,3,4"
	// becomes ",0,1,2,3,4," and on a Wednesday matches '%,2,%'. The wrapping lets the first and
	// last entries match as well. LocationID adds the same value to both sides of the
	// staff–location join.
	return "  `users`.*"
			+",`staff`.*"
			+", `off_locations`.`LCurrency`,`off_locations`.`Name` as `OfficeLocation`"
			+ ", `depts`.`Name` as `Depts`  "
			+" ,concat(`staff`.`Title`,IFNULL(concat(' ',`staff`.`FirstName`),''),' ',`staff`.`LastName` "
					+" ) as `FullName`"
					+",(CURRENT_TIME>=`AccessStartTime` and CURRENT_TIME <=`AccessEndTime`) as `AccessTimeValid`"
					+",concat(',',`AccessDays`,',') like concat('%,',WEEKDAY(UTC_DATE()),',%') as `AccessDayValid`"
					+" FROM `users`,`staff`, `off_locations` ,`depts` where `users`.`StaffID`=`staff`.`ID`"
					+" and `staff`.`LocationID` = `off_locations`.`ID` and `staff`.`DeptID`=`depts`.`ID` "  
					+ ((fieldPairs!=null&&fieldPairs.containsKey("AccessGroupID"))?" and `users`.`AccessGroupID`='" + fieldPairs.get("AccessGroupID") + "'" : "")
					+ ((fieldPairs!=null&&fieldPairs.containsKey("Enabled"))?" and `users`.`Enabled`='" + fieldPairs.get("Enabled") + "'" : "")
					+ ((fieldPairs!=null&&fieldPairs.containsKey("UID"))?" and `users`.`UID`='" + fieldPairs.get("UID") + "'" : "")
					+ ((fieldPairs!=null&&fieldPairs.containsKey("UIDs"))?" and `users`.`UID` in ('" + fieldPairs.get("UIDs").replace(",", "','") + "')" : "")
					+ ((fieldPairs!=null&&fieldPairs.containsKey("StaffID"))?" and `users`.`StaffID` ='" + fieldPairs.get("StaffID") + "'" : "") 					
					+ ((fieldPairs!=null&&fieldPairs.containsKey("DeptID"))?" and `staff`.`DeptID`='" + fieldPairs.get("DeptID") + "'" : "")	
					+ ((fieldPairs!=null&&fieldPairs.containsKey("LocationID"))?" and `staff`.`LocationID`='" + fieldPairs.get("LocationID") + "'" : "")
					+ ((fieldPairs!=null&&fieldPairs.containsKey("LocationID"))?" and `off_locations`.`ID` ='" + fieldPairs.get("LocationID") + "'" : "")
					+((fieldPairs!=null&&fieldPairs.containsKey("MobileNumber"))? " and `staff`.`MobileNumber`  LIKE '%"+fieldPairs.get("MobileNumber") + "%'" : "")
					+((fieldPairs!=null&&fieldPairs.containsKey("FirstName"))? " and `staff`.`FirstName`  LIKE '%"+fieldPairs.get("FirstName") + "%'" : "")
					+((fieldPairs!=null&&fieldPairs.containsKey("LastName"))? " and `staff`.`LastName`  LIKE '%"+fieldPairs.get("LastName") + "%'" : "")
					+((fieldPairs!=null&&fieldPairs.containsKey("ExMail"))? " and `staff`.`ExMail`  LIKE '%"+fieldPairs.get("ExMail") + "%'" : "")
            		+((fieldPairs!=null&&fieldPairs.containsKey("orderby"))?" order by `UID` asc":"") ; 

				
	
				
	}



/**
 * Returns staff rows with their staff_cust extension, office location, department and level
 * description. staff_cust is joined on its `__ID` column, so a staff member without that row, or
 * without a matching department or level, is not returned.
 */
public static String staffDetailsQuery(Map<String, String> fieldPairs) {

 
	// TodayIsBirthDay compares the day of month and the month of DateOfBirth with UTC now and
	// ignores the year, so a birth date on today's day and month in any year gives 1. A NULL
	// DateOfBirth gives 0 through the IS NOT NULL term. IDs "4,9" expands to in ('4','9'), and
	// orderby sorts by `staff`.`ID`.
	return "  `staff`.*"
			+", `staff_cust`.* "
			+" ,concat(`staff`.`Title`,IFNULL(concat(' ',`staff`.`FirstName`),''),' ',`staff`.`LastName` "
						+" ) as `FullName`"
			+",(`DateOfBirth` is NOT NULL and DAYOFMONTH(`DateOfBirth`)=DAYOFMONTH(UTC_TIMESTAMP())  and MONTH(`DateOfBirth`)=MONTH(UTC_TIMESTAMP())) as `TodayIsBirthDay`"
			+",`off_locations`.`Name` as `OfficeLocation`, `depts`.`Name` as `Depts`"
			+",  `level`.`Description` as `LevelDescription`"
			+" FROM `staff`,`staff_cust`, `off_locations` ,`depts`,`level`"
			+" where `staff`.`ID` = `staff_cust`.`__ID` and  `staff`.`LocationID` = `off_locations`.`ID` and `staff`.`DeptID`=`depts`.`ID`  and `staff`.`Level`=`level`.`ID`" 
						+ ((fieldPairs!=null&&fieldPairs.containsKey("ID"))?" and `staff`.`ID`='" + fieldPairs.get("ID") + "'" : "")
            			+ ((fieldPairs!=null&&fieldPairs.containsKey("IDs"))?" and `staff`.`ID` in ('" + fieldPairs.get("IDs").replace(",", "','") + "')" : "")
						+ ((fieldPairs!=null&&fieldPairs.containsKey("Status"))?" and `staff`.`Status`='" + fieldPairs.get("Status") + "'" : "")						
						+ ((fieldPairs!=null&&fieldPairs.containsKey("DeptID"))?" and `staff`.`DeptID`='" + fieldPairs.get("DeptID") + "'" : "")	
						+ ((fieldPairs!=null&&fieldPairs.containsKey("Level"))?" and `staff`.`Level`='" + fieldPairs.get("Level") + "'" : "")
        				+ ((fieldPairs!=null&&fieldPairs.containsKey("LocationID"))?" and `staff`.`LocationID`='" + fieldPairs.get("LocationID") + "'" : "")
						+ ((fieldPairs!=null&&fieldPairs.containsKey("LocationID"))?" and `off_locations`.`ID` ='" + fieldPairs.get("LocationID") + "'" : "")
						+((fieldPairs!=null&&fieldPairs.containsKey("MobileNumber"))? " and `staff`.`MobileNumber`  LIKE '%"+fieldPairs.get("MobileNumber") + "%'" : "")
       					+((fieldPairs!=null&&fieldPairs.containsKey("FirstName"))? " and `staff`.`FirstName`  LIKE '%"+fieldPairs.get("FirstName") + "%'" : "")
       					+((fieldPairs!=null&&fieldPairs.containsKey("LastName"))? " and `staff`.`LastName`  LIKE '%"+fieldPairs.get("LastName") + "%'" : "")
      					+((fieldPairs!=null&&fieldPairs.containsKey("ExMail"))? " and `staff`.`ExMail`  LIKE '%"+fieldPairs.get("ExMail") + "%'" : "")
                		+((fieldPairs!=null&&fieldPairs.containsKey("orderby"))?" order by `staff`.`ID` asc":"") ; 
				
				
				
	}


/**
 * Lists staff whose birthday falls in a given month but not on a given day, sorted by day of
 * month. Month and MonthDay are read from fieldPairs unconditionally, so the caller must pass a
 * map that holds both.
 */
public static String staffBirthdaysInMonthQuery(Map<String, String> fieldPairs) {

	 
	// The month test relies on DateOfBirth reading as 'YYYY-MM-DD' text. Month "05" builds LIKE
	// '%-05-%', which matches a May birth date, while an unpadded "5" matches none. MonthDay
	// "05-12" builds NOT LIKE '%-05-12%', which drops people born on that day;
	// staffBirthdaysOnDayQuery covers them. DATE_FORMAT '%D %b' renders DayOfBirth like "12th
	// May", and Day holds the plain day number used for sorting.
	return " `staff`.`ID`   "
			+",concat(`staff`.`Title`,IFNULL(concat(' ',`staff`.`FirstName`),''),' ',`staff`.`LastName` "
						+" ) as `FullName`"
			+",`depts`.`Name` as `Depts`"
			+",DATE_FORMAT(`DateOfBirth`,'%D %b') as `DayOfBirth`"
						+",DAYOFMONTH(`DateOfBirth`) as `Day`"
		+	" FROM `staff`, `depts`"
		+" where  `staff`.`DeptID`=`depts`.`ID`  and `DateOfBirth` is NOT NULL and `DateOfBirth` like  '%-"+fieldPairs.get("Month")+"-%'"
		+" and `DateOfBirth` not like  '%-"+fieldPairs.get("MonthDay")+"%'"

			+ ((fieldPairs!=null&&fieldPairs.containsKey("ID"))?" and `staff`.`ID`='" + fieldPairs.get("ID") + "'" : "")
            			+ ((fieldPairs!=null&&fieldPairs.containsKey("IDs"))?" and `staff`.`ID` in ('" + fieldPairs.get("IDs").replace(",", "','") + "')" : "")
						+ ((fieldPairs!=null&&fieldPairs.containsKey("Status"))?" and `staff`.`Status`='" + fieldPairs.get("Status") + "'" : "")						
						+ ((fieldPairs!=null&&fieldPairs.containsKey("DeptID"))?" and `staff`.`DeptID`='" + fieldPairs.get("DeptID") + "'" : "")	
						+ ((fieldPairs!=null&&fieldPairs.containsKey("Level"))?" and `staff`.`Level`='" + fieldPairs.get("Level") + "'" : "")
           				+ ((fieldPairs!=null&&fieldPairs.containsKey("LocationID"))?" and `staff`.`LocationID`='" + fieldPairs.get("LocationID") + "'" : "")
						+((fieldPairs!=null&&fieldPairs.containsKey("MobileNumber"))? " and `staff`.`MobileNumber`  LIKE '%"+fieldPairs.get("MobileNumber") + "%'" : "")
       					+((fieldPairs!=null&&fieldPairs.containsKey("FirstName"))? " and `staff`.`FirstName`  LIKE '%"+fieldPairs.get("FirstName") + "%'" : "")
       					+((fieldPairs!=null&&fieldPairs.containsKey("LastName"))? " and `staff`.`LastName`  LIKE '%"+fieldPairs.get("LastName") + "%'" : "")
      					+((fieldPairs!=null&&fieldPairs.containsKey("ExMail"))? " and `staff`.`ExMail`  LIKE '%"+fieldPairs.get("ExMail") + "%'" : "")
						
						+"order by `Day` asc"; 
			
				
	}



/**
 * Lists staff born on a given month and day in any year, with department and formatted birthday,
 * sorted by day. MonthDay is read unconditionally, so the map must hold it.
 */
public static String staffBirthdaysOnDayQuery(Map<String, String> fieldPairs) {

 
	// The pattern '%-' + MonthDay has no trailing wildcard, so it is anchored to the end of the
	// date text: MonthDay "05-12" matches a birth date ending in -05-12 and nothing with more text
	// after the day. The other keys filter the same columns as in staffBirthdaysInMonthQuery.
	return " `staff`.`ID`   "
		+",concat(`staff`.`Title`,IFNULL(concat(' ',`staff`.`FirstName`),''),' ',`staff`.`LastName` "
		+			" ) as `FullName`"
		+",`depts`.`Name` as `Depts`"		
		+ ",DATE_FORMAT(`DateOfBirth`,'%D %b') as `DayOfBirth`"
		+",DAYOFMONTH(`DateOfBirth`) as `Day` "
		+"FROM `staff`, `depts` where  `staff`.`DeptID`=`depts`.`ID`  and `DateOfBirth` is NOT NULL  and `DateOfBirth` like  '%-"+fieldPairs.get("MonthDay")+"'"
			+ ((fieldPairs!=null&&fieldPairs.containsKey("ID"))?" and `staff`.`ID`='" + fieldPairs.get("ID") + "'" : "")
			+ ((fieldPairs!=null&&fieldPairs.containsKey("IDs"))?" and `staff`.`ID` in ('" + fieldPairs.get("IDs").replace(",", "','") + "')" : "")
			+ ((fieldPairs!=null&&fieldPairs.containsKey("Status"))?" and `staff`.`Status`='" + fieldPairs.get("Status") + "'" : "")						
			+ ((fieldPairs!=null&&fieldPairs.containsKey("DeptID"))?" and `staff`.`DeptID`='" + fieldPairs.get("DeptID") + "'" : "")	
			+ ((fieldPairs!=null&&fieldPairs.containsKey("Level"))?" and `staff`.`Level`='" + fieldPairs.get("Level") + "'" : "")
       		+ ((fieldPairs!=null&&fieldPairs.containsKey("LocationID"))?" and `staff`.`LocationID`='" + fieldPairs.get("LocationID") + "'" : "")
			+((fieldPairs!=null&&fieldPairs.containsKey("MobileNumber"))? " and `staff`.`MobileNumber`  LIKE '%"+fieldPairs.get("MobileNumber") + "%'" : "")
       		+((fieldPairs!=null&&fieldPairs.containsKey("FirstName"))? " and `staff`.`FirstName`  LIKE '%"+fieldPairs.get("FirstName") + "%'" : "")
       		+((fieldPairs!=null&&fieldPairs.containsKey("LastName"))? " and `staff`.`LastName`  LIKE '%"+fieldPairs.get("LastName") + "%'" : "")
      		+((fieldPairs!=null&&fieldPairs.containsKey("ExMail"))? " and `staff`.`ExMail`  LIKE '%"+fieldPairs.get("ExMail") + "%'" : "")
      					
			+"order by `Day` asc";
			
				
	}





/**
 * Lists every expense subcategory with the name of its parent category, joined on CategoryID; it
 * takes no filters.
 */
public static String expenseSubcategoryQuery() {

	
	// A subcategory whose CategoryID has no category row is not returned, because of the equality
	// in the WHERE clause.
	return " `expense_subcategory`.*,`expense_category`.`Name` as `Category`"
			+ " FROM `expense_subcategory`, `expense_category` "   			
				+"where `expense_category`.`ID`=`expense_subcategory`.`CategoryID`";

}
/**
 * Column fragment that starts with a comma, so callers append it straight after another column. It
 * exposes the subcategory and category names as SubCategory and Category, and the FROM clause must
 * include expenseTables.
 */
public static String expenseSubcategoryColumns() {

	
	// Both aliases are distinct from the calling table's own Name column, so they do not collide
	// in the result.
	return " ,`expense_subcategory`.`Name` as `SubCategory`,`expense_category`.`Name` as `Category`";

}


/**
 * Table fragment with no leading comma; callers write their own comma before it and must add
 * expenseJoinCondition, or the two tables are cross-joined.
 */
public static String expenseTables() {

	
	// Only these two tables are listed; each caller joins its own table to `expense_subcategory`
	// on SubCategoryID.
	return "  `expense_subcategory`,`expense_category`";

}

/**
 * Condition fragment starting with " and", so it can only follow a condition already inside a
 * WHERE. It links subcategory to category, while each caller adds the link from its own table to
 * the subcategory.
 */
public static String expenseJoinCondition() {

	
	// With a category of ID 3 and a subcategory whose CategoryID is 3, this equality pairs them,
	// so each expense row gets exactly one category name.
	return "  and `expense_category`.`ID`=`expense_subcategory`.`CategoryID`";

}


/**
 * Returns the full expense query with columns; editableDays is spliced into the SQL as a number of
 * days.
 */
public static String expensesQuery(String editableDays, Map<String, String> fieldPairs) {

	// Delegates with the column list turned on. Calling buildExpensesQuery with false gives only
	// the FROM/WHERE tail for the same filters.
	return buildExpensesQuery(true, editableDays, fieldPairs);

}

// withColumns: whether the select column list precedes the FROM clause
public static String buildExpensesQuery(boolean withColumns, String editableDays, Map<String, String> fieldPairs) {

	// Editable is 1 while DateTimeRegistered plus editableDays days is at or after UTC now: with
	// editableDays "5", an expense registered 3 days ago gives 1 and one from 6 days ago gives 0.
	// The startDate key adds a BETWEEN on the column named by DateObject, so DateObject and
	// stopDate must also be present. Doubling backticks keeps a name such as a`b inside one quoted
	// identifier. The Editable key applies the same test as a filter.
	return " "
			+ (withColumns ? " `expensies`.*, DATE_ADD(`expensies`.`DateTimeRegistered`,INTERVAL " + editableDays
					+ " DAY)>=UTC_TIMESTAMP() as `Editable`" + expenseSubcategoryColumns() + " ,`off_locations`.`Name` as `OfficeLocation`" : "")
			+ " FROM `expensies`, " + expenseTables() + " ,`off_locations`"
			+ " WHERE  `expense_subcategory`.`ID`=`expensies`.`SubCategoryID`"
			+ " and `expensies`.`LocationID`=`off_locations`.`ID`" + expenseJoinCondition()
			+ ((fieldPairs!=null&&fieldPairs.containsKey("ID"))?" and `expensies`.`ID`='" + fieldPairs.get("ID") + "'" : "")
			+ ((fieldPairs!=null&&fieldPairs.containsKey("IDs"))?" and `expensies`.`ID` in ('" + fieldPairs.get("IDs").replace(",", "','") + "')" : "")
			+ ((fieldPairs!=null&&fieldPairs.containsKey("CategoryID"))?" and `expensies`.`CategoryID`='" + fieldPairs.get("CategoryID") + "'" : "")
			+ ((fieldPairs!=null&&fieldPairs.containsKey("SubCategoryID"))?" and `expensies`.`SubCategoryID`='" + fieldPairs.get("SubCategoryID") + "'" : "")
			+ ((fieldPairs!=null&&fieldPairs.containsKey("Approved"))?" and `expensies`.`Approved`='" + fieldPairs.get("Approved") + "'" : "")
			+ ((fieldPairs!=null&&fieldPairs.containsKey("UserID"))?" and `expensies`.`UserID`='" + fieldPairs.get("UserID") + "'" : "")
			+ ((fieldPairs!=null&&fieldPairs.containsKey("LocationID"))?" and `expensies`.`LocationID`='" + fieldPairs.get("LocationID") + "'" : "")
			+ ((fieldPairs!=null&&fieldPairs.containsKey("LocationID"))?" and `off_locations`.`ID` ='" + fieldPairs.get("LocationID") + "'" : "")
			+ ((fieldPairs!=null&&fieldPairs.containsKey("Currency"))?" and `expensies`.`Currency`='" + fieldPairs.get("Currency") + "'" : "")
			+ ((fieldPairs!=null&&fieldPairs.containsKey("FundFrom"))?" and `expensies`.`FundFrom`='" + fieldPairs.get("FundFrom") + "'" : "")
			+((fieldPairs!=null&&fieldPairs.containsKey("Beneficiary"))? " and `expensies`.`Beneficiary`  LIKE '%"+fieldPairs.get("Beneficiary") + "%'" : "")
			+((fieldPairs!=null&&fieldPairs.containsKey("startDate"))? " and `expensies`.`" + fieldPairs.get("DateObject").replace("`", "``") + "` BETWEEN '" + fieldPairs.get("startDate") + "' AND '"
					+ fieldPairs.get("stopDate") + "'" : "")
			+((fieldPairs!=null&&fieldPairs.containsKey("Purpose"))? " and `expensies`.`Purpose`  LIKE '%"+fieldPairs.get("Purpose") + "%'" : "")
			+((fieldPairs!=null&&fieldPairs.containsKey("Editable"))? " and DATE_ADD(`expensies`.`DateTimeRegistered`,INTERVAL " + editableDays + " DAY)>=UTC_TIMESTAMP()" : "")
			+((fieldPairs!=null&&fieldPairs.containsKey("orderby"))?" order by `expensies`.`ID` asc":"");

}

/**
 * Passes its arguments straight to ReportQueries.receiptsQuery with the first argument set to
 * true; this class adds nothing to the text.
 */
public static String receiptsFilteredQuery(String editableDays, boolean anonymous, boolean deleted, Map<String, String> fieldPairs) {

	return ReportQueries.receiptsQuery(true, editableDays, anonymous, deleted, fieldPairs);

}

	/**
	 * Returns service line items with invoice header fields, service, category, invoice_cust data
	 * and location. The daily flag switches both the invoice and the servicesitems table to its
	 * "_d" name; the suffix is computed inline at every use, so all references name the same table
	 * set.
	 */
	public static String buildServiceItemsQuery(boolean withCustomerName,
			boolean daily, Map<String, String> options) {
		// UnitPriceE is the unit price after the item discount, and DPercent is the discount as a
		// percentage of UnitPriceA: UnitPriceA 50 with ItemDiscount 5 gives 45 and 10. The Paid
		// column is `Paid`>0 as a 0/1 flag, while the Paid filter instead compares ReceiptID>0
		// with the given value. ServiceIDs is inserted into in(...) as given, so it must already
		// be a SQL list such as 3,7. AnonymousName applies only when withCustomerName is true.
		return "  `servicesitems"+(daily?"_d":"")+"`.*"+ ReportQueries.customerNameColumns(withCustomerName) + ", (`UnitPriceA`-`ItemDiscount`) as `UnitPriceE` "
				+",(`ItemDiscount`/`UnitPriceA`)*100 as `DPercent`"+",`services`.`Name` as `Service`"
				+ ",`invoice"+(daily?"_d":"")+"`.`DateTime`"+ ",`invoice"+(daily?"_d":"")+"`.`DateTimeWritten`"
				+ ",`invoice"+(daily?"_d":"")+"`.`DateTime_`"+ ",`invoice"+(daily?"_d":"")+"`.`DateTimeWritten_`"
				+ ",`invoice"+(daily?"_d":"")+"`.`CustomerID`" + ",`invoice"+(daily?"_d":"")+"`.`CustomerIDA`"
				+ ",`invoice"+(daily?"_d":"")+"`.`Supplied`"+ ",`invoice"+(daily?"_d":"")+"`.`Paid`>0 as `Paid`"
				+ ",`invoice"+(daily?"_d":"")+"`.`Currency`"+ ",`invoice"+(daily?"_d":"")+"`.`ToGCRate`"
				+ ",`invoice"+(daily?"_d":"")+"`.`LocationID`"+ ",`invoice"+(daily?"_d":"")+"`.`UserID`"
				+ ",`services`.`CategoryID`"+ ",`categories`.`Name` as `Category`"
				+ ", `invoice_cust`.*"+ ""
				+" ,`off_locations`.`Name` as `OfficeLocation`"
				+ " FROM " + "`invoice"+(daily?"_d":"")+"`"+",`invoice_cust`"+",`servicesitems"+(daily?"_d":"")+"` "
				+ ",`customers1`,`customers`" + ",`services` "+ ",`categories`"+ ",`off_locations`"
				+ " WHERE "+ "`invoice"+(daily?"_d":"")+"`.`LocationID`=`off_locations`.`ID`"
				+ " and `invoice"+(daily?"_d":"")+"`.`ID` = `invoice_cust`.`__ID`"
				+ " and `servicesitems"+(daily?"_d":"")+"`.`InvoiceID` = `invoice"+(daily?"_d":"")+"`.`ID`"
				+ " and `servicesitems"+(daily?"_d":"")+"`.`ServiceID` = `services`.`ID`"
				+ " and  `services`.`CategoryID` = `categories`.`CategoryID`"
				+ " and `invoice"+(daily?"_d":"")+"`.`CustomerIDA`=`customers1`.`ID`"
				+ " and `invoice"+(daily?"_d":"")+"`.`CustomerID`=`customers`.`ID`"
				+ ((options!=null&& options.containsKey("LocationID"))?" and `invoice"+(daily?"_d":"")+"`.`LocationID` ='"+options.get("LocationID")+"'":"")
				+ ((options!=null&& options.containsKey("LocationID"))?" and `off_locations`.`ID` ='"+options.get("LocationID")+"'":"")
				+ ((options!=null&& options.containsKey("ServiceID"))?" and `servicesitems"+(daily?"_d":"")+"`.`ServiceID` ='"+options.get("ServiceID")+"'":"")
				+ ((options!=null&& options.containsKey("ServiceID"))?" and `services`.`ID` ='"+options.get("ServiceID")+"'":"")
				+ ((options!=null&& options.containsKey("ServiceIDs"))?" and `servicesitems"+(daily?"_d":"")+"`.`ServiceID` in("+options.get("ServiceIDs")+")":"")
				+ ((options!=null&& options.containsKey("CategoryID"))?" and `services`.`CategoryID`='"+options.get("CategoryID")+"'":"")
				+ ((options!=null&& options.containsKey("UserID"))?" and `invoice"+(daily?"_d":"")+"`.`UserID`='"+options.get("UserID")+"'":"")

				+ ((options!=null&& options.containsKey("InvoiceID"))?" and `servicesitems"+(daily?"_d":"")+"`.`InvoiceID` ='"+options.get("InvoiceID")+"'":"")
				+ ((options!=null&& options.containsKey("InvoiceID"))?" and `invoice"+(daily?"_d":"")+"`.`ID` ='"+options.get("InvoiceID")+"'":"")
				+ ((options!=null&& options.containsKey("CustomerID"))?" and `invoice"+(daily?"_d":"")+"`.`CustomerID` ='"+options.get("CustomerID")+"'":"")
				+ ((options!=null&& options.containsKey("Supplied"))?" and `invoice"+(daily?"_d":"")+"`.`Supplied` ='"+options.get("Supplied")+"'":"")
				+ ((options!=null&& options.containsKey("Paid"))?" and (`invoice"+(daily?"_d":"")+"`.`ReceiptID`>0)='"+options.get("Paid")+"'":"")
				+ ((options!=null&& options.containsKey("Currency"))?" and `invoice"+(daily?"_d":"")+"`.`Currency` ='"+options.get("Currency")+"'":"")
				+ ((options!=null&& options.containsKey("Note"))?" and `services`.`Name` LIKE '%"+options.get("Note")+"%'":"")
				+ ((options!=null&& options.containsKey("Qty"))?" and `servicesitems"+(daily?"_d":"")+"`.`Qty` = '"+options.get("Qty")+"'":"")
				+ ((options!=null&& options.containsKey("UnitPrice"))?" and `servicesitems"+(daily?"_d":"")+"`.`UnitPrice` = '"+options.get("UnitPrice")+"'":"")
				+ ((withCustomerName&&options!=null&& options.containsKey("AnonymousName"))?" and `customers1`.`Name` LIKE '%"+options.get("AnonymousName")+"%'":"")				
				+ ((options!=null&& options.containsKey("startDate"))?" and `invoice"+(daily?"_d":"")+"`.`"+options.get("DateObject").replace("`", "``")+"` BETWEEN '"+options.get("startDate")+"' AND '"+options.get("stopDate")+"'":"")
				+ ((options!=null&& options.containsKey("orderby"))?" order by `servicesitems"+(daily?"_d":"")+"`.`ID` asc":"");
	}

	/**
	 * Returns the same service item rows as buildInvoiceServiceQuery with items included, which
	 * adds an Amount column to each line.
	 */
	public static String buildServiceItemsAmountQuery(boolean withCustomerName,
			boolean daily, Map<String, String> options) {
		
			// Passes true for withItems, so the column list is always present.
			return buildInvoiceServiceQuery(true, withCustomerName, daily, options); 
		}
	
	
	/**
	 * Works like the service items query but without the invoice_cust join. With withItems false
	 * the whole column list is dropped and the text begins at " FROM", with the same joins and
	 * filters.
	 */
	public static String buildInvoiceServiceQuery(boolean withItems,
	boolean withCustomerName,boolean daily, Map<String, String> options) {
		// Amount is Qty times the discounted unit price: Qty 4, UnitPriceA 25 and ItemDiscount 5
		// give 4*(25-5) = 80. The customers1 and customers joins on CustomerIDA and CustomerID
		// keep only invoices whose two customer references both resolve. The InvoiceID, ServiceID
		// and LocationID keys each add two clauses with the same value, one for each side of the
		// join concerned.
		return " "
				+ ((withItems) ? " `servicesitems"+(daily?"_d":"")+"`.*"+ ReportQueries.customerNameColumns(withCustomerName) + ", (`Qty`*(`UnitPriceA`-`ItemDiscount`) ) as `Amount` "						
				+ ", (`UnitPriceA`-`ItemDiscount`) as `UnitPriceE` "
				+",(`ItemDiscount`/`UnitPriceA`)*100 as `DPercent`"
				+",`services`.`Name` as `Service`"
				+ ",`invoice"+(daily?"_d":"")+"`.`DateTime`"+ ",`invoice"+(daily?"_d":"")+"`.`DateTimeWritten`"
				+ ",`invoice"+(daily?"_d":"")+"`.`DateTime_`"+ ",`invoice"+(daily?"_d":"")+"`.`DateTimeWritten_`"
				+ ",`invoice"+(daily?"_d":"")+"`.`CustomerID`" + ",`invoice"+(daily?"_d":"")+"`.`CustomerIDA`"				
				+ ",`invoice"+(daily?"_d":"")+"`.`Supplied`"+ ",`invoice"+(daily?"_d":"")+"`.`Paid`>0 as `Paid`"
				+ ",`invoice"+(daily?"_d":"")+"`.`Currency`"+ ",`invoice"+(daily?"_d":"")+"`.`ToGCRate`"
				+ ",`invoice"+(daily?"_d":"")+"`.`LocationID`"+ ",`invoice"+(daily?"_d":"")+"`.`UserID`"
				+ ",`services`.`CategoryID`"+ ",`categories`.`Name` as `Category`"
				+" ,`off_locations`.`Name` as `OfficeLocation`"
				:"")
				+ " FROM " + "`invoice"+(daily?"_d":"")+"`"+ ",`servicesitems"+(daily?"_d":"")+"` "
				+ ",`customers1`,`customers`" + ",`services` "+ ",`categories`"+ ",`off_locations`"
				+ " WHERE "+ "`invoice"+(daily?"_d":"")+"`.`LocationID`=`off_locations`.`ID`"				
				+ " and `servicesitems"+(daily?"_d":"")+"`.`InvoiceID` = `invoice"+(daily?"_d":"")+"`.`ID`"
				+ " and `servicesitems"+(daily?"_d":"")+"`.`ServiceID` = `services`.`ID`"
				+ " and  `services`.`CategoryID` = `categories`.`CategoryID`"
				+ " and `invoice"+(daily?"_d":"")+"`.`CustomerIDA`=`customers1`.`ID`"
				+ " and `invoice"+(daily?"_d":"")+"`.`CustomerID`=`customers`.`ID`"
				+ ((options!=null&& options.containsKey("LocationID"))?" and `invoice"+(daily?"_d":"")+"`.`LocationID` ='"+options.get("LocationID")+"'":"")
				+ ((options!=null&& options.containsKey("LocationID"))?" and `off_locations`.`ID` ='"+options.get("LocationID")+"'":"")
				+ ((options!=null&& options.containsKey("ServiceID"))?" and `servicesitems"+(daily?"_d":"")+"`.`ServiceID` ='"+options.get("ServiceID")+"'":"")
				+ ((options!=null&& options.containsKey("ServiceID"))?" and `services`.`ID` ='"+options.get("ServiceID")+"'":"")
				+ ((options!=null&& options.containsKey("ServiceIDs"))?" and `servicesitems"+(daily?"_d":"")+"`.`ServiceID` in("+options.get("ServiceIDs")+")":"")
				+ ((options!=null&& options.containsKey("CategoryID"))?" and `services`.`CategoryID`='"+options.get("CategoryID")+"'":"")
				+ ((options!=null&& options.containsKey("UserID"))?" and `invoice"+(daily?"_d":"")+"`.`UserID`='"+options.get("UserID")+"'":"")
				
				+ ((options!=null&& options.containsKey("InvoiceID"))?" and `servicesitems"+(daily?"_d":"")+"`.`InvoiceID` ='"+options.get("InvoiceID")+"'":"")
				+ ((options!=null&& options.containsKey("InvoiceID"))?" and `invoice"+(daily?"_d":"")+"`.`ID` ='"+options.get("InvoiceID")+"'":"")
				+ ((options!=null&& options.containsKey("CustomerID"))?" and `invoice"+(daily?"_d":"")+"`.`CustomerID` ='"+options.get("CustomerID")+"'":"")
				+ ((options!=null&& options.containsKey("Supplied"))?" and `invoice"+(daily?"_d":"")+"`.`Supplied` ='"+options.get("Supplied")+"'":"")
				+ ((options!=null&& options.containsKey("Paid"))?" and (`invoice"+(daily?"_d":"")+"`.`ReceiptID`>0)='"+options.get("Paid")+"'":"")
				+ ((options!=null&& options.containsKey("Currency"))?" and `invoice"+(daily?"_d":"")+"`.`Currency` ='"+options.get("Currency")+"'":"")
				+ ((options!=null&& options.containsKey("Note"))?" and `services`.`Name` LIKE '%"+options.get("Note")+"%'":"")
				+ ((options!=null&& options.containsKey("Qty"))?" and `servicesitems"+(daily?"_d":"")+"`.`Qty` = '"+options.get("Qty")+"'":"")
				+ ((options!=null&& options.containsKey("UnitPrice"))?" and `servicesitems"+(daily?"_d":"")+"`.`UnitPrice` = '"+options.get("UnitPrice")+"'":"")
				+ ((withCustomerName&&options!=null&& options.containsKey("AnonymousName"))?" and `customers1`.`Name` LIKE '%"+options.get("AnonymousName")+"%'":"")				
				+ ((options!=null&& options.containsKey("startDate"))?" and `invoice"+(daily?"_d":"")+"`.`"+options.get("DateObject").replace("`", "``")+"` BETWEEN '"+options.get("startDate")+"' AND '"+options.get("stopDate")+"'":"")
				+ ((options!=null&& options.containsKey("orderby"))?" order by `servicesitems"+(daily?"_d":"")+"`.`ID` asc":"");
	}
	
	
	
	/**
	 * Proforma counterpart of buildServiceItemsQuery; it delegates to buildProformaServiceQuery
	 * with items included.
	 */
	public static String buildProformaQuery(boolean withCustomerName,
	boolean daily, Map<String, String> options) {
		// The flags pass through in the same order they arrive, with withItems set to true.
		return buildProformaServiceQuery(true, withCustomerName, daily, options);
	}
	/**
	 * Returns service lines of proforma invoices from invoicep and servicesitemsp, or from their
	 * "_d" tables when daily is true. Lines are linked through PInvoiceID rather than InvoiceID,
	 * and no DateTimeWritten, Supplied or Paid fields are selected or filtered.
	 */
	public static String buildProformaServiceQuery(boolean withItems,
	boolean withCustomerName, boolean daily, Map<String, String> options) {
		// With withItems false the column list is empty and the text starts at " FROM". The
		// PInvoiceID key filters both the item and the header side, and orderby sorts by the
		// item's SIID column.
		return " "
				+ ((withItems) ? 
				" `servicesitemsp"+(daily?"_d":"")+"`.*"+ ReportQueries.customerNameColumns(withCustomerName) + ", (`UnitPriceA`-`ItemDiscount`) as `UnitPriceE` "
				+",(`ItemDiscount`/`UnitPriceA`)*100 as `DPercent`"+",`services`.`Name` as `Service`"
				+ ",`invoicep"+(daily?"_d":"")+"`.`DateTime`"				
				+ ",`invoicep"+(daily?"_d":"")+"`.`DateTime_`"
				+ ",`invoicep"+(daily?"_d":"")+"`.`CustomerID`" + ",`invoicep"+(daily?"_d":"")+"`.`CustomerIDA`"				
				+ ",`invoicep"+(daily?"_d":"")+"`.`Currency`"+ ",`invoicep"+(daily?"_d":"")+"`.`ToGCRate`"
				+ ",`invoicep"+(daily?"_d":"")+"`.`LocationID`"+ ",`invoicep"+(daily?"_d":"")+"`.`UserID`"
				+ ",`services`.`CategoryID`"+ ",`categories`.`Name` as `Category`"				
				+" ,`off_locations`.`Name` as `OfficeLocation`"
				:"")
				+ " FROM " + "`invoicep"+(daily?"_d":"")+"`"+ ",`servicesitemsp"+(daily?"_d":"")+"` "
				+ ",`customers1`,`customers`" + ",`services` "+ ",`categories`"+ ",`off_locations`"
				+ " WHERE "+ "`invoicep"+(daily?"_d":"")+"`.`LocationID`=`off_locations`.`ID`"				
				+ " and `servicesitemsp"+(daily?"_d":"")+"`.`PInvoiceID` = `invoicep"+(daily?"_d":"")+"`.`ID`"
				+ " and `servicesitemsp"+(daily?"_d":"")+"`.`ServiceID` = `services`.`ID`"
				+ " and  `services`.`CategoryID` = `categories`.`CategoryID`"
				+ " and `invoicep"+(daily?"_d":"")+"`.`CustomerIDA`=`customers1`.`ID`"
				+ " and `invoicep"+(daily?"_d":"")+"`.`CustomerID`=`customers`.`ID`"
				+ ((options!=null&& options.containsKey("LocationID"))?" and `invoicep"+(daily?"_d":"")+"`.`LocationID` ='"+options.get("LocationID")+"'":"")
				+ ((options!=null&& options.containsKey("LocationID"))?" and `off_locations`.`ID` ='"+options.get("LocationID")+"'":"")
				+ ((options!=null&& options.containsKey("ServiceID"))?" and `servicesitemsp"+(daily?"_d":"")+"`.`ServiceID` ='"+options.get("ServiceID")+"'":"")
				+ ((options!=null&& options.containsKey("ServiceID"))?" and `services`.`ID` ='"+options.get("ServiceID")+"'":"")
				+ ((options!=null&& options.containsKey("ServiceIDs"))?" and `servicesitemsp"+(daily?"_d":"")+"`.`ServiceID` in("+options.get("ServiceIDs")+")":"")
				+ ((options!=null&& options.containsKey("CategoryID"))?" and `services`.`CategoryID`='"+options.get("CategoryID")+"'":"")
				+ ((options!=null&& options.containsKey("UserID"))?" and `invoicep"+(daily?"_d":"")+"`.`UserID`='"+options.get("UserID")+"'":"")
				
				+ ((options!=null&& options.containsKey("PInvoiceID"))?" and `servicesitemsp"+(daily?"_d":"")+"`.`PInvoiceID` ='"+options.get("PInvoiceID")+"'":"")
				+ ((options!=null&& options.containsKey("PInvoiceID"))?" and `invoicep"+(daily?"_d":"")+"`.`ID` ='"+options.get("PInvoiceID")+"'":"")
				+ ((options!=null&& options.containsKey("CustomerID"))?" and `invoicep"+(daily?"_d":"")+"`.`CustomerID` ='"+options.get("CustomerID")+"'":"")				
				+ ((options!=null&& options.containsKey("Currency"))?" and `invoicep"+(daily?"_d":"")+"`.`Currency` ='"+options.get("Currency")+"'":"")
				+ ((options!=null&& options.containsKey("Note"))?" and `services`.`Name` LIKE '%"+options.get("Note")+"%'":"")
				+ ((options!=null&& options.containsKey("Qty"))?" and `servicesitemsp"+(daily?"_d":"")+"`.`Qty` = '"+options.get("Qty")+"'":"")
				+ ((options!=null&& options.containsKey("UnitPrice"))?" and `servicesitemsp"+(daily?"_d":"")+"`.`UnitPrice` = '"+options.get("UnitPrice")+"'":"")
				+ ((withCustomerName&&options!=null&& options.containsKey("AnonymousName"))?" and `customers1`.`Name` LIKE '%"+options.get("AnonymousName")+"%'":"")				
				+ ((options!=null&& options.containsKey("startDate"))?" and `invoicep"+(daily?"_d":"")+"`.`"+options.get("DateObject").replace("`", "``")+"` BETWEEN '"+options.get("startDate")+"' AND '"+options.get("stopDate")+"'":"")
				+ ((options!=null&& options.containsKey("orderby"))?" order by `servicesitemsp"+(daily?"_d":"")+"`.`SIID` asc":"");
	}

	public static String buildProformaAmountQuery(boolean daily,
			boolean withCustomerName, Map<String, String> options) {
		return buildInvoiceItemsQuery(true, daily, withCustomerName, options); 
	}



	// archived selects the "_d" archive tables
	public static String buildInvoiceItemsQuery(boolean items_too,
												  boolean anonymous_customer, boolean archived, Map<String, String> select_where){
		// ar is appended to both the invoice and the productsitems names, so one flag moves the
		// whole query between the live and the "_d" tables.
		String ar = archived?"_d":"";
		// _select stays empty when items_too is false, so the returned text then begins with "
		// FROM".
		String _select="";
		if(items_too){
			// UnitProfit subtracts the UnitCostPrice stored on the item from the discounted price,
			// and TotalProfit multiplies that by Qty: a price of 20 after discount, cost 12 and
			// Qty 4 give 8 and 32. ProductID comes from `stocks`.`PID`, the stock row the item was
			// sold from. Which customer-name columns appear depends on anonymous_customer through
			// ReportQueries.customerNameColumns.
			_select= " `productsitems"
				+ ar+"`.*,`warehouses`.`Name` as `WareHouse`"
				+ ReportQueries.customerNameColumns(anonymous_customer) + "," + " (`Qty`*(`UnitPriceA`-`ItemDiscount`) ) as`Amount`, (`UnitPriceA`-`ItemDiscount`) as `UnitPriceE` , ((`UnitPriceA`-`ItemDiscount`)-`productsitems"+ar+"`.`UnitCostPrice`) as `UnitProfit`, ((`UnitPriceA`-`ItemDiscount`)-`productsitems"+ar+"`.`UnitCostPrice`)*`Qty` as `TotalProfit`"
				+",(`ItemDiscount`/`UnitPriceA`)*100 as `DPercent`"
				+ ",`invoice"+ar+"`.`DateTime`,`invoice"+ar+"`.`DateTimeWritten`,`invoice"+ar+"`.`DateTime_`,`invoice"+ar+"`.`DateTimeWritten_`"
				+ ",`invoice"+ar+"`.`CustomerID`,`invoice"+ar+"`.`CustomerIDA`,`invoice"+ar+"`.`Supplied`,`invoice"+ar+"`.`Paid`>0 as `Paid`,`invoice"+ar+"`.`Currency`,`invoice"+ar+"`.`ToGCRate`,`invoice"+ar+"`.`LocationID`,`invoice"+ar+"`.`UserID`"
				+ ",`products`.`Name` as `Product`,`products`.`Measure`,`products`.`CategoryID`,`products`.`ClassID`,`categories`.`Name` as `Category`,`class`.`Name` as `Class`,`stocks`.`SupplierID`,`stocks`.`PID` as `ProductID`,`off_locations`.`Name` as `OfficeLocation`";
		}
		// Ten tables are listed here; every one of them is tied in by the WHERE below, so no cross
		// product arises.
		String selected=" "
				+ _select+ " FROM "
				+ "`invoice"+ar+"`"
				+ ",`productsitems"+ar+"`"+",`customers1`,`customers`"
				+ ",`stocks` ,`warehouses`,`products`,`categories`,`class`"
				+ " ,`off_locations`";
		// Nine equalities connect the ten tables: item to invoice, invoice to location, item to
		// stock, stock to warehouse and product, invoice to both customer tables, and product to
		// category and class. The optional filters below are appended to this string one at a time
		// with +=.
		String where=" WHERE "
						+ "`productsitems"+ar+"`.`InvoiceID` = `invoice"+ar+"`.`ID`"
						+ " and  `invoice"+ar+"`.`LocationID`=`off_locations`"
								+".`ID`"
										+" and `productsitems"+ar+"`.`StockID` = `stocks`.`ID` "
										+"and `stocks`.`WID` = `warehouses`.`ID` and `stocks`.`PID` = `products`.`ID`"
										+" and `invoice"+ar+"`.`CustomerIDA`=`customers1`.`ID`"
										+" and `invoice"+ar+"`.`CustomerID`=`customers`.`ID`"
										+" and  `products`.`CategoryID` = `categories`.`CategoryID`"
										+" and `products`.`ClassID` = `class`.`ClassID`";
		where += (select_where != null && select_where.containsKey("LocationID")
		?" and `invoice"+ar+"`.`LocationID` ='" + select_where.get("LocationID") + "'"
		: "");
		where += (select_where != null && select_where.containsKey("ProductID")
				?" and `stocks`.`PID` ='" + select_where.get("ProductID") + "'"
				: "");
		where += (select_where != null && select_where.containsKey("ProductID")
				?" and `products`.`ID`='" + select_where.get("ProductID") + "'"
				: "");
		where += (select_where != null && select_where.containsKey("ProductIDs")
				?" and `stocks`.`PID` in('" + select_where.get("ProductIDs").replace(",", "','") + "')"
				: "");
		where += (select_where != null && select_where.containsKey("UserID")
		?" and `invoice"+ar+"`.`UserID`='" + select_where.get("UserID") + "'"
		: "");
		where += (select_where != null && select_where.containsKey("InvoiceID")
		?" and `productsitems"+ar+"`.`InvoiceID` ='" + select_where.get("InvoiceID") + "'"
		: "");
		where += (select_where != null && select_where.containsKey("InvoiceID")
		?" and `invoice"+ar+"`.`ID` ='" + select_where.get("InvoiceID") + "'"
		: "");
		where += (select_where != null && select_where.containsKey("CustomerID")
		?" and `invoice"+ar+"`.`CustomerID` ='" + select_where.get("CustomerID") + "'"
		: "");
		where += (select_where != null && select_where.containsKey("Supplied")
		?" and `invoice"+ar+"`"
		+".`Supplied` ='" + select_where.get("Supplied") + "'"
		: "");
		where += (select_where != null && select_where.containsKey("Paid")
		?" and (`invoice"+ar+"`"
		+".`ReceiptID`>0)='" + select_where.get("Paid") + "'"
		: "");
		where += (select_where != null && select_where.containsKey("StockID")
		?" and `productsitems"+ar+"`.`StockID` ='" + select_where.get("StockID") + "'"
		: "")
		+ (select_where != null && select_where.containsKey("StockID")
		?" and `stocks`.`ID` ='" + select_where.get("StockID") + "'"
		: "");
		where += (select_where != null && select_where.containsKey("Currency")
		?" and `invoice"+ar+"`.`Currency` ='" + select_where.get("Currency") + "'"
		: "");
		where += (select_where != null && select_where.containsKey("Note")
		?" and `products`.`Name` LIKE '%" + select_where.get("Note") + "%'"
		: "");
		where += (select_where != null && select_where.containsKey("Qty")
		?" and `productsitems"+ar+"`.`Qty` = '" + select_where.get("Qty") + "'"
		: "");
		where += (select_where != null && select_where.containsKey("UnitPrice")
		?" and `productsitems"+ar+"`.`UnitPrice` = '" + select_where.get("UnitPrice") + "'"
		: "");
		where += (select_where != null && select_where.containsKey("WareHouse")
		?" and `warehouses`.`Name` LIKE '%" + select_where.get("WareHouse") + "%'"
		: "");
		where += (select_where != null && select_where.containsKey("WareHouseID")
		?" and `warehouses`.`ID` = '" + select_where.get("WareHouseID") + "'"
		: "");
		where += (select_where != null && select_where.containsKey("CategoryID")
		?" and `products`.`CategoryID`='" + select_where.get("CategoryID") + "'"
		: "");
		where+=(select_where != null && select_where.containsKey("ClassID")
		?" and `products`.`ClassID`='" + select_where.get("ClassID") + "'"
		: "");
		where+=(select_where != null && select_where.containsKey("SupplierID")
		?" and `stocks`.`SupplierID`='" + select_where.get("SupplierID") + "'"
		: "");
		where+=(anonymous_customer && select_where != null 
		&& select_where.containsKey("AnonymousName")
		?" and `customers1`.`Name` LIKE '%" + select_where.get("AnonymousName") + "%'"
		: "");
		where += (select_where != null && select_where.containsKey("startDate")
		?" and `invoice"+ar+"`"
		+ "."+"`" + select_where.get("DateObject").replace("`", "``") + "`"+" BETWEEN '" + select_where.get("startDate") + "' AND '" + select_where.get("stopDate") + "'"
		: "");
		// The pieces are joined as tables, WHERE, then ORDER BY, because ORDER BY must follow
		// every condition; orderby sorts by the item ID.
		String order=selected + where + (select_where != null && select_where.containsKey("orderby")
		?" order by `productsitems"+ar+"`"
		+".`ID` asc"
		: "");
		// Returns the finished text even when no filter key matched, in which case only the joins
		// restrict the rows.
		return order;
	} 


	/**
	 * Builds a derived table, with its own SELECT keywords, parentheses and the alias
	 * `invoiceitems_view`, that stacks product and service lines from the live invoice tables in
	 * one column layout for use inside a FROM clause.
	 */
	public static String buildInvoiceItemsViewQuery(Map<String, String> select_where){
		// Both halves list ID, Qty, UnitPriceE, Amount, AmountGlobal, Note, the invoice fields,
		// Name and CategoryID in the same order, which lets UNION line them up. AmountGlobal
		// multiplies Amount by the invoice's ToGCRate: Qty 3, price 20, discount 2 and rate 1.5
		// give 3*18*1.5 = 81. Every filter is added to both halves except ClassID, which exists on
		// products only. DateObject must be present whenever startDate is.
		return "( SELECT  `productsitems`.`ID`, `Qty`, (`UnitPriceA`-`ItemDiscount`) as `UnitPriceE` , (`Qty`*(`UnitPriceA`-`ItemDiscount`) ) as`Amount`, (`Qty`*(`UnitPriceA`-`ItemDiscount`)*`invoice`.`ToGCRate`) as `AmountGlobal` ,`Note`"
				+ ",`invoice`.`DateTime`,`invoice`.`DateTimeWritten`,`invoice`.`DateTime_`,`invoice`.`DateTimeWritten_`"
				+ ",`invoice`.`CustomerID`,`invoice`.`Currency`,`invoice`.`ToGCRate`,`invoice`.`LocationID`,`invoice`.`UserID`"
				+ ",`products`.`Name` ,`products`.`CategoryID`  FROM "
				+ "`invoice`,`productsitems`,`stocks`,`products` WHERE "
				+ "`productsitems`.`InvoiceID` = `invoice`.`ID`"
				+" and `productsitems`.`StockID` = `stocks`.`ID` and `stocks`.`PID` = `products`.`ID`"
				+ (select_where != null && select_where.containsKey("LocationID")
						?" and `invoice`.`LocationID` ='" + select_where.get("LocationID") + "'"
				: "")
				+ (select_where != null && select_where.containsKey("UserID")
						?" and `invoice`.`UserID`='" + select_where.get("UserID") + "'"
				: "")
				+ (select_where != null && select_where.containsKey("InvoiceID")
						?" and `productsitems`.`InvoiceID` ='" + select_where.get("InvoiceID") + "'"
				: "")
				+ (select_where != null && select_where.containsKey("InvoiceID")
						?" and `invoice`.`ID` ='" + select_where.get("InvoiceID") + "'"
				: "")
				+ (select_where != null && select_where.containsKey("CustomerID")
						?" and `invoice`.`CustomerID` ='" + select_where.get("CustomerID") + "'"
				: "")
				+ (select_where != null && select_where.containsKey("Supplied")
						?" and `invoice`.`Supplied` ='" + select_where.get("Supplied") + "'"
				: "")
				+ (select_where != null && select_where.containsKey("Currency")
						?" and `invoice`.`Currency` ='" + select_where.get("Currency") + "'"
				: "")
				+ (select_where != null && select_where.containsKey("CategoryID")
						?" and `products`.`CategoryID`='" + select_where.get("CategoryID") + "'"
				: "")
				+ (select_where != null && select_where.containsKey("ClassID")
						?" and `products`.`ClassID`='" + select_where.get("ClassID") + "'"
				: "")
				+ (select_where != null && select_where.containsKey("startDate")
						?" and `invoice`.`" + select_where.get("DateObject") + "` BETWEEN '" + select_where.get("startDate") + "' AND '" + select_where.get("stopDate") + "'"
				: "")+ 
				" union "+"SELECT "+" `servicesitems`.`ID` ,`Qty`"
				+ ", (`UnitPriceA`-`ItemDiscount`) as `UnitPriceE` "
				+ ", (`Qty`*(`UnitPriceA`-`ItemDiscount`) ) as`Amount`"
				+ ", (`Qty`*(`UnitPriceA`-`ItemDiscount`)*`invoice`.`ToGCRate`) as `AmountGlobal` ,`Note`"
				+ ",`invoice`.`DateTime`,`invoice`.`DateTimeWritten`,`invoice`.`DateTime_`,`invoice`.`DateTimeWritten_`"
				+ ",`invoice`.`CustomerID`,`invoice`.`Currency`,`invoice`.`ToGCRate`,`invoice`.`LocationID`,`invoice`.`UserID`"
				+ ",`services`.`Name` ,`services`.`CategoryID`  FROM "
				+ "`invoice`,`servicesitems`,`services` WHERE "
				+ "`servicesitems`.`InvoiceID` = `invoice`.`ID`"
				+" and `servicesitems`.`ServiceID` = `services`.`ID`"
				+ (select_where != null && select_where.containsKey("LocationID")
						?" and `invoice`.`LocationID` ='" + select_where.get("LocationID") + "'"
				: "")
				+ (select_where != null && select_where.containsKey("UserID")
						?" and `invoice`.`UserID`='" + select_where.get("UserID") + "'"
				: "")
				+ (select_where != null && select_where.containsKey("InvoiceID")
						?" and `servicesitems`.`InvoiceID` ='" + select_where.get("InvoiceID") + "'"
				: "")
				+ (select_where != null && select_where.containsKey("InvoiceID")
						?" and `invoice`.`ID` ='" + select_where.get("InvoiceID") + "'"
				: "")
				+ (select_where != null && select_where.containsKey("CustomerID")
						?" and `invoice`.`CustomerID` ='" + select_where.get("CustomerID") + "'"
				: "")
				+ (select_where != null && select_where.containsKey("Supplied")
						?" and `invoice`.`Supplied` ='" + select_where.get("Supplied") + "'"
				: "")
				+ (select_where != null && select_where.containsKey("Currency")
						?" and `invoice`.`Currency` ='" + select_where.get("Currency") + "'"
				: "")
				+ (select_where != null && select_where.containsKey("CategoryID")
						?" and `services`.`CategoryID`='" + select_where.get("CategoryID") + "'"
				: "")
				+"" + (select_where != null && select_where.containsKey("startDate")
						?" and `invoice`.`" + select_where.get("DateObject") + "` BETWEEN '" + select_where.get("startDate") + "' AND '" + select_where.get("stopDate") + "'"
				: "") + ") as "
				+ "`invoiceitems_view`";
	}

	/**
	 * Returns the product lines of proforma invoices with the column list included, by wrapping
	 * buildProformaItemsSelect.
	 */
	public static String buildProformaItemsQuery(boolean anonymous_customer,
													boolean archived, Map<String, String> select_where){
		// Passes true for items_too, so the selected columns are always present.
		String BuildSelect = buildProformaItemsSelect(true,anonymous_customer,
				archived, select_where);
		// Returns the assembled text unchanged.
		return BuildSelect;
	}
	// archived selects the "_d" archive tables
	public static  String buildProformaItemsSelect(boolean items_too,boolean anonymous_customer,
												   boolean archived, Map<String,String> select_where) {
		// ar switches invoicep and productsitemsp to their "_d" tables together.
		String ar = archived?"_d":"";
		// Left empty when items_too is false, so only the FROM and WHERE text remains.
		String                      _select=
				""
				+ (items_too?" `productsitemsp"+ar+"`.*,`warehouses`.`Name` as `WareHouse`" 
				+ ReportQueries.customerNameColumns(anonymous_customer)+ ", (`UnitPriceA`-`ItemDiscount`) as `UnitPriceE` "
				+",(`ItemDiscount`/`UnitPriceA`)*100 as `DPercent`"
				+",`invoicep"+ar+"`.`DateTime`,`invoicep"+ar+"`.`DateTime_`" +
				",`invoicep"+ar+"`.`CustomerID`,`invoicep"+ar+"`.`CustomerIDA`,`invoicep"+ar+"`.`Currency`,`invoicep"+ar+"`.`ToGCRate`,`invoicep"+ar+"`.`LocationID`,`invoicep"+ar+"`.`UserID`"
				+",`products`.`Name` as `Product`,`products`.`Measure`,`products`.`CategoryID`,`products`.`ClassID`,`categories`.`Name` as `Category`,`class`.`Name` as `Class`,`stocks`.`SupplierID`,`stocks`.`PID` as `ProductID`,`off_locations`.`Name` as `OfficeLocation`":"");
		// Lists the ten tables of the proforma product-item query; every one is tied in by the
		// WHERE below.
		String select = " "
				+ _select + " FROM "
				+ "`invoicep"+ar+"`"
				+ ","+"`productsitemsp"+ar+"`" 
				+",`customers1`"
				+ ",`customers`"
				+ ",`stocks` ,"
				+ "`warehouses`,`products`,`categories`,`class`"
				+ " ,`off_locations`";
		// productsitemsp links to invoicep through PInvoiceID, whereas invoice items use
		// InvoiceID. The other joins match those of buildInvoiceItemsQuery.
		String where = " WHERE "
				+ "`productsitemsp"+ar+"`"+".`PInvoiceID` = `invoicep"+ar+"`.`ID`"
				+" and  `invoicep"+ar+"`.`LocationID`=`off_locations`"
						+".`ID`"
				+" and `productsitemsp"+ar+"`.`StockID` = `stocks`.`ID` "
				+"and `stocks`.`WID` = `warehouses`.`ID` and `stocks`.`PID` = `products`.`ID`"
				+" and `invoicep"+ar+"`.`CustomerIDA`=`customers1`.`ID`"
				+" and `invoicep"+ar+"`.`CustomerID`=`customers`.`ID`"
				+" and  `products`.`CategoryID` = `categories`.`CategoryID`"
				+" and `products`.`ClassID` = `class`.`ClassID`";


		// _where holds every optional filter except the anonymous-name and date ones. ProductID
		// and StockID each add two clauses that pin both sides of a join to the same value, and
		// ProductIDs "3,7" becomes in('3','7').
		String _where=(select_where != null
				&& select_where.containsKey("LocationID")
						?" and `invoicep"+ar+"`"
				+".`LocationID` ='" + select_where.get("LocationID") + "'"
				: "")
				+ (select_where != null && select_where.containsKey("ProductID")
						?" and `stocks`.`PID` ='" + select_where.get("ProductID") + "'"
				: "")
				+ (select_where != null && select_where.containsKey("ProductID")
						?" and `products`.`ID`='" + select_where.get("ProductID") + "'"
				: "")
				+ (select_where != null && select_where.containsKey("ProductIDs")
						?" and `stocks`.`PID` in('" + select_where.get("ProductIDs").replace(",", "','") + "')"
				: "")
				+ (select_where != null && select_where.containsKey("UserID")
						?" and `invoicep"+ar+"`"
				+".`UserID`='" + select_where.get("UserID") + "'"
				: "")
				+ (select_where != null && select_where.containsKey("PInvoiceID")
						?" and `productsitemsp"+ar+"`"
				+".`PInvoiceID` ='" + select_where.get("PInvoiceID") + "'"
				: "")
				+ (select_where != null && select_where.containsKey("PInvoiceID")
						?" and `invoicep"+ar+"`"
				+".`ID` ='" + select_where.get("PInvoiceID") + "'"
				: "")
				+ (select_where != null && select_where.containsKey("CustomerID")
						?" and `invoicep"+ar+"`"
				+".`CustomerID` ='" + select_where.get("CustomerID") + "'"
				: "")
				+ (select_where != null && select_where.containsKey("StockID")
						?" and `productsitemsp"+ar+"`"
				+".`StockID` ='" + select_where.get("StockID") + "'"
				: "")
				+ (select_where != null && select_where.containsKey("StockID")
						?" and `stocks`.`ID` ='" + select_where.get("StockID") + "'"
				: "")
				+ (select_where != null && select_where.containsKey("Currency")
						?" and `invoicep"+ar+"`"
				+".`Currency` ='" + select_where.get("Currency") + "'"
				: "")
				+ (select_where != null && select_where.containsKey("Note")
						?" and `products`.`Name` LIKE '%" + select_where.get("Note") + "%'"
				: "")
				+ (select_where != null && select_where.containsKey("Qty")
						?" and `productsitemsp"+ar+"`"
				+".`Qty` = '" + select_where.get("Qty") + "'"
				: "")
				+ (select_where != null && select_where.containsKey("UnitPrice")
						?" and `productsitemsp"+ar+"`"
				+".`UnitPrice` = '" + select_where.get("UnitPrice") + "'"
				: "")
				+ (select_where != null && select_where.containsKey("WareHouse")
						?" and `warehouses`.`Name` LIKE '%" + select_where.get("WareHouse") + "%'"
				: "")
				+ (select_where != null && select_where.containsKey("WareHouseID")
						?" and `warehouses`.`ID` = '" + select_where.get("WareHouseID") + "'"
				: "")
				+ (select_where != null && select_where.containsKey("CategoryID")
						?" and `products`.`CategoryID`='" + select_where.get("CategoryID") + "'"
				: "")
				+ (select_where != null && select_where.containsKey("ClassID")
						?" and `products`.`ClassID`='" + select_where.get("ClassID") + "'"
				: "")
				+(select_where != null && select_where.containsKey("SupplierID")
						?" and `stocks`.`SupplierID`='" + select_where.get("SupplierID") + "'"
				: "");

		// Kept separate so it can be added after the other filters and before the date range.
		String anonymous="";
		// Needs anonymous_customer to be true as well as the key, matching the customer-name
		// columns chosen by that flag.
		anonymous+=(anonymous_customer && select_where != null 
				&& select_where.containsKey("AnonymousName")
				?" and `customers1`.`Name` LIKE '%" + select_where.get("AnonymousName") + "%'"
						: "");

		// Holds the date-range clause, or empty text when there is no startDate.
		String date="";
		// Needs DateObject and stopDate beside startDate; DateObject names a column of the chosen
		// invoicep table.
		date+=(select_where != null && select_where.containsKey("startDate")
				?" and `invoicep"+ar+"`"
				+"."+ "`" + select_where.get("DateObject").replace("`", "``") + "`"+" BETWEEN '" 
				+ select_where.get("startDate") + "' AND '" + select_where.get("stopDate") + "'"
				: "");
		
		// Holds the ORDER BY part, which must be concatenated last.
		String order="";
		// Sorts by the proforma item key PIID.
		order+=	(select_where != null && select_where.containsKey("orderby")
				?" order by `productsitemsp"+ar+"`"
				+".`PIID` asc"
				: "");

		// The order is tables, joins, filters, anonymous name, date range, then ORDER BY; placing
		// order any earlier would put AND clauses after ORDER BY.
		return select + where+_where+anonymous+date+order;
	}


	/**
	 * Invoice list with its columns; a wrapper that always passes listing as true.
	 */
	public static String buildInvoiceListSelect(String revisionPeriod,boolean includeAnonymous, boolean archiveData,Map<String, String>select_where) {
		// The other three arguments pass through in the same order.
		return buildInvoiceSelect(true,revisionPeriod,includeAnonymous, archiveData, select_where);
	}


    /**
     * Returns invoice headers with customer names, location and invoice_cust fields. With listing
     * false the column list is left out, and archiveData picks the invoice_d table.
     */
    public static String buildInvoiceSelect(boolean listing, String invoiseRevisionPeriod, boolean includeAnonymous,
            boolean archiveData, Map<String, String> criteria) {
        // table holds the chosen name once and is reused in every reference, so all the joins and
        // filters address the same table.
        final String table = archiveData ? "invoice_d" : "invoice";
        // Total_Vat is Total+Vat. DPercent relates Discount to the pre-discount gross and counts
        // Vat only when VatInclusive is 1: Total 90, Vat 10 and Discount 10 give 10/(90+0+10)*100
        // = 10 with VatInclusive 0, and 10/110*100 ≈ 9.09 with 1. Paid "1" keeps fully paid
        // invoices, "-1" unpaid ones, and any other value part-paid ones, such as 40 paid of 100.
        // startTime filters the companion column named DateObject plus "_", e.g. DateTime_.
        // PRegistered filters SRPartReg.
        return " "
                + (listing
                        ? (" `" + table + "`.* "
                                + ",`Total`+`Vat` as `Total_Vat`"
                                + ",(`Discount` /(`Total`+(`VatInclusive`*`Vat`)+`Discount`))*100 as `DPercent`"
                                + ReportQueries.customerNameColumns(includeAnonymous)
                                + " , DATE_ADD(`" + table + "`.`DateTimeWritten`,INTERVAL " + invoiseRevisionPeriod
                                + " DAY)>=UTC_TIMESTAMP() as `Editable`"
                                + ", `invoice_cust`.*" + "  "
                                + " ,`off_locations`.`Name` as `OfficeLocation`")
                        : "")
                + " FROM " + "`" + table + "`,`invoice_cust` " + ",`customers1`,`customers`" + ",`off_locations` WHERE "
                + "`" + table + "`.`ID` = `invoice_cust`.`__ID`"
                + " and `" + table + "`.`LocationID`=`off_locations`.`ID`"
                + "and `" + table + "`.`CustomerIDA`=`customers1`.`ID`" // anonymousCustomer
                + " and `" + table + "`.`CustomerID`=`customers`.`ID`"
                + (criteria != null && criteria.containsKey("ID")
                        ? " and `" + table + "`.`ID`='" + criteria.get("ID") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("OF_ID")
                        ? " and `" + table + "`.`OF_ID`='" + criteria.get("OF_ID") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("Supplied")
                        ? " and `" + table + "`.`Supplied`='" + criteria.get("Supplied") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("PRegistered")
                        ? " and `" + table + "`.`SRPartReg`='" + criteria.get("PRegistered") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("CustomerID")
                        ? " and `" + table + "`.`CustomerID`='" + criteria.get("CustomerID") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("LocationID")
                        ? " and `" + table + "`.`LocationID`='" + criteria.get("LocationID") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("LocationID")
                        ? " and `off_locations`.`ID` ='" + criteria.get("LocationID") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("UserID")
                        ? " and `" + table + "`.`UserID`='" + criteria.get("UserID") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("Currency")
                        ? " and `" + table + "`.`Currency`='" + criteria.get("Currency") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("Total")
                        ? " and `" + table + "`.`Total` LIKE '%" + criteria.get("Total") + "%'"
                        : "")
                + (criteria != null && criteria.containsKey("Vat")
                        ? " and `" + table + "`.`Vat` LIKE '%" + criteria.get("Vat") + "%'"
                        : "")
                + (criteria != null && criteria.containsKey("Notes")
                        ? " and `" + table + "`.`Notes` LIKE '%" + criteria.get("Notes") + "%'"
                        : "")
                + (criteria != null && criteria.containsKey("Paid")
                        ? (criteria.get("Paid").equals("1") ? " and `Paid` >=(`Total`+`Vat`)"
                                : (criteria.get("Paid").equals("-1") ? " and `Paid` = 0"
                                        : " and `Paid` > 0 and `Paid` < (`Total`+`Vat`) "))
                        : "")
                // customer name
                + (includeAnonymous && criteria != null && criteria.containsKey("AnonymousName")
                        ? " and `customers1`.`Name` LIKE '%" + criteria.get("AnonymousName") + "%'"
                        : "")
                + (criteria != null && criteria.containsKey("startDate")
                        ? " and `" + table + "`.`" + criteria.get("DateObject").replace("`", "``") + "` BETWEEN '"
                                + criteria.get("startDate") + "' AND '" + criteria.get("stopDate") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("startTime")
                        ? " and `" + table + "`.`" + criteria.get("DateObject").replace("`", "``") + "_` BETWEEN '"
                                + criteria.get("startTime") + "' AND '" + criteria.get("stopTime") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("Editable")
                        ? " and DATE_ADD(`" + table + "`.`DateTimeWritten`,INTERVAL " + invoiseRevisionPeriod
                                + " DAY)>=UTC_TIMESTAMP()"
                        : "")
                + (criteria != null && criteria.containsKey("orderby") ? " order by `" + table + "`.`ID` asc" : "");
    }

    /**
     * Returns customer journal entries with location and an Editable flag; archived picks
     * journals_d, and the customer-name columns come from ReportQueries.customerNameColumnsFull.
     */
    public static String buildJournalSelect(String journalRevisionPeriod, boolean archived,
            Map<String, String> criteria) {
        // The chosen name is reused in every reference below, so the joins and filters address the
        // same table.
        String table = archived ? "journals_d" : "journals";
        // Editable counts the revision period from DateTime, so with journalRevisionPeriod "7" an
        // entry from 3 days ago gives 1. The startDate range is always applied to DateTime, so
        // DateObject is not read. Type and Issuedby are exact matches, while Amount and Remarks
        // are substring matches.
        return "  `" + table + "`.*" + ReportQueries.customerNameColumnsFull()
                + " , DATE_ADD(`" + table + "`.`DateTime`,INTERVAL " + journalRevisionPeriod
                + " DAY)>=UTC_TIMESTAMP() as `Editable`" + " "
                + " ,`off_locations`.`Name` as `OfficeLocation`" + " FROM `" + table + "` ,`customers`"
                + " ,`off_locations`" + " WHERE "
                + "`" + table + "`.`LocationID`=`off_locations`.`ID`"
                + " and `" + table + "`.`CustomerID`=`customers`.`ID`"
                + (criteria != null && criteria.containsKey("ID")
                        ? " and `" + table + "`.`ID`='" + criteria.get("ID") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("CustomerID")
                        ? " and `" + table + "`.`CustomerID`='" + criteria.get("CustomerID") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("LocationID")
                        ? " and `" + table + "`.`LocationID`='" + criteria.get("LocationID") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("LocationID")
                        ? " and `off_locations`.`ID` ='" + criteria.get("LocationID") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("Issuedby")
                        ? " and `" + table + "`.`Issuedby`='" + criteria.get("Issuedby") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("Currency")
                        ? " and `" + table + "`.`Currency`='" + criteria.get("Currency") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("Amount")
                        ? " and `" + table + "`.`Amount` LIKE '%" + criteria.get("Amount") + "%'"
                        : "")
                + (criteria != null && criteria.containsKey("Type")
                        ? " and `" + table + "`.`Type` ='" + criteria.get("Type") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("Remarks")
                        ? " and `" + table + "`.`Remarks` LIKE '%" + criteria.get("Remarks") + "%'"
                        : "")
                + (criteria != null && criteria.containsKey("startDate")
                        ? " and `" + table + "`.`DateTime` BETWEEN '" + criteria.get("startDate") + "' AND '"
                                + criteria.get("stopDate") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("Editable")
                        ? " and DATE_ADD(`" + table + "`.`DateTime`,INTERVAL " + journalRevisionPeriod
                                + " DAY)>=UTC_TIMESTAMP()"
                        : "")
                + (criteria != null && criteria.containsKey("orderby") ? " order by `" + table + "`.`ID` asc" : "");
    }

    /**
     * Supplier counterpart of buildJournalSelect on supp_journals, with the supplier's company
     * name cut to its first 20 characters by LEFT.
     */
    public static String buildSupplierJournalSelect(String journalRevisionPeriod, Map<String, String> criteria) {
        // The filters mirror the customer journal with SupplierID in place of CustomerID. Editable
        // and the date range both use DateTime, e.g. journalRevisionPeriod "7" marks entries from
        // the last 7 days as editable.
        return "  `supp_journals`.*"
                + ",LEFT(`suppliers`.`CompanyName`,20) as `SupplierName` "
                + ", DATE_ADD(`supp_journals`.`DateTime`,INTERVAL " + journalRevisionPeriod
                + " DAY)>=UTC_TIMESTAMP() as `Editable`" + "  "
                + " ,`off_locations`.`Name` as `OfficeLocation`" + " FROM `supp_journals`,`suppliers`"
                + " ,`off_locations`" + " WHERE "
                + "`supp_journals`.`LocationID`=`off_locations`.`ID`"
                + " and `supp_journals`.`SupplierID`=`suppliers`.`ID`"
                + (criteria != null && criteria.containsKey("ID")
                        ? " and `supp_journals`.`ID`='" + criteria.get("ID") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("SupplierID")
                        ? " and `supp_journals`.`SupplierID`='" + criteria.get("SupplierID") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("LocationID")
                        ? " and `supp_journals`.`LocationID`='" + criteria.get("LocationID") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("LocationID")
                        ? " and `off_locations`.`ID` ='" + criteria.get("LocationID") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("Issuedby")
                        ? " and `supp_journals`.`Issuedby`='" + criteria.get("Issuedby") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("Currency")
                        ? " and `supp_journals`.`Currency`='" + criteria.get("Currency") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("Amount")
                        ? " and `supp_journals`.`Amount` LIKE '%" + criteria.get("Amount") + "%'"
                        : "")
                + (criteria != null && criteria.containsKey("Type")
                        ? " and `supp_journals`.`Type` ='" + criteria.get("Type") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("Remarks")
                        ? " and `supp_journals`.`Remarks` LIKE '%" + criteria.get("Remarks") + "%'"
                        : "")
                + (criteria != null && criteria.containsKey("startDate")
                        ? " and `supp_journals`.`DateTime` BETWEEN '" + criteria.get("startDate") + "' AND '"
                                + criteria.get("stopDate") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("Editable")
                        ? " and DATE_ADD(`supp_journals`.`DateTime`,INTERVAL " + journalRevisionPeriod
                                + " DAY)>=UTC_TIMESTAMP()"
                        : "")
                + (criteria != null && criteria.containsKey("orderby") ? " order by `supp_journals`.`ID` asc" : "");
    }

    /**
     * Returns requisitions with location and department names; both are inner joins in the WHERE,
     * so a requisition with an unknown DeptID or LocationID is not returned.
     */
    public static String buildRequisitionSelect(Map<String, String> criteria) {
        // IDs "2,5" becomes in ('2','5'). Requester and Description are substring matches, and the
        // date range uses the column named by DateObject.
        return "  `requisition`.*  "
                + ",`off_locations`.`Name` as `OfficeLocation`, `depts`.`Name` as `Depts`"
                + " FROM `requisition` ,`off_locations`,`depts`" + " WHERE " + "`requisition`.`LocationID`=`off_locations`.`ID`"
                + " and `requisition`.`DeptID`=`depts`.`ID`"
                + (criteria != null && criteria.containsKey("ID") ? " and `requisition`.`ID`='" + criteria.get("ID") + "'" : "")
                + (criteria != null && criteria.containsKey("IDs") ? " and `requisition`.`ID` in ('" + criteria.get("IDs").replace(",", "','") + "')" : "")
                + (criteria != null && criteria.containsKey("Status") ? " and `requisition`.`Status`='" + criteria.get("Status") + "'" : "")
                + (criteria != null && criteria.containsKey("Priority") ? " and `requisition`.`Priority`='" + criteria.get("Priority") + "'" : "")
                + (criteria != null && criteria.containsKey("UserID") ? " and `requisition`.`UserID`='" + criteria.get("UserID") + "'" : "")
                + (criteria != null && criteria.containsKey("LocationID") ? " and `requisition`.`LocationID`='" + criteria.get("LocationID") + "'" : "")
                + (criteria != null && criteria.containsKey("LocationID") ? " and `off_locations`.`ID` ='" + criteria.get("LocationID") + "'" : "")
                + (criteria != null && criteria.containsKey("DeptID") ? " and `requisition`.`DeptID`='" + criteria.get("DeptID") + "'" : "")
                + (criteria != null && criteria.containsKey("Requester") ? " and `requisition`.`Requester`  LIKE '%" + criteria.get("Requester") + "%'" : "")
                + (criteria != null && criteria.containsKey("Description") ? " and `requisition`.`Description`  LIKE '%" + criteria.get("Description") + "%'" : "")
                + (criteria != null && criteria.containsKey("startDate")
                        ? " and `requisition`.`" + criteria.get("DateObject").replace("`", "``") + "` BETWEEN '" + criteria.get("startDate") + "' AND '" + criteria.get("stopDate") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("orderby") ? " order by `requisition`.`ID` asc" : "");
    }


    /**
     * Returns supplier invoices with a 20-character supplier name and the office location.
     */
    public static String buildSupplierInvoiceSelect(Map<String, String> criteria) {
        // IDs goes into in (...) as given, with no quote splitting, so it must already be a SQL
        // list such as 4,8. BatchRefNo and Description are substring matches.
        return "  `supplier_invoice`.*"
                + ",LEFT(`suppliers`.`CompanyName`,20) as `SupplierName` "
                + ",`off_locations`.`Name` as `OfficeLocation`"
                + " FROM `supplier_invoice` ,`off_locations`,`suppliers`" + " WHERE "
                + "`supplier_invoice`.`LocationID`=`off_locations`.`ID`"
                + " and `supplier_invoice`.`SupplierID`=`suppliers`.`ID`"
                + (criteria != null && criteria.containsKey("ID")
                        ? " and `supplier_invoice`.`ID`='" + criteria.get("ID") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("IDs")
                        ? " and `supplier_invoice`.`ID` in (" + criteria.get("IDs") + ")"
                        : "")
                + (criteria != null && criteria.containsKey("PaymentStatus")
                        ? " and `supplier_invoice`.`PaymentStatus`='" + criteria.get("PaymentStatus") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("UserID")
                        ? " and `supplier_invoice`.`UserID`='" + criteria.get("UserID") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("LocationID")
                        ? " and `supplier_invoice`.`LocationID`='" + criteria.get("LocationID") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("LocationID")
                        ? " and `off_locations`.`ID` ='" + criteria.get("LocationID") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("BatchRefNo")
                        ? " and `supplier_invoice`.`BatchRefNo`  LIKE '%" + criteria.get("BatchRefNo") + "%'"
                        : "")
                + (criteria != null && criteria.containsKey("Description")
                        ? " and `supplier_invoice`.`Description`  LIKE '%" + criteria.get("Description")
                                + "%'"
                        : "")
                + (criteria != null && criteria.containsKey("startDate")
                        ? " and `supplier_invoice`.`" + criteria.get("DateObject").replace("`", "``") + "` BETWEEN '"
                                + criteria.get("startDate") + "' AND '" + criteria.get("stopDate") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("orderby") ? " order by `supplier_invoice`.`ID` asc"
                        : "");
    }


    /**
     * Returns leave requests joined to the staff member and department, exposing EmployeeID,
     * Designation and LocationID.
     */
    public static String buildStaffLeaveSelect(Map<String, String> criteria) {
        // StaffName joins title, first, middle and last name with single spaces, so "Mr", "X",
        // "K", "Y" give "Mr X K Y". IDs goes into in (...) as given, e.g. 3,7, and DeptID filters
        // through the staff row.
        return "  `staffleave`.* "
                + ",concat(`staff`.`Title`,' ',`staff`.`FirstName`,' ',`staff`.`MiddleName`,' ',`staff`.`LastName`) as `StaffName` "
                + ",`staff`.`EmployeeID` " + ",`staff`.`Designation` " + ",`staff`.`LocationID` "
                + ", `depts`.`Name` as `Depts`"
                + " FROM `staffleave` ,`staff`,`depts`" + " WHERE " + "`staffleave`.`StaffID`=`staff`.`ID`"
                + " and `staff`.`DeptID`=`depts`.`ID`"
                + (criteria != null && criteria.containsKey("ID") ? " and `staffleave`.`ID`='" + criteria.get("ID") + "'" : "")
                + (criteria != null && criteria.containsKey("IDs") ? " and `staffleave`.`ID` in (" + criteria.get("IDs") + ")" : "")
                + (criteria != null && criteria.containsKey("ApprovalStatus") ? " and `staffleave`.`ApprovalStatus`='" + criteria.get("ApprovalStatus") + "'" : "")
                + (criteria != null && criteria.containsKey("LeaveType") ? " and `staffleave`.`LeaveType`='" + criteria.get("LeaveType") + "'" : "")
                + (criteria != null && criteria.containsKey("StaffID") ? " and `staffleave`.`StaffID`='" + criteria.get("StaffID") + "'" : "")
                + (criteria != null && criteria.containsKey("DeptID") ? " and `staff`.`DeptID`='" + criteria.get("DeptID") + "'" : "")
                + (criteria != null && criteria.containsKey("ReasonForLeave") ? " and `staffleave`.`ReasonForLeave`  LIKE '%" + criteria.get("ReasonForLeave") + "%'" : "")
                + (criteria != null && criteria.containsKey("HOD_Supervisor_Remarks") ? " and `staffleave`.`HOD_Supervisor_Remarks`  LIKE '%" + criteria.get("HOD_Supervisor_Remarks") + "%'" : "")
                + (criteria != null && criteria.containsKey("startDate")
                        ? " and `staffleave`.`" + criteria.get("DateObject").replace("`", "``") + "` BETWEEN '" + criteria.get("startDate") + "' AND '" + criteria.get("stopDate") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("orderby") ? " order by `staffleave`.`ID` asc" : "");
    }



    /**
     * Returns achievement records from a single table. "WHERE 1" is always true, so each filter
     * can start with " and" even when no other condition exists.
     */
    public static String buildAchievementSelect(Map<String, String> criteria) {
        // The free-text fields are substring matches, and the date range always applies to the
        // Date column.
        return " `achievements`.*  FROM `achievements`" + " WHERE " + "1 "
                + (criteria != null && criteria.containsKey("ID") ? " and `achievements`.`ID` ='" + criteria.get("ID") + "'" : "")
                + (criteria != null && criteria.containsKey("LocationID") ? " and `achievements`.`LocationID` ='" + criteria.get("LocationID") + "'" : "")
                + (criteria != null && criteria.containsKey("UserID") ? " and `achievements`.`UserID` ='" + criteria.get("UserID") + "'" : "")
                + (criteria != null && criteria.containsKey("Achievements") ? " and `achievements`.`Achievements` LIKE '%" + criteria.get("Achievements") + "%'" : "")
                + (criteria != null && criteria.containsKey("Challenges") ? " and `achievements`.`Challenges` LIKE '%" + criteria.get("Challenges") + "%'" : "")
                + (criteria != null && criteria.containsKey("Comments") ? " and `achievements`.`Comments` LIKE '%" + criteria.get("Comments") + "%'" : "")
                + (criteria != null && criteria.containsKey("ProposedSolutions") ? " and `achievements`.`ProposedSolutions` LIKE '%" + criteria.get("ProposedSolutions") + "%'" : "")
                + (criteria != null && criteria.containsKey("startDate")
                        ? " and `achievements`.`Date` BETWEEN '" + criteria.get("startDate") + "' AND '" + criteria.get("stopDate") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("orderby") ? " order by `achievements`.`ID` asc" : "");
    }


    /**
     * Returns budget items with subcategory and category names. ActualSales, ActualIncome and
     * ActualExpense are constant 0 here, so the rows carry those fields without this query working
     * them out.
     */
    public static String buildCompanyBudgetItemSelect() {
        // Reuses the expense fragments: expenseSubcategoryColumns after the item columns,
        // expenseTables in FROM, and expenseJoinCondition after the item–subcategory equality,
        // which gives its leading " and" a condition to follow.
        return "  `company_budgetitem`.*" + expenseSubcategoryColumns() + ",0 as `ActualSales`," + "0 as `ActualIncome`, 0 as `ActualExpense`"
                + " FROM `company_budgetitem`,"+ expenseTables() + " WHERE `expense_subcategory`.`ID`=`company_budgetitem`.`SubCategoryID`"
                + expenseJoinCondition();
    }

    /**
     * Returns budgets with their location name. The LEFT JOIN keeps a budget whose LocationID has
     * no location row, with Location then NULL.
     */
    public static String buildCompanyBudgetSelect() {
        // Ends with "where 1" so callers can append " and ..." conditions; it takes no filters of
        // its own.
        return "   `company_budget`.* ," + " `off_locations`.`Name` as `Location` ,"+ "0 as `ActualIncome`," + " 0 as `ActualExpense`"
                + " FROM `company_budget` LEFT JOIN `off_locations` ON `company_budget`.`LocationID`=`off_locations`.`ID` where 1";
    }

    /**
     * Returns warehouses with their location name, filtered only through warehouseFilters plus an
     * optional ID ordering.
     */
    public static String buildWarehouseSelect(Map<String, String> criteria) {
        // "where 1" gives the leading " and" join from warehouseFilters something to follow. With
        // a null map only that join remains.
        return "  `warehouses`.*" + ", `off_locations`.`Name` as `OfficeLocation`" + " FROM " + warehouseTables()
                + " where 1" + warehouseFilters(criteria)
                + (criteria != null && criteria.containsKey("orderby") ? " order by `warehouses`.`ID` asc" : "");
    }

    /**
     * Column fragment that begins with a comma and gives warehouse ID, name, location ID and
     * location name; the FROM clause needs warehouseTables for it to resolve.
     */
    public static String warehouseColumns() {
        // The warehouse ID and name are aliased WareHouseID and WareHouse so they stand apart from
        // the calling table's own ID and Name.
        return " ,`warehouses`.`ID` as `WareHouseID`,`warehouses`.`Name` as `WareHouse`"
                + ",`warehouses`.`LocationID`, `off_locations`.`Name` as `OfficeLocation` ";
    }

    /**
     * The two tables that the warehouse fragments refer to, with no leading comma;
     * warehouseFilters supplies their join.
     */
    public static String warehouseTables() {
        // Callers place it after a comma or directly after FROM.
        return " `warehouses`, `off_locations` ";
    }

    /**
     * Always begins with the warehouse–location join, even for a null map, so every query that
     * lists warehouseTables must call this method too, or the two tables cross-join.
     */
    public static String warehouseFilters(Map<String, String> criteria) {
        // Keys are shared with the caller's map: a LocationID key filters the warehouses here
        // while the caller may filter its own tables with the same value. AllowedUserID 5 wraps
        // UserIDS in commas and searches for ",5,", so "3,5,9" matches but "15,25" does not.
        return " and `warehouses`.`LocationID` = `off_locations`.`ID` "
                + (criteria != null && criteria.containsKey("WareHouseID")
                        ? " and `warehouses`.`ID`='" + criteria.get("WareHouseID") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("WareHouseEnabled")
                        ? " and `warehouses`.`Enabled`='" + criteria.get("WareHouseEnabled") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("WareHouse")
                        ? " and `warehouses`.`Name` LIKE '%" + criteria.get("WareHouse") + "%'"
                        : "")
                + (criteria != null && criteria.containsKey("LocationID")
                        ? " and `warehouses`.`LocationID`='" + criteria.get("LocationID") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("LocationID")
                        ? " and `off_locations`.`ID` ='" + criteria.get("LocationID") + "'"
                        : "")
                // a NULL user list means every user may use the warehouse
                + (criteria != null && criteria.containsKey("AllowedUserID")
                        ? " and ( "
                                + "`warehouses`.`UserIDS` IS NULL OR "
                                + "concat(',',`warehouses`.`UserIDS`,',') like '%," + criteria.get("AllowedUserID")
                                + ",%' )"
                                : "");
    }


    /**
     * Returns stock intake lines from returned batches: the batch row must have Isreturned 1, and
     * its SupplierID is looked up in customers, not suppliers, so the returning party shows as a
     * customer.
     */
    public static String returnedStockIntakeQuery(String days, Map<String, String> param) {

        // The text is built with chained StringBuilder appends; each optional clause appends empty
        // text when param is null or lacks the key.
        StringBuilder query = new StringBuilder();
        // CustomerNameMerged shows just CompanyName when it equals the trimmed person name,
        // otherwise "Company /Title First Last": CompanyName "Shop A" with "Mr X Y" gives "Shop A
        // /Mr X Y". warehouseFilters comes before the other filters because it supplies the
        // warehouse–location join. The CustomerID key filters the batch's SupplierID column.
        query.append("  `stockintakes`.*,`stockintakes_b`.*, DATE_ADD(`stockintakes_b`.`DateRegistered`,INTERVAL ")
                .append(days).append(" DAY)>=UTC_TIMESTAMP() as `Editable` ")
                .append(",`products`.`Name` as `Product`").append(",`products`.`Measure`")
                .append(warehouseColumns())
                .append(",`customers`.`ID` as `CustomerID`  ")
                .append(",`customers`.`CompanyName` as `Customer`  ")
                .append(", LEFT(`customers`.`CompanyName`,20) as `CustomerName`")
                .append(" ,IF(trim(`customers`.`CompanyName`)=trim(concat(`customers`.`Title`,IFNULL(concat(' ',`customers`.`FirstName`),''),' ',`customers`.`LastName`))")
                .append(",`customers`.`CompanyName`")
                .append(",trim(concat(`customers`.`CompanyName`,' /',`customers`.`Title`,IFNULL(concat(' ',`customers`.`FirstName`),''),' ',`customers`.`LastName`))")
                .append(") as `CustomerNameMerged`")
                .append(" FROM `stockintakes_b`,`stockintakes`,`customers`,`products`, ")
                .append(warehouseTables()).append("")
                .append(" where `stockintakes_b`.`Isreturned`=1 ")
                .append(" and `stockintakes`.`BatchID`=`stockintakes_b`.`ID_`")
                .append(" and `stockintakes`.`ProductID` = `products`.`ID`")
                .append(" and `stockintakes_b`.`WareHouseID` = `warehouses`.`ID`")
                .append(" and `stockintakes_b`.`SupplierID` = `customers`.`ID` ").append(warehouseFilters(param))
                .append(param != null ? (param.containsKey("ID") ? " and `stockintakes`.`ID`='" + param.get("ID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("StockID") ? " and `stockintakes`.`StockID`='" + param.get("StockID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("CustomerID") ? " and `stockintakes_b`.`SupplierID`='" + param.get("CustomerID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("ProductID") ? " and `stockintakes`.`ProductID`='" + param.get("ProductID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("ProductIDs") ? " and `stockintakes`.`ProductID` in ('" + param.get("ProductIDs").replace(",", "','") + "')" : "") : "")
                .append(param != null ? (param.containsKey("Customer") ? " and `customers`.`CompanyName` LIKE '%" + param.get("Customer") + "%'" : "") : "")
                .append(param != null ? (param.containsKey("Notes") ? " and `stockintakes`.`Notes` LIKE '%" + param.get("Notes") + "%'" : "") : "")
                .append(param != null ? (param.containsKey("Product") ? " and `products`.`Name` LIKE '%" + param.get("Product") + "%'" : "") : "")
                .append(param != null ? (param.containsKey("Currency") ? " and `stockintakes_b`.`Currency`='" + param.get("Currency") + "'" : "") : "")
                .append(param != null ? (param.containsKey("BatchRefNo") ? " and `stockintakes_b`.`BatchRefNo` LIKE '%" + param.get("BatchRefNo") + "%'" : "") : "")
                .append(param != null ? (param.containsKey("BatchID") ? " and `stockintakes`.`BatchID` = '" + param.get("BatchID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("startDate") ? " and `stockintakes_b`.`" + param.get("DateObject").replace("`", "``") + "` BETWEEN '" + param.get("startDate") + "' AND '" + param.get("stopDate") + "'" : "") : "")
                .append(param != null ? (param.containsKey("Editable") ? " and DATE_ADD(`stockintakes_b`.`DateRegistered`,INTERVAL " + days + " DAY)>=UTC_TIMESTAMP()" : "") : "")
                .append(param != null ? (param.containsKey("orderby") ? " order by `stockintakes`.`ID` asc" : "") : "");
        // Converts the builder to the finished query text.
        return query.toString();
    }

    /**
     * Returns the staff recorded against stock intake lines, with the intake's product, quantity,
     * dates and warehouse; Editable is measured from the batch's DateRegistered.
     */
    public static String prodParticipantsQuery(String days, Map<String, String> param) {

        // A fresh builder is created on each call, so nothing carries over between queries.
        StringBuilder query = new StringBuilder();
        // prodparticipans links to stockintakes by StockIntakeID and to staff by StaffID, and the
        // batch row comes in through stockintakes.BatchID = stockintakes_b.ID_. StaffIDs and
        // ProductIDs are split on commas into quoted lists, e.g. "2,6" becomes in ('2','6'). The
        // date range uses the batch column named by DateObject.
        query.append("  `prodparticipans`.*, DATE_ADD(`stockintakes_b`.`DateRegistered`,INTERVAL ").append(days).append(" DAY)>=UTC_TIMESTAMP() as `Editable` ")
                .append(",`products`.`Name` as `Product`,`products`.`Measure`").append(warehouseColumns()).append(",`stockintakes_b`.`DatePurchased`")
                .append(",`stockintakes_b`.`DateRegistered`").append(",`stockintakes_b`.`DateRegistered_`").append(",`stockintakes`.`ProductID`")
                .append(",`stockintakes`.`Qty`").append(",`stockintakes`.`Notes`").append(",concat(`staff`.`Title`,IFNULL(concat(' ',`staff`.`FirstName`),''),' ',`staff`.`LastName`  ) as `StaffName`")
                .append(" FROM `prodparticipans`,`stockintakes_b`,`stockintakes`,`products`,`staff`, ").append(warehouseTables()).append("")
                .append(" where `stockintakes`.`ID`= `prodparticipans`.`StockIntakeID`").append(" and `stockintakes`.`BatchID`=`stockintakes_b`.`ID_`")
                .append(" and `staff`.`ID`= `prodparticipans`.`StaffID` ")
                .append(" and `stockintakes`.`ProductID` = `products`.`ID`")
                .append(" and `stockintakes_b`.`WareHouseID` = `warehouses`.`ID`  ").append(warehouseFilters(param))
                .append(param != null ? (param.containsKey("ID") ? " and `prodparticipans`.`ID`='" + param.get("ID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("StockIntakeID") ? " and `prodparticipans`.`StockIntakeID`='" + param.get("StockIntakeID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("StaffID") ? " and `prodparticipans`.`StaffID`='" + param.get("StaffID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("StaffIDs") ? " and `prodparticipans`.`StaffID` in ('" + param.get("StaffIDs").replace(",", "','") + "')" : "") : "")
                .append(param != null ? (param.containsKey("ProductID") ? " and `stockintakes`.`ProductID`='" + param.get("ProductID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("ProductIDs") ? " and `stockintakes`.`ProductID` in ('" + param.get("ProductIDs").replace(",", "','") + "')" : "") : "")
                .append(param != null ? (param.containsKey("Notes") ? " and `stockintakes`.`Notes` LIKE '%" + param.get("Notes") + "%'" : "") : "")
                .append(param != null ? (param.containsKey("Product") ? " and `products`.`Name` LIKE '%" + param.get("Product") + "%'" : "") : "")
                .append(param != null ? (param.containsKey("startDate") ? " and `stockintakes_b`.`" + param.get("DateObject").replace("`", "``") + "` BETWEEN '" + param.get("startDate") + "' AND '" + param.get("stopDate") + "'" : "") : "")
                .append(param != null ? (param.containsKey("Editable") ? " and DATE_ADD(`stockintakes_b`.`DateRegistered`,INTERVAL " + days + " DAY)>=UTC_TIMESTAMP()" : "") : "")
                .append(param != null ? (param.containsKey("orderby") ? " order by `prodparticipans`.`ID` asc" : "") : "");
        // Returns the assembled builder content.
        return query.toString();
    }

    /**
     * Returns purchase order headers with the supplier's contact data, the location and the
     * porder_b_cust extension row joined on __ID.
     */
    public static String purchaseOrderQuery(String days, Map<String, String> param) {

        // A new builder on each call.
        StringBuilder query = new StringBuilder();
        // Address joins address, region and country with spaces through CONCAT. LocationID filters
        // only the location side of the join, which carries over to porder_b. The Notes key
        // searches the ANotes column, and Editable uses DateRegistered plus days, e.g. days "3"
        // marks orders from the last 3 days as editable.
        query.append("  `porder_b`.*, DATE_ADD(`porder_b`.`DateRegistered`,INTERVAL ").append(days).append(" DAY)>=UTC_TIMESTAMP() as `Editable`")
                .append(",`suppliers`.`ContactName` ").append(",concat(`suppliers`.`Address`,' ',`suppliers`.`State_Region`,' ',`suppliers`.`Country`)  as `Address`")
                .append(",`suppliers`.`PhoneNumber` ").append(", `suppliers`.`CompanyName`").append(", LEFT(`suppliers`.`CompanyName`,20) as `SupplierName`")
                .append(", `off_locations`.`Name` as `OfficeLocation` ").append(" ,`porder_b_cust`.*")
                .append(" FROM `porder_b`,`porder_b_cust`,`suppliers`, `off_locations`").append(" where ").append(" `porder_b`.`ID` = `porder_b_cust`.`__ID`").append(" and `porder_b`.`SupplierID` = `suppliers`.`ID` ")
                .append(" and  `porder_b`.`LocationID` = `off_locations`.`ID` ")
                .append(param != null ? (param.containsKey("ID") ? " and `porder_b`.`ID`='" + param.get("ID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("LocationID") ? " and `off_locations`.`ID` ='" + param.get("LocationID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("SupplierID") ? " and `porder_b`.`SupplierID`='" + param.get("SupplierID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("Supplier") ? " and `suppliers`.`CompanyName` LIKE '%" + param.get("Supplier") + "%'" : "") : "")
                .append(param != null ? (param.containsKey("Notes") ? " and `porder_b`.`ANotes` LIKE '%" + param.get("Notes") + "%'" : "") : "")
                .append(param != null ? (param.containsKey("Currency") ? " and `porder_b`.`Currency`='" + param.get("Currency") + "'" : "") : "")
                .append(param != null ? (param.containsKey("startDate") ? " and `porder_b`.`" + param.get("DateObject").replace("`", "``") + "` BETWEEN '" + param.get("startDate") + "' AND '" + param.get("stopDate") + "'" : "") : "")
                .append(param != null ? (param.containsKey("Editable") ? " and DATE_ADD(`porder_b`.`DateRegistered`,INTERVAL " + days + " DAY)>=UTC_TIMESTAMP()" : "") : "")
                .append(param != null ? (param.containsKey("orderby") ? " order by `porder_b`.`ID` asc" : "") : "");
        // Returns the assembled builder content.
        return query.toString();
    }

    /**
     * Returns every item of each purchase order, repeated with its header and supplier fields;
     * unlike purchaseOrderQuery there is no Editable column.
     */
    public static String purchaseOrderItemsQuery(Map<String, String> param) {

        // A new builder on each call.
        StringBuilder query = new StringBuilder();
        // porder_items links to its header by POrderID. The Item key is a substring match on the
        // item text, and the date range uses the header column named by DateObject.
        query.append("  `porder_b`.*,`porder_items`.*,`suppliers`.`ContactName` ").append(",concat(`suppliers`.`Address`,' ',`suppliers`.`State_Region`,' ',`suppliers`.`Country`)  as `Address`")
                .append(",`suppliers`.`PhoneNumber` ").append(", `suppliers`.`CompanyName`").append(", LEFT(`suppliers`.`CompanyName`,20) as `SupplierName`")
                .append(", `off_locations`.`Name` as `OfficeLocation`  FROM `porder_b`,`porder_items`,`suppliers`, `off_locations`").append(" where ")
                .append(" `porder_items`.`POrderID` = `porder_b`.`ID` ").append(" and `porder_b`.`SupplierID` = `suppliers`.`ID` ").append(" and  `porder_b`.`LocationID` = `off_locations`.`ID` ")
                .append(param != null ? (param.containsKey("ID") ? " and `porder_b`.`ID`='" + param.get("ID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("LocationID") ? " and `off_locations`.`ID` ='" + param.get("LocationID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("SupplierID") ? " and `porder_b`.`SupplierID`='" + param.get("SupplierID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("Supplier") ? " and `suppliers`.`CompanyName` LIKE '%" + param.get("Supplier") + "%'" : "") : "")
                .append(param != null ? (param.containsKey("Item") ? " and `porder_items`.`Item` LIKE '%" + param.get("Item") + "%'" : "") : "")
                .append(param != null ? (param.containsKey("Currency") ? " and `porder_b`.`Currency`='" + param.get("Currency") + "'" : "") : "")
                .append(param != null ? (param.containsKey("startDate") ? " and `porder_b`.`" + param.get("DateObject") + "` BETWEEN '" + param.get("startDate") + "' AND '" + param.get("stopDate") + "'" : "") : "")
                .append(param != null ? (param.containsKey("orderby") ? " order by `porder_b`.`ID` asc" : "") : "");
        // Returns the assembled builder content.
        return query.toString();
    }

    /**
     * Returns payment vouchers with the column list; a wrapper that passes true for
     * includeColumns.
     */
    public static String pVoucherQuery(String days, Map<String, String> param) {
        // days passes through unchanged into both the Editable column and the Editable filter.
        return buildPVoucherQuery(true, days, param);
    }

    // Without the column list only the FROM/WHERE part of the query is built.
    public static String buildPVoucherQuery(boolean includeColumns, String days, Map<String, String> param) {

        // A new builder on each call.
        StringBuilder query = new StringBuilder();
        // Mode is compared as a quoted value, while PMode is appended raw after the column, so the
        // caller supplies operator and value, e.g. ">1" gives `Mode`>1. Purpose, Receiver,
        // PaymentMadeBy and PaymentApprovedBy are substring matches. expenseJoinCondition follows
        // the location join so that its leading " and" continues the WHERE.
        query.append(" ").append(includeColumns ? (" `pvoucher`.*, DATE_ADD(`pvoucher`.`DateRegistered`,INTERVAL " + days + " DAY)>=UTC_TIMESTAMP() as `Editable`"
                + expenseSubcategoryColumns() + ", `off_locations`.`Name` as `OfficeLocation` ") : "")
                .append(" FROM `pvoucher`, ").append(expenseTables()).append(", `off_locations`")
                .append(" where `expense_subcategory`.`ID`=`pvoucher`.`SubCategoryID`")
                .append(" and `pvoucher`.`LocationID` = `off_locations`.`ID` ")
                .append(expenseJoinCondition())
                .append(param != null ? (param.containsKey("ID") ? " and `pvoucher`.`ID`='" + param.get("ID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("IDs") ? " and `pvoucher`.`ID` in ('" + param.get("IDs").replace(",", "','") + "')" : "") : "")
                .append(param != null ? (param.containsKey("LocationID") ? " and `off_locations`.`ID` ='" + param.get("LocationID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("Mode") ? " and `pvoucher`.`Mode`='" + param.get("Mode") + "'" : "") : "")
                .append(param != null ? (param.containsKey("PMode") ? " and `pvoucher`.`Mode`" + param.get("PMode") + "" : "") : "")
                .append(param != null ? (param.containsKey("CategoryID") ? " and `pvoucher`.`CategoryID`='" + param.get("CategoryID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("SubCategoryID") ? " and `pvoucher`.`SubCategoryID`='" + param.get("SubCategoryID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("Approved") ? " and `pvoucher`.`Approved`='" + param.get("Approved") + "'" : "") : "")
                .append(param != null ? (param.containsKey("SupplierID") ? " and `pvoucher`.`SupplierID`='" + param.get("SupplierID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("CustomerID") ? " and `pvoucher`.`CustomerID`='" + param.get("CustomerID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("Purpose") ? " and `pvoucher`.`Purpose` LIKE '%" + param.get("Purpose") + "%'" : "") : "")
                .append(param != null ? (param.containsKey("Receiver") ? " and `pvoucher`.`Receiver` LIKE '%" + param.get("Receiver") + "%'" : "") : "")
                .append(param != null ? (param.containsKey("PaymentMadeBy") ? " and `pvoucher`.`PaymentMadeBy` LIKE '%" + param.get("PaymentMadeBy") + "%'" : "") : "")
                .append(param != null ? (param.containsKey("PaymentApprovedBy") ? " and `pvoucher`.`PaymentApprovedBy` LIKE '%" + param.get("PaymentApprovedBy") + "%'" : "") : "")
                .append(param != null ? (param.containsKey("Currency") ? " and `pvoucher`.`Currency`='" + param.get("Currency") + "'" : "") : "")
                .append(param != null ? (param.containsKey("startDate") ? " and `pvoucher`.`" + param.get("DateObject").replace("`", "``") + "` BETWEEN '" + param.get("startDate") + "' AND '" + param.get("stopDate") + "'" : "") : "")
                .append(param != null ? (param.containsKey("Editable") ? " and DATE_ADD(`pvoucher`.`DateRegistered`,INTERVAL " + days + " DAY)>=UTC_TIMESTAMP()" : "") : "")
                .append(param != null ? (param.containsKey("orderby") ? " order by `pvoucher`.`ID` asc" : "") : "");
        // Returns the assembled builder content.
        return query.toString();
    }

    /**
     * Returns stock intakes with the column list; a wrapper that passes true for includeColumns.
     */
    public static String stockIntakeQuery(String days, Map<String, String> param) {
        // days passes through for the Editable column and filter.
        return buildStockIntakeQuery(true, days, param);
    }

    // Without the column list only the FROM/WHERE part of the query is built.
    public static String buildStockIntakeQuery(boolean includeColumns, String days, Map<String, String> param) {

        // A new builder on each call.
        StringBuilder query = new StringBuilder();
        // Selects non-returned intakes only (Isreturned 0), the counterpart of
        // returnedStockIntakeQuery, with SupplierID resolved in suppliers. Amount is
        // Qty*UnitCostPrice, e.g. 12*3.5 = 42. The warehouse and location columns are named here
        // directly instead of through warehouseColumns, but the join still comes from
        // warehouseFilters.
        query.append(" ").append(includeColumns ? (" `stockintakes`.*,`stockintakes_b`.*,`Qty`*`UnitCostPrice` as`Amount`, DATE_ADD(`stockintakes_b`.`DateRegistered`,INTERVAL " + days + " DAY)>=UTC_TIMESTAMP() as `Editable`"
                + " ,`products`.`Name` as `Product`" + ",`products`.`Measure`" + ",`products`.`Barcode`" + ",`warehouses`.`Name` as `WareHouse`,`warehouses`.`LocationID`, `off_locations`.`Name` as `OfficeLocation` "
                + ",`suppliers`.`CompanyName` as `Supplier`  " + ", LEFT(`suppliers`.`CompanyName`,20) as `SupplierName`") : "")
                .append(" FROM `stockintakes_b`,`stockintakes`,`suppliers`,`products`, ")
                .append(warehouseTables()).append("").append(" where `stockintakes_b`.`Isreturned`=0 ")
                .append(" and `stockintakes`.`BatchID`=`stockintakes_b`.`ID_`")
                .append(" and `stockintakes`.`ProductID` = `products`.`ID`")
                .append(" and `stockintakes_b`.`WareHouseID` = `warehouses`.`ID` ")
                .append(" and `stockintakes_b`.`SupplierID` = `suppliers`.`ID` ")
                .append(warehouseFilters(param))
                .append(param != null ? (param.containsKey("ID") ? " and `stockintakes`.`ID`='" + param.get("ID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("StockID") ? " and `stockintakes`.`StockID`='" + param.get("StockID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("SupplierID") ? " and `stockintakes_b`.`SupplierID`='" + param.get("SupplierID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("ProductID") ? " and `stockintakes`.`ProductID`='" + param.get("ProductID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("ProductIDs") ? " and `stockintakes`.`ProductID` in ('" + param.get("ProductIDs").replace(",", "','") + "')" : "") : "")
                .append(param != null ? (param.containsKey("Supplier") ? " and `suppliers`.`CompanyName` LIKE '%" + param.get("Supplier") + "%'" : "") : "")
                .append(param != null ? (param.containsKey("Notes") ? " and `stockintakes`.`Notes` LIKE '%" + param.get("Notes") + "%'" : "") : "")
                .append(param != null ? (param.containsKey("Product") ? " and `products`.`Name` LIKE '%" + param.get("Product") + "%'" : "") : "")
                .append(param != null ? (param.containsKey("Currency") ? " and `stockintakes_b`.`Currency`='" + param.get("Currency") + "'" : "") : "")
                .append(param != null ? (param.containsKey("BatchRefNo") ? " and `stockintakes_b`.`BatchRefNo` LIKE '%" + param.get("BatchRefNo") + "%'" : "") : "")
                .append(param != null ? (param.containsKey("BatchID") ? " and `stockintakes`.`BatchID` = '" + param.get("BatchID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("UserID") ? " and `stockintakes_b`.`UserID`='" + param.get("UserID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("startDate") ? " and `stockintakes_b`.`" + param.get("DateObject").replace("`", "``") + "` BETWEEN '" + param.get("startDate") + "' AND '" + param.get("stopDate") + "'" : "") : "")
                .append(param != null ? (param.containsKey("Editable") ? " and DATE_ADD(`stockintakes_b`.`DateRegistered`,INTERVAL " + days + " DAY)>=UTC_TIMESTAMP()" : "") : "")
                .append(param != null ? (param.containsKey("orderby") ? " order by `stockintakes`.`ID` asc" : "") : "");
        // Returns the assembled builder content.
        return query.toString();
    }


    /**
     * Returns stock rows with product, category, class, warehouse and supplier details plus
     * derived barcode, expiry and last-sale figures.
     */
    public static String buildStockQuery(Map<String, String> m) {
        // BarcodeG falls back to "P" plus the product ID left-padded to six digits when Barcode is
        // NULL or empty, so ID 42 gives "P000042". DaysToExpire is 10 for a stock expiring in ten
        // days and -1 when ExpireDate_ is empty. LastSoldDays counts days since LastSoldDate, or
        // is ''. LastUpdate takes Unix seconds for FROM_UNIXTIME. StockAvailable "1", "2" and "3"
        // pick in-stock, empty and below-reorder rows, and any other value adds nothing. Barcode
        // matches the real, generated or varied barcode.
        return "  `stocks`.*," +
                "`products`.`Name` as `Product`," +
                "IF(`products`.`Barcode` IS NULL or `products`.`Barcode` = '', concat('P',LPAD(`products`.`ID`,6,'0')), `products`.`Barcode`)  as `BarcodeG`," +
                "`products`.`Measure`,`products`.`NXgetNFree`,`products`.`Taxable`," +
                "`products`.`Status`,`products`.`CategoryID`,`products`.`ClassID`,`products`.`ThumbImage`," +
                "`categories`.`Name` as `Category`," +
                "`class`.`Name` as `Class`" +
                warehouseColumns() +
                "" +
                ",`suppliers`.`CompanyName` as `Supplier` " +
                ", LEFT(`suppliers`.`CompanyName`,20) as `SupplierName`" +
                ",ifnull(`stocks`.`ExpireDate_`,'N/A') as `ExpireDate`" +
                ",if(`stocks`.`ExpireDate_`,DATEDIFF(`stocks`.`ExpireDate_`,UTC_DATE()),-1) as `DaysToExpire`" +
                ",if(`stocks`.`LastSoldDate`,DATEDIFF(UTC_DATE(),`stocks`.`LastSoldDate`),'') as `LastSoldDays`" +
                " FROM `stocks`, " + warehouseTables() +
                ", `suppliers`," +
                "`products`," +
                "`categories`," +
                "`class`" +
                " where `stocks`.`PID` = `products`.`ID` and `stocks`.`WID` = `warehouses`.`ID` and `stocks`.`SupplierID` = `suppliers`.`ID` " +
                " and  `products`.`CategoryID` = `categories`.`CategoryID`" +
                " and `products`.`ClassID` = `class`.`ClassID`" +
                warehouseFilters(m) +
                (m != null && m.containsKey("StockID") ? " and `stocks`.`ID`='" + m.get("StockID") + "'" : "") +
                (m != null && m.containsKey("StockIDs") ? " and `stocks`.`ID` in ('" + m.get("StockIDs").replace(",", "','") + "')" : "") +
                (m != null && m.containsKey("LastUpdate") ? " and `stocks`.`LastUpdate`>=FROM_UNIXTIME('" + m.get("LastUpdate") + "')" : "") +
                (m != null && m.containsKey("UnitsInStock") ? " and `stocks`.`UnitsInStock`>0" : "") +

                (m != null && m.containsKey("StockAvailable") && m.get("StockAvailable").equals("1") ? " and `stocks`.`UnitsInStock`>0" : "") +
                (m != null && m.containsKey("StockAvailable") && m.get("StockAvailable").equals("2") ? " and `stocks`.`UnitsInStock`=0" : "") +
                (m != null && m.containsKey("StockAvailable") && m.get("StockAvailable").equals("3") ? " and `stocks`.`UnitsInStock`<`stocks`.`ReOderLevel`" : "") +

                (m != null && m.containsKey("Reorder") ? " and `stocks`.`UnitsInStock`<`stocks`.`ReOderLevel`" : "") +
                (m != null && m.containsKey("LastSID") ? " and `stocks`.`LastSID`='" + m.get("LastSID") + "'" : "") +
                (m != null && m.containsKey("DaysToExpire") ? " and (if(`stocks`.`ExpireDate_`,DATEDIFF(`stocks`.`ExpireDate_`,UTC_DATE()),-1))='" + m.get("DaysToExpire") + "'" : "") +
                (m != null && m.containsKey("SupplierID") ? " and `stocks`.`SupplierID`='" + m.get("SupplierID") + "'" : "") +
                (m != null && m.containsKey("Supplier") ? " and `suppliers`.`CompanyName` LIKE '%" + m.get("Supplier") + "%'" : "") +
                (m != null && m.containsKey("PID") ? " and `stocks`.`PID`='" + m.get("PID") + "'" : "") +
                (m != null && m.containsKey("ProductID") ? " and `stocks`.`PID`='" + m.get("ProductID") + "'" : "") +
                (m != null && m.containsKey("ProductIDs") ? " and `stocks`.`PID` in ('" + m.get("ProductIDs").replace(",", "','") + "')" : "") +
                (m != null && m.containsKey("Product") ? " and `products`.`Name` LIKE '%" + m.get("Product") + "%'" : "") +
                (m != null && m.containsKey("Status") ? " and `products`.`Status`='" + m.get("Status") + "'" : "") +
                (m != null && m.containsKey("CategoryID") ? " and `products`.`CategoryID`='" + m.get("CategoryID") + "'" : "") +
                (m != null && m.containsKey("ClassID") ? " and `products`.`ClassID`='" + m.get("ClassID") + "'" : "") +
                (m != null && m.containsKey("Currency") ? " and `stocks`.`Currency`='" + m.get("Currency") + "'" : "") +
                (m != null && m.containsKey("Barcode") ? " and  (`products`.`Barcode` = '" + m.get("Barcode") + "'" +
                        " OR ( `products`.`Barcode` = '' AND concat('P',LPAD(`products`.`ID`,6,'0')) = '" + m.get("Barcode") + "' )" +
                        " OR `products`.`BarcodeVaried` like '%" + m.get("Barcode") + "%' " +
                        " )" : "") +
                (m != null && m.containsKey("BarcodeStockID") ? " and  (`stocks`.`ID`='" + m.get("BarcodeStockID") + "'" +
                        " OR `products`.`Barcode` = '" + m.get("BarcodeStockID") + "'" +
                        " )" : "") +

                (m != null && m.containsKey("orderby") ? " order by `stocks`.`ID` asc" : "");
    }

    /**
     * Returns one row per stock in a compact catalogue shape: Type 1 and a PSID of "p" plus the
     * product ID mark it as a product, and SellingPriceGlobal is SellingPrice times ToGCRate.
     */
    public static String buildStockSummaryQuery(Map<String, String> m) {
        // The twenty columns match those of buildServicesQuery name for name and in order.
        // BarcodeStockID accepts a stock ID, a real barcode, a generated code such as "P000042" or
        // part of BarcodeVaried, so one scanned value finds the stock. There is no suppliers join,
        // only the SupplierID column.
        return " `stocks`.`ID`,1 as `Type`,concat('p',`stocks`.`PID`) as `PSID`,`products`.`Name`,`products`.`Measure`,`UnitsInStock`,`products`.`Description`,`stocks`.`SDiscount`,`stocks`.`PriceVariations`," +
                "`stocks`.`WID`,`warehouses`.`Name` as `WareHouse`, `off_locations`.`Name` as `OfficeLocation` ," +
                "IF(`products`.`Barcode` IS NULL or `products`.`Barcode` = '', concat('P',LPAD(`products`.`ID`,6,'0')), `products`.`Barcode`)  as `Barcode`," +
                "`products`.`BarcodeVaried`," +
                "`products`.`Taxable`,`products`.`ThumbImage`,`categories`.`Name` as `Category`,`products`.`CategoryID`,`stocks`.`SellingPrice`*`stocks`.`ToGCRate` as `SellingPriceGlobal`," +
                "`stocks`.`SupplierID` " +
                "FROM `stocks`, " + warehouseTables() +
                ", `products`,`categories`" +
                " where `stocks`.`PID` = `products`.`ID` and `stocks`.`WID` = `warehouses`.`ID`" +
                " and  `products`.`CategoryID` = `categories`.`CategoryID`" +
                warehouseFilters(m) +
                (m != null && m.containsKey("StockID") ? " and `stocks`.`ID`='" + m.get("StockID") + "'" : "") +
                (m != null && m.containsKey("StockIDs") ? " and `stocks`.`ID` in ('" + m.get("StockIDs").replace(",", "','") + "')" : "") +
                (m != null && m.containsKey("LastUpdate") ? " and `stocks`.`LastUpdate`>=FROM_UNIXTIME('" + m.get("LastUpdate") + "')" : "") +
                (m != null && m.containsKey("UnitsInStock") ? " and `stocks`.`UnitsInStock`>0" : "") +
                (m != null && m.containsKey("PID") ? " and `stocks`.`PID`='" + m.get("PID") + "'" : "") +
                (m != null && m.containsKey("ProductID") ? " and `stocks`.`PID`='" + m.get("ProductID") + "'" : "") +
                (m != null && m.containsKey("ProductIDs") ? " and `stocks`.`PID` in ('" + m.get("ProductIDs").replace(",", "','") + "')" : "") +
                (m != null && m.containsKey("Product") ? " and `products`.`Name` LIKE '%" + m.get("Product") + "%'" : "") +
                (m != null && m.containsKey("Status") ? " and `products`.`Status`='" + m.get("Status") + "'" : "") +
                (m != null && m.containsKey("BarcodeStockID") ? " and (`stocks`.`ID`='" + m.get("BarcodeStockID") + "'" +
                        " OR `products`.`Barcode` = '" + m.get("BarcodeStockID") + "'" +
                        " OR concat('P',LPAD(`products`.`ID`,6,'0')) = '" + m.get("BarcodeStockID") + "'" +
                        " OR `products`.`BarcodeVaried` like '%" + m.get("BarcodeStockID") + "%' )" : "") +
                (m != null && m.containsKey("orderby") ? " order by `stocks`.`ID` asc" : "");
    }

    /**
     * Returns active services (Status 1) in the same column layout as buildStockSummaryQuery, with
     * Type 0, PSID "s" plus the ID, Price as SellingPriceGlobal, and empty strings or zeros in the
     * warehouse, barcode and stock columns.
     */
    public static String buildServicesQuery(Map<String, String> m) {
        // The LocationID key also admits services whose LocationID is 0, so key 3 keeps rows with
        // 3 or 0. Name is a substring match, and orderby sorts by Name rather than by ID.
        return " `ID`,0 as `Type`,concat('s',`ID`) as `PSID`,`services`.`Name`,'' as `Measure`,0 as `UnitsInStock`,`Description`," +
                "`SDiscount`,`PriceVariations`,'' as `WID`,'' as `WareHouse`,'' as `OfficeLocation`," +
                "'' as `Barcode`,'' as `BarcodeVaried`," +
                "`Taxable`,`ThumbImage`,`categories`.`Name` as `Category`,`services`.`CategoryID`,`Price` as `SellingPriceGlobal`," +
                "0 as `SupplierID` " +
                "FROM `services`,`categories` where `services`.`Status`=1 and  `services`.`CategoryID` = `categories`.`CategoryID`" +
                (m != null && m.containsKey("ID") ? " and `ID`='" + m.get("ID") + "'" : "") +
                (m != null && m.containsKey("LastUpdate") ? " and `services`.`LastUpdate`>=FROM_UNIXTIME('" + m.get("LastUpdate") + "')" : "") +
                (m != null && m.containsKey("LocationID") ? " and (`LocationID`='" + m.get("LocationID") + "' or `LocationID`=0)" : "") +
                (m != null && m.containsKey("Name") ? " and `Name` LIKE '%" + m.get("Name") + "%'" : "") +
                (m != null && m.containsKey("orderby") ? " order by `Name` asc" : "");
    }

    /**
     * Returns stock bin entries linked to their stock row, product, supplier and warehouse; the
     * date range uses the bin column named by DateObject.
     */
    public static String buildStockBinQuery(Map<String, String> m) {
        // PID and ProductID both filter `stocks`.`PID`, and ProductIDs "3,7" becomes in ('3','7').
        // The supplier comes through the stock row, not the bin entry, and Remarks is a substring
        // match.
        return "  `stocks_bin`.*," +
                "`products`.`Name` as `Product` " +
                " ,`stocks`.`PID`" +
                warehouseColumns() +
                ",`suppliers`.`CompanyName` as `Supplier` " +
                "  ,`stocks`.`SupplierID` " +
                " FROM `stocks_bin`,`stocks`,`products`,`suppliers`, " + warehouseTables() +
                " where `stocks_bin`.`StockID` = `stocks`.`ID` " +
                " and `stocks`.`PID` = `products`.`ID` and `stocks`.`WID` = `warehouses`.`ID` and `stocks`.`SupplierID` = `suppliers`.`ID` " +
                warehouseFilters(m) +
                (m != null && m.containsKey("ID") ? " and `stocks_bin`.`ID`='" + m.get("ID") + "'" : "") +
                (m != null && m.containsKey("StockID") ? " and `stocks_bin`.`StockID`='" + m.get("StockID") + "'" : "") +
                (m != null && m.containsKey("Remarks") ? " and `stocks_bin`.`Remarks` LIKE '%" + m.get("Remarks") + "%'" : "") +
                (m != null && m.containsKey("SupplierID") ? " and `stocks`.`SupplierID`='" + m.get("SupplierID") + "'" : "") +
                (m != null && m.containsKey("Supplier") ? " and `suppliers`.`CompanyName` LIKE '%" + m.get("Supplier") + "%'" : "") +
                (m != null && m.containsKey("PID") ? " and `stocks`.`PID`='" + m.get("PID") + "'" : "") +
                (m != null && m.containsKey("ProductID") ? " and `stocks`.`PID`='" + m.get("ProductID") + "'" : "") +
                (m != null && m.containsKey("ProductIDs") ? " and `stocks`.`PID` in ('" + m.get("ProductIDs").replace(",", "','") + "')" : "") +
                (m != null && m.containsKey("Product") ? " and `products`.`Name` LIKE '%" + m.get("Product") + "%'" : "") +
                (m != null && m.containsKey("Status") ? " and `products`.`Status`='" + m.get("Status") + "'" : "") +
                (m != null && m.containsKey("Currency") ? " and `stocks`.`Currency`='" + m.get("Currency") + "'" : "") +
                (m != null && m.containsKey("startDate") ? " and `stocks_bin`.`" + m.get("DateObject").replace("`", "``") + "` BETWEEN '" + m.get("startDate") + "' AND '" + m.get("stopDate") + "'" : "") +
                (m != null && m.containsKey("orderby") ? " order by `stocks_bin`.`ID` asc" : "");
    }

    /**
     * Returns returned-stock entries with product and warehouse, and with the supplier recorded on
     * the return row itself (stocks_returned.SupplierID) rather than the stock's supplier.
     */
    public static String buildStockReturnedQuery(Map<String, String> m) {
        // PID and ProductIDs filter `products`.`ID`, which the join makes equal to `stocks`.`PID`.
        // The date range always uses the DateTime column.
        return "   `stocks_returned`.*," +
                "`stocks`.`PID`," +
                "`stocks`.`PID` as `ProductID`," +
                "`products`.`Name` as `Product`," +
                "`products`.`Measure`" +
                warehouseColumns() +
                "" +
                ",`suppliers`.`CompanyName` as `Supplier` " +
                ", LEFT(`suppliers`.`CompanyName`,20) as `SupplierName`" +
                " FROM `stocks_returned`,`stocks`, " + warehouseTables() +
                ",`suppliers`,`products`" +
                " where `stocks_returned`.`StockID` = `stocks`.`ID`" +
                " and `stocks`.`PID` = `products`.`ID` and `stocks`.`WID` = `warehouses`.`ID` " +
                " and `stocks_returned`.`SupplierID` = `suppliers`.`ID` " +
                warehouseFilters(m) +
                (m != null && m.containsKey("ID") ? " and `stocks_returned`.`ID`='" + m.get("ID") + "'" : "") +
                (m != null && m.containsKey("StockID") ? " and `stocks_returned`.`StockID`='" + m.get("StockID") + "'" : "") +
                (m != null && m.containsKey("SupplierID") ? " and `stocks_returned`.`SupplierID`='" + m.get("SupplierID") + "'" : "") +
                (m != null && m.containsKey("Supplier") ? " and `suppliers`.`CompanyName` LIKE '%" + m.get("Supplier") + "%'" : "") +
                (m != null && m.containsKey("PID") ? " and `products`.`ID`='" + m.get("PID") + "'" : "") +
                (m != null && m.containsKey("ProductIDs") ? " and `products`.`ID` in ('" + m.get("ProductIDs").replace(",", "','") + "')" : "") +
                (m != null && m.containsKey("Product") ? " and `products`.`Name` LIKE '%" + m.get("Product") + "%'" : "") +
                (m != null && m.containsKey("Currency") ? " and `stocks_returned`.`Currency`='" + m.get("Currency") + "'" : "") +
                (m != null && m.containsKey("startDate") ? " and `stocks_returned`.`DateTime` BETWEEN '" + m.get("startDate") + "' AND '" + m.get("stopDate") + "'" : "") +
                (m != null && m.containsKey("orderby") ? " order by `stocks_returned`.`ID` asc" : "");
    }

    // days: number of days after which an adjustment is no longer editable
    public static String buildStockAdjQuery(String days, Map<String, String> m) {
        // Returns adjustments with product and warehouse. ProductIDs goes into in (...) as given,
        // e.g. 3,7. Editable and the date range both use DateTime, so with days "2" an adjustment
        // from yesterday is editable and one from three days ago is not.
        return "  `stocks_adj`.*, DATE_ADD(`stocks_adj`.`DateTime`,INTERVAL " + days + " DAY)>=UTC_TIMESTAMP() as `Editable`" +
                ",`products`.`Name` as `Product`" +
                ",`stocks`.`PID`" +
                warehouseColumns() +
                " FROM `stocks_adj`,`stocks`,`products`," + warehouseTables() +
                " where `stocks_adj`.`StockID` = `stocks`.`ID` " +
                " and `stocks`.`PID` = `products`.`ID` and `stocks`.`WID` = `warehouses`.`ID`" +
                warehouseFilters(m) +
                (m != null && m.containsKey("ID") ? " and `stocks_adj`.`ID`='" + m.get("ID") + "'" : "") +
                (m != null && m.containsKey("StockID") ? " and `stocks_adj`.`StockID`='" + m.get("StockID") + "'" : "") +
                (m != null && m.containsKey("UserID") ? " and `stocks_adj`.`UserID`='" + m.get("UserID") + "'" : "") +
                (m != null && m.containsKey("PID") ? " and `stocks`.`PID`='" + m.get("PID") + "'" : "") +
                (m != null && m.containsKey("ProductID") ? " and `stocks`.`PID`='" + m.get("ProductID") + "'" : "") +
                (m != null && m.containsKey("ProductIDs") ? " and `stocks`.`PID` in (" + m.get("ProductIDs") + ")" : "") +
                (m != null && m.containsKey("Product") ? " and `products`.`Name` LIKE '%" + m.get("Product") + "%'" : "") +
                (m != null && m.containsKey("Status") ? " and `products`.`Status`='" + m.get("Status") + "'" : "") +
                (m != null && m.containsKey("Editable") ? " and DATE_ADD(`stocks_adj`.`DateTime`,INTERVAL " + days + " DAY)>=UTC_TIMESTAMP()" : "") +
                (m != null && m.containsKey("startDate") ? " and `stocks_adj`.`DateTime` BETWEEN '" + m.get("startDate") + "' AND '" + m.get("stopDate") + "'" : "") +
                (m != null && m.containsKey("orderby") ? " order by `stocks_adj`.`ID` asc" : "");
    }

    // days: number of days after which a transfer is no longer editable
    public static String buildStockTransferQuery(String days, Map<String, String> m) {
        // stocks appears twice, as s for the source and d for the destination stock, each with its
        // own warehouse (sw, dw) and location (so, do) alias, so both ends of a transfer resolve
        // in one row. The product comes from the source stock. SourceLocationID and DestLocationID
        // filter the warehouses' LocationID, and ProductIDs goes into in (...) as given.
        return " `stocktransfer`.*, DATE_ADD(`stocktransfer`.`DateTime`,INTERVAL " + days + " DAY)>=UTC_TIMESTAMP() as `Editable`" +
                ",`products`.`Name` as `Product`" +
                ",`products`.`Measure`" +
                ",`s`.`PID`" +
                ",`s`.`WID` as `SourceWareHouseID`" +
                ",`sw`.`Name` as `SourceWareHouse`" +
                ",`sw`.`LocationID` as `SourceLocationID`" +
                ",`so`.`Name` as `SourceOfficeLocation`" +
                ",`d`.`WID` as `DestWareHouseID`" +
                ",`dw`.`Name` as `DestWareHouse`" +
                ",`dw`.`LocationID` as `DestLocationID`" +
                ",`do`.`Name` as `DestOfficeLocation`" +
                " FROM `stocktransfer`" +
                ",`stocks` as `s`" +
                ",`stocks` as `d`" +
                ",`warehouses` as `sw`" +
                ", `off_locations` as `so`" +
                ",`warehouses` as `dw`" +
                ", `off_locations` as `do`" +
                ",`products`" +
                " where        `stocktransfer`.`SSID` = `s`.`ID` " +
                " and  `stocktransfer`.`DSID` = `d`.`ID`" +
                " and `s`.`WID` = `sw`.`ID`" +
                " and `d`.`WID` = `dw`.`ID`" +
                " and `sw`.`LocationID` = `so`.`ID`" +
                " and `dw`.`LocationID` = `do`.`ID`" +
                " and `s`.`PID` = `products`.`ID`" +
                (m != null && m.containsKey("TransferID") ? " and `stocktransfer`.`ID`='" + m.get("TransferID") + "'" : "") +
                (m != null && m.containsKey("SSID") ? " and `stocktransfer`.`SSID`='" + m.get("SSID") + "'" : "") +
                (m != null && m.containsKey("DSID") ? " and `stocktransfer`.`DSID`='" + m.get("DSID") + "'" : "") +
                (m != null && m.containsKey("SourceWareHouseID") ? " and `s`.`WID`='" + m.get("SourceWareHouseID") + "'" : "") +
                (m != null && m.containsKey("SourceLocationID") ? " and `sw`.`LocationID`='" + m.get("SourceLocationID") + "'" : "") +
                (m != null && m.containsKey("DestWareHouseID") ? " and `d`.`WID`='" + m.get("DestWareHouseID") + "'" : "") +
                (m != null && m.containsKey("DestLocationID") ? " and `dw`.`LocationID`='" + m.get("DestLocationID") + "'" : "") +
                (m != null && m.containsKey("UserID") ? " and `stocktransfer`.`UserID`='" + m.get("UserID") + "'" : "") +
                (m != null && m.containsKey("PID") ? " and `s`.`PID`='" + m.get("PID") + "'" : "") +
                (m != null && m.containsKey("ProductID") ? " and `s`.`PID`='" + m.get("ProductID") + "'" : "") +
                (m != null && m.containsKey("ProductIDs") ? " and `s`.`PID` in (" + m.get("ProductIDs") + ")" : "") +
                (m != null && m.containsKey("Product") ? " and `products`.`Name` LIKE '%" + m.get("Product") + "%'" : "") +
                (m != null && m.containsKey("Status") ? " and `products`.`Status`='" + m.get("Status") + "'" : "") +
                (m != null && m.containsKey("Editable") ? " and DATE_ADD(`stocktransfer`.`DateTime`,INTERVAL " + days + " DAY)>=UTC_TIMESTAMP()" : "") +
                (m != null && m.containsKey("startDate") ? " and `stocktransfer`.`" + m.get("DateObject").replace("`", "``") + "` BETWEEN '" + m.get("startDate") + "' AND '" + m.get("stopDate") + "'" : "") +
                (m != null && m.containsKey("orderby") ? " order by `stocktransfer`.`ID` asc" : "");
    }

/**
 * Builds MySQL query fragments (select columns, tables and filter conditions).
 */
    // *************************************Stocks Items*********************************************************************************
    // Query Product Items
    public static String buildProductItemsQuery(String postfix, Map<String, String> filterMap) {
        // postfix is appended to the productsitems name, e.g. "_d", and used the same way in every
        // filter. Items join stock, warehouse, product and the products_cust row on __ID, so an
        // item whose product lacks that row is not returned. EditSN filters the item's EditSN
        // column.
        return "  `productsitems" + postfix + "`.*"
                + ",`warehouses`.`Name` as `WareHouse` "
                + ",`stocks`.`PID` as `ProductID`"
                + ",`stocks`.`UnitsInStock`"
                + ",`stocks`.`SellingPrice`"
                + ",`products`.`Taxable`"
                + ",`products`.`Barcode`"
                + ",`products`.`Name` as `Product`"
                + ",`stocks`.`SDiscount`"
                + ",`products`.`Measure`"
                + ",`products`.`Description`"
                + ",`products`.`ThumbImage`"
                + ",`products_cust`.*"
                + " FROM `productsitems" + postfix + "`,`stocks`,`warehouses`,`products`,`products_cust`"
                + " where  `productsitems" + postfix + "`.`StockID` = `stocks`.`ID`"
                + " and `stocks`.`WID` = `warehouses`.`ID`"
                + " and `stocks`.`PID` = `products`.`ID` "
                + " and `products`.`ID` = `products_cust`.`__ID` "
                + ((filterMap != null) && (filterMap.containsKey("ID")) ? (" and `productsitems" + postfix + "`.`ID`='" + filterMap.get("ID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("InvoiceID")) ? (" and `productsitems" + postfix + "`.`InvoiceID`='" + filterMap.get("InvoiceID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("EditSN")) ? (" and `productsitems" + postfix + "`.`EditSN`='" + filterMap.get("EditSN") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("orderby")) ? (" order by `ID` asc") : "");
    }

// Query Service Items of the servicesitemsp tables
    public static String buildServiceItemsPQuery(String postfix, Map<String, String> filterMap) {
        // Proforma service items joined to the service and its services_cust row. The PInvoiceID
        // and InvoiceID keys both filter the PInvoiceID column, so a caller may pass either name.
        return "  `servicesitemsp" + postfix + "`.*"
                + ",`services`.`Name` as `Service`"
                + ",`services`.`Description`"
                + ",`services`.`ThumbImage`"
                + ",`services_cust`.*"
                + " FROM `servicesitemsp" + postfix + "`,`services`,`services_cust`"
                + " where `servicesitemsp" + postfix + "`.`ServiceID` = `services`.`ID`"
                + " and `services`.`ID`=`services_cust`.`__ID`"
                + ((filterMap != null) && (filterMap.containsKey("ID")) ? (" and `servicesitemsp" + postfix + "`.`ID`='" + filterMap.get("ID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("PInvoiceID")) ? (" and `servicesitemsp" + postfix + "`.`PInvoiceID`='" + filterMap.get("PInvoiceID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("InvoiceID")) ? (" and `servicesitemsp" + postfix + "`.`PInvoiceID`='" + filterMap.get("InvoiceID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("EditSN")) ? (" and `servicesitemsp" + postfix + "`.`EditSN`='" + filterMap.get("EditSN") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("orderby")) ? (" order by `ID` asc") : "");
    }

// Query Service Items
    public static String buildServiceItemsQuery(String postfix, Map<String, String> filterMap) {
        // Invoice service items joined to the service and its services_cust row; unlike the
        // proforma version it also selects Taxable.
        return "  `servicesitems" + postfix + "`.*"
                + ",`services`.`Name` as `Service`"
                + ",`services`.`Description`"
                + ",`services`.`Taxable`"
                + ",`services`.`ThumbImage`"
                + ",`services_cust`.*"
                + " FROM `servicesitems" + postfix + "`,`services`,`services_cust`"
                + " where `servicesitems" + postfix + "`.`ServiceID` = `services`.`ID`"
                + " and `services`.`ID`=`services_cust`.`__ID`"
                + ((filterMap != null) && (filterMap.containsKey("ID")) ? (" and `servicesitems" + postfix + "`.`ID`='" + filterMap.get("ID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("InvoiceID")) ? (" and `servicesitems" + postfix + "`.`InvoiceID`='" + filterMap.get("InvoiceID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("EditSN")) ? (" and `servicesitems" + postfix + "`.`EditSN`='" + filterMap.get("EditSN") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("orderby")) ? (" order by `ID` asc") : "");
    }

    // Query Product Items of the productsitemsp tables
    public static String buildProductItemsPQuery(String postfix, Map<String, String> filterMap) {
        // Proforma product items; Supplied is a constant 0, so rows carry the same field as
        // invoice items. InvoiceID is accepted as a second name for PInvoiceID, and there is no ID
        // or orderby key.
        return "  `productsitemsp" + postfix + "`.*"
                + ",`warehouses`.`Name` as `WareHouse` "
                + ",`stocks`.`PID` as `ProductID`"
                + ",`stocks`.`SellingPrice`"
                + ",`products`.`Taxable`"
                + ",`products`.`Barcode`"
                + ",`products`.`Name` as `Product`"
                + ",`stocks`.`SDiscount`"
                + ",`products`.`Measure`"
                + ",`products`.`Description`"
                + ",`products`.`ThumbImage`"
                + ",0 as `Supplied`"
                + ",`products_cust`.*"
                + " FROM `productsitemsp" + postfix + "`,`stocks`,`warehouses`,`products`,`products_cust`"
                + " where "
                + "`stocks`.`PID` = `products`.`ID`"
                + " and `productsitemsp" + postfix + "`.`StockID` = `stocks`.`ID`"
                + " and `stocks`.`WID` = `warehouses`.`ID`"
                + " and `products`.`ID` = `products_cust`.`__ID`"
                + ((filterMap != null) && (filterMap.containsKey("PInvoiceID")) ? (" and `productsitemsp" + postfix + "`.`PInvoiceID`='" + filterMap.get("PInvoiceID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("InvoiceID")) ? (" and `productsitemsp" + postfix + "`.`PInvoiceID`='" + filterMap.get("InvoiceID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("EditSN")) ? (" and `productsitemsp" + postfix + "`.`EditSN`='" + filterMap.get("EditSN") + "'") : "");
    }

    // Query stock intake rawmaterial
    public static String buildStockIntakeListQuery(String days, Map<String, String> filterMap) {
        // Wrapper that includes the column list; days is the editable period.
        return buildRawMaterialIntakeQuery(true, days, filterMap);
    }

    // When doSelectColumns is false only the FROM and WHERE part is built; days is the editable period
    public static String buildRawMaterialIntakeQuery(boolean doSelectColumns, String days, Map<String, String> filterMap) {
        // Raw material intakes. Amount uses abs(Qty), so Qty -3 at cost 10 gives 30. Intake lines
        // join their batch by BatchID = ID_, and the batch supplies warehouse, supplier, currency,
        // reference and dates. Editable and the date range use batch columns, and DateObject names
        // a batch column.
        return " "
                + (doSelectColumns
                ? (" `stockintakes_rawm`.*,`stockintakes_rawm_b`.*, (abs(`Qty`)*`UnitCostPrice`) as`Amount`, DATE_ADD(`stockintakes_rawm_b`.`DateRegistered`,INTERVAL " + days + " DAY)>=UTC_TIMESTAMP() as `Editable` "
                + ",`rawmaterials`.`Name` as `RawMaterial`"
                + ",`warehouses`.`Name` as `WareHouse`,`warehouses`.`LocationID`, `off_locations`.`Name` as `OfficeLocation` "
                + ",`suppliers`.`CompanyName` as `Supplier`  "
                + ", LEFT(`suppliers`.`CompanyName`,20) as `SupplierName`"
                + ",`rawmaterials`.`Measure`") : "")
                + " FROM `stockintakes_rawm_b`,`stockintakes_rawm`, " + warehouseTables() + ",`rawmaterials`,`suppliers` "
                + " where "
                + "`stockintakes_rawm`.`RawMaterialID` = `rawmaterials`.`ID`"
                + " and `stockintakes_rawm`.`BatchID`=`stockintakes_rawm_b`.`ID_`"
                + " and `stockintakes_rawm_b`.`WareHouseID` = `warehouses`.`ID`"
                + " and `stockintakes_rawm_b`.`SupplierID` = `suppliers`.`ID` "
                + warehouseFilters(filterMap)
                + ((filterMap != null) && (filterMap.containsKey("ID")) ? (" and `stockintakes_rawm`.`ID`='" + filterMap.get("ID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("StockID")) ? (" and `stockintakes_rawm`.`StockID`='" + filterMap.get("StockID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("SupplierID")) ? (" and `stockintakes_rawm_b`.`SupplierID`='" + filterMap.get("SupplierID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("RawMaterialID")) ? (" and `stockintakes_rawm`.`RawMaterialID`='" + filterMap.get("RawMaterialID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("RawMaterialIDs")) ? (" and `stockintakes_rawm`.`RawMaterialID` in ('" + filterMap.get("RawMaterialIDs").replace(",", "','") + "')") : "")
                + ((filterMap != null) && (filterMap.containsKey("Supplier")) ? (" and `suppliers`.`CompanyName` LIKE '%" + filterMap.get("Supplier") + "%'") : "")
                + ((filterMap != null) && (filterMap.containsKey("RawMaterial")) ? (" and `rawmaterials`.`Name` LIKE '%" + filterMap.get("RawMaterial") + "%'") : "")
                + ((filterMap != null) && (filterMap.containsKey("Currency")) ? (" and `stockintakes_rawm_b`.`Currency`='" + filterMap.get("Currency") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("BatchRefNo")) ? (" and `stockintakes_rawm_b`.`BatchRefNo` LIKE '%" + filterMap.get("BatchRefNo") + "%'") : "")
                + ((filterMap != null) && (filterMap.containsKey("BatchID")) ? (" and `stockintakes_rawm`.`BatchID` = '" + filterMap.get("BatchID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("startDate")) ? (" and `stockintakes_rawm_b`.`" + filterMap.get("DateObject").replace("`", "``") + "` BETWEEN '" + filterMap.get("startDate") + "' AND '" + filterMap.get("stopDate") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("Editable")) ? (" and DATE_ADD(`stockintakes_rawm_b`.`DateRegistered`,INTERVAL " + days + " DAY)>=UTC_TIMESTAMP()") : "")
                + ((filterMap != null) && (filterMap.containsKey("orderby")) ? (" order by `ID` asc") : "");
    }

    // Query raw material stocks
    public static String buildRawMaterialStockQuery(Map<String, String> filterMap) {
        // StockValue is UnitCostPrice*UnitsInStock (5*40 = 200), and CostPriceGlobal converts the
        // cost with ToGCRate. The reorder level comes from rawmaterials, not the stock row.
        // StockAvailable "1", "2" and "3" pick in-stock, empty and below-reorder rows, and RID and
        // RawMaterialID both filter `stocks_rawm`.`RID`.
        return "  `stocks_rawm`.*,"
                + " (`UnitCostPrice`*`UnitsInStock`) as `StockValue`, (`UnitCostPrice`*`ToGCRate`) as `CostPriceGlobal`,"
                + "`rawmaterials`.`Name` as `RawMaterial`,"
                + "`rawmaterials`.`ReOderLevel`, `rawmaterials`.`Measure`, `rawmaterials`.`Status`"
                + warehouseColumns()
                + ",`suppliers`.`CompanyName` as `Supplier` "
                + ", LEFT(`suppliers`.`CompanyName`,20) as `SupplierName`"
                + " FROM `stocks_rawm`, " + warehouseTables() + ",`rawmaterials`,`suppliers`"
                + " where `stocks_rawm`.`RID` = `rawmaterials`.`ID` and `stocks_rawm`.`WID` = `warehouses`.`ID` and `stocks_rawm`.`SupplierID` = `suppliers`.`ID` "
                + warehouseFilters(filterMap)
                + ((filterMap != null) && (filterMap.containsKey("StockAvailable") && filterMap.get("StockAvailable").equals("1")) ? (" and `stocks_rawm`.`UnitsInStock`>0") : "")
                + ((filterMap != null) && (filterMap.containsKey("StockAvailable") && filterMap.get("StockAvailable").equals("2")) ? (" and `stocks_rawm`.`UnitsInStock`=0") : "")
                + ((filterMap != null) && (filterMap.containsKey("StockAvailable") && filterMap.get("StockAvailable").equals("3")) ? (" and `stocks_rawm`.`UnitsInStock`<`rawmaterials`.`ReOderLevel`") : "")
                + ((filterMap != null) && (filterMap.containsKey("Reorder")) ? (" and `stocks_rawm`.`UnitsInStock`<`rawmaterials`.`ReOderLevel`") : "")
                + ((filterMap != null) && (filterMap.containsKey("StockID")) ? (" and `stocks_rawm`.`ID`='" + filterMap.get("StockID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("LastUpdate")) ? (" and `stocks_rawm`.`LastUpdate`>=FROM_UNIXTIME('" + filterMap.get("LastUpdate") + "')") : "")
                + ((filterMap != null) && (filterMap.containsKey("UnitsInStock")) ? (" and `stocks_rawm`.`UnitsInStock`>0") : "")
                + ((filterMap != null) && (filterMap.containsKey("LastSID")) ? (" and `stocks_rawm`.`LastSID`='" + filterMap.get("LastSID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("SupplierID")) ? (" and `stocks_rawm`.`SupplierID`='" + filterMap.get("SupplierID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("Supplier")) ? (" and `suppliers`.`CompanyName` LIKE '%" + filterMap.get("Supplier") + "%'") : "")
                + ((filterMap != null) && (filterMap.containsKey("RID")) ? (" and `stocks_rawm`.`RID`='" + filterMap.get("RID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("RawMaterialID")) ? (" and `stocks_rawm`.`RID`='" + filterMap.get("RawMaterialID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("RawMaterialIDs")) ? (" and `stocks_rawm`.`RID` in ('" + filterMap.get("RawMaterialIDs").replace(",", "','") + "')") : "")
                + ((filterMap != null) && (filterMap.containsKey("RawMaterial")) ? (" and `rawmaterials`.`Name` LIKE '%" + filterMap.get("RawMaterial") + "%'") : "")
                + ((filterMap != null) && (filterMap.containsKey("Status")) ? (" and `rawmaterials`.`Status`='" + filterMap.get("Status") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("Currency")) ? (" and `stocks_rawm`.`Currency`='" + filterMap.get("Currency") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("orderby")) ? (" order by `ID` asc") : "");
    }

    // Query raw material bin
    public static String buildRawMaterialBinQuery(Map<String, String> filterMap) {
        // Raw material bin entries linked to stock, material, supplier and warehouse. MaterialIDs
        // goes into in (...) as given, while RID and MaterialID both filter the stock's RID; the
        // date range uses the bin column named by DateObject.
        return "  `stocks_rawm_bin`.*"
                + ",`rawmaterials`.`Name` as `Material`  "
                + ",`stocks_rawm`.`RID`"
                + warehouseColumns()
                + ",`suppliers`.`CompanyName` as `Supplier` "
                + "  ,`stocks_rawm`.`SupplierID` "
                + " FROM `stocks_rawm_bin`,`stocks_rawm`,`rawmaterials`,`suppliers`, " + warehouseTables()
                + " where `stocks_rawm_bin`.`StockID` = `stocks_rawm`.`ID` "
                + " and `stocks_rawm`.`RID` = `rawmaterials`.`ID` and `stocks_rawm`.`WID` = `warehouses`.`ID` and `stocks_rawm`.`SupplierID` = `suppliers`.`ID` "
                + warehouseFilters(filterMap)
                + ((filterMap != null) && (filterMap.containsKey("ID")) ? (" and `stocks_rawm_bin`.`ID`='" + filterMap.get("ID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("StockID")) ? (" and `stocks_rawm_bin`.`StockID`='" + filterMap.get("StockID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("Remarks")) ? (" and `stocks_rawm_bin`.`Remarks` LIKE '%" + filterMap.get("Remarks") + "%'") : "")
                + ((filterMap != null) && (filterMap.containsKey("SupplierID")) ? (" and `stocks_rawm`.`SupplierID`='" + filterMap.get("SupplierID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("Supplier")) ? (" and `suppliers`.`CompanyName` LIKE '%" + filterMap.get("Supplier") + "%'") : "")
                + ((filterMap != null) && (filterMap.containsKey("RID")) ? (" and `stocks_rawm`.`RID`='" + filterMap.get("RID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("MaterialID")) ? (" and `stocks_rawm`.`RID`='" + filterMap.get("MaterialID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("MaterialIDs")) ? (" and `stocks_rawm`.`RID` in (" + filterMap.get("MaterialIDs") + ")") : "")
                + ((filterMap != null) && (filterMap.containsKey("Material")) ? (" and `rawmaterials`.`Name` LIKE '%" + filterMap.get("Material") + "%'") : "")
                + ((filterMap != null) && (filterMap.containsKey("Status")) ? (" and `rawmaterials`.`Status`='" + filterMap.get("Status") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("Currency")) ? (" and `stocks_rawm`.`Currency`='" + filterMap.get("Currency") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("startDate")) ? (" and `stocks_rawm_bin`.`" + filterMap.get("DateObject").replace("`", "``") + "` BETWEEN '" + filterMap.get("startDate") + "' AND '" + filterMap.get("stopDate") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("orderby")) ? (" order by `stocks_rawm_bin`.`ID` asc") : "");
    }

    // Query Returned
    public static String buildRawMaterialReturnQuery(Map<String, String> filterMap) {
        // Raw material returns, with the supplier taken from the return row. RID and MaterialIDs
        // filter `rawmaterials`.`ID`, and the date range always uses DateTime.
        return "   `stocks_rawm_returned`.*"
                + ",`stocks_rawm`.`RID`"
                + ",`stocks_rawm`.`RID` as `MaterialID`"
                + ",`rawmaterials`.`Name` as `Material`"
                + ",`rawmaterials`.`Measure`"
                + warehouseColumns()
                + ""
                + ",`suppliers`.`CompanyName` as `Supplier` "
                + ", LEFT(`suppliers`.`CompanyName`,20) as `SupplierName`"
                + " FROM `stocks_rawm_returned`,`stocks_rawm`, "
                + warehouseTables()
                + ",`suppliers`,`rawmaterials`"
                + " where `stocks_rawm_returned`.`StockID` = `stocks_rawm`.`ID`"
                + " and `stocks_rawm`.`RID` = `rawmaterials`.`ID` and `stocks_rawm`.`WID` = `warehouses`.`ID` "
                + " and `stocks_rawm_returned`.`SupplierID` = `suppliers`.`ID` "
                + warehouseFilters(filterMap)
                + ((filterMap != null) && (filterMap.containsKey("ID")) ? (" and `stocks_rawm_returned`.`ID`='" + filterMap.get("ID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("StockID")) ? (" and `stocks_rawm_returned`.`StockID`='" + filterMap.get("StockID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("SupplierID")) ? (" and `stocks_rawm_returned`.`SupplierID`='" + filterMap.get("SupplierID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("Supplier")) ? (" and `suppliers`.`CompanyName` LIKE '%" + filterMap.get("Supplier") + "%'") : "")
                + ((filterMap != null) && (filterMap.containsKey("RID")) ? (" and `rawmaterials`.`ID`='" + filterMap.get("RID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("MaterialIDs")) ? (" and `rawmaterials`.`ID` in (" + filterMap.get("MaterialIDs") + ")") : "")
                + ((filterMap != null) && (filterMap.containsKey("Material")) ? (" and `rawmaterials`.`Name` LIKE '%" + filterMap.get("Material") + "%'") : "")
                + ((filterMap != null) && (filterMap.containsKey("Currency")) ? (" and `stocks_rawm_returned`.`Currency`='" + filterMap.get("Currency") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("startDate")) ? (" and `stocks_rawm_returned`.`DateTime` BETWEEN '" + filterMap.get("startDate") + "' AND '" + filterMap.get("stopDate") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("orderby")) ? (" order by `stocks_rawm_returned`.`ID` asc") : "");
    }

    // Query Transfers
    public static String buildRawMaterialTransferQuery(Map<String, String> filterMap) {
        // Uses the same two-sided alias scheme as buildStockTransferQuery over stocks_rawm:
        // s/sw/so for the source and d/dw/do for the destination. Unlike the product transfer, it
        // has no location ID columns or location filters, and RawMaterialIDs goes into in (...) as
        // given.
        return " `stocktransfer_rawm`.*"
                + ",`rawmaterials`.`Name` as `RawMaterial`"
                + ",`rawmaterials`.`Measure`"
                //From Stocks
                + ",`s`.`RID`"
                + ",`s`.`WID` as `SourceWareHouseID`"
                + ",`sw`.`Name` as `SourceWareHouse`"
                + ",`so`.`Name` as `SourceOfficeLocation`"
                //To Stocks
                + ",`d`.`WID` as `DestWareHouseID`"
                + ",`dw`.`Name` as `DestWareHouse`"
                + ",`do`.`Name` as `DestOfficeLocation`"
                + " FROM `stocktransfer_rawm`"
                + ",`stocks_rawm` as `s`"
                + ",`stocks_rawm` as `d`"
                + ",`warehouses` as `sw`,"
                + " `off_locations` as `so`,"
                + "`warehouses` as `dw`,"
                + " `off_locations` as `do`,"
                + "`rawmaterials`"
                + " where "
                + "       `stocktransfer_rawm`.`SSID` = `s`.`ID` "
                + " and  `stocktransfer_rawm`.`DSID` = `d`.`ID` and `s`.`WID` = `sw`.`ID` and `d`.`WID` = `dw`.`ID` and `sw`.`LocationID` = `so`.`ID` and `dw`.`LocationID` = `do`.`ID`"
                + " and `s`.`RID` = `rawmaterials`.`ID`"
                + ((filterMap != null) && (filterMap.containsKey("TransferID")) ? (" and `stocktransfer_rawm`.`ID`='" + filterMap.get("TransferID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("SSID")) ? (" and `stocktransfer_rawm`.`SSID`='" + filterMap.get("SSID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("DSID")) ? (" and `stocktransfer_rawm`.`DSID`='" + filterMap.get("DSID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("SourceWareHouseID")) ? (" and `s`.`WID`='" + filterMap.get("SourceWareHouseID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("DestWareHouseID")) ? (" and `d`.`WID`='" + filterMap.get("DestWareHouseID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("RID")) ? (" and `s`.`RID`='" + filterMap.get("RID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("RawMaterialID")) ? (" and `s`.`RID`='" + filterMap.get("RawMaterialID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("RawMaterialIDs")) ? (" and `s`.`RID` in (" + filterMap.get("RawMaterialIDs") + ")") : "")
                + ((filterMap != null) && (filterMap.containsKey("RawMaterial")) ? (" and `rawmaterials`.`Name` LIKE '%" + filterMap.get("RawMaterial") + "%'") : "")
                + ((filterMap != null) && (filterMap.containsKey("Status")) ? (" and `rawmaterials`.`Status`='" + filterMap.get("Status") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("startDate")) ? (" and `stocktransfer_rawm`.`" + filterMap.get("DateObject").replace("`", "``") + "` BETWEEN '" + filterMap.get("startDate") + "' AND '" + filterMap.get("stopDate") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("orderby")) ? (" order by `ID` asc") : "");
    }


    /**
     * Raw material usage with columns; a wrapper over buildRawMaterialsUsedQuery.
     */
    public static String rawMaterialsUsedSelect(String UpdatingDays, Map<String, String> filters) {
        // UpdatingDays passes through for the Editable column and filter.
        return buildRawMaterialsUsedQuery(true, UpdatingDays, filters);
    }

    /**
     * With withColumns false only FROM and WHERE remain; the inner builder then is not created.
     */
    public static String buildRawMaterialsUsedQuery(boolean withColumns, String UpdatingDays, Map<String, String> filters) {
        // Usage lines join batch (BatchID = ID_), stock, material and warehouse, and Amount is
        // Qty*UnitCostPrice. StockUsageID filters the line's own ID. Qty and UnitCostPrice match
        // as substrings of their text, so Qty "5" also keeps 15 and 50. Editable and the date
        // range use the batch's DateTime.
        return new StringBuilder()
                .append(" ")
                .append(withColumns ? new StringBuilder()
                        .append(" `rawmaterialsused`.*,`rawmaterialsused_b`.*, `rawmaterialsused`.`Qty`*`rawmaterialsused`.`UnitCostPrice`  as `Amount` , DATE_ADD(`rawmaterialsused_b`.`DateTime`,INTERVAL ").append(UpdatingDays).append(" DAY)>=UTC_TIMESTAMP() as `Editable` ")
                        .append(",`rawmaterials`.`Name` as `RawMaterial`")
                        .append(", `rawmaterials`.`Measure`")
                        .append(", `stocks_rawm`.`RID` as `RawMaterialID`")
                        .append(warehouseColumns())
                        .toString() : "")
                .append(" FROM `rawmaterialsused_b`,`rawmaterialsused`,`stocks_rawm`,`rawmaterials`, ")
                .append(warehouseTables())
                .append(" WHERE   `rawmaterialsused`.`BatchID`=`rawmaterialsused_b`.`ID_`")
                .append(" and `rawmaterialsused`.`StockID` = `stocks_rawm`.`ID`")
                .append(" and `stocks_rawm`.`RID` = `rawmaterials`.`ID`")
                .append(" and `stocks_rawm`.`WID` = `warehouses`.`ID` ")
                .append(warehouseFilters(filters))
                .append(filters != null && filters.containsKey("StockUsageID") ? " and `rawmaterialsused`.`ID`='" + filters.get("StockUsageID") + "'" : "")
                .append(filters != null && filters.containsKey("StockID") ? " and `rawmaterialsused`.`StockID`='" + filters.get("StockID") + "'" : "")
                .append(filters != null && filters.containsKey("RID") ? " and `stocks_rawm`.`RID`='" + filters.get("RID") + "'" : "")
                .append(filters != null && filters.containsKey("RawMaterialID") ? " and `stocks_rawm`.`RID`='" + filters.get("RawMaterialID") + "'" : "")
                .append(filters != null && filters.containsKey("RawMaterialIDs") ? " and `stocks_rawm`.`RID` in ('" + filters.get("RawMaterialIDs").replace(",", "','") + "')" : "")
                .append(filters != null && filters.containsKey("RawMaterial") ? " and `rawmaterials`.`Name` LIKE '%" + filters.get("RawMaterial") + "%'" : "")
                .append(filters != null && filters.containsKey("Currency") ? " and `rawmaterialsused`.`Currency`='" + filters.get("Currency") + "'" : "")
                .append(filters != null && filters.containsKey("Note") ? " and `rawmaterialsused`.`Note` LIKE '%" + filters.get("Note") + "%'" : "")
                .append(filters != null && filters.containsKey("Qty") ? " and `rawmaterialsused`.`Qty` LIKE '%" + filters.get("Qty") + "%'" : "")
                .append(filters != null && filters.containsKey("UnitCostPrice") ? " and `rawmaterialsused`.`UnitCostPrice` LIKE '%" + filters.get("UnitCostPrice") + "%'" : "")
                .append(filters != null && filters.containsKey("BatchRefNo") ? " and `rawmaterialsused_b`.`BatchRefNo` LIKE '%" + filters.get("BatchRefNo") + "%'" : "")
                .append(filters != null && filters.containsKey("BatchID") ? " and `rawmaterialsused`.`BatchID` = '" + filters.get("BatchID") + "'" : "")
                .append(filters != null && filters.containsKey("startDate") ? " and `rawmaterialsused_b`.`DateTime` BETWEEN '" + filters.get("startDate") + "' AND '" + filters.get("stopDate") + "'" : "")
                .append(filters != null && filters.containsKey("Editable") ? " and DATE_ADD(`rawmaterialsused_b`.`DateTime`,INTERVAL " + UpdatingDays + " DAY)>=UTC_TIMESTAMP()" : "")
                .append(filters != null && filters.containsKey("orderby") ? " order by `ID` asc" : "")
                .toString();
    }

    /**
     * Returns suppliers with their suppliers_cust row, linked on __ID; `ID`>0 leaves out rows with
     * ID 0 or below.
     */
    public static String suppliersQuery(Map<String, String> filters) {
        // CurrentBal is appended raw after `SCurrentBal`, so ">0" gives `SCurrentBal`>0. IDS, with
        // a capital S, is split into a quoted list, e.g. "4,9" becomes in ('4','9'). The text
        // fields are substring matches.
        return " `suppliers` . * , `suppliers_cust`.* FROM `suppliers` , `suppliers_cust` WHERE `suppliers`.`ID` = `suppliers_cust`.`__ID` and `ID`>0 "
                + ((filters != null && filters.containsKey("CurrentBal")) ? " and `suppliers`.`SCurrentBal`" + filters.get("CurrentBal") + "" : "")
                + ((filters != null && filters.containsKey("ID")) ? " and `suppliers`.`ID`='" + filters.get("ID") + "'" : "")
                + ((filters != null && filters.containsKey("IDS")) ? " and `suppliers`.`ID` in ('" + filters.get("IDS").replace(",", "','") + "')" : "")
                + ((filters != null && filters.containsKey("LocationID")) ? " and `suppliers`.`LocationID`='" + filters.get("LocationID") + "'" : "")
                + ((filters != null && filters.containsKey("Status")) ? " and `suppliers`.`Status`='" + filters.get("Status") + "'" : "")
                + ((filters != null && filters.containsKey("ContactName")) ? " and `suppliers`.`ContactName` LIKE '%" + filters.get("ContactName") + "%'" : "")
                + ((filters != null && filters.containsKey("CompanyName")) ? " and `suppliers`.`CompanyName` LIKE '%" + filters.get("CompanyName") + "%'" : "")
                + ((filters != null && filters.containsKey("Address")) ? " and `suppliers`.`Address` LIKE '%" + filters.get("Address") + "%'" : "")
                + ((filters != null && filters.containsKey("State_Region")) ? " and `suppliers`.`State_Region` LIKE '%" + filters.get("State_Region") + "%'" : "")
                + ((filters != null && filters.containsKey("Country")) ? " and `suppliers`.`Country` LIKE '%" + filters.get("Country") + "%'" : "")
                + ((filters != null && filters.containsKey("Email")) ? " and `suppliers`.`Email` LIKE '%" + filters.get("Email") + "%'" : "")
                + ((filters != null && filters.containsKey("Website")) ? " and `suppliers`.`Website` LIKE '%" + filters.get("Website") + "%'" : "")
                + ((filters != null && filters.containsKey("MobileNumber")) ? " and `suppliers`.`MobileNumber` LIKE '%" + filters.get("MobileNumber") + "%'" : "")
                + ((filters != null && filters.containsKey("startDate")) ? " and `suppliers`.`" + filters.get("DateObject").replace("`", "``") + "` BETWEEN '" + filters.get("startDate") + "' AND '" + filters.get("stopDate") + "'" : "")
                + ((filters != null && filters.containsKey("orderby")) ? " order by `ID` asc" : "");
    }

    /**
     * Returns customers with their customers_cust row, a space-joined CustName and a
     * TodayIsBirthDay flag that compares day and month with UTC now; `ID`>0 leaves out ID 0 and
     * below.
     */
    public static String customersQuery(Map<String, String> filters) {
        // CustName matches any name part or CompanyName as a substring. It also matches the parts
        // joined with no spaces, with spaces removed from the search: Title "Mr", FirstName "X",
        // MiddleName "K", LastName "Y" give "MrXKY", which the search "X K" (as "XK") matches.
        // CurrentBal is appended raw after the column, e.g. "<0". Sex is an exact match.
        return " `customers` . * ,TRIM(concat(`customers`.`Title`,' ',`customers`.`FirstName`,' ',`customers`.`MiddleName`,' ',`customers`.`LastName`)) as `CustName`,(`DateOfBirth` is NOT NULL and DAYOFMONTH(`DateOfBirth`)=DAYOFMONTH(UTC_TIMESTAMP())  and MONTH(`DateOfBirth`)=MONTH(UTC_TIMESTAMP())) as `TodayIsBirthDay`, `customers_cust`.* FROM `customers` , `customers_cust` WHERE `customers`.`ID` = `customers_cust`.`__ID` and `ID`>0 "
                + ((filters != null && filters.containsKey("CurrentBal")) ? " and `customers`.`CurrentBal`" + filters.get("CurrentBal") + "" : "")
                + ((filters != null && filters.containsKey("ID")) ? " and `customers`.`ID`='" + filters.get("ID") + "'" : "")
                + ((filters != null && filters.containsKey("IDS")) ? " and `customers`.`ID` in ('" + filters.get("IDS").replace(",", "','") + "')" : "")
                + ((filters != null && filters.containsKey("PriceDiscountLevel")) ? " and `customers`.`PriceDiscountLevel`='" + filters.get("PriceDiscountLevel") + "'" : "")
                + ((filters != null && filters.containsKey("UserID")) ? " and `customers`.`UserID`='" + filters.get("UserID") + "'" : "")
                + ((filters != null && filters.containsKey("LocationID")) ? " and `customers`.`LocationID`='" + filters.get("LocationID") + "'" : "")
                + ((filters != null && filters.containsKey("Status")) ? " and `customers`.`Status`='" + filters.get("Status") + "'" : "")
                + ((filters != null && filters.containsKey("CustName")) ? (" and ( `customers`.`Title` LIKE '%" + filters.get("CustName") + "%'"
                        + " OR  `customers`.`FirstName` LIKE '%" + filters.get("CustName") + "%'"
                        + " OR  `customers`.`MiddleName` LIKE '%" + filters.get("CustName") + "%'"
                        + " OR  `customers`.`LastName` LIKE '%" + filters.get("CustName") + "%'"
                        + " OR  `customers`.`CompanyName` LIKE '%" + filters.get("CustName") + "%'"
                        + " OR  "
                        + " TRIM(concat(" + "`customers`.`Title`"
                        + ",`customers`.`FirstName`,`customers`.`MiddleName`,`customers`.`LastName`" + ")) LIKE '%" + filters.get("CustName").replace(" ", "") + "%'"
                        + ")") : "")
                + ((filters != null && filters.containsKey("CompanyName")) ? " and `customers`.`CompanyName` LIKE '%" + filters.get("CompanyName") + "%'" : "")
                + ((filters != null && filters.containsKey("Address")) ? " and `customers`.`Address` LIKE '%" + filters.get("Address") + "%'" : "")
                + ((filters != null && filters.containsKey("State_Region")) ? " and `customers`.`State_Region` LIKE '%" + filters.get("State_Region") + "%'" : "")
                + ((filters != null && filters.containsKey("Country")) ? " and `customers`.`Country` LIKE '%" + filters.get("Country") + "%'" : "")
                + ((filters != null && filters.containsKey("Sex")) ? " and `customers`.`Sex` = '" + filters.get("Sex") + "'" : "")
                + ((filters != null && filters.containsKey("Email")) ? " and `customers`.`Email` LIKE '%" + filters.get("Email") + "%'" : "")
                + ((filters != null && filters.containsKey("Website")) ? " and `customers`.`Website` LIKE '%" + filters.get("Website") + "%'" : "")
                + ((filters != null && filters.containsKey("MobileNumber")) ? " and `customers`.`MobileNumber` LIKE '%" + filters.get("MobileNumber") + "%'" : "")
                + ((filters != null && filters.containsKey("startDate")) ? " and `customers`.`" + filters.get("DateObject").replace("`", "``") + "` BETWEEN '" + filters.get("startDate") + "' AND '" + filters.get("stopDate") + "'" : "")
                + ((filters != null && filters.containsKey("orderby")) ? " order by `ID` asc" : "");
    }

    /**
     * Lists customers with a birthday in a given month but not on a given day, sorted by day.
     * Month and MonthDay are read unconditionally, so params must hold both.
     */
    public static String customerBirthdaysInMonth(Map<String, String> params) {
        // With Month "05" and MonthDay "05-12", a birth date in May is kept unless it falls on the
        // 12th; the month must be zero-padded to match the 'YYYY-MM-DD' text. CompanyName is
        // returned as ClassName.
        return new StringBuilder()
                .append(" `ID` ,TRIM(concat(`customers`.`Title`,' ',`customers`.`FirstName`,' ',`customers`.`MiddleName`,' ',`customers`.`LastName`)) as `FullName`,`CompanyName` as `ClassName`,DATE_FORMAT(`DateOfBirth`,'%D %b') as `DayOfBirth`,DAYOFMONTH(`DateOfBirth`) as `Day` from `customers` where `DateOfBirth` is NOT NULL and `DateOfBirth` like  '%-").append(params.get("Month")).append("-%'")
                .append(" and `DateOfBirth` not like  '%-").append(params.get("MonthDay")).append("%'")
                .append((params != null && params.containsKey("ID")) ? " and `customers`.`ID`='" + params.get("ID") + "'" : "")
                .append((params != null && params.containsKey("UserID")) ? " and `customers`.`UserID`='" + params.get("UserID") + "'" : "")
                .append((params != null && params.containsKey("Status")) ? " and `customers`.`Status`='" + params.get("Status") + "'" : "")
                .append(" order by `Day` asc")
                .toString();
    }

    /**
     * Lists customers born on a given month and day in any year, with contact fields; MonthDay is
     * read unconditionally.
     */
    public static String customerBirthdaysByMonthDay(Map<String, String> params) {
        // LIKE '%-' + MonthDay has no trailing wildcard, so "05-12" matches only dates ending in
        // -05-12. UserID and Status narrow the list, and rows are sorted by day of month.
        return " `ID`  ,`customers`.`Title` ,`customers`.`FirstName` ,`customers`.`MiddleName` ,`customers`.`LastName` ,`customers`.`CompanyName` ,`customers`.`MobileNumber` ,`customers`.`Email` ,TRIM(concat(`customers`.`Title`,' ',`customers`.`FirstName`,' ',`customers`.`MiddleName`,' ',`customers`.`LastName`)) as `FullName` ,`CompanyName` as `ClassName`,DATE_FORMAT(`DateOfBirth`,'%D %b') as `DayOfBirth`,DAYOFMONTH(`DateOfBirth`) as `Day` from `customers` where `DateOfBirth` is NOT NULL and `DateOfBirth` like  '%-" +
                params.get("MonthDay") + "'" +
                ((params != null && params.containsKey("ID")) ? " and `customers`.`ID`='" + params.get("ID") + "'" : "") +
                ((params != null && params.containsKey("UserID")) ? " and `customers`.`UserID`='" + params.get("UserID") + "'" : "") +
                ((params != null && params.containsKey("Status")) ? " and `customers`.`Status`='" + params.get("Status") + "'" : "") +
                " order by `Day` asc";
    }

    /**
     * Returns bank transfers with the account's bank name, account name, number and type, plus an
     * Editable flag measured from DateTime.
     */
    public static String bankTransfersQuery(String UpdatingDays, Map<String, String> filters) {
        // With UpdatingDays "2", a transfer from yesterday is editable. Amount, Notes and RefNo
        // are substring matches, and the date range uses the column named by DateObject.
        return new StringBuilder()
                .append(" `banktransfers` . * ,DATE_ADD(`banktransfers`.`DateTime`,INTERVAL ").append(UpdatingDays)
                .append(" DAY)>=UTC_TIMESTAMP() as `Editable`")
                .append(", `bankacc`.`BankName`, `bankacc`.`AccName`, `bankacc`.`AccNumber`,`bankacc`.`AccType`")
                .append(" FROM `banktransfers` , `bankacc`")
                .append(" WHERE `banktransfers`.`BankAccID` = `bankacc`.`ID`")
                .append((filters != null && filters.containsKey("ID")) ? " and `banktransfers`.`ID`='" + filters.get("ID") + "'" : "")
                .append((filters != null && filters.containsKey("BankAccID")) ? " and `banktransfers`.`BankAccID`='" + filters.get("BankAccID") + "'" : "")
                .append((filters != null && filters.containsKey("UserID")) ? " and `banktransfers`.`UserID`='" + filters.get("UserID") + "'" : "")
                .append((filters != null && filters.containsKey("LocationID")) ? " and `banktransfers`.`LocationID`='" + filters.get("LocationID") + "'" : "")
                .append((filters != null && filters.containsKey("Currency")) ? " and `banktransfers`.`Currency`='" + filters.get("Currency") + "'" : "")
                .append((filters != null && filters.containsKey("startDate")) ? " and `banktransfers`.`" + filters.get("DateObject").replace("`", "``") + "` BETWEEN '" + filters.get("startDate") + "' AND '" + filters.get("stopDate") + "'" : "")
                .append((filters != null && filters.containsKey("Amount")) ? " and `banktransfers`.`Amount`  LIKE '%" + filters.get("Amount") + "%'" : "")
                .append((filters != null && filters.containsKey("Notes")) ? " and `banktransfers`.`Notes`  LIKE '%" + filters.get("Notes") + "%'" : "")
                .append((filters != null && filters.containsKey("RefNo")) ? " and `banktransfers`.`RefNo`  LIKE '%" + filters.get("RefNo") + "%'" : "")
                .append((filters != null && filters.containsKey("Editable")) ? " and DATE_ADD(`banktransfers`.`DateTime`,INTERVAL " + UpdatingDays + " DAY)>=UTC_TIMESTAMP()" : "")
                .append((filters != null && filters.containsKey("orderby")) ? " order by `ID` asc" : "")
                .toString();
    }

    /**
     * Returns bank withdrawals joined to their bank account, with an Editable flag from DateTime
     * and the same filter set as transfers plus Beneficiary.
     */
    public static String bankWithdrawsQuery(String UpdatingDays, Map<String, String> filters) {
        // Beneficiary, Amount, Notes and RefNo are substring matches. With UpdatingDays "2", a
        // withdrawal from yesterday is editable.
        return new StringBuilder()
                .append(" `bankwithdraws` . * ,DATE_ADD(`bankwithdraws`.`DateTime`,INTERVAL ").append(UpdatingDays)
                .append(" DAY)>=UTC_TIMESTAMP() as `Editable`")
                .append(", `bankacc`.`BankName`, `bankacc`.`AccName`, `bankacc`.`AccNumber`,`bankacc`.`AccType`")
                .append(" FROM `bankwithdraws` , `bankacc`")
                .append(" WHERE `bankwithdraws`.`BankAccID` = `bankacc`.`ID`")
                .append((filters != null && filters.containsKey("ID")) ? " and `bankwithdraws`.`ID`='" + filters.get("ID") + "'" : "")
                .append((filters != null && filters.containsKey("BankAccID")) ? " and `bankwithdraws`.`BankAccID`='" + filters.get("BankAccID") + "'" : "")
                .append((filters != null && filters.containsKey("UserID")) ? " and `bankwithdraws`.`UserID`='" + filters.get("UserID") + "'" : "")
                .append((filters != null && filters.containsKey("LocationID")) ? " and `bankwithdraws`.`LocationID`='" + filters.get("LocationID") + "'" : "")
                .append((filters != null && filters.containsKey("Currency")) ? " and `bankwithdraws`.`Currency`='" + filters.get("Currency") + "'" : "")
                .append((filters != null && filters.containsKey("startDate")) ? " and `bankwithdraws`.`" + filters.get("DateObject").replace("`", "``") + "` BETWEEN '" + filters.get("startDate") + "' AND '" + filters.get("stopDate") + "'" : "")
                .append((filters != null && filters.containsKey("Amount")) ? " and `bankwithdraws`.`Amount`  LIKE '%" + filters.get("Amount") + "%'" : "")
                .append((filters != null && filters.containsKey("Notes")) ? " and `bankwithdraws`.`Notes`  LIKE '%" + filters.get("Notes") + "%'" : "")
                .append((filters != null && filters.containsKey("Beneficiary")) ? " and `bankwithdraws`.`Beneficiary`  LIKE '%" + filters.get("Beneficiary") + "%'" : "")
                .append((filters != null && filters.containsKey("RefNo")) ? " and `bankwithdraws`.`RefNo`  LIKE '%" + filters.get("RefNo") + "%'" : "")
                .append((filters != null && filters.containsKey("Editable")) ? " and DATE_ADD(`bankwithdraws`.`DateTime`,INTERVAL " + UpdatingDays + " DAY)>=UTC_TIMESTAMP()" : "")
                .append((filters != null && filters.containsKey("Editable")) ? " and DATE_ADD(`bankwithdraws`.`DateTime`,INTERVAL " + UpdatingDays + " DAY)>=UTC_TIMESTAMP()" : "")
                .append((filters != null && filters.containsKey("orderby")) ? " order by `ID` asc" : "")
                .toString();
    }

    /**
     * Returns cash lodgements with their bank account details and an Editable flag from DateTime.
     */
    public static String bankedCashQuery(String UpdatingDays, Map<String, String> filters) {
        // IDs "3,8" becomes in ('3','8'). RegBy and Approved are exact matches, while BankBranch
        // and Depositor are substring matches. The date range uses the column named by DateObject.
        return new StringBuilder()
                .append(" `bankedcash` . * , DATE_ADD(`bankedcash`.`DateTime`,INTERVAL ").append(UpdatingDays)
                .append(" DAY)>=UTC_TIMESTAMP() as `Editable`")
                .append(", `bankacc`.`BankName`, `bankacc`.`AccName`, `bankacc`.`AccNumber`,`bankacc`.`AccType`")
                .append(" FROM `bankedcash` , `bankacc`")
                .append(" WHERE `bankedcash`.`BankAccID` = `bankacc`.`ID`")
                .append((filters != null && filters.containsKey("ID")) ? " and `bankedcash`.`ID`='" + filters.get("ID") + "'" : "")
                .append((filters != null && filters.containsKey("IDs")) ? " and `bankedcash`.`ID` in ('" + filters.get("IDs").replace(",", "','") + "')" : "")
                .append((filters != null && filters.containsKey("BankAccID")) ? " and `bankedcash`.`BankAccID`='" + filters.get("BankAccID") + "'" : "")
                .append((filters != null && filters.containsKey("UserID")) ? " and `bankedcash`.`UserID`='" + filters.get("UserID") + "'" : "")
                .append((filters != null && filters.containsKey("RegBy")) ? " and `bankedcash`.`RegBy`='" + filters.get("RegBy") + "'" : "")
                .append((filters != null && filters.containsKey("LocationID")) ? " and `bankedcash`.`LocationID`='" + filters.get("LocationID") + "'" : "")
                .append((filters != null && filters.containsKey("Currency")) ? " and `bankedcash`.`Currency`='" + filters.get("Currency") + "'" : "")
                .append((filters != null && filters.containsKey("startDate")) ? " and `bankedcash`.`" + filters.get("DateObject") + "` BETWEEN '" + filters.get("startDate") + "' AND '" + filters.get("stopDate") + "'" : "")
                .append((filters != null && filters.containsKey("Amount")) ? " and `bankedcash`.`Amount`  LIKE '%" + filters.get("Amount") + "%'" : "")
                .append((filters != null && filters.containsKey("Notes")) ? " and `bankedcash`.`Notes`  LIKE '%" + filters.get("Notes") + "%'" : "")
                .append((filters != null && filters.containsKey("RefNo")) ? " and `bankedcash`.`RefNo`  LIKE '%" + filters.get("RefNo") + "%'" : "")
                .append((filters != null && filters.containsKey("Approved")) ? " and `bankedcash`.`Approved`='" + filters.get("Approved") + "'" : "")
                .append((filters != null && filters.containsKey("BankBranch")) ? " and `bankedcash`.`BankBranch`  LIKE '%" + filters.get("BankBranch") + "%'" : "")
                .append((filters != null && filters.containsKey("Depositor")) ? " and `bankedcash`.`Depositor`  LIKE '%" + filters.get("Depositor") + "%'" : "")
                .append((filters != null && filters.containsKey("Editable")) ? " and DATE_ADD(`bankedcash`.`DateTime`,INTERVAL " + UpdatingDays + " DAY)>=UTC_TIMESTAMP()" : "")
                .append((filters != null && filters.containsKey("orderby")) ? " order by `ID` asc" : "")
                .toString();
    }

// Builders for the SQL query strings of the lists and reports, which add filter clauses from a map.

private static final String PRODUCT_FIELDS = " `products` . * , `products_cust`.*,`categories`.`Name` as `Category`,`class`.`Name` as `Class`,IF(`products`.`Barcode` IS NULL or `products`.`Barcode` = '', concat('P',LPAD(`products`.`ID`,6,'0')), `products`.`Barcode`)  as `BarcodeG`";
    /**
     * FROM part for products, including products_cust, categories and class, so rows lacking any
     * of them are dropped by the join below.
     */
    private static final String PRODUCT_FROM = " FROM `products`,`products_cust`, `categories`,`class`";
    /**
     * Begins the WHERE with the three joins, so every filter in buildProductQuery can start with "
     * and".
     */
    private static final String PRODUCT_JOIN = " WHERE `products`.`ID` = `products_cust`.`__ID` and `products`.`CategoryID` = `categories`.`CategoryID` and `products`.`ClassID` = `class`.`ClassID`";

    /**
     * Returns products with their extension, category, class and a generated barcode, built from
     * the three constants followed by the filters.
     */
    public static String buildProductQuery(Map<String, String> map) {
        // ProductIDs "3,7" becomes in('3','7'). Barcode matches the real, generated or varied
        // barcode, and BarcodePID also accepts the product ID. LocationIDOpt keeps products of
        // that location or of location 0, while LocationID demands an exact match.
        String query = PRODUCT_FIELDS + PRODUCT_FROM + PRODUCT_JOIN +
                ((map != null && map.containsKey("ID")) ? " and `products`.`ID`='" + map.get("ID") + "'" : "") +
                ((map != null && map.containsKey("LocationID")) ? " and `products`.`LocationID`='" + map.get("LocationID") + "'" : "") +
                ((map != null && map.containsKey("CategoryID")) ? " and `products`.`CategoryID`='" + map.get("CategoryID") + "'" : "") +
                ((map != null && map.containsKey("ClassID")) ? " and `products`.`ClassID`='" + map.get("ClassID") + "'" : "") +
                ((map != null && map.containsKey("ProductIDs")) ? " and `products`.`ID` in('" + map.get("ProductIDs").replace(",", "','") + "')" : "") +
                ((map != null && map.containsKey("Status")) ? " and `products`.`Status`='" + map.get("Status") + "'" : "") +
                ((map != null && map.containsKey("Price")) ? " and `products`.`Price` LIKE '%" + map.get("Price") + "%'" : "") +
                ((map != null && map.containsKey("Name")) ? " and `products`.`Name` LIKE '%" + map.get("Name") + "%'" : "") +
                ((map != null && map.containsKey("Barcode")) ? " and  (`products`.`Barcode` = '" + map.get("Barcode") + "'" + " OR ( `products`.`Barcode` = '' AND concat('P',LPAD(`products`.`ID`,6,'0')) = '" + map.get("Barcode") + "' )" + " OR `products`.`BarcodeVaried` like '%" + map.get("Barcode") + "%' " + " )" : "") +
                ((map != null && map.containsKey("BarcodePID")) ? " and  ( `products`.`ID`='" + map.get("BarcodePID") + "'" + " OR  `products`.`Barcode` = '" + map.get("BarcodePID") + "'" + " OR ( `products`.`Barcode` = '' AND concat('P',LPAD(`products`.`ID`,6,'0')) = '" + map.get("BarcodePID") + "' )" + " OR `products`.`BarcodeVaried` like '%" + map.get("BarcodePID") + "%' " + " )" : "") +
                ((map != null && map.containsKey("LocationIDOpt")) ? " and (`products`.`LocationID`='" + map.get("LocationIDOpt") + "' OR `products`.`LocationID`=0 )" : "") +
                ((map != null && map.containsKey("Description")) ? " and `products`.`Description` LIKE '%" + map.get("Description") + "%'" : "") +
                ((map != null && map.containsKey("orderby")) ? " order by `ID` asc" : "");
        // Returns the text even when no filter applied.
        return query;
    }

    /**
     * YearsSpent subtracts calendar years only, so an asset bought late in one year counts 1 early
     * the next year. DaysSpent is a DATEDIFF. MonthsSpent is PERIOD_DIFF of YYYYMM values: bought
     * in November and now May of the following year gives 6.
     */
    private static final String FIXED_ASSET_FIELDS = "  `fixedassets`.*,(YEAR(UTC_DATE())-YEAR(`DatePurchased`)) as `YearsSpent`,DATEDIFF(UTC_DATE(),`DatePurchased`) as `DaysSpent`,PERIOD_DIFF(DATE_FORMAT(UTC_DATE(),'%Y%m'),DATE_FORMAT(`DatePurchased`,'%Y%m')) as `MonthsSpent`,`off_locations`.`Name` as `OfficeLocation`, `depts`.`Name` as `Depts` ";
    /**
     * Lists the asset, location and department tables.
     */
    private static final String FIXED_ASSET_FROM = " FROM `fixedassets`, `off_locations` ,`depts`";
    /**
     * Joins assets to location and department; filters follow with " and".
     */
    private static final String FIXED_ASSET_JOIN = " where `fixedassets`.`LocationID` = `off_locations`.`ID` and `fixedassets`.`DeptID`=`depts`.`ID` ";

    /**
     * Returns fixed assets with their age in years, months and days and their location and
     * department names.
     */
    public static String buildFixedAssetQuery(Map<String, String> map) {
        // IDs "2,5" becomes in ('2','5'). DatePurchased and the other text keys are substring
        // matches, so "2020" selects assets bought in any date whose text contains it. LocationID
        // adds the same value to both sides of the join.
        String query = FIXED_ASSET_FIELDS + FIXED_ASSET_FROM + FIXED_ASSET_JOIN +
                ((map != null && map.containsKey("ID")) ? " and `fixedassets`.`ID`='" + map.get("ID") + "'" : "") +
                ((map != null && map.containsKey("IDs")) ? " and `fixedassets`.`ID` in ('" + map.get("IDs").replace(",", "','") + "')" : "") +
                ((map != null && map.containsKey("Status")) ? " and `fixedassets`.`Status`='" + map.get("Status") + "'" : "") +
                ((map != null && map.containsKey("DeptID")) ? " and `fixedassets`.`DeptID`='" + map.get("DeptID") + "'" : "") +
                ((map != null && map.containsKey("LocationID")) ? " and `fixedassets`.`LocationID`='" + map.get("LocationID") + "'" : "") +
                ((map != null && map.containsKey("LocationID")) ? " and `off_locations`.`ID` ='" + map.get("LocationID") + "'" : "") +
                ((map != null && map.containsKey("MakeModel")) ? " and `fixedassets`.`MakeModel`  LIKE '%" + map.get("MakeModel") + "%'" : "") +
                ((map != null && map.containsKey("DatePurchased")) ? " and `fixedassets`.`DatePurchased`  LIKE '%" + map.get("DatePurchased") + "%'" : "") +
                ((map != null && map.containsKey("UsefullLIfeSpanYears")) ? " and `fixedassets`.`UsefullLIfeSpanYears`  LIKE '%" + map.get("UsefullLIfeSpanYears") + "%'" : "") +
                ((map != null && map.containsKey("CatalogNo")) ? " and `fixedassets`.`CatalogNo`  LIKE '%" + map.get("CatalogNo") + "%'" : "") +
                ((map != null && map.containsKey("orderby")) ? " order by `ID` asc" : "");
        // Returns the assembled text.
        return query;
    }

    /**
     * Columns for services with their extension row and category name.
     */
    private static final String SERVICE_FIELDS = "  `services`.*, `services_cust`.*,`categories`.`Name` as `Category`";
    /**
     * Lists the service, extension and category tables.
     */
    private static final String SERVICE_FROM = " FROM `services`,`services_cust`, `categories`";
    /**
     * Joins the extension on __ID and the category on CategoryID.
     */
    private static final String SERVICE_JOIN = " WHERE `services`.`ID` = `services_cust`.`__ID` and `services`.`CategoryID` = `categories`.`CategoryID`";

    /**
     * Returns services with their extension and category, filtered by the map.
     */
    public static String buildServiceQuery(Map<String, String> map) {
        // LocationIDOpt keeps services of that location or of location 0, while LocationID
        // requires an exact match. Price, Name and Description are substring matches.
        String query = SERVICE_FIELDS + SERVICE_FROM + SERVICE_JOIN +
                ((map != null && map.containsKey("ID")) ? " and `services`.`ID`='" + map.get("ID") + "'" : "") +
                ((map != null && map.containsKey("LocationID")) ? " and `services`.`LocationID`='" + map.get("LocationID") + "'" : "") +
                ((map != null && map.containsKey("CategoryID")) ? " and `services`.`CategoryID`='" + map.get("CategoryID") + "'" : "") +
                ((map != null && map.containsKey("Status")) ? " and `services`.`Status`='" + map.get("Status") + "'" : "") +
                ((map != null && map.containsKey("Price")) ? " and `services`.`Price` LIKE '%" + map.get("Price") + "%'" : "") +
                ((map != null && map.containsKey("Name")) ? " and `services`.`Name` LIKE '%" + map.get("Name") + "%'" : "") +
                ((map != null && map.containsKey("Description")) ? " and `services`.`Description` LIKE '%" + map.get("Description") + "%'" : "") +
                ((map != null && map.containsKey("LocationIDOpt")) ? " and (`services`.`LocationID`='" + map.get("LocationIDOpt") + "' OR `services`.`LocationID`=0 )" : "") +
                ((map != null && map.containsKey("orderby")) ? " order by `ID` asc" : "");
        // Returns the assembled text.
        return query;
    }

    /**
     * Columns for the petty cash row with location and department names; FullName follows in
     * PETTY_CASH_FROM.
     */
    private static final String PETTY_CASH_FIELDS = " `pettycash`.*, `off_locations`.`Name` as `OfficeLocation`, `depts`.`Name` as `Depts` ";
    /**
     * Carries the FullName column before FROM, so the three constants must be joined in their set
     * order to keep columns ahead of FROM.
     */
    private static final String PETTY_CASH_FROM = " ,concat(`staff`.`Title`,IFNULL(concat(' ',`staff`.`FirstName`),''),' ',`staff`.`LastName`  ) as `FullName` FROM `pettycash`,`users`,`staff`, `off_locations` ,`depts`";
    /**
     * Links petty cash to its user, the user to staff, and staff to location and department.
     */
    private static final String PETTY_CASH_JOIN = " WHERe `pettycash`.`UserID`=`users`.`UID` and `users`.`StaffID`=`staff`.`ID` and `staff`.`LocationID` = `off_locations`.`ID` and `staff`.`DeptID`=`depts`.`ID` ";

    /**
     * Returns petty cash rows per user with the staff member's name, location and department.
     */
    public static String buildPettyCashQuery(Map<String, String> map) {
        // Most keys filter the user or staff rows rather than the petty cash row, e.g. DeptID
        // filters `staff`.`DeptID`. UIDs "3,7" becomes in ('3','7'), and orderby sorts by UserID.
        String query = PETTY_CASH_FIELDS + PETTY_CASH_FROM + PETTY_CASH_JOIN +
                ((map != null && map.containsKey("Enabled")) ? " and `users`.`Enabled`='" + map.get("Enabled") + "'" : "") +
                ((map != null && map.containsKey("UID")) ? " and `users`.`UID`='" + map.get("UID") + "'" : "") +
                ((map != null && map.containsKey("UIDs")) ? " and `users`.`UID` in ('" + map.get("UIDs").replace(",", "','") + "')" : "") +
                ((map != null && map.containsKey("StaffID")) ? " and `users`.`StaffID` ='" + map.get("StaffID") + "'" : "") +
                ((map != null && map.containsKey("DeptID")) ? " and `staff`.`DeptID`='" + map.get("DeptID") + "'" : "") +
                ((map != null && map.containsKey("Level")) ? " and `staff`.`Level`='" + map.get("Level") + "'" : "") +
                ((map != null && map.containsKey("LocationID")) ? " and `staff`.`LocationID`='" + map.get("LocationID") + "'" : "") +
                ((map != null && map.containsKey("LocationID")) ? " and `off_locations`.`ID` ='" + map.get("LocationID") + "'" : "") +
                ((map != null && map.containsKey("MobileNumber")) ? " and `staff`.`MobileNumber`  LIKE '%" + map.get("MobileNumber") + "%'" : "") +
                ((map != null && map.containsKey("FirstName")) ? " and `staff`.`FirstName`  LIKE '%" + map.get("FirstName") + "%'" : "") +
                ((map != null && map.containsKey("LastName")) ? " and `staff`.`LastName`  LIKE '%" + map.get("LastName") + "%'" : "") +
                ((map != null && map.containsKey("ExMail")) ? " and `staff`.`ExMail`  LIKE '%" + map.get("ExMail") + "%'" : "") +
                ((map != null && map.containsKey("orderby")) ? " order by `pettycash`.`UserID` asc" : "");
        // Returns the assembled text.
        return query;
    }

    /**
     * Petty cash items with columns; a wrapper over buildPettyCashItemQuery.
     */
    public static String buildPettyCashItemQueryForDays(String maxDays, Map<String, String> map) {
        // maxDays passes through for the Editable column and filter.
        return buildPettyCashItemQuery(true, maxDays, map);
    }

    /**
     * With needsSpecifics false the column list is left out and the text begins at " FROM".
     */
    public static String buildPettyCashItemQuery(boolean needsSpecifics, String maxDays, Map<String, String> map) {
        // Items join the expense subcategory and category through the shared fragments and the
        // location on LocationID. With maxDays "3", an item from 2 days ago is editable. The date
        // range always uses DateTime, and Purpose is a substring match.
        String query = " " +
                ((needsSpecifics) ? " `pettycashitem`.*, DATE_ADD(`pettycashitem`.`DateTime`,INTERVAL " + maxDays + " DAY)>=UTC_TIMESTAMP() as `Editable`" + expenseSubcategoryColumns() + " ," +
                        "`off_locations`.`Name` as `OfficeLocation`" : ""
        ) +
                " FROM `pettycashitem`, " + expenseTables() + " ,`off_locations`" +
                " WHERE " +
                " `expense_subcategory`.`ID`=`pettycashitem`.`SubCategoryID`" + " and `pettycashitem`.`LocationID`=`off_locations`.`ID`" +
                expenseJoinCondition() +
                ((map != null && map.containsKey("ID")) ? " and `pettycashitem`.`ID`='" + map.get("ID") + "'" : "") +
                ((map != null && map.containsKey("CategoryID")) ? " and `pettycashitem`.`CategoryID`='" + map.get("CategoryID") + "'" : "") +
                ((map != null && map.containsKey("SubCategoryID")) ? " and `pettycashitem`.`SubCategoryID`='" + map.get("SubCategoryID") + "'" : "") +
                ((map != null && map.containsKey("Type")) ? " and `pettycashitem`.`Type`='" + map.get("Type") + "'" : "") +
                ((map != null && map.containsKey("UserID")) ? " and `pettycashitem`.`UserID`='" + map.get("UserID") + "'" : "") +
                ((map != null && map.containsKey("LocationID")) ? " and `pettycashitem`.`LocationID`='" + map.get("LocationID") + "'" : "") +
                ((map != null && map.containsKey("LocationID")) ? " and `off_locations`.`ID` ='" + map.get("LocationID") + "'" : "") +
                ((map != null && map.containsKey("Currency")) ? " and `pettycashitem`.`Currency`='" + map.get("Currency") + "'" : "") +
                ((map != null && map.containsKey("startDate")) ? " and `pettycashitem`.`DateTime` BETWEEN '" + map.get("startDate") + "' AND '" + map.get("stopDate") + "'" : "") +
                ((map != null && map.containsKey("Purpose")) ? " and `pettycashitem`.`Purpose`  LIKE '%" + map.get("Purpose") + "%'" : "") +
                ((map != null && map.containsKey("Editable")) ? " and DATE_ADD(`pettycashitem`.`DateTime`,INTERVAL " + maxDays + " DAY)>=UTC_TIMESTAMP()" : "") +
                ((map != null && map.containsKey("orderby")) ? " order by `ID` asc" : "");
        // Returns the assembled text.
        return query;
    }

    /**
     * Columns for scheduled payroll items and the item name; the staff columns follow in the FROM
     * constant.
     */
    private static final String PAYROLL_SCHEDULED_ITEMS_FIELDS = "  `payrollscheduleditems`.*,`payrollitems`.`Name` ";
    /**
     * Adds FullName and the staff pension and bank fields before FROM, so this constant must
     * follow the fields one.
     */
    private static final String PAYROLL_SCHEDULED_ITEMS_FROM = " ,concat(`staff`.`Title`,IFNULL(concat(' ',`staff`.`FirstName`),''),' ',`staff`.`LastName`  ) as `FullName`,`staff`.`PFA`,`staff`.`PSA`,`staff`.`BankName`,`staff`.`BankAccount`,`staff`.`SortCode` FROM `payrollscheduleditems`,`payrollitems`,`staff` ";
    /**
     * Links each scheduled item to its staff member and its payroll item.
     */
    private static final String PAYROLL_SCHEDULED_ITEMS_JOIN = " WHERE  " +
            " `payrollscheduleditems`.`StaffID`=`staff`.`ID` and `payrollscheduleditems`.`ItemID`=`payrollitems`.`ID`";

    /**
     * Returns scheduled payroll items with staff name and bank details.
     */
    public static String buildPayrollScheduledItemQuery(Map<String, String> map) {
        // The date range uses the column named by DateObject. Level, LocationID and the name
        // fields filter the staff row, and Remark is a substring match.
        String query = PAYROLL_SCHEDULED_ITEMS_FIELDS + PAYROLL_SCHEDULED_ITEMS_FROM + PAYROLL_SCHEDULED_ITEMS_JOIN +
                ((map != null && map.containsKey("Status")) ? " and `payrollscheduleditems`.`Status`='" + map.get("Status") + "'" : "") +
                ((map != null && map.containsKey("ItemID")) ? " and `payrollscheduleditems`.`ItemID`='" + map.get("ItemID") + "'" : "") +
                ((map != null && map.containsKey("StaffID")) ? " and `payrollscheduleditems`.`StaffID`='" + map.get("StaffID") + "'" : "") +
                ((map != null && map.containsKey("UserID")) ? " and `payrollscheduleditems`.`UserID`='" + map.get("UserID") + "'" : "") +
                ((map != null && map.containsKey("startDate")) ? " and `payrollscheduleditems`.`" + map.get("DateObject").replace("`", "``") + "` BETWEEN '" + map.get("startDate") + "' AND '" + map.get("stopDate") + "'" : "") +
                ((map != null && map.containsKey("Remark")) ? " and `payrollscheduleditems`.`Remark`  LIKE '%" + map.get("Remark") + "%'" : "") +
                ((map != null && map.containsKey("Level")) ? " and `staff`.`Level`='" + map.get("Level") + "'" : "") +
                ((map != null && map.containsKey("LocationID")) ? " and `staff`.`LocationID`='" + map.get("LocationID") + "'" : "") +
                ((map != null && map.containsKey("MobileNumber")) ? " and `staff`.`MobileNumber`  LIKE '%" + map.get("MobileNumber") + "%'" : "") +
                ((map != null && map.containsKey("FirstName")) ? " and `staff`.`FirstName`  LIKE '%" + map.get("FirstName") + "%'" : "") +
                ((map != null && map.containsKey("LastName")) ? " and `staff`.`LastName`  LIKE '%" + map.get("LastName") + "%'" : "") +
                ((map != null && map.containsKey("ExMail")) ? " and `staff`.`ExMail`  LIKE '%" + map.get("ExMail") + "%'" : "") +
                ((map != null && map.containsKey("orderby")) ? " order by `ID` asc" : "");
        // Returns the assembled text.
        return query;
    }

    /**
     * Columns of the payroll schedule row.
     */
    private static final String PAYROLL_SCHEDULES_FIELDS = "  `payrollschedules`.* ";
    /**
     * Adds FullName and staff pension and bank fields before FROM.
     */
    private static final String PAYROLL_SCHEDULES_FROM = " ,concat(`staff`.`Title`,IFNULL(concat(' ',`staff`.`FirstName`),''),' ',`staff`.`LastName`  ) as `FullName`,`staff`.`PFA`,`staff`.`PSA`,`staff`.`BankName`,`staff`.`BankAccount`,`staff`.`SortCode` FROM `payrollschedules`,`staff` ";
    /**
     * Links each schedule to its staff member.
     */
    private static final String PAYROLL_SCHEDULES_JOIN = " WHERE  " +
            " `payrollschedules`.`StaffID`=`staff`.`ID`";

    /**
     * Returns payroll schedules with staff name and bank details.
     */
    public static String buildPayrollScheduleQuery(Map<String, String> map) {
        // The date range always uses DateTime; UserID and StaffID are exact matches.
        String query = PAYROLL_SCHEDULES_FIELDS + PAYROLL_SCHEDULES_FROM + PAYROLL_SCHEDULES_JOIN +
                ((map != null && map.containsKey("UserID")) ? " and `payrollschedules`.`UserID`='" + map.get("UserID") + "'" : "") +
                ((map != null && map.containsKey("StaffID")) ? " and `payrollschedules`.`StaffID`='" + map.get("StaffID") + "'" : "") +
                ((map != null && map.containsKey("startDate")) ? " and `payrollschedules`.`DateTime` BETWEEN '" + map.get("startDate") + "' AND '" + map.get("stopDate") + "'" : "") +
                ((map != null && map.containsKey("orderby")) ? " order by `ID` asc" : "");
        // Returns the assembled text.
        return query;
    }

    /**
     * Columns for API hits plus the uid and desc of the access record.
     */
    private static final String API_HITS_FIELDS = " `api_hits`.*,`api_access`.`uid`,`api_access`.`desc`";
    /**
     * Lists the hits and access tables.
     */
    private static final String API_HITS_FROM = " FROM `api_hits`,`api_access`";
    /**
     * Links each hit to its access record.
     */
    private static final String API_HITS_JOIN = " where `api_hits`.`apiaccess_id`=`api_access`.`id`";

    /**
     * Returns API hits with their access record, filtered by the map.
     */
    public static String buildApiHitQuery(Map<String, String> map) {
        // The stop date gets a time of day appended, so a plain stopDate "D" becomes "D  23:59:59"
        // and hits later on that day still fall in range. IP, payload, service and agent are
        // substring matches, and orderby sorts by sn.
        String query = API_HITS_FIELDS + API_HITS_FROM + API_HITS_JOIN +
                ((map != null && map.containsKey("uid")) ? " and `api_access`.`uid`='" + map.get("uid") + "'" : "") +
                ((map != null && map.containsKey("apiaccess_id")) ? " and `api_access`.`id`='" + map.get("apiaccess_id") + "'" : "") +
                ((map != null && map.containsKey("IP")) ? " and `api_hits`.`IP`  LIKE '%" + map.get("IP") + "%'" : "") +
                ((map != null && map.containsKey("payload")) ? " and `api_hits`.`payload`  LIKE '%" + map.get("payload") + "%'" : "") +
                ((map != null && map.containsKey("service")) ? " and `api_hits`.`service`  LIKE '%" + map.get("service") + "%'" : "") +
                ((map != null && map.containsKey("agent")) ? " and `api_hits`.`agent`  LIKE '%" + map.get("agent") + "%'" : "") +
                ((map != null && map.containsKey("startDate")) ? " and `api_hits`.`hittime` BETWEEN '" + map.get("startDate") + "' AND '" + map.get("stopDate") + "  23:59:59'" : "") +
                ((map != null && map.containsKey("orderby")) ? " order by `sn` asc" : "");
        // Returns the assembled text.
        return query;
    }

    /**
     * Duration is the seconds between StartTime and FinishTime, e.g. 10:00:00 to 10:02:30 gives
     * 150.
     */
    private static final String ACTIVITY_LOG_FIELDS = " `act_log`.*, TIME_TO_SEC(TIMEDIFF(`act_log`.`FinishTime`,`act_log`.`StartTime`)) as `Duration` ";
    /**
     * The StaffName column, kept separate so the geo column can be inserted after it.
     */
    private static final String ACTIVITY_LOG_FROM = " ,concat(`staff`.`Title`,IFNULL(concat(' ',`staff`.`FirstName`),''),' ',`staff`.`LastName`  ) as `StaffName`";
    /**
     * FROM part; the geo table may be appended after it.
     */
    private static final String ACTIVITY_LOG_FROM2 = " FROM `act_log`,`users`,`staff` ";
    /**
     * Links each log entry to its user and the user to staff.
     */
    private static final String ACTIVITY_LOG_JOIN = " where `act_log`.`UserID`=`users`.`UID` and " +
            " `users`.`StaffID`=`staff`.`ID`";

    /**
     * Returns activity log entries with the staff name and duration, and optionally the place
     * where they happened.
     */
    public static String buildActivityLogQuery(Map<String, String> map) {
        // The getgeo key adds three pieces in step: a column, the `erprev_geoloc`.`location` table
        // aliased l, and the join on GeoLocID, in column, FROM and WHERE order. The column divides
        // lat and lon by 10000, e.g. 65432100 becomes 6543.21. The nolg key drops events
        // containing "Logged In" or "Logged Out".
        String query = ACTIVITY_LOG_FIELDS + ACTIVITY_LOG_FROM + ((map != null && map.containsKey("getgeo")) ? ",concat(`l`.`streetno`,', ',`l`.`area`,', ',`l`.`region`,' (',`l`.`lat`/10000 , ',' ,`l`.`lon`/10000,')') as `AreaCity`" : "") + ACTIVITY_LOG_FROM2 + ((map != null && map.containsKey("getgeo")) ? ",`erprev_geoloc`.`location` as `l`" : "") + ACTIVITY_LOG_JOIN + ((map != null && map.containsKey("getgeo")) ? " and `act_log`.`GeoLocID`=`l`.`id`" : "") +
                ((map != null && map.containsKey("LocationID")) ? " and `act_log`.`LocationID`='" + map.get("LocationID") + "'" : "") +
                ((map != null && map.containsKey("UserID")) ? " and `act_log`.`UserID`='" + map.get("UserID") + "'" : "") +
                ((map != null && map.containsKey("Event")) ? " and `act_log`.`Event`  LIKE '%" + map.get("Event") + "%'" : "") +
                ((map != null && map.containsKey("IP")) ? " and `act_log`.`IP`  LIKE '%" + map.get("IP") + "%'" : "") +
                ((map != null && map.containsKey("SystemName")) ? " and `act_log`.`SystemName`  LIKE '%" + map.get("SystemName") + "%'" : "") +
                ((map != null && map.containsKey("nolg")) ? " and   `act_log`.`Event` NOT LIKE '%Logged In%' and   `act_log`.`Event` NOT LIKE '%Logged Out%'" : "") +
                ((map != null && map.containsKey("startDate")) ? " and `act_log`.`DateTime` BETWEEN '" + map.get("startDate") + "' AND '" + map.get("stopDate") + "'" : "") +
                ((map != null && map.containsKey("orderby")) ? " order by `ID` asc" : "");
        // Returns the assembled text.
        return query;
    }

    /**
     * Columns for product requirements with the product name and measure.
     */
    private static final String PRODUCT_REQUIREMENT_FIELDS = " `prodrequirements`.*,`products`.`Name`,`products`.`Measure` ";
    /**
     * Lists the requirement and product tables.
     */
    private static final String PRODUCT_REQUIREMENT_FROM = " FROM `prodrequirements`,`products`";
    /**
     * Links each requirement to its product by ProductID.
     */
    private static final String PRODUCT_REQUIREMENT_JOIN = " where  " +
            " `products`.`ID`=`prodrequirements`.`ProductID`";

    /**
     * Returns product requirements with product name and measure.
     */
    public static String buildProductRequirementQuery(Map<String, String> map) {
        // ProductID is an exact match and Name a substring match; orderby sorts by ProductID.
        String query = PRODUCT_REQUIREMENT_FIELDS + PRODUCT_REQUIREMENT_FROM + PRODUCT_REQUIREMENT_JOIN +
                ((map != null && map.containsKey("ProductID")) ? " and `prodrequirements`.`ProductID`='" + map.get("ProductID") + "'" : "") +
                ((map != null && map.containsKey("Name")) ? " and `products`.`Name`  LIKE '%" + map.get("Name") + "%'" : "") +
                ((map != null && map.containsKey("orderby")) ? " order by `ProductID` asc" : "");
        // Returns the assembled text.
        return query;
    }

    /**
     * Columns for service requirements with the service name.
     */
    private static final String SERVICE_REQUIREMENT_FIELDS = " `servicerequirements`.*,`services`.`Name`";
    /**
     * Lists the requirement and service tables.
     */
    private static final String SERVICE_REQUIREMENT_FROM = " FROM `servicerequirements`,`services`";
    /**
     * Links each requirement to its service by ServiceID.
     */
    private static final String SERVICE_REQUIREMENT_JOIN = " where  " +
            " `services`.`ID`=`servicerequirements`.`ServiceID`";

    /**
     * Returns service requirements with the service name.
     */
    public static String buildServiceRequirementQuery(Map<String, String> map) {
        // ServiceID is an exact match and Name a substring match; orderby sorts by ServiceID.
        String query = SERVICE_REQUIREMENT_FIELDS + SERVICE_REQUIREMENT_FROM + SERVICE_REQUIREMENT_JOIN +
                ((map != null && map.containsKey("ServiceID")) ? " and `servicerequirements`.`ServiceID`='" + map.get("ServiceID") + "'" : "") +
                ((map != null && map.containsKey("Name")) ? " and `services`.`Name`  LIKE '%" + map.get("Name") + "%'" : "") +
                ((map != null && map.containsKey("orderby")) ? " order by `ServiceID` asc" : "");
        // Returns the assembled text.
        return query;
    }

    /**
     * Columns of the account journal.
     */
    private static final String ACCOUNT_JOURNAL_FIELDS = "  `account_journal`.*";
    /**
     * Single-table FROM.
     */
    private static final String ACCOUNT_JOURNAL_FROM = " FROM `account_journal`";
    /**
     * "WHERE 1" is always true, so each filter can begin with " and".
     */
    private static final String ACCOUNT_JOURNAL_JOIN = " WHERE 1";

    /**
     * Returns account journal rows filtered by ID, type, description or a date range.
     */
    public static String buildAccountJournalQuery(Map<String, String> map) {
        // The date range uses the column named by DateObject and appends " 23:59:59" to stopDate,
        // so entries later on the stop day are included. orderby sorts by ValueDate, then by ID
        // for entries on the same value date.
        String query = ACCOUNT_JOURNAL_FIELDS + ACCOUNT_JOURNAL_FROM + ACCOUNT_JOURNAL_JOIN +
                ((map != null && map.containsKey("ID")) ? " and `account_journal`.`ID`='" + map.get("ID") + "'" : "") +
                ((map != null && map.containsKey("JournalType")) ? " and `account_journal`.`JournalType`='" + map.get("JournalType") + "'" : "") +
                ((map != null && map.containsKey("Description")) ? " and `account_journal`.`Description` LIKE '%" + map.get("Description") + "%'" : "") +
                ((map != null && map.containsKey("startDate")) ? " and `account_journal`.`" + map.get("DateObject") + "` BETWEEN '" + map.get("startDate") + "' AND '" + map.get("stopDate") + " 23:59:59'" : "") +
                ((map != null && map.containsKey("orderby")) ? " order by `ValueDate` asc,`ID` asc " : "");
        // Returns the assembled text.
        return query;
    }
}
