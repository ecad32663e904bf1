/*
 * Tests that the warn-message helper writes one pmbs_warnmessage per data row for a schedule and
 * data source, and on a later run brings those messages in line with the new rows. A changed row
 * keeps its message record, a new row gets one, and a row that has gone loses its message.
 * Messages of another solution or another data source are left alone. The warn monitor saved
 * against the schedule's solution supplies the level and enable flag, and the schedule's template
 * is filled from each row. Every test starts from an emptied DataStore.
 */
package kd.pmgt.pmbs.business.helper;

import static kd.pmgt.pmbs.business.Seed.make;
import static kd.pmgt.pmbs.business.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.earlywarn.warnschedule.WarnMessageConfig;
import kd.bos.entity.earlywarn.warnschedule.WarnSchedule;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class CommonWarnMessageHelperTest {

    /**
     * The schedule id "500" matches the solution record's id 500L. The tests expect the monitor
     * saved against that solution to supply the level and enable flag, and expect ${billno} and
     * ${project.name} to be read from each data row.
     */
    private static final WarnSchedule SCHEDULE = new WarnSchedule("500",
            new WarnMessageConfig(false, "${billno} of ${project.name} is due", "merged"));

    private final DynamicObject solution = make("bos_warnschedule", "id", 500L);
    private final DynamicObject project = make("pmas_project", "id", 7L, "name", "Bridge");

    @BeforeEach
    void clear() {
        // Clears the store so messages and monitors saved by one test never show up in another
        // test's messagesByDataId.
        DataStore.clear();
    }

    /**
     * Takes the collection's type from the first row, so at least one row must be passed; an empty
     * call fails on rows[0].
     */
    private static DynamicObjectCollection rows(DynamicObject... rows) {
        return new DynamicObjectCollection(rows[0].getDataEntityType(), List.of(rows));
    }

    /**
     * Collectors.toMap throws IllegalStateException on a repeated dataid, so a rerun that left two
     * messages for one row would fail here before any assertion.
     */
    private static Map<String, DynamicObject> messagesByDataId() {
        return Arrays.stream(BusinessDataServiceHelper.load("pmbs_warnmessage", "", new QFilter[0]))
                .collect(Collectors.toMap(m -> m.getString("dataid"), m -> m));
    }

    @Test
    void aSecondRunUpdatesTheMessageOfAChangedRowAddsOneForANewRowAndDeletesTheStaleOne() {
        save("pmbs_warnmonitor", "billstatus", "C", "enable", true, "warnlevel", "3", "warnsolution", solution);
        // Belongs to solution 600, so the rerun for solution 500 must not touch it.
        save("pmbs_warnmessage", "warnsolution", "600", "dataid", "8", "message", "other");
        // Same solution but data source ds2, while the runs use ds1; it must also survive.
        save("pmbs_warnmessage", "warnsolution", "500", "datasource", "ds2", "dataid", "9", "message", "other source");
        DynamicObject project = save("bd_project", "id", 7L, "name", "Bridge");
        CommonWarnMessageHelper helper = new CommonWarnMessageHelper();
        helper.commonWarnMessageWriteOut("ds1", SCHEDULE,
                rows(make("pmct_contract", "id", 11L, "billno", "HT-11", "project", project),
                        make("pmct_contract", "id", 12L, "billno", "HT-12", "project", project)));
        // The record id of row 11's message after the first run; it is compared after the rerun to
        // show that the message was updated in place, not deleted and re-created.
        Object first = messagesByDataId().get("11").getPkValue();

        helper.commonWarnMessageWriteOut("ds1", SCHEDULE,
                rows(make("pmct_contract", "id", 11L, "billno", "HT-11B", "project", project),
                        make("pmct_contract", "id", 13L, "billno", "HT-13", "project", project)));
        Map<String, DynamicObject> messages = messagesByDataId();
        // The keys sort as strings: "11", "13", "8", "9". Row 12 is missing from the second batch,
        // so its message is gone, while 8 and 9 from other solution or source remain.
        assertEquals(List.of("11", "13", "8", "9"), messages.keySet().stream().sorted().collect(Collectors.toList()));
        assertEquals(first, messages.get("11").getPkValue());
        assertEquals("HT-11B of Bridge is due", messages.get("11").getString("message"));
        DynamicObject added = messages.get("13");
        assertEquals("HT-13 of Bridge is due", added.getString("message"));
        assertEquals(7L, added.get("project.id"));
        assertEquals("ds1", added.getString("datasource"));
        assertEquals("3", added.getString("warnlevel"));
        assertTrue(added.getBoolean("enable"));
    }

    @Test
    void withoutAnAuditedMonitorMessagesHaveNoLevelAndAreDisabled() {
        // Bill status "A" is not the audited "C", so this monitor's level 2 and enable flag are
        // not used.
        save("pmbs_warnmonitor", "billstatus", "A", "enable", true, "warnlevel", "2", "warnsolution", solution);

        new CommonWarnMessageHelper().commonWarnMessageWriteOut("ds1", SCHEDULE,
                rows(make("pmct_contract", "id", 11L, "billno", "HT-11")));
        DynamicObject added = messagesByDataId().get("11");
        // The row has no project, so ${project.name} becomes empty and leaves two spaces in the
        // text.
        assertEquals("HT-11 of  is due", added.getString("message"));
        assertEquals("", added.getString("warnlevel"));
        assertFalse(added.getBoolean("enable"));
    }

    @Test
    void aMessageEntityWithoutProjectTakesTheRowsProInItsProField() {
        // An older message entity: its project field is "pro", and it has no "project".
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("pmbs_warnmessage");
        // Changes the shared cached metadata: project is removed and "pro" is added, so the
        // message entity looks like one that only has "pro".
        IDataEntityProperty projectField = type.getProperty("project");
        type.getProperties().remove(projectField);
        type.registerProperty("pro", project);
        try {
            new CommonWarnMessageHelper().commonWarnMessageWriteOut("ds1", SCHEDULE,
                    rows(make("pmct_oldcontract", "id", 21L, "billno", "HT-21", "pro", project)));
            DynamicObject added = messagesByDataId().get("21");
            assertEquals(7L, added.get("pro.id"));
            // The write-out must not put a project property back on the shared type.
            assertNull(type.getProperty("project"));
        } finally {
            // The finally block restores the cached type even when an assertion fails, because
            // later tests load the same type from EntityMetadataCache. The "pro" match ignores
            // case.
            type.getProperties().removeIf(p -> "pro".equalsIgnoreCase(p.getName()));
            type.addProperty(projectField);
        }
    }
}
