/*
 * Callback contract that reports one activity, by its integer id, for deletion.
 */
package net.brilazo.yottaincident.listeners;

public interface DeleteActivityListener {
    void onDeleteItem(int activityId);
}
