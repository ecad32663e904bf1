/*
 * Checks how ProjectInitiationHelper finds a project's approved amount for a date from records
 * seeded into the in-memory DataStore, which is emptied before each test. The first test seeds two
 * audited amount changes, a yearly expenditure control row and an audited initiation bill, each
 * for a different year, and asks for each year in turn. The second test checks that a null date or
 * a null project yields zero.
 */
package kd.pmgt.pmbs.business.helper;

import static kd.pmgt.pmbs.business.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

class ProjectInitiationHelperTest {

    private final ProjectInitiationHelper helper = new ProjectInitiationHelper();

    /**
     * Calendar months are zero-based, hence month - 1; day 15 keeps each date mid-month, so
     * date(2024, 8) is 15 August 2024.
     */
    private static Date date(int year, int month) {
        return new GregorianCalendar(year, month - 1, 15).getTime();
    }

    @BeforeEach
    void clear() {
        // Clearing here keeps records saved by one test out of the next.
        DataStore.clear();
    }

    @Test
    void approvedAmountComesFromApprovalThenYearControlThenLatestAmountChange() {
        DynamicObject project = save("bd_project", "id", 500L);
        save("pmas_approval_amtmodify", "project", project, "billstatus", "C", "year", date(2024, 1),
                "auditdate", date(2024, 2), "afterproyearamt", new BigDecimal("70"), "afterproamt", new BigDecimal("700"));
        save("pmas_approval_amtmodify", "project", project, "billstatus", "C", "year", date(2024, 1),
                "auditdate", date(2024, 5), "afterproyearamt", new BigDecimal("90"), "afterproamt", new BigDecimal("900"));
        save("pmas_ybudgetctrl", "yproject", project, "ybudgettype", "OUT", "yyear", date(2025, 1),
                "yearproamt", new BigDecimal("300"));
        save("pmas_pro_approval", "pro", project, "billstatus", "C", "projectapplydate", date(2026, 3),
                "proyearbudgetamt", new BigDecimal("1000"));

        assertEquals(new BigDecimal("1000"), helper.obtainLastApprovalAmt(date(2026, 8), project));
        assertEquals(new BigDecimal("300"), helper.obtainLastApprovalAmt(date(2025, 8), project));
        // Both changes are for 2024, and the 90 of the one audited in May wins over the 70 of the
        // one audited in February.
        assertEquals(new BigDecimal("90"), helper.obtainLastApprovalAmt(date(2024, 8), project));
        // No source covers 2023, so zero comes back rather than null.
        assertEquals(BigDecimal.ZERO, helper.obtainLastApprovalAmt(date(2023, 8), project));
        // Looked up by id, the result is 900, the after-change total of the later-audited change,
        // even though the date is 2026.
        assertEquals(new BigDecimal("900"), helper.getLastApprovalAmt(date(2026, 1), 500L, BigDecimal.ONE));
        // Project 501 has no records, so the passed default ONE is returned.
        assertEquals(BigDecimal.ONE, helper.getLastApprovalAmt(date(2026, 1), 501L, BigDecimal.ONE));
    }

    @Test
    void aNullProjectOrYearGivesZero() {
        DynamicObject project = save("bd_project", "id", 500L);
        save("pmas_pro_approval", "pro", project, "billstatus", "C", "projectapplydate", date(2026, 3),
                "proyearbudgetamt", new BigDecimal("1000"));
        // The 2026 initiation bill exists, yet a null date still gives zero.
        assertEquals(BigDecimal.ZERO, helper.obtainLastApprovalAmt(null, project));
        assertEquals(BigDecimal.ZERO, helper.obtainLastApprovalAmt(date(2026, 3), null));
    }
}
