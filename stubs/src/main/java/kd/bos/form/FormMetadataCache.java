// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Form configurations, read from the form records ("bos_formmeta": number, entityid) in the store. */
public class FormMetadataCache {

    /** The form's entity is the "entityid" of its record; a form with no record shows the entity of its own number. */
    public static FormConfig getFormConfig(String formId) {
        DynamicObject form = BusinessDataServiceHelper.loadSingle("bos_formmeta", "entityid", new QFilter[]{new QFilter("number", "=", formId)});
        return new FormConfig(form == null ? formId : form.getString("entityid"));
    }
}
