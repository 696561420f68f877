/*
 * Models one inspection or incident report and the question tree it carries, built from an
 * InspectionModel template. setInspectionModel, which getNewAnonymousIncident also calls as its
 * last step, copies categories, workflow steps and tags and pre-builds rows for static tables. The
 * later methods all work on the accountQuestionCategories list it fills. Follow-up handling shows
 * linked questions when a possible answer is chosen; when the answer is cleared it hides them,
 * resets their answers and deletes their local media, recursing through nested multiple-choice
 * follow-ups. Scoring adds up the best reachable weightage per question, and
 * deleteFilesForInspections removes the local media and signature files the inspection points to.
 */
package net.brilazo.yottaincident.inspection.model;

import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.brilazo.yottaincident.db.DbEntity;
import net.brilazo.yottaincident.enums.InspectionState;
import net.brilazo.yottaincident.enums.QuestionTypes;
import net.brilazo.yottaincident.model.Attachments;
import net.brilazo.yottaincident.model.Audio;
import net.brilazo.yottaincident.model.Document;
import net.brilazo.yottaincident.model.Image;
import net.brilazo.yottaincident.model.Question;
import net.brilazo.yottaincident.model.QuestionCategory;
import net.brilazo.yottaincident.model.UserProfile;
import net.brilazo.yottaincident.model.Video;
import net.brilazo.yottaincident.projectInspections.model.ProjectModel;
import net.brilazo.yottaincident.utils.Utils;
import net.brilazo.yottaincident.utils.YLog;

public class Inspection implements DbEntity<Object> {

    public int inspectionId;
    /**
     * Set to "1" by setInspectionModel, which also replaces the "3" that getNewAnonymousIncident
     * assigns first.
     */
    private String inspectionTypeId;
    private int inspectionStateType;
    public String accountId;
    public String projectInspectionId;
    public String accountInspectionModelId;
    /**
     * Start time; setInspectionModel fills it only while it is empty.
     */
    private String timeIn;
    public String timeOut;
    public float inspectionScore;
    public int statusId;
    public int inspectionStatusId;
    public int createdBy;
    public String createdDate;
    public String lastUpdatedDate;
    public int lastSubmittedBy;
    public int commentsCount;
    public String description;
    public int flag;
    public String notes;
    public boolean isLocal;
    public InspectionState inspectionState;
    public String site;
    /**
     * Local path of the site-in-charge signature file; deleteFilesForInspections nulls it only
     * after finding and deleting the file.
     */
    public String siteInchargeLocalUrl;
    public String siteInchargeSignature;
    public int weightageTypeId;
    public String inspectionName;
    public boolean isSubmissionInProcess;
    public boolean isAnonymousIncident;

    public int parentInspectionId;
    public int modelWorkFlowStepId;
    public String createdByName;
    public int workFlowStatusId;
    public boolean ccIncident;

    public String accessCode;
    public String referenceNumber;
    public String accountInspectionModel;
    public List<ProjectModel> projectModels;
    /**
     * Holds this inspection's categories and questions; scoring, the follow-up lookup and file
     * cleanup all walk this list and expect it non-null.
     */
    public ArrayList<QuestionCategory> accountQuestionCategories;
    public boolean isSignatureRequired;
    public boolean showSubmitterComments;
    public boolean showApproverComments;
    public boolean assignmentProcessRequired;
    public int assignmentLevelId;
    public boolean isGenericForm;
    public String dateOfInspection;
    public String siteId;
    public String zoneId;
    public String zone;
    public String fromDevice;
    public String siteInchargeName;
    public boolean closeIncident;
    public int severityId;
    public boolean enableDispatcherEdit;
    public boolean enableGroupAssignment;
    public boolean editOtherINP;
    /**
     * Inspection-level media; deleteFilesForInspections reads its images, audio and video lists
     * without checking this object for null.
     */
    public Attachments inspectionAttachments = new Attachments();
    /**
     * When above zero, setInspectionModel copies the model's tags and starts an empty
     * inspectionTags list.
     */
    public int taggingLevelId;
    public ArrayList<InspectionTags> modelTags;
    public ArrayList<InspectionTags> inspectionTags;
    public ArrayList<IncidentGroup> inspectionGroups;
    public ArrayList<IncidentAssigner> inspectionAssigners;
    public boolean isUserHavingDispatcherRole;
    public boolean isAtFirstLevelApprover;
    public boolean isReportHavingRoleBasedDispatcher;
    public boolean isHavingFailedQuestions;
    public int lastActivityId;
    public ModelNextStep nextStep;

