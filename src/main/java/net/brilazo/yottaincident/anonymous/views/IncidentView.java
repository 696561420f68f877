/*
 * Builds a scrolling form from an Inspection: one header view per question category, followed by
 * one question view per visible question, all placed in a holder layout inflated at construction.
 * Call setEditInspctionListener before setInspectionContent, which stores the inspection and
 * builds the views. Whether a question is shown and whether it can be edited depends on the
 * inspection's flag, the permissions for the current workflow step and the user's profile rights.
 * Question views report back through InspectionUpdateListener. When follow-up answers change, this
 * view saves, removes every child and releases its map views, and a later refreshInspectionUI call
 * rebuilds the form.
 */
package net.brilazo.yottaincident.anonymous.views;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.YottaApplication;
import net.brilazo.yottaincident.controller.ProfileController;
import net.brilazo.yottaincident.enums.QuestionTypes;
import net.brilazo.yottaincident.inspection.InspectionUtils;
import net.brilazo.yottaincident.inspection.activities.NewInspectionActivity;
import net.brilazo.yottaincident.inspection.controller.InspectionController;
import net.brilazo.yottaincident.inspection.listeners.InspectionUpdateListener;
import net.brilazo.yottaincident.inspection.model.IncidentAssigner;
import net.brilazo.yottaincident.inspection.model.Inspection;
import net.brilazo.yottaincident.inspection.model.InspectionTags;
import net.brilazo.yottaincident.inspection.model.PossibleAnswer;
import net.brilazo.yottaincident.inspection.model.QuestionPermissionsModel;
import net.brilazo.yottaincident.inspection.views.ActivityLogQuestionView;
import net.brilazo.yottaincident.inspection.views.AttachementsQuestionView;
import net.brilazo.yottaincident.inspection.views.BaseQuestionView;
import net.brilazo.yottaincident.inspection.views.CheckBoxQuestionView;
import net.brilazo.yottaincident.inspection.views.DateQuestionView;
import net.brilazo.yottaincident.inspection.views.ImageQuestionView;
import net.brilazo.yottaincident.inspection.views.InspectionMultiTextView;
import net.brilazo.yottaincident.inspection.views.InspectionTableView;
import net.brilazo.yottaincident.inspection.views.LabelQuestionView;
import net.brilazo.yottaincident.inspection.views.LocationQuestionView;
import net.brilazo.yottaincident.inspection.views.MultiLocationQuestionView;
import net.brilazo.yottaincident.inspection.views.ParagraphQuestionView;
import net.brilazo.yottaincident.inspection.views.QuestionCategoryView;
import net.brilazo.yottaincident.inspection.views.RadioBoxQuestionView;
import net.brilazo.yottaincident.inspection.views.RatingQuestionView;
import net.brilazo.yottaincident.inspection.views.ResourceQuestionView;
import net.brilazo.yottaincident.inspection.views.ScaleQuestionView;
import net.brilazo.yottaincident.inspection.views.SeverityQuestionView;
import net.brilazo.yottaincident.inspection.views.SignatureQuestionView;
import net.brilazo.yottaincident.inspection.views.SpinnerQuestionView;
import net.brilazo.yottaincident.inspection.views.TemperatureQuestionView;
import net.brilazo.yottaincident.inspection.views.TextQuestionView;
import net.brilazo.yottaincident.inspection.views.TimeQuestionView;
import net.brilazo.yottaincident.model.Question;
import net.brilazo.yottaincident.model.QuestionCategory;
import net.brilazo.yottaincident.model.UserProfile;

public class IncidentView extends NestedScrollView implements InspectionUpdateListener {

    /**
     * Kept from construction; when it is a NewInspectionActivity it also receives the inspection
     * metadata and the score progress.
     */
    private Context mContext;
    private InspectionController controller;

    /**
     * Defaults to true and applies only to questions whose questionPermissions is null; it must be
     * set before setInspectionContent because views read it only when they are built.
     */
    private boolean isInspectionEditable = true;

    /**
     * Container for every category header and question view; it stays null in layout-editor
     * preview because init skips inflation there.
     */
    private LinearLayout layout;

    private EditInspectionListener editInspectionListener;

    private Inspection inspection;

