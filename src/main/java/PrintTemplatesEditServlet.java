/*
 * Serves a page for editing the XSLT print templates kept in the ClientRes/PrintTemplates folder
 * under the ClientResPath setting, and saves edits posted back to it. The whole page is built in
 * one StringBuilder: a form with a template selector, an Ace XML editor, a panel that lists sample
 * XML data, and an iframe preview. In the browser, picking a template loads its text into the
 * editor and fetches sample XML from the matching printer page. That XML is shown as a nested list
 * and transformed with the edited stylesheet into the iframe. A save posts the file name and
 * editor text back here, and the file is written only when its path resolves inside the templates
 * folder.
 */
import java.io.File;
import java.nio.file.Path;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Print_Templates_Edit", urlPatterns = {"/Print_Templates_Edit", "/Print_Templates_Edit.jsp"})
public class PrintTemplatesEditServlet extends BaseServlet {

    @Override
    public void processRequest(final HttpServletRequest request, final HttpServletResponse response, MySqlDatabase db, UserContext user) throws java.io.IOException {
	renderPage(request, response, user, db);
	hasModuleAccess(request, user, db, "50", true);
	// The script name prefixes the form id.
	final String scriptName = getScriptName(request);
	StringBuilder builder = new StringBuilder();
	// The trailing slash lets a posted file name be appended directly to form the target path.
	String printTemplatesPath = user.serverConfig.getProperty("ClientResPath") + "/ClientRes/PrintTemplates/";
	writeDoctype(builder, user);
	writeTitle(builder, user, "Print Templates Editor");
	writeMetaTags(builder, user);

	writeHeadEnd(builder, user);

	appendString(builder, "<body class=\"hold-transition\">");

	appendString(builder, "<style>#xmldataframe{font-size: 14px;padding: 5px;}#xmldataframe b{color: #8989bf;}#xmldataframe m{color: #c1a896;}"
		+ "#xmldataframe i{color: #053318;}#xmldataframe iv{color: #940808;}"
		+ "</style>");

	// The top half holds the editor and form (70%) beside the XML panel (30%), and the bottom half
	// holds the preview iframe. The form has no action, so it posts to this same servlet. The save
	// button copies editor.getValue() into the hidden, required content field first, because the
	// Ace editor is a div and not a form field.
	appendString(builder, "<div style=\"width:100%;height:50%;position: fixed; top:0;\" >"
		+ "<div style=\"height:100%;width:70%;float:left;\" >"
		+ "<form id=\"" + scriptName + "regeditform\"   method=\"post\"   >"
		+ "Template:<select onchange=\"loadxslt(this.value)\" name=\"filename\" required>"
		+ "<option value=''>Please Select</option>"
		+ "<option value=\"CustomerJournal.xsl\">" + user.getCustomerLabel() + " " + user.getFundNoteLabel() + "</option>"
		+ "<option value=\"Receipt.xsl\">Receipt</option>"
		+ "<option value=\"PVoucher.xsl\">Payment Voucher</option>"
		+ "<option value=\"WayBill.xsl\">WayBill</option>"
		+ "<option value=\"Invoice.xsl\">" + user.getInvoiceLabel() + "</option>"
		+ "<option value=\"Quotation.xsl\">" + user.getQuotationLabel() + "</option>"
		+ "<option value=\"PurchaseOrder.xsl\">Purchase Order</option>"
		+ "</select>"
		+ " <input type='button' onclick=\"transformXslt()\" value='Preview'  />"
		+ " <input type='submit' name='savexslt' value='Save Template' onclick=\"document.getElementById('content_submit').value=editor.getValue(); return true;\" />"
		+ "<textarea style=\"display:none\" name=\"content\" id=\"content_submit\"  required ></textarea>"
		+ "</form>"
		+ "<div style=\"width:100%;height: calc(100% - 32px);\" id=\"editor\"  ></div>"
		+ "</div>"
		+ "<div style=\"height:100%;width:30%;float:left;\"  >"
		+ "<div lang=\"xml\"  id=\"xmldataframe\"  style=\"width:100%; height:100%;overflow: scroll;\"></div>"
		+ "</div>"
		+ "</div>"
		+ "<div style=\"width:100%;height:49%;position: fixed; top:51%;\" >"
		+ "<iframe id=\"previewframe\" name=\"previewframe\" style=\"width:100%; height:100%;\"></iframe>"
		+ "</div>");

	writeFormGroupEnd(builder, user);

	// Ace comes from a CDN copy only when isWeb and usecdn4static are both true; otherwise the
	// bundled webjar is used. loadxslt returns on an empty name and maps each template to a
	// printer page called with getxmldata=1. The template text and the XML are fetched by
	// independent requests, and the preview renders 500 ms after the XML arrives, using whatever
	// the editor holds by then. traversetree walks the XML recursively: tag names in bold,
	// specified attributes in a list, child elements as nested lists, otherwise text node values.
	// A failed transform returns the error object, which the preview prints as text.
	appendString(builder, ""
		+ (isWeb && user.serverConfig.getBoolean("usecdn4static") ? "<script src=\"//cdnjs.cloudflare.com/ajax/libs/ace/1.4.1/ace.js\"></script>"
				: "<script src=\"webjars/ace/1.23.4/src-min-noconflict/ace.js\" ></script>"
		) + "<script>\n"
		+ "    var editor = ace.edit(\"editor\");\n"
		+ "    editor.setTheme(\"ace/theme/dreamweaver\");\n"
		+ "    editor.session.setMode(\"ace/mode/xml\");\n"
		+ " var xmlDoc=null;"
		+ "function loadxslt(sname){"
		+ "if(sname=='') return;"
		+ "$.get('getClientPrintTemplate?ID='+sname+'&ctype=text/plain',function(data){editor.setValue(data);});"
		+ "var src_='';"
		+ "switch(sname)"
		+ "{"
		+ "    case 'WayBill.xsl': src_='Sales_InvoicePrinterWayBill.jsp?getxmldata=1&_=1';break;"
		+ "    case 'Invoice.xsl': src_='Sales_InvoicePrinter.jsp?getxmldata=1&_=1';break;"
		+ "    case 'Quotation.xsl': src_='Sales_InvoicePrinter.jsp?getxmldata=1&type=p&_=1';break;"
		+ "    case 'Receipt.xsl': src_='Sales_ReceiptPrinter.jsp?getxmldata=1&_=1';break;"
		+ "    case 'CustomerJournal.xsl': src_='Sales_JournalPrinter.jsp?getxmldata=1&_=1';break;"
		+ "    case 'PVoucher.xsl': src_='PVoucher_Printer.jsp?getxmldata=1&_=1';break;"
		+ "    case 'PurchaseOrder.xsl': src_='POrder_Printer.jsp?getxmldata=1&_=1';break;"
		+ "}"
		+ "if(src_!='')"
		+ "$.get(src_,function(data){"
		+ "xmlDoc=data;"
		+ " setTimeout(function(){ transformXslt(); }, 500 );"
		+ "xmltree='';"
		+ "traversetree(data.documentElement);"
		+ "document.getElementById('xmldataframe').innerHTML=xmltree;"
		+ "});"
		+ "}"
		+ "var xmltree='';\n"
		+ "\tfunction traversetree(tree) \n"
		+ "\t{\n"
		+ " xmltree+='<b>'+tree.tagName+' : </b>';\n"
		+ "\t\tif(tree.attributes && tree.attributes.length>0)\n"
		+ "\t\t{\n"
		+ "\t\t\txmltree+='<ul>';\n"
		+ "\t\t\tfor (var i = 0; i < tree.attributes.length; i++) {\n"
		+ "\t\t\t\tvar attrib = tree.attributes[i];\n"
		+ "\t\t\t\tif (attrib.specified) {\n"
		+ "\t\t\t\t\txmltree+='<li><i>'+attrib.name+'=\"<iv>'+attrib.value+'</iv>\"</i></li>';\n"
		+ "\t\t\t\t\t\n"
		+ "\t\t\t\t}\n"
		+ "\t\t\t}\n"
		+ "\t\t\txmltree+='</ul>';\n"
		+ "\t\t}\n"
		+ "\t\t\n"
		+ "\t\tif(tree.children.length>0) \n"
		+ "\t\t{\n"
		+ "\t\t\txmltree+='<ul>';\n"
		+ "\t\t\t\t\n"
		+ "\t\t\tvar nodes=tree.children.length;\n"
		+ "\t\t\tfor(var i=0; i<tree.children.length; i++)\n"
		+ "\t\t\t{\n"
		+ "\t\t\t\txmltree+='<li>';\n"
		+ "\t\t\t\ttraversetree(tree.children[i]);\n"
		+ "\t\t\t\txmltree+='</li>';\n"
		+ "\t\t\t}\n"
		+ "\t\t\txmltree+='</ul>';\n"
		+ "\t\t}\n"
		+ "\t\telse if(tree.hasChildNodes()) \n"
		+ "\t\t{\n"
		+ "\t\t\t//text node\n"
		+ "\t\t\t\n"
		+ "\t\t\t\t\n"
		+ "\t\t\tvar nodes=tree.childNodes.length;\n"
		+ "\t\t\tfor(var i=0; i<tree.childNodes.length; i++)\n"
		+ "\t\t\t{\n"
		+ "\t\t\t\txmltree+='<m>'+tree.childNodes[i].nodeValue+'</m>';\n"
		+ "\t\t\t\t\n"
		+ "\t\t\t}\n"
		+ "\t\t\t\n"
		+ "\t\t}\n"
		+ "\t\t\n"
		+ "\t\tif(tree.nodeValue) xmltree+='<m>'+tree.nodeValue+'</m>';\n"
		+ "\t}"
		+ "function transformXslt(){"
		+ "if(!xmlDoc) return;"
		+ "var preview =  window.frames['previewframe'].document;"
		+ "preview.open('text/html', 'replace');"
		+ "preview.writeln(transformXMLSLTStrings(editor.getValue(),xmlDoc));"
		+ "preview.close();"
		+ "}"
		+ " function transformXMLSLTStrings(xsltdata, xmldom)\n"
		+ "{\n"
		+ " if(xsltdata=='') return;"
		+ "try{"
		+ "   var xml=xmldom;\n"
		+ "   var xsl=jQuery.parseXML(xsltdata);\n"
		+ "if (document.implementation && document.implementation.createDocument)// code for Mozilla, Firefox, Opera, etc.\n"
		+ "  {\n"
		+ " var  xsltProcessor=new XSLTProcessor();\n"
		+ "  xsltProcessor.importStylesheet(xsl);\n"
		+ " var xmldom = xsltProcessor.transformToDocument(xml);\n"
		+ "var serializer = new XMLSerializer();\n"
		+ "var transformed = serializer.serializeToString(xmldom.documentElement);\n"
		+ "          return transformed;\n"
		+ "    }\n"
		+ "}catch(error){return error;}"
		+ "}"
		+ "</script>");

	// save the submitted template
	if (isNotBlank(getParamString(request, "savexslt"))) {
	    // The file name arrives through getHtmlEscapedParam, while the content is read with
	    // getParamText and written as the file body.
	    String savefilename = getHtmlEscapedParam(request, "filename");
	    String newcontent = getParamText(request, "content");
	    File _file = new File(printTemplatesPath + savefilename);
	    // Names that normalize outside the folder are rejected: "../a.xsl" resolves to the
	    // ClientRes folder itself. An empty name resolves to the folder and is also rejected. A
	    // rejected save writes nothing and shows no message.
	    if (isInsideFolder(new File(printTemplatesPath), _file)) {
		// Creates the folder chain when it is missing, for example on the first save.
		_file.getParentFile().mkdirs();
		writeFileText(_file, newcontent);
		// The activity is logged only after the write returns.
		logActivity(request, user, db, translate2(user, "Edited") + " " + translate2(user, "Print Template") + " " + savefilename);
		// Appended after the page script, so the response to a save shows the alert when it loads.
		appendString(builder, "<script>alert('Print Page Template Saved');</script>");
	    }
	}
	writeBodyEnd(builder, user);
	setHtmlHeaders(response);
	// Nothing reaches the response until the whole page, including any save, has been handled.
	printObject(response.getWriter(), builder);
	builder = null;
    }

    @Override
    public String getServletInfo() {
	return "Servlet/Page Print_Templates_Edit";
    }

    // Both paths are made absolute and normalized before comparing. Path.startsWith compares whole
    // name elements, so a sibling folder such as PrintTemplatesX does not count as inside. The
    // base folder itself is excluded.
    private static boolean isInsideFolder(File base, File file) {
	Path basePath = base.toPath().toAbsolutePath().normalize();
	Path filePath = file.toPath().toAbsolutePath().normalize();
	return filePath.startsWith(basePath) && !filePath.equals(basePath);
    }

}
