/*
 * Wraps appcompat's MenuBuilder and MenuPopupHelper to show a popup anchored to a view, with icons
 * forced on. Callers inflate items through getMenuInflater() into getMenu(), set a listener, then
 * call show(); the builder's callback forwards each selection to that listener.
 */
package net.brilazo.yottaincident.inspection.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;

/**
 * A popup menu anchored to a view that, unlike PopupMenu, shows the items' icons beside their
 * titles. Items are inflated into getMenu(); a tap on one goes to the OnMenuItemClickListener.
 */
@SuppressLint("RestrictedApi")
public class IconizedMenu {

    /**
     * The return value says whether the click was handled and is passed back to the menu builder.
     */
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem menuItem);
    }

    private final Context context;
    private final MenuBuilder menu;
    private final MenuPopupHelper popup;
    private OnMenuItemClickListener menuItemClickListener;

    public IconizedMenu(Context context, View anchor) {
        this.context = context;
        menu = new MenuBuilder(context);
        menu.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                // With no listener set, a selection counts as unhandled.
                return menuItemClickListener != null && menuItemClickListener.onMenuItemClick(item);
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {
            }
        });
        popup = new MenuPopupHelper(context, menu, anchor);
        // Without this flag the popup helper draws titles only.
        popup.setForceShowIcon(true);
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    public Menu getMenu() {
        return menu;
    }

    /**
     * A new SupportMenuInflater on each call, able to inflate items into the MenuBuilder that
     * getMenu() returns.
     */
    public MenuInflater getMenuInflater() {
        return new SupportMenuInflater(context);
    }

    public void show() {
        popup.show();
    }
}
