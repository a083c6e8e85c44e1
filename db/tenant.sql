-- Tenant schema: one database per organisation (clients2.DB_NAME names it), with the rows a new
-- organisation starts with. No user: see the README for adding the first one.
-- Made from the SQL in src/main/java. Load it into the organisation's database, e.g.
--   mariadb org1 < db/tenant.sql
SET NAMES utf8mb4;

CREATE TABLE `account_bal` (
  `AccountID` INT DEFAULT 0,
  `Date` DATE DEFAULT NULL,
  `Balance` DOUBLE DEFAULT 0
);

CREATE TABLE `account_entries` (
  `JournalID` INT DEFAULT 0,
  `AccountID` INT DEFAULT 0,
  `Mode` INT DEFAULT 0,
  `CType` INT DEFAULT 0,
  `Amount` DOUBLE DEFAULT 0
);

CREATE TABLE `account_journal` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `ValueDate` DATE DEFAULT NULL,
  `ClosingEntry` INT DEFAULT 0,
  `SourceID` INT DEFAULT 0,
  `JournalType` INT DEFAULT 0,
  `TransactionAmount` DOUBLE DEFAULT 0,
  `Description` TEXT DEFAULT '',
  `DateTimeEntry` DATETIME DEFAULT NULL,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `account_mapping` (
  `JournalType` INT NOT NULL,
  `TypeDescription` VARCHAR(255) DEFAULT '',
  `Debit` INT DEFAULT 0,
  `DebitMode` INT DEFAULT 0,
  `Credit` INT DEFAULT 0,
  `CreditMode` INT DEFAULT 0,
  PRIMARY KEY (`JournalType`)
);

CREATE TABLE `account_netincome` (
  `Date` DATE DEFAULT NULL,
  `Balance` DOUBLE DEFAULT 0,
  UNIQUE KEY (`Date`)
);

CREATE TABLE `accounts` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Code` VARCHAR(255) DEFAULT '',
  `Name` VARCHAR(255) DEFAULT '',
  `AccountType` INT DEFAULT 0,
  `Status` INT DEFAULT 1,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `accounttypes` (
  `TypeID` INT NOT NULL,
  `BaseType` INT DEFAULT 0,
  `TypeName` VARCHAR(255) DEFAULT '',
  PRIMARY KEY (`TypeID`)
);

CREATE TABLE `achievements` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `UserID` INT DEFAULT 0,
  `LocationID` INT DEFAULT 0,
  `Date` DATE DEFAULT NULL,
  `DateTime` DATETIME DEFAULT NULL,
  `Achievements` TEXT DEFAULT '',
  `Challenges` TEXT DEFAULT '',
  `ProposedSolutions` TEXT DEFAULT '',
  `Comments` TEXT DEFAULT '',
  PRIMARY KEY (`ID`)
);

CREATE TABLE `act_log` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `IP` VARCHAR(255) DEFAULT '',
  `UserID` INT DEFAULT 0,
  `DateTime` DATE DEFAULT NULL,
  `SystemName` VARCHAR(255) DEFAULT '',
  `LocationID` INT DEFAULT 0,
  `FinishTime` TIME DEFAULT NULL,
  `StartTime` TIME DEFAULT NULL,
  `Event` TEXT DEFAULT '',
  `GeoLocID` INT DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `api_access` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `uid` INT DEFAULT 0,
  `status` INT DEFAULT 0,
  `api_key` VARCHAR(255) DEFAULT '',
  `api_secret` VARCHAR(255) DEFAULT '',
  `month_hitcount` INT DEFAULT 0,
  `lasthit` DATETIME DEFAULT NULL,
  `desc` VARCHAR(255) DEFAULT '',
  PRIMARY KEY (`id`)
);

CREATE TABLE `api_hits` (
  `sn` INT NOT NULL AUTO_INCREMENT,
  `IP` VARCHAR(255) DEFAULT '',
  `payload` TEXT DEFAULT '',
  `service` VARCHAR(255) DEFAULT '',
  `agent` VARCHAR(255) DEFAULT '',
  `hittime` DATETIME DEFAULT NULL,
  `apiaccess_id` INT DEFAULT 0,
  `rpmode` VARCHAR(255) DEFAULT '',
  PRIMARY KEY (`sn`)
);

CREATE TABLE `bankacc` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Currency` INT DEFAULT 0,
  `Status` INT DEFAULT 1,
  `CurrentBal` DOUBLE DEFAULT 0,
  `AccNumber` VARCHAR(255) DEFAULT '',
  `BankName` VARCHAR(255) DEFAULT '',
  `AccName` VARCHAR(255) DEFAULT '',
  `AccType` VARCHAR(255) DEFAULT '',
  `LocationID` INT DEFAULT 0,
  `DateTime` DATETIME DEFAULT NULL,
  `OpeningBal` DOUBLE DEFAULT 0,
  `BLTID` INT DEFAULT 0,
  `BLTType` INT DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `bankedcash` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Currency` INT DEFAULT 0,
  `Amount` DOUBLE DEFAULT 0,
  `Approved` INT DEFAULT 0,
  `FundSource` INT DEFAULT 0,
  `UserID` INT DEFAULT 0,
  `BLTID` INT DEFAULT 0,
  `BLTType` INT DEFAULT 0,
  `DateTime` DATE DEFAULT NULL,
  `DateTime_` TIME DEFAULT NULL,
  `DateDeposited` DATE DEFAULT NULL,
  `Depositor` VARCHAR(255) DEFAULT '',
  `Notes` TEXT DEFAULT '',
  `RefNo` VARCHAR(255) DEFAULT '',
  `BCurrentBal` DOUBLE DEFAULT 0,
  `BankAccID` INT DEFAULT NULL,
  `RegBy` INT DEFAULT 0,
  `LocationID` INT DEFAULT 0,
  `BankBranch` VARCHAR(255) DEFAULT '',
  `ToGCRate` DOUBLE DEFAULT 0,
  `ApprovedBy` INT DEFAULT 0,
  `DateApproved` DATETIME DEFAULT NULL,
  `Comment` TEXT DEFAULT '',
  PRIMARY KEY (`ID`)
);

CREATE TABLE `banktransfers` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `BLTID` INT DEFAULT 0,
  `BLTType` INT DEFAULT 0,
  `DateTime` DATE DEFAULT NULL,
  `DateTime_` TIME DEFAULT NULL,
  `DateTransfered` DATE DEFAULT NULL,
  `Notes` TEXT DEFAULT '',
  `RefNo` VARCHAR(255) DEFAULT '',
  `Amount` DOUBLE DEFAULT 0,
  `BCurrentBal` DOUBLE DEFAULT 0,
  `Type` INT DEFAULT 0,
  `BankAccID` INT DEFAULT NULL,
  `UserID` INT DEFAULT 0,
  `LocationID` INT DEFAULT 0,
  `Currency` INT DEFAULT 0,
  `ToGCRate` DOUBLE DEFAULT 0,
  `INOUTID` INT DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `bankwithdraws` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `BLTID` INT DEFAULT 0,
  `BLTType` INT DEFAULT 0,
  `DateTime` DATE DEFAULT NULL,
  `DateTime_` TIME DEFAULT NULL,
  `DateWithDrawn` DATE DEFAULT NULL,
  `Beneficiary` VARCHAR(255) DEFAULT '',
  `Notes` TEXT DEFAULT '',
  `RefNo` VARCHAR(255) DEFAULT '',
  `Amount` DOUBLE DEFAULT 0,
  `BCurrentBal` DOUBLE DEFAULT 0,
  `BankAccID` INT DEFAULT NULL,
  `UserID` INT DEFAULT 0,
  `LocationID` INT DEFAULT 0,
  `Currency` INT DEFAULT 0,
  `ToGCRate` DOUBLE DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `c_doctors_covered` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `StaffID` INT DEFAULT 0,
  `DateDone` DATE DEFAULT NULL,
  `Name_HCP` VARCHAR(255) DEFAULT '',
  `Specialty` VARCHAR(255) DEFAULT '',
  `Class` VARCHAR(255) DEFAULT '',
  `SR` VARCHAR(255) DEFAULT '',
  `Products` VARCHAR(255) DEFAULT '',
  `UserID` INT DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `c_pxpmv_covered` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `StaffID` INT DEFAULT 0,
  `DateDone` DATE DEFAULT NULL,
  `Name_PXPMV` VARCHAR(255) DEFAULT '',
  `Sales_N` DOUBLE DEFAULT 0,
  `Inv_No` VARCHAR(255) DEFAULT '',
  `Recovery_N` DOUBLE DEFAULT 0,
  `Retrieved_No` VARCHAR(255) DEFAULT '',
  `UserID` INT DEFAULT 0,
  `Name_HCP` VARCHAR(255) DEFAULT '',
  `Specialty` VARCHAR(255) DEFAULT '',
  `Class` VARCHAR(255) DEFAULT '',
  `SR` VARCHAR(255) DEFAULT '',
  `Products` VARCHAR(255) DEFAULT '',
  PRIMARY KEY (`ID`)
);

CREATE TABLE `categories` (
  `CategoryID` INT NOT NULL AUTO_INCREMENT,
  `Name` VARCHAR(255) DEFAULT '',
  PRIMARY KEY (`CategoryID`)
);

CREATE TABLE `class` (
  `ClassID` INT NOT NULL AUTO_INCREMENT,
  `Name` VARCHAR(255) DEFAULT '',
  `Status` INT DEFAULT 1,
  PRIMARY KEY (`ClassID`)
);

CREATE TABLE `company_budget` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Description` TEXT DEFAULT '',
  `Currency` INT DEFAULT 0,
  `ShowDashBaord` INT DEFAULT 0,
  `StartDate` DATE DEFAULT NULL,
  `StopDate` DATE DEFAULT NULL,
  `TargetSales` DOUBLE DEFAULT 0,
  `TargetIncome` DOUBLE DEFAULT 0,
  `TargetPVoucher` DOUBLE DEFAULT 0,
  `TargetExpense` DOUBLE DEFAULT 0,
  `Type` INT DEFAULT 0,
  `LocationID` INT DEFAULT 0,
  `ActualSales` DOUBLE DEFAULT 0,
  `ActualPayout` DOUBLE DEFAULT 0,
  `UserID` INT DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `company_budgetitem` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `BID` INT DEFAULT 0,
  `Type` INT DEFAULT 0,
  `Amount` DOUBLE DEFAULT 0,
  `CategoryID` INT DEFAULT 0,
  `SubCategoryID` INT DEFAULT 0,
  `ActualPayout` DOUBLE DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `companyinfo` (
  `LogoPath` VARCHAR(255) DEFAULT '',
  `CompanyName` VARCHAR(255) DEFAULT '',
  `CompanySlogan` VARCHAR(255) DEFAULT '',
  `LegalRNo` VARCHAR(255) DEFAULT '',
  `Services` VARCHAR(255) DEFAULT '',
  `ContactName` VARCHAR(255) DEFAULT '',
  `Address` TEXT DEFAULT '',
  `State_Region` VARCHAR(255) DEFAULT '',
  `Country` VARCHAR(255) DEFAULT '',
  `OfficePhone` VARCHAR(255) DEFAULT '',
  `MobilePhone` VARCHAR(255) DEFAULT '',
  `Email` VARCHAR(255) DEFAULT '',
  `Website` VARCHAR(255) DEFAULT '',
  `ClientID` INT DEFAULT 0,
  `Fax` VARCHAR(255) DEFAULT ''
);

