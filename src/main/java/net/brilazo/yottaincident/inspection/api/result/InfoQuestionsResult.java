/*
 * Wraps a list of info questions in one public data field.
 */
package net.brilazo.yottaincident.inspection.api.result;

import java.util.List;

import net.brilazo.yottaincident.inspection.model.InfoQuestion;

public class InfoQuestionsResult {

    public List<InfoQuestion> data;

}
