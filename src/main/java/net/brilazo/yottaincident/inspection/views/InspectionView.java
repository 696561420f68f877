/*
 * Builds a scrollable inspection form from an Inspection model and keeps the model, its score and
 * the on-screen question views in step. setInspectionContent walks each QuestionCategory, adds a
 * header view, then adds one BaseQuestionView per visible question, with visibility and
 * editability decided from the inspection's flag, workflow step and the user's profile rights.
 * Question views call back through InspectionUpdateListener to save, clear media, or trigger
 * follow-up changes that empty the layout so it can be rebuilt. Map-based question views are
 * collected in mapViews so the host can forward onResume, onDestroy and onLowMemory to them.
 */
package net.brilazo.yottaincident.inspection.views;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;

import java.io.File;
import java.util.ArrayList;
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
import net.brilazo.yottaincident.model.Question;
import net.brilazo.yottaincident.model.QuestionCategory;
import net.brilazo.yottaincident.model.UserProfile;

public class InspectionView extends NestedScrollView implements InspectionUpdateListener {
    private Inspection inspection;
    private Context mContext;
    private LinearLayout layout;
    private UserProfile profile;
    private InspectionController controller;
    private EditInspectionListener editInspectionListener;
    /**
     * Read only when question views are built, so it must be set before setInspectionContent; it
     * applies only to questions that carry no questionPermissions.
     */
    private boolean isInspectionEditable = true;
    /**
     * Location and multi-location question views, kept so lifecycle calls can be forwarded to
     * their maps.
     */
    private ArrayList<BaseQuestionView> mapViews;
    /**
     * Filled only while showCategoryScores is true; getCategoryView searches this list when scores
     * are refreshed.
     */
    private ArrayList<QuestionCategoryView> categories;
    private boolean showCategoryScores;


    public InspectionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public InspectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public InspectionView(Context context) {
        super(context);
        init(context);
    }

    public void setInspectionEnabled(boolean isInspectionEditable) {
        this.isInspectionEditable = isInspectionEditable;
    }

    /**
     * In the layout editor's preview, isInEditMode is true and the controller, profile and layout
     * stay null, so only a live view can show content.
     */
    private void init(Context context) {
        mContext = context;
        if (!isInEditMode()) {
            controller = new InspectionController(mContext);
            ProfileController profileController = new ProfileController(mContext);
            profile = profileController.getProfile();
            LayoutInflater myInflator = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without attaching so the FrameLayout becomes the single direct child that
            // NestedScrollView allows, added explicitly below.
            FrameLayout frameLayout = (FrameLayout) myInflator.inflate(
                    R.layout.inspection_item_holder, this, false);
            layout = (LinearLayout) frameLayout.findViewById(R.id.inspection_questions_holder);
            addView(frameLayout);
        }

    }

    /**
     * Requires setEditInspctionListener first, and setShowCategoryScores and setInspectionEnabled
     * must also come before this call, because their values are read while the views are built.
     */
    public void setInspectionContent(Inspection currentInspection, Bundle mapViewSavedInstanceState) {
        if (editInspectionListener == null) {
            throw new IllegalStateException("editInspectionListener cannot be null, Set InspectionAddMediaListener");
        }
        inspection = currentInspection;
        if(categories==null){
            categories=new ArrayList<>();
        }
        if(mContext instanceof NewInspectionActivity){
            ((NewInspectionActivity)mContext).setMetaData(inspection);
        }
        updateInspectionUI(mapViewSavedInstanceState);
    }


