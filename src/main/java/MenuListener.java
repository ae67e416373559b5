/**
 * Lets an owner supply its current menu and receive menu switches and item selections.
 */
public interface MenuListener {
    Menu getCurrentMenu();
    void onMenuChanged(Menu current, boolean show);
    void onItemSelected(Widget item);
}
