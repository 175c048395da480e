/*
 * Row model for the checkbox list: one line of text and whether its box is checked, starting
 * unchecked with empty text.
 */
package pl.com.ixnetia.msolen;

public class ListViewItemCB {
    private boolean checked = false;
    private String itemText = "";

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getItemText() {
        return itemText;
    }

    public void setItemText(String itemText) {
        this.itemText = itemText;
    }
}
