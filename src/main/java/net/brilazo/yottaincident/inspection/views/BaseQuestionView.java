/*
 * Base Android row view for one inspection question: it holds the Question model and turns taps on
 * its shared action buttons (notes, media, fail and codes menu, tags, documents) into dialogs and
 * activity launches. Changes made in those dialogs, and attachments handed back through the
 * on…Attached callbacks, are written into the question or into the session's current table row.
 * They are then persisted through the InspectionUpdateListener, which has to be set before any of
 * these paths run. Subclasses inflate the question-specific layout, assign question and the button
 * fields, and draw the failed and reset backgrounds. Screens opened from here find the question
 * again through Session.setCurrentQuestion, which is called before each media or documents
 * activity starts.
 */
package net.brilazo.yottaincident.inspection.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.Session;
import net.brilazo.yottaincident.YottaApplication;
import net.brilazo.yottaincident.activities.ImageEditActivity;
import net.brilazo.yottaincident.enums.QuestionTypes;
import net.brilazo.yottaincident.inspection.activities.FileAttachmentsActivity;
import net.brilazo.yottaincident.inspection.activities.InspectionMediaActivity;
import net.brilazo.yottaincident.inspection.adapters.QuestionCodesAdapter;
import net.brilazo.yottaincident.inspection.adapters.QuestionTagsAdapter;
import net.brilazo.yottaincident.inspection.listeners.InspectionUpdateListener;
import net.brilazo.yottaincident.inspection.model.Inspection;
import net.brilazo.yottaincident.inspection.model.InspectionCodes;
import net.brilazo.yottaincident.inspection.model.InspectionTags;
import net.brilazo.yottaincident.inspection.model.PossibleAnswer;
import net.brilazo.yottaincident.inspection.model.TableViewRows;
import net.brilazo.yottaincident.model.Audio;
import net.brilazo.yottaincident.model.Document;
import net.brilazo.yottaincident.model.Image;
import net.brilazo.yottaincident.model.Question;
import net.brilazo.yottaincident.model.Video;
import net.brilazo.yottaincident.utils.Utils;

/**
 * Abstract row that also acts as the click listener for its action buttons; question must be
 * assigned before refresh, setQuestionString or any button tap, because all of them dereference it
 * without a null check.
 */
public abstract class BaseQuestionView extends LinearLayout implements View.OnClickListener {

    /**
     * Action buttons looked up by subclasses or setQuestionString; any may be null when a layout
     * lacks it, but the refresh code checks only image and documents, so voice and video must
     * exist whenever image does.
     */
    protected ImageButton comments;
    protected ImageButton image;
    protected ImageButton voice;
    protected ImageButton video;
    protected ImageButton addContent;
    protected ImageButton questionTags;
    protected ImageButton documents;

    /**
     * The model edited in place: notes, attachments, failed flag, tags and code reviews are all
     * mutated directly on this object before saving.
     */
    protected Question question;
    /**
     * Used for dialogs, inflation and startActivity; the AlertDialogs built on it only show from
     * an Activity context.
     */
    protected Context mContext;
    protected TextView questionTxt;

    /**
     * Subclasses write this directly; when false, notes open read-only, the fail item stays hidden
     * and the fail, codes and tags dialogs make no changes.
     */
    protected boolean isEditable = true;
    /**
     * Only affects the documents button, which is hidden while this is true.
     */
    protected boolean isAnonymous = false;

    /**
     * The save, signature, follow-up, refresh and tag calls below all dereference this without a
     * null check.
     */
    protected InspectionUpdateListener inspectionUpdateListener;

    public Question getQuestion() {
        return question;
    }

    public BaseQuestionView(Context context) {
        super(context);
        init(context);
    }

    public BaseQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BaseQuestionView(Context context, AttributeSet attrs, int defStyle) {
        super (context, attrs, defStyle);
        init(context);
    }

    /**
     * All three constructors call this; it only stores the context and inflates nothing, so layout
     * work is left to subclasses.
     */
    public void init(Context context) {
        mContext = context;
    }

