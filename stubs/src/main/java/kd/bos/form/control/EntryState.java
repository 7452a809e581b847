// Stand-in for the host platform: the client state of a grid (focused row, page).
package kd.bos.form.control;

public class EntryState {
    private int focusRow = -1;
    private int currentPageIndex = 1;

    public int getFocusRow() {
        return focusRow;
    }

    public void setFocusRow(int focusRow) {
        this.focusRow = focusRow;
    }

    public void setCurrentPageIndex(int currentPageIndex) {
        this.currentPageIndex = currentPageIndex;
    }
}
