import java.util.Map;

public class SqlQueries {
	public static boolean enabled=true;
	public static String buildServiceItemsQuery(boolean withCustomerName,
			boolean daily, Map<String, String> options) {
		return "  `servicesitems"+(daily?"_d":"")+"`.*"+ customerNameColumns(withCustomerName) + ", (`UnitPriceA`-`ItemDiscount`) as `UnitPriceE` "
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
				+ ((options!=null&& options.containsKey("Paid"))?" and (`invoice"+(daily?"_d":"")+"`.`ReceiptID`>0)="+options.get("Paid")+"":"")
				+ ((options!=null&& options.containsKey("Currency"))?" and `invoice"+(daily?"_d":"")+"`.`Currency` ='"+options.get("Currency")+"'":"")
				+ ((options!=null&& options.containsKey("Note"))?" and `services`.`Name` LIKE '%"+options.get("Note")+"%'":"")
				+ ((options!=null&& options.containsKey("Qty"))?" and `servicesitems"+(daily?"_d":"")+"`.`Qty` = '"+options.get("Qty")+"'":"")
				+ ((options!=null&& options.containsKey("UnitPrice"))?" and `servicesitems"+(daily?"_d":"")+"`.`UnitPrice` = '"+options.get("UnitPrice")+"'":"")
				+ ((withCustomerName&&options!=null&& options.containsKey("AnonymousName"))?" and `customers1`.`Name` LIKE '%"+options.get("AnonymousName")+"%'":"")				
				+ ((options!=null&& options.containsKey("startDate"))?" and `invoice"+(daily?"_d":"")+"`.`"+options.get("DateObject")+"` BETWEEN '"+options.get("startDate")+"' AND '"+options.get("stopDate")+"'":"")
				+ ((options!=null&& options.containsKey("orderby"))?" order by `servicesitems"+(daily?"_d":"")+"`.`ID` asc":"");
	}

	public static String buildServiceItemsAmountQuery(boolean withCustomerName,
			boolean daily, Map<String, String> options) {
		
			return buildInvoiceServiceQuery(true, withCustomerName, daily, options); 
		}
	
	
	public static String buildInvoiceServiceQuery(boolean withItems,
	boolean withCustomerName,boolean daily, Map<String, String> options) {
		return " "
				+ ((withItems) ? " `servicesitems"+(daily?"_d":"")+"`.*"+ customerNameColumns(withCustomerName) + ", (`Qty`*(`UnitPriceA`-`ItemDiscount`) ) as `Amount` "						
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
				+ ((options!=null&& options.containsKey("Paid"))?" and (`invoice"+(daily?"_d":"")+"`.`ReceiptID`>0)="+options.get("Paid")+"":"")
				+ ((options!=null&& options.containsKey("Currency"))?" and `invoice"+(daily?"_d":"")+"`.`Currency` ='"+options.get("Currency")+"'":"")
				+ ((options!=null&& options.containsKey("Note"))?" and `services`.`Name` LIKE '%"+options.get("Note")+"%'":"")
				+ ((options!=null&& options.containsKey("Qty"))?" and `servicesitems"+(daily?"_d":"")+"`.`Qty` = '"+options.get("Qty")+"'":"")
				+ ((options!=null&& options.containsKey("UnitPrice"))?" and `servicesitems"+(daily?"_d":"")+"`.`UnitPrice` = '"+options.get("UnitPrice")+"'":"")
				+ ((withCustomerName&&options!=null&& options.containsKey("AnonymousName"))?" and `customers1`.`Name` LIKE '%"+options.get("AnonymousName")+"%'":"")				
				+ ((options!=null&& options.containsKey("startDate"))?" and `invoice"+(daily?"_d":"")+"`.`"+options.get("DateObject")+"` BETWEEN '"+options.get("startDate")+"' AND '"+options.get("stopDate")+"'":"")
				+ ((options!=null&& options.containsKey("orderby"))?" order by `servicesitems"+(daily?"_d":"")+"`.`ID` asc":"");
	}
	
	
	
	public static String buildProformaQuery(boolean withCustomerName,
	boolean daily, Map<String, String> options) {
		String query = buildProformaServiceQuery(true, withCustomerName, daily, options);
		return query; 
	}
	public static String buildProformaServiceQuery(boolean withItems,
	boolean withCustomerName, boolean daily, Map<String, String> options) {
		return " "
				+ ((withItems) ? 
				" `servicesitemsp"+(daily?"_d":"")+"`.*"+ customerNameColumns(withCustomerName) + ", (`UnitPriceA`-`ItemDiscount`) as `UnitPriceE` "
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
				+ ((options!=null&& options.containsKey("startDate"))?" and `invoicep"+(daily?"_d":"")+"`.`"+options.get("DateObject")+"` BETWEEN '"+options.get("startDate")+"' AND '"+options.get("stopDate")+"'":"")
				+ ((options!=null&& options.containsKey("orderby"))?" order by `servicesitemsp"+(daily?"_d":"")+"`.`SIID` asc":"");
	}

	public static String buildProformaAmountQuery(boolean daily,
			boolean withCustomerName, Map<String, String> options) {
		return buildInvoiceItemsQuery(true, daily, withCustomerName, options); 
	}	
}