CREATE TABLE `companypref` (
  `ConfigID` INT NOT NULL,
  `lang` VARCHAR(255) DEFAULT '',
  `MultiOfficeLocation` INT DEFAULT 0,
  `MultiCurrency` INT DEFAULT 0,
  `AccrualAccounting` INT DEFAULT 0,
  `AccountingPeriodEnds` VARCHAR(255) DEFAULT '2004-12-31',
  `AllowAccessAPI` INT DEFAULT 0,
  `TrackGeoLocation` INT DEFAULT 0,
  `PayrollMode` INT DEFAULT 0,
  `SupplierAttachedToLocation` INT DEFAULT 0,
  `CustomerAttachedToLocation` INT DEFAULT 0,
  `UsersAttachedToWareHouse` INT DEFAULT 0,
  `StockCostValuationMethod` INT DEFAULT 0,
  `UseProductsAttributes` INT DEFAULT 0,
  `SessionTimeOut` INT DEFAULT 0,
  `TimeRestrictedAccess` INT DEFAULT 0,
  `forcessl` INT DEFAULT 0,
  `BackupFrequency` INT DEFAULT 0,
  `SMSScheduleEnabled` INT DEFAULT 0,
  `SendSMSCustomerBirthday` INT DEFAULT 0,
  `SMSCustomerBirthday` TEXT DEFAULT '',
  `SendMailCustomerBirthday` INT DEFAULT 0,
  `MailCustomerBirthdaySubject` VARCHAR(255) DEFAULT '',
  `MailCustomerBirthday` TEXT DEFAULT '',
  `SendWelcomeSMSCustomer` INT DEFAULT 0,
  `SMSCustomerWelcome` TEXT DEFAULT '',
  `SendWelcomeMailCustomer` INT DEFAULT 0,
  `MailCustomerWelcomeSubject` VARCHAR(255) DEFAULT '',
  `MailCustomerWelcome` TEXT DEFAULT '',
  `UnwantedModuleGrps` VARCHAR(255) DEFAULT '',
  `TZone` VARCHAR(255) DEFAULT '',
  `RenderServices` INT DEFAULT 0,
  `UseRawMaterials` INT DEFAULT 0,
  `BuySellProducts` INT DEFAULT 0,
  `ProduceProducts` INT DEFAULT 0,
  `TaxEnabled` INT DEFAULT 0,
  `VatRate` DOUBLE DEFAULT 0,
  `VatInclusive` INT DEFAULT 0,
  `DateFormart` VARCHAR(255) DEFAULT '',
  `EvetBroadCastAllowed` INT DEFAULT 0,
  `SMSNotiBroadCastAllowed` INT DEFAULT 0,
  `EMailNotiBroadCastAllowed` INT DEFAULT 0,
  `CompanyLabel` VARCHAR(255) DEFAULT '',
  `Office_LocationLabel` VARCHAR(255) DEFAULT '',
  `DepartmentLabel` VARCHAR(255) DEFAULT '',
  `UserLabel` VARCHAR(255) DEFAULT '',
  `StaffLabel` VARCHAR(255) DEFAULT '',
  `WareHouseLabel` VARCHAR(255) DEFAULT '',
  `SupplierLabel` VARCHAR(255) DEFAULT '',
  `ProductLabel` VARCHAR(255) DEFAULT '',
  `ServiceLabel` VARCHAR(255) DEFAULT '',
  `ApptLabel` VARCHAR(255) DEFAULT '',
  `MaterialLabel` VARCHAR(255) DEFAULT '',
  `CategoryLabel` VARCHAR(255) DEFAULT '',
  `ClassLabel` VARCHAR(255) DEFAULT '',
  `DefaultWalkinCustomerName` VARCHAR(255) DEFAULT '',
  `CustomerLabel` VARCHAR(255) DEFAULT '',
  `ContactNameLabel` VARCHAR(255) DEFAULT '',
  `CompanyNameLabel` VARCHAR(255) DEFAULT '',
  `WebsiteLabel` VARCHAR(255) DEFAULT '',
  `SpecialNotesLabel` VARCHAR(255) DEFAULT '',
  `PatronizationLabel` VARCHAR(255) DEFAULT '',
  `SalesLabel` VARCHAR(255) DEFAULT '',
  `InvoiceLabel` VARCHAR(255) DEFAULT '',
  `QuotationLabel` VARCHAR(255) DEFAULT '',
  `FundNoteLabel` VARCHAR(255) DEFAULT '',
  `WayBillLabel` VARCHAR(255) DEFAULT '',
  `ThankYouMessage` TEXT DEFAULT '',
  `PrintLayout` INT DEFAULT 0,
  `PrintLayout3` INT DEFAULT 0,
  `PrintLayout2` INT DEFAULT 0,
  `PrintLayout4` INT DEFAULT 0,
  `PrintLayout5` INT DEFAULT 0,
  `LinePrinterFontSize` INT DEFAULT 0,
  `LinePrinterWidth` DOUBLE DEFAULT 0,
  `PrintPageFontFamily` VARCHAR(255) DEFAULT 'Arial,Tahoma,Helvetica,sans-serif',
  `PrintHeader` INT DEFAULT 0,
  `NoPrintHeaderOffset` DOUBLE DEFAULT 0,
  `PrintHeaderStyle` INT DEFAULT 0,
  `PrintCompanyLogo` INT DEFAULT 0,
  `PrintCompanyName` INT DEFAULT 0,
  `PrintLocationNameAsCompanyName` INT DEFAULT 0,
  `PrintLocationSpecific` INT DEFAULT 0,
  `PrintWaterMark` INT DEFAULT 0,
  `ShowCustomerInfoOnPrintout` INT DEFAULT 0,
  `ShowCustomerBalanceOnPrintout` INT DEFAULT 0,
  `ShowCustomerBalanceBFCDOnPrintout` INT DEFAULT 0,
  `ShowCASH_CREDITonInvoice` INT DEFAULT 0,
  `InvoicePrintWareHouse` INT DEFAULT 0,
  `ShowProductsDescInInv` INT DEFAULT 0,
  `ShowProductsImageInInv` INT DEFAULT 0,
  `LogShowReopenedPrintouts` INT DEFAULT 0,
  `PrintedTransactionAuthenticity` INT DEFAULT 0,
  `PrintedTransactionAuthenticityBCode` VARCHAR(255) DEFAULT '',
  `ExpenseAutoApproved` INT DEFAULT 0,
  `PVoucherAutoApproved` INT DEFAULT 0,
  `BankLodgementAutoApproved` INT DEFAULT 0,
  `EnforceSupplierCreditLimitation` INT DEFAULT 0,
  `SupplierJournalAutoExpense` INT DEFAULT 0,
  `StockExpires` INT DEFAULT 0,
  `BarcodeScanner` INT DEFAULT 0,
  `MailEnabled` INT DEFAULT 0,
  `EmailCustomerTransaction` INT DEFAULT 0,
  `EmailCustomerTransactionPDF` INT DEFAULT 0,
  `MailProvider` INT DEFAULT 0,
  `MailUserName` VARCHAR(255) DEFAULT '',
  `MailHost` VARCHAR(255) DEFAULT '',
  `MailPort` INT DEFAULT 0,
  `MailUseSSL` INT DEFAULT 0,
  `MailByUsersAcctEnabled` INT DEFAULT 0,
  `BCCAllMailToUserName` INT DEFAULT 0,
  `SMSEnabled` INT DEFAULT 0,
  `SMSSender` VARCHAR(255) DEFAULT '',
  `SMSAPIURL` VARCHAR(255) DEFAULT '',
  `SMSMultiple` INT DEFAULT 0,
  `SMSCustomerTransaction` INT DEFAULT 0,
  `SMSInvoice` TEXT DEFAULT '',
  `SMSInvoiceW` TEXT DEFAULT '',
  `SMSReceipt` TEXT DEFAULT '',
  `SMSFundNote` TEXT DEFAULT '',
  `InvoiceRevertionLimit` INT DEFAULT 3,
  `ReceiptRevertionLimit` INT DEFAULT 1,
  `JournalRevertionLimit` INT DEFAULT 3,
  `ExpenseEditLimit` INT DEFAULT 7,
  `StockIntakeEditLimit` INT DEFAULT 7,
  `BankTransRevertionLimit` INT DEFAULT 3,
  `TrackServiceParticipants` INT DEFAULT 0,
  `MaterialUsageRenderedService` INT DEFAULT 0,
  `EnforceCreditLimitation` INT DEFAULT 0,
  `CustomerMobileNumberCompulsory` INT DEFAULT 0,
  `UniqueMobileNumbers` INT DEFAULT 0,
  `MobileNumberLength` INT DEFAULT 0,
  `CustomerEmailCompulsory` INT DEFAULT 0,
  `UniqueCustomerEmails` INT DEFAULT 0,
  `CustomerCoyNameUse` INT DEFAULT 0,
  `CustomerCoyNameCompulsory` INT DEFAULT 0,
  `UniqueCustomerCoyName` INT DEFAULT 0,
  `UseDefaultRegisteredCustomer` INT DEFAULT 0,
  `UseWalkinCustomer` INT DEFAULT 0,
  `AllowAddNotesToInvoiceItems` INT DEFAULT 0,
  `CustomersCanProdSpecDiscRate` INT DEFAULT 0,
  `AllowDiscountPriceLevels` INT DEFAULT 0,
  `CheckPreventSellingBelowCost` INT DEFAULT 0,
  `AllowWholeSalePriceSwitching` INT DEFAULT 0,
  `AllowSellingPriceVariation` INT DEFAULT 0,
  `AutoPriceDPlaces` INT DEFAULT 0,
  `BuyNXqtyGetNFree` INT DEFAULT 0,
  `InvoicedItemsNeedWHMApproval` INT DEFAULT 0,
  `ShowOnlyStockAvailableInInvoicing` INT DEFAULT 0,
  `InvoicedItemsAutoSupplied` INT DEFAULT 0,
  `UseVisualInvoicing` INT DEFAULT 0,
  `CustomersMakePaymentsDuringInvoicing` INT DEFAULT 0,
  `DefaultPaymentMethod` INT DEFAULT 0,
  `RegCustomerPaysComplete` INT DEFAULT 0,
  `CustomersCanGetDiscountDuringInvoicing` INT DEFAULT 0,
  `DirectDiscountEntryAllowed` INT DEFAULT 0,
  `AllowItemDiscountsOnWrite` INT DEFAULT 0,
  `ShowItemDiscountsOnPrintout` INT DEFAULT 0,
  `SpecialDiscountAllowed` INT DEFAULT 0,
  `PointAccuSystem` INT DEFAULT 0,
  `InvoiceToPointRate` VARCHAR(255) DEFAULT '100=1',
  `PointToDiscountRate` VARCHAR(255) DEFAULT '',
  `MinimumPointsRequired` INT DEFAULT 0,
  `SendPointsEarnedSMS` INT DEFAULT 0,
  `SendPointsEarnedEMail` INT DEFAULT 0,
  `CR_Allowed` INT DEFAULT 0,
  `CR_Commision` DOUBLE DEFAULT 0,
  `CR_MinimumAmount` DOUBLE DEFAULT 0,
  `CR_MaxFrequency` INT DEFAULT 0,
  `PrintCSS` TEXT DEFAULT '',
  `PrintJS` TEXT DEFAULT '',
  `Currency` INT DEFAULT 0,
  `NormalPrinterWidth` DOUBLE DEFAULT 0,
  `NormalPrinterHeight` DOUBLE DEFAULT 0,
  `MailPassword` VARCHAR(255) DEFAULT '',
  `MailDailyReportEnabled` INT DEFAULT 0,
  `CanUseDemoDB` INT DEFAULT 0,
  `CustomersCanInvoiceAmountDiscRate` INT DEFAULT 0,
  `LastUpdate` DATETIME DEFAULT NULL,
  PRIMARY KEY (`ConfigID`)
);

