/*
 * Keeps user time slots in the local database through the inherited dbService and builds in-memory
 * filtered views of them. Both filters load every stored slot and keep those not yet synced, one
 * of them also narrowing by site. Each filter returns an empty list, never null, when storage
 * holds nothing.
 */
package net.brilazo.yottaincident.inspection.controller;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaincident.db.DbController;
import net.brilazo.yottaincident.model.UserTimeSlot;

public class UserTimeSlotsController extends DbController {

    public UserTimeSlotsController(Context mContext) {
        super(mContext);
    }

    public void saveTimeSlot(UserTimeSlot timeslot) {
        dbService.save(timeslot);
    }

    /**
     * Finds a single slot by its "id" column, matched as a string.
     */
    public UserTimeSlot getTimeSlotsById(String id) {
        return dbService.getResultById(UserTimeSlot.class, "id", id);
    }

    public List<UserTimeSlot> getAllTimeSlots() {
        return dbService.getResults(UserTimeSlot.class);
    }


    /**
     * Selects slots whose isDataSync is false. If three slots are stored and one is synced, two
     * are returned.
     */
    public List<UserTimeSlot> getUnSyncedTimeSlots(){
        ArrayList<UserTimeSlot> timeSlots = new ArrayList<>();
        List<UserTimeSlot> allTimeSlots = getAllTimeSlots();
        if(allTimeSlots != null){
            if(allTimeSlots.size() > 0){
                for(UserTimeSlot timeSlot: allTimeSlots){
                    if(!timeSlot.isDataSync){
                        timeSlots.add(timeSlot);
                    }
                }
            }
        }
        return timeSlots;
    }

    /**
     * Needs both an unsynced slot and an exact, case-sensitive siteId match, so a synced slot for
     * the requested site is left out.
     */
    public List<UserTimeSlot> getTimeSlotsForSite(String siteId){
        ArrayList<UserTimeSlot> timeSlots = new ArrayList<>();
        List<UserTimeSlot> allTimeSlots = getAllTimeSlots();
        if(allTimeSlots != null){
            if(allTimeSlots.size() > 0){
                for(UserTimeSlot timeSlot: allTimeSlots){
                    if(!timeSlot.isDataSync && timeSlot.siteId.equals(siteId)){
                        timeSlots.add(timeSlot);
                    }
                }
            }
        }
        return timeSlots;
    }

    public void deleteTimeSlot(UserTimeSlot userTimeSlot){
        dbService.deleteObject(userTimeSlot);
    }

    public void saveTimeSlots(List<UserTimeSlot> timeSlots) {
        dbService.save(timeSlots);
    }

    public void deleteAllTimeSlots(){
        dbService.delete(UserTimeSlot.class);
    }

}
