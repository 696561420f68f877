package net.brilazo.yottaincident.inspection.adapters;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.List;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.adapter.YottaBaseAdapter;
import net.brilazo.yottaincident.inspection.model.InspectionCodes;

/**
 * This class loads the codes list in expandable options question.
 * It shows the list of all codes and set the answer as true if it is already selected.
 */

public class QuestionCodesAdapter extends YottaBaseAdapter {

  /**
   * Held by reference, so checkbox changes write straight into the caller's InspectionCodes
   * objects.
   */
  private List<InspectionCodes> list;
  private CodeChangeListener codeChangeListener;
  /**
   * Defaults to false, so the two-argument constructor always gives read-only checkboxes.
   */
  private boolean isCodesEditable;

  public void setCodeChangeListener(CodeChangeListener listener) {
    codeChangeListener = listener;
  }

  /**
   * Initialized the list and context in global parameters
   *
   * @param context
   * @param data    - list of codes to be displayed
   */
  public QuestionCodesAdapter(Context context, List<InspectionCodes> data) {
    super(context);
    this.list = data;
  }

  public QuestionCodesAdapter(Context context, List<InspectionCodes> data, boolean isCodesEditable) {
    this(context, data);
    this.isCodesEditable = isCodesEditable;
  }

  @Override
  public int getCount() {
    return list.size();
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public InspectionCodes getItem(int position) {
    return list.get(position);
  }

  /**
   * In this method we get the value, description, inspection reference code of the question and set the answer in the list accordingly.
   * Whenever the user changes the status of checkbox, we store the selected state and report it through the code change listener
   *
   * @param i                 - the row at which information is to be displayed
   * @param convertView       - Previously inflated view
   * @param parent            - Parent ViewGroup in which the view belongs to
   * @return                  - View to be displayed to the user
   */
  @Override
  public View getView(int i, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.questions_code_item, parent, false);
    }

    InspectionCodes listItem = getItem(i);
    ((TextView) convertView.findViewById(R.id.question_code))
      .setText(listItem.referenceCode);

    ((TextView) convertView.findViewById(R.id.question_code))
      .setMovementMethod(new ScrollingMovementMethod());

    ((TextView) convertView.findViewById(R.id.code_description))
      .setText(listItem.description);
    ((TextView) convertView.findViewById(R.id.code_description))
      .setMovementMethod(new ScrollingMovementMethod());


    CheckBox selectionBox = (CheckBox)convertView.findViewById(R.id.code_selected);
    selectionBox.setTag(listItem);
    // The checked state is always taken from the model, so a recycled row never keeps the previous
    // item's tick.
    selectionBox.setChecked((listItem.value == true));
    if(!isCodesEditable) {
      // Rows are only ever disabled here. The flag is fixed per adapter, so every row shares the
      // same enabled state.
      selectionBox.setEnabled(false);
    }

    selectionBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The item is read from the tag set above, so it matches whatever row this box currently
        // shows.
        InspectionCodes data = (InspectionCodes)buttonView.getTag();
        data.value = isChecked;

        if (isChecked == true) {
          // The listener may be absent. The model value has already been updated either way.
          if (codeChangeListener != null) {
            codeChangeListener.onCodeAdded(data);
          }
        } else {
          if (codeChangeListener != null) {
            codeChangeListener.onCodeRemoved(data);
          }
        }
      }
    });

    return convertView;
  }

  private interface CodeChangeListener {
    void onCodeAdded(InspectionCodes codes);
    void onCodeRemoved(InspectionCodes codes);
  }

}