CREATE TABLE `currency` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Name` VARCHAR(255) DEFAULT '',
  `Word` VARCHAR(255) DEFAULT '',
  `HtmlEntity` VARCHAR(255) DEFAULT '',
  `Country` VARCHAR(255) DEFAULT '',
  `ToGCRate` DOUBLE DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `customer_dlevel` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `PercentDiscount` DOUBLE DEFAULT 0,
  `Name` VARCHAR(255) DEFAULT '',
  PRIMARY KEY (`ID`)
);

CREATE TABLE `customers` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `CurrentBal` DOUBLE DEFAULT 0,
  `PointBal` DOUBLE DEFAULT 0,
  `Status` INT DEFAULT 1,
  `UserID` INT DEFAULT 0,
  `LocationID` INT DEFAULT 0,
  `Title` VARCHAR(255) DEFAULT '',
  `FirstName` VARCHAR(255) DEFAULT '',
  `MiddleName` VARCHAR(255) DEFAULT '',
  `LastName` VARCHAR(255) DEFAULT '',
  `CompanyName` VARCHAR(255) DEFAULT '',
  `MobileNumber` VARCHAR(255) DEFAULT '',
  `Address` TEXT DEFAULT '',
  `State_Region` VARCHAR(255) DEFAULT '',
  `Country` VARCHAR(255) DEFAULT '',
  `SDiscount` TEXT DEFAULT '',
  `IADiscount` DOUBLE DEFAULT 0,
  `PriceDiscountPercent` DOUBLE DEFAULT 0,
  `Email` VARCHAR(255) DEFAULT '',
  `CanReceiveEmail` INT DEFAULT 0,
  `PriceDiscountLevel` DOUBLE DEFAULT 0,
  `Sex` VARCHAR(255) DEFAULT '',
  `Website` VARCHAR(255) DEFAULT '',
  `CreditLimit` DOUBLE DEFAULT 0,
  `PhoneNumber` VARCHAR(255) DEFAULT '',
  `LTID` INT DEFAULT 0,
  `LTType` INT DEFAULT 0,
  `CommisionCount` INT DEFAULT 0,
  `DateOfBirth` DATE DEFAULT NULL,
  `DateReg` DATE DEFAULT NULL,
  `LastTransDate` DATE DEFAULT NULL,
  `OF_ID` INT DEFAULT 0,
  `Photo` VARCHAR(255) DEFAULT '',
  `Notes` TEXT DEFAULT '',
  `ReferredBy` INT DEFAULT 0,
  `CanReceiveSMS` INT DEFAULT 0,
  `LastUpdate` DATETIME DEFAULT NULL,
  `SalesTargets` TEXT DEFAULT NULL,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `customers1` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `LocationID` INT DEFAULT 0,
  `Name` VARCHAR(255) DEFAULT '',
  `Address` TEXT DEFAULT '',
  `Mobile` VARCHAR(255) DEFAULT '',
  `DateTime` DATETIME DEFAULT NULL,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `customers_cust` (
  `__ID` INT NOT NULL,
  PRIMARY KEY (`__ID`)
);

CREATE TABLE `customers_cust_fields` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `FieldLabel` VARCHAR(255) DEFAULT '',
  `FieldName` VARCHAR(255) DEFAULT '',
  `DataType` VARCHAR(255) DEFAULT '',
  `Length` INT DEFAULT 0,
  `ListValues` TEXT DEFAULT '',
  `DisplayOrder` INT DEFAULT 0,
  `DisplayPosition` INT DEFAULT 0,
  `ShowSearch` INT DEFAULT 0,
  `ShowView` INT DEFAULT 0,
  `ShowQuickForm` INT DEFAULT 0,
  `ShowWrite` INT DEFAULT 0,
  `ShowOnPrintOut` INT DEFAULT 0,
  `EditOnPrintPage` INT DEFAULT 0,
  `PrintableOnPrintPage` INT DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `customquery` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Description` TEXT DEFAULT '',
  `Type` INT DEFAULT 0,
  `DS` INT DEFAULT 0,
  `ModulePath` VARCHAR(255) DEFAULT '',
  `UID` INT DEFAULT 0,
  `Query` TEXT DEFAULT '',
  PRIMARY KEY (`ID`)
);

CREATE TABLE `customquery_m` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Description` TEXT DEFAULT '',
  `Type` INT DEFAULT 0,
  `UID` INT DEFAULT 0,
  `DSIDS` TEXT DEFAULT '',
  `Query` TEXT DEFAULT '',
  PRIMARY KEY (`ID`)
);

CREATE TABLE `depts` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Name` VARCHAR(255) DEFAULT '',
  `Functions` VARCHAR(255) DEFAULT '',
  PRIMARY KEY (`ID`)
);

CREATE TABLE `expense_category` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Name` VARCHAR(255) DEFAULT '',
  `Status` INT DEFAULT 1,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `expense_subcategory` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Name` VARCHAR(255) DEFAULT '',
  `CategoryID` INT DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `expensies` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Amount` DOUBLE DEFAULT 0,
  `ToGCRate` DOUBLE DEFAULT 0,
  `FundFrom` INT DEFAULT 0,
  `Approved` INT DEFAULT 0,
  `UserID` INT DEFAULT 0,
  `DateTime` DATE DEFAULT NULL,
  `LocationID` INT DEFAULT 0,
  `SubCategoryID` INT DEFAULT 0,
  `Currency` INT DEFAULT 0,
  `DateTimeRegistered` DATE DEFAULT NULL,
  `DateTimeRegistered_` TIME DEFAULT NULL,
  `Beneficiary` VARCHAR(255) DEFAULT '',
  `Purpose` TEXT DEFAULT '',
  `DateApproved` DATETIME DEFAULT NULL,
  `ApprovedBy` INT DEFAULT 0,
  `Comment` TEXT DEFAULT '',
  `CategoryID` INT DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `fixedassets` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `ApprDepr` DOUBLE DEFAULT 0,
  `Amount` DOUBLE DEFAULT 0,
  `Status` INT DEFAULT 0,
  `DeptID` INT DEFAULT 0,
  `LocationID` INT DEFAULT 0,
  `MakeModel` VARCHAR(255) DEFAULT '',
  `DatePurchased` DATE DEFAULT NULL,
  `UsefullLIfeSpanYears` INT DEFAULT 0,
  `CatalogNo` VARCHAR(255) DEFAULT '',
  `Vendor` VARCHAR(255) DEFAULT '',
  `SalvageValue` DOUBLE DEFAULT 0,
  `AssetClass` VARCHAR(255) DEFAULT '',
  `ManufacturerSN` VARCHAR(255) DEFAULT '',
  `Frequency` VARCHAR(255) DEFAULT '',
  `Remarks` TEXT DEFAULT '',
  `Method` VARCHAR(255) DEFAULT '',
  `Photo` VARCHAR(255) DEFAULT '',
  `DateTime` DATETIME DEFAULT NULL,
  `UserID` INT DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `fixedassets_depre` (
  `AssetID` INT DEFAULT 0,
  `DepreciationDate` DATE DEFAULT NULL,
  `Amount` DOUBLE DEFAULT 0,
  `JournalID` INT DEFAULT 0
);

-- the posted forms already saved, by user, page and the time the form was issued (HtmlFormFields.checkResubmission)
CREATE TABLE `formlog` (
  `FormID` VARCHAR(255) NOT NULL,
  `UID` INT DEFAULT 0,
  `LastUpdate` DATETIME DEFAULT NULL,
  PRIMARY KEY (`FormID`)
);

CREATE TABLE `invoice` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Total` DOUBLE DEFAULT 0,
  `Vat` DOUBLE DEFAULT 0,
  `DateTime` DATE DEFAULT NULL,
  `LocationID` INT DEFAULT 0,
  `DateTime_` TIME DEFAULT NULL,
  `UserID` INT DEFAULT 0,
  `Notes` TEXT DEFAULT '',
  `Currency` INT DEFAULT 0,
  `LTID` INT DEFAULT 0,
  `LTType` INT DEFAULT 0,
  `DateLastEdited` DATETIME DEFAULT NULL,
  `ToGCRate` DOUBLE DEFAULT 0,
  `CurrentBal` DOUBLE DEFAULT 0,
  `CustomerID` INT DEFAULT 0,
  `Discount` DOUBLE DEFAULT 0,
  `DateTimeWritten` DATE DEFAULT NULL,
  `DateTimeWritten_` TIME DEFAULT NULL,
  `CustomerIDA` INT DEFAULT 0,
  `Supplied` INT DEFAULT 0,
  `Paid` DOUBLE DEFAULT 0,
  `ReceiptID` INT DEFAULT 0,
  `CR_JournalID` INT DEFAULT 0,
  `ReceiptID2` INT DEFAULT 0,
  `OF_ID` INT DEFAULT 0,
  `VatInclusive` INT DEFAULT 0,
  `DPaymentDue` DATE DEFAULT NULL,
  `SRPartReg` INT DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `invoice_cust` (
  `__ID` INT NOT NULL,
  PRIMARY KEY (`__ID`)
);

CREATE TABLE `invoice_cust_fields` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `FieldLabel` VARCHAR(255) DEFAULT '',
  `FieldName` VARCHAR(255) DEFAULT '',
  `DataType` VARCHAR(255) DEFAULT '',
  `Length` INT DEFAULT 0,
  `ListValues` TEXT DEFAULT '',
  `DisplayOrder` INT DEFAULT 0,
  `DisplayPosition` INT DEFAULT 0,
  `ShowSearch` INT DEFAULT 0,
  `ShowView` INT DEFAULT 0,
  `ShowQuickForm` INT DEFAULT 0,
  `ShowWrite` INT DEFAULT 0,
  `ShowOnPrintOut` INT DEFAULT 0,
  `EditOnPrintPage` INT DEFAULT 0,
  `PrintableOnPrintPage` INT DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `invoice_d` LIKE `invoice`;
ALTER TABLE `invoice_d` MODIFY `ID` INT NOT NULL;

CREATE TABLE `invoice_e` (
  `ID` INT DEFAULT 0,
  `Total` DOUBLE DEFAULT 0,
  `Vat` DOUBLE DEFAULT 0,
  `DateTime` DATE DEFAULT NULL,
  `LocationID` INT DEFAULT 0,
  `DateTime_` TIME DEFAULT NULL,
  `UserID` INT DEFAULT 0,
  `Notes` TEXT DEFAULT '',
  `Currency` INT DEFAULT 0,
  `LTID` INT DEFAULT 0,
  `LTType` INT DEFAULT 0,
  `DateLastEdited` DATETIME DEFAULT NULL,
  `ToGCRate` DOUBLE DEFAULT 0,
  `CurrentBal` DOUBLE DEFAULT 0,
  `CustomerID` INT DEFAULT 0,
  `Discount` DOUBLE DEFAULT 0,
  `DateTimeWritten` DATE DEFAULT NULL,
  `DateTimeWritten_` TIME DEFAULT NULL,
  `CustomerIDA` INT DEFAULT 0,
  `Supplied` INT DEFAULT 0,
  `Paid` DOUBLE DEFAULT 0,
  `ReceiptID` INT DEFAULT 0,
  `CR_JournalID` INT DEFAULT 0,
  `ReceiptID2` INT DEFAULT 0,
  `OF_ID` INT DEFAULT 0,
  `VatInclusive` INT DEFAULT 0,
  `DPaymentDue` DATE DEFAULT NULL,
  `SRPartReg` INT DEFAULT 0,
  `EditSN` INT NOT NULL,
  `Reason` TEXT DEFAULT '',
  PRIMARY KEY (`EditSN`)
);

CREATE TABLE `invoicep` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `DateTime` DATE DEFAULT NULL,
  `LocationID` INT DEFAULT 0,
  `CustomerIDA` INT DEFAULT 0,
  `CustomerID` INT DEFAULT 0,
  `OF_ID` INT DEFAULT 0,
  `UserID` INT DEFAULT 0,
  `Currency` INT DEFAULT 0,
  `Notes` TEXT DEFAULT '',
  `Total` DOUBLE DEFAULT 0,
  `Vat` DOUBLE DEFAULT 0,
  `DateTime_` TIME DEFAULT NULL,
  `ToGCRate` DOUBLE DEFAULT 0,
  `Discount` DOUBLE DEFAULT 0,
  `QValidTo` DATE DEFAULT NULL,
  `VatInclusive` INT DEFAULT 0,
  `DateTimeWritten` DATE DEFAULT NULL,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `invoicep_cust` (
  `__ID` INT NOT NULL,
  PRIMARY KEY (`__ID`)
);

CREATE TABLE `invoicep_cust_fields` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `FieldLabel` VARCHAR(255) DEFAULT '',
  `FieldName` VARCHAR(255) DEFAULT '',
  `DataType` VARCHAR(255) DEFAULT '',
  `Length` INT DEFAULT 0,
  `ListValues` TEXT DEFAULT '',
  `DisplayOrder` INT DEFAULT 0,
  `DisplayPosition` INT DEFAULT 0,
  `ShowSearch` INT DEFAULT 0,
  `ShowView` INT DEFAULT 0,
  `ShowQuickForm` INT DEFAULT 0,
  `ShowWrite` INT DEFAULT 0,
  `ShowOnPrintOut` INT DEFAULT 0,
  `EditOnPrintPage` INT DEFAULT 0,
  `PrintableOnPrintPage` INT DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `invoicep_d` LIKE `invoicep`;
