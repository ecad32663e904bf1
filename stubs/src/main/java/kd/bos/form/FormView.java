// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
// Not a host class name: the stand-in's form view.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/**
 * A form view over a data model that holds one data entity. It keeps what is done to it: the
 * notifications and messages shown, the forms opened, the keys made visible/hidden, enabled/disabled
 * and refreshed ("key" or "key:row"); a control added to it is found by its key.
 */
public class FormView implements IFormView {

    private final FormShowParameter formShowParameter;
    private final IDataModel model;
    private final String pageId = UUID.randomUUID().toString();
    private final IPageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new HashMap<>();
    private final List<String> successNotifications = new ArrayList<>();
    private final List<String> tipNotifications = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String[]> errMessages = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final List<String> updatedKeys = new ArrayList<>();

    public FormView(FormShowParameter formShowParameter, DynamicObject dataEntity) {
        this.formShowParameter = formShowParameter;
        this.model = new DataModel(dataEntity);
    }

    public void addControl(Control control) {
        control.setView(this);
        controls.put(control.getKey(), control);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    /** The entity number of the data entity. */
    @Override
    public String getEntityId() {
        return model.getDataEntity().getDataEntityType().getName();
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    /** The page cache; the stand-in offers no other service. */
    @Override
    public <T> T getService(Class<T> type) {
        return type == IPageCache.class ? type.cast(pageCache) : null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public void showSuccessNotification(String message) {
        successNotifications.add(message);
    }

    @Override
    public void showTipNotification(String message) {
        tipNotifications.add(message);
    }

    @Override
    public void showErrMessage(String title, String message) {
        errMessages.add(new String[]{title, message});
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void updateView(String key) {
        updatedKeys.add(key);
    }

    @Override
    public void updateView(String key, int rowIndex) {
        updatedKeys.add(key + ":" + rowIndex);
    }

    public List<String> getSuccessNotifications() {
        return successNotifications;
    }

    public List<String> getTipNotifications() {
        return tipNotifications;
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<String[]> getErrMessages() {
        return errMessages;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** Whether the key was last made visible (null when never set). */
    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    /** Whether the key was last enabled (null when never set). */
    public Boolean getEnable(String key) {
        return enabled.get(key);
    }

    public List<String> getUpdatedKeys() {
        return updatedKeys;
    }
}
