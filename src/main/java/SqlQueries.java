import java.util.Map;

public class SqlQueries {



	public static boolean enabled = true;
		
public static String modulesQuery(String database){
return "  `modules`.* "
		+" , `modulegroup`.`Description` AS `GroupDescription`"
		+" ,  `modulemenu`.`Label` AS `GroupMenuLabel`"
		+" , `modulemenu`.`ID` AS `GroupMenuID`"
		+", `modulegroup`.`GroupLabel` "
		+"FROM\t`"+database+"`.`modules`,`"+database+"`.`modulegroup`,`"+database+"`.`modulemenu`"
		+ " where `modules`.`GID`=`modulegroup`.`ID`"
		+ " and `modulegroup`.`MenuID` = `modulemenu`.`ID`";
}

public static String subModulesQuery(String database){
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
 




public static String usersStaffQuery(Map<String, String> fieldPairs) {


	return "  `users`.`UID`  "
				+" ,concat(`staff`.`Title`,IFNULL(concat(' ',`staff`.`FirstName`),''),' ',`staff`.`LastName` "+ 
						" ) as `FullName`,`staff`.`LocationID`"+
						" FROM `users`,`staff` where `users`.`StaffID`=`staff`.`ID` "    
            					+ ((fieldPairs!=null&&fieldPairs.containsKey("Enabled"))?" and `users`.`Enabled`='" + fieldPairs.get("Enabled") + "'" : "")+((fieldPairs!=null&&fieldPairs.containsKey("UID"))?" and `users`.`UID`='" + fieldPairs.get("UID") + "'" : "")	+ ((fieldPairs!=null&&fieldPairs.containsKey("UserID"))?" and `users`.`UID`='" + fieldPairs.get("UserID") + "'" : "")
            					
						+ ((fieldPairs!=null&&fieldPairs.containsKey("UIDs"))?" and `users`.`UID` in (" + fieldPairs.get("UIDs") + ")" : "")
						+ ((fieldPairs!=null&&fieldPairs.containsKey("StaffID"))?" and `users`.`StaffID` ='" + fieldPairs.get("StaffID") + "'" : "") 
								
				+ ((fieldPairs!=null&&fieldPairs.containsKey("LocationID"))?" and `staff`.`LocationID`='" + fieldPairs.get("LocationID") + "'" : "")
				+((fieldPairs!=null&&fieldPairs.containsKey("MobileNumber"))? " and `staff`.`MobileNumber`  LIKE '%"+fieldPairs.get("MobileNumber") + "%'" : "")
				+((fieldPairs!=null&&fieldPairs.containsKey("FirstName"))? " and `staff`.`FirstName`  LIKE '%"+fieldPairs.get("FirstName") + "%'" : "")
				+((fieldPairs!=null&&fieldPairs.containsKey("LastName"))? " and `staff`.`LastName`  LIKE '%"+fieldPairs.get("LastName") + "%'" : "")
            	+((fieldPairs!=null&&fieldPairs.containsKey("orderby"))?" order by `UID` asc":"") ; 

				
				
				
	}




 
  
public static String usersWithCustomQuery(Map<String, String> fieldPairs) {


	return "  `users`.`UID`"
	+" ,`users`.`Access`"
	+" ,`users_cust`.`DailyReportItems`"
	+" ,`staff`.`MobileNumber`  "
	+" ,concat(`staff`.`Title`,IFNULL(concat(' ',`staff`.`FirstName`),''),' ',`staff`.`LastName` "+ 
			" ) as `FullName`,`staff`.`Title` ,`staff`.`FirstName` ,`staff`.`LastName` ,`staff`.`ExMail` "
			+" FROM `users`,`users_cust`,`staff` where `users`.`UID`=`users_cust`.`ID` and `users`.`StaffID`=`staff`.`ID` "    
            			+ ((fieldPairs!=null&&fieldPairs.containsKey("Enabled"))?" and `users`.`Enabled`='" + fieldPairs.get("Enabled") + "'" : "")+((fieldPairs!=null&&fieldPairs.containsKey("UID"))?" and `users`.`UID`='" + fieldPairs.get("UID") + "'" : "")	+ ((fieldPairs!=null&&fieldPairs.containsKey("UserID"))?" and `users`.`UID`='" + fieldPairs.get("UserID") + "'" : "")
            					
				+ ((fieldPairs!=null&&fieldPairs.containsKey("UIDs"))?" and `users`.`UID` in (" + fieldPairs.get("UIDs") + ")" : "")
				
				
				
				+ ((fieldPairs!=null&&fieldPairs.containsKey("StaffID"))?" and `users`.`StaffID` ='" + fieldPairs.get("StaffID") + "'" : "") 
								
				+ ((fieldPairs!=null&&fieldPairs.containsKey("LocationID"))?" and `staff`.`LocationID`='" + fieldPairs.get("LocationID") + "'" : "")
				+((fieldPairs!=null&&fieldPairs.containsKey("MobileNumber"))? " and `staff`.`MobileNumber`  LIKE '%"+fieldPairs.get("MobileNumber") + "%'" : "")
				+((fieldPairs!=null&&fieldPairs.containsKey("FirstName"))? " and `staff`.`FirstName`  LIKE '%"+fieldPairs.get("FirstName") + "%'" : "")
				+((fieldPairs!=null&&fieldPairs.containsKey("LastName"))? " and `staff`.`LastName`  LIKE '%"+fieldPairs.get("LastName") + "%'" : "")
            			+((fieldPairs!=null&&fieldPairs.containsKey("orderby"))?" order by `UID` asc":"") ; 

				
	
				
	}




public static String usersDetailsQuery(Map<String, String> fieldPairs) {

	
	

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
					+ ((fieldPairs!=null&&fieldPairs.containsKey("UIDs"))?" and `users`.`UID` in (" + fieldPairs.get("UIDs") + ")" : "")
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



public static String staffDetailsQuery(Map<String, String> fieldPairs) {

 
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
            			+ ((fieldPairs!=null&&fieldPairs.containsKey("IDs"))?" and `staff`.`ID` in (" + fieldPairs.get("IDs") + ")" : "")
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


public static String staffBirthdaysInMonthQuery(Map<String, String> fieldPairs) {

	 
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
            			+ ((fieldPairs!=null&&fieldPairs.containsKey("IDs"))?" and `staff`.`ID` in (" + fieldPairs.get("IDs") + ")" : "")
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



public static String staffBirthdaysOnDayQuery(Map<String, String> fieldPairs) {

 
	return " `staff`.`ID`   "
		+",concat(`staff`.`Title`,IFNULL(concat(' ',`staff`.`FirstName`),''),' ',`staff`.`LastName` "
		+			" ) as `FullName`"
		+",`depts`.`Name` as `Depts`"		
		+ ",DATE_FORMAT(`DateOfBirth`,'%D %b') as `DayOfBirth`"
		+",DAYOFMONTH(`DateOfBirth`) as `Day` "
		+"FROM `staff`, `depts` where  `staff`.`DeptID`=`depts`.`ID`  and `DateOfBirth` is NOT NULL  and `DateOfBirth` like  '%-"+fieldPairs.get("MonthDay")+"'"
			+ ((fieldPairs!=null&&fieldPairs.containsKey("ID"))?" and `staff`.`ID`='" + fieldPairs.get("ID") + "'" : "")
			+ ((fieldPairs!=null&&fieldPairs.containsKey("IDs"))?" and `staff`.`ID` in (" + fieldPairs.get("IDs") + ")" : "")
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





public static String expenseSubcategoryQuery() {

	
	return " `expense_subcategory`.*,`expense_category`.`Name` as `Category`"
			+ " FROM `expense_subcategory`, `expense_category` "   			
				+"where `expense_category`.`ID`=`expense_subcategory`.`CategoryID`";

}
public static String expenseSubcategoryColumns() {

	
	return " ,`expense_subcategory`.`Name` as `SubCategory`,`expense_category`.`Name` as `Category`";

}


public static String expenseTables() {

	
	return "  `expense_subcategory`,`expense_category`";

}

public static String expenseJoinCondition() {

	
	return "  and `expense_category`.`ID`=`expense_subcategory`.`CategoryID`";

}


public static String expensesQuery(String editableDays, Map<String, String> fieldPairs) {

	return buildExpensesQuery(true, editableDays, fieldPairs);

}

// withColumns: whether the select column list precedes the FROM clause
public static String buildExpensesQuery(boolean withColumns, String editableDays, Map<String, String> fieldPairs) {

	return " "
			+ (withColumns ? " `expensies`.*, DATE_ADD(`expensies`.`DateTimeRegistered`,INTERVAL " + editableDays
					+ " DAY)>=UTC_TIMESTAMP() as `Editable`" + expenseSubcategoryColumns() + " ,`off_locations`.`Name` as `OfficeLocation`" : "")
			+ " FROM `expensies`, " + expenseTables() + " ,`off_locations`"
			+ " WHERE  `expense_subcategory`.`ID`=`expensies`.`SubCategoryID`"
			+ " and `expensies`.`LocationID`=`off_locations`.`ID`" + expenseJoinCondition()
			+ ((fieldPairs!=null&&fieldPairs.containsKey("ID"))?" and `expensies`.`ID`='" + fieldPairs.get("ID") + "'" : "")
			+ ((fieldPairs!=null&&fieldPairs.containsKey("IDs"))?" and `expensies`.`ID` in (" + fieldPairs.get("IDs") + ")" : "")
			+ ((fieldPairs!=null&&fieldPairs.containsKey("CategoryID"))?" and `expensies`.`CategoryID`='" + fieldPairs.get("CategoryID") + "'" : "")
			+ ((fieldPairs!=null&&fieldPairs.containsKey("SubCategoryID"))?" and `expensies`.`SubCategoryID`='" + fieldPairs.get("SubCategoryID") + "'" : "")
			+ ((fieldPairs!=null&&fieldPairs.containsKey("Approved"))?" and `expensies`.`Approved`='" + fieldPairs.get("Approved") + "'" : "")
			+ ((fieldPairs!=null&&fieldPairs.containsKey("UserID"))?" and `expensies`.`UserID`='" + fieldPairs.get("UserID") + "'" : "")
			+ ((fieldPairs!=null&&fieldPairs.containsKey("LocationID"))?" and `expensies`.`LocationID`='" + fieldPairs.get("LocationID") + "'" : "")
			+ ((fieldPairs!=null&&fieldPairs.containsKey("LocationID"))?" and `off_locations`.`ID` ='" + fieldPairs.get("LocationID") + "'" : "")
			+ ((fieldPairs!=null&&fieldPairs.containsKey("Currency"))?" and `expensies`.`Currency`='" + fieldPairs.get("Currency") + "'" : "")
			+ ((fieldPairs!=null&&fieldPairs.containsKey("FundFrom"))?" and `expensies`.`FundFrom`='" + fieldPairs.get("FundFrom") + "'" : "")
			+((fieldPairs!=null&&fieldPairs.containsKey("Beneficiary"))? " and `expensies`.`Beneficiary`  LIKE '%"+fieldPairs.get("Beneficiary") + "%'" : "")
			+((fieldPairs!=null&&fieldPairs.containsKey("startDate"))? " and `expensies`.`" + fieldPairs.get("DateObject") + "` BETWEEN '" + fieldPairs.get("startDate") + "' AND '"
					+ fieldPairs.get("stopDate") + "'" : "")
			+((fieldPairs!=null&&fieldPairs.containsKey("Purpose"))? " and `expensies`.`Purpose`  LIKE '%"+fieldPairs.get("Purpose") + "%'" : "")
			+((fieldPairs!=null&&fieldPairs.containsKey("Editable"))? " and DATE_ADD(`expensies`.`DateTimeRegistered`,INTERVAL " + editableDays + " DAY)>=UTC_TIMESTAMP()" : "")
			+((fieldPairs!=null&&fieldPairs.containsKey("orderby"))?" order by `expensies`.`ID` asc":"");

}

public static String expensesFilteredQuery(String editableDays, boolean firstFlag, boolean secondFlag, Map<String, String> fieldPairs) {

	return buildExpensesFilteredQuery(true, editableDays, firstFlag, secondFlag, fieldPairs);

}



}
