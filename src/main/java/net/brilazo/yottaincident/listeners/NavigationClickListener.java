/*
 * Callback contract that passes the position of a clicked navigation entry to whoever implements
 * it.
 */
package net.brilazo.yottaincident.listeners;

public interface NavigationClickListener {
    void onNavigationClick(int position);
}
