import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The service catalogue and its prices, appointments, material requirements and the staff who render invoiced services. */
class ServicesTest {

    static final int ORG = 9818;
    static AppTestSupport app;
    static AppTestSupport.Browser b;

    @BeforeAll
    static void start() throws Exception {
        app = new AppTestSupport("t_p18").createDatabases();
        app.addOrganisation(ORG, "Salon", java.time.LocalDate.now().plusDays(30).toString(), "127.0.0.1");
        app.addUser(1, "Secret-1a");
        app.addUser(2, "Secret-2b");
        // Written straight to companypref before app.start, like the rest of the seeding.
        AppTestSupport.sql("UPDATE `" + app.tenant + "`.`companypref` SET `AllowSellingPriceVariation`=1, `AllowWholeSalePriceSwitching`=1");
        AppTestSupport.sql("INSERT INTO `" + app.tenant + "`.`customers` (`ID`,`Title`,`FirstName`,`LastName`,`MobileNumber`) VALUES (1,'Mr','Kwame','Mensah','0244111222')");
        // Customer 1 is inserted by hand, so its customers_cust row with the same __ID is written
        // by hand too.
        AppTestSupport.sql("INSERT INTO `" + app.tenant + "`.`customers_cust` (`__ID`) VALUES (1)");
        app.start(true);
        // One logged-in session is shared by every test in this class, and the services they
        // create stay for the later tests.
        b = app.browser();
        assertEquals("1", b.login(1, "Secret-1a").status());
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
    }

    static String q(String sql) throws Exception {
        return AppTestSupport.value(sql.replace("{t}", app.tenant));
    }

    /**
     * The ID is looked up by name. Every test must use a name no other test creates, or the lookup
     * finds more than one row.
     */
    static String service(String name, String price) throws Exception {
        AppTestSupport.Reply r = b.submit("/Admin_ServCreate", Map.of("Name", name, "Price", price));
        assertEquals("1", r.status(), r.toString());
        return q("SELECT `ID` FROM `{t}`.`services` WHERE `Name`='" + name + "'");
    }

    @Test
    void servicesAreRegisteredRepricedAndListed() throws Exception {
        String cut = service("Haircut", "20");
        String wash = service("Hair wash", "10");
        assertEquals("0", b.submit("/Admin_ServCreate", Map.of("Name", "", "Price", "5")).status());
        assertEquals("1", b.submit("/Admin_ServEdit?ID=" + cut, Map.of("Price", "25")).status());
        // A 10% rise on all prices: 25 becomes 27.5, and 10 becomes 11.
        b.submit("/Admin_ServPriceEditBulk", Map.of("PercentAction", "1", "Percent", "10"));
        assertEquals("27.5 11", q("SELECT CONCAT((SELECT `Price` FROM `{t}`.`services` WHERE `ID`=" + cut + "),' ',(SELECT `Price` FROM `{t}`.`services` WHERE `ID`=" + wash + "))"));
        // With Percent empty, prices are set per row. Each SUID[] pairs with the NewPrice[] that
        // follows it, and a blank NewPrice leaves the wash at 11.
        AppTestSupport.Reply r = b.submit("/Admin_ServPriceEditBulk", Map.of("Percent", ""), List.of(
                Map.entry("SUID[]", cut), Map.entry("NewPrice[]", "30"), Map.entry("SUID[]", wash), Map.entry("NewPrice[]", "")));
        assertEquals("1", r.status(), r.toString());
        assertEquals("30 11", q("SELECT CONCAT((SELECT `Price` FROM `{t}`.`services` WHERE `ID`=" + cut + "),' ',(SELECT `Price` FROM `{t}`.`services` WHERE `ID`=" + wash + "))"));

        // The list is wrapped in commas. "Long hair:20%" on the price of 30 gives 30 × 1.2 = 36.
        assertEquals("1", b.submit("/Admin_ServPriceVariationEdit?ID=" + cut, Map.of("PriceVariations", ",Kids:-5,Long hair:20%,")).status());
        String variations = b.get("/Admin_ServPriceVariationEdit?ID=" + cut + "&_noUI=1").body();
        assertTrue(variations.contains("value=\"Long hair\"") && variations.contains("value=\"36\""), variations);
        assertEquals("1", b.submit("/Admin_ServPriceWSaleEdit?ID=" + wash, Map.of("SDiscount", ",10:5%,20:8%,")).status());
        // Stored without the outer commas.
        assertEquals("10:5%,20:8%", q("SELECT `SDiscount` FROM `{t}`.`services` WHERE `ID`=" + wash));

        String list = AppTestSupport.text(b.submit("/Admin_ServView", Map.of()).body);
        assertTrue(list.contains("Haircut $30") && list.contains("Hair wash $11"), list);
        assertTrue(b.get("/Admin_ServPopJS?rpMode=2&_noUI=1").body().contains("Name=\"Hair wash\""));
    }

