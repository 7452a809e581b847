// Stand-in for the host platform: the events the host fires on a form plug-in.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModelChangeListener;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.TimerElapsedArgs;

public interface IFormPlugin extends IDataModelChangeListener {
    void setView(IFormView view);

    default void preOpenForm(PreOpenFormEventArgs e) {
    }

    default void initialize() {
    }

    default void registerListener(EventObject e) {
    }

    default void onGetControl(OnGetControlArgs e) {
    }

    default void afterCreateNewData(EventObject e) {
    }

    default void afterLoadData(EventObject e) {
    }

    default void beforeBindData(EventObject e) {
    }

    default void afterBindData(EventObject e) {
    }

    default void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    default void afterDoOperation(AfterDoOperationEventArgs args) {
    }

    default void closedCallBack(ClosedCallBackEvent e) {
    }

    default void confirmCallBack(MessageBoxClosedEvent e) {
    }

    default void customEvent(CustomEventArgs e) {
    }

    default void clientCallBack(ClientCallBackEvent e) {
    }

    default void timerElapsed(TimerElapsedArgs e) {
    }

    default void beforeClosed(BeforeClosedEvent e) {
    }

    default void pageRelease(EventObject e) {
    }
}