ALTER TABLE `invoicep_d` MODIFY `ID` INT NOT NULL;

CREATE TABLE `journals` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `DateTime` DATE DEFAULT NULL,
  `DateTime_` TIME DEFAULT NULL,
  `Issuedby` VARCHAR(255) DEFAULT '',
  `LocationID` INT DEFAULT 0,
  `Remarks` TEXT DEFAULT '',
  `Currency` INT DEFAULT 0,
  `Amount` DOUBLE DEFAULT 0,
  `LTID` INT DEFAULT 0,
  `LTType` INT DEFAULT 0,
  `Date` DATE DEFAULT NULL,
  `ToGCRate` DOUBLE DEFAULT 0,
  `CurrentBal` DOUBLE DEFAULT 0,
  `Type` INT DEFAULT 0,
  `CustomerID` INT DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `journals_d` LIKE `journals`;
ALTER TABLE `journals_d` MODIFY `ID` INT NOT NULL;

CREATE TABLE `key` (
  `Key` VARCHAR(255) DEFAULT '',
  `DateTime` DATETIME DEFAULT NULL,
  `DateTimeLong` BIGINT DEFAULT 0,
  `Version` VARCHAR(255) DEFAULT '',
  `Build` VARCHAR(255) DEFAULT ''
);

CREATE TABLE `level` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Description` TEXT DEFAULT '',
  `Grade` VARCHAR(255) DEFAULT '',
  `GrossAnnualSalary` DOUBLE DEFAULT 0,
  `BasicSalary` DOUBLE DEFAULT 0,
  `PayrollItems` TEXT DEFAULT '',
  `PayrollValues` TEXT DEFAULT '',
  PRIMARY KEY (`ID`)
);

CREATE TABLE `mailschedules` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `UserID` INT DEFAULT 0,
  `Description` TEXT DEFAULT '',
  `ScheduleDateTime` DATETIME DEFAULT NULL,
  `Min` VARCHAR(255) DEFAULT '',
  `Hou` VARCHAR(255) DEFAULT '',
  `Day` VARCHAR(255) DEFAULT '',
  `WeD` VARCHAR(255) DEFAULT '',
  `Mon` VARCHAR(255) DEFAULT '',
  `SendUsing` INT DEFAULT 0,
  `Subject` VARCHAR(255) DEFAULT '',
  `Message` TEXT DEFAULT '',
  `ToField` VARCHAR(255) DEFAULT '',
  `CustomQuery` TEXT DEFAULT '',
  `DateTimeLastExecuted` DATETIME DEFAULT NULL,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `mailtemplate` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `DateTime` DATETIME DEFAULT NULL,
  `SenderID` INT DEFAULT 0,
  `Name` VARCHAR(255) DEFAULT '',
  `Path` VARCHAR(255) DEFAULT '',
  PRIMARY KEY (`ID`)
);

CREATE TABLE `message` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `ReceiverID` INT DEFAULT 0,
  `DateTime` DATE DEFAULT NULL,
  `DateTime_` TIME DEFAULT NULL,
  `SenderID` INT DEFAULT 0,
  `Name` VARCHAR(255) DEFAULT '',
  `Subject` VARCHAR(255) DEFAULT '',
  `Path` VARCHAR(255) DEFAULT '',
  `Status` INT DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `messagesent` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `DateTime` DATE DEFAULT NULL,
  `DateTime_` TIME DEFAULT NULL,
  `SenderID` INT DEFAULT 0,
  `ReceiverIDS` TEXT DEFAULT '',
  `Subject` VARCHAR(255) DEFAULT '',
  `Path` VARCHAR(255) DEFAULT '',
  PRIMARY KEY (`ID`)
);

CREATE TABLE `notifiableevents_email` (
  `UserID` INT DEFAULT 0,
  `EventID` INT DEFAULT 0
);

CREATE TABLE `notifiableevents_sms` (
  `UserID` INT DEFAULT 0,
  `EventID` INT DEFAULT 0
);

CREATE TABLE `notifiableevents_subscription` (
  `UserID` INT DEFAULT 0,
  `EventID` INT DEFAULT 0
);

CREATE TABLE `notificationqueue` (
  `UserID` INT DEFAULT 0,
  `Message` TEXT DEFAULT '',
  `DetailsLink` TEXT DEFAULT ''
);

CREATE TABLE `off_locations` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Name` VARCHAR(255) DEFAULT '',
  `LCurrency` INT DEFAULT 0,
  `Address` TEXT DEFAULT '',
  `PhoneNumber` VARCHAR(255) DEFAULT '',
  `OfficeEmail` VARCHAR(255) DEFAULT '',
  `OfficeWebsite` VARCHAR(255) DEFAULT '',
  `Status` INT DEFAULT 1,
  `SalesTargets` TEXT DEFAULT NULL,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `payrollitems` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Mode` INT DEFAULT 0,
  `Percent` DOUBLE DEFAULT 0,
  `Amount` DOUBLE DEFAULT 0,
  `Type` INT DEFAULT 0,
  `Name` VARCHAR(255) DEFAULT '',
  `Description` TEXT DEFAULT '',
  `Qty` DOUBLE DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `payrollscheduleditems` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Date` DATE DEFAULT NULL,
  `Date_` TIME DEFAULT NULL,
  `DateTime` DATE DEFAULT NULL,
  `DateTime_` TIME DEFAULT NULL,
  `Status` INT DEFAULT 0,
  `ScheduleID` INT DEFAULT 0,
  `StaffID` INT DEFAULT 0,
  `ItemID` INT DEFAULT 0,
  `Type` INT DEFAULT 0,
  `Mode` INT DEFAULT 0,
  `Amount` DOUBLE DEFAULT 0,
  `Percent` DOUBLE DEFAULT 0,
  `Qty` DOUBLE DEFAULT 0,
  `Remark` TEXT DEFAULT '',
  `UserID` INT DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `payrollschedules` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `DateTime` DATE DEFAULT NULL,
  `DateTime_` TIME DEFAULT NULL,
  `StaffID` INT DEFAULT 0,
  `GrossPay` DOUBLE DEFAULT 0,
  `TotalDeductions` DOUBLE DEFAULT 0,
  `UserID` INT DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `pettycash` (
  `UserID` INT DEFAULT 0,
  `CurrentBal` DOUBLE DEFAULT 0,
  `LTID` INT DEFAULT 0,
  `LastTransDate` DATETIME DEFAULT NULL,
  UNIQUE KEY (`UserID`)
);

