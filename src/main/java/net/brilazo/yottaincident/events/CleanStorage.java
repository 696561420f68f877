/*
 * Holds a single public int, cleanType, and has no behaviour of its own.
 */
package net.brilazo.yottaincident.events;

public class CleanStorage {

    public int cleanType;
}