    @Test
    void appointmentIsBookedMovedAndListed() throws Exception {
        String massage = service("Massage", "60");
        // This booking is 60 minutes long. The second one below has no customer and must be
        // refused.
        AppTestSupport.Reply r = b.submit("/ServiceBooking_Reg", Map.of("CustomerID", "1", "ServiceID", massage, "StaffID", "2",
                "DateAppointment", "2026-05-04T14:30", "DurationMinutes", "60", "Address", "Home", "Status", "Confirmed"));
        assertEquals("1", r.status(), r.toString());
        assertEquals("0", b.submit("/ServiceBooking_Reg", Map.of("CustomerID", "", "ServiceID", massage, "StaffID", "2",
                "DateAppointment", "2026-05-04T14:30", "Address", "Home")).status());
        String id = q("SELECT `ID` FROM `{t}`.`servicebooking` WHERE `ServiceID`=" + massage);
        assertEquals("1", b.submit("/ServiceBooking_Edit?ID=" + id, Map.of("Status", "Confirmed by phone", "DurationMinutes", "45")).status());

        // The "by phone" filter matches part of the status.
        String list = AppTestSupport.text(b.submit("/ServiceBooking_View", Map.of("startDate", "2026-05-01", "stopDate", "2026-05-31", "Status", "by phone")).body);
        assertTrue(list.contains("Massage") && list.contains("Confirmed by phone") && list.contains("Total Records: 1"), list);
        String calendar = b.get("/ServiceBooking_ViewChart.jsp?rpMode=3&_noUI=1&start=2026-05-01&end=2026-06-01").body();
        // The 45 minutes set by the edit give an end of 14:30 + 0:45 = 15:15.
        assertTrue(calendar.contains("\"start\": \"2026-05-04 14:30:00\" , \"end\": \"2026-05-04 15:15:00"), calendar);
        // The reply is not checked. The stored date, time and duration below show that the move
        // took effect.
        b.get("/ServiceBooking_ViewChart.jsp?rpMode=5&_noUI=1&ID=" + id + "&dt=2026-05-05T09:00:00&dm=90");
        assertEquals("2026-05-05 09:00:00 90", q("SELECT CONCAT_WS(' ',`DateAppointment`,`DateAppointment_`,`DurationMinutes`) FROM `{t}`.`servicebooking` WHERE `ID`=" + id));
        String details = AppTestSupport.text(b.get("/ServiceBooking_Details?ID=" + id + "&_noUI=1").body());
        assertTrue(details.contains("Status: Confirmed by phone"), details);
    }

