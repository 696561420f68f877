package net.brilazo.yottaincident.inspection.model;

/**
 * This class Model temperature(key,values) used in Inspection.
 *
 */

public class TemperatureItem {

    public String key, value;

    /**
     * Key and value are stored as given, including null.
     */
    public TemperatureItem(String key, String value) {

        this.key = key;
        this.value = value;
    }
}
