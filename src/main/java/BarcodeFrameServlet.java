/*
 * Builds a printable label page as one HTML document in a StringBuilder and writes it with a
 * single call. The page's inline JavaScript turns a label configuration object into barcode or QR
 * code markup inside the empty #container div. No labels appear until generateLabels is called
 * with that object.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Prod_BarcodeFrame", urlPatterns = {"/Prod_BarcodeFrame.jsp"})
public class BarcodeFrameServlet extends BaseServlet {

    @Override
    protected void renderPage(HttpServletRequest request,HttpServletResponse response,UserContext userContext,MySqlDatabase db, int ipageval)
    {
        
    }

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext) throws java.io.IOException {
        
        setHtmlHeaders(response);
        
        StringBuilder outDoc = new StringBuilder();
        
        appendString(outDoc,"<!DOCTYPE html><html>\n" +
"<head>");
        
        // jQuery has to be written into the head, since the inline script uses $ to empty the
        // container, append labels and run the QR code pass.
        writeJQuery(outDoc,userContext);
        // generateLabels reads pc.layout as labels per sheet wrapper: 30, 20, 14 and 10 use the
        // barcode class, and 56, 40, 24, 18 and 12 use barcodea4. Layout 50 gives each label its
        // own wrapper followed by a page break, 0 only clears the container, and other values
        // leave the wrapper class empty. A wrapper opens when count is a multiple of
        // items_per_page, so layout 10 with one item of qty 12 yields wrappers of ten and two
        // labels. The company name is escaped because it sits inside a single-quoted JavaScript
        // string.
        appendString(outDoc,"<script type=\"text/javascript\">"
                + "function printFrame()\n" +
"{\n" +
"    window.focus();\n" +
"    window.print();\n" +
" return false;}\n" +
"function generateLabels(pc){$('#container').empty();"
        + "if(pc.layout==0) return;var divclass='';var itemclass='item items_'+pc.layout;"
        + "var items_per_page=pc.layout;var addpagebreak=false;switch(pc.layout){case 30:case 20:case 14:case 10: divclass='barcode'; break;"
        + "case 56:case 40:case 24:case 18:case 12: divclass='barcodea4';break;case 50: divclass='items_50';itemclass='div50';items_per_page=1;addpagebreak=true;break;}var datahtml=''; var count=0;"
        + "pc.items.forEach(function(obj){ var img_dataurl='';if(pc.ctype==1) img_dataurl='<img src=\"'+JsBarcodeBase64(obj.code,pc.showcode)+'\" alt=\"\" >';"
        + "for(j=0;j<obj.qty;j++){if(count % items_per_page==0) datahtml+='<div class=\"'+divclass+'\" style=\"'+pc.extra_paper_style+'\">';"
        + "   datahtml+='<div class=\"'+itemclass+'\" style=\"'+pc.extra_da_style+'\">'"
        +"+(pc.showcoyname==1?'<span class=\"coyname\" style=\"'+pc.extra_fontsize+'\" >"+escapeSingleQuotes(userContext.getCompanyName())+"</span>':'')"
        +"+(pc.showname==1?'<span class=\"item_name\"  style=\"'+pc.extra_fontsize+'\" >'+obj.name+'</span>':'')"
        +"+(pc.showprice==1?'<span class=\"item_price\"  style=\"'+pc.extra_fontsize+'\" > '+obj.price+' </span>':'')"
        +"+'<span class=\"item_image\" bcode=\"'+obj.code+'\" >'+img_dataurl+'</span>'"
        +"+(pc.showcode==1?'<span class=\"item_price\"  style=\"'+pc.extra_fontsize+'\" >'+obj.code+'</span>':'')"
        +"+'</div>';"
        + "count++;"
        + "if(count % items_per_page==0) datahtml+='</div>';"
        + "if(count % items_per_page==0 && addpagebreak) datahtml+='<div class=\"page_break\"></div>';"
        + "}"
        + "});"
        + "$('#container').append(datahtml);"
        + "if(pc.ctype==2) setTimeout( function () {  QRCodeBase64(pc.showcode);}, 200 );"
        + "if(pc.ctype==2) setTimeout( function () { "
        + "$('.item_image > canvas').remove();"
        + "$('.item_image > img').removeAttr('style')"
        + ".css({'margin-top': '2px'});"
        + " }, 500 );"
        + "}"
+ "function JsBarcodeBase64(text,showcode){\n" +
"  var canvas = document.createElement(\"canvas\");\n" +
"  JsBarcode(canvas, text, "
        + "{"
        + " format: \"CODE128\",\n"
        + "  width:1,\n" +
"  height:40,\n" +
"  displayValue: false\n"
        +"}"
        + ");\n" +
"  return canvas.toDataURL(\"image/png\");\n" +
"}" 
+ "function QRCodeBase64(showcode){\n"
+"$('.item_image').each(function(){"
+"var obj=this;"
+"var qrcoder = new QRCode(obj, {\n" +
"width: 80,\n" +
"height: 80\n" +
"});\n" +
"\tqrcoder.makeCode($(obj).attr('bcode'));\n" +
"});"
+"}"
+"</script>") ;

        // QRCode serves pc.ctype 2: after 200 ms every .item_image gets an 80x80 code of its bcode
        // attribute, and at 500 ms the canvases are removed and the img margins reset, so labels
        // are final only after that delay.
        appendString(outDoc, "<script src='res/js/qrcode.min.js'></script>");
        // JsBarcode serves ctype 1: each item is drawn once as a Code128 PNG data URL, which is
        // reused for all copies of that item.
        appendString(outDoc, "<script src='res/js/JsBarcode.code128.min.js'></script>");
        appendString(outDoc, "<style  type=\"text/css\" >"
                + "body{" +
                "background-color: #fff;"
                + "font-family: 'Lato', sans-serif !important;\n" +
                "color: black;\n"
                + "}"
                + "");
        
        appendFileContent(outDoc, "res/css/barcode_label.css", true);
        
        appendString(outDoc,"</style></head>" +
"<body>" +
"<div  id=\"container\"></div>" +
"</body>" +
"</html>");
        
        printObject(response.getWriter(), outDoc);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Prod_BarcodeFrame form";
    }

}
