/*
 * Renders a read-only details page for one product, identified by the ID request parameter. The
 * product row is loaded through a query built from that ID. The row's values are then written as
 * HTML table rows into a buffer, with some rows and sections shown or hidden by user settings and
 * access rights. The buffer, titled with the product label, is passed to renderResponse. The
 * session checks run before any query, and the result set is closed on both the found and
 * not-found paths.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Prod_ViewDetails", urlPatterns = {"/Prod_ViewDetails", "/Prod_ViewDetails.jsp"})
public class ProductDetailsServlet extends ProductPickers {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase dba,
            UserContext userctx) {
        renderPage(request, response, userctx, dba);
        hasAnyModuleAccess(request, userctx, dba, "94,95", true);
        // The script name is kept so it can prefix the attributes container's element id and be
        // passed to the category and class pickers, which keeps their ids tied to this page.
        String originaluri=this.getScriptName(request);
        QueryResult dr;
        StringBuilder newResponse = new StringBuilder();
        String ID, sql = "";

        int rpMode = 0;

        // The chosen mode is also passed to renderResponse at the end, so the page frame sees the
        // same value that picked the branch here.
        rpMode = getIntParam(request, "rpMode");

        switch (rpMode) {
            case 1:
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
                break;
            case 5:
                break;
            // Any rpMode other than 1 through 5 takes this branch, which is the only one that
            // loads and renders a product.
            default:
                ID = getSanitizedParam(request, "ID");
                Map<String, String> params = new HashMap<>();
                params.put("ID", ID);
                // buildProductQuery returns the text after SELECT, so the keyword is prepended
                // here before the query runs.
                sql = "SELECT " + SqlQueries.buildProductQuery(params);
                dr = dba.executeQuery(sql);
                // When no row matches, the result set is closed and a translated error is stored
                // on the user context. The break then leaves newResponse empty, and renderResponse
                // still runs with it.
                if (!dr.next()) {
                    dr.close();
                    userctx.setError(translateLabel(userctx, "Record not found"));
                    break;
                }
                // pcp becomes 1 only for users holding access id 243, and it gates the Default
                // Cost Price and Percent Markup rows below. Other users see the selling price
                // without those two rows.
                int pcp = 0;
                if(userctx.hasAccessId(243))
                       pcp=1; 
                appendString(newResponse, "<table class=\"table table-condensed table-striped\"><tr><td>" + userctx.getProductLabel() + " ID: </td>"
                        + "<td><span > " + dr.getString("ID") + "</span>"
                        + " &nbsp;&nbsp;&nbsp;&nbsp;<a href=\"Prod_Edit.jsp?_durl=1&ID=" + dr.getString("ID") + "\" title=\"" + this.translateLabel(userctx, "Edit") + " " + this.translateLabel(userctx, userctx.getProductLabel()) + " with ID:" + dr.getString("ID") + "\">" + this.translateLabel(userctx, "Edit") + "</a></td></tr>"
                        + "<tr><td>" + userctx.getProductLabel() + " Name:</td><td><span > " + dr.getString("Name") + "</span></td></tr>"
                        + "<tr><td>" + this.translateLabel(userctx, "Unit Of Measure") + ": </td><td><span > " + dr.getString("Measure") + "</span></td></tr>"
                        + "     <tr><td>" + this.translateLabel(userctx, "Barcode") + ": </td><td><span > " + nullToEmpty(dr.getString("Barcode")) + "</span></td></tr>"
                        + "     <tr><td>" + this.translateLabel(userctx, "Barcode Variations") + ": </td>"
                        + "<td><span > " + nullToEmpty(dr.getString("BarcodeVaried")) + "</span></td></tr>"
                        + "     <tr><td>" + this.translateLabel(userctx, "Description") + ": </td>"
                        + "<td><span > " + nullToEmpty(dr.getString("Description")) + "</span></td></tr>"
                        + "\t<tr><td>" + this.translateLabel(userctx, "ReOder Level") + ": </td><td><span > " + dr.getString("ReOderLevel") + "</span> </td></tr>"
                        + "    <tr><td>" + this.translateLabel(userctx, "Status") + ": </td><td><span > " + ((dr.getByte("Status") == 1) ? " Enabled " : "Disabled") + "</span></td></tr>"
                        + "    <tr class=\"" + (userctx.getSettingInt("TaxEnabled") == 0 ? "hide" : "") + "\"><td>" + this.translateLabel(userctx,"Taxable") + ": </td><td><span >  " + ((dr.getByte("Taxable") == 1) ? "YES " : "NO") + "</span> </td></tr>"
                        + "\t<tr><td>" + this.translateLabel(userctx, "Default Selling Price") + ": </td><td>" + userctx.getCurrencyHtmlEntity() + "<span > " + dr.getString("Price") + "</span></td></tr>"
                        + (pcp == 1 ? "<tr><td>" + this.translateLabel(userctx, "Default Cost Price") + ": </td><td>" + userctx.getCurrencyHtmlEntity() + "<span > " + dr.getString("CPrice") + "</span> </td></tr>" : "")
                        + (pcp == 1 ? "<tr><td>" + this.translateLabel(userctx, "Percent Markup") + ": </td><td><span > " + dr.getString("PMarkup") + "%</span> </td></tr>" : "")
                );
                // NXgetNFree holds two quantities separated by a colon. For example, "3:1" with
                // Measure "kg" renders as "Buy 3 kg get 1 kg FREE", and an empty value renders as
                // NONE.
                if (userctx.getSettingInt("BuyNXqtyGetNFree") == 1) {
                    appendString(newResponse,"<tr><td>" + this.translateLabel(userctx, "Free Quantity On Sales") + ": </td><td><span > " + 
                    ((dr.getString("NXgetNFree").isEmpty())?"NONE":"Buy "+dr.getString("NXgetNFree").split(":")[0]+" "+dr.getString("Measure")+" get "+dr.getString("NXgetNFree").split(":")[1]+" "+dr.getString("Measure")+" FREE")+"</span></td></tr>");
                }
                // The location id row is added only when the user context reports more than one
                // office location.
                if (userctx.isMultiOfficeLocation()) {
                    appendString(newResponse, "<tr><td>" + userctx.getOfficeLocationLabel() + " ID:</td><td><span>" + dr.getString("LocationID") + "</span></td></tr>");
                }
                // The attributes heading and its container are always emitted, but with
                // display:none when UseProductsAttributes is not 1. This keeps the markup in place
                // whatever the setting.
                appendString(newResponse,"</table>  \n     \n" +
                    "<h5 style='"+(userctx.getSettingInt("UseProductsAttributes") == 1?"":"display:none")+"' class='underline'>" + this.translateLabel(userctx, "Other") + " " + userctx.getProductLabel() + " " + this.translateLabel(userctx, "Attributes") + "</h5>"+
                            "<div id=\"" + originaluri + "productproperties\" style='"+(userctx.getSettingInt("UseProductsAttributes") == 1?"":"display:none")+"'>");
                // Pickers and the thumbnail are written inside the container only when attributes
                // are enabled, so otherwise the container stays empty.
                if (userctx.getSettingInt("UseProductsAttributes") == 1) {
                    this.renderCategoryPicker(newResponse, userctx, dba, originaluri, dr.getString("CategoryID"));
                    this.renderClassPicker(newResponse, userctx, dba, originaluri, dr.getString("ClassID"));
                    appendString(newResponse,"<img  class=\"img-squared ThumbImage\" src=\"res/img/items/" + dr.getString("ThumbImage") + "\"  alt=\"\"  /> ");  
                }
                appendString(newResponse,"</div>");
                appendString(newResponse,"<h3 class=\"underline\">" + this.translateLabel(userctx, "Additional Information") + "</h3>"
                                + "     <table class=\"table table-condensed table-striped\" >");
                // appendCustomFields writes the product's custom field rows from the current row
                // into the Additional Information table, so the row must still be open at this
                // point.
                appendCustomFields("products", 3, dr, request, newResponse, userctx, dba);
                appendString(newResponse, "     </table>        ");
                dr.close();
        }

        renderResponse(request, response, dba, userctx, (userctx.getProductLabel() + " " + this.translateLabel(userctx, "Details")), newResponse, rpMode);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Servlet/Page Prod_View";
    }

}
