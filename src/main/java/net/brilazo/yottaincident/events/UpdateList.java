/*
 * Carries one boolean, localUpdate, which is fixed by the only constructor.
 */
package net.brilazo.yottaincident.events;

public class UpdateList {

    public boolean localUpdate;
    public UpdateList(boolean localUpdate) {
        this.localUpdate = localUpdate;
    }
}
