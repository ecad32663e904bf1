/*
 * Checks that AutoPublishConstHelper builds the source text of a Java constants class from an
 * entity's fields. Each test makes a sample bill, constructs the helper, calls
 * initEntityConstantJavaFile and then reads getOutputEntityConstantJavaFile. One test compares the
 * whole text; the other uses the constructor with an extra boolean flag and checks selected
 * fragments.
 */
package kd.pmgt.pmbs.business.helper.publish;

import static kd.pmgt.pmbs.business.Seed.make;
import static kd.pmgt.pmbs.business.Seed.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

class AutoPublishConstHelperTest {

    @BeforeEach
    void clear() {
        DataStore.clear();
    }

    @Test
    void theConstantsClassListsHeaderFieldsReferencesWithTheirBaseEntityAndEntryFields() {
        // The sample has one field of each kind the generator handles: a string header field, a
        // reference to bos_org and a BigDecimal entry field.
        DynamicObject bill = make("pmbs_pubdemo", "billno", "B-1", "org", make("bos_org", "id", 7L));
        row(bill, "items", "qty", BigDecimal.ONE);
        AutoPublishConstHelper helper = new AutoPublishConstHelper("kd.pmgt.demo", "pubDemo", "pmbs_pubdemo", "pmbs");

        helper.initEntityConstantJavaFile();

        // The regex blanks the generated @date text so the expected source does not depend on when
        // the test runs; the class name comes from capitalizing pubDemo.
        assertEquals("package kd.pmgt.demo;\n\n"
                + "import kd.bos.dataentity.entity.DynamicObject;\n"
                + "import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;\n"
                + "import kd.bos.entity.EntityMetadataCache;\n"
                + "import kd.pmgt.pmbs.common.model.BaseConstant;\n\n"
                + "/** @date */\n"
                + "public class PubDemoConstant extends BaseConstant{\n"
                + "\n\t/** 元数据标识 */\n\tpublic static final String formBillId = \"pmbs_pubdemo\";"
                + "\n\t/** billno,Type:java.lang.String */\n\tpublic static final String Billno = \"billno\";"
                + "\n\t/** org,Type:kd.bos.dataentity.entity.DynamicObject,BaseEntityId:bos_org */"
                + "\n\tpublic static final String Org = \"org\";\n"
                + "\n\t/** entry\"items\"formId */\n\tpublic static final String EntryEntityId_items= \"items\";"
                + "\n\t/** qty,Type:java.math.BigDecimal */\n\tpublic static final String Items_Qty = \"qty\";\n}",
                helper.getOutputEntityConstantJavaFile().toString().replaceAll("@date [^*]*\\*/", "@date */"));
    }

    @Test
    void theSeparateFormShortensTheIdSkipsIdFieldsAndExpandsSubEntries() {
        DynamicObject bill = make("pmbs_pubsub", "id", 1L, "org_id", 7L);
        row(row(bill, "items"), "parts", "spec", "S");
        // With the flag set, the expected source has no imports and no base class, and the entity
        // id drops its prefix. The id and org_id fields yield no constants, and the parts
        // sub-entry of items gets its own constants.
        AutoPublishConstHelper helper = new AutoPublishConstHelper("kd.x", "sub", "pmbs_pubsub", true, "cus");

        helper.initEntityConstantJavaFile();

        String source = helper.getOutputEntityConstantJavaFile().toString();
        assertFalse(source.contains("import"));
        assertTrue(source.contains("public class SubConstant{"));
        assertFalse(source.contains("\"id\"") || source.contains("org_id"));
        assertTrue(source.contains("public static final String EntityId = \"pubsub\";"));
        assertTrue(source.contains("public static final String SubEntryEntityId_parts=\"parts\";"
                + "\n\t/** spec,Type:java.lang.String */\n\tpublic static final String Parts_Spec = \"spec\";"));
    }
}
