/*
 * Receives a chosen menu item's index and text, or -1 and null on cancel.
 */
package app.core;

public interface ItemSelectListener {

	public void onItemSelected(int index, String item);

}