CREATE TABLE `pettycashitem` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Amount` DOUBLE DEFAULT 0,
  `Currency` INT DEFAULT 0,
  `LocationID` INT DEFAULT 0,
  `Type` INT DEFAULT 0,
  `DateTime` DATE DEFAULT NULL,
  `DateTime_` TIME DEFAULT NULL,
  `Purpose` TEXT DEFAULT '',
  `ToGCRate` DOUBLE DEFAULT 0,
  `UserID` INT DEFAULT 0,
  `Date` DATE DEFAULT NULL,
  `CategoryID` INT DEFAULT 0,
  `SubCategoryID` INT DEFAULT 0,
  `LTID` INT DEFAULT 0,
  `CurrentBal` DOUBLE DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `pointslog` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `PType` INT DEFAULT 0,
  `Rate1` DOUBLE DEFAULT 0,
  `Rate2` DOUBLE DEFAULT 0,
  `Points` DOUBLE DEFAULT 0,
  `CustomerID` INT DEFAULT 0,
  `DateTime` DATE DEFAULT NULL,
  `DateTime_` TIME DEFAULT NULL,
  `Balance` DOUBLE DEFAULT 0,
  `InvoiceID` INT DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `porder_b` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `DateRegistered` DATE DEFAULT NULL,
  `SupplierID` INT DEFAULT 0,
  `LocationID` INT DEFAULT 0,
  `ANotes` TEXT DEFAULT '',
  `Currency` INT DEFAULT 0,
  `DateofOrder` DATE DEFAULT NULL,
  `Amount` DOUBLE DEFAULT 0,
  `UserID` INT DEFAULT 0,
  `DateRegistered_` TIME DEFAULT NULL,
  `ToGCRate` DOUBLE DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `porder_b_cust` (
  `__ID` INT NOT NULL,
  PRIMARY KEY (`__ID`)
);

CREATE TABLE `porder_b_cust_fields` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `FieldLabel` VARCHAR(255) DEFAULT '',
  `FieldName` VARCHAR(255) DEFAULT '',
  `DataType` VARCHAR(255) DEFAULT '',
  `Length` INT DEFAULT 0,
  `ListValues` TEXT DEFAULT '',
  `DisplayOrder` INT DEFAULT 0,
  `DisplayPosition` INT DEFAULT 0,
  `ShowSearch` INT DEFAULT 0,
  `ShowView` INT DEFAULT 0,
  `ShowQuickForm` INT DEFAULT 0,
  `ShowWrite` INT DEFAULT 0,
  `ShowOnPrintOut` INT DEFAULT 0,
  `EditOnPrintPage` INT DEFAULT 0,
  `PrintableOnPrintPage` INT DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `porder_items` (
  `ID_` INT NOT NULL AUTO_INCREMENT,
  `POrderID` INT DEFAULT 0,
  `ItemType` INT DEFAULT 0,
  `ItemID` INT DEFAULT 0,
  `Item` VARCHAR(255) DEFAULT '',
  `Qty` DOUBLE DEFAULT 0,
  `UnitCostPrice` DOUBLE DEFAULT 0,
  `UOM` VARCHAR(255) DEFAULT '',
  PRIMARY KEY (`ID_`)
);

CREATE TABLE `prepriv` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `UserID` INT DEFAULT 0,
  `Modules` TEXT DEFAULT '',
  `Description` TEXT DEFAULT '',
  `DateTimeCreated` DATETIME DEFAULT NULL,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `prodparticipans` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `StockIntakeID` INT DEFAULT 0,
  `StaffID` INT DEFAULT 0,
  `RegisterdBy` INT DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `prodrequirements` (
  `ProductID` INT NOT NULL,
  `BaseQty` DOUBLE DEFAULT 0,
  `UserID` INT DEFAULT 0,
  `DateTime` DATETIME DEFAULT NULL,
  `RIDs` TEXT DEFAULT '',
  `RQtys` TEXT DEFAULT '',
  PRIMARY KEY (`ProductID`)
);

CREATE TABLE `products` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `LocationID` INT DEFAULT 0,
  `CategoryID` INT DEFAULT 1,
  `ClassID` INT DEFAULT 1,
  `Status` INT DEFAULT 1,
  `Price` DOUBLE DEFAULT 0,
  `Name` VARCHAR(255) DEFAULT '',
  `Barcode` VARCHAR(255) DEFAULT '',
  `BarcodeVaried` VARCHAR(255) DEFAULT '',
  `Description` TEXT DEFAULT '',
  `Measure` VARCHAR(255) DEFAULT '',
  `NXgetNFree` VARCHAR(255) DEFAULT '',
  `Taxable` INT DEFAULT 0,
  `ThumbImage` VARCHAR(255) DEFAULT '',
  `CPrice` DOUBLE DEFAULT 0,
  `PMarkup` DOUBLE DEFAULT 0,
  `ReOderLevel` DOUBLE DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `products_cust` (
  `__ID` INT NOT NULL,
  PRIMARY KEY (`__ID`)
);

CREATE TABLE `products_cust_fields` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `FieldLabel` VARCHAR(255) DEFAULT '',
  `FieldName` VARCHAR(255) DEFAULT '',
  `DataType` VARCHAR(255) DEFAULT '',
  `Length` INT DEFAULT 0,
  `ListValues` TEXT DEFAULT '',
  `DisplayOrder` INT DEFAULT 0,
  `DisplayPosition` INT DEFAULT 0,
  `ShowSearch` INT DEFAULT 0,
  `ShowView` INT DEFAULT 0,
  `ShowQuickForm` INT DEFAULT 0,
  `ShowWrite` INT DEFAULT 0,
  `ShowOnPrintOut` INT DEFAULT 0,
  `EditOnPrintPage` INT DEFAULT 0,
  `PrintableOnPrintPage` INT DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `productsitems` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `InvoiceID` INT DEFAULT 0,
  `StockID` INT DEFAULT 0,
  `WHApproved` VARCHAR(255) DEFAULT '',
  `Note` VARCHAR(255) DEFAULT '',
  `Qty` DOUBLE DEFAULT 0,
  `UnitPrice` DOUBLE DEFAULT 0,
  `UnitCostPrice` DOUBLE DEFAULT 0,
  `UnitPriceA` DOUBLE DEFAULT 0,
  `ItemDiscount` DOUBLE DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `productsitems_d` LIKE `productsitems`;
ALTER TABLE `productsitems_d` MODIFY `ID` INT NOT NULL;

CREATE TABLE `productsitems_e` (
  `ID` INT DEFAULT 0,
  `InvoiceID` INT DEFAULT 0,
  `StockID` INT DEFAULT 0,
  `WHApproved` VARCHAR(255) DEFAULT '',
  `Note` VARCHAR(255) DEFAULT '',
  `Qty` DOUBLE DEFAULT 0,
  `UnitPrice` DOUBLE DEFAULT 0,
  `UnitCostPrice` DOUBLE DEFAULT 0,
  `UnitPriceA` DOUBLE DEFAULT 0,
  `ItemDiscount` DOUBLE DEFAULT 0,
  `EditSN` INT DEFAULT 0
);

CREATE TABLE `productsitemsp` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `PInvoiceID` INT DEFAULT 0,
  `StockID` INT DEFAULT 0,
  `Note` VARCHAR(255) DEFAULT '',
  `Qty` DOUBLE DEFAULT 0,
  `UnitPrice` DOUBLE DEFAULT 0,
  `UnitPriceA` DOUBLE DEFAULT 0,
  `ItemDiscount` DOUBLE DEFAULT 0,
  `PIID` INT DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `productsitemsp_d` LIKE `productsitemsp`;
ALTER TABLE `productsitemsp_d` MODIFY `ID` INT NOT NULL;

CREATE TABLE `productsitemsp_e` (
  `ID` INT DEFAULT 0,
  `PInvoiceID` INT DEFAULT 0,
  `StockID` INT DEFAULT 0,
  `Note` VARCHAR(255) DEFAULT '',
  `Qty` DOUBLE DEFAULT 0,
  `UnitPrice` DOUBLE DEFAULT 0,
  `UnitPriceA` DOUBLE DEFAULT 0,
  `ItemDiscount` DOUBLE DEFAULT 0,
  `PIID` INT DEFAULT 0,
  `EditSN` INT DEFAULT 0
);

CREATE TABLE `pvoucher` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Amount` DOUBLE DEFAULT 0,
  `ToGCRate` DOUBLE DEFAULT 0,
  `Mode` INT DEFAULT 0,
  `BLTID` INT DEFAULT 0,
  `BLTType` INT DEFAULT 0,
  `DateRegistered` DATE DEFAULT NULL,
  `DateRegistered_` TIME DEFAULT NULL,
  `Date` DATE DEFAULT NULL,
  `Receiver` VARCHAR(255) DEFAULT '',
  `Purpose` TEXT DEFAULT '',
  `BankInfo` VARCHAR(255) DEFAULT '',
  `BCurrentBal` DOUBLE DEFAULT 0,
  `BankAccID` INT DEFAULT NULL,
  `Approved` INT DEFAULT 0,
  `LocationID` INT DEFAULT 0,
  `SubCategoryID` INT DEFAULT 0,
  `Currency` INT DEFAULT 0,
  `LTID` INT DEFAULT 0,
  `LTType` INT DEFAULT 0,
  `CustomerID` INT DEFAULT 0,
  `CurrentBal` DOUBLE DEFAULT 0,
  `SupplierJournalID` INT DEFAULT 0,
  `UserID` INT DEFAULT 0,
  `DateApproved` DATETIME DEFAULT NULL,
  `ApprovedBy` INT DEFAULT 0,
  `Comment` TEXT DEFAULT '',
  `CategoryID` INT DEFAULT 0,
  `SupplierID` INT DEFAULT 0,
  `PaymentMadeBy` VARCHAR(255) DEFAULT '',
  `PaymentApprovedBy` VARCHAR(255) DEFAULT '',
  `SLTID` INT DEFAULT 0,
  `SLTType` INT DEFAULT 0,
  `SCurrentBal` DOUBLE DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `rawmaterials` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Name` VARCHAR(255) DEFAULT '',
  `ReOderLevel` DOUBLE DEFAULT 0,
  `Measure` VARCHAR(255) DEFAULT '',
  `Status` INT DEFAULT 1,
  `Price` DOUBLE DEFAULT 0,
  `LocationID` INT DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `rawmaterials_cust` (
  `__ID` INT NOT NULL,
  PRIMARY KEY (`__ID`)
);

CREATE TABLE `rawmaterials_cust_fields` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `FieldLabel` VARCHAR(255) DEFAULT '',
  `FieldName` VARCHAR(255) DEFAULT '',
  `DataType` VARCHAR(255) DEFAULT '',
  `Length` INT DEFAULT 0,
  `ListValues` TEXT DEFAULT '',
  `DisplayOrder` INT DEFAULT 0,
  `DisplayPosition` INT DEFAULT 0,
  `ShowSearch` INT DEFAULT 0,
  `ShowView` INT DEFAULT 0,
  `ShowQuickForm` INT DEFAULT 0,
  `ShowWrite` INT DEFAULT 0,
  `ShowOnPrintOut` INT DEFAULT 0,
  `EditOnPrintPage` INT DEFAULT 0,
  `PrintableOnPrintPage` INT DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `rawmaterialsused` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `BatchID` INT DEFAULT 0,
  `StockID` INT DEFAULT 0,
  `Note` VARCHAR(255) DEFAULT '',
  `Qty` DOUBLE DEFAULT 0,
  `Currency` INT DEFAULT 0,
  `ToGCRate` DOUBLE DEFAULT 0,
  `UnitCostPrice` DOUBLE DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `rawmaterialsused_b` (
  `ID_` INT NOT NULL AUTO_INCREMENT,
  `BatchRefNo` VARCHAR(255) DEFAULT '',
  `DateTime` DATE DEFAULT NULL,
  `DateTime_` TIME DEFAULT NULL,
  `ANotes` TEXT DEFAULT '',
  `UserID` INT DEFAULT 0,
  PRIMARY KEY (`ID_`)
);

CREATE TABLE `receipts` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Amount` DOUBLE DEFAULT 0,
  `ToGCRate` DOUBLE DEFAULT 0,
  `PaymentMode` INT DEFAULT 0,
  `UserID` INT DEFAULT 0,
  `BLTID` INT DEFAULT 0,
  `BLTType` INT DEFAULT 0,
  `DateLastEdited` DATETIME DEFAULT NULL,
  `BankDate` DATE DEFAULT NULL,
  `BankDepositor` VARCHAR(255) DEFAULT '',
  `RefNo` VARCHAR(255) DEFAULT '',
  `BCurrentBal` DOUBLE DEFAULT 0,
  `BankAccID` INT DEFAULT NULL,
  `DateTime` DATE DEFAULT NULL,
  `LocationID` INT DEFAULT 0,
  `SubCategoryID` INT DEFAULT 0,
  `Currency` INT DEFAULT 0,
  `Purpose` TEXT DEFAULT '',
  `DateTime_` TIME DEFAULT NULL,
  `LTID` INT DEFAULT 0,
  `LTType` INT DEFAULT 0,
  `CurrentBal` DOUBLE DEFAULT 0,
  `CustomerID` INT DEFAULT 0,
  `CustomerIDA` INT DEFAULT 0,
  `BankPType` INT DEFAULT 0,
  `BankBranch` VARCHAR(255) DEFAULT '',
  `CategoryID` INT DEFAULT 0,
  `DateTimeWritten` DATE DEFAULT NULL,
  `DateTimeWritten_` TIME DEFAULT NULL,
  `OF_ID` INT DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `receipts_d` LIKE `receipts`;
ALTER TABLE `receipts_d` MODIFY `ID` INT NOT NULL;

CREATE TABLE `requisition` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `LocationID` INT DEFAULT 0,
  `DeptID` INT DEFAULT 0,
  `Status` INT DEFAULT 0,
  `Priority` INT DEFAULT 0,
  `UserID` INT DEFAULT 0,
  `Requester` VARCHAR(255) DEFAULT '',
  `Description` TEXT DEFAULT '',
  `DateApproved` DATETIME DEFAULT NULL,
  `ApprovedBy` INT DEFAULT 0,
  `Comment` TEXT DEFAULT '',
  `CommentFurther` TEXT DEFAULT NULL,
  `Currency` INT DEFAULT 0,
  `ToGCRate` DOUBLE DEFAULT 0,
  `DeadLine` DATE DEFAULT NULL,
  `Qty` DOUBLE DEFAULT 0,
  `UnitPrice` DOUBLE DEFAULT 0,
  `DateTime_` TIME DEFAULT NULL,
  `DateTime` DATE DEFAULT NULL,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `sequences_id` (
  `Name` VARCHAR(64) NOT NULL,
  `ID` INT DEFAULT 0,
  PRIMARY KEY (`Name`)
);

CREATE TABLE `servicebooking` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `CustomerID` INT DEFAULT 0,
  `StaffID` INT DEFAULT 0,
  `ServiceID` INT DEFAULT 0,
  `LocationID` INT DEFAULT 0,
  `Status` VARCHAR(255) DEFAULT '',
  `Address` TEXT DEFAULT '',
  `StaffNotifySMS` VARCHAR(255) DEFAULT '',
  `DateAppointment` DATE DEFAULT NULL,
  `MinB4StaffNotify` INT DEFAULT 0,
  `CustomerNotifySMS` VARCHAR(255) DEFAULT '',
  `MinB4CustomerNotify` INT DEFAULT 0,
  `StaffNotifyEmail` VARCHAR(255) DEFAULT NULL,
  `CustomerNotifyEmail` VARCHAR(255) DEFAULT NULL,
  `DateAppointment_` TIME DEFAULT NULL,
  `DurationMinutes` INT DEFAULT 0,
  `DateRegistered` DATE DEFAULT NULL,
  `DateRegistered_` TIME DEFAULT NULL,
  `ANotes` TEXT DEFAULT '',
  `InvoiceID` INT DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `serviceparticipants` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `InvoiceID` INT DEFAULT 0,
  `StaffID` INT DEFAULT 0,
  `Participants` TEXT DEFAULT '',
  `SID` INT DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `servicerequirements` (
  `ServiceID` INT NOT NULL,
  `BaseQty` DOUBLE DEFAULT 0,
  `UserID` INT DEFAULT 0,
  `DateTime` DATE DEFAULT NULL,
  `RIDs` TEXT DEFAULT '',
  `RQtys` TEXT DEFAULT '',
  PRIMARY KEY (`ServiceID`)
);

