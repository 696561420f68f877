/*
 * Describes one column of a table-view question: its question type, validation ids and bounds,
 * required, price and quantity flags, date and time options, header and error texts, and the
 * possible answers offered in that column.
 */
package net.brilazo.yottaincident.inspection.model;

import java.util.List;

/**
 * This class Model table view columns that are used in particular Inspection.
 */

public class TableViewColoumns {

    /**
     * The scale, length and validation-number bounds are ints, so any bound not set reads as 0.
     */
    public int questionTypeId, accountInspectionModelTableViewColumnId,
            scaleFromValue,
            scaleToValue, dataValidationId, maxLength, minLength, textValidationId,
            paragraphTextValidationId, paragraphValidationNumber, validationNumber,
            validationNumberTo, numberValidationId, dateValidationId,
            regularExpressionValidationId,timeFormat;
    public boolean isRequired, isTotalRequired, isDataValidationRequired, isLengthRequired, isPriceColumn, isQuantityColumn,
            isIncludeDuration, isIncludeTime,isLocationEditable;

    public boolean allowDefaultDateTime,enableTimeRange,isIncludeYear;
    public String columnHeader, validationText, customErrorText, validationPattern,accountQuestionId,templateQuestionId;
    public List<TableViewPossibleAnswers> tableViewPossibleAnswers;

}