    /**
     * Adds views without clearing the layout, so a rebuild relies on the layout having been
     * emptied first, as the follow-up handlers do.
     */
    private void updateInspectionUI(Bundle mapViewSavedInstanceState) {
        if (inspection.accountQuestionCategories != null) {
            for (QuestionCategory category : inspection.accountQuestionCategories) {
                // Categories with a null or empty question list get no header at all.
                if (category.accountQuestions != null && category.accountQuestions.size() > 0) {
                    boolean hasVisibleQuestions = false;
                    QuestionCategoryView categoryView = new QuestionCategoryView(mContext, category);
                    categoryView.setTag(category.accountQuestionCategoryId);

                    if(showCategoryScores){
                        // Locale.ENGLISH keeps the score text as ASCII digits whatever the device
                        // locale, for example "5/10".
                        categoryView.setCategoryScoreText(String.format(Locale.ENGLISH,"%d/%d",getCategoryScore(category),inspection.getTotalForCategory(category)));
                        categories.add(categoryView);
                    }
                    // The header is added before its questions so it sits above them; it is hidden
                    // afterwards if none of them turned out visible.
                    layout.addView(categoryView);
                    for (Question question : category.accountQuestions) {

                        if (!shouldHideQuestion(question)) {
                            // The category description is copied onto each shown question so the
                            // question carries its category name.
                            question.categoryName = category.description;
                            hasVisibleQuestions = true;
                            BaseQuestionView questionLayout = getBaseQuestionView(mapViewSavedInstanceState, question);
                            // A null view means an unrecognised question type; such a question is
                            // skipped but still counts as visible for the header.
                            if (questionLayout != null) {
                                questionLayout.setInspectionUpdateListener(this);
                                questionLayout.setUpTags();
                                layout.addView(questionLayout);
                            }
                        }

                    }
                    // Categories without any visible question are hidden
                    if (!hasVisibleQuestions) {
                        categoryView.setVisibility(GONE);
                    } else {
                        categoryView.setVisibility(VISIBLE);
                    }
                }
            }

        }
    }

    /**
     * Picks a permission model for the current step: the submitter step for flags 0 and 5; the
     * process-3 model only when the report uses a role-based dispatcher, the user has that role,
     * the flag is 2, assignment is required, the user is the first-level approver and there is no
     * next step; otherwise the next step's model, but only for flag 2 with a next step. With no
     * model found, every branch of the result below is false.
     */
    private boolean isQuestionEditable(Question question) {
        QuestionPermissionsModel questionPermission = null;
        if (inspection.flag == 0 || inspection.flag == 5) {
            questionPermission = question.getPermissionModel(inspection.getModelStepIdForSubmitter());
        } else if (!inspection.isReportHavingRoleBasedDispatcher || !inspection.isUserHavingDispatcherRole || inspection.flag != 2 || !inspection.assignmentProcessRequired || !inspection.isAtFirstLevelApprover || inspection.nextStep != null) {
            if (inspection.flag == 2 && inspection.nextStep != null) {
                questionPermission = question.getPermissionModel(inspection.nextStep.modelWorkFlowStepId);
            }
        } else {
            questionPermission = question.getPermissionModelUsingProcess(3);
        }

        // Editable if the permission allows edit and one of these holds: the user created the
        // inspection and has submit rights; the user has dispatcher rights and there is no next
        // step; or the user has pending rights, a next step exists and either no assignment is
        // required, the user is an assigner, or the user is not the first-level approver.
        return (inspection.createdBy == profile.userId && questionPermission != null && questionPermission.questionEdit && profile.inspectionRights.submit == 1)
                || (questionPermission != null && questionPermission.questionEdit && profile.inspectionRights.dispatcher == 1 && inspection.nextStep == null)
                || (questionPermission != null && questionPermission.questionEdit && profile.inspectionRights.pending == 1 && inspection.nextStep != null && (!inspection.assignmentProcessRequired || isAssignedtoMe() || (inspection.assignmentProcessRequired && !inspection.isAtFirstLevelApprover)));
    }

    /**
     * Scans every assigner without stopping early; true if any has the profile's userId.
     */
    private boolean isAssignedtoMe() {
        boolean isAssigned = false;
        if (inspection != null && inspection.inspectionAssigners != null) {
            for (IncidentAssigner assigner : inspection.inspectionAssigners) {
                if (assigner.userId == profile.userId) {
                    isAssigned = true;
                }
            }
        }
        return isAssigned;
    }