CREATE TABLE `services` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Name` VARCHAR(255) DEFAULT '',
  `Price` DOUBLE DEFAULT 0,
  `CategoryID` INT DEFAULT 1,
  `Description` TEXT DEFAULT '',
  `Taxable` INT DEFAULT 0,
  `ThumbImage` VARCHAR(255) DEFAULT '',
  `Status` INT DEFAULT 1,
  `LastUpdate` DATETIME DEFAULT NULL,
  `PriceVariations` TEXT DEFAULT '',
  `LocationID` INT DEFAULT 0,
  `SDiscount` TEXT DEFAULT '',
  -- the price-variation form carries it back as it does a stock's product id
  `PID` INT DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `services_cust` (
  `__ID` INT NOT NULL,
  PRIMARY KEY (`__ID`)
);

CREATE TABLE `services_cust_fields` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `FieldLabel` VARCHAR(255) DEFAULT '',
  `FieldName` VARCHAR(255) DEFAULT '',
  `DataType` VARCHAR(255) DEFAULT '',
  `Length` INT DEFAULT 0,
  `ListValues` TEXT DEFAULT '',
  `DisplayOrder` INT DEFAULT 0,
  `DisplayPosition` INT DEFAULT 0,
  `ShowSearch` INT DEFAULT 0,
  `ShowView` INT DEFAULT 0,
  `ShowQuickForm` INT DEFAULT 0,
  `ShowWrite` INT DEFAULT 0,
  `ShowOnPrintOut` INT DEFAULT 0,
  `EditOnPrintPage` INT DEFAULT 0,
  `PrintableOnPrintPage` INT DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `servicesitems` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `InvoiceID` INT DEFAULT 0,
  `ServiceID` INT DEFAULT 0,
  `Qty` DOUBLE DEFAULT 0,
  `UnitPrice` DOUBLE DEFAULT 0,
  `Note` VARCHAR(255) DEFAULT '',
  `UnitPriceA` DOUBLE DEFAULT 0,
  `ItemDiscount` DOUBLE DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `servicesitems_d` LIKE `servicesitems`;
ALTER TABLE `servicesitems_d` MODIFY `ID` INT NOT NULL;

CREATE TABLE `servicesitems_e` (
  `ID` INT DEFAULT 0,
  `InvoiceID` INT DEFAULT 0,
  `ServiceID` INT DEFAULT 0,
  `Qty` DOUBLE DEFAULT 0,
  `UnitPrice` DOUBLE DEFAULT 0,
  `Note` VARCHAR(255) DEFAULT '',
  `UnitPriceA` DOUBLE DEFAULT 0,
  `ItemDiscount` DOUBLE DEFAULT 0,
  `EditSN` INT DEFAULT 0
);

CREATE TABLE `servicesitemsp` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `PInvoiceID` INT DEFAULT 0,
  `ServiceID` INT DEFAULT 0,
  `Qty` DOUBLE DEFAULT 0,
  `UnitPrice` DOUBLE DEFAULT 0,
  `SIID` INT DEFAULT 0,
  `Note` VARCHAR(255) DEFAULT '',
  `UnitPriceA` DOUBLE DEFAULT 0,
  `ItemDiscount` DOUBLE DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `servicesitemsp_d` LIKE `servicesitemsp`;
ALTER TABLE `servicesitemsp_d` MODIFY `ID` INT NOT NULL;

CREATE TABLE `servicesitemsp_e` (
  `ID` INT DEFAULT 0,
  `PInvoiceID` INT DEFAULT 0,
  `ServiceID` INT DEFAULT 0,
  `Qty` DOUBLE DEFAULT 0,
  `UnitPrice` DOUBLE DEFAULT 0,
  `SIID` INT DEFAULT 0,
  `Note` VARCHAR(255) DEFAULT '',
  `UnitPriceA` DOUBLE DEFAULT 0,
  `ItemDiscount` DOUBLE DEFAULT 0,
  `EditSN` INT DEFAULT 0
);

CREATE TABLE `session` (
  `SessionID` VARCHAR(255) DEFAULT '',
  `UID` INT DEFAULT 0,
  `IP` VARCHAR(255) DEFAULT '',
  `BrowserID` VARCHAR(255) DEFAULT '',
  `Browser` VARCHAR(255) DEFAULT '',
  `LastUpdated` DATETIME DEFAULT NULL,
  `Widerelogin` INT DEFAULT 0,
  `LID` INT DEFAULT 0
);

CREATE TABLE `shareddatabase` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Description` TEXT DEFAULT '',
  `LocationID` INT DEFAULT 0,
  `DateCreated` DATETIME DEFAULT NULL,
  `TableName` VARCHAR(255) DEFAULT '',
  `UserIDS` TEXT DEFAULT NULL,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `shareddatabase_fields` (
  `TableID` INT DEFAULT 0,
  `DisplayOrder` INT DEFAULT 0,
  `DataType` INT DEFAULT 0,
  `FieldName` VARCHAR(255) DEFAULT '',
  `FieldLabel` VARCHAR(255) DEFAULT '',
  `Required` INT DEFAULT 0,
  `Editable` INT DEFAULT 0,
  `Searchable` INT DEFAULT 0,
  `ListValues` TEXT DEFAULT ''
);

CREATE TABLE `shareddatabase_users` (
  `TableID` INT DEFAULT 0,
  `UID` INT DEFAULT 0,
  `A` INT DEFAULT 0,
  `E` INT DEFAULT 0,
  `D` INT DEFAULT 0,
  `V` INT DEFAULT 0
);

CREATE TABLE `smsschedules` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `ScheduleDateTime` DATETIME DEFAULT NULL,
  `Mon` VARCHAR(255) DEFAULT '',
  `WeD` VARCHAR(255) DEFAULT '',
  `Day` VARCHAR(255) DEFAULT '',
  `Hou` VARCHAR(255) DEFAULT '',
  `Min` VARCHAR(255) DEFAULT '',
  `CustomQuery` TEXT DEFAULT '',
  `ToField` VARCHAR(255) DEFAULT '',
  `To` TEXT DEFAULT '',
  `Message` TEXT DEFAULT '',
  `DateTimeLastExecuted` DATETIME DEFAULT NULL,
  `UserID` INT DEFAULT 0,
  `Description` TEXT DEFAULT '',
  PRIMARY KEY (`ID`)
);

CREATE TABLE `special_discounts` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Status` INT DEFAULT 0,
  `Discount` VARCHAR(255) DEFAULT '',
  `LocationID` INT DEFAULT 0,
  `Currency` INT DEFAULT 0,
  `StartDate` DATE DEFAULT NULL,
  `StopDate` DATE DEFAULT NULL,
  `StartTime` TIME DEFAULT NULL,
  `StopTime` TIME DEFAULT NULL,
  `MinimumAmount` DOUBLE DEFAULT 0,
  `Desc` VARCHAR(255) DEFAULT '',
  `LastUpdate` DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `special_items_discounts` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Status` INT DEFAULT 0,
  `Discount` VARCHAR(255) DEFAULT '',
  `LocationID` INT DEFAULT 0,
  `Currency` INT DEFAULT 0,
  `StartDate` DATE DEFAULT NULL,
  `StopDate` DATE DEFAULT NULL,
  `StartTime` TIME DEFAULT NULL,
  `StopTime` TIME DEFAULT NULL,
  `MinimumQty` DOUBLE DEFAULT 0,
  `ItemType` INT DEFAULT 0,
  `ItemIDS` TEXT DEFAULT '',
  `Desc` VARCHAR(255) DEFAULT '',
  `LastUpdate` DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `staff` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `LocationID` INT DEFAULT 0,
  `DeptID` INT DEFAULT 0,
  `Level` INT DEFAULT 0,
  `Designation` VARCHAR(255) DEFAULT '',
  `MobileNumber` VARCHAR(255) DEFAULT '',
  `Title` VARCHAR(255) DEFAULT '',
  `FirstName` VARCHAR(255) DEFAULT '',
  `MiddleName` VARCHAR(255) DEFAULT '',
  `LastName` VARCHAR(255) DEFAULT '',
  `ExMail` VARCHAR(255) DEFAULT '',
  `Photo` VARCHAR(255) DEFAULT '',
  `Sex` VARCHAR(255) DEFAULT '',
  `DateTime` DATETIME DEFAULT NULL,
  `RegisteredBy` INT DEFAULT 0,
  `Address` TEXT DEFAULT '',
  `EmployeeNotes` TEXT DEFAULT NULL,
  `EmployeeID` VARCHAR(255) DEFAULT '',
  `GrossAnnualSalary` DOUBLE DEFAULT 0,
  `BasicSalary` DOUBLE DEFAULT 0,
  `BankName` VARCHAR(255) DEFAULT '',
  `BankAccount` VARCHAR(255) DEFAULT '',
  `SortCode` VARCHAR(255) DEFAULT '',
  `PFA` VARCHAR(255) DEFAULT '',
  `PSA` VARCHAR(255) DEFAULT '',
  `DateEmployed` DATE DEFAULT NULL,
  `DateOfBirth` DATE DEFAULT NULL,
  `PayrollItems` TEXT DEFAULT '',
  `PayrollValues` TEXT DEFAULT '',
  `Status` INT DEFAULT 1,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `staff_cust` (
  `__ID` INT NOT NULL,
  PRIMARY KEY (`__ID`)
);

CREATE TABLE `staff_cust_fields` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `FieldLabel` VARCHAR(255) DEFAULT '',
  `FieldName` VARCHAR(255) DEFAULT '',
  `DataType` VARCHAR(255) DEFAULT '',
  `Length` INT DEFAULT 0,
  `ListValues` TEXT DEFAULT '',
  `DisplayOrder` INT DEFAULT 0,
  `DisplayPosition` INT DEFAULT 0,
  `ShowSearch` INT DEFAULT 0,
  `ShowView` INT DEFAULT 0,
  `ShowQuickForm` INT DEFAULT 0,
  `ShowWrite` INT DEFAULT 0,
  `ShowOnPrintOut` INT DEFAULT 0,
  `EditOnPrintPage` INT DEFAULT 0,
  `PrintableOnPrintPage` INT DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `staffleave` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `StaffID` INT DEFAULT 0,
  `ApprovalStatus` INT DEFAULT 0,
  `LeaveType` INT DEFAULT 0,
  `ReasonForLeave` TEXT DEFAULT '',
  `HOD_Supervisor_Remarks` TEXT DEFAULT '',
  `DateOfRequest` DATE DEFAULT NULL,
  `StartDate` DATE DEFAULT NULL,
  `EndDate` DATE DEFAULT NULL,
  `DaysAlreadyObserved` INT DEFAULT 0,
  `DaysRequested` INT DEFAULT 0,
  `WrittenBy` INT DEFAULT 0,
  `DateApproved` DATETIME DEFAULT NULL,
  `ApprovedBy` INT DEFAULT 0,
  `Approval_Denial_Comment` TEXT DEFAULT '',
  `HR_Office_Comment` TEXT DEFAULT NULL,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `stockintakes` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `BatchID` INT DEFAULT 0,
  `ProductID` INT DEFAULT 0,
  `Qty` DOUBLE DEFAULT 0,
  `Notes` TEXT DEFAULT '',
  `StockID` INT DEFAULT 0,
  `UnitCostPrice` DOUBLE DEFAULT 0,
  `SellingPrice` DOUBLE DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `stockintakes_b` (
  `ID_` INT NOT NULL AUTO_INCREMENT,
  `DatePurchased` DATE DEFAULT NULL,
  `SupplierID` INT DEFAULT 0,
  `DateRegistered` DATE DEFAULT NULL,
  `DateRegistered_` TIME DEFAULT NULL,
  `WareHouseID` INT DEFAULT 0,
  `BatchRefNo` VARCHAR(255) DEFAULT '',
  `isProduction` INT DEFAULT 0,
  `Currency` INT DEFAULT 0,
  `UserID` INT DEFAULT 0,
  `ANotes` TEXT DEFAULT '',
  `ToGCRate` DOUBLE DEFAULT 0,
  `Isreturned` INT DEFAULT 0,
  PRIMARY KEY (`ID_`)
);

CREATE TABLE `stockintakes_rawm` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `BatchID` INT DEFAULT 0,
  `RawMaterialID` INT DEFAULT 0,
  `StockID` INT DEFAULT 0,
  `Qty` DOUBLE DEFAULT 0,
  `UnitCostPrice` DOUBLE DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `stockintakes_rawm_b` (
  `ID_` INT NOT NULL AUTO_INCREMENT,
  `DatePurchased` DATE DEFAULT NULL,
  `SupplierID` INT DEFAULT 0,
  `DateRegistered` DATE DEFAULT NULL,
  `WareHouseID` INT DEFAULT 0,
  `Currency` INT DEFAULT 0,
  `BatchRefNo` VARCHAR(255) DEFAULT '',
  `UserID` INT DEFAULT 0,
  `ANotes` TEXT DEFAULT '',
  `DateRegistered_` TIME DEFAULT NULL,
  `ToGCRate` DOUBLE DEFAULT 0,
  PRIMARY KEY (`ID_`)
);

