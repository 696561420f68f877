/*
 * Shows a read-only text block whose content comes from the HTML description of the question's
 * first possible answer, with the question title shown only when displayTitle is set. It ignores
 * the editable flag it receives and keeps the base view's validation backgrounds empty, since
 * there is no input to mark.
 */
package net.brilazo.yottaincident.inspection.views;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.inspection.model.PossibleAnswer;
import net.brilazo.yottaincident.model.Question;

public class LabelQuestionView extends BaseQuestionView {


    public LabelQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public LabelQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LabelQuestionView(Context context) {
        super(context);
        init();
    }

    /**
     * isEditable is accepted for the shared constructor shape but not stored, because a label has
     * no input.
     */
    public LabelQuestionView(Context context, Question question, boolean isEditable) {
        super(context);
        this.question = question;
        init();
    }


    /**
     * Relies on question being set before this runs; the question-taking constructor assigns it
     * before calling init.
     */
    public void init() {

        LinearLayout labelLayout = (LinearLayout) inflate(mContext, R.layout.question_label, this);
        TextView questionLabel = (TextView) labelLayout.findViewById(R.id.question_label);

        if (question.displayTitle) {
            setQuestionString(labelLayout);
        } else {
            labelLayout.findViewById(R.id.inspection_question).setVisibility(GONE);
        }

        // Only the first possible answer is used; with none, the label text stays as inflated.
        if (question.accountPossibleAnswers != null && question.accountPossibleAnswers.size() > 0) {
            PossibleAnswer possibleAnswer = question.accountPossibleAnswers.get(0);
            // From API 24, FROM_HTML_MODE_COMPACT is used; older versions fall back to the
            // one-argument fromHtml.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                questionLabel.setText(Html.fromHtml(possibleAnswer.description,
                        Html.FROM_HTML_MODE_COMPACT));
            } else {
                questionLabel.setText(Html.fromHtml(possibleAnswer.description));
            }
        }

    }


    /**
     * Left empty so resetting or failing validation never changes a label's background.
     */
    @Override
    protected void resetQuestionBg() {

    }

    @Override
    protected void setFailedBg() {

    }
}