    public boolean viewOnly;
    public boolean requiredSubmitterComments;
    public boolean requiredApproverComments;
    public String anonymousUserDetails;
    public boolean isAnonymousModel;
    /**
     * Filled by setInspectionModel; getModelStepIdForSubmitter searches it for the submitter step.
     */
    public ArrayList<ModelNextStep> modelWorkFlowSteps;

    public ArrayList<InspectionStatusActivity> inspectionActivityModel;
    private String lastSubmittedDate;
    public boolean showEditReport;
    public boolean showInfoQuestions;

    /**
     * A new inspection starts in the NEW state, with flag and weightage type 0, and is marked as
     * coming from ANDROID; setInspectionModel later replaces the weightage type.
     */
    public Inspection() {
        inspectionState = InspectionState.NEW;
        flag = 0;
        weightageTypeId = 0;
        fromDevice = "ANDROID";
        inspectionAttachments = new Attachments();
    }

    /**
     * Copies through Object.clone, which is shallow, so lists, attachments and question objects
     * stay shared with the original. If super.clone throws CloneNotSupportedException, the error
     * is logged and null is returned, so callers must check the result.
     */
    @Override
    protected Inspection clone() {
        Inspection inspection = null;
        try {
            inspection = (Inspection) super.clone();
        } catch (CloneNotSupportedException e) {
            YLog.e(Inspection.class.getSimpleName(), e.getLocalizedMessage());
        }
        return inspection;
    }

    /**
     * Copies the template into this inspection and stamps creation data. It must run before the
     * scoring, follow-up and cleanup methods, because they walk the category list built here.
     * inspectionModel.accountQuestionCategories must be non-null, while a null modelWorkFlowSteps
     * only leaves an empty list.
     */
    public void setInspectionModel(InspectionModel inspectionModel, int userId) {
        accountInspectionModelId = inspectionModel.accountInspectionModelId;
        accountInspectionModel = inspectionModel.description;
        inspectionStateType = 1;
        createdBy = userId;
        // An existing timeIn is kept, so a repeat call does not move the start time; the date
        // fields below are refreshed on every call.
        if (TextUtils.isEmpty(timeIn)) {
            timeIn = Utils.getCurrentTime();
        }
        // createdDate and lastSubmittedDate reuse this one time string, so all three fields match.
        dateOfInspection = Utils.getCurrentTime();
        createdDate = dateOfInspection;
        lastSubmittedDate = dateOfInspection;
        inspectionTypeId = "1";
        notes = "";
        // The description becomes the current epoch milliseconds as decimal text.
        description = System.currentTimeMillis() + "";
        // Each call starts a fresh list, so a second call replaces the earlier categories instead
        // of appending to them.
        accountQuestionCategories = new ArrayList<>();
        weightageTypeId = inspectionModel.weightageTypeId;
        isSignatureRequired = inspectionModel.isSignatureRequired;
        showSubmitterComments = inspectionModel.showSubmitterComments;
        showApproverComments = inspectionModel.showApproverComments;

        assignmentProcessRequired = inspectionModel.assignmentProcessRequired;
        assignmentLevelId = inspectionModel.assignmentLevelId;
        isGenericForm = inspectionModel.isGenericForm;

        enableGroupAssignment = inspectionModel.enableGroupAssignment;
        modelWorkFlowSteps = new ArrayList<>();
        if (inspectionModel.modelWorkFlowSteps != null) {
            for (ModelNextStep nextStep : inspectionModel.modelWorkFlowSteps) {
                modelWorkFlowSteps.add(Utils.deepCopy(nextStep, ModelNextStep.class));
            }
        }

        for (QuestionCategory questionCategory : inspectionModel.accountQuestionCategories) {
            accountQuestionCategories.add(Utils.deepCopy(questionCategory, QuestionCategory.class));
        }

        //handle static tables higher level here
        for (QuestionCategory questionCategory : accountQuestionCategories) {
            // Runs after the copy loop, so the generated rows are attached to the question objects
            // this inspection holds.
            createRowsForStaticTable(questionCategory);
        }

        // getNewAnonymousIncident sets accessCode before calling here, so anonymous incidents are
        // guaranteed a non-null attachments object.
        if (accessCode != null) {
            if (inspectionAttachments == null) {
                inspectionAttachments = new Attachments();
            }
        }

        taggingLevelId = inspectionModel.taggingLevelId;
        // With taggingLevelId at 0 or below, modelTags and inspectionTags keep whatever they held,
        // which is null on a fresh inspection. Above 0, inspectionModel.modelTags must be
        // non-null.
        if (taggingLevelId > 0) {
            modelTags = new ArrayList<>();
            for (InspectionTags tags : inspectionModel.modelTags) {
                modelTags.add(Utils.deepCopy(tags, InspectionTags.class));
            }

            inspectionTags = new ArrayList<>();
        }
    }

