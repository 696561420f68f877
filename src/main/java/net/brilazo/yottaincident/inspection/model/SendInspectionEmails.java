package net.brilazo.yottaincident.inspection.model;

import java.util.ArrayList;
import java.util.List;

/**
 * This class Model SendEmail containing ids, email, groupId's as used in Inspection.
 */

public class SendInspectionEmails {

    /**
     * Both lists start empty rather than null, so entries can be added right away.
     */
    public List<String> emailIds = new ArrayList<>();
    public List<String> groupIds = new ArrayList<>();
    public int inspectionId;
    public String comments;
}
