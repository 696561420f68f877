/*
 * Shows a list of info questions, each row giving the question's name with all of its answers
 * beneath it, one per line. getView builds each row from the InfoQuestion at that position in the
 * list passed to the constructor.
 */
package net.brilazo.yottaincident.inspection.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.adapter.YottaBaseAdapter;
import net.brilazo.yottaincident.inspection.model.InfoQuestion;
import net.brilazo.yottaincident.inspection.model.InspectionAnswerModel;
import net.brilazo.yottaincident.inspection.model.Resource;

public class InfoQuestionAdapter extends YottaBaseAdapter {

    private Context context;
    /**
     * Held as given; later changes to the caller's list show up on the next redraw.
     */
    private List<InfoQuestion> list;

    public InfoQuestionAdapter(Context context, List<InfoQuestion> questions) {
        /*
        *   This adapter shows each question along with its answer(s),
        *   one answer per line.
        * */

        super(context);
        this.context = context;
        list = questions;

    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public InfoQuestion getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.info_adapter_item, parent, false);
        }

        InfoQuestion w = getItem(position);

        TextView question = (TextView) view.findViewById(R.id.info_question);
        question.setText(w.accountQuestionName);

        // A newline follows every answer, so answers "Yes" and "No" produce "Yes\nNo\n". An empty
        // answer list leaves the answer text empty.
        StringBuilder answer = new StringBuilder();
        for (InspectionAnswerModel ans : w.inspectionAnswersModel) {
            answer.append(ans.answer);
            answer.append("\n");
        }
        TextView answers = (TextView) view.findViewById(R.id.info_answer);
        answers.setText(answer.toString());


        return view;
    }

    public int getPosition(Resource entry) {
        return list.indexOf(entry);
    }
}
