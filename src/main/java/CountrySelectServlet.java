/*
 * Renders an HTML select control of country codes for embedding in another page, and picks the
 * preselected option from the request. processRequest first sets the response headers. It then
 * reads optional request parameters that override the element's name, id, disabled state, change
 * handler and error message, and passes the name, id, handler and message through escapeAttribute
 * before they enter an attribute. Next it writes a placeholder option and then one option per
 * code, adding a selected attribute to each option whose code equals the ACountry parameter,
 * ignoring case. No fields are kept between requests; every value lives in locals of the single
 * call.
 */
import java.io.PrintWriter;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Country selection servlet
 */
@WebServlet(name = "Country", urlPatterns = {"/Country", "/Country.jsp"})
public class CountrySelectServlet extends BaseServlet {

    // Builds the whole response body in one pass by streaming string fragments to the writer, so
    // the order of the statements is exactly the order of the markup the browser receives. The
    // helpers it calls (setHtmlHeaders, setCacheOneWeek, getScriptName, getParamString,
    // isNotNullString, isNotBlank, equalsIgnoreCaseNullable and printString) come from
    // BaseServlet, and their own rules apply to every value read or written here.
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext context) throws java.io.IOException {
        // Holds the code to preselect. It is replaced by the ACountry parameter below, and it
        // decides which option start tags receive the selected attribute.
        String country = "";
        // Default form field name. With it, picking Canada submits Country=CA with the form that
        // contains this control.
        String countryname = "Country";
        // Not given a value here, because its default is built from the script name, which is read
        // only after the headers are set.
        String countryid;
        // Stays empty unless ACountryDisabled is supplied. Only a value equal to true, in any
        // letter case, later disables the control.
        String countrydisabled = "";
        // Empty means no onchange attribute is written. A supplied value must also pass the
        // call-pattern check at output time before it reaches the page.
        String countryonchange = "";
        // Empty means neither the validation class nor the errmsg attribute is written on the
        // select tag.
        String countryerrmsg = "";

        // Runs before getWriter is called. Under the servlet API, the writer's character encoding
        // is fixed from the content type in effect at the first getWriter call. So any content
        // type this helper sets must be in place first, or the labels could be encoded
        // differently.
        setHtmlHeaders(response);
        // The caching header is also sent before any body text, because headers can no longer
        // change once the response has been committed by written output.
        setCacheOneWeek(response);
        // The script name becomes the prefix of the default element id built a few steps below.
        String scriptName = getScriptName(request);

        // Every fragment below is written through this one writer, in program order. Nothing else
        // writes to the response in this method.
        PrintWriter out = response.getWriter();
        // The default id is the script name followed by Country. For a script name of Order it
        // becomes OrderCountry, so controls rendered for different scripts get different ids
        // unless ACountryID overrides them.
        countryid = scriptName + "Country";
        // Read unconditionally, unlike the other parameters. Whatever getParamString yields for a
        // missing parameter goes straight into the equality checks on each option.
        country = getParamString(request, "ACountry");

        // Each override reads its parameter twice, once to test and once to assign. A parameter
        // that fails isNotNullString leaves the default chosen above in place.
        if (isNotNullString(getParamString(request, "ACountryID"))) {
            countryid = getParamString(request, "ACountryID");
        }
        // Replaces the submitted field name. This lets a page hold two of these controls under
        // different names, for example ShipCountry and BillCountry, with separate ACountryID
        // values keeping their ids apart.
        if (isNotNullString(getParamString(request, "ACountryName"))) {
            countryname = getParamString(request, "ACountryName");
        }
        // The raw text is stored here, and its meaning is decided only when the select tag is
        // written. That is why any text is accepted at this point.
        if (isNotNullString(getParamString(request, "ACountryDisabled"))) {
            countrydisabled = getParamString(request, "ACountryDisabled");
        }
        // Stored without checks at this point. The pattern test at output time decides whether the
        // value is written or silently dropped.
        if (isNotNullString(getParamString(request, "ACountry_onchange"))) {
            countryonchange = getParamString(request, "ACountry_onchange");
        }
        // A nonblank message later switches on both the valid class and the errmsg attribute
        // together; neither is written without the other.
        if (isNotNullString(getParamString(request, "ACountry_Errmsg"))) {
            countryerrmsg = getParamString(request, "ACountry_Errmsg");
        }

        // Opens the select start tag, which stays open until the style fragment closes it. Every
        // optional attribute must therefore be printed between this statement and that one, or it
        // would land in the element's content.
        printString(out, "<select    ");
        // isNotBlank is checked first, and the comparison ignores case: ACountryDisabled=TRUE
        // disables the control, while yes or 1 leave it enabled. Browsers do not submit disabled
        // controls, so a disabled select sends no country value at all with its form.
        if (isNotBlank(countrydisabled) && equalsIgnoreCaseNullable(countrydisabled, "true")) {
            printString(out, "disabled=\"disabled\"");
        }
        // Name and id go through escapeAttribute so that a quote inside a parameter cannot end the
        // attribute early. For example, ACountryName=a"b is written as name="a&quot;b" and is
        // submitted by the browser under the name a"b.
        printString(out, "  name=\"" + escapeAttribute(countryname) + "\" id=\"" + escapeAttribute(countryid) + "\" ");
        // The whole string must match: one or more word characters, dollar signs or dots, then
        // parentheses that are either empty or hold exactly this. So refresh() and x.y$z(this)
        // pass, while alert(1), f(this);g(), f( this ) and f(this) followed by a space are all
        // rejected, and no onchange attribute is written for them.
        if (isNotBlank(countryonchange) && countryonchange.matches("[\\w$.]+\\((this)?\\)")) {// a call of a named function only, as pU.ps.page.change(this)
            // The value is escaped even after the pattern check. For any string that passes the
            // pattern this changes nothing, because the pattern admits no quote, ampersand,
            // apostrophe or angle bracket.
            printString(out, " onchange=\"" + escapeAttribute(countryonchange) + "\" ");
        }
        // Only a nonblank message adds the attribute pair, and the message is escaped, so Enter
        // "your" country becomes Enter &quot;your&quot; country inside errmsg. A message made only
        // of spaces counts as blank and adds nothing.
        if (isNotBlank(countryerrmsg)) {
            printString(out, " class=\"valid\" errmsg=\"" + escapeAttribute(countryerrmsg) + "\" ");
        }
        // Closes the select start tag. The width is fixed at 160 pixels whatever the label lengths
        // are, so long labels such as the South Georgia entry may not fit in the closed control.
        printString(out, "style=\"width:160px\"> ");
        // Placeholder option with an empty value. Submitting the form without choosing a country
        // sends an empty string under the field name.
        printString(out, "      <option value=\"\"   ");
        // Matches when country is the empty string. Any other value that equals no code, such as
        // XX, leaves every option unselected, and a single-choice select then shows its first
        // option, which is this placeholder.
        if (equalsIgnoreCaseNullable(country, "")) {
            printString(out, " selected=\" selected\" ");
        }
        // The option's closing bracket is written together with its label. This leaves room for
        // the conditional selected attribute to be inserted just before the bracket.
        printString(out, "  > Select</option>\n");
        // Every country uses the same three-step block: the start tag without its closing bracket,
        // an optional selected attribute, then the bracket, label and end tag. To add a country,
        // copy a block and place it where it should appear in the list.
        printString(out, "      <option value=\"AL\"   ");
        // The match ignores case, so ACountry=al selects this entry just as AL does. The written
        // value attribute stays uppercase either way.
        if (equalsIgnoreCaseNullable(country, "AL")) {
            // Browsers ignore the value given here because selected is a boolean attribute in
            // HTML. Its presence alone marks the option, so the inner space has no effect.
            printString(out, " selected=\" selected\" ");
        }
        // The spaces around the label are stripped and collapsed by HTML's rules for option text,
        // so they do not show in the list. The trailing newline only lays out the page source.
        printString(out, " > Albania </option>\n");
        // Matching is against the value attribute, never the label. ACountry=AL selects Albania
        // above, and only DZ selects this entry.
        printString(out, "      <option value=\"DZ\"   ");
        if (equalsIgnoreCaseNullable(country, "DZ")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, " > Algeria </option>\n");
        // This start tag has no padding before the conditional attribute. The attribute string
        // supplies its own leading space, so the tag still reads value="AS" followed by selected.
        printString(out, "      <option value=\"AS\"");
        if (equalsIgnoreCaseNullable(country, "AS")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, " > American Samoa </option>\n");
        printString(out, "      <option value=\"AD\"   ");
        if (equalsIgnoreCaseNullable(country, "AD")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Andorra </option>\n");
        printString(out, "      <option value=\"AO\"   ");
        if (equalsIgnoreCaseNullable(country, "AO")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Angola </option>\n");
        printString(out, "      <option value=\"AI\"   ");
        if (equalsIgnoreCaseNullable(country, "AI")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Anguilla </option>\n");
        printString(out, "      <option value=\"AQ\"   ");
        if (equalsIgnoreCaseNullable(country, "AQ")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Antarctica </option>\n");
        // Labels are written verbatim and are not passed through escapeAttribute. The current
        // labels contain no ampersand or angle bracket, and any new label containing one would
        // need it written as an entity.
        printString(out, "      <option value=\"AG\"   ");
        if (equalsIgnoreCaseNullable(country, "AG")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Antigua And Barbuda </option>\n");
        printString(out, "      <option value=\"AR\"   ");
        if (equalsIgnoreCaseNullable(country, "AR")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Argentina </option>\n");
        printString(out, "      <option value=\"AM\"   ");
        if (equalsIgnoreCaseNullable(country, "AM")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Armenia </option>\n");
        printString(out, "      <option value=\"AW\"   ");
        if (equalsIgnoreCaseNullable(country, "AW")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Aruba </option>\n");
        printString(out, "      <option value=\"AU\"   ");
        if (equalsIgnoreCaseNullable(country, "AU")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Australia </option>\n");
        // Each check runs for every option, whether or not an earlier option already matched.
        // Every request therefore costs one comparison per entry, with no early exit once the
        // selected code is found.
        printString(out, "      <option value=\"AT\"   ");
        if (equalsIgnoreCaseNullable(country, "AT")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Austria </option>\n");
        printString(out, "      <option value=\"AZ\"   ");
        if (equalsIgnoreCaseNullable(country, "AZ")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Azerbaijan </option>\n");
        printString(out, "      <option value=\"BS\"   ");
        if (equalsIgnoreCaseNullable(country, "BS")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Bahamas </option>\n");
        printString(out, "      <option value=\"BH\"   ");
        if (equalsIgnoreCaseNullable(country, "BH")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Bahrain </option>\n");
        printString(out, "      <option value=\"BD\"   ");
        if (equalsIgnoreCaseNullable(country, "BD")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Bangladesh </option>\n");
        printString(out, "      <option value=\"BB\"   ");
        if (equalsIgnoreCaseNullable(country, "BB")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Barbados </option>\n");
        printString(out, "      <option value=\"BY\"   ");
        if (equalsIgnoreCaseNullable(country, "BY")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Belarus </option>\n");
        printString(out, "      <option value=\"BE\"   ");
        if (equalsIgnoreCaseNullable(country, "BE")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Belgium </option>\n");
        printString(out, "      <option value=\"BZ\"   ");
        if (equalsIgnoreCaseNullable(country, "BZ")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Belize </option>\n");
        printString(out, "      <option value=\"BJ\"   ");
        if (equalsIgnoreCaseNullable(country, "BJ")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Benin </option>\n");
        printString(out, "      <option value=\"BM\"   ");
        if (equalsIgnoreCaseNullable(country, "BM")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Bermuda </option>\n");
        printString(out, "      <option value=\"BT\"   ");
        if (equalsIgnoreCaseNullable(country, "BT")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Bhutan </option>\n");
        printString(out, "      <option value=\"BO\"   ");
        if (equalsIgnoreCaseNullable(country, "BO")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Bolivia </option>\n");
        printString(out, "      <option value=\"BA\"   ");
        if (equalsIgnoreCaseNullable(country, "BA")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Bosnia And Herzegowina </option>\n");
        printString(out, "      <option value=\"BW\"   ");
        if (equalsIgnoreCaseNullable(country, "BW")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Botswana </option>\n");
        printString(out, "      <option value=\"BV\"   ");
        if (equalsIgnoreCaseNullable(country, "BV")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Bouvet Island </option>\n");
        printString(out, "      <option value=\"BR\"   ");
        if (equalsIgnoreCaseNullable(country, "BR")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Brazil </option>\n");
        // A value need not share a letter with its label. The value is what the form submits and
        // what ACountry must equal, while the label is only shown to the user.
        printString(out, "      <option value=\"IO\"   ");
        if (equalsIgnoreCaseNullable(country, "IO")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > British Indian Ocean Territory </option>\n");
        printString(out, "      <option value=\"BN\"   ");
        if (equalsIgnoreCaseNullable(country, "BN")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Brunei Darussalam </option>\n");
        printString(out, "      <option value=\"BG\"   ");
        if (equalsIgnoreCaseNullable(country, "BG")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Bulgaria </option>\n");
        printString(out, "      <option value=\"BF\"   ");
        if (equalsIgnoreCaseNullable(country, "BF")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Burkina Faso </option>\n");
        printString(out, "      <option value=\"BI\"   ");
        if (equalsIgnoreCaseNullable(country, "BI")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Burundi </option>\n");
        printString(out, "      <option value=\"KH\"   ");
        if (equalsIgnoreCaseNullable(country, "KH")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Cambodia </option>\n");
        printString(out, "      <option value=\"CM\"   ");
        if (equalsIgnoreCaseNullable(country, "CM")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Cameroon </option>\n");
        // With the default name, choosing this option submits Country=CA. Sending CA back as
        // ACountry on the next render puts the selected attribute on this same option, so the
        // choice survives a round trip.
        printString(out, "      <option value=\"CA\"   ");
        if (equalsIgnoreCaseNullable(country, "CA")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Canada </option>\n");
        printString(out, "      <option value=\"CV\"   ");
        if (equalsIgnoreCaseNullable(country, "CV")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Cape Verde </option>\n");
        printString(out, "      <option value=\"KY\"   ");
        if (equalsIgnoreCaseNullable(country, "KY")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Cayman Islands </option>\n");
        printString(out, "      <option value=\"CF\"   ");
        if (equalsIgnoreCaseNullable(country, "CF")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Central African Republic </option>\n");
        printString(out, "      <option value=\"TD\"   ");
        if (equalsIgnoreCaseNullable(country, "TD")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Chad </option>\n");
        printString(out, "      <option value=\"CL\"   ");
        if (equalsIgnoreCaseNullable(country, "CL")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Chile </option>\n");
        printString(out, "      <option value=\"CN\"   ");
        if (equalsIgnoreCaseNullable(country, "CN")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > China </option>\n");
        printString(out, "      <option value=\"CX\"   ");
        if (equalsIgnoreCaseNullable(country, "CX")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Christmas Island </option>\n");
        printString(out, "      <option value=\"CC\"   ");
        if (equalsIgnoreCaseNullable(country, "CC")) {
            printString(out, " selected=\" selected\" ");
        }
        // Parentheses in a label need no escaping; they are plain text inside the option element.
        printString(out, "  > Cocos (Keeling) Islands </option>\n");
        printString(out, "      <option value=\"CO\"   ");
        if (equalsIgnoreCaseNullable(country, "CO")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Columbia </option>\n");
        printString(out, "      <option value=\"KM\"   ");
        if (equalsIgnoreCaseNullable(country, "KM")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Comoros </option>\n");
        printString(out, "      <option value=\"CG\"   ");
        if (equalsIgnoreCaseNullable(country, "CG")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Congo </option>\n");
        printString(out, "      <option value=\"CK\"   ");
        if (equalsIgnoreCaseNullable(country, "CK")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Cook Islands </option>\n");
        printString(out, "      <option value=\"CR\"   ");
        if (equalsIgnoreCaseNullable(country, "CR")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Costa Rica </option>\n");
        printString(out, "      <option value=\"CI\"   ");
        if (equalsIgnoreCaseNullable(country, "CI")) {
            printString(out, " selected=\" selected\" ");
        }
        // The apostrophe in this label needs no escaping in element content. It matters only
        // inside single-quoted attributes, and every attribute this method writes is
        // double-quoted.
        printString(out, "  > Cote D'Ivoire </option>\n");
        printString(out, "      <option value=\"HR\"   ");
        if (equalsIgnoreCaseNullable(country, "HR")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Croatia </option>\n");
        printString(out, "      <option value=\"CU\"   ");
        if (equalsIgnoreCaseNullable(country, "CU")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Cuba </option>\n");
        printString(out, "      <option value=\"CY\"   ");
        if (equalsIgnoreCaseNullable(country, "CY")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Cyprus </option>\n");
        printString(out, "      <option value=\"CZ\"   ");
        if (equalsIgnoreCaseNullable(country, "CZ")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Czech Republic </option>\n");
        printString(out, "      <option value=\"DK\"   ");
        if (equalsIgnoreCaseNullable(country, "DK")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Denmark </option>\n");
        printString(out, "      <option value=\"DJ\"   ");
        if (equalsIgnoreCaseNullable(country, "DJ")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Djibouti </option>\n");
        printString(out, "      <option value=\"DM\"   ");
        if (equalsIgnoreCaseNullable(country, "DM")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Dominica </option>\n");
        printString(out, "      <option value=\"DO\"   ");
        if (equalsIgnoreCaseNullable(country, "DO")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Dominican Republic </option>\n");
        printString(out, "      <option value=\"TP\"   ");
        if (equalsIgnoreCaseNullable(country, "TP")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > East Timor </option>\n");
        printString(out, "      <option value=\"EC\"   ");
        if (equalsIgnoreCaseNullable(country, "EC")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Ecuador </option>\n");
        printString(out, "      <option value=\"EG\"   ");
        if (equalsIgnoreCaseNullable(country, "EG")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Egypt </option>\n");
        printString(out, "      <option value=\"GQ\"   ");
        if (equalsIgnoreCaseNullable(country, "GQ")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Equatorial Guinea </option>\n");
        printString(out, "      <option value=\"ER\"   ");
        if (equalsIgnoreCaseNullable(country, "ER")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Eritrea </option>\n");
        printString(out, "      <option value=\"EE\"   ");
        if (equalsIgnoreCaseNullable(country, "EE")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Estonia </option>\n");
        printString(out, "      <option value=\"ET\"   ");
        if (equalsIgnoreCaseNullable(country, "ET")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Ethiopia </option>\n");
        printString(out, "      <option value=\"FK\"   ");
        if (equalsIgnoreCaseNullable(country, "FK")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Falkland Islands </option>\n");
        printString(out, "      <option value=\"FO\"   ");
        if (equalsIgnoreCaseNullable(country, "FO")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Faroe Islands </option>\n");
        printString(out, "      <option value=\"FJ\"   ");
        if (equalsIgnoreCaseNullable(country, "FJ")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Fiji </option>\n");
        printString(out, "      <option value=\"FI\"   ");
        if (equalsIgnoreCaseNullable(country, "FI")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Finland </option>\n");
        printString(out, "      <option value=\"FR\"   ");
        if (equalsIgnoreCaseNullable(country, "FR")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > France </option>\n");
        // This entry and France above have separate codes. ACountry=FX selects only this option
        // and FR only the previous one, because the comparison covers the whole string.
        printString(out, "      <option value=\"FX\"   ");
        if (equalsIgnoreCaseNullable(country, "FX")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > France, Metropolitan </option>\n");
        printString(out, "      <option value=\"GF\"   ");
        if (equalsIgnoreCaseNullable(country, "GF")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > French Guiana </option>\n");
        printString(out, "      <option value=\"PF\"   ");
        if (equalsIgnoreCaseNullable(country, "PF")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > French Polynesia </option>\n");
        printString(out, "      <option value=\"TF\"   ");
        if (equalsIgnoreCaseNullable(country, "TF")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > French Southern Territories </option>\n");
        printString(out, "      <option value=\"GA\"   ");
        if (equalsIgnoreCaseNullable(country, "GA")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Gabon </option>\n");
        printString(out, "      <option value=\"GM\"   ");
        if (equalsIgnoreCaseNullable(country, "GM")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Gambia </option>\n");
        printString(out, "      <option value=\"GE\"   ");
        if (equalsIgnoreCaseNullable(country, "GE")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Georgia </option>\n");
        printString(out, "      <option value=\"DE\"   ");
        if (equalsIgnoreCaseNullable(country, "DE")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Germany </option>\n");
        printString(out, "      <option value=\"GH\"   ");
        if (equalsIgnoreCaseNullable(country, "GH")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Ghana </option>\n");
        printString(out, "      <option value=\"GI\"   ");
        if (equalsIgnoreCaseNullable(country, "GI")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Gibralter </option>\n");
        printString(out, "      <option value=\"GR\"   ");
        if (equalsIgnoreCaseNullable(country, "GR")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Greece </option>\n");
        printString(out, "      <option value=\"GL\"   ");
        if (equalsIgnoreCaseNullable(country, "GL")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Greenland </option>\n");
        printString(out, "      <option value=\"GD\"   ");
        if (equalsIgnoreCaseNullable(country, "GD")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Grenada </option>\n");
        printString(out, "      <option value=\"GP\"   ");
        if (equalsIgnoreCaseNullable(country, "GP")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Guadeloupe </option>\n");
        printString(out, "      <option value=\"GU\"   ");
        if (equalsIgnoreCaseNullable(country, "GU")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Guam </option>\n");
        printString(out, "      <option value=\"GT\"   ");
        if (equalsIgnoreCaseNullable(country, "GT")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Guatemala </option>\n");
        printString(out, "      <option value=\"GN\"   ");
        if (equalsIgnoreCaseNullable(country, "GN")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Guinea </option>\n");
        printString(out, "      <option value=\"GW\"   ");
        if (equalsIgnoreCaseNullable(country, "GW")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Guinea-Bissau </option>\n");
        printString(out, "      <option value=\"GY\"   ");
        if (equalsIgnoreCaseNullable(country, "GY")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Guyana </option>\n");
        printString(out, "      <option value=\"HT\"   ");
        if (equalsIgnoreCaseNullable(country, "HT")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Haiti </option>\n");
        printString(out, "      <option value=\"HM\"   ");
        if (equalsIgnoreCaseNullable(country, "HM")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Heard And Mc Donald Islands </option>\n");
        printString(out, "      <option value=\"HN\"   ");
        if (equalsIgnoreCaseNullable(country, "HN")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Honduras </option>\n");
        printString(out, "      <option value=\"HK\"   ");
        if (equalsIgnoreCaseNullable(country, "HK")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Hong Kong </option>\n");
        printString(out, "      <option value=\"HU\"   ");
        if (equalsIgnoreCaseNullable(country, "HU")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Hungary </option>\n");
        printString(out, "      <option value=\"IS\"   ");
        if (equalsIgnoreCaseNullable(country, "IS")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Iceland </option>\n");
        // The comparison takes country exactly as getParamString returns it. A value with
        // surrounding spaces, such as " in", matches only if that helper strips them.
        printString(out, "      <option value=\"IN\"   ");
        if (equalsIgnoreCaseNullable(country, "IN")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > India </option>\n");
        printString(out, "      <option value=\"ID\"   ");
        if (equalsIgnoreCaseNullable(country, "ID")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Indonesia </option>\n");
        printString(out, "      <option value=\"IR\"   ");
        if (equalsIgnoreCaseNullable(country, "IR")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Iran </option>\n");
        printString(out, "      <option value=\"IQ\"   ");
        if (equalsIgnoreCaseNullable(country, "IQ")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Iraq </option>\n");
        printString(out, "      <option value=\"IE\"   ");
        if (equalsIgnoreCaseNullable(country, "IE")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Ireland </option>\n");
        printString(out, "      <option value=\"IL\"   ");
        if (equalsIgnoreCaseNullable(country, "IL")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Israel </option>\n");
        printString(out, "      <option value=\"IT\"   ");
        if (equalsIgnoreCaseNullable(country, "IT")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Italy </option>\n");
        printString(out, "      <option value=\"JM\"   ");
        if (equalsIgnoreCaseNullable(country, "JM")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Jamaica </option>\n");
        printString(out, "      <option value=\"JP\"   ");
        if (equalsIgnoreCaseNullable(country, "JP")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Japan </option>\n");
        printString(out, "      <option value=\"JO\"   ");
        if (equalsIgnoreCaseNullable(country, "JO")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Jordan </option>\n");
        printString(out, "      <option value=\"KZ\"   ");
        if (equalsIgnoreCaseNullable(country, "KZ")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Kazakhstan </option>\n");
        printString(out, "      <option value=\"KE\"   ");
        if (equalsIgnoreCaseNullable(country, "KE")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Kenya </option>\n");
        printString(out, "      <option value=\"KI\"   ");
        if (equalsIgnoreCaseNullable(country, "KI")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Kiribati </option>\n");
        printString(out, "      <option value=\"KW\"   ");
        if (equalsIgnoreCaseNullable(country, "KW")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Kuwait </option>\n");
        printString(out, "      <option value=\"KG\"   ");
        if (equalsIgnoreCaseNullable(country, "KG")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Kyrgyzstan </option>\n");
        printString(out, "      <option value=\"LA\"   ");
        if (equalsIgnoreCaseNullable(country, "LA")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Lao People's Republic </option>\n");
        printString(out, "      <option value=\"LV\"   ");
        if (equalsIgnoreCaseNullable(country, "LV")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Latvia </option>\n");
        printString(out, "      <option value=\"LB\"   ");
        if (equalsIgnoreCaseNullable(country, "LB")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Lebanon </option>\n");
        printString(out, "      <option value=\"LS\"   ");
        if (equalsIgnoreCaseNullable(country, "LS")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Lesotho </option>\n");
        printString(out, "      <option value=\"LR\"   ");
        if (equalsIgnoreCaseNullable(country, "LR")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Liberia </option>\n");
        printString(out, "      <option value=\"LY\"   ");
        if (equalsIgnoreCaseNullable(country, "LY")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Libyan Arab Jamahiriya </option>\n");
        printString(out, "      <option value=\"LI\"   ");
        if (equalsIgnoreCaseNullable(country, "LI")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Liechtenstein </option>\n");
        printString(out, "      <option value=\"LT\"   ");
        if (equalsIgnoreCaseNullable(country, "LT")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Lithuania </option>\n");
        printString(out, "      <option value=\"LU\"   ");
        if (equalsIgnoreCaseNullable(country, "LU")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Luxembourg </option>\n");
        printString(out, "      <option value=\"MO\"   ");
        if (equalsIgnoreCaseNullable(country, "MO")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Macau </option>\n");
        printString(out, "      <option value=\"MK\"   ");
        if (equalsIgnoreCaseNullable(country, "MK")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Macedonia </option>\n");
        printString(out, "      <option value=\"MG\"   ");
        if (equalsIgnoreCaseNullable(country, "MG")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Madagascar </option>\n");
        printString(out, "      <option value=\"MW\"   ");
        if (equalsIgnoreCaseNullable(country, "MW")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Malawi </option>\n");
        printString(out, "      <option value=\"MY\"   ");
        if (equalsIgnoreCaseNullable(country, "MY")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Malaysia </option>\n");
        printString(out, "      <option value=\"MV\"   ");
        if (equalsIgnoreCaseNullable(country, "MV")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Maldives </option>\n");
        printString(out, "      <option value=\"ML\"   ");
        if (equalsIgnoreCaseNullable(country, "ML")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Mali </option>\n");
        printString(out, "      <option value=\"MT\"   ");
        if (equalsIgnoreCaseNullable(country, "MT")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Malta </option>\n");
        printString(out, "      <option value=\"MH\"   ");
        if (equalsIgnoreCaseNullable(country, "MH")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Marshall Islands </option>\n");
        printString(out, "      <option value=\"MQ\"   ");
        if (equalsIgnoreCaseNullable(country, "MQ")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Martinique </option>\n");
        printString(out, "      <option value=\"MR\"   ");
        if (equalsIgnoreCaseNullable(country, "MR")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Mauritania </option>\n");
        printString(out, "      <option value=\"MU\"   ");
        if (equalsIgnoreCaseNullable(country, "MU")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Mauritius </option>\n");
        printString(out, "      <option value=\"YT\"   ");
        if (equalsIgnoreCaseNullable(country, "YT")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Mayotte </option>\n");
        printString(out, "      <option value=\"MX\"   ");
        if (equalsIgnoreCaseNullable(country, "MX")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Mexico </option>\n");
        printString(out, "      <option value=\"FM\"   ");
        if (equalsIgnoreCaseNullable(country, "FM")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Micronesia </option>\n");
        printString(out, "      <option value=\"MD\"   ");
        if (equalsIgnoreCaseNullable(country, "MD")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Moldova </option>\n");
        printString(out, "      <option value=\"MC\"   ");
        if (equalsIgnoreCaseNullable(country, "MC")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Monaco </option>\n");
        printString(out, "      <option value=\"MN\"   ");
        if (equalsIgnoreCaseNullable(country, "MN")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Mongolia </option>\n");
        printString(out, "      <option value=\"MS\"   ");
        if (equalsIgnoreCaseNullable(country, "MS")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Montserrat </option>\n");
        printString(out, "      <option value=\"MA\"   ");
        if (equalsIgnoreCaseNullable(country, "MA")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Morocco </option>\n");
        printString(out, "      <option value=\"MZ\"   ");
        if (equalsIgnoreCaseNullable(country, "MZ")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Mozambique </option>\n");
        printString(out, "      <option value=\"MM\"   ");
        if (equalsIgnoreCaseNullable(country, "MM")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Myanmar </option>\n");
        printString(out, "      <option value=\"NA\"   ");
        if (equalsIgnoreCaseNullable(country, "NA")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Namibia </option>\n");
        printString(out, "      <option value=\"NX\"   ");
        if (equalsIgnoreCaseNullable(country, "NX")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Nauru </option>\n");
        printString(out, "      <option value=\"NP\"   ");
        if (equalsIgnoreCaseNullable(country, "NP")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Nepal </option>\n");
        printString(out, "      <option value=\"NL\"   ");
        if (equalsIgnoreCaseNullable(country, "NL")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Netherlands </option>\n");
        // Position in the list follows the label, not the code. AN sits among the N labels right
        // after Netherlands, far from the other codes starting with A.
        printString(out, "      <option value=\"AN\"   ");
        if (equalsIgnoreCaseNullable(country, "AN")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Netherlands Antilles </option>\n");
        printString(out, "      <option value=\"NC\"   ");
        if (equalsIgnoreCaseNullable(country, "NC")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > New Caledonia </option>\n");
        printString(out, "      <option value=\"NZ\"   ");
        if (equalsIgnoreCaseNullable(country, "NZ")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > New Zealand </option>\n");
        printString(out, "      <option value=\"NI\"   ");
        if (equalsIgnoreCaseNullable(country, "NI")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Nicaragua </option>\n");
        printString(out, "      <option value=\"NE\"   ");
        if (equalsIgnoreCaseNullable(country, "NE")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Niger </option>\n");
        printString(out, "      <option value=\"NG\"   ");
        if (equalsIgnoreCaseNullable(country, "NG")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Nigeria </option>\n");
        printString(out, "      <option value=\"NU\"   ");
        if (equalsIgnoreCaseNullable(country, "NU")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Niue </option>\n");
        printString(out, "      <option value=\"NF\"   ");
        if (equalsIgnoreCaseNullable(country, "NF")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Norfolk Island </option>\n");
        printString(out, "      <option value=\"KP\"   ");
        if (equalsIgnoreCaseNullable(country, "KP")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > North Korea (People's Rep. Of Korea) </option>\n");
        printString(out, "      <option value=\"MP\"   ");
        if (equalsIgnoreCaseNullable(country, "MP")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Northern Mariana Islands </option>\n");
        printString(out, "      <option value=\"NO\"   ");
        if (equalsIgnoreCaseNullable(country, "NO")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Norway </option>\n");
        printString(out, "      <option value=\"OM\"   ");
        if (equalsIgnoreCaseNullable(country, "OM")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Oman </option>\n");
        printString(out, "      <option value=\"PK\"   ");
        if (equalsIgnoreCaseNullable(country, "PK")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Pakistan </option>\n");
        printString(out, "      <option value=\"PW\"   ");
        if (equalsIgnoreCaseNullable(country, "PW")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Palau </option>\n");
        printString(out, "      <option value=\"PA\"   ");
        if (equalsIgnoreCaseNullable(country, "PA")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Panama </option>\n");
        printString(out, "      <option value=\"PG\"   ");
        if (equalsIgnoreCaseNullable(country, "PG")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Papua New Guinea </option>\n");
        printString(out, "      <option value=\"PY\"   ");
        if (equalsIgnoreCaseNullable(country, "PY")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Paraguay </option>\n");
        printString(out, "      <option value=\"PE\"   ");
        if (equalsIgnoreCaseNullable(country, "PE")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Peru </option>\n");
        printString(out, "      <option value=\"PH\"   ");
        if (equalsIgnoreCaseNullable(country, "PH")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Philippines </option>\n");
        printString(out, "      <option value=\"PN\"   ");
        if (equalsIgnoreCaseNullable(country, "PN")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Pitcairn </option>\n");
        printString(out, "      <option value=\"PL\"   ");
        if (equalsIgnoreCaseNullable(country, "PL")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Poland </option>\n");
        printString(out, "      <option value=\"PT\"   ");
        if (equalsIgnoreCaseNullable(country, "PT")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Portugal </option>\n");
        printString(out, "      <option value=\"PR\"   ");
        if (equalsIgnoreCaseNullable(country, "PR")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Puerto Rico </option>\n");
        printString(out, "      <option value=\"QA\"   ");
        if (equalsIgnoreCaseNullable(country, "QA")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Qatar </option>\n");
        printString(out, "      <option value=\"RE\"   ");
        if (equalsIgnoreCaseNullable(country, "RE")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Reunion </option>\n");
        printString(out, "      <option value=\"RO\"   ");
        if (equalsIgnoreCaseNullable(country, "RO")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Romania </option>\n");
        printString(out, "      <option value=\"RU\"   ");
        if (equalsIgnoreCaseNullable(country, "RU")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Russian Federation </option>\n");
        printString(out, "      <option value=\"RW\"   ");
        if (equalsIgnoreCaseNullable(country, "RW")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Rwanda </option>\n");
        printString(out, "      <option value=\"KN\"   ");
        if (equalsIgnoreCaseNullable(country, "KN")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Saint Kitts and Nevis </option>\n");
        printString(out, "      <option value=\"LC\"   ");
        if (equalsIgnoreCaseNullable(country, "LC")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Saint Lucia </option>\n");
        printString(out, "      <option value=\"VC\"   ");
        if (equalsIgnoreCaseNullable(country, "VC")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Saint Vincent And The Grenadines </option>\n");
        printString(out, "      <option value=\"WS\"   ");
        if (equalsIgnoreCaseNullable(country, "WS")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Samoa </option>\n");
        printString(out, "      <option value=\"SM\"   ");
        if (equalsIgnoreCaseNullable(country, "SM")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > San Marino </option>\n");
        printString(out, "      <option value=\"ST\"   ");
        if (equalsIgnoreCaseNullable(country, "ST")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Sao Tome And Principe </option>\n");
        printString(out, "      <option value=\"SA\"   ");
        if (equalsIgnoreCaseNullable(country, "SA")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Saudi Arabia </option>\n");
        printString(out, "      <option value=\"SN\"   ");
        if (equalsIgnoreCaseNullable(country, "SN")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Senegal </option>\n");
        printString(out, "      <option value=\"SC\"   ");
        if (equalsIgnoreCaseNullable(country, "SC")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Seychelles </option>\n");
        printString(out, "      <option value=\"SL\"   ");
        if (equalsIgnoreCaseNullable(country, "SL")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Sierra Leone </option>\n");
        printString(out, "      <option value=\"SG\"   ");
        if (equalsIgnoreCaseNullable(country, "SG")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Singapore </option>\n");
        printString(out, "      <option value=\"SK\"   ");
        if (equalsIgnoreCaseNullable(country, "SK")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Slovakia </option>\n");
        printString(out, "      <option value=\"SI\"   ");
        if (equalsIgnoreCaseNullable(country, "SI")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Slovenia </option>\n");
        printString(out, "      <option value=\"SB\"   ");
        if (equalsIgnoreCaseNullable(country, "SB")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Solomon Islands </option>\n");
        printString(out, "      <option value=\"SO\"   ");
        if (equalsIgnoreCaseNullable(country, "SO")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Somalia </option>\n");
        printString(out, "      <option value=\"ZA\"   ");
        if (equalsIgnoreCaseNullable(country, "ZA")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > South Africa </option>\n");
        printString(out, "      <option value=\"GS\"   ");
        if (equalsIgnoreCaseNullable(country, "GS")) {
            printString(out, " selected=\" selected\" ");
        }
        // This is the longest label in the list. Its length is what the fixed width of the select
        // has to accommodate when it is the chosen option.
        printString(out, "  > South Georgia And Sth Sandwich Islands </option>\n");
        printString(out, "      <option value=\"KR\"   ");
        if (equalsIgnoreCaseNullable(country, "KR")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > South Korea (Republic Of Korea) </option>\n");
        printString(out, "      <option value=\"ES\"   ");
        if (equalsIgnoreCaseNullable(country, "ES")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Spain </option>\n");
        printString(out, "      <option value=\"LK\"   ");
        if (equalsIgnoreCaseNullable(country, "LK")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Sri Lanka </option>\n");
        printString(out, "      <option value=\"SH\"   ");
        if (equalsIgnoreCaseNullable(country, "SH")) {
            printString(out, " selected=\" selected\" ");
        }
        // Labels mix St and Saint. Because the list is ordered by label text, the St entries sort
        // after Sri Lanka, while the Saint entries sit earlier among the Sa labels.
        printString(out, "  > St Helena </option>\n");
        printString(out, "      <option value=\"PM\"   ");
        if (equalsIgnoreCaseNullable(country, "PM")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > St Pierre and Miquelon </option>\n");
        printString(out, "      <option value=\"SU\"   ");
        if (equalsIgnoreCaseNullable(country, "SU")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Sudan </option>\n");
        printString(out, "      <option value=\"SR\"   ");
        if (equalsIgnoreCaseNullable(country, "SR")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Suriname </option>\n");
        printString(out, "      <option value=\"SJ\"   ");
        if (equalsIgnoreCaseNullable(country, "SJ")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Svalbard And Jan Mayen Islands </option>\n");
        printString(out, "      <option value=\"SZ\"   ");
        if (equalsIgnoreCaseNullable(country, "SZ")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Swaziland </option>\n");
        printString(out, "      <option value=\"SE\"   ");
        if (equalsIgnoreCaseNullable(country, "SE")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Sweden </option>\n");
        // Like AN, this entry is placed by its label under S, although its code starts with C.
        printString(out, "      <option value=\"CH\"   ");
        if (equalsIgnoreCaseNullable(country, "CH")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Switzerland </option>\n");
        printString(out, "      <option value=\"SY\"   ");
        if (equalsIgnoreCaseNullable(country, "SY")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Syrian Arab Republic </option>\n");
        printString(out, "      <option value=\"TW\"   ");
        if (equalsIgnoreCaseNullable(country, "TW")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Taiwan </option>\n");
        printString(out, "      <option value=\"TJ\"   ");
        if (equalsIgnoreCaseNullable(country, "TJ")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Tajikistan </option>\n");
        printString(out, "      <option value=\"TZ\"   ");
        if (equalsIgnoreCaseNullable(country, "TZ")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Tanzania </option>\n");
        printString(out, "      <option value=\"TH\"   ");
        if (equalsIgnoreCaseNullable(country, "TH")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Thailand </option>\n");
        printString(out, "      <option value=\"TG\"   ");
        if (equalsIgnoreCaseNullable(country, "TG")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Togo </option>\n");
        printString(out, "      <option value=\"TK\"   ");
        if (equalsIgnoreCaseNullable(country, "TK")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Tokelau </option>\n");
        printString(out, "      <option value=\"TO\"   ");
        if (equalsIgnoreCaseNullable(country, "TO")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Tonga </option>\n");
        printString(out, "      <option value=\"TT\"   ");
        if (equalsIgnoreCaseNullable(country, "TT")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Trinidad And Tobago </option>\n");
        printString(out, "      <option value=\"TN\"   ");
        if (equalsIgnoreCaseNullable(country, "TN")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Tunisia </option>\n");
        printString(out, "      <option value=\"TR\"   ");
        if (equalsIgnoreCaseNullable(country, "TR")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Turkey </option>\n");
        printString(out, "      <option value=\"TM\"   ");
        if (equalsIgnoreCaseNullable(country, "TM")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Turkmenistan </option>\n");
        printString(out, "      <option value=\"TC\"   ");
        if (equalsIgnoreCaseNullable(country, "TC")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Turks And Caicos Islands </option>\n");
        printString(out, "      <option value=\"TV\"   ");
        if (equalsIgnoreCaseNullable(country, "TV")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Tuvalu </option>\n");
        printString(out, "      <option value=\"UG\"   ");
        if (equalsIgnoreCaseNullable(country, "UG")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Uganda </option>\n");
        printString(out, "      <option value=\"UA\"   ");
        if (equalsIgnoreCaseNullable(country, "UA")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Ukraine </option>\n");
        printString(out, "      <option value=\"AE\"   ");
        if (equalsIgnoreCaseNullable(country, "AE")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > United Arab Emirates </option>\n");
        // Codes are compared as plain two-letter strings. Nothing here ties GB to any particular
        // meaning beyond the label printed next to it.
        printString(out, "      <option value=\"GB\"   ");
        if (equalsIgnoreCaseNullable(country, "GB")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > United Kingdom </option>\n");
        // If a code were listed twice, both copies would receive the selected attribute, and a
        // single-choice select keeps only the later one. Each value should therefore appear once
        // in the list.
        printString(out, "      <option value=\"US\"   ");
        if (equalsIgnoreCaseNullable(country, "US")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > United States </option>\n");
        printString(out, "      <option value=\"UM\"   ");
        if (equalsIgnoreCaseNullable(country, "UM")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > United States Minor Outlying Islands </option>\n");
        printString(out, "      <option value=\"UY\"   ");
        if (equalsIgnoreCaseNullable(country, "UY")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Uruguay </option>\n");
        printString(out, "      <option value=\"UZ\"   ");
        if (equalsIgnoreCaseNullable(country, "UZ")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Uzbekistan </option>\n");
        printString(out, "      <option value=\"VU\"   ");
        if (equalsIgnoreCaseNullable(country, "VU")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Vanuatu </option>\n");
        printString(out, "      <option value=\"VA\"   ");
        if (equalsIgnoreCaseNullable(country, "VA")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Vatican City State </option>\n");
        printString(out, "      <option value=\"VE\"   ");
        if (equalsIgnoreCaseNullable(country, "VE")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Venezuela </option>\n");
        printString(out, "      <option value=\"VN\"   ");
        if (equalsIgnoreCaseNullable(country, "VN")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Viet Nam </option>\n");
        printString(out, "      <option value=\"VG\"   ");
        if (equalsIgnoreCaseNullable(country, "VG")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Virgin Islands (British) </option>\n");
        printString(out, "      <option value=\"VI\"   ");
        if (equalsIgnoreCaseNullable(country, "VI")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Virgin Islands (U.S.) </option>\n");
        printString(out, "      <option value=\"WF\"   ");
        if (equalsIgnoreCaseNullable(country, "WF")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Wallis And Futuna Islands </option>\n");
        printString(out, "      <option value=\"EH\"   ");
        if (equalsIgnoreCaseNullable(country, "EH")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Western Sahara </option>\n");
        printString(out, "      <option value=\"YE\"   ");
        if (equalsIgnoreCaseNullable(country, "YE")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Yemen </option>\n");
        printString(out, "      <option value=\"ZR\"   ");
        if (equalsIgnoreCaseNullable(country, "ZR")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Zaire </option>\n");
        printString(out, "      <option value=\"ZM\"   ");
        if (equalsIgnoreCaseNullable(country, "ZM")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Zambia </option>\n");
        printString(out, "      <option value=\"ZW\"   ");
        if (equalsIgnoreCaseNullable(country, "ZW")) {
            printString(out, " selected=\" selected\" ");
        }
        // The alphabetical run of labels ends here. The entries written after this block are
        // appended in their own order, so the browser shows them at the bottom of the list, after
        // Zimbabwe.
        printString(out, "  > Zimbabwe </option>\n");
        printString(out, "      <option value=\"SD\"   ");
        if (equalsIgnoreCaseNullable(country, "SD")) {
            printString(out, " selected=\" selected\" ");
        }
        // The blocks appended after Zimbabwe follow exactly the same three-step pattern, so their
        // selection works like every other entry.
        printString(out, "  > Scotland </option>\n");
        printString(out, "      <option value=\"RI\"   ");
        if (equalsIgnoreCaseNullable(country, "RI")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Republic of Ireland </option>\n");
        printString(out, "      <option value=\"NR\"   ");
        if (equalsIgnoreCaseNullable(country, "NR")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Northern Ireland </option>\n");
        printString(out, "      <option value=\"YU\"   ");
        if (equalsIgnoreCaseNullable(country, "YU")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Yugoslavia </option>\n");
        printString(out, "      <option value=\"SV\"   ");
        if (equalsIgnoreCaseNullable(country, "SV")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > El Salvador </option>\n");
        printString(out, "      <option value=\"AF\"   ");
        if (equalsIgnoreCaseNullable(country, "AF")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Afghanistan </option>\n");
        printString(out, "      <option value=\"IM\"   ");
        if (equalsIgnoreCaseNullable(country, "IM")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Isle of Man </option>\n");
        // Values are taken as written; neither the value nor the label is checked against any
        // list. The page submits exactly the string in the value attribute.
        printString(out, "      <option value=\"IW\"   ");
        if (equalsIgnoreCaseNullable(country, "IW")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Isle of Wight </option>\n");
        printString(out, "      <option value=\"JE\"   ");
        if (equalsIgnoreCaseNullable(country, "JE")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Jersey </option>\n");
        // This value is a single letter, and the comparison is over the whole string. ACountry=g
        // selects it, while GG or GB do not, because equality requires the same length.
        printString(out, "      <option value=\"G\"   ");
        if (equalsIgnoreCaseNullable(country, "G")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Guernsey </option>\n");
        // Last option in the list. Placing a new catch-all entry after it would change what the
        // user sees at the bottom of the list.
        printString(out, "      <option value=\"ZZ\"   ");
        if (equalsIgnoreCaseNullable(country, "ZZ")) {
            printString(out, " selected=\" selected\" ");
        }
        printString(out, "  > Others Not Shown </option>\n");
        // Ends the control. No form, label or script element is written here, so the page that
        // includes this output must supply them.
        printString(out, "</select>\n");
    }

    /**
     * Escapes a value for use inside a double-quoted HTML attribute.
     */
    private static String escapeAttribute(String value) {
        // Null is returned unchanged rather than turned into an empty string. If such a result
        // were concatenated into an attribute, Java string concatenation would print the four
        // letters null.
        if (value == null) {
            return null;
        }
        // The input length is only a starting capacity. Each escaped character grows to four, five
        // or six characters, and the builder expands as needed.
        StringBuilder sb = new StringBuilder(value.length());
        // Works one char at a time, so each character is replaced at most once. Input &lt; becomes
        // &amp;lt; rather than being kept as an entity, so the browser shows the original text
        // exactly.
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // The five cases cover characters that can end a quoted attribute or begin markup or a
            // character reference. Everything else, including newlines and non-ASCII letters, is
            // copied unchanged.
            switch (c) {
                // The ampersand is escaped so that input such as AT&T is not read as the start of
                // a character reference. It becomes AT&amp;T.
                case '&':
                    sb.append("&amp;");
                    break;
                // The double quote is the case the callers here rely on most: every attribute this
                // servlet writes is double-quoted, so an unescaped quote would end the value
                // early.
                case '"':
                    sb.append("&quot;");
                    break;
                // A numeric reference is used for the apostrophe. This keeps the result valid even
                // if it is placed in a single-quoted attribute.
                case '\'':
                    sb.append("&#39;");
                    break;
                // Angle brackets are escaped, so <b> becomes &lt;b&gt; and cannot open a tag if
                // the value ever reaches element content.
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                default:
                    // Other characters are appended one char at a time. A surrogate pair passes
                    // through as its two halves in order, so supplementary characters survive
                    // intact.
                    sb.append(c);
            }
        }
        // Example: a"b<c returns a&quot;b&lt;c, which is 13 characters long from an input of 5.
        return sb.toString();
    }

    // Fulfils the standard Servlet getServletInfo contract by returning a fixed descriptive string
    // to the container. It has no effect on how requests are handled.
    @Override
    public String getServletInfo() {
        return "Servlet/Page Country";
    }

}