    @Test
    void staffAreRegisteredOnTheServicesAnInvoiceRendered() throws Exception {
        String nails = service("Manicure", "15");
        String facial = service("Facial", "40");
        // Two service lines: one manicure at 15, and facials at 40 each, with 40 in the amount
        // field.
        AppTestSupport.Reply r = b.submit("/Sales_InvoiceWrite.jsp?CustomerID=1", Map.of("Items", "2",
                "ItemsData", "0\n" + nails + "\n1\n15\n1\n15\n0\n_\n0\n" + facial + "\n2\n40\n1\n40\n0\n_"));
        assertEquals("1", r.status(), r.toString());
        String invoice = r.reply.selectFirst("TransactionID").attr("val");
        String nailsItem = q("SELECT `ID` FROM `{t}`.`servicesitems` WHERE `InvoiceID`=" + invoice + " AND `ServiceID`=" + nails);
        String facialItem = q("SELECT `ID` FROM `{t}`.`servicesitems` WHERE `InvoiceID`=" + invoice + " AND `ServiceID`=" + facial);
        assertTrue(b.get("/Sales_ServiceParticipantsRegister?ID=" + invoice + "&_noUI=1").body().contains("Manicure"));

        // Staff 2 is sent twice on the manicure. The count of 3 below shows it is stored once:
        // staff 1 and 2 on the manicure, staff 2 on the facial.
        b.post("/Sales_ServiceParticipantsRegister.jsp", List.of(Map.entry("rpMode", "5"), Map.entry("_noUI", "1"),
                Map.entry("registerparticipants", "1"), Map.entry("ID", invoice),
                Map.entry("SID_" + nailsItem + "[]", "1"), Map.entry("SID_" + nailsItem + "[]", "2"), Map.entry("SID_" + nailsItem + "[]", "2"),
                Map.entry("SID_" + facialItem + "[]", "2")));
        assertEquals("3", q("SELECT COUNT(*) FROM `{t}`.`serviceparticipants` WHERE `InvoiceID`=" + invoice));
        // The invoice is flagged once its participants are registered.
        assertEquals("1", q("SELECT `SRPartReg` FROM `{t}`.`invoice` WHERE `ID`=" + invoice));

        // user 2 had half the manicure (7.50) and the whole facial (80): 10% is 8.75
        String view = AppTestSupport.text(b.submit("/Sales_ServiceParticipantsView", Map.of("InvoiceID", invoice, "StaffIDs", "2",
                "PercentAllocation", "10")).body);
        assertTrue(view.contains("Total Records: 2 Sum (10.0% Allocation): $8.75 Sum (Allocation): $87.5"), view);
        String curve = AppTestSupport.text(b.submit("/Admin_ServDemandCurve", Map.of("ServiceID", facial)).body);
        // A month word and a four-digit year, then the invoiced quantity of 2.
        assertTrue(curve.matches(".*Invoice Qty \\w+ \\d{4} 2.*"), curve);
    }

    @Test
    void requirementListCountsAllItsRows() throws Exception {
        StringBuilder services = new StringBuilder(), needs = new StringBuilder();
        // 101 rows, one more than a page of 100. IDs above 5000 keep clear of the services made
        // through service(), and the cleanup deletes by that range.
        for (int id = 5001; id <= 5101; id++) {
            services.append(id > 5001 ? "," : "").append("(").append(id).append(",'Treatment ").append(id).append("')");
            needs.append(id > 5001 ? "," : "").append("(").append(id).append(",1,'4','2')");
        }
        AppTestSupport.sql("INSERT INTO `" + app.tenant + "`.`services` (`ID`,`Name`) VALUES " + services);
        AppTestSupport.sql("INSERT INTO `" + app.tenant + "`.`servicerequirements` (`ServiceID`,`BaseQty`,`RIDs`,`RQtys`) VALUES " + needs);
        try {
            // a page of 100 rows out of all of them, not out of the materials of its last row
            String list = AppTestSupport.text(b.submit("/ServiceReq_View", Map.of()).body);
            // The total is read back from the table, so rows left by other tests in this class are
            // counted too.
            assertTrue(list.contains("Total Records: 100 out of " + q("SELECT COUNT(*) FROM `{t}`.`servicerequirements`")), list);
        } finally {
            AppTestSupport.sql("DELETE FROM `" + app.tenant + "`.`servicerequirements` WHERE `ServiceID`>5000");
            AppTestSupport.sql("DELETE FROM `" + app.tenant + "`.`services` WHERE `ID`>5000");
        }
    }

    @Test
    void materialsRequiredByAServiceAreKept() throws Exception {
        String dye = service("Hair dye", "50");
        // ItemsData is read in pairs of material ID and quantity: material 4 × 2 and material 7 ×
        // 0.5.
        AppTestSupport.Reply r = b.submit("/ServiceReq_Create", Map.of("ServiceID", dye, "BaseQty", "1", "Items", "2", "ItemsData", "4\n2\n7\n0.5"));
        assertEquals("1", r.status(), r.toString());
        assertEquals("0", b.submit("/ServiceReq_Create", Map.of("ServiceID", "", "BaseQty", "1", "ItemsData", "4\n2")).status());
        // Quantities are stored as decimals, so 2 is kept as 2.0.
        assertEquals("4,7 2.0,0.5", q("SELECT CONCAT(`RIDs`,' ',`RQtys`) FROM `{t}`.`servicerequirements` WHERE `ServiceID`=" + dye));
        assertTrue(AppTestSupport.text(b.submit("/ServiceReq_View", Map.of("ServiceID", dye)).body).contains("Hair dye"));
    }
}
