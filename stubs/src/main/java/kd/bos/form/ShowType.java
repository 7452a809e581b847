// Stand-in for the host platform: how a form is shown.
package kd.bos.form;

public enum ShowType {
    Default, Modal, NonModal, MainNewTabPage, NewTabPage, InContainer, Floating, NewWindow, InCurrentForm, IFrame, ConsoleNewTabPage, NewBrowserPage
}
