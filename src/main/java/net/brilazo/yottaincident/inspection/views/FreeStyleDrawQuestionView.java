/*
 * Shows a free-drawing question as an image and, when editable, opens the signature screen to draw
 * it. Tapping the image registers this view in Session and starts SignatureActivity with the
 * free-draw code. updateDrawing then stores the new local file as the only answer, redisplays it
 * and saves the inspection. The image comes from the local file when its path is set, and
 * otherwise from a pre-signed URL for the stored key.
 */
package net.brilazo.yottaincident.inspection.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.Session;
import net.brilazo.yottaincident.activities.SignatureActivity;
import net.brilazo.yottaincident.aws.YottaStorageService;
import net.brilazo.yottaincident.inspection.model.PossibleAnswer;
import net.brilazo.yottaincident.model.Question;
import net.brilazo.yottaincident.model.UserProfile;

public class FreeStyleDrawQuestionView extends BaseQuestionView {


    /**
     * Sent as the signature_type extra, so the signature screen knows the drawing belongs to this
     * kind of question.
     */
    public static final int INSPECTION_FREEDRAW_REQUEST_CODE = 12010;

    private ImageView freeDraw;

    public FreeStyleDrawQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, null);
    }

    public FreeStyleDrawQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null);
    }

    public FreeStyleDrawQuestionView(Context context) {
        super(context);
        init(context, null);
    }

    public FreeStyleDrawQuestionView(Context context, Question question, boolean isEditable, UserProfile userProfile) {
        super(context);
        this.isEditable = isEditable;
        init(context, question);
    }

    public void init(Context context, Question question) {
        this.question = question;
        this.mContext = context;
        LinearLayout checkboxQuestionView = (LinearLayout) inflate(mContext, R.layout.question_freedraw, this);
        freeDraw = (ImageView) checkboxQuestionView.findViewById(R.id.question_freedraw);
        setQuestionString(checkboxQuestionView);
        // Runs before the click listener is attached, and a stored first answer marks the question
        // answered and valid.
        setImageView();
        if (isEditable) {
            freeDraw.setOnClickListener(this);
        }
    }

    private void setImageView() {
        if (question.accountPossibleAnswers != null && question.accountPossibleAnswers.size() > 0) {
            PossibleAnswer possibleAnswer = question.accountPossibleAnswers.get(0);
            loadImage(freeDraw, possibleAnswer.signatureLocalUrl, possibleAnswer.answer);
            // The flags are set whether or not the image actually loads.
            question.isAnswered = true;
            question.isAnswerValid = true;
        }
    }

    private void loadImage(ImageView imageView, String localUrl, String url) {
        // A set local path takes priority: the stored key is not used even when the file is
        // missing, and in that case nothing is loaded. The memory cache is skipped, so the file is
        // read from disk each time.
        if (!TextUtils.isEmpty(localUrl)) {
            File image = new File(localUrl);
            if (image.exists()) {
                Picasso.get().load(image).fit().centerInside().memoryPolicy(MemoryPolicy.NO_CACHE).into(imageView);
            }
        } else {
            if (!TextUtils.isEmpty(url)) {
                // Remote images are fetched from a pre-signed URL built for the stored key, with a
                // loading placeholder shown meanwhile.
                YottaStorageService amazonStorageHelper = new YottaStorageService(mContext);

                Uri uri = Uri.parse(amazonStorageHelper.getPreSignedUrl(url).toString());
                Picasso
                        .get()
                        .load(uri.toString())
                        .fit()
                        .placeholder(R.drawable.ic_loading)
                        .centerInside()
                        .into(imageView);
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.question_freedraw) {
            addSignature();
        }
    }

    private void addSignature() {
        // Registers this view as the current question before starting the screen, since
        // startActivity returns no result to this view.
        Session.setCurrentQuestion(this);
        Intent intent = new Intent(mContext, SignatureActivity.class);
        intent.putExtra("signature_type", INSPECTION_FREEDRAW_REQUEST_CODE);
        mContext.startActivity(intent);
    }

    @Override
    protected void setFailedBg() {

    }

    @Override
    protected void resetQuestionBg() {

    }

    /**
     * Order matters: the model is replaced first so that setImageView shows the new file, then the
     * inspection is saved.
     */
    public void updateDrawing(String localUrl) {
        updateFreeDrawQuestion(localUrl, true);
        setImageView();
        saveInspection();
    }

    private void updateFreeDrawQuestion(String urlOrLocal, boolean isLocal) {
        if (question.accountPossibleAnswers != null && question.accountPossibleAnswers.size() > 0) {
            // Delete previous local images if any
            if(question.accountPossibleAnswers.get(0).signatureLocalUrl != null){
                File file = new File(question.accountPossibleAnswers.get(0).signatureLocalUrl);
                if(file.exists()){
                    file.delete();
                }
            }

            question.accountPossibleAnswers.clear();
        }
        question.isAnswered = true;
        question.isAnswerValid = true;
        // The question ends with a single answer that holds either the local path or the remote
        // key, never both.
        PossibleAnswer possibleAnswer = new PossibleAnswer();
        possibleAnswer.value = true;
        if (isLocal) {
            possibleAnswer.signatureLocalUrl = urlOrLocal;
        } else {
            possibleAnswer.answer = urlOrLocal;
        }
        question.accountPossibleAnswers.add(possibleAnswer);
    }
}
