package net.brilazo.yottaincident.inspection.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.adapter.YottaBaseAdapter;
import net.brilazo.yottaincident.inspection.model.PossibleAnswer;

/**
 * This class loads the options list in expandable options question.
 * It shows the list of all options and set the answer as true if it is already selected.
 */

public class QuestionOptionsAdapter extends YottaBaseAdapter {

  /**
   * Single-choice list: after any click, exactly one entry has value true.
   */
  private List<PossibleAnswer> possibleAnswers;

  /**
   * Initialized the list and context in global parameters
   *
   * @param context
   * @param data                - list of possible answers to be displayed
   */
  public QuestionOptionsAdapter(Context context, List<PossibleAnswer> data) {
    super(context);
    this.possibleAnswers = data;
  }

  @Override
  public int getCount() {
    return possibleAnswers.size();
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public PossibleAnswer getItem(int position) {
    return possibleAnswers.get(position);
  }

  /**
   * In this method we get the value, description of the question and set the answer in the list accordingly.
   * Whenever the user changes the status of the option, we keep only one option as selected  and rest as unselected
   * to ensure that most recently selected item is respected.
   *
   * @param i                 - the row at which information is to be displayed
   * @param convertView       - Previously inflated view
   * @param parent            - Parent ViewGroup in which the view belongs to
   * @return                  - View to be displayed to the user
   */
  @Override
  public View getView(int i, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.tags_list_item, parent, false);
    }

    PossibleAnswer listItem = getItem(i);

    // The row position is stored on the view so the click handler finds the right item after
    // recycling.
    convertView.setTag(i);
    ((TextView) convertView.findViewById(R.id.tag_description)).setText(listItem.description);
    if (listItem.value == true) {
      convertView.findViewById(R.id.tag_selected).setVisibility(View.VISIBLE);
    } else {
      convertView.findViewById(R.id.tag_selected).setVisibility(View.INVISIBLE);
    }

    convertView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Clear first, then set, so only one option stays selected. For example, clicking row 2
        // after row 0 leaves only row 2 true. Clicking the selected row keeps it selected.
        clearAll();
        int position = (Integer)v.getTag();
        possibleAnswers.get(position).value = true;
        // Redraws every row so the previously selected option loses its tick.
        notifyDataSetInvalidated();
      }
    });

    return convertView;
  }

  private void clearAll() {
    for (PossibleAnswer item : possibleAnswers) {
      item.value = false;
    }
  }
}
