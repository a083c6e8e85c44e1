/*
 * Creates or updates one API access token record, and only the user with id 1 passes without a
 * throwFinished call. The default mode shows an edit form that posts back with rpMode 5. For an ID
 * above 0 the form is pre-filled from the api_access row. For ID 0 it instead shows a fresh key
 * from a random UUID and a secret from sha1Hex of randomHashed(20). Modes 4 and 5 save the posted
 * values, updating when ID is above 0 and inserting otherwise, then build the reply with
 * appendReply.
 */
import java.sql.SQLException;
import java.util.UUID;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "EditAccessAPI", urlPatterns = {"/EditAccessAPI", "/EditAccessAPI.jsp"})
public class EditAccessApiServlet extends BaseServlet {
  @Override
  public String getServletInfo() {
    return "Servlet/Page EditAccessAPI";
  }

  @Override
  public void processRequest(HttpServletRequest req, HttpServletResponse response, MySqlDatabase db, UserContext user) {
    renderPage(req, response, user, db);
    if (user.getUserId() != 1) {
      this.throwFinished();
    }

    String scriptName = this.getScriptName(req);
    StringBuilder builder = new StringBuilder();
    int rpMode = this.getIntParam(req, "rpMode");
    switch (rpMode) {
      case 1:
      case 2:
      case 3:
        break;
      case 4:
      case 5:
        try {
          // checkResubmission runs before the write, and logSubmission runs only after the write
          // succeeds.
          this.checkResubmission(req, db, user);
          int ex = this.getAbsIntValue(req, "ID");
          // query first holds the Status value and is then overwritten by the SQL that embeds it.
          String query = this.getHtmlEscapedParam(req, "Status");
          String record = this.getHtmlEscapedParam(req, "uid");
          String affected = this.getHtmlEscapedParam(req, "desc");
          String key = this.getHtmlEscapedParam(req, "api_key");
          String secret = this.getHtmlEscapedParam(req, "api_secret");
          if (ex > 0) {
            // The update leaves api_key and api_secret untouched, so the key and secret are set
            // only when a row is inserted.
            query = "update `api_access`  set`status`='" + query + "'," + "`uid`='" + record + "',`desc`='" + affected + "' " + " where `id`=" + ex + "";
          } else {
            // The posted secret is stored through MySQL's sha1, so the table keeps only its hash.
            // This is why the form warns that the secret will not be shown again.
            query = "insert into `api_access`  set`status`='" + query + "'," + "`uid`='" + record + "',`desc`='" + affected + "', " + "`api_key`='" + key + "', " + "`api_secret`=sha1('" + secret + "') ";
          }

          db.executeUpdate(query);
          // For a new row, the generated id replaces 0 so that the activity log and the notice
          // name the created token.
          if (ex == 0) {
            ex = db.getLastInsertId();
          }

          this.logSubmission(req, db, user);
          this.logActivity(req, user, db, this.translate2(user, "Updated") + " " + this.translate2(user, " Access API token") + " " + this.translate2(user, "with") + " ID:" + ex);
          user.setNotice("Specified  access API token with ID:" + ex + " Updated");
        } catch (SQLException e) {
          this.logSqlError(db.getLastQuery(), e, user, this.getServletName());
        } catch (Exception e) {
          user.setError(e.getMessage());
        }

        this.appendReply(builder, user, null);
        break;
      default:
        int ID = this.getAbsIntParam(req, "ID");
        QueryResult rs2 = null;
        String query;
        if (ID > 0) {
          query = "SELECT * FROM `api_access` where  `id`=" + ID;
          rs2 = db.executeQuery(query);
          rs2.next();
          // A missing row shows up as a blank id after next(). In that case the error is written
          // and finishResponse is called with the builder.
          if (this.isBlank(rs2.getString("id"))) {
            user.setError(" item not found");
            this.appendMessages(builder, user);
            rs2.close();
            this.finishResponse(response, builder);
          }
        }

        this.writeDataEntryForm(builder, user, scriptName, new String[]{"rpMode", "5"});
        this.renderReadonlyInput(builder, user, "ID", rs2 != null ? rs2.getString("id") : "", this.translateLabel(user, "Access Token ") + " ID", scriptName + "_ID");
        // New tokens default to enabled, and existing ones are checked only when their Status is
        // 1.
        this.renderCheckboxWithScript(builder, user, "Status", "1", "0", rs2 != null ? rs2.getInt("Status") == 1 : true, this.translateLabel(user, "Status") + "(" + this.translateLabel(user, "enable") + "/" + this.translateLabel(user, "disable") + ")", null);
        this.renderPopupPicker(builder, user, "userpicker", "uid", rs2 != null ? rs2.getString("uid") : "", this.translateLabel(user, "Attached To") + " " + this.translateLabel(user, user.getUserLabel()), rs2 != null ? user.getStaffTitleByIndex(rs2.getInt("uid")) : "");
        this.renderTextInput(builder, user, "desc", rs2 != null ? rs2.getString("desc") : "", this.translateLabel(user, "Discription"), 50);
        // Key and secret fields appear only for new tokens, which matches the insert branch, the
        // only one that writes them.
        if (ID == 0) {
          this.appendString(builder, "<div class=\"callout callout-info\"><p>" + this.translateLabel(user, "Take note of the key and secret as shown below. Once saved, the secret will no longer be shown anywhere else") + "</p>" + "</div>");
          this.renderReadonlyInput(builder, user, "api_key", UUID.randomUUID().toString(), this.translateLabel(user, "Authentication Key"), scriptName + "api_key");
          this.renderReadonlyInput(builder, user, "api_secret", this.sha1Hex(this.randomHashed(20)), this.translateLabel(user, "Authentication Secret"), scriptName + "api_secret");
        }

        this.writeDefaultFormControls(builder, user, scriptName);
        if (rs2 != null) {
          rs2.close();
        }
    }

    this.renderResponse(req, response, db, user, this.translateLabel(user, "Edit") + " " + this.translateLabel(user, "Access API Token"), builder, rpMode);
  }
}
