/*
 * Drives the running web application through a logged-in browser session to check custom modules
 * and the query builder, and reads the tenant database directly to confirm what the pages stored.
 * The single "Vehicles" module is created lazily by vehicles() and cached in a static field, so
 * every ordered test shares it and the records added in the first test. Those records feed later
 * checks: access grants, the multi-source join and the final emptying and deletion. Order
 * therefore matters: the join in order 5 depends on the two vehicles from order 1 and the petty
 * cash rows from order 3, and deletion runs last under Integer.MAX_VALUE.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Custom modules (their tables, fields, records, users, export) and the query builder with saved queries, over one and several sources. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CustomModulesTest {

    /**
     * Organisation number registered before start; the tests only use it at setup.
     */
    static final int ORG = 9823;
    /**
     * Shared across all tests; created once in start() and closed in stop().
     */
    static AppTestSupport app;
    /**
     * Session of user 1, logged in once and reused by every test.
     */
    static AppTestSupport.Browser b;
    static String module;

    @BeforeAll
    static void start() throws Exception {
        // Builds the test databases under the given prefix before the organisation and users are
        // added, so they exist when the application starts.
        app = new AppTestSupport("t_p23").createDatabases();
        // The licence end date is set thirty days ahead of today so it stays in the future during
        // the run.
        app.addOrganisation(ORG, "Fleet Shop", java.time.LocalDate.now().plusDays(30).toString(), "127.0.0.1");
        app.addUser(1, "Secret-1a");
        app.addUser(2, "Secret-2b");
        app.start(true);
        b = app.browser();
        // A status of "1" marks a successful login; the later record and grant checks rely on it.
        assertEquals("1", b.login(1, "Secret-1a").status());
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
    }

    /**
     * Swaps the {t} placeholder for the tenant schema name, so the SQL written in the tests stays
     * independent of the generated schema.
     */
    static String q(String sql) throws Exception {
        return AppTestSupport.value(sql.replace("{t}", app.tenant));
    }

    /**
     * Short builder for form pairs; lists of these keep repeated keys such as "F[]" in their
     * order, which a Map could not.
     */
    static Map.Entry<String, String> e(String name, String value) {
        return Map.entry(name, value);
    }

    /** The "Vehicles" module made through its pages: plate (required text), fuel (list), seats (number); its ID. */
    static synchronized String vehicles() throws Exception {
        // The null check plus synchronized makes the module get created only once, even if tests
        // ask for it repeatedly.
        if (module == null) {
            String body = b.submit("/CustomModule_Create", Map.of("Description", "Vehicles")).body;
            assertTrue(body.contains("created"), body);
            module = q("SELECT `ID` FROM `{t}`.`shareddatabase` WHERE `Description`='Vehicles'");
            // Each row holds label, DataType code, Required flag and ListValues; "Petrol_Diesel"
            // is stored as "Petrol,Diesel", as the first test checks.
            for (String[] f : new String[][]{{"Plate", "1", "1", ""}, {"Fuel", "4", "0", "Petrol_Diesel"}, {"Seats", "8", "0", ""}}) {
                b.submit("/CustomModule_StructureEdit?TableID=" + module, Map.of("FieldLabel", f[0], "DataType", f[1], "Required", f[2], "ListValues", f[3]));
            }
            // Counting the fields catches a StructureEdit submit that silently failed, since those
            // submits' replies are not checked.
            assertEquals("3", q("SELECT COUNT(*) FROM `{t}`.`shareddatabase_fields` WHERE `TableID`=" + module));
        }
        return module;
    }

    /**
     * The module's records live in a generated table whose name is read from shareddatabase rather
     * than assumed.
     */
    static String table() throws Exception {
        return q("SELECT `TableName` FROM `{t}`.`shareddatabase` WHERE `ID`=" + vehicles());
    }

    /**
     * Field positions 2, 3 and 4 are Plate, Fuel and Seats in the order they were added; the
     * reply's status is "1" on success.
     */
    static AppTestSupport.Reply record(String plate, String fuel, String seats) throws Exception {
        return new AppTestSupport.Reply(b.post("/CustomModule_Records", Map.of("rpMode", "4", "_noUI", "1", "TableID", vehicles(), "addrecord", "1",
                "add_input_2", plate, "add_input_3", fuel, "add_input_4", seats)).body());
    }

    @Test
    @Order(1)
    void moduleRecordIsSavedEditedListedAndExported() throws Exception {
        String id = vehicles();
        assertEquals("Petrol,Diesel", q("SELECT `ListValues` FROM `{t}`.`shareddatabase_fields` WHERE `FieldLabel`='Fuel'"));
        assertEquals("1", record("GR-1234-20", "Diesel", "5").status());
        assertEquals("1", record("GT-777-21", "Petrol", "14").status());
        // Column names are generated per field, so the Seats column is looked up by label before
        // selecting the row with 14 seats.
        String second = q("SELECT `ID` FROM `{t}`.`" + table() + "` WHERE `" + q("SELECT `FieldName` FROM `{t}`.`shareddatabase_fields` WHERE `FieldLabel`='Seats'") + "`=14");
        // edit_input_0 names the record by ID while edit_input_2 to 4 carry the new values, here
        // changing Fuel to Diesel and Seats from 14 to 15.
        AppTestSupport.Reply r = new AppTestSupport.Reply(b.post("/CustomModule_Records", Map.of("rpMode", "5", "_noUI", "1", "TableID", id,
                "editrecord", "1", "edit_input_0", second, "edit_input_2", "GT-777-21", "edit_input_3", "Diesel", "edit_input_4", "15")).body());
        assertEquals("1", r.status(), r.toString());

        String all = AppTestSupport.text(b.submit("/CustomModule_Records?TableID=" + id, Map.of()).body);
        // The listing must show both rows with the edited values, so the edit replaced the record
        // rather than adding a third.
        assertTrue(all.contains("GR-1234-20 Diesel 5") && all.contains("GT-777-21 Diesel 15") && all.contains("Total Records: 2"), all);
        // Filtering on input_4 = 15 matches only the edited row, so the first vehicle (5 seats)
        // must be absent.
        String found = AppTestSupport.text(b.submit("/CustomModule_Records?TableID=" + id, Map.of("input_4", "15")).body);
        assertTrue(found.contains("GT-777-21") && !found.contains("GR-1234-20"), found);
        // action=2 returns CSV with a quoted header built from the field labels, followed by the
        // edited values.
        String csv = b.get("/CustomModule_SuperTask?action=2&TableID=" + id).body();
        assertTrue(csv.contains("\"Plate\",\"Fuel\",\"Seats\"") && csv.contains("\"GT-777-21\",\"Diesel\",\"15\""), csv);
        assertTrue(AppTestSupport.text(b.submit("/CustomModule_View", Map.of()).body).contains("Vehicles"));
    }

    @Test
    @Order(2)
    void moduleGrantedToOneUserIsClosedToOthers() throws Exception {
        String id = vehicles();
        // Grants user 1 view, add and edit (V1, A1, E1) but sends no delete flag.
        b.post("/CustomModule_Edit", List.of(e("rpMode", "5"), e("_noUI", "1"), e("assignusers", "1"), e("TableID", id),
                e("Description", "Vehicles"), e("UsersAttached", "1"), e("A[]", "1"), e("V1", "1"), e("A1", "1"), e("E1", "1")));
        assertEquals("1", q("SELECT `UserIDS` FROM `{t}`.`shareddatabase` WHERE `ID`=" + id));
        // The grant is stored per user as V, A, E, D, so user 1 reads "1 1 1 0".
        assertEquals("1 1 1 0", q("SELECT CONCAT_WS(' ',`V`,`A`,`E`,`D`) FROM `{t}`.`shareddatabase_users` WHERE `TableID`=" + id + " AND `UID`=1"));
        AppTestSupport.Browser other = app.browser();
        assertEquals("1", other.login(2, "Secret-2b").status());
        // User 2 was not granted the module, so the records page gives no add form.
        assertFalse(other.get("/CustomModule_Records?TableID=" + id + "&_noUI=1").body().contains("addrecord"));
        // The query builder lists the module only for granted users: absent for user 2, present
        // for user 1 on the next line.
        assertFalse(other.get("/Query_Add?_noUI=1").body().contains("SDID=" + id));
        assertTrue(b.get("/Query_Add?_noUI=1").body().contains("CustomModule_Records_Query?SDID=" + id));
    }

    static AppTestSupport.Reply pettyCash(String page, Map<String, String> values) throws Exception {
        return b.submit(page, values);
    }

    @Test
    @Order(3)
    void savedQueryRunsAgainWithItsFilters() throws Exception {
        // One fund of 500 and two expenses of 120 and 30 give the rows the filter Amount > 40
        // works on.
        pettyCash("/Fin_PettyCashAddFund", Map.of("UserID", "1", "Amount", "500", "Purpose1", "float", "Date", "2026-03-02"));
        pettyCash("/Fin_PettyCashRegExpense", Map.of("Amount", "120", "Purpose", "taxi", "Date", "2026-03-03"));
        pettyCash("/Fin_PettyCashRegExpense", Map.of("Amount", "30", "Purpose", "tea", "Date", "2026-03-03"));
        // fields 0 ID, 6 Amount, 9 Purpose; Amount > 40
        List<Map.Entry<String, String>> design = List.of(e("rpMode", "4"), e("scriptname", "_p_"), e("qid0", "0"), e("Type", "0"),
                e("Description", "Big petty expenses"), e("F[]", "6"), e("FF[]", "0"), e("F[]", "9"), e("FF[]", "0"),
                e("CL[]", "1"), e("CF[]", "6"), e("CO[]", "3"), e("CV[]", "40"), e("CVF[]", "0"), e("CFV[]", ""));
        // action 1 runs the design without saving it; the rows kept are the 500 fund and the 120
        // taxi, so the sum is 500 + 120 = 620 and tea (30) drops out.
        String run = AppTestSupport.text(b.post("/Fin_PettyCashViewEntries_Query?_noUI=1", with(design, "1")).body());
        assertTrue(run.contains("taxi") && !run.contains("tea") && run.contains("Total Records: 2 Sum (Amount): 620"), run);
        // action 3 returns the design as JSON, where the condition list "c" holds the value 40.
        String code = AppTestSupport.text(b.post("/Fin_PettyCashViewEntries_Query?_noUI=1", with(design, "3")).body());
        assertTrue(code.contains("\"c\":[{") && code.contains("\"v\":\"40\""), code);
        // action 2 saves the design, and its ID is then read back by description.
        assertTrue(b.post("/Fin_PettyCashViewEntries_Query?_noUI=1", with(design, "2")).body().contains("Query Saved"));
        String qid = q("SELECT `ID` FROM `{t}`.`customquery` WHERE `Description`='Big petty expenses'");

        // Added after saving, so the rerun proves the saved filter is applied to current data:
        // courier (75) passes and stamps (20) does not.
        pettyCash("/Fin_PettyCashRegExpense", Map.of("Amount", "75", "Purpose", "courier", "Date", "2026-03-04"));
        pettyCash("/Fin_PettyCashRegExpense", Map.of("Amount", "20", "Purpose", "stamps", "Date", "2026-03-04"));
        // action 4 with qid0 set runs the saved query alone, with no fields sent; the sum grows
        // from 620 to 620 + 75 = 695.
        String again = AppTestSupport.text(b.post("/Fin_PettyCashViewEntries_Query?_noUI=1",
                Map.of("rpMode", "4", "scriptname", "_p_", "qid0", qid, "action", "4")).body());
        assertTrue(again.contains("courier") && !again.contains("stamps") && again.contains("Sum (Amount): 695"), again);
        String saved = b.get("/Query_View?_noUI=1").body();
        assertTrue(saved.contains("Big petty expenses") && saved.contains("Fin_PettyCashViewEntries_Query?qid0=" + qid), saved);
        // Opening the saved query by ID fills its description back into the form.
        assertTrue(b.get("/Fin_PettyCashViewEntries_Query?qid0=" + qid + "&_noUI=1").body().contains("value=\"Big petty expenses\""));
    }

    /**
     * Copies the design first because List.of returns an unmodifiable list, and the same design is
     * reused with several actions.
     */
    static List<Map.Entry<String, String>> with(List<Map.Entry<String, String>> design, String action) {
        List<Map.Entry<String, String>> all = new java.util.ArrayList<>(design);
        all.add(e("action", action));
        return all;
    }

    @Test
    @Order(4)
    void queryPagesOfOtherPartsReadTheirOwnRecords() throws Exception {
        // Quantity 3 at unit price 45 is expected to show as an amount of 3 × 45 = 135.
        b.submit("/Fin_RequisitionWrite", Map.of("DeadLine", "2026-04-01", "Description", "printer toner", "Qty", "3", "UnitPrice", "45"));
        // fields 0 ID, 10 Amount, 11 Description
        String requisitions = AppTestSupport.text(b.post("/Fin_RequisitionView_Query?_noUI=1", List.of(e("rpMode", "4"), e("scriptname", "_r_"),
                e("qid0", "0"), e("action", "1"), e("F[]", "0"), e("FF[]", "0"), e("F[]", "10"), e("FF[]", "0"), e("F[]", "11"), e("FF[]", "0"))).body());
        // The requisition query reads requisition rows and shows the amount before the
        // description.
        assertTrue(requisitions.contains("135 printer toner"), requisitions);
        String staff = AppTestSupport.text(b.post("/Admin_StaffView_Query?_noUI=1", List.of(e("rpMode", "4"), e("scriptname", "_s_"),
                e("qid0", "0"), e("action", "1"), e("F[]", "0"), e("FF[]", "0"))).body());
        // The staff query counts the two users added in start().
        assertTrue(staff.contains("Total Records: 2"), staff);
    }

    @Test
    @Order(5)
    void queryOverAModuleAndAnotherSourceJoinsThem() throws Exception {
        String id = vehicles();
        // Data sources are registered in the admin schema, not in the tenant schema.
        String petty = q("SELECT `ID` FROM `" + app.admin + "`.`cquery_datasource` WHERE `ModulePath`='Fin_PettyCashViewEntries_Query'");
        // The module goes in with a leading 0 before its ID, while the petty cash source goes by
        // its own data source ID; the design form then names their fields datasource1 and
        // datasource2.
        String page = b.post("/Query_AddM.jsp", List.of(e("rpMode", "4"), e("_noUI", "1"), e("ModuleIDs[]", "0" + id), e("ModuleIDs[]", petty))).body();
        assertTrue(page.contains("datasource1.Plate") && page.contains("datasource2.Amount"), page);
        // module fields 0-3 (ID, Plate, Fuel, Seats), then petty cash from 4 (4 ID, 10 Amount): rows joined on ID = ID, amounts summed per plate
        List<Map.Entry<String, String>> design = List.of(e("rpMode", "4"), e("scriptname", "_m_"), e("qid1", "0"), e("DSIDS", "0" + id + "," + petty),
                e("Type", "0"), e("Description", "Plates and petty cash"), e("F[]", "1"), e("FF[]", "0"), e("F[]", "10"), e("FF[]", "0"),
                e("JL[]", "0"), e("JR[]", "4"));
        // The first vehicle joins the first petty cash row (the 500 fund) and the second joins the
        // 120 taxi expense, giving two joined rows.
        String run = AppTestSupport.text(b.post("/DataQueryBaseM?_noUI=1", with(design, "1")).body());
        assertTrue(run.contains("GR-1234-20 500") && run.contains("GT-777-21 120") && run.contains("Total Records: 2"), run);
        assertTrue(b.post("/DataQueryBaseM?_noUI=1", with(design, "2")).body().contains("Query Saved"));
        // Multi-source queries are saved to customquery_m, apart from the single-source
        // customquery table.
        String qid = q("SELECT `ID` FROM `{t}`.`customquery_m` WHERE `Description`='Plates and petty cash'");
        // Rerunning by qid1 with action 4 needs no design fields and still yields the joined row
        // for the second plate.
        String again = AppTestSupport.text(b.post("/DataQueryBaseM?_noUI=1", Map.of("rpMode", "4", "scriptname", "_m_", "qid1", qid, "action", "4")).body());
        assertTrue(again.contains("GT-777-21 120"), again);
    }

    @Test
    @Order(6)
    void moduleRecordsAreImportedFromACsvFile() throws Exception {
        String id = vehicles();
        // Opening the import page first names the target module; the later posts send no TableID.
        assertTrue(b.get("/CustomModule_ImportData?TableID=" + id + "&_noUI=1").body().contains("Import Data into Vehicles"));
        String csv = "\"Plate\",\"Fuel\",\"Seats\"\r\n\"AS-100-22\",\"Petrol\",\"4\"\r\n\"AS-200-22\",\"Diesel\",\"7\"\r\n";
        // Upload with action 1 stages the file without storing it; rowheader 1 marks the first
        // line as column names, so only two records count.
        String staged = AppTestSupport.text(b.postFile("/CustomModule_ImportData", Map.of("rpMode", "4", "_noUI", "1", "action", "1", "rowheader", "1"),
                "file_csv", "vehicles.csv", csv.getBytes(java.nio.charset.StandardCharsets.UTF_8)).body());
        assertTrue(staged.contains("Total records of : 2"), staged);
        // A HashMap is needed because Map.of is unmodifiable and each field's column name is added
        // in the loop.
        Map<String, String> map = new java.util.HashMap<>(Map.of("rpMode", "4", "_noUI", "1", "action", "2"));
        for (String f : new String[]{"Plate", "Fuel", "Seats"}) {
            // Each generated column name is mapped to the CSV header of the same label, and action
            // 2 imports the staged rows through this mapping.
            map.put(q("SELECT `FieldName` FROM `{t}`.`shareddatabase_fields` WHERE `TableID`=" + id + " AND `FieldLabel`='" + f + "'"), f);
        }
        assertTrue(AppTestSupport.text(b.post("/CustomModule_ImportData", map).body()).contains("Total records of 2 imported"));
        String list = AppTestSupport.text(b.submit("/CustomModule_Records?TableID=" + id, Map.of()).body);
        assertTrue(list.contains("AS-200-22 Diesel 7"), list);
    }

    @Test
    @Order(6)
    void csvRecordWithoutItsTrailingEmptyFieldIsStaged() throws Exception {
        String id = vehicles();
        b.get("/CustomModule_ImportData?TableID=" + id + "&_noUI=1");
        // The last record stops after Fuel with no trailing field, yet staging must still count it
        // and keep its values.
        String csv = "\"Plate\",\"Fuel\",\"Seats\"\r\n\"AS-300-22\",\"Petrol\",\"4\"\r\n\"AS-400-22\",\"Diesel\"\r\n";
        String staged = AppTestSupport.text(b.postFile("/CustomModule_ImportData", Map.of("rpMode", "4", "_noUI", "1", "action", "1", "rowheader", "1"),
                "file_csv", "vehicles.csv", csv.getBytes(java.nio.charset.StandardCharsets.UTF_8)).body());
        assertTrue(staged.contains("Total records of : 2") && staged.contains("AS-400-22 Diesel"), staged);
    }

    @Test
    @Order(7)
    void pageNameFromTheRequestIsTakenOnlyWhenItIsAName() throws Exception {
        String page = "/CustomModule_Records?_noUI=1&TableID=" + vehicles() + "&scriptname=";
        // A plain name such as _7_ is written into the page's script as a function path.
        assertTrue(b.get(page + "_7_").body().contains("pU.ps._7_.Details=function"));
        // The value O'Brien is not a name, so it must not reach the page.
        assertFalse(b.get(page + "O%27Brien").body().contains("O'Brien"));
    }

    @Test
    @Order(7)
    void noteWithMarkupIsListedViewedAndEditedAsText() throws Exception {
        assertTrue(b.submit("/CustomModule_Create", Map.of("Description", "Notes")).body.contains("created"));
        String id = q("SELECT `ID` FROM `{t}`.`shareddatabase` WHERE `Description`='Notes'");
        // DataType 2 is used here for a free text note.
        b.submit("/CustomModule_StructureEdit?TableID=" + id, Map.of("FieldLabel", "Note", "DataType", "2", "Required", "0", "ListValues", ""));
        // The note holds HTML markup, so it checks how stored markup is shown.
        b.post("/CustomModule_Records", Map.of("rpMode", "4", "_noUI", "1", "TableID", id, "addrecord", "1", "add_input_2", "<b>Ann</b>"));
        String rid = q("SELECT MAX(`ID`) FROM `{t}`.`" + q("SELECT `TableName` FROM `{t}`.`shareddatabase` WHERE `ID`=" + id) + "`");
        String list = b.submit("/CustomModule_Records?TableID=" + id, Map.of()).body;
        String view = b.get("/CustomModule_Records?_noUI=1&rpMode=1&showrecord=1&TableID=" + id + "&rid=" + rid).body();
        // The raw body must not contain a live <b> tag, while the visible text still shows the tag
        // names, so the markup is shown as typed text.
        assertTrue(AppTestSupport.text(list).contains("b Ann /b") && !list.contains("<b>"), list);
        assertTrue(AppTestSupport.text(view).contains("b Ann /b") && !view.contains("<b>"), view);
        String edit = b.get("/CustomModule_Records?_noUI=1&geteditform=1&TableID=" + id + "&ID=" + rid).body();
        // In the edit form the angle brackets appear as numeric entities inside the textarea.
        assertTrue(edit.contains(">&#60;b&#62;Ann&#60;/b&#62;</textarea>"), edit);
    }

    @Test
    @Order(7)
    void planWithoutPictureOrCustomerIsStoredAndShownAsTyped() throws Exception {
        assertTrue(b.submit("/CustomModule_Create", Map.of("Description", "Plans")).body.contains("created"));
        String id = q("SELECT `ID` FROM `{t}`.`shareddatabase` WHERE `Description`='Plans'");
        // Plan is DataType 3; Picture (14) and Customer (17) stay empty in the record below.
        for (String[] f : new String[][]{{"Plan", "3"}, {"Picture", "14"}, {"Customer", "17"}}) {
            b.submit("/CustomModule_StructureEdit?TableID=" + id, Map.of("FieldLabel", f[0], "DataType", f[1], "Required", "0", "ListValues", ""));
        }
        // saved without a picture or a customer; the page's form sends the editor's HTML as encodeURIComponent does
        b.post("/CustomModule_Records", Map.of("rpMode", "4", "_noUI", "1", "TableID", id, "addrecord", "1", "add_input_2", "%3Cp%3EPlan%20%3Cb%3EA%3C%2Fb%3E%3C%2Fp%3E"));
        // The newest record is found as the highest ID in the module's table.
        String rid = q("SELECT MAX(`ID`) FROM `{t}`.`" + q("SELECT `TableName` FROM `{t}`.`shareddatabase` WHERE `ID`=" + id) + "`");
        String view = b.get("/CustomModule_Records?_noUI=1&rpMode=1&showrecord=1&TableID=" + id + "&rid=" + rid).body();
        // The URL-encoded HTML is stored decoded and shown as markup, unlike the plain text note
        // above.
        assertTrue(view.contains("<td><p>Plan <b>A</b></p></td>"), view);
        // Editing with the same encoding replaces A with B, and the listing then shows the new
        // markup.
        b.post("/CustomModule_Records", Map.of("rpMode", "5", "_noUI", "1", "TableID", id, "editrecord", "1", "edit_input_0", rid, "edit_input_2", "%3Cp%3EPlan%20%3Cb%3EB%3C%2Fb%3E%3C%2Fp%3E"));
        String list = b.submit("/CustomModule_Records?TableID=" + id, Map.of()).body;
        assertTrue(list.contains("<td><p>Plan <b>B</b></p></td>"), list);
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void moduleIsEmptiedThenDeleted() throws Exception {
        String id = vehicles();
        String table = table();
        // action=3 empties the module's table but keeps it.
        b.get("/CustomModule_SuperTask?action=3&TableID=" + id + "&_noUI=1");
        assertEquals("0", q("SELECT COUNT(*) FROM `{t}`.`" + table + "`"));
        // action=4 drops the table and removes the module's field definitions, checked in
        // information_schema and shareddatabase_fields.
        b.get("/CustomModule_SuperTask?action=4&TableID=" + id + "&_noUI=1");
        assertEquals("0", q("SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_SCHEMA='{t}' AND TABLE_NAME='" + table + "'"));
        assertEquals("0", q("SELECT COUNT(*) FROM `{t}`.`shareddatabase_fields` WHERE `TableID`=" + id));
    }
}
