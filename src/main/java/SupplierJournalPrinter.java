/*
 * Prints one supplier journal voucher, chosen by the ID request parameter. processRequest reads
 * the supp_journals row, then looks up four things in turn: the issuing user's staff name, that
 * user's signature settings, the office location's contact details, and the supplier's contact and
 * address. It hands these to the inherited writeDocument, then appends a remarks block, the date
 * and amount with the amount in words, and the footer from writeFooter. SQL errors are logged and
 * other exceptions become the user context error. writeResponse always runs afterwards with
 * whatever has been built so far.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name="Supp_JournalPrinter", urlPatterns={"/Supp_JournalPrinter","/Supp_JournalPrinter.jsp"})
public class SupplierJournalPrinter extends InvoicePrinter{


	@Override
	public void processRequest(HttpServletRequest req, HttpServletResponse res, MySqlDatabase MySqlDatabase, UserContext uCtx){
		boolean ucanPrint = true;
		renderPage(req, res, uCtx , MySqlDatabase);
		hasModuleAccess(req, uCtx, MySqlDatabase, "110", ucanPrint);
		getScriptName(req);
		final StringBuilder repBuilder = new StringBuilder();
		String ID="";

		XmlDocument xmlDoc = null;
		String Remarks="";
		String Type="";

		String title="";
		String contactName ="";
		String contactName_="";
		String companyName = "";
		String phoneNumber = "";
		String address = "";

		String amountt="";
		String Issuedby="";
		String supplierId="";
		String recievedBy="";
		String LocationID="";
		String OfficeName="";
		String OfficeAddress="";
		String OfficePhone ="";
		String OfficeEmail ="";
		String OfficeWebsite="";
		// These defaults stay in place when the issuer lookups below fail, so the footer then gets
		// no signature.
		int showSignature = 0;
		String receivedBySign = null;

		try{
			// The sanitized ID is placed inside a quoted literal in the query text.
			ID = getSanitizedParam(req, "ID");

			String sqlStmt = " select * from `supp_journals` "
			 + " where "
			 + " `ID`='" + ID + "'";
			QueryResult rs = MySqlDatabase.query(sqlStmt);
			// Only the first matching row is used; no row at all throws the "not found" exception
			// below, which ends up as the user context error.
			if( rs.next())
			{
				// A row whose ID column is null is treated as missing, just like an empty result.
				if(isNullObject(rs.getString("ID")))
				{
					throw new Exception(uCtx.getFundNoteLabel()+"  Not Found for ID:"+ID);
				}

				// The stamp joins the two DateTime columns with one space; it is later passed to
				// writeDocument in two argument positions.
				String DateTime = rs.getString("DateTime")+ " "+ rs.getString("DateTime_");
				supplierId=rs.getString("SupplierID");
				int Currency = rs.getInt("Currency");
				String CurrencyName = uCtx.getCurrencyWordById(Currency);
				// Type 0 means DEBIT and every other value means CREDIT, matching the view
				// servlet.
				Type = rs.getInt("Type")==0?"DEBIT":"CREDIT";
				double Amount=rs.getDouble("Amount");
				Remarks = rs.getString("Remarks");
				String Date = rs.getString("Date");
				Issuedby = rs.getString("Issuedby");
				LocationID = rs.getString("LocationID");
				// These steps chain users.UID to StaffID to a staff name, then read users_cust by
				// the same Issuedby. Any exception here is swallowed, so the voucher still prints
				// with recievedBy empty and the signature defaults.
				try {
					sqlStmt = " select `StaffID` from `users` "
							 + " where "
							 + " `UID`='" + Issuedby + "'";
					QueryResult rs2 = MySqlDatabase.query(sqlStmt);
					rs2.next();

					sqlStmt = " select `Title`,`LastName`,`FirstName`,`LocationID` from `staff` "
							 + " where "
							 + " `ID`='" + rs2.getString("StaffID") + "'"
							 ;
					rs2 = MySqlDatabase.query(sqlStmt);
					rs2.next();
					recievedBy = rs2.getString("LastName") +" "+ rs2.getString("FirstName");


					sqlStmt = " select `ShowSignature`,`Signature` from `users_cust` "
							 + " where "
							 + " `ID`='" + Issuedby + "'";
					rs2 = MySqlDatabase.query(sqlStmt);
					rs2.next();
					showSignature = rs2.getInt("ShowSignature");
					receivedBySign = rs2.getString("Signature");

				}catch (Exception e) {
				}

				sqlStmt = " select `Name`,`Address`,`PhoneNumber`,`OfficeEmail`,`OfficeWebsite` from `off_locations` "
						 + " where "
						 + " `ID`='" + LocationID + "'";
				QueryResult rs3 = MySqlDatabase.query(sqlStmt);
				rs3.next();

				OfficeName = rs3.getString("Name");
				OfficeAddress =rs3.getString("Address");
				OfficePhone =rs3.getString("PhoneNumber");
				OfficeEmail =rs3.getString("OfficeEmail");
				OfficeWebsite=rs3.getString("OfficeWebsite");


				sqlStmt = " select `ContactName`,`Address`,`State_Region`,`Country`,`CompanyName`, `MobileNumber`,`PhoneNumber` from `suppliers`  "
					 + " where "
					 + " `ID`='" + supplierId + "'";
				QueryResult rs2 = MySqlDatabase.query(sqlStmt);
				rs2.next();

				contactName = rs2.getString("ContactName");
				companyName = rs2.getString("CompanyName");
				// The mobile number is used when isNotNullString accepts it; otherwise the
				// landline PhoneNumber is used.
				phoneNumber = isNotNullString(rs2.getString("MobileNumber"))?
					rs2.getString("MobileNumber"):rs2.getString("PhoneNumber");

				String addressLine1=rs2.getString("Address");
				String addressLine2 =rs2.getString("State_Region");
				String addressLine3=rs2.getString("Country");
				address = addressLine1+" "+addressLine2+" "+ addressLine3;

				// Amount goes through Double's string form before conversion, so 1500 arrives as
				// "1500.0"; the currency name is appended after the words.
				amountt = decimalToWords(Amount+"")+" "+CurrencyName;
				contactName_= "";
				title = uCtx.getSupplierLabel();
				String Col2Title="Contact Name";
				String Col3Title="Company Name";
				String typeOfRec=Type+" "+uCtx.getFundNoteLabel().toUpperCase();
				// The layout defaults to the user's second print layout, and a non-blank PL
				// parameter overrides it.
				int PL= uCtx.getPrintLayout2();

				if(isNotBlank(getParam(req, "PL")) )
				{
					PL = getIntParam(req, "PL");
				}
				// Only the presence of html4mail matters: an empty value still sets it to true.
				boolean html4mail = (getParam(req,"html4mail") != null);

				writeDocument(repBuilder, uCtx, req, MySqlDatabase, typeOfRec,
					OfficeName,OfficePhone,OfficeAddress,OfficeEmail,OfficeWebsite,recievedBy,contactName,contactName_,companyName,phoneNumber,address, DateTime, supplierId,
					title,Col2Title,Col3Title,0.0,Issuedby,
					CurrencyName,ID,"",uCtx.getFundNoteLabel(),PL,Currency,DateTime,
					null,null,null,xmlDoc);

				writeNothing(repBuilder, DateTime, Issuedby);
				appendString(repBuilder, "<div class=\"clear\">    "
						+ "<hr class=\"clear\" width=\"100%\" "
						+ "/></div>"
				+ "    <div  class=\"clear thankyou_totals \" >"
				+ "<div  class=\"receipt_remarks\" >"
				+ "\t"+" <h3 class=\"Remarks\">"+ translateLabel(uCtx, "Remarks") +": </h3>"
				+ "    " 		+ "\t\t<p>  "
				+ Remarks
                +"</p>"
				+ "</div>"

				+ "<div  class=\"receipt_paydetails\" >"
				+ "     "
                +"\n");

                // The value-date line is written only when the Date column is not blank.
                if(isNotBlank(Date)) {
                    appendString(repBuilder, "" +
                            "<label class=\"row\">" +
                            translateLabel(uCtx, "Date:   ") +
                            "<span  class=\"bold\" >  " + Date + "</span>" +
                            "                   </label><br/>"
                    );
                }

				// The amount is shown with the currency entity and two decimals, followed by the
				// words computed above.
				appendString(repBuilder, ""
				+ "<label class=\"row\">" + translateLabel(uCtx, "Amount") + ": <strong>  " + uCtx.getCurrencyEntityById(Currency) + "</strong>"
				+ "     <span  class=\"bold bold2\" id=\"Total\">  " + formatNumber(Amount,2) + "</span>                   </label>"
                +"   \n"
				+ "</div>"

				+ "    </div>"
				+ "    <div class=\"clear right amountinwords\">"+"  \n"
				+"    \tAmount In Words:<span id=\"toword\"  class=\"bold\">  "
				+ amountt
				+ "</span><hr class=\"clear\" width=\"100%\" />"
				+ "     </div>");

				// The footer receives the issuer's name and signature flag, the chosen layout, and
				// the mail flag.
				writeFooter(repBuilder, uCtx, recievedBy, receivedBySign , showSignature, contactName, contactName_,"",
					"", PL, html4mail);
			    // rs2 here is the supplier result; it is closed only on this success path.
			    rs2.close();
			}
			else
			{
				throw new Exception(uCtx.getFundNoteLabel()+" not found for ID:"+ID);
			}


		}catch(SQLException sqle)
		{

			// The last executed query is logged with the error; any partial markup is still sent
			// by the final write.
			logSqlError(MySqlDatabase.getLastQuery(), sqle, uCtx, getServletName());
		}
		catch(Exception e)
		{
			uCtx.setError(e.getMessage());
		}

		// The name is the fund note label, an underscore and the ID, so label L with ID 42 gives
		// "L_42".
		writeResponse(req, res, MySqlDatabase, uCtx, uCtx.getFundNoteLabel() + "_" + ID, repBuilder);
    }//End of processRequest

	@Override
	public String getServletInfo() {
		return "Servlet/Page Supp_JournalPrinter";
	}
}
