package net.brilazo.yottaincident.listeners;

/**
 * Receives the index of the selected drawer entry.
 */
public interface NavigationDrawerCallbacks {
    /**
     * Called when an item in the navigation drawer is selected.
     */
    void onNavigationDrawerItemSelected(int position);
}