CREATE TABLE `stocks` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `UnitCostPrice` DOUBLE DEFAULT 0,
  `UnitsInStock` DOUBLE DEFAULT 0,
  `ToGCRate` DOUBLE DEFAULT 0,
  `ExpireDate_` DATE DEFAULT NULL,
  `LastSoldDate` DATE DEFAULT NULL,
  `PID` INT DEFAULT 0,
  `WID` INT DEFAULT 0,
  `SupplierID` INT DEFAULT 0,
  `LastUpdate` DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `ReOderLevel` DOUBLE DEFAULT 0,
  `LastSID` INT DEFAULT 0,
  `Currency` INT DEFAULT 0,
  `DateOfChange` DATE DEFAULT NULL,
  `SellingPrice` DOUBLE DEFAULT 0,
  `SDiscount` TEXT DEFAULT '',
  `PriceVariations` TEXT DEFAULT '',
  `LastStockDate` DATE DEFAULT NULL,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `stocks_adj` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `StockID` INT DEFAULT 0,
  `Type` INT DEFAULT 0,
  `DateTime` DATE DEFAULT NULL,
  `DateTime_` TIME DEFAULT NULL,
  `Qty` DOUBLE DEFAULT 0,
  `Remarks` TEXT DEFAULT '',
  `UserID` INT DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `stocks_bal` (
  `StockID` INT DEFAULT 0,
  `Date` DATE DEFAULT NULL,
  `Balance` DOUBLE DEFAULT 0,
  UNIQUE KEY (`StockID`,`Date`)
);

CREATE TABLE `stocks_bin` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `StockID` INT DEFAULT 0,
  `Remarks` TEXT DEFAULT '',
  `Qty` DOUBLE DEFAULT 0,
  `DateTime` DATE DEFAULT NULL,
  `IsAsset` INT DEFAULT 0,
  `UnitCostPrice` DOUBLE DEFAULT 0,
  `DateTime_` TIME DEFAULT NULL,
  `Currency` INT DEFAULT 0,
  `ToGCRate` DOUBLE DEFAULT 0,
  `UserID` INT DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `stocks_rawm` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `UnitCostPrice` DOUBLE DEFAULT 0,
  `UnitsInStock` DOUBLE DEFAULT 0,
  `ToGCRate` DOUBLE DEFAULT 0,
  `RID` INT DEFAULT 0,
  `WID` INT DEFAULT 0,
  `SupplierID` INT DEFAULT 0,
  `LastUpdate` DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `LastSID` INT DEFAULT 0,
  `Currency` INT DEFAULT 0,
  `LastStockDate` DATE DEFAULT NULL,
  `DateOfChange` DATE DEFAULT NULL,
  `Barcode` VARCHAR(255) DEFAULT '',
  PRIMARY KEY (`ID`)
);

CREATE TABLE `stocks_rawm_bal` (
  `StockID` INT DEFAULT 0,
  `Date` DATE DEFAULT NULL,
  `Balance` DOUBLE DEFAULT 0,
  UNIQUE KEY (`StockID`,`Date`)
);

CREATE TABLE `stocks_rawm_bin` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `StockID` INT DEFAULT 0,
  `Remarks` TEXT DEFAULT '',
  `Qty` DOUBLE DEFAULT 0,
  `DateTime` DATE DEFAULT NULL,
  `IsAsset` INT DEFAULT 0,
  `UnitCostPrice` DOUBLE DEFAULT 0,
  `DateTime_` TIME DEFAULT NULL,
  `ToGCRate` DOUBLE DEFAULT 0,
  `Currency` INT DEFAULT 0,
  `UserID` INT DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `stocks_rawm_returned` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `StockID` INT DEFAULT 0,
  `SupplierID` INT DEFAULT 0,
  `Currency` INT DEFAULT 0,
  `DateTime` DATE DEFAULT NULL,
  `ToGCRate` DOUBLE DEFAULT 0,
  `Qty` DOUBLE DEFAULT 0,
  `UnitCostPrice` DOUBLE DEFAULT 0,
  `DateTime_` TIME DEFAULT NULL,
  `Remarks` TEXT DEFAULT '',
  `UserID` INT DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `stocks_returned` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `StockID` INT DEFAULT 0,
  `SupplierID` INT DEFAULT 0,
  `Currency` INT DEFAULT 0,
  `DateTime` DATE DEFAULT NULL,
  `DateTime_` TIME DEFAULT NULL,
  `Qty` DOUBLE DEFAULT 0,
  `UnitCostPrice` DOUBLE DEFAULT 0,
  `UserID` INT DEFAULT 0,
  `Remarks` TEXT DEFAULT '',
  `ToGCRate` DOUBLE DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `stocktransfer` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `DateTime` DATE DEFAULT NULL,
  `SSID` INT DEFAULT 0,
  `DSID` INT DEFAULT 0,
  `UserID` INT DEFAULT 0,
  `Qty` DOUBLE DEFAULT 0,
  `Remarks` TEXT DEFAULT '',
  `DateTransfered` DATE DEFAULT NULL,
  `DateTime_` TIME DEFAULT NULL,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `stocktransfer_rawm` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `SSID` INT DEFAULT 0,
  `DSID` INT DEFAULT 0,
  `Qty` DOUBLE DEFAULT 0,
  `DateTransfered` DATE DEFAULT NULL,
  `DateTime` DATE DEFAULT NULL,
  `DateTime_` TIME DEFAULT NULL,
  `UserID` INT DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `supp_journals` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `DateTime` DATE DEFAULT NULL,
  `LocationID` INT DEFAULT 0,
  `SupplierID` INT DEFAULT 0,
  `Issuedby` VARCHAR(255) DEFAULT '',
  `Currency` INT DEFAULT 0,
  `Amount` DOUBLE DEFAULT 0,
  `Type` INT DEFAULT 0,
  `Remarks` TEXT DEFAULT '',
  `Date` DATE DEFAULT NULL,
  `ToGCRate` DOUBLE DEFAULT 0,
  `SCurrentBal` DOUBLE DEFAULT 0,
  `DateTime_` TIME DEFAULT NULL,
  `SLTID` INT DEFAULT 0,
  `SLTType` INT DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `supplier_invoice` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `LocationID` INT DEFAULT 0,
  `SupplierID` INT DEFAULT 0,
  `PaymentStatus` INT DEFAULT 0,
  `UserID` INT DEFAULT 0,
  `BatchRefNo` VARCHAR(255) DEFAULT '',
  `Description` TEXT DEFAULT '',
  `Currency` INT DEFAULT 0,
  `Amount` DOUBLE DEFAULT 0,
  `Date` DATE DEFAULT NULL,
  `DateTime_` TIME DEFAULT NULL,
  `PaymentDueDate` DATE DEFAULT NULL,
  `DateTime` DATE DEFAULT NULL,
  `ToGCRate` DOUBLE DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `suppliers` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `SCurrentBal` DOUBLE DEFAULT 0,
  `Status` INT DEFAULT 1,
  `LocationID` INT DEFAULT 0,
  `ContactName` VARCHAR(255) DEFAULT '',
  `CompanyName` VARCHAR(255) DEFAULT '',
  `MobileNumber` VARCHAR(255) DEFAULT '',
  `Address` TEXT DEFAULT '',
  `State_Region` VARCHAR(255) DEFAULT '',
  `Country` VARCHAR(255) DEFAULT '',
  `CreditLimit` DOUBLE DEFAULT 0,
  `PhoneNumber` VARCHAR(255) DEFAULT '',
  `SLTID` INT DEFAULT 0,
  `SLTType` INT DEFAULT 0,
  `LastTransDate` DATE DEFAULT NULL,
  `LastUpdate` DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `Email` VARCHAR(255) DEFAULT '',
  `Website` VARCHAR(255) DEFAULT '',
  `DateReg` DATE DEFAULT NULL,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `suppliers_cust` (
  `__ID` INT NOT NULL,
  PRIMARY KEY (`__ID`)
);

CREATE TABLE `suppliers_cust_fields` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `FieldLabel` VARCHAR(255) DEFAULT '',
  `FieldName` VARCHAR(255) DEFAULT '',
  `DataType` VARCHAR(255) DEFAULT '',
  `Length` INT DEFAULT 0,
  `ListValues` TEXT DEFAULT '',
  `DisplayOrder` INT DEFAULT 0,
  `DisplayPosition` INT DEFAULT 0,
  `ShowSearch` INT DEFAULT 0,
  `ShowView` INT DEFAULT 0,
  `ShowQuickForm` INT DEFAULT 0,
  `ShowWrite` INT DEFAULT 0,
  `ShowOnPrintOut` INT DEFAULT 0,
  `EditOnPrintPage` INT DEFAULT 0,
  `PrintableOnPrintPage` INT DEFAULT 0,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `todo` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `UserID` INT DEFAULT 0,
  `DateDone` DATETIME DEFAULT NULL,
  `Date` DATETIME DEFAULT NULL,
  `Comment` TEXT DEFAULT '',
  `EndDate` DATETIME DEFAULT NULL,
  `Todo` TEXT DEFAULT '',
  PRIMARY KEY (`ID`)
);

CREATE TABLE `userannouncements` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `Subject` VARCHAR(255) DEFAULT '',
  `Body` TEXT DEFAULT '',
  `LocationID` INT DEFAULT 0,
  `ShowFrom` DATETIME DEFAULT NULL,
  `ShowTo` DATETIME DEFAULT NULL,
  `LastUpdate` TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (`ID`)
);

CREATE TABLE `users` (
  `UID` INT NOT NULL AUTO_INCREMENT,
  `StaffID` INT DEFAULT 0,
  `Access` TEXT DEFAULT '',
  `AccessGroupID` INT DEFAULT 0,
  `Enabled` INT DEFAULT 1,
  `DateUACreated` DATETIME DEFAULT NULL,
  `UACreatedBy` INT DEFAULT 0,
  `AccessStartTime` TIME DEFAULT NULL,
  `AccessEndTime` TIME DEFAULT NULL,
  `AccessDays` VARCHAR(255) DEFAULT NULL,
  `AccessIPs` TEXT DEFAULT NULL,
  `AccessDevices` TEXT DEFAULT NULL,
  `SalesTargets` TEXT DEFAULT NULL,
  PRIMARY KEY (`UID`)
);

CREATE TABLE `users_cust` (
  `ID` INT NOT NULL,
  `DailyReportItems` TEXT DEFAULT '',
  `ShowSignature` INT DEFAULT 0,
  `Signature` TEXT DEFAULT '',
  `UITheme` VARCHAR(255) DEFAULT 'skin-blue',
  `AutoLoad` VARCHAR(255) DEFAULT '',
  `DashBoardGadgets` TEXT DEFAULT '',
  `PCurrency` INT DEFAULT 0,
  `UMailUserName` VARCHAR(255) DEFAULT '',
  `UMailPassword` VARCHAR(255) DEFAULT '',
  `NotificationAllowed` INT DEFAULT 0,
  `NotificationTone` INT DEFAULT 0,
  `WareHouseID` INT DEFAULT 0,
  `UserPrintLayout` INT DEFAULT -1,
  `UserPrintLayout2` INT DEFAULT -1,
  `UserPrintLayout3` INT DEFAULT -1,
  `UserPrintLayout4` INT DEFAULT -1,
  `UserPrintLayout5` INT DEFAULT -1,
  `AutoPrintAfterTransactions` INT DEFAULT 0,
  `SessionIpChangePolicy` INT DEFAULT 0,
  `PartlyWorkOffline` INT DEFAULT 0,
  `LocationRoamingAllowed` INT DEFAULT 0,
  `NotificationItems` TEXT DEFAULT '',
  `NotificationSMSs` TEXT DEFAULT '',
  `NotificationEMAILs` TEXT DEFAULT '',
  PRIMARY KEY (`ID`)
);

CREATE TABLE `users_pw` (
  `UID` INT NOT NULL,
  `Password` VARCHAR(255) DEFAULT '',
  `Sa` VARCHAR(255) DEFAULT '',
  `LastChanged` DATETIME DEFAULT NULL,
  `twofa` INT DEFAULT 0,
  `twofa_token` VARCHAR(255) DEFAULT '',
  `last_ip` VARCHAR(255) DEFAULT '',
  `last_deviceid` VARCHAR(255) DEFAULT '',
  PRIMARY KEY (`UID`)
);

