package net.brilazo.yottaincident;

import net.brilazo.yottaincident.inspection.model.TableViewRows;
import net.brilazo.yottaincident.inspection.views.BaseQuestionView;

/**
 * The question view and table row being worked on, handed between a question view and the
 * media, map and preview screens it opens.
 */
public class Session {

    private static BaseQuestionView currentQuestion;
    private static TableViewRows inspectionTableRow;
    private static BaseQuestionView currentWoQuestion;
    private static net.brilazo.yottaincident.templatewo.model.TableViewRows woTableRow;

    public static BaseQuestionView getCurrentQuestion() {
        return currentQuestion;
    }

    public static void setCurrentQuestion(BaseQuestionView question) {
        currentQuestion = question;
    }

    public static TableViewRows getInspectionTableRow() {
        return inspectionTableRow;
    }

    public static void setInspectionTableRow(TableViewRows row) {
        inspectionTableRow = row;
    }

    public static BaseQuestionView getCurrentWoQuestion() {
        return currentWoQuestion;
    }

    public static net.brilazo.yottaincident.templatewo.model.TableViewRows getWoTableRow() {
        return woTableRow;
    }
}
