package net.brilazo.yottaincident.enums;

/**
 * Services a user can work in, stored by index under SERVICE_IN_USE. Indexes start at 1 because
 * 0 is what an empty preference reads.
 */
public enum YottaServicesAvailable {
    YOTTA_INSPECTION(1),
    YOTTA_TEMPLATEWORKORDER(2),
    YOTTA_PROJECTS(3),
    YOTTA_PROJECTINSPECTIONS(4);

    private final int index;

    YottaServicesAvailable(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
