/*
 * Drives AutoPushOperation against the in-memory store. Each test starts from one saved source
 * bill 1001 and two association rows. It then checks the pushed target bill and its botp_link row,
 * the constructor's parameter checks, the messages of a failed push and a failed audit, and a push
 * that yields no bill.
 */
package kd.pmgt.pmbs.business.utils;

import static kd.pmgt.pmbs.business.Seed.make;
import static kd.pmgt.pmbs.business.Seed.row;
import static kd.pmgt.pmbs.business.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class AutoPushOperationTest {

    /**
     * There is one association table, pmct_pushrel, whose srcbillid column holds the source bill
     * id.
     */
    private static final List<AssociatedTableModel> LINKS = List.of(new AssociatedTableModel("pmct_pushrel", "srcbillid"));

    @BeforeEach
    void seed() {
        DataStore.clear();
        DynamicObject source = make("pmct_pushsrc", "id", 1001L, "billno", "S-1", "billstatus", "C",
                "amount", new BigDecimal("100"), "org", save("bos_org", "id", 7L));
        row(source, "items", "qty", new BigDecimal("3"));
        SaveServiceHelper.save(new DynamicObject[]{source});
        save("pmct_pushrel", "srcbillid", 1001L);
        // The row for 1002 belongs to no pushed source, so it must survive when the push of 1001
        // is rolled back.
        save("pmct_pushrel", "srcbillid", 1002L);
    }

    private static AutoPushOperation operation(Object srcBillPk) {
        return new AutoPushOperation(srcBillPk, "pmct_pushsrc", "pmct_pushtgt", "pmct", LINKS);
    }

    @Test
    void aPushedBillIsSavedSubmittedAndAuditedWithTheSourcesValues() {
        DynamicObject pushed = operation(1001L).pushAction();

        DynamicObject target = BusinessDataServiceHelper.loadSingle(pushed.getPkValue(), "pmct_pushtgt");
        assertEquals("C", target.getString("billstatus"));
        assertEquals("S-1", target.getString("billno"));
        assertEquals(new BigDecimal("100"), target.getBigDecimal("amount"));
        assertEquals(7L, target.getLong("org.id"));
        assertEquals(new BigDecimal("3"), target.getDynamicObjectCollection("items").get(0).getBigDecimal("qty"));
        DynamicObject link = BusinessDataServiceHelper.load("botp_link", "", null)[0];
        // The link row ties source 1001 to the new bill's pk.
        assertEquals(List.of(1001L, pushed.getPkValue()), List.of(link.getLong("sourceid"), link.get("targetid")));
        DynamicObject savedOnly = operation(1001L).pushActionWithAsyncOP();
        // pushActionWithAsyncOP leaves the new bill saved but with no bill status, while
        // pushAction leaves it audited with status C.
        assertNull(BusinessDataServiceHelper.loadSingle(savedOnly.getPkValue(), "pmct_pushtgt").getString("billstatus"));
    }

    @Test
    void aMissingParameterFailsBeforeAnythingRuns() {
        assertThrows(IllegalArgumentException.class, () -> operation(null));
        assertThrows(IllegalArgumentException.class,
                () -> new AutoPushOperation(1001L, "pmct_pushsrc", "pmct_pushtgt", "pmct", List.of()));
    }

    @Test
    void aFailedPushThrowsItsMessageWithEachSourceReport() {
        KDBizException error = assertThrows(KDBizException.class, () -> operation(404L).pushAction());

        // Bill 404 was never saved, so one source fails. The message joins the summary and each
        // source's report with CRLF, and no link row is written.
        assertEquals("自动下推单据/基础资料：pmct_pushtgt时，下推失败：1张源单下推失败。\r\n源单不存在：pmct_pushsrc 404",
                error.getMessage());
        assertEquals(0, BusinessDataServiceHelper.load("botp_link", "", null).length);
    }

    @Test
    void aFailedAuditDeletesTheNewBillAndItsAssociationRowsAndThrows() {
        // This rule makes auditremark required when pmct_pushtgt is audited. The copied bill has
        // no such value, so the push fails at audit.
        save("bos_opvalidation", "objecttype", "pmct_pushtgt", "operationkey", "audit", "mustinput", "auditremark");

        KDBizException error = assertThrows(KDBizException.class, () -> operation(1001L).pushAction());

        assertEquals("自动下推单据/基础资料：pmct_pushtgt时，审核失败：操作“audit”失败：“auditremark”必录。", error.getMessage());
        assertEquals(0, BusinessDataServiceHelper.load("pmct_pushtgt", "", null).length);
        // Only the association row of pushed source 1001 is deleted.
        assertEquals(List.of(1002L), DataStore.stored("pmct_pushrel").stream()
                .map(r -> r.getLong("srcbillid")).collect(Collectors.toList()));
    }

    @Test
    void aPushThatGivesNoBillSavesNothing() {
        PushArgs nothingSelected = new PushArgs();
        nothingSelected.setSourceEntityNumber("pmct_pushsrc");
        nothingSelected.setTargetEntityNumber("pmct_pushtgt");

        // These PushArgs name both entities but select no source rows, so no bill comes out and
        // both methods return null.
        assertNull(new AutoPushOperation(nothingSelected, 1001L).pushAction());
        assertNull(new AutoPushOperation(nothingSelected, 1001L).pushActionWithAsyncOP());
    }
}
