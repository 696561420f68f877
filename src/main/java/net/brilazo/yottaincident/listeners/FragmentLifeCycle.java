package net.brilazo.yottaincident.listeners;

/**
 * Visibility callbacks, one for each change between hidden and shown.
 */
public interface FragmentLifeCycle {
    /**
     * fragment is not visible.
     */
    void onPauseFragment();
    /**
     * fragment is visible.
     */
    void onResumeFragment();
}