    /**
     * Rows are generated only for STATIC questions whose tableViewRows is null; existing rows are
     * left alone, so repeat calls do not duplicate them. accountQuestions must be non-null.
     */
    private void createRowsForStaticTable(QuestionCategory questionCategory) {
        for (Question question : questionCategory.accountQuestions) {
            if (question.questionTypeId == QuestionTypes.STATIC.getQuestionTypeId()) {
                YLog.d("Inspection meta data", "Static Table");
                if (question.tableViewRows == null) {
                    createRows(question);
                }
            }
        }
    }

    /**
     * Adds one row per possible answer of each LABEL column. Example: a LABEL column with answers
     * "Floor" and "Roof" plus one text column gives two rows of two cells each; the label cell
     * holds "Floor" or "Roof" and the text cell stays empty. Two LABEL columns with two answers
     * each would give four rows.
     */
    private void createRows(Question question) {

        List<TableViewColoumns> tableViewColoumnses = question.tableViewColumns;

        for (TableViewColoumns coloumns : tableViewColoumnses) {

            if (coloumns.questionTypeId == QuestionTypes.LABEL.getQuestionTypeId()) {
                for (TableViewPossibleAnswers answer : coloumns.tableViewPossibleAnswers) {
                    // The list is created lazily, so a question with no LABEL column keeps
                    // tableViewRows null.
                    if (question.tableViewRows == null)
                        question.tableViewRows = new ArrayList<>();
                    question.tableViewRows.add(addRowToTable(answer, tableViewColoumnses));
                    YLog.d("Inspection meta data", "Added Table Row");
                }
            }
        }
    }

    /**
     * Builds one cell per column, in column order. Every LABEL column's cell gets this answer's
     * description; the other cells keep whatever the TableViewAnswers constructor sets.
     */
    private TableViewRows addRowToTable(TableViewPossibleAnswers answer, List<TableViewColoumns> tableViewColoumnses) {
        TableViewRows mTableRow = new TableViewRows();

        for (TableViewColoumns coloumns : tableViewColoumnses) {
            TableViewAnswers tableViewAnswer = new TableViewAnswers(coloumns);

            if (coloumns.questionTypeId == QuestionTypes.LABEL.getQuestionTypeId()) {
                tableViewAnswer.answer = answer.description;
            }
            mTableRow.tableViewAnswers.add(tableViewAnswer);
        }
        return mTableRow;
    }

    /**
     * This overload ignores the model. It only records the profile's user as creator and last
     * submitter, and builds no categories.
     */
    public void setInspectionModel(InspectionModel inspectionModel, UserProfile profile) {
        createdBy = profile.userId;
        lastSubmittedBy = profile.userId;
    }

    /**
     * This method returns the total weightage summed over all categories
     */
    public int getTotalWeightage() {
        // Example: one category holding a checkbox question weighted 2, 3, -1 and a
        // multiple-choice question weighted 1, 4 gives 5 + 4 = 9.
        int totalWeightage = 0;
        for (QuestionCategory category : accountQuestionCategories) {
            totalWeightage += getTotalForCategory(category);
        }
        return totalWeightage;
    }

    /**
     * Only checkbox, multiple-choice and spinner questions count; every other question type adds
     * 0, and category.accountQuestions must be non-null.
     */
    public int getTotalForCategory(QuestionCategory category) {
        //This can be found from possible answers
        // We can get highest possible choice from MCQ
        int totalWeightage = 0;
        for (Question question : category.accountQuestions) {
            if (question.questionTypeId == QuestionTypes.CHECK_BOXES.getQuestionTypeId()) {
                totalWeightage += getWeightageForCheckBoxes(question);
            } else if (question.questionTypeId == QuestionTypes.MULTIPLE_CHOICE.getQuestionTypeId() ||
                    question.questionTypeId == QuestionTypes.SPINNER.getQuestionTypeId()) {
                totalWeightage += getWeightageForMultiChoice(question);
            }
        }
        return totalWeightage;
    }

