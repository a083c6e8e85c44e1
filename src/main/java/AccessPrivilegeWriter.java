/**
 * Builds an HTML popup in which the modules the user has been granted appear as checkboxes, with
 * one tab for each menu group, and then appends an inline script that links those checkboxes to an
 * access field. A first query finds the distinct menu groups. For each group, a second query
 * fetches that group's modules and writes a table with grant-all and deny-all links. The script's
 * functions live under pU.ps plus the suffix. They read colon-separated IDs from the element whose
 * id is the suffix plus "Access" and pre-check the matching boxes, build tab headers from the
 * tables, and write the checked IDs back, joined by colons, when a box is clicked or a group is
 * granted or denied.
 */
public class AccessPrivilegeWriter {

  /**
   * Nothing is returned; all output is appended to accessBody. The suffix must be unique on the
   * page, because every element id, every scoped selector and the pU.ps namespace of the script
   * are built from it. Two panels sharing a suffix would reassign each other's functions.
   */
  public static void writeAccessPanel(StringBuilder accessBody, UserContext user, String suffix, MySqlDatabase db) {
    accessBody.append("<div title=\"Manage "
            + user.getUserLabel() + "'s Access Privileges\" id=\""
            + suffix
            + "accesspop\"  class=\" accesspop\" >"
            + "<div id=\""
            + suffix
            + "accesstabul\" class=\"scrolltable\">"
            + "<div class=\"tab-content\">");
    // Lists modules restricted to the user's comma-separated access IDs and ordered by menu ID, so
    // rows of one menu group arrive next to each other. Only the group columns of this result are
    // read.
    QueryResult rs = db.query("SELECT " + SqlQueries.modulesQuery(user.adminDbName) + " and `modules`.`ID` in (" + user.getAccessCommas() + " ) and `modules`.`ID` > 0   order by `modulemenu`.`ID` ASC  ");
    // Numbers tabs from 1. The number becomes the tab div's id suffix and the priviliage_N class
    // that ties a group's checkboxes to its grant-all and deny-all links.
    int $h_count = 0;
    // Stripe class names, indexed by atnum below.
    String[] odd = {"odd", "even"};
    int atnum = 0;
    // Holds the previous row's GroupMenuID. Only the previous row is compared, so skipping depends
    // on the menu-ID ordering keeping each group contiguous. For group IDs "3", "3", "5", the
    // second "3" is skipped and two tabs are emitted.
    String doneBefore = "";
    while (rs.next()) {
      // skip menu groups that were already rendered
      if (doneBefore.equalsIgnoreCase(rs.getString("GroupMenuID"))) {
        continue;
      } else {
        doneBefore = rs.getString("GroupMenuID");
      }
      String lnk = user.cleanSpanMarkup(rs.getString("GroupMenuLabel"));
      String slectedMenuId = rs.getString("GroupMenuID");
      $h_count++;

      // Only the first tab gets "active", which matches the first header the script later marks
      // active. The grant-all and deny-all checkboxes are disabled and only show state; the
      // anchor's onclick does the work.
      accessBody.append(""
              + "<div  id=\"" + suffix + "" + $h_count + "\""
              + " class=\" tab-pane "
              + ($h_count == 1 ? "active" : "")
              + "\" >"
              + "<table  class=\"table table-condensed table-striped span_userpref_apply\" >"
              + " \t<tr>"
              + " \t<th></th>"
              + " \t<th> <span class=\"span_userpref_apply_title\"> "
              + lnk
              + "</span> &nbsp;&nbsp;&nbsp;<a "
              + "onclick=\"pU.ps."
              + suffix
              + ".grantall('priviliage_"
              + ($h_count)
              + "')\" "
              + "title=\"Grant all   " + lnk + "  \"><input  cbig=\"1\" type=\"checkbox\" "
              + "class=\"inline\" checked=\"checked\" disabled=\"disabled\" />Grant All</a> &nbsp;&nbsp;&nbsp;"
              + " <a onclick=\"pU.ps."
              + suffix
              + ".denyall('priviliage_"
              + ($h_count)
              + "')\" "
              + "title=\"Deny all   "
              + lnk + "\"><input  cbig=\"1\" "
              + "type=\"checkbox\" class=\"inline\"  disabled=\"disabled\" />Deny All</a></th>"
              + " \t</tr>");

      // Runs a second query for each group. It reapplies the access filter, restricts rows to this
      // menu ID and sorts by GID and then Name, so modules with the same GID are adjacent for the
      // heading logic below.
      QueryResult record = db.query("SELECT " + SqlQueries.modulesQuery(user.adminDbName)
              + " and `modules`.`ID` in (" + user.getAccessCommas()
              + " ) and `modules`.`ID` > 0 and `modulemenu`.`ID`="
              + (slectedMenuId) + "  order by `modulemenu`.`ID` ASC ,`GID` asc,`Name` asc");
      // Starts at -1 so that a GID heading is written before the group's first module row.
      int groupID = -1;
      atnum = 0;
      while (record.next()) {
        if (groupID != record.getInt("GID")) {
          groupID = record.getInt("GID");
          accessBody.append("<tr><td colspan='2' class=\"left bold underline\">" + user.cleanSpanMarkup(record.getString("GroupDescription")) + "</td> </tr>");
        }
        // atnum is reset to 0 for each group and flipped before each row, so the first row of a
        // group uses odd[1], "even", and stripes alternate after that.
        if (atnum == 1) {
          atnum = 0;
        } else {
          atnum = 1;
        }
        // The id (suffix + "_priviliage_" + module ID) is what init looks up to pre-check stored
        // IDs. The "acc" class is what the click binding and constructaccess select. The value is
        // the module ID that gets written back.
        accessBody.append("<tr" + (" class=\"" + odd[atnum] + "\"") + "><td><input id=\"" + suffix + "_priviliage_" + (record.getString("ID")) + "\" cbig=\"1\" type=\"checkbox\" "
                + "class=\"priviliage_" + ($h_count) + " acc\" "
                + "value=\""
                + (record.getString("ID")) + "" + "\" /></td> "
                + "<td>" + (user.cleanSpanMarkup(record.getString("Name"))) + "</td> </tr>");
      }
      accessBody.append("</table>");
      accessBody.append("</div>");

    }
    // Closes tab-content, then the scrolltable div, then the outer popup div.
    accessBody.append("</div>");
    accessBody.append("</div>");
    accessBody.append("</div>");
    // On document ready, the script binds clicks on .acc to constructaccess, runs init, and builds
    // tabs unless the container already has nav-tabs-custom. Adding that class stops a second run
    // from adding the tabs twice. Each tab link points at its table's parent div id. init takes
    // the field's value, or its innerHTML when the value is empty, splits it on colons, skips
    // empty entries and checks each matching box; a missing box is caught and logged.
    // constructaccess joins the checked values, so checking boxes 4 and 9 gives "4:9".
    accessBody.append("<script type=\"text/javascript\"> //construct enabled privileges\n"
            + " \t$(document).ready(function(){  "
            + "\t $(\".acc\",$('#" + suffix + "accesspop')).click(pU.ps." + suffix + ".constructaccess);\n"
            + "pU.ps." + suffix + ".init();\n"
            + " if(!$(\"#" + suffix + "accesstabul\").hasClass('nav-tabs-custom')){\n"
            + " var $i=0;"
            + " var "
            + suffix
            + "uldom=$('<ul  class=\"nav nav-tabs\"></ul>');"
            + " $(\"table.span_userpref_apply\",$('#" + suffix + "accesspop')).each(function()\n"
            + "  {\n"
            + " $i++;"
            + "      var ctable=$(this);\n"
            + " "
            + suffix
            + "uldom.append('<li class=\"'+($i==1?'active':'')+'\"><a href=\"#'+ctable.parent().attr('id')+'\" data-toggle=\"tab\"  class=\"noaclickevent\"><span>'+$('.span_userpref_apply_title',ctable).text()+'</span></a></li>') \n"
            + "  }\n"
            + "  );\n"
            + " $(\"#" + suffix + "accesstabul\").prepend(" + suffix + "uldom);\n"
            + "$(\"#" + suffix + "accesstabul\").addClass('nav-tabs-custom');\n"
            + " // alert('tab creation finished');\n"
            + "} \n"
            + "});\n"
            + "  pU.ps." + suffix + ".grantall=function(dclass)\n"
            + " {\n"
            + " $('.'+dclass,$('#" + suffix + "accesspop')).each(function(){ this.checked=true; });\n"
            + " //$('.'+dclass).checked=true;\n"
            + "pU.ps." + suffix + ".constructaccess();\n"
            + " }\n"
            + "  pU.ps." + suffix + ".denyall=function(dclass)\n"
            + " {\n"
            + " $('.'+dclass,$('#" + suffix + "accesspop')).each(function(){ this.checked=false; });\n"
            + " //$('.'+dclass).checked=false;\n"
            + "pU.ps." + suffix + ".constructaccess();\n"
            + " }\n"
            + "  pU.ps." + suffix + ".init=function()\n"
            + " {\n"
            + "//alert($$('" + suffix + "Access').value);\n"
            + " if($$('" + suffix + "Access'))\n"
            + "  {\n"
            + "  var access=\"\";\n"
            + " if($$('" + suffix + "Access').value)  access=$$('" + suffix + "Access').value;\n"
            + "  \telse  access=$$('" + suffix + "Access').innerHTML;\n"
            + " \t\n"
            + " \t\tif( access!=\"\")\n"
            + " \t\t{\n"
            + " \t\t//alert(access);\n"
            + " \t\taccess=access.trim();\n"
            + " \t\taccess=access.replace(\" \",\"\");\n"
            + "if( access==\"\") return;\n"
            + " \t\t\tarr=access.split(\":\");\n"
            + " \t\t\tj=arr.length;\n"
            + " \t\t\tis9=false;\n"
            + " \t\t\t \t \n"
            + " \t\t\t\t for ( i = 0; i < j; i++) {\n"
            + "try{"
            + "             if(arr[i]=='') continue;"
            + " \t\t\t\t$$(\"" + suffix + "_priviliage_\"+arr[i]).checked=true;  \n"
            + "}catch(exception){ console_log(exception+' '+i+' '+arr[i]);}"
            + " \t\t\t\t }\n"
            + " \t\t\t \n"
            + " \t\t\t \t pU.ps." + suffix + ".showgranted();\n"
            + " \t }\n"
            + " \t \n"
            + " \t\n"
            + "  }\n"
            + " }\n"
            + "  pU.ps." + suffix + ".constructaccess=function()\n"
            + " {\n"
            + " var access=\"\";\n"
            + " $(\".acc:checked\",$('#" + suffix + "accesspop')).each(function(){\n"
            + "  if(access==\"\") access=\"\"+this.value; \n"
            + "  else access+=\":\"+this.value; \n"
            + "  });\n"
            + " //alert(access);\n"
            + " if($$('" + suffix + "Access'))\n"
            + " \t\t  {\n"
            + " \t\t \n"
            + " \t\t//  if($$('" + suffix + "Access').value) $$('" + suffix + "Access').value = access;\n"
            + " \t\t  // \telse $$('" + suffix + "Access').innerHTML =access;\n"
            + "$$('" + suffix + "Access').value = access;\n"
            + " \t\t  }\n"
            + " \t\t  \n"
            + "pU.ps." + suffix + ".showgranted();\n"
            + " \t\t   \n"
            + " }\n"
            + "  pU.ps." + suffix + ".showgranted=function()\n"
            + " { return}\n"
            + "</script>");
    //end access panel
  }

}
