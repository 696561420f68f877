package net.brilazo.yottaincident.inspection.listeners;

import net.brilazo.yottaincident.inspection.model.Inspection;

/**
 * Listener for inspection meta data changes
 */
public interface InspectionDataChanedListener
{
    /**
     * Receives the inspection whose metadata was edited.
     */
    void onMetaDataEdited(Inspection inspection);
}