    //Add positive of weightage from the possible answers irrespective of selecting choice
    private int getWeightageForCheckBoxes(Question question) {
        // Checkboxes allow several ticks, so the sum of the positive weights is the most a
        // question can earn. For example, 2, 3, -1 gives 5. accountPossibleAnswers must be
        // non-null.
        int totalWeightage = 0;
        for (PossibleAnswer answer : question.accountPossibleAnswers) {
            if (answer.weightage > 0)
                totalWeightage += answer.weightage;
        }
        return totalWeightage;
    }

    //Add only the highest of all weightage
    private int getWeightageForMultiChoice(Question question) {
        // Only one option can be picked, so the best reachable score is the largest positive
        // weight. For example, 1, 4, -2 gives 4, and a list of only zero or negative weights gives
        // 0.
        int totalWeightage = 0;
        for (PossibleAnswer answer : question.accountPossibleAnswers) {
            if (answer.weightage > 0) {
                if (totalWeightage < answer.weightage)
                    totalWeightage = answer.weightage;
            }
        }
        return totalWeightage;
    }

    /**
     * Builds a fixed test inspection with creator 8, flag 4 and no categories. description is
     * assigned twice and the second value is the one kept. The name is "Test Insp" followed
     * directly by the current time string.
     */
    public static Inspection getSampleInspection() {
        Inspection insection = new Inspection();
        insection.accountInspectionModelId = "1";
        insection.accountInspectionModel = "Test Description";
        insection.inspectionStateType = 1;
        insection.createdBy = 8;
        insection.flag = 4;
        insection.dateOfInspection = Utils.getCurrentTime();
        insection.createdDate = insection.dateOfInspection;
        insection.lastSubmittedDate = insection.dateOfInspection;
        insection.inspectionTypeId = "1";
        insection.lastSubmittedBy = 8;
        insection.notes = "";
        insection.description = System.currentTimeMillis() + "";
        insection.accountQuestionCategories = new ArrayList<>();
        insection.description = "Test Inspection for check";
        insection.inspectionName = "Test Insp" + insection.dateOfInspection;
        return insection;
    }