    /**
     * Editability comes first: view-only or cc incidents are always read-only, questions without
     * permissions follow isInspectionEditable, and the rest go through isQuestionEditable.
     */
    private BaseQuestionView getBaseQuestionView(Bundle mapViewSavedInstanceState, Question question) {
        BaseQuestionView baseQuestionView = null;
        boolean isEditable = false;
        if (inspection.viewOnly || inspection.ccIncident) {
            isEditable = false;
        } else if (question.questionPermissions == null) {
            isEditable = isInspectionEditable;
        } else {
            isEditable = isQuestionEditable(question);
        }


        // Maps the question type id to its view class; an id matching none of the branches returns
        // null.
        if (question.questionTypeId == QuestionTypes.TEXT.getQuestionTypeId()) {
            baseQuestionView = new TextQuestionView(mContext, question, isEditable);
        } else if (question.questionTypeId == QuestionTypes.MULTIPLE_CHOICE.getQuestionTypeId()) {
            baseQuestionView = new RadioBoxQuestionView(mContext, question, isEditable);
        } else if (question.questionTypeId == QuestionTypes.CHECK_BOXES.getQuestionTypeId()) {
            baseQuestionView = new CheckBoxQuestionView(mContext, question, isEditable);
        } else if (question.questionTypeId == QuestionTypes.SPINNER.getQuestionTypeId()) {
            baseQuestionView = new SpinnerQuestionView(mContext, question, isEditable);
        } else if (question.questionTypeId == QuestionTypes.SCALE.getQuestionTypeId()) {
            baseQuestionView = new ScaleQuestionView(mContext, question, isEditable);
        } else if (question.questionTypeId == QuestionTypes.RESOURCE.getQuestionTypeId()) {
            baseQuestionView = new ResourceQuestionView(mContext, question, isEditable, inspection.flag, inspection.inspectionId,inspection.viewOnly,inspection.isAnonymousIncident);
        } else if (question.questionTypeId == QuestionTypes.SEVERITY.getQuestionTypeId()) {
            baseQuestionView = new SeverityQuestionView(mContext, question, isEditable);
        } else if (question.questionTypeId == QuestionTypes.DATE.getQuestionTypeId()) {
            baseQuestionView = new DateQuestionView(mContext, question, isEditable, inspection.flag, inspection.dateOfInspection);
        } else if (question.questionTypeId == QuestionTypes.TIME.getQuestionTypeId()) {
            baseQuestionView = new TimeQuestionView(mContext, question, isEditable);
        } else if (question.questionTypeId == QuestionTypes.TEMPERATURE_GRID.getQuestionTypeId()) {
            baseQuestionView = new TemperatureQuestionView(mContext, question, isEditable);
        } else if (question.questionTypeId == QuestionTypes.MULTI_LINE_TEXT.getQuestionTypeId()) {
            baseQuestionView = new ParagraphQuestionView(mContext, question, isEditable);
        } else if (question.questionTypeId == QuestionTypes.SIGNATURE.getQuestionTypeId()) {
            baseQuestionView = new SignatureQuestionView(mContext, question, isEditable, profile);
        } else if (question.questionTypeId == QuestionTypes.IMAGE.getQuestionTypeId()) {
            baseQuestionView = new ImageQuestionView(mContext, question, isEditable);
        } else if (question.questionTypeId == QuestionTypes.LABEL.getQuestionTypeId()) {
            baseQuestionView = new LabelQuestionView(mContext, question, isEditable);
        } else if (question.questionTypeId == QuestionTypes.TABLE_VIEW.getQuestionTypeId() || question.questionTypeId == QuestionTypes.STATIC.getQuestionTypeId()) {
            baseQuestionView = new InspectionTableView(mContext, question, isEditable, inspection.flag);
        } else if (question.questionTypeId == QuestionTypes.MULTI_TEXT.getQuestionTypeId()) {
            baseQuestionView = new InspectionMultiTextView(mContext, question, isEditable);
        } else if(question.questionTypeId == QuestionTypes.RATING.getQuestionTypeId()){
            baseQuestionView = new RatingQuestionView(mContext,question,isEditable);
        } else if(question.questionTypeId == QuestionTypes.ATTACHMENTS.getQuestionTypeId()){
            baseQuestionView = new AttachementsQuestionView(mContext,question,isEditable);
        } else if(question.questionTypeId == QuestionTypes.ACTIVITYLOG.getQuestionTypeId()){
            baseQuestionView = new ActivityLogQuestionView(mContext,question,isEditable);
        } else if (question.questionTypeId == QuestionTypes.GEO_LOCATION.getQuestionTypeId()
                || question.questionTypeId == QuestionTypes.MULTI_LOCATION.getQuestionTypeId()) {
            baseQuestionView = question.questionTypeId == QuestionTypes.GEO_LOCATION.getQuestionTypeId()
                    ? new LocationQuestionView(mContext, question, isEditable, mapViewSavedInstanceState)
                    : new MultiLocationQuestionView(mContext, question, isEditable, mapViewSavedInstanceState);
            // Location views are remembered so their maps receive lifecycle events and can be
            // destroyed before a rebuild.
            if (mapViews == null) {
                mapViews = new ArrayList<>();
            }
            mapViews.add(baseQuestionView);

        }
        return baseQuestionView;
    }

