/*
 * Lists bank withdrawals as a query page. runAction checks module access and sets the title,
 * report code and script name, then hands over to the parent page. The parent page presumably
 * calls getExtraSql for the row query and getFieldList for the column layout. The query is
 * narrowed by the user's permitted locations, and to the user's own UserID unless they hold access
 * id 244.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Data query page listing bank withdrawals.
 */
@WebServlet(name = "Fin_BankWithdrawView_Query", urlPatterns = {"/Fin_BankWithdrawView_Query", "/Fin_BankWithdrawView_Query.jsp" })
public class BankWithdrawQueryPage extends DataQueryPage {
	
	@Override
	public String getExtraSql(HttpServletRequest request, StringBuilder sb, MySqlDatabase db, UserContext uc, String sql) {
		String  branches = buildLocationFilter(request, uc, db);
		 // The map keys name the columns that the shared query builder filters on. LocationID is
		 // set only when the location filter built from the request and user is not blank.
		 Map<String,String> AndfilterMap=new HashMap<>();
		 if(isNotBlank(branches)) { 
		  	AndfilterMap.put("LocationID", branches);	
		 }
		 
		 // Without access id 244, the current user's id is added as a UserID filter. Holders of
		 // that access see rows from every user.
		 if(!uc.hasAccessId(244)) AndfilterMap.put("UserID", uc.getUserId()+"");
		 AndfilterMap.put("orderby", "1");
		 
		 // The builder returns the query without its leading SELECT keyword, so it is prefixed
		 // here. The revert-limit setting is passed in as text.
		 return "SELECT "+SqlQueries.bankWithdrawsQuery(uc.getSettingTextOrZero("BankTransRevertionLimit"),AndfilterMap);
	}

	@Override
	public List<ColumnDef> getFieldList(MySqlDatabase db, UserContext uc, String branches) {
		// Each ColumnDef pairs a result column name with a translated header and a type code.
		// DateTime appears twice: as a date column under Date, and as DateTime_ with the DT code
		// under Time.
		List<ColumnDef> dynafields = new ArrayList<ColumnDef>();
		dynafields.add(new ColumnDef("ID","ID", "N"));	
		dynafields.add(new ColumnDef("DateTime",translateLabel(uc,"Date"), "D"));
		dynafields.add(new ColumnDef("DateTime_",translateLabel(uc,"Time"), "DT"));
		dynafields.add(new ColumnDef("DateWithDrawn",translateLabel(uc,"Date")+" "+translateLabel(uc,"WithDrawn"), "D"));
		dynafields.add(new ColumnDef("Currency",translateLabel(uc,"Currency"), "N"));
		dynafields.add(new ColumnDef("Amount",translateLabel(uc,"Amount"), "NS"));
		dynafields.add(new ColumnDef("RefNo",translateLabel(uc,"Ref No"), "T"));
		dynafields.add(new ColumnDef("Notes",translateLabel(uc,"Notes"), "T"));
		dynafields.add(new ColumnDef("Beneficiary",translateLabel(uc,"Beneficiary"), "T"));
		dynafields.add(new ColumnDef("BankAccID",translateLabel(uc,"Bank Account")+" ID", "N"));
		dynafields.add(new ColumnDef("BankName",translateLabel(uc,"Bank Name"), "T"));
		dynafields.add(new ColumnDef("AccName",translateLabel(uc,"Account Name"), "T"));
		dynafields.add(new ColumnDef("AccNumber",translateLabel(uc,"Account Number"), "T"));
		dynafields.add(new ColumnDef("AccType",translateLabel(uc,"Account Type"), "T"));
		// The header is the translated office-location label with ID appended directly, with no
		// space between them.
		dynafields.add(new ColumnDef("LocationID",translateLabel(uc,uc.getOfficeLocationLabel())+"ID", "N"));
		dynafields.add(new ColumnDef("UserID",translateLabel(uc,"Wriiten By"), "N"));
		return dynafields;
	}
	
	@Override
	public String getServletInfo() {
		return "Servlet/Page Fin_BankWithdrawView_Query";
	}
	
	@Override
	public String runAction(HttpServletRequest request, HttpServletResponse response, StringBuilder sb, MySqlDatabase db, UserContext uc, int rpCode, String scriptName, String title, String steps, String errors) {
		// Module 37 access is checked first. The incoming title, rpCode and scriptName arguments
		// are overwritten before the parent runAction sees them, so callers' values for them have
		// no effect.
		hasModuleAccess(request, uc, db, "37", true);
		title=translateLabel(uc,"View")+" "+translateLabel(uc,"Bank Withdrawal")+"s";
		rpCode=22;  
		scriptName="Fin_BankWithdrawView_Query";
		return super.runAction(request, response, sb, db, uc, rpCode, scriptName, title, steps, errors);
	}
	
}
