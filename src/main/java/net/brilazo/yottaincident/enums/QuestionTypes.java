package net.brilazo.yottaincident.enums;

/**
 * Question types by the server's questionTypeId. The server replacement in stubs/ uses the same
 * ids; 0 is no type.
 */
public enum QuestionTypes {
    TEXT(1),
    MULTI_LINE_TEXT(2),
    MULTIPLE_CHOICE(3),
    CHECK_BOXES(4),
    SPINNER(5),
    SCALE(6),
    RATING(7),
    DATE(8),
    TIME(9),
    TEMPERATURE_GRID(10),
    SIGNATURE(11),
    IMAGE(12),
    LABEL(13),
    TABLE_VIEW(14),
    STATIC(15),
    MULTI_TEXT(16),
    ATTACHMENTS(17),
    ACTIVITYLOG(18),
    GEO_LOCATION(19),
    MULTI_LOCATION(20),
    RESOURCE(21),
    SEVERITY(22),
    LIST(23);

    public final int questionTypeId;

    QuestionTypes(int questionTypeId) {
        this.questionTypeId = questionTypeId;
    }

    public int getQuestionTypeId() {
        return questionTypeId;
    }
}