CREATE TABLE `warehouses` (
  `ID` INT NOT NULL AUTO_INCREMENT,
  `LocationID` INT DEFAULT 0,
  `Enabled` INT DEFAULT 1,
  `Name` VARCHAR(255) DEFAULT '',
  `UserIDS` TEXT DEFAULT NULL,
  PRIMARY KEY (`ID`)
);

-- seq_next_val(name): the next number of the named sequence (kept in `sequences_id`), also left
-- in @last_sequence_insert_id for the connection that asked (MySqlDatabase.getLastSequenceInsertId).
DELIMITER //
CREATE FUNCTION `seq_next_val`(`seq_name` VARCHAR(64)) RETURNS INT
  MODIFIES SQL DATA SQL SECURITY INVOKER
BEGIN
  INSERT INTO `sequences_id` (`Name`, `ID`) VALUES (`seq_name`, 1) ON DUPLICATE KEY UPDATE `ID` = `ID` + 1;
  SELECT `ID` INTO @last_sequence_insert_id FROM `sequences_id` WHERE `Name` = `seq_name`;
  RETURN @last_sequence_insert_id;
END //
DELIMITER ;

-- A customer's last transaction date moves with its last-transaction link (LTID, LTType), which
-- every invoice, receipt and fund note sets; the pages read LastTransDate and none writes it.
DELIMITER //
CREATE TRIGGER `customers_lasttransdate` BEFORE UPDATE ON `customers` FOR EACH ROW
BEGIN
  IF NOT (NEW.`LTID` <=> OLD.`LTID` AND NEW.`LTType` <=> OLD.`LTType`) THEN
    SET NEW.`LastTransDate` = UTC_DATE();
  END IF;
END //
DELIMITER ;

-- The rows a new organisation starts with.
-- The general (base) currency has ID 0 (rate 1); other currencies are added from the program.
SET @OLD_SQL_MODE = @@SQL_MODE, SQL_MODE = CONCAT(@@SQL_MODE, ',NO_AUTO_VALUE_ON_ZERO');
INSERT INTO `currency` (`ID`, `Name`, `Word`, `HtmlEntity`, `Country`, `ToGCRate`) VALUES (0, 'Dollar', 'Dollars', '&#36;', '', 1);
-- An expense or petty-cash entry saved without a category takes category and sub-category 0.
INSERT INTO `expense_category` (`ID`, `Name`, `Status`) VALUES (0, 'General', 1);
INSERT INTO `expense_subcategory` (`ID`, `Name`, `CategoryID`) VALUES (0, 'General', 0);
-- Customer 0 is the account of walk-in customers (their names are kept in customers1); lists show IDs above 0.
INSERT INTO `customers` (`ID`, `FirstName`) VALUES (0, 'Walk-in Customer');
INSERT INTO `customers_cust` (`__ID`) VALUES (0);
-- customers1 row 0 stands for "no walk-in name" on the invoices of registered customers.
INSERT INTO `customers1` (`ID`, `Name`) VALUES (0, '');
-- Category 23, sub-category 39: the fund category a receipt written with an invoice takes when none is chosen.
INSERT INTO `expense_category` (`ID`, `Name`) VALUES (23, 'Sales');
INSERT INTO `expense_subcategory` (`ID`, `Name`, `CategoryID`) VALUES (39, 'Invoice payments', 23);
SET SQL_MODE = @OLD_SQL_MODE;

INSERT INTO `companyinfo` (`CompanyName`, `ClientID`) VALUES ('', 0);

INSERT INTO `companypref` (`ConfigID`, `lang`, `TZone`, `DateFormart`, `Currency`, `SessionTimeOut`,
  `BuySellProducts`, `RenderServices`, `PrintLayout`, `PrintLayout2`, `PrintLayout3`, `PrintLayout4`, `PrintLayout5`,
  `LinePrinterFontSize`, `LinePrinterWidth`, `NormalPrinterWidth`, `NormalPrinterHeight`, `PrintCompanyName`,
  `PrintHeader`, `MailPort`, `AutoPriceDPlaces`, `BackupFrequency`, `PointToDiscountRate`,
  `CompanyLabel`, `Office_LocationLabel`, `DepartmentLabel`, `UserLabel`, `StaffLabel`, `WareHouseLabel`,
  `SupplierLabel`, `ProductLabel`, `ServiceLabel`, `ApptLabel`, `MaterialLabel`, `CategoryLabel`, `ClassLabel`,
  `CustomerLabel`, `ContactNameLabel`, `CompanyNameLabel`, `WebsiteLabel`, `SpecialNotesLabel`,
  `PatronizationLabel`, `SalesLabel`, `InvoiceLabel`, `QuotationLabel`, `FundNoteLabel`, `WayBillLabel`,
  `DefaultWalkinCustomerName`, `ThankYouMessage`)
VALUES (1, 'en', '+00:00', 'MMM dd, yyyy', 0, 15,
  1, 1, 1, 1, 1, 1, 1,
  10, 3, 0, 0, 1,
  1, 25, 2, 120, '100=1',
  'Company', 'Office Location', 'Department', 'User', 'Staff', 'Warehouse',
  'Supplier', 'Product', 'Service', 'Appointment', 'Raw Material', 'Category', 'Class',
  'Customer', 'Contact Name', 'Company Name', 'Website', 'Special Notes',
  'Patronization', 'Sales', 'Invoice', 'Quotation', 'Fund Note', 'Waybill',
  'Walk-in Customer', 'Thank you for your patronage');

-- The program lists locations and departments by position ID-1, so IDs start at 1 with no gaps.
INSERT INTO `off_locations` (`ID`, `Name`, `LCurrency`, `Status`) VALUES (1, 'Head Office', 0, 1);
INSERT INTO `depts` (`ID`, `Name`, `Functions`) VALUES (1, 'Administration', 'Administration');
INSERT INTO `warehouses` (`ID`, `Name`, `LocationID`, `Enabled`) VALUES (1, 'Main Warehouse', 1, 1);
INSERT INTO `suppliers` (`ID`, `CompanyName`, `ContactName`) VALUES (1, 'General', '');
INSERT INTO `suppliers_cust` (`__ID`) VALUES (1);
INSERT INTO `key` (`Key`, `DateTime`, `DateTimeLong`, `Version`, `Build`) VALUES ('', NULL, 0, '', '');

INSERT INTO `accounttypes` (`TypeID`, `BaseType`, `TypeName`) VALUES
  (1, 1, 'Fixed Assets (Property, Plant and Equipment)'),
  (2, 1, 'Current Assets'),
  (3, 1, 'Non-current Assets'),
  (4, 1, 'Accounts Receivable'),
  (5, 1, 'Prepayments'),
  (6, 1, 'Bank and Cash'),
  (7, 2, 'Accounts Payable'),
  (8, 2, 'Current Liabilities'),
  (9, 2, 'Non-current Liabilities'),
  (10, 5, 'Cost of Sales'),
  (11, 5, 'Operating Expenses'),
  (12, 3, 'Capital'),
  (13, 4, 'Other Income'),
  (14, 4, 'Revenue'),
  (15, 6, 'Accumulated Depreciation'),
  (16, 3, 'Other Equity'),
  (17, 5, 'Other Expenses'),
  (18, 5, 'Tax Expenses'),
  (19, 7, 'Drawings'),
  (20, 5, 'Operating Expenses (2)'),
  (21, 5, 'Operating Expenses (3)');

-- The accounts the program posts to by their IDs: the opening-balance journal (1-6, 15, 16), a fixed
-- asset's disposal (1, 7, 19, 20, 27) and the closing entry's retained earnings (28). Other accounts
-- are added on /Account_Create.
INSERT INTO `accounts` (`ID`, `Code`, `Name`, `AccountType`, `Status`) VALUES
  (1, '1000', 'Fixed Assets', 1, 1),
  (2, '1100', 'Accounts Receivable', 4, 1),
  (3, '1200', 'Stock', 2, 1),
  (4, '1300', 'Cash at Hand', 6, 1),
  (5, '1400', 'Bank Accounts', 6, 1),
  (6, '2000', 'Accounts Payable', 7, 1),
  (7, '1310', 'Asset Sale Proceeds', 6, 1),
  (15, '3100', 'Opening Balance Equity', 16, 1),
  (16, '1210', 'Raw Material Stock', 2, 1),
  (19, '4900', 'Gain on Disposal of Assets', 13, 1),
  (20, '5900', 'Loss on Disposal of Assets', 17, 1),
  (27, '1590', 'Accumulated Depreciation', 15, 1),
  (28, '3200', 'Retained Earnings', 16, 1);

-- Journal types the program posts; the accounts to debit and credit are set on /Account_Mapping.
INSERT INTO `account_mapping` (`JournalType`, `TypeDescription`, `Debit`, `DebitMode`, `Credit`, `CreditMode`) VALUES
  (1, 'Expense paid in cash', 0, 0, 0, 0),
  (2, 'Expense paid from bank', 0, 0, 0, 0),
  (3, 'Sales invoice', 0, 0, 0, 0),
  (4, 'Cost of goods sold on sales invoice', 0, 0, 0, 0),
  (5, 'Payment receipt in cash', 0, 0, 0, 0),
  (6, 'Payment receipt into bank', 0, 0, 0, 0),
  (7, 'Bank lodgment', 0, 0, 0, 0),
  (8, 'Bank withdrawal', 0, 0, 0, 0),
  (9, 'Customer fund note (credit)', 0, 0, 0, 0),
  (10, 'Customer fund note (debit)', 0, 0, 0, 0),
  (11, 'Supplier direct journal (credit)', 0, 0, 0, 0),
  (12, 'Supplier direct journal (debit)', 0, 0, 0, 0),
  (13, 'Payment voucher to supplier in cash', 0, 0, 0, 0),
  (14, 'Payment voucher to supplier from bank', 0, 0, 0, 0),
  (15, 'Stock intake', 0, 0, 0, 0),
  (16, 'Raw material intake', 0, 0, 0, 0),
  (17, 'Production intake', 0, 0, 0, 0),
  (18, 'Raw material usage', 0, 0, 0, 0),
  (19, 'Return outward to supplier', 0, 0, 0, 0),
  (20, 'Return inwards (sales value)', 0, 0, 0, 0),
  (21, 'Return inwards (cost value)', 0, 0, 0, 0),
  (22, 'Change of inventory cost price', 0, 0, 0, 0),
  (23, 'Stock adjustment', 0, 0, 0, 0),
  (24, 'Damaged stock transferred to bin', 0, 0, 0, 0),
  (25, 'Fixed asset purchase', 0, 0, 0, 0),
  (26, 'Depreciation of fixed asset', 0, 0, 0, 0),
  (27, 'Payment voucher to customer in cash', 0, 0, 0, 0),
  (28, 'Payment voucher to customer from bank', 0, 0, 0, 0),
  (29, 'Change of stock selling price', 0, 0, 0, 0),
  (30, 'Return outward to supplier (stock value)', 0, 0, 0, 0),
  (31, 'Stock transferred to bin', 0, 0, 0, 0),
  (32, 'Petty cash funded from cash', 0, 0, 0, 0),
  (33, 'Petty cash funded from bank', 0, 0, 0, 0),
  (34, 'Petty cash expense', 0, 0, 0, 0);

-- Products and services take class 1 and category 1 unless attributes are in use; classes are only
-- renamed from the program, never added.
INSERT INTO `categories` (`CategoryID`, `Name`) VALUES (1, 'General');
INSERT INTO `class` (`ClassID`, `Name`, `Status`) VALUES (1, 'General', 1), (2, 'Class 2', 0), (3, 'Class 3', 0),
  (4, 'Class 4', 0), (5, 'Class 5', 0), (6, 'Class 6', 0), (7, 'Class 7', 0), (8, 'Class 8', 0), (9, 'Class 9', 0),
  (10, 'Class 10', 0);
INSERT INTO `level` (`ID`, `Description`, `Grade`) VALUES (1, 'General', '');
-- Payroll item 1 is the staff member's basic periodic salary: payroll runs pay it from the staff record.
INSERT INTO `payrollitems` (`ID`, `Mode`, `Type`, `Name`, `Description`, `Qty`) VALUES (1, 0, 1, 'Basic Salary', 'Basic periodic salary', 1);