    public void setEditInspctionListener(EditInspectionListener editInspctionListener) {
        editInspectionListener = editInspctionListener;
    }

    @Override
    public void saveInspection() {
        // Nothing is recalculated or saved unless the application holds a current inspection.
        if (((YottaApplication) mContext.getApplicationContext()).getCurrentInspection() != null) {
            // Scores are recomputed before persisting so the stored inspectionScore matches the
            // current answers.
            setWeightage();
            controller.saveInspection(inspection);
        }
    }

    /**
     * A follow-up question needs both its own isQuestionVisible flag and permission visibility;
     * other questions need only permission visibility.
     */
    private boolean shouldHideQuestion(Question question) {
        return question.isFollowUpQuestion ? !(question.isQuestionVisible && isQuestionVisible(question)) : !isQuestionVisible(question);
    }

    /**
     * Questions without questionPermissions are always visible.
     */
    private boolean isQuestionVisible(Question question) {
        boolean isVisible = true;
        if (question.questionPermissions != null) {
            QuestionPermissionsModel model = null;
            // Unlike isQuestionEditable, flag 1 also uses the submitter step here.
            if (inspection.flag == 0 || inspection.flag == 5 || inspection.flag == 1) {
                model = question.getPermissionModel(inspection.getModelStepIdForSubmitter());
            } else if (!inspection.isReportHavingRoleBasedDispatcher || !inspection.isUserHavingDispatcherRole || inspection.flag != 2 || !inspection.assignmentProcessRequired || !inspection.isAtFirstLevelApprover || inspection.nextStep != null) {
                if (inspection.flag == 2 && inspection.nextStep != null) {
                    model = question.getPermissionModel(inspection.nextStep.modelWorkFlowStepId);
                }
            }else{
                model = question.getPermissionModelUsingProcess(3);
            }
            // The question stays visible if any of these holds: the model allows view, the flag is
            // 0, 5 or 1 and the user has submit rights; the flag is 1 and the user is admin; the
            // flag is 2 and the model allows view with dispatcher rights and no next step, or
            // allows view with pending rights, or the user is admin; or the flag is 3 or 4, which
            // shows everything.
            if ((model == null || !model.questionView || (inspection.flag != 0 && inspection.flag != 5 && inspection.flag != 1) || profile.inspectionRights.submit != 1)
                    && (inspection.flag != 1 || profile.inspectionRights.admin != 1)
                    && (inspection.flag != 2
                    || ((model == null || !model.questionView || profile.inspectionRights.dispatcher != 1 || inspection.nextStep != null)
                    && (model == null || !model.questionView || profile.inspectionRights.pending != 1)
                    && profile.inspectionRights.admin != 1))
                    && inspection.flag != 4 && inspection.flag != 3) {
                isVisible = false;
            }
        }
        return isVisible;
    }

    @Override
    public void clearSignature() {
        // Only acts for flag 0 with a local signature file; the file is deleted and the signer
        // name and notes are cleared together with it.
        if (inspection.siteInchargeLocalUrl != null && inspection.flag == 0) {
            File file = new File(inspection.siteInchargeLocalUrl);
            if (file.exists())
                file.delete();
            inspection.siteInchargeLocalUrl = null;
            inspection.siteInchargeName = null;
            inspection.notes = null;
        }
    }

    @Override
    public void clearMediaForQuestion(Question question) {
        InspectionUtils utils = new InspectionUtils();
        utils.deleteQuestionMedia(question);
        utils.clearQuestionCodes(question.accountQuestionCodeReviews);
    }

