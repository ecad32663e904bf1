// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Parameters, read from records in the store: the bill parameters of a form are the fields of its
 * "bos_billparameter" record ("formid" = the form).
 */
public class ParameterReader {

    /** The form's bill parameters; a form with no record has every parameter unset (its type's empty value). */
    public static DynamicObject getBillParameter(String formId) {
        DynamicObject parameter = BusinessDataServiceHelper.loadSingle("bos_billparameter", "*", new QFilter[]{new QFilter("formid", "=", formId)});
        return parameter == null ? BusinessDataServiceHelper.newDynamicObject("bos_billparameter") : parameter;
    }
}