    public void setInspectionUpdateListener(InspectionUpdateListener listener) {
        this.inspectionUpdateListener = listener;
    }

    /**
     * These methods forward unchanged to the listener, so the row never persists or reorganises
     * the inspection itself.
     */
    public void saveInspection() {
        inspectionUpdateListener.saveInspection();
    }

    public void clearSign(){
        inspectionUpdateListener.clearSignature();
    }

    /**
     * Returns whatever the listener reports for adding the follow-up questions tied to this
     * answer; the clear variant below mirrors it.
     */
    public boolean updateInspectionFollowUps(PossibleAnswer answer) {
        return inspectionUpdateListener.updateFollowupQuestions(answer);
    }

    public boolean clearInspectionFollowUps(PossibleAnswer answer){
       return inspectionUpdateListener.clearFollowupQuestions(answer);
    }

    public void refreshInspectionUI(){
        inspectionUpdateListener.refreshInspectionUI();
    }

    /**
     * These three wrappers are the targets of onClick for the picture, voice and video buttons.
     */
    protected void viewQuestionVideos() {
        browseVideo();
    }

    protected void viewQuestionAudios() {
        playVoice();
    }

    protected void viewQuestionPicture() {
        browseImage();
    }

    /**
     * The dialog opens when the row is editable or when notes already exist to read; for example,
     * a read-only row with null or empty notes does nothing on tap.
     */
    protected void addComments() {
        boolean hasAction = (isEditable) || (question.notes != null && question.notes.length() > 0);

        if (hasAction) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
            LayoutInflater inflater = LayoutInflater.from(mContext);
            View view = inflater.inflate(R.layout.question_comment_view, null);

            final EditText comment = (EditText) view.findViewById(R.id.question_comment_content);
            // With existing notes, the selection call places the cursor after the last character
            // so typing appends.
            comment.setText(question.notes);
            dialog.setView(view);
            if (isEditable) {
                if (!TextUtils.isEmpty(question.notes)) {
                    comment.setSelection(question.notes.length());
                }
                // Only OK copies the edited text back into question.notes, then saves and redraws
                // the attachment icons.
                dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        question.notes = comment.getText().toString();

                        saveInspection();
                        refreshMediaActions();
                    }
                });

                dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
            } else {
                // Read-only mode has no buttons at all, so the dialog closes only through back or
                // an outside touch.
                comment.setEnabled(false);
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(comment.getWindowToken(), 0);
                }
            }

            AlertDialog dialogue = dialog.create();
            // An outside touch cancels without writing, so text typed before it is discarded.
            dialogue.setCanceledOnTouchOutside(true);
            dialogue.show();
        }
    }

    /**
     * Media icons are redrawn only for questions with uploadMedia set; the documents icon below is
     * handled either way.
     */
    public void refresh() {
        if (question.uploadMedia) {
            refreshMediaActions();
        }

        // The same documents logic appears in refreshMediaActions; it shows the enabled icon for
        // one or more documents and hides the button for anonymous rows.
        if (documents != null) {
            int size = question.attachments.documents.size();
            if (size > 0) {
                documents.setImageResource(R.drawable.icn_attachment_enabled);
            } else {
                documents.setImageResource(R.drawable.icn_attachment);
            }

            if(isAnonymous){
                documents.setVisibility(GONE);
            }else{
                documents.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Each icon switches to its "added" drawable when its list in question.attachments is
     * non-empty, for example three images and zero audios gives pictures_added_drawable and
     * audio_drawable; the image null check guards all three media buttons.
     */
    public void refreshMediaActions() {
        if (image != null) {
            int size = question.attachments.images.size();
            if (size > 0) {
                image.setImageResource(R.drawable.pictures_added_drawable);
            } else {
                image.setImageResource(R.drawable.pictures_drawable);
            }

            size = question.attachments.audios.size();
            if (size > 0) {
                voice.setImageResource(R.drawable.audio_added_drawable);
            } else {
                voice.setImageResource(R.drawable.audio_drawable);
            }

            size = question.attachments.videos.size();
            if (size > 0) {
                video.setImageResource(R.drawable.video_added_drawable);
            } else {
                video.setImageResource(R.drawable.video_drawable);
            }
        }

        if (documents != null) {
            int size = question.attachments.documents.size();
            if (size > 0) {
                documents.setImageResource(R.drawable.icn_attachment_enabled);
            } else {
                documents.setImageResource(R.drawable.icn_attachment);
            }

            if(isAnonymous){
                documents.setVisibility(GONE);
            }else{
                documents.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Builds an Image for the question's own attachments; without a location the coordinates keep
     * their defaults. editCapturedMedia then watermarks or edits the file and saves.
     */
    public void onPictureAttached(String localPath, Location location, String attachmentName, boolean needEditing) {
        Image image = new Image();
        image.localPath = localPath;
        image.attachmentName = attachmentName;
        if (location != null) {
            image.latitude = location.getLatitude();
            image.longitude = location.getLongitude();
        }

        question.attachments.images.add(image);
        editCapturedMedia(localPath, needEditing);
    }

    /**
     * Same as onPictureAttached, but the image goes into the session's current table row rather
     * than the question.
     */
    public void onPictureAttachedToTable(String localPath, Location location, String attachmentName, boolean needEditing) {
        Image image = new Image();
        image.localPath = localPath;
        image.attachmentName = attachmentName;
        if (location != null) {
            image.latitude = location.getLatitude();
            image.longitude = location.getLongitude();
        }

        TableViewRows tableViewRows = Session.getInspectionTableRow();
        // The row id is copied as a decimal string only when positive, for example 42 becomes
        // "42"; 0 or a negative id leaves the field unset.
        if (tableViewRows.inspectionTableViewRowId > 0) {
            // Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
            image.inspectionTableViewRowId = String.format(Locale.ENGLISH, "%d", tableViewRows.inspectionTableViewRowId);
        }

        tableViewRows.attachments.images.add(image);
        editCapturedMedia(localPath, needEditing);
    }

    /**
     * The attachment name is the text after the last slash, for example "/sdcard/docs/report.pdf"
     * gives "report.pdf"; a path with no slash gives lastIndexOf -1, so the whole path is used.
     */
    public void onFileAdded(String path) {
        Document doc = new Document();
        doc.localPath = path;
        doc.attachmentName = path.substring(path.lastIndexOf("/") + 1);

        getQuestion().attachments.documents.add(doc);
        saveInspection();
        refreshMediaActions();
    }

    /**
     * Reads the question from Session, not from this view, so the session's current question must
     * be set. Its type decides whether watermark details (inspection name, site, category) are
     * passed or left null for attachment-type questions. The inspection is saved at the end of
     * both branches, before any editing screen returns.
     */
    private void editCapturedMedia(String localPath, boolean needEditing) {
        Question question = Session.getCurrentQuestion().getQuestion();
        String[] imageWarnerMarkDetails = null;
        Inspection inspectionBean = ((YottaApplication) mContext.getApplicationContext()).getCurrentInspection();
        if (needEditing) {
            // Editing is handed to ImageEditActivity with the path and the watermark details,
            // which may be null.
            Intent intent = new Intent(mContext, ImageEditActivity.class);
            if(question.questionTypeId != QuestionTypes.ATTACHMENTS.getQuestionTypeId()) {
                imageWarnerMarkDetails = new String[]{inspectionBean.inspectionName, inspectionBean.site, question.categoryName};
            }
            intent.putExtra("IMAGE_PATH", localPath);
            intent.putExtra("IMAGE_WARTER_MARK_DETAILS", imageWarnerMarkDetails);
            mContext.startActivity(intent);
        } else {

            // A missing file or a failed decode skips the watermark silently, but the save below
            // still runs.
            File imgFile = new File(localPath);
            if (imgFile.exists()) {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                int screenWidth = metrics.widthPixels;
                int screenHeight = metrics.heightPixels;

                // The bitmap is requested scaled down against the screen's pixel width and height,
                // so a large camera photo is not decoded at full size.
                Bitmap myBitmap = Utils.decodeScaledDownBitmap(imgFile.getAbsolutePath(), screenWidth, screenHeight);
                if (myBitmap != null) {
                    if(question.questionTypeId != QuestionTypes.ATTACHMENTS.getQuestionTypeId()) {
                        imageWarnerMarkDetails = new String[]{inspectionBean.inspectionName, inspectionBean.site, question.categoryName};
                    }
                    Utils.saveMarkedImage(localPath, myBitmap, false,imageWarnerMarkDetails);
                    // Recycling after saveMarkedImage frees the pixel memory, so the bitmap must
                    // not be used after this line.
                    myBitmap.recycle();
                }
            }
        }
        saveInspection();
    }

    /**
     * Appends to the question's audio list, saves, and updates the voice icon; onVideoAttached
     * below does the same for videos.
     */
    public void onVoiceAttached(String localPath, String audioName) {
        Audio audio = new Audio();
        audio.localPath = localPath;
        audio.attachmentName = audioName;
        question.attachments.audios.add(audio);
        saveInspection();
        refreshMediaActions();
    }

    public void onVideoAttached(String localPath, String attachmentName) {
        Video video = new Video();
        video.localPath = localPath;
        video.attachmentName = attachmentName;
        question.attachments.videos.add(video);
        saveInspection();
        refreshMediaActions();
    }

    /**
     * Table-row audio follows the same row-id rule as table images; refreshMediaActions reads only
     * the question's lists, so a table attachment does not change the row icons.
     */
    public void onVoiceAttachedToTable(String localPath, String audioName) {
        Audio audio = new Audio();
        audio.localPath = localPath;
        audio.attachmentName = audioName;
        TableViewRows tableViewRows = Session.getInspectionTableRow();
        if (tableViewRows.inspectionTableViewRowId > 0) {
            audio.inspectionTableViewRowId = String.format(Locale.ENGLISH, "%d", tableViewRows.inspectionTableViewRowId);
        }

        tableViewRows.attachments.audios.add(audio);
        saveInspection();
        refreshMediaActions();
    }

    /**
     * Video counterpart of onVoiceAttachedToTable, with the same positive-row-id rule.
     */
    public void onVideoAttachedToTable(String localPath, String attachmentName) {
        Video video = new Video();
        video.localPath = localPath;
        video.attachmentName = attachmentName;

        TableViewRows tableViewRows = Session.getInspectionTableRow();
        if (tableViewRows.inspectionTableViewRowId > 0) {
            video.inspectionTableViewRowId = String.format(Locale.ENGLISH, "%d", tableViewRows.inspectionTableViewRowId);
        }

        tableViewRows.attachments.videos.add(video);

        saveInspection();
        refreshMediaActions();
    }


    /**
     * Passes the media mode, the flow code and the current edit flag as extras; callers register
     * this view in Session first.
     */
    protected void startMediaActivity(int mediaType, int requestCode) {
        Intent intent = new Intent(mContext, InspectionMediaActivity.class);
        intent.putExtra("INSPECTION_MEDIA_MODE", mediaType);
        intent.putExtra("INSPECTION_MEDIA_FLOW", requestCode);
        intent.putExtra("IS_EDIT_MODE", isEditable);
        mContext.startActivity(intent);
    }

    // Media modes: 0 = images, 1 = videos, 2 = audios; 1001 is the media content flow
    private void playVoice() {
        // Registers this view as the session's current question before the media screen opens;
        // editCapturedMedia later reads the question back from there.
        Session.setCurrentQuestion(this);
        startMediaActivity(2, InspectionMediaActivity.INSPECTION_MEDIA_MODE_QUESTION);
    }

    private void browseVideo() {
        Session.setCurrentQuestion(this);
        startMediaActivity(1, InspectionMediaActivity.INSPECTION_MEDIA_MODE_QUESTION);
    }

    private void browseImage() {
        Session.setCurrentQuestion(this);
        startMediaActivity(0, InspectionMediaActivity.INSPECTION_MEDIA_MODE_QUESTION);
    }

    protected void shortToast(String message) {
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    }

    protected abstract void setFailedBg();

    protected abstract void resetQuestionBg();

    /**
     * Shows the description as the title, plus the required icon and help link, when displayTitle
     * is set; otherwise the title is hidden. Only the notes and add-content buttons are wired
     * here, so the other buttons reach onClick only if a subclass registers this view on them.
     */
    protected void setQuestionString(LinearLayout layout) {
        questionTxt = (TextView) layout.findViewById(R.id.inspection_question);
        if (questionTxt != null && question.displayTitle) {
            questionTxt.setText(question.description);
            questionTxt.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            if (question.isRequired) {
                // This only ever turns the required icon on; a layout whose icon is already
                // visible keeps it for non-required questions.
                layout.findViewById(R.id.question_isrequired_icon).setVisibility(VISIBLE);
            }
            setQuestionHelpText(questionTxt);
        } else if (questionTxt != null) {
            questionTxt.setVisibility(View.GONE);
        }
        // The notes and fail/codes buttons of the shared action row.
        comments = (ImageButton) layout.findViewById(R.id.inspection_comments_action);
        addContent = (ImageButton) layout.findViewById(R.id.inspection_add_content);
        if (comments != null) comments.setOnClickListener(this);
        if (addContent != null) addContent.setOnClickListener(this);
    }


    /**
     * Dispatches on view id, and ids not listed are ignored; a switch on R.id values compiles only
     * while those ids are constants, as they are in an application module.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.inspection_comments_action:
                addComments();
                break;
            case R.id.inspection_picture_action:
                viewQuestionPicture();
                break;
            case R.id.inspection_voice_action:
                viewQuestionAudios();
                break;
            case R.id.inspection_video_action:
                viewQuestionVideos();
                break;
            case R.id.inspection_add_content:
                showActionPopup();
                break;
            case R.id.question_tags:
                showTags();
                break;
            case R.id.inspection_documents:
                showDocuments();
                break;
        }
    }

    private void showDocuments() {
        Session.setCurrentQuestion(this);
        Intent intent = new Intent(mContext, FileAttachmentsActivity.class);
        mContext.startActivity(intent);
    }

    /**
     * Anchors the popup to the add-content button; this code only switches items on, showing
     * quotes when code reviews exist and the fail item when editable.
     */
    private void showActionPopup() {
        IconizedMenu iconizedMenu = new IconizedMenu(mContext, addContent);
        iconizedMenu.setOnMenuItemClickListener(inspectionActionListener);

        MenuInflater menuInflater = iconizedMenu.getMenuInflater();
        menuInflater.inflate(R.menu.inspection_question_actions_menu, iconizedMenu.getMenu());
        if (question.accountQuestionCodeReviews != null && question.accountQuestionCodeReviews.size() > 0) {
            iconizedMenu.getMenu().findItem(R.id.show_question_quotes).setVisible(true);
        }
        if (isEditable) {
            iconizedMenu.getMenu().findItem(R.id.fail_question).setVisible(true);
        }
        iconizedMenu.show();
    }

    /**
     * Returns false for every item, whether or not it was handled.
     */
    private IconizedMenu.OnMenuItemClickListener inspectionActionListener = new IconizedMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            int id = menuItem.getItemId();
            switch (id) {
                case R.id.fail_question:
                    failQuestion();
                    break;
                case R.id.show_question_quotes:
                    showQuotes();
                    break;
            }
            return false;
        }
    };


    /**
     * Only a non-empty help text makes the title tappable and puts the help icon at its start.
     */
    protected void setQuestionHelpText(TextView textView) {
        if (!TextUtils.isEmpty(question.helpText)) {
            textView.setOnClickListener(questionHelpClickListener);
            textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icn_question_help, 0, 0, 0);
        }
    }

    private OnClickListener questionHelpClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            showQuestionHelpText(question.helpText);
        }
    };

    /**
     * Informational dialog; OK just closes it and nothing is saved.
     */
    private void showQuestionHelpText(String text) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.question_help_view, null);

        TextView descTextView = (TextView) view.findViewById(R.id.question_help_content);
        descTextView.setText(text);
        dialog.setView(view);

        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }

    /**
     * OK marks the question failed and Reset clears it, each redrawing the background through the
     * subclass and saving. Reset is offered only when editable, and OK changes nothing on a
     * read-only row.
     */
    private void failQuestion() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (isEditable) {
                    question.isFailedQuestion = true;
                    setFailedBg();
                    saveInspection();
                }

                dialog.cancel();
            }
        });
        if (isEditable) {
            builder.setNeutralButton(R.string.reset, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    question.isFailedQuestion = false;
                    resetQuestionBg();
                    saveInspection();
                }
            });
        }
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle(R.string.fail_question_alert);
        alertDialog.show();
    }

    /**
     * Lists the question's code reviews in a non-cancelable dialog, so it closes only through OK
     * or Reset; both buttons dismiss it.
     */
    private void showQuotes() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.inspection_question_codes, null);
        ListView listView = (ListView) view.findViewById(R.id.codes_listView);

        if (question.accountQuestionCodeReviews != null && question.accountQuestionCodeReviews.size() > 0) {
            QuestionCodesAdapter adapter = new QuestionCodesAdapter(mContext, question.accountQuestionCodeReviews, isEditable);
            listView.setAdapter(adapter);
            listView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Stops the dialog's parent from intercepting touches so the list itself
                    // scrolls.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });
        }

        builder.setView(view);
        builder.setCancelable(false);
        builder.setTitle(R.string.codes_list_title);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // OK saves only when editable; Reset sets every code's value to false and saves.
                if (isEditable) {
                    saveInspection();
                }
                dialog.cancel();
            }
        });
        if (isEditable) {
            builder.setNeutralButton(R.string.reset, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    for (InspectionCodes code : question.accountQuestionCodeReviews) {
                        code.value = false;
                    }
                    saveInspection();
                }
            });
        }

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public void setUpTags() {

    }

    /**
     * Reuses the codes layout for tags taken from the listener; the adapter receives the
     * question's current tags, and the list is filled only when at least one tag exists.
     */
    protected void showTags() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.inspection_question_codes, null);
        builder.setView(view);

        ListView listView = (ListView) view.findViewById(R.id.codes_listView);
        final ArrayList<InspectionTags> tags = inspectionUpdateListener.getInspectionTags();
        final QuestionTagsAdapter adapter = new QuestionTagsAdapter(mContext, tags, question.questionTags ,isEditable);
        if (tags != null && tags.size() > 0) {
            listView.setAdapter(adapter);
        }

        builder.setCancelable(false);
        builder.setTitle(R.string.tags_title);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (isEditable) {
                    // Replaces the question's tags with the adapter's selection for this
                    // accountQuestionId, then switches the tags icon to show whether any remain
                    // before saving.
                    question.questionTags = adapter.getSelectedTags(question.accountQuestionId);

                    if(question.questionTags != null && question.questionTags.size() > 0){
                        if (questionTags != null) {
                            questionTags.setImageResource(R.drawable.ic_tags_added);
                        }
                    }else{
                        if (questionTags != null) {
                            questionTags.setImageResource(R.drawable.ic_tags);
                        }
                    }

                    saveInspection();
                }
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public boolean isEditable() {
        return isEditable;
    }

    /**
     * The documents button changes visibility only on the next refresh or refreshMediaActions
     * call.
     */
    public void setIsAnonymous(boolean isAnonymous){
        this.isAnonymous = isAnonymous;
    }
}
