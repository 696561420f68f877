/*
 * Shows a signature question as an image, an optional signer-name field and an auto-sign button
 * that uses the user profile's stored signature. The answer is the first PossibleAnswer:
 * signatureLocalUrl holds a captured image file, answer holds a remote key for the profile
 * signature, and temperatureAnswer holds the signer's name. Tapping the image stores this view in
 * Session and opens SignatureActivity. updateSignature takes a local image path and replaces the
 * answer with it, while auto-sign replaces it with the profile signature and name. loadImage
 * prefers the local file and otherwise loads the remote key through a presigned URL.
 */
package net.brilazo.yottaincident.inspection.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class SignatureQuestionView extends BaseQuestionView {

    /**
     * Sent to SignatureActivity as the "signature_type" extra; startActivity is used, not
     * startActivityForResult.
     */
    public final static int INSPECTION_SIGNATURE_REQUEST_CODE = 12004;
    private ImageView signature;
    private EditText signatureName;
    private LinearLayout signatureNameLayout;
    private TextView autoSign;
    /**
     * Set only by the profile constructor; a null profileSignatureUrl hides the auto-sign button.
     */
    private String profileName, profileSignatureUrl;

    public SignatureQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, null);
    }

    public SignatureQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null);
    }

    public SignatureQuestionView(Context context) {
        super(context);
        init(context, null);
    }

    public SignatureQuestionView(Context context, Question question, boolean isEditable, UserProfile profile) {
        super(context);
        this.isEditable = isEditable;
        // The profile fields must be set before init, because init reads profileSignatureUrl to
        // decide whether to offer auto-sign.
        if (profile != null){
            profileSignatureUrl = profile.profileSignature;
            profileName = String.format("%s %s", profile.firstName, profile.lastName);
        }
        init(context, question);
    }

    public void init(Context context, Question question) {
        this.question = question;
        this.mContext = context;

        LinearLayout signatureLayout = (LinearLayout) inflate(context, R.layout.question_signature, this);
        signatureNameLayout = signatureLayout.findViewById(R.id.inspection_signature_name_layout);
        signatureName = signatureLayout.findViewById(R.id.inspection_signature_name);
        signature = signatureLayout.findViewById(R.id.question_signature);
        autoSign = signatureLayout.findViewById(R.id.auto_sign);

        if (profileSignatureUrl != null && isEditable){
            autoSign.setVisibility(VISIBLE);
            autoSign.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Auto-sign stores the profile signature as a remote answer (isLocal false),
                    // which also puts the profile's name into the name field when a name is
                    // required.
                    updateSignatureQuestion(profileSignatureUrl, false);
                    setImageView();
                    saveInspection();
                }
            });
        } else {
            autoSign.setVisibility(GONE);
        }

        // setImageView runs after updateSignatureName, so an existing answer replaces the
        // placeholder sign drawable set there.
        updateSignatureName();
        setQuestionString(signatureLayout);
        setImageView();
    }

    private void updateSignatureName() {
        // The name field is hidden when not required, but an editable view still attaches its text
        // watcher.
        if (!question.isSignatureNameRequired){
            signatureNameLayout.setVisibility(GONE);
        }

        if (isEditable) {
            signature.setOnClickListener(this);
            signature.setImageResource(R.drawable.sign);
            signatureName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Typing writes the name into the first answer, creating one marked true if
                    // the list is empty. Nothing is saved here; the name is saved with the next
                    // inspection save.
                    if (question.accountPossibleAnswers != null && question.accountPossibleAnswers.size() > 0) {
                        question.accountPossibleAnswers.get(0).temperatureAnswer = editable.toString();
                    } else {
                        PossibleAnswer possibleAnswer = new PossibleAnswer();
                        possibleAnswer.value = true;
                        possibleAnswer.temperatureAnswer = editable.toString();
                        question.accountPossibleAnswers.add(possibleAnswer);
                    }
                }
            });
        } else {
            if (question.isSignatureNameRequired)
                signatureName.setEnabled(false);
        }
    }

    /**
     * Loads the first answer's image and marks the question answered and valid whenever a first
     * answer exists, even one that holds only a typed name.
     */
    private void setImageView() {
        if (question.accountPossibleAnswers != null && question.accountPossibleAnswers.size() > 0){
            PossibleAnswer possibleAnswer = question.accountPossibleAnswers.get(0);
            loadImage(signature, possibleAnswer.signatureLocalUrl, possibleAnswer.answer);
            question.isAnswered = true;
            question.isAnswerValid = true;
            if (question.isSignatureNameRequired) signatureName.setText(possibleAnswer.temperatureAnswer);
        }
    }

    private void loadImage(ImageView imageView, String localPath, String answer) {
        // A non-empty local path takes precedence over the remote key; if that file no longer
        // exists, nothing is loaded and the view keeps its current image.
        if (!TextUtils.isEmpty(localPath)){
            File file = new File(localPath);
            if (file.exists()) {
                // NO_CACHE skips Picasso's memory cache both ways, so a new signature written to a
                // previously used path is read from disk again instead of coming from memory.
                Picasso.get()
                        .load(file)
                        .fit()
                        .centerInside()
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .into(imageView);
            }
        } else if (!TextUtils.isEmpty(answer)){
            // A remote key is turned into a presigned URL before loading, and a loading drawable
            // is shown until the image arrives.
            YottaStorageService service = new YottaStorageService(mContext);
            Uri signatureUri = Uri.parse(service.getPreSignedUrl(answer).toString());
            Picasso.get()
                    .load(signatureUri.toString())
                    .fit()
                    .placeholder(R.drawable.ic_loading)
                    .centerInside()
                    .into(imageView);
        }
    }


    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.question_signature)
            addSignature();
    }

    /**
     * Stores this view as the current question in Session before starting SignatureActivity.
     */
    private void addSignature() {
        Session.setCurrentQuestion(this);
        Intent intent = new Intent(mContext, SignatureActivity.class);
        intent.putExtra("signature_type", INSPECTION_SIGNATURE_REQUEST_CODE);
        mContext.startActivity(intent);
    }

    /**
     * Replaces the answer with a local image file, redraws the image and saves the inspection.
     */
    public void updateSignature(String path) {
        updateSignatureQuestion(path, true);
        setImageView();
        saveInspection();
    }

    /**
     * Rebuilds the answer list as exactly one answer marked true. A local path goes to
     * signatureLocalUrl and a remote key to answer. For example, a prior answer with name "A" and
     * a new local capture keeps "A", while auto-sign writes the profile name instead.
     */
    private void updateSignatureQuestion(String path, boolean isLocal) {
        String oldName = null;

        if (question.accountPossibleAnswers != null && question.accountPossibleAnswers.size() > 0){
            oldName = question.accountPossibleAnswers.get(0).temperatureAnswer;

            // The previous answer's local image file is deleted before the list is cleared, so
            // each replaced capture removes its old file.
            if (question.accountPossibleAnswers.get(0).signatureLocalUrl != null){
                File file = new File(question.accountPossibleAnswers.get(0).signatureLocalUrl);
                if (file.exists())
                    file.delete();
            }

            question.accountPossibleAnswers.clear();
        }

        question.isAnswered = true;
        question.isAnswerValid = true;

        PossibleAnswer possibleAnswer = new PossibleAnswer();
        possibleAnswer.value = true;
        if(isLocal)
            possibleAnswer.signatureLocalUrl = path;
        else
            possibleAnswer.answer = path;

        if (question.isSignatureNameRequired) {
            possibleAnswer.temperatureAnswer = oldName;

            if (!isLocal)
                possibleAnswer.temperatureAnswer = profileName;

        }
        question.accountPossibleAnswers.add(possibleAnswer);
    }

    @Override
    protected void setFailedBg() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            signatureNameLayout.setBackground(mContext.getDrawable(R.drawable.failed_answer_bg));
        } else {
            signatureNameLayout.setBackgroundResource(R.drawable.failed_answer_bg);
        }
    }

    @Override
    protected void resetQuestionBg() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // Resetting removes the background entirely instead of applying edit_txt_bg as the
            // other question views do; resource id 0 means no background.
            signatureNameLayout.setBackground(null);
        } else {
            signatureNameLayout.setBackgroundResource(0);
        }
    }
}
