// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/** An open form: its data model, controls and show parameter, and what it shows the user. */
public interface IFormView {

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    String getEntityId();

    String getPageId();

    <T> T getService(Class<T> type);

    <T extends Control> T getControl(String key);

    void showSuccessNotification(String message);

    void showTipNotification(String message);

    void showErrMessage(String title, String message);

    void showMessage(String message);

    void showForm(FormShowParameter parameter);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void updateView(String key);

    void updateView(String key, int rowIndex);
}
