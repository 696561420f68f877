/*
 * Shows a question category as a section header: init inflates the layout once and sets the
 * category description, and setCategoryScoreText later reveals and fills a separate points label.
 */
package net.brilazo.yottaincident.inspection.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.model.QuestionCategory;

public class QuestionCategoryView extends LinearLayout {
    private LinearLayout categoryView;

    public QuestionCategoryView(Context context) {
        super(context);
        init(context, null);
    }

    public QuestionCategoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null);
    }

    public QuestionCategoryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, null);
    }

    public QuestionCategoryView(Context context, QuestionCategory category) {
        super(context);
        init(context, category);
    }

    public void init(Context mContext, QuestionCategory category) {
        categoryView = (LinearLayout) inflate(mContext, R.layout.question_category, this);
        TextView categoryText = categoryView.findViewById(R.id.inspection_question_category);
        categoryText.setText(category.description);
    }

    /**
     * Reveals the points label the first time it is called and replaces its text on every call;
     * categoryView must already have been inflated by init.
     */
    public void setCategoryScoreText(String pointsStr) {
        TextView categoryText = categoryView.findViewById(R.id.inspection_question_category_points);
        if (categoryText.getVisibility() == GONE) {
            categoryText.setVisibility(VISIBLE);
        }
        categoryText.setText(pointsStr);
    }
}