    /**
     * Created lazily and filled only with location and multi-location views, so that host
     * lifecycle calls can be forwarded to them.
     */
    private ArrayList<BaseQuestionView> mapViews;
    /**
     * Loaded once in init and read for userId and for the inspectionRights and anonymousRights
     * checks; it is not reloaded when the inspection changes.
     */
    private UserProfile profile;
    /**
     * Filled only while showCategoryScores is true; setWeightage looks up headers here to refresh
     * their score text.
     */
    private ArrayList<QuestionCategoryView> categories;
    /**
     * Must be true before the views are built, or no headers are registered in categories and no
     * score text is shown or updated.
     */
    private boolean showCategoryScores;

    public IncidentView(Context context) {
        super(context);
        init(context);
    }

    public IncidentView(Context context,
                        AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public IncidentView(Context context,
                        AttributeSet attrs,
                        int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setInspectionEnabled(boolean isInspectionEditable) {
        this.isInspectionEditable = isInspectionEditable;
    }

    /**
     * Shared by all three constructors; in edit mode (layout preview) it leaves controller,
     * profile and layout unset.
     */
    private void init(Context context) {
        mContext = context;
        if (!isInEditMode()) {
            controller = new InspectionController(mContext);
            profile = new ProfileController(mContext).getProfile();
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with attachToRoot false and then added explicitly, making the holder the
            // scroll view's single direct child.
            FrameLayout parent = (FrameLayout) inflater.inflate(R.layout.inspection_item_holder, this, false);
            layout = parent.findViewById(R.id.inspection_questions_holder);
            this.addView(parent);
        }
    }

    /**
     * Precondition: the listener must already be set, otherwise this throws IllegalStateException
     * before any state changes.
     */
    public void setInspectionContent(Inspection inspection, Bundle savedInstanceState) {
        if (editInspectionListener == null) {
            throw new IllegalStateException("editInspectionListener cannot be null, Set InspectionAddMediaListener");
        }
        this.inspection = inspection;
        if (categories == null) {
            categories = new ArrayList<>();
        }
        if (mContext instanceof NewInspectionActivity) {
            ((NewInspectionActivity) mContext).setMetaData(inspection);
        }
        // Appends views without clearing layout first, so a second call adds a second copy unless
        // the views were removed, as the follow-up handlers do.
        updateInspectionUI(savedInstanceState);
    }

    /**
     * Categories with a null or empty question list get no header at all; other headers are added
     * before their questions so each appears above its group.
     */
    private void updateInspectionUI(Bundle savedInstanceState) {
        if (inspection.accountQuestionCategories != null) {
            for (QuestionCategory questionCategory : inspection.accountQuestionCategories) {
                if (questionCategory.accountQuestions != null && questionCategory.accountQuestions.size() > 0) {
                    boolean isAnyQuestionVisible = false;
                    QuestionCategoryView qcView = new QuestionCategoryView(mContext, questionCategory);
                    // The tag holds the category id; getCategoryView later casts it to String and
                    // compares it case-insensitively.
                    qcView.setTag(questionCategory.accountQuestionCategoryId);
                    if (showCategoryScores) {
                        // If the selected answer weights in this category sum to 7 and the
                        // category total is 10, the header reads "7/10"; Locale.ENGLISH forces
                        // Western digits.
                        qcView.setCategoryScoreText(String.format(Locale.ENGLISH, "%d/%d", getCategoryScore(questionCategory), inspection.getTotalForCategory(questionCategory)));
                        categories.add(qcView);
                    }
                    layout.addView(qcView);
                    for (Question question : questionCategory.accountQuestions) {
                        if (!shouldHideQuestion(question)) {
                            question.categoryName = questionCategory.description;
                            isAnyQuestionVisible = true;
                            BaseQuestionView questionView = getBaseQuestionView(savedInstanceState, question);
                            // A question type with no matching branch yields null and no view, yet
                            // it still marks the category as having a visible question, so the
                            // header stays visible.
                            if (questionView != null) {
                                questionView.setInspectionUpdateListener(this);
                                layout.addView(questionView);
                            }
                        }
                    }
                    // A header whose questions are all hidden is set to GONE rather than removed,
                    // so it stays in layout and in categories.
                    if (!isAnyQuestionVisible) {
                        qcView.setVisibility(View.GONE);
                    } else qcView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Step id: flags 0, 5 and 1 use the submitter's step; flag 2 uses nextStep's id when nextStep
     * exists; every other case uses 0. Editing is allowed only on flags 0 and 5, or on flag 2 when
     * checkForApproverEdit passes, and then only when a permission exists with questionEdit set.
     * For example, flag 1 always gives read-only even though a step id is looked up.
     */
    private boolean isQuestionEditable(Question question) {
        boolean isEditable = true;
        int stepId = (inspection.flag != 0 && inspection.flag != 5 && inspection.flag != 1) ?
                (inspection.flag == 2 && inspection.nextStep != null ? inspection.nextStep.modelWorkFlowStepId : 0) : inspection.getModelStepIdForSubmitter();
        QuestionPermissionsModel permission = question.getPermissionModel(stepId);
        if ((inspection.flag == 2 && checkForApproverEdit())
                || inspection.flag == 0 || inspection.flag == 5) {

            isEditable = permission == null ? false : permission.questionEdit;
        } else isEditable = false;

        return isEditable;
    }

    /**
     * True only when a next step exists, the user has anonymousRights.pending equal to 1, and at
     * least one of these holds: no assignment process is required, the user is an assigner, or the
     * inspection is past the first-level approver.
     */
    private boolean checkForApproverEdit() {
        return inspection.nextStep != null
                && (!inspection.assignmentProcessRequired
                || isAssignedtoMe()
                || !inspection.isAtFirstLevelApprover)
                &&
                (profile.anonymousRights != null && profile.anonymousRights.pending == 1);
    }

    /**
     * Matches the profile's userId against each assigner's userId; with no assigner list, or a
     * null inspection, the result is false.
     */
    private boolean isAssignedtoMe() {
        boolean isAssignedTo = false;
        if (inspection != null && inspection.inspectionAssigners != null) {
            for (IncidentAssigner assigner : inspection.inspectionAssigners) {
                if (assigner.userId == profile.userId) {
                    isAssignedTo = true;
                }
            }
        }
        return isAssignedTo;
    }

    /**
     * A viewOnly or ccIncident inspection makes every question read-only, whatever its permissions
     * say; otherwise questions without permissions follow isInspectionEditable.
     */
    private BaseQuestionView getBaseQuestionView(Bundle savedInstanceState, Question question) {
        boolean isEditable = false;

        if (!inspection.viewOnly && !inspection.ccIncident) {
            if (question.questionPermissions == null) {
                isEditable = isInspectionEditable;
            } else {
                isEditable = isQuestionEditable(question);
            }
        }

        BaseQuestionView questionView = null;
        if (question.questionTypeId == QuestionTypes.TEXT.getQuestionTypeId()) {
            questionView = new TextQuestionView(mContext, question, isEditable);
        } else if (question.questionTypeId == QuestionTypes.MULTIPLE_CHOICE.getQuestionTypeId()) {
            questionView = new RadioBoxQuestionView(mContext, question, isEditable);
        } else if (question.questionTypeId == QuestionTypes.CHECK_BOXES.getQuestionTypeId()) {
            questionView = new CheckBoxQuestionView(mContext, question, isEditable);
        } else if (question.questionTypeId == QuestionTypes.SPINNER.getQuestionTypeId()) {
            questionView = new SpinnerQuestionView(mContext, question, isEditable);
        } else if (question.questionTypeId == QuestionTypes.SCALE.getQuestionTypeId()) {
            questionView = new ScaleQuestionView(mContext, question, isEditable);
        } else if (question.questionTypeId == QuestionTypes.DATE.getQuestionTypeId()) {
            questionView = new DateQuestionView(mContext, question, isEditable, inspection.flag, inspection.dateOfInspection);
        } else if (question.questionTypeId == QuestionTypes.TIME.getQuestionTypeId()) {
            questionView = new TimeQuestionView(mContext, question, isEditable);
        } else if (question.questionTypeId == QuestionTypes.TEMPERATURE_GRID.getQuestionTypeId()) {
            questionView = new TemperatureQuestionView(mContext, question, isEditable);
        } else if (question.questionTypeId == QuestionTypes.MULTI_LINE_TEXT.getQuestionTypeId()) {
            questionView = new ParagraphQuestionView(mContext, question, isEditable);
        } else if (question.questionTypeId == QuestionTypes.SIGNATURE.getQuestionTypeId()) {
            // On flag 0 the signature view gets a null profile; on every other flag it gets the
            // current user's profile.
            if (inspection.flag == 0) {
                questionView = new SignatureQuestionView(mContext, question, isEditable, null);
            } else questionView = new SignatureQuestionView(mContext, question, isEditable, profile);
        } else if (question.questionTypeId == QuestionTypes.IMAGE.getQuestionTypeId()) {
            questionView = new ImageQuestionView(mContext, question, isEditable);
        } else if (question.questionTypeId == QuestionTypes.LABEL.getQuestionTypeId()) {
            questionView = new LabelQuestionView(mContext, question, isEditable);
        } else if (question.questionTypeId == QuestionTypes.TABLE_VIEW.getQuestionTypeId() || question.questionTypeId == QuestionTypes.STATIC.getQuestionTypeId()) {
            questionView = new InspectionTableView(mContext, question, isEditable, inspection.flag);
        } else if (question.questionTypeId == QuestionTypes.MULTI_TEXT.getQuestionTypeId()) {
            questionView = new InspectionMultiTextView(mContext, question, isEditable);
        } else if (question.questionTypeId == QuestionTypes.RATING.getQuestionTypeId()) {
            questionView = new RatingQuestionView(mContext, question, isEditable);
        } else if (question.questionTypeId == QuestionTypes.ATTACHMENTS.getQuestionTypeId()) {
            questionView = new AttachementsQuestionView(mContext, question, isEditable);
        } else if (question.questionTypeId == QuestionTypes.RESOURCE.getQuestionTypeId()) {
            questionView = new ResourceQuestionView(mContext, question, isEditable, inspection.flag
                    , inspection.inspectionId, inspection.viewOnly, inspection.isAnonymousIncident);
        } else if (question.questionTypeId == QuestionTypes.SEVERITY.getQuestionTypeId()) {
            questionView = new SeverityQuestionView(mContext
                    , question, isEditable);
        } else if (question.questionTypeId == QuestionTypes.ACTIVITYLOG.getQuestionTypeId()) {
            questionView = new ActivityLogQuestionView(mContext, question, isEditable);
        } else if (question.questionTypeId == QuestionTypes.GEO_LOCATION.getQuestionTypeId()
                || question.questionTypeId == QuestionTypes.MULTI_LOCATION.getQuestionTypeId()) {

            // Only the location views receive savedInstanceState; rebuilds through
            // refreshInspectionUI pass null, so they start without saved state.
            questionView = question.questionTypeId == QuestionTypes.GEO_LOCATION.getQuestionTypeId()
                    ? new LocationQuestionView(mContext, question, isEditable, savedInstanceState)
                    : new MultiLocationQuestionView(mContext, question, isEditable, savedInstanceState);
            if (mapViews == null) {
                mapViews = new ArrayList<>();
            }
            // Registered here so onResume, onDestroy and onLowMemory reach the view; a view left
            // out of this list would never get those calls.
            mapViews.add(questionView);
        }
        // Every view created here is marked anonymous before refreshMediaActions runs, so the
        // media actions are refreshed after that flag is set.
        if (questionView != null) {
            questionView.setIsAnonymous(true);
            questionView.refreshMediaActions();
        }
        return questionView;

    }

    public void setEditInspctionListener(EditInspectionListener editInspectionListener) {
        this.editInspectionListener = editInspectionListener;
    }

    /**
     * Persists only while the application holds a current inspection, although it saves this
     * view's own inspection field; the score is recomputed first so the stored inspectionScore
     * matches the answers.
     */
    @Override
    public void saveInspection() {
        if (((YottaApplication) mContext.getApplicationContext()).getCurrentInspection() != null) {
            setWeightage();
            controller.saveInspection(inspection);
        }
    }

    /**
     * A follow-up question needs its own isQuestionVisible flag and also the permission check; any
     * other question needs only the permission check.
     */
    private boolean shouldHideQuestion(Question question) {
        return question.isFollowUpQuestion ? !(question.isQuestionVisible && isQuestionVisible(question)) : !isQuestionVisible(question);
    }

    /**
     * With no permissions the question is visible. Flags 3 and 4 always show it. Flags 0, 5 and 1
     * show it when the step permission has questionView, flag 1 also shows it for an
     * inspectionRights admin, and flag 2 shows it for questionView or an admin. Any other flag
     * hides it.
     */
    private boolean isQuestionVisible(Question question) {
        boolean isVisible = true;
        if (question.questionPermissions != null) {
            int stepId = (inspection.flag != 0 && inspection.flag != 5 && inspection.flag != 1) ?
                    (inspection.flag == 2 && inspection.nextStep != null ? inspection.nextStep.modelWorkFlowStepId : 0) : inspection.getModelStepIdForSubmitter();
            QuestionPermissionsModel permission = question.getPermissionModel(stepId);
            if (((inspection.flag == 0 || inspection.flag == 5 || inspection.flag == 1) && permission != null && permission.questionView)
                    || (inspection.flag == 2 &&
                    ((permission != null && permission.questionView) || profile.inspectionRights.admin == 1))
                    || (inspection.flag == 1 && profile.inspectionRights.admin == 1)
                    || inspection.flag == 4 || inspection.flag == 3) {
                isVisible = true;
            } else {
                isVisible = false;
            }
        }
        return isVisible;
    }

    /**
     * Acts only on flag 0 with a local signature path: it deletes the file if present, then also
     * clears the signer name and the notes.
     */
    @Override
    public void clearSignature() {
        if (inspection.siteInchargeLocalUrl != null && inspection.flag == 0) {
            File file = new File(inspection.siteInchargeLocalUrl);
            if (file.exists()) {
                file.delete();
            }
            inspection.siteInchargeLocalUrl = null;
            inspection.siteInchargeName = null;
            inspection.notes = null;
        }
    }

    /**
     * Removes the question's media and clears its code reviews through a fresh InspectionUtils
     * instance.
     */
    @Override
    public void clearMediaForQuestion(Question question) {
        InspectionUtils utils = new InspectionUtils();
        utils.deleteQuestionMedia(question);
        utils.clearQuestionCodes(question.accountQuestionCodeReviews);
    }

    /**
     * When the inspection reports a change, it saves first and then removes every view. Map views
     * are destroyed before their list is cleared so each one gets onDestroy, and headers are
     * dropped so stale ones cannot be matched. Rebuilding is left to refreshInspectionUI.
     */
    @Override
    public boolean updateFollowupQuestions(PossibleAnswer possibleAnswer) {
        boolean isFollowUpNodeUpdated = inspection.checkAndUpdateFollowups(possibleAnswer);
        if (isFollowUpNodeUpdated) {
            saveInspection();
            if (layout != null) layout.removeAllViews();
            if (mapViews != null) {
                onDestroy();
                mapViews.clear();
            }
            if (categories != null) {
                categories.clear();
            }
        }
        return isFollowUpNodeUpdated;
    }

    /**
     * Same teardown as updateFollowupQuestions, but it runs when follow-ups are cleared; nothing
     * is removed if the inspection reports no change.
     */
    @Override
    public boolean clearFollowupQuestions(PossibleAnswer possibleAnswer) {
        boolean isClearFollowUp = inspection.checkAndClearFollowups(possibleAnswer);
        if (isClearFollowUp) {
            saveInspection();
            if (layout != null) layout.removeAllViews();
            if (mapViews != null) {
                onDestroy();
                mapViews.clear();
            }
            if (categories != null) {
                categories.clear();
            }
        }
        return isClearFollowUp;
    }

    /**
     * Rebuilds from the current inspection with no saved bundle; layout should already be empty,
     * or the views are duplicated.
     */
    @Override
    public void refreshInspectionUI() {
        updateInspectionUI(null);
    }

    @Override
    public ArrayList<InspectionTags> getInspectionTags() {
        return inspection.modelTags;
    }

    @Override
    public int getInspectionTagsLevel() {
        return inspection.taggingLevelId;
    }

    /**
     * Sums every category's score into inspectionScore: for example, categories scoring 3 and 5
     * give 8. That total, cast to int, is pushed to the activity's progress.
     */
    private void setWeightage() {
        int weightage = 0;
        for (QuestionCategory category : inspection.accountQuestionCategories) {
            int score = getCategoryScore(category);
            if (showCategoryScores) {
                QuestionCategoryView qcView = getCategoryView(category.accountQuestionCategoryId);
                if (qcView != null) {
                    qcView.setCategoryScoreText(String.format(Locale.ENGLISH, "%d/%d", score, inspection.getTotalForCategory(category)));
                }
            }
            weightage += score;

        }
        inspection.inspectionScore = weightage;
        if (mContext instanceof NewInspectionActivity) {
            ((NewInspectionActivity) mContext).setInspectionProgress((int) inspection.inspectionScore);
        }
    }

    /**
     * Linear search over the registered headers; it returns null when scores were off during the
     * build or the category had no questions.
     */
    private QuestionCategoryView getCategoryView(String categoryId) {
        for (QuestionCategoryView qcView : categories) {
            if (((String) qcView.getTag()).equalsIgnoreCase(categoryId)) {
                return qcView;
            }
        }
        return null;
    }

    /**
     * Adds the weightage of every answer whose value is true, across all questions in the
     * category, hidden ones included; two selected answers weighted 2 and 3 give 5.
     */
    private int getCategoryScore(QuestionCategory questionCategory) {
        int score = 0;
        for (Question question : questionCategory.accountQuestions) {
            for (PossibleAnswer possibleAnswer : question.accountPossibleAnswers) {
                if (possibleAnswer.value) {
                    score += possibleAnswer.weightage;
                }
            }
        }
        return score;
    }

    /**
     * Must be called from the host's lifecycle; the two instanceof checks are independent, so each
     * registered view is matched by its own type.
     */
    public void onResume() {
        if (mapViews != null) {
            for (BaseQuestionView baseQuestionView : mapViews) {
                if (baseQuestionView instanceof LocationQuestionView) {
                    LocationQuestionView locationQuestionView = (LocationQuestionView) baseQuestionView;
                    if (locationQuestionView != null) locationQuestionView.onResume();
                }
                if (baseQuestionView instanceof MultiLocationQuestionView) {
                    MultiLocationQuestionView multiLocationQuestionView = (MultiLocationQuestionView) baseQuestionView;
                    if (multiLocationQuestionView != null) multiLocationQuestionView.onResume();
                }
            }
        }
    }

    /**
     * Also called internally before mapViews is cleared on a follow-up rebuild, so it can run more
     * than once over a view's life.
     */
    public void onDestroy() {
        if (mapViews != null) {
            for (BaseQuestionView baseQuestionView : mapViews) {
                if (baseQuestionView instanceof LocationQuestionView) {
                    LocationQuestionView locationQuestionView = (LocationQuestionView) baseQuestionView;
                    if (locationQuestionView != null) locationQuestionView.onDestroy();
                }
                if (baseQuestionView instanceof MultiLocationQuestionView) {
                    MultiLocationQuestionView multiLocationQuestionView = (MultiLocationQuestionView) baseQuestionView;
                    if (multiLocationQuestionView != null) multiLocationQuestionView.onDestroy();
                }
            }
        }
    }

    /**
     * Forwards the host's low-memory signal to each registered location view.
     */
    public void onLowMemory() {
        if (mapViews != null) {
            for (BaseQuestionView baseQuestionView : mapViews) {
                if (baseQuestionView instanceof LocationQuestionView) {
                    LocationQuestionView locationQuestionView = (LocationQuestionView) baseQuestionView;
                    if (locationQuestionView != null) locationQuestionView.onLowMemory();
                }
                if (baseQuestionView instanceof MultiLocationQuestionView) {
                    MultiLocationQuestionView multiLocationQuestionView = (MultiLocationQuestionView) baseQuestionView;
                    if (multiLocationQuestionView != null) multiLocationQuestionView.onLowMemory();
                }
            }
        }
    }

    /**
     * Read only when headers are built and when the score is recomputed, so changing it after the
     * build affects score text updates only.
     */
    public void setShowCategoryScores(boolean showCategoryScores) {
        this.showCategoryScores = showCategoryScores;
    }


    /**
     * Only stored and null-checked in this view; this class itself never calls onEditInspection.
     */
    public interface EditInspectionListener {
        void onEditInspection();
    }

}