    /**
     * Call this when possibleAnswer is selected. Each listed follow-up is looked up by
     * accountQuestionId across all categories and made visible only if that question is marked
     * isFollowUpQuestion. Returns true whenever the answer has at least one follow-up entry, even
     * if none was found; a null or empty list returns false and changes nothing.
     */
    public boolean checkAndUpdateFollowups(PossibleAnswer possibleAnswer) {
        if (possibleAnswer.followUpQuestions != null && possibleAnswer.followUpQuestions.size() > 0) {
            for (FollowUpQuestionDetails accountFollowUpQuestionDetails : possibleAnswer.followUpQuestions) {
                Question question = getQuestionInInspection(accountFollowUpQuestionDetails.accountQuestionId);
                if (question != null && question.isFollowUpQuestion) {
                    question.isQuestionVisible = true;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Searches category by category and returns the first question with this id. Returns null when
     * there is no match or the lists are null.
     */
    private Question getQuestionInInspection(int accountQuestionId) {
        if (accountQuestionCategories != null) {
            for (QuestionCategory category : accountQuestionCategories) {
                if (category.accountQuestions != null) {
                    for (Question question : category.accountQuestions) {
                        if (accountQuestionId == question.accountQuestionId) {
                            return question;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Counterpart of checkAndUpdateFollowups, for when possibleAnswer is deselected: each matching
     * follow-up question is hidden and wiped. It follows the same true/false return rule.
     */
    public boolean checkAndClearFollowups(PossibleAnswer possibleAnswer) {
        if (possibleAnswer.followUpQuestions != null && possibleAnswer.followUpQuestions.size() > 0) {
            for (FollowUpQuestionDetails accountFollowUpQuestionDetails : possibleAnswer.followUpQuestions) {
                Question question = getQuestionInInspection(accountFollowUpQuestionDetails.accountQuestionId);
                if (question != null && question.isFollowUpQuestion) {
                    question.isQuestionVisible = false;
                    // A multiple-choice follow-up can open follow-ups of its own, so each of its
                    // selected answers is unchecked and cleared recursively. Example: answer A
                    // opens Q2 and Q2's answer B opens Q3; clearing A hides Q2, unchecks B and
                    // then hides Q3.
                    if (question.questionTypeId == QuestionTypes.MULTIPLE_CHOICE.getQuestionTypeId()) {
                        if (question.accountPossibleAnswers != null) {
                            for (PossibleAnswer answer : question.accountPossibleAnswers) {
                                if (answer.value) {
                                    // Unchecking before the recursive call means a chain that
                                    // loops back finds this answer already false and goes no
                                    // deeper.
                                    answer.value = false;
                                    checkAndClearFollowups(answer);
                                    YLog.d("Inspection", "Clear Questions");
                                }
                            }
                        }
                    } else {
                        clearAnswersForOthers(question);
                    }
                    question.isAnswered = false;
                    question.selectedAnswerPositon = 0;
                    question.isFailedQuestion = false;
                    question.notes = null;
                    question.clearTagsForQuestion();
                    question.clearQuestionCodes();
                    // Files are deleted before attachments is replaced, because the new empty
                    // object drops the paths needed to find them.
                    deleteQuestionMedia(question);
                    question.attachments = new Attachments();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Resets a non-multiple-choice question's answer according to its type; types not listed here
     * are left unchanged. Checkbox and spinner questions keep their options and only uncheck them.
     * Scale, rating, date, time, temperature grid and location questions lose all their
     * possible-answer entries.
     */
    private void clearAnswersForOthers(Question question) {
        if (question.questionTypeId == QuestionTypes.CHECK_BOXES.getQuestionTypeId() ||
                question.questionTypeId == QuestionTypes.SPINNER.getQuestionTypeId()) {
            // accountPossibleAnswers must be non-null for checkbox and spinner questions.
            for (PossibleAnswer answer : question.accountPossibleAnswers) {
                answer.value = false;
            }
        } else if (question.questionTypeId == QuestionTypes.SCALE.getQuestionTypeId() ||
                question.questionTypeId == QuestionTypes.RATING.getQuestionTypeId() ||
                question.questionTypeId == QuestionTypes.DATE.getQuestionTypeId() ||
                question.questionTypeId == QuestionTypes.TIME.getQuestionTypeId() ||
                question.questionTypeId == QuestionTypes.TEMPERATURE_GRID.getQuestionTypeId() ||
                question.questionTypeId == QuestionTypes.GEO_LOCATION.getQuestionTypeId() ||
                question.questionTypeId == QuestionTypes.MULTI_LOCATION.getQuestionTypeId()) {
            if (question.accountPossibleAnswers != null && question.accountPossibleAnswers.size() > 0)
                question.accountPossibleAnswers.clear();
        } else if (question.questionTypeId == QuestionTypes.TEXT.getQuestionTypeId() ||
                question.questionTypeId == QuestionTypes.MULTI_LINE_TEXT.getQuestionTypeId()) {
            //Set the answer to null

            question.answer = null;
        } else if (question.questionTypeId == QuestionTypes.MULTI_TEXT.getQuestionTypeId()) {
            // multiTextBoxes must be non-null; the boxes stay and only their values and answered
            // flags reset.
            for (InspectionMultiTextBox textBox : question.multiTextBoxes) {
                textBox.value = null;
                textBox.isAnswered = false;
            }
        } else if (question.questionTypeId == QuestionTypes.TABLE_VIEW.getQuestionTypeId()) {
            // Row media files are deleted before the rows are dropped, because clearing the list
            // loses their paths.
            if (question.tableViewRows != null) {
                for (TableViewRows rows : question.tableViewRows) {
                    //Clear the media if any - Table View
                    deleteTableRowMedia(rows);
                }
                question.tableViewRows.clear();
            }
        } else if (question.questionTypeId == QuestionTypes.SIGNATURE.getQuestionTypeId()) {
            if (question.accountPossibleAnswers != null) {
                // The signature file is deleted, but the entry and its signatureLocalUrl string
                // stay; only temperatureAnswer is nulled.
                for (PossibleAnswer possibleAnswer : question.accountPossibleAnswers) {
                    //Clear Signature file here
                    Utils.deleteFile(possibleAnswer.signatureLocalUrl);
                    possibleAnswer.temperatureAnswer = null;
                }
            }
        } else if (question.questionTypeId == QuestionTypes.STATIC.getQuestionTypeId()) {
            // Static tables keep their rows and label text; only the answer cells are wiped.
            clearDataInStaticRow(question);
        }

        YLog.d("Inspection", "Clear Questions others");
    }

    /**
     * A null list is skipped, as is any entry with an empty localPath; every other path goes to
     * Utils.deleteFile. The video, audio and document helpers below follow the same pattern.
     */
    private void deleteImages(List<Image> images) {
        if (images != null) {
            for (Image image : images) {
                if (!TextUtils.isEmpty(image.localPath)) {
                    Utils.deleteFile(image.localPath);
                }
            }
        }
    }

    private void deleteVideos(List<Video> videos) {
        if (videos != null) {
            for (Video video : videos) {
                if (!TextUtils.isEmpty(video.localPath)) {
                    Utils.deleteFile(video.localPath);
                }
            }
        }
    }

    private void deleteAudios(List<Audio> audios) {
        if (audios != null) {
            for (Audio audio : audios) {
                if (!TextUtils.isEmpty(audio.localPath)) {
                    Utils.deleteFile(audio.localPath);
                }
            }
        }
    }

    private void deleteDocuments(List<Document> documents) {
        if (documents != null) {
            for (Document document : documents) {
                if (!TextUtils.isEmpty(document.localPath)) {
                    Utils.deleteFile(document.localPath);
                }
            }
        }
    }

    /**
     * Deletes the local files referenced by questions, table rows, the site-in-charge signature
     * and the inspection-level images, audio and video; inspection-level documents are not
     * touched. Requires accountQuestionCategories, every accountQuestions list and
     * inspectionAttachments to be non-null. Apart from siteInchargeLocalUrl, no question data is
     * reset.
     */
    public void deleteFilesForInspections() {
        //Delete the media and signature files of every question
        for (QuestionCategory category : accountQuestionCategories) {
            for (Question question : category.accountQuestions) {
                deleteQuestionMedia(question);
                if (question.questionTypeId == QuestionTypes.SIGNATURE.getQuestionTypeId()) {
                    //Clear Signature file here
                    if (question.accountPossibleAnswers.size() > 0) {
                        PossibleAnswer possibleAnswer = question.accountPossibleAnswers.get(0);
                        if (possibleAnswer != null && possibleAnswer.signatureLocalUrl != null)
                            Utils.deleteFile(possibleAnswer.signatureLocalUrl);
                    }
                } else if (question.questionTypeId == QuestionTypes.TABLE_VIEW.getQuestionTypeId() ||
                        question.questionTypeId == QuestionTypes.STATIC.getQuestionTypeId()) {
                    if (question.tableViewRows != null) {
                        for (TableViewRows rows : question.tableViewRows) {
                            //Clear the media if any - Table View
                            deleteTableRowMedia(rows);
                        }
                    }
                }
            }
        }
        //This is required to remove the Site Incharge Signature

        if (siteInchargeLocalUrl != null) {
            // The path is nulled only when the file existed, so a missing file leaves
            // siteInchargeLocalUrl set.
            File fileSiteIncharge = new File(siteInchargeLocalUrl);
            if (fileSiteIncharge.exists()) {
                fileSiteIncharge.delete();
                siteInchargeLocalUrl = null;
            }
        }

        //Delete the files for Inspection/Incident level media
        deleteImages(inspectionAttachments.images);
        deleteAudios(inspectionAttachments.audios);
        deleteVideos(inspectionAttachments.videos);
    }

    /**
     * Wipes the answers in a STATIC table but keeps its rows and label text. Each cell finds its
     * column by accountInspectionModelTableViewColumnId. LABEL cells, and cells whose column is
     * not found, are left as they are. tableViewRows must be non-null.
     */
    private void clearDataInStaticRow(Question question) {
        for (TableViewRows rows : question.tableViewRows) {
            for (TableViewAnswers answer : rows.tableViewAnswers) {
                TableViewColoumns coloumns = getColumnForAnswer
                        (question.tableViewColumns, answer.accountInspectionModelTableViewColumnId);

                if (coloumns != null) {
                    //We will skip the label Type
                    if (coloumns.questionTypeId != QuestionTypes.LABEL.getQuestionTypeId()) {
                        answer.answer = null;
                        answer.accountInspectionModelTableViewPossibleAnswerId = 0;
                        answer.itemId = null;
                        answer.itemName = null;
                        // Any signature file is deleted before its path is dropped.
                        if (answer.signatureLocalUrl != null)
                            Utils.deleteFile(answer.signatureLocalUrl);
                        answer.signatureLocalUrl = null;
                    }
                }
            }
            // Row media is removed after the cells are reset, and then a fresh attachments object
            // replaces the old one.
            deleteTableRowMedia(rows);
            rows.attachments = new Attachments();
        }
    }

    /**
     * Row cleanup covers documents as well as images, audio and video; rows.attachments must be
     * non-null.
     */
    private void deleteTableRowMedia(TableViewRows rows) {
        deleteImages(rows.attachments.images);
        deleteAudios(rows.attachments.audios);
        deleteVideos(rows.attachments.videos);
        deleteDocuments(rows.attachments.documents);
    }

    /**
     * Covers all four media kinds; question.attachments must be non-null.
     */
    private void deleteQuestionMedia(Question question) {
        deleteImages(question.attachments.images);
        deleteVideos(question.attachments.videos);
        deleteAudios(question.attachments.audios);
        deleteDocuments(question.attachments.documents);
    }

    /**
     * Returns the first column whose id matches, or null if none does.
     */
    private TableViewColoumns getColumnForAnswer(List<TableViewColoumns> accountTableFields,
                                                 int columnId) {
        for (TableViewColoumns coloumns : accountTableFields) {
            if (coloumns.accountInspectionModelTableViewColumnId == columnId) {
                return coloumns;
            }
        }
        return null;
    }

    //To be used by Anonymous user
    public static Inspection getNewAnonymousIncident(
            InspectionModel model, String accessCode) {
        // Builds an anonymous incident. setInspectionModel(model, 0) runs last and overwrites
        // several fields set here: createdBy ends at 0 rather than 8, inspectionTypeId ends as "1"
        // rather than "3", description becomes the millisecond text, the dates are restamped, and
        // the workflow step copy made here is replaced. accessCode, accountId, siteId,
        // isAnonymousIncident and inspectionName keep the values set here.
        Inspection inspection = new Inspection();
        inspection.inspectionStateType = 1;
        inspection.createdBy = 8;
        inspection.accountId = model.accountId;
        inspection.flag = 0;
        inspection.accessCode = accessCode;
        inspection.dateOfInspection = Utils.getCurrentTime();
        inspection.createdDate = inspection.dateOfInspection;
        inspection.lastSubmittedDate = inspection.dateOfInspection;
        inspection.inspectionTypeId = "3";
        inspection.notes = "";
        inspection.isAnonymousIncident = true;
        inspection.isAnonymousModel = model.isAnonymousModel;
        inspection.accountQuestionCategories = new ArrayList<>();
        inspection.description = "Anonymous Incident";
        // The name is "ExternalReport_" followed by the epoch milliseconds.
        inspection.inspectionName = "ExternalReport" + "_" + System.currentTimeMillis();
        inspection.isGenericForm = model.isGenericForm;
        inspection.modelWorkFlowSteps = new ArrayList<>();
        if (model.modelWorkFlowSteps != null) {
            for (ModelNextStep nextStep : model.modelWorkFlowSteps) {
                inspection.modelWorkFlowSteps.add(Utils.deepCopy(nextStep, ModelNextStep.class));
            }
        }
        if (inspection.isGenericForm) {
            // Locale.ENGLISH keeps the digits ASCII, so a defaultSite of 12 always gives "12".
            inspection.siteId = String.format(Locale.ENGLISH, "%d", model.defaultSite);
        }
        inspection.setInspectionModel(model, 0);

        return inspection;
    }

    /**
     * Returns five placeholder groups with ids 0 to 4, named "Group 0" to "Group 4"; it neither
     * reads nor changes this inspection.
     */
    public ArrayList<IncidentGroup> getSampleGroups() {
        ArrayList<IncidentGroup> incidentGroups = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            IncidentGroup group = new IncidentGroup();
            group.groupId = i;
            group.groupName = String.format(Locale.ENGLISH, "Group %d", i);
            incidentGroups.add(group);
        }

        return incidentGroups;
    }

    /**
     * Returns the step id of the first workflow step whose workFlowProcessTypeId is 1, or 0 if
     * there is none. modelWorkFlowSteps must be non-null, which setInspectionModel guarantees.
     */
    public int getModelStepIdForSubmitter() {
        for (ModelNextStep nextStep : modelWorkFlowSteps) {
            if (nextStep.workFlowProcessTypeId == 1) {
                return nextStep.modelWorkFlowStepId;
            }
        }
        return 0;
    }
}