    @Override
    public boolean updateFollowupQuestions(PossibleAnswer possibleAnswer) {
        boolean isQuestionShouldRerendered = inspection.checkAndUpdateFollowups(possibleAnswer);
        if (isQuestionShouldRerendered) {
            saveInspection();
            if (layout != null) {
                layout.removeAllViews();
            }
            if(mapViews!=null) {
                // Maps are destroyed before the list is cleared, since after clearing they could
                // no longer be reached.
                onDestroy();
                mapViews.clear();
            }
            if(categories!=null) {
                categories.clear();
            }
        }
        return isQuestionShouldRerendered;

    }

    @Override
    public boolean clearFollowupQuestions(PossibleAnswer possibleAnswer) {
        boolean isQuestionCleared = inspection.checkAndClearFollowups(possibleAnswer);
        if (isQuestionCleared) {
            saveInspection();
            if (layout != null) {
                layout.removeAllViews();
            }
            if (mapViews != null) {
                onDestroy();
                mapViews.clear();
            }

            if(categories!=null) {
                categories.clear();
            }
        }
        return isQuestionCleared;
    }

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
     * Sums each category's score into inspectionScore and, when scores are shown, rewrites each
     * header. Example: categories scoring 5 and 3 give inspectionScore 8, which is also sent as
     * progress to NewInspectionActivity.
     */
    private void setWeightage(){


        int inspectionScore=0;
        for(QuestionCategory category:inspection.accountQuestionCategories){
            int score = getCategoryScore(category);
            if(showCategoryScores){
                QuestionCategoryView categoryView = getCategoryView(category.accountQuestionCategoryId);
                if(categoryView!=null){
                    categoryView.setCategoryScoreText(String.format(Locale.ENGLISH,"%d/%d",score,inspection.getTotalForCategory(category)));
                }
            }
            inspectionScore += score;
        }
         inspection.inspectionScore = inspectionScore;
        if(mContext instanceof NewInspectionActivity){
            ((NewInspectionActivity)mContext).setInspectionProgress((int) inspection.inspectionScore);
        }

    }

    /**
     * Matches the header tag, set to the category id when it was built, case-insensitively;
     * returns null when no header was recorded.
     */
    private QuestionCategoryView getCategoryView(String categoryId){
        for (QuestionCategoryView view:categories){
                if(((String)view.getTag()).equalsIgnoreCase(categoryId)) {
                    return view;
                }
        }
        return null;
    }


    /**
     * Adds the weightage of every answer marked true across all questions in the category, hidden
     * ones included. Example: selected answers weighted 2 and 3 give 5.
     */
    private int getCategoryScore(QuestionCategory category){
        int totalScore =0;
        for(Question question:category.accountQuestions){
            for(PossibleAnswer possibleAnswer:question.accountPossibleAnswers) {
                if (possibleAnswer.value) {
                    totalScore += possibleAnswer.weightage;
                }
            }

        }
        return totalScore;
    }

    public interface EditInspectionListener {
        void onEditInspection();
    }

    /**
     * The host must forward these lifecycle calls so the embedded maps work; views not showing a
     * map are ignored.
     */
    public void onResume() {
        if (mapViews != null) {
            for (BaseQuestionView questionView : mapViews) {
                if(questionView instanceof LocationQuestionView) {
                    ((LocationQuestionView) questionView).onResume();
                }
                if(questionView instanceof MultiLocationQuestionView){
                    ((MultiLocationQuestionView)questionView).onResume();
                }
            }
        }
    }


    public void onDestroy() {
        if (mapViews != null) {
            for (BaseQuestionView questionView : mapViews) {
                if(questionView instanceof LocationQuestionView) {
                    ((LocationQuestionView) questionView).onDestroy();
                }
                if(questionView instanceof MultiLocationQuestionView){
                    ((MultiLocationQuestionView)questionView).onDestroy();
                }
            }
        }
    }

    public void onLowMemory() {
        if (mapViews != null) {
            for (BaseQuestionView questionView : mapViews) {
                if(questionView instanceof LocationQuestionView) {
                    ((LocationQuestionView) questionView).onLowMemory();
                }
                if(questionView instanceof MultiLocationQuestionView){
                    ((MultiLocationQuestionView)questionView).onLowMemory();
                }
            }
        }
    }

    public void setShowCategoryScores(boolean showCategoryScores) {
        this.showCategoryScores = showCategoryScores;
    }

}
