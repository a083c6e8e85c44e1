import java.util.Map;

public class SqlQueries {
	public static boolean enabled=true;


	// archived selects the "_d" archive tables
	public static String buildInvoiceItemsQuery(boolean items_too,
												  boolean anonymous_customer, boolean archived, Map<String, String> select_where){
		String ar = archived?"_d":"";
		String _select="";
		if(items_too){
			_select= " `productsitems"
				+ ar+"`.*,`warehouses`.`Name` as `WareHouse`"
				+ customerNameColumns(anonymous_customer) + "," + " (`Qty`*(`UnitPriceA`-`ItemDiscount`) ) as`Amount`, (`UnitPriceA`-`ItemDiscount`) as `UnitPriceE` , ((`UnitPriceA`-`ItemDiscount`)-`productsitems"+ar+"`.`UnitCostPrice`) as `UnitProfit`, ((`UnitPriceA`-`ItemDiscount`)-`productsitems"+ar+"`.`UnitCostPrice`)*`Qty` as `TotalProfit`"
				+",(`ItemDiscount`/`UnitPriceA`)*100 as `DPercent`"
				+ ",`invoice"+ar+"`.`DateTime`,`invoice"+ar+"`.`DateTimeWritten`,`invoice"+ar+"`.`DateTime_`,`invoice"+ar+"`.`DateTimeWritten_`"
				+ ",`invoice"+ar+"`.`CustomerID`,`invoice"+ar+"`.`CustomerIDA`,`invoice"+ar+"`.`Supplied`,`invoice"+ar+"`.`Paid`>0 as `Paid`,`invoice"+ar+"`.`Currency`,`invoice"+ar+"`.`ToGCRate`,`invoice"+ar+"`.`LocationID`,`invoice"+ar+"`.`UserID`"
				+ ",`products`.`Name` as `Product`,`products`.`Measure`,`products`.`CategoryID`,`products`.`ClassID`,`categories`.`Name` as `Category`,`class`.`Name` as `Class`,`stocks`.`SupplierID`,`stocks`.`PID` as `ProductID`,`off_locations`.`Name` as `OfficeLocation`";
		}
		String selected=" "
				+ _select+ " FROM "
				+ "`invoice"+ar+"`"
				+ ",`productsitems"+ar+"`"+",`customers1`,`customers`"
				+ ",`stocks` ,`warehouses`,`products`,`categories`,`class`"
				+ " ,`off_locations`";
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
				?" and `stocks`.`PID` in(" + select_where.get("ProductIDs") + ")"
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
		+".`ReceiptID`>0)=" + select_where.get("Paid") + ""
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
		+ "."+"`" + select_where.get("DateObject") + "`"+" BETWEEN '" + select_where.get("startDate") + "' AND '" + select_where.get("stopDate") + "'"
		: "");
		String order=selected + where + (select_where != null && select_where.containsKey("orderby")
		?" order by `productsitems"+ar+"`"
		+".`ID` asc"
		: "");
		return order;
	} 


	public static String buildInvoiceItemsViewQuery(Map<String, String> select_where){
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

	public static String buildProformaItemsQuery(boolean anonymous_customer,
													boolean archived, Map<String, String> select_where){
		String BuildSelect = buildProformaItemsSelect(true,anonymous_customer,
				archived, select_where);
		return BuildSelect;
	}
	// archived selects the "_d" archive tables
	public static  String buildProformaItemsSelect(boolean items_too,boolean anonymous_customer,
												   boolean archived, Map<String,String> select_where) {
		String ar = archived?"_d":"";
		String                      _select=
				""
				+ (items_too?" `productsitemsp"+ar+"`.*,`warehouses`.`Name` as `WareHouse`" 
				+ customerNameColumns(anonymous_customer)+ ", (`UnitPriceA`-`ItemDiscount`) as `UnitPriceE` "
				+",(`ItemDiscount`/`UnitPriceA`)*100 as `DPercent`"
				+",`invoicep"+ar+"`.`DateTime`,`invoicep"+ar+"`.`DateTime_`" +
				",`invoicep"+ar+"`.`CustomerID`,`invoicep"+ar+"`.`CustomerIDA`,`invoicep"+ar+"`.`Currency`,`invoicep"+ar+"`.`ToGCRate`,`invoicep"+ar+"`.`LocationID`,`invoicep"+ar+"`.`UserID`"
				+",`products`.`Name` as `Product`,`products`.`Measure`,`products`.`CategoryID`,`products`.`ClassID`,`categories`.`Name` as `Category`,`class`.`Name` as `Class`,`stocks`.`SupplierID`,`stocks`.`PID` as `ProductID`,`off_locations`.`Name` as `OfficeLocation`":"");
		String select = " "
				+ _select + " FROM "
				+ "`invoicep"+ar+"`"
				+ ","+"`productsitemsp"+ar+"`" 
				+",`customers1`"
				+ ",`customers`"
				+ ",`stocks` ,"
				+ "`warehouses`,`products`,`categories`,`class`"
				+ " ,`off_locations`";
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
						?" and `stocks`.`PID` in(" + select_where.get("ProductIDs") + ")"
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

		String anonymous="";
		anonymous+=(anonymous_customer && select_where != null 
				&& select_where.containsKey("AnonymousName")
				?" and `customers1`.`Name` LIKE '%" + select_where.get("AnonymousName") + "%'"
						: "");

		String date="";
		date+=(select_where != null && select_where.containsKey("startDate")
				?" and `invoicep"+ar+"`"
				+"."+ "`" + select_where.get("DateObject") + "`"+" BETWEEN '" 
				+ select_where.get("startDate") + "' AND '" + select_where.get("stopDate") + "'"
				: "");
		
		String order="";
		order+=	(select_where != null && select_where.containsKey("orderby")
				?" order by `productsitemsp"+ar+"`"
				+".`PIID` asc"
				: "");

		String selected=select + where+_where+anonymous+date+order;
		return selected;
	}


	public static String buildSelectWithPrefix(String app_prefix,boolean is_factory, boolean anonymous_customer,Map<String, String>select_where) {
		return buildItemsSelectWithPrefix(true,app_prefix,is_factory, anonymous_customer, select_where);
	}
}
