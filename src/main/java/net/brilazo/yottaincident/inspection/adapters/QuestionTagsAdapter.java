package net.brilazo.yottaincident.inspection.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.adapter.YottaBaseAdapter;
import net.brilazo.yottaincident.inspection.model.InspectionTags;
import net.brilazo.yottaincident.utils.Utils;

/**
 * This class loads the tags list in expandable options question.
 * It shows the list of all tags and set the answer as true if it is already selected.
 */

public class QuestionTagsAdapter extends YottaBaseAdapter {

  private ArrayList<InspectionTags> list = new ArrayList<>();
  private ArrayList<InspectionTags> selectedTags;
  private boolean tagsEnabled;
  private interface CodeChangeListener {
    void onCodeAdded(int questionId);
  }

  public QuestionTagsAdapter(Context context, ArrayList<InspectionTags> allTagsList,
                             ArrayList<InspectionTags> selectedTags) {
    super(context);
    // Copies of the tags, so selecting and stamping them leaves the caller's tag objects alone.
    for(InspectionTags tag: allTagsList) {
      list.add(Utils.deepCopy(tag, InspectionTags.class));
    }
    clearList();
    this.selectedTags = selectedTags;
  }

  private void clearList() {
    for(InspectionTags tags:list) {
      tags.isSelected = false;
    }
  }

  public QuestionTagsAdapter(Context context, ArrayList<InspectionTags> allTagsList,
                             ArrayList<InspectionTags> selectedTags, boolean tagsEnabled) {
    this(context, allTagsList, selectedTags);
    this.tagsEnabled = tagsEnabled;
    // A null selection leaves every tag unselected.
    if(selectedTags != null) {
      updateListSelection();
    }
  }

  private void updateListSelection() {
    for(InspectionTags tag: selectedTags) {
      for(InspectionTags listTag: list) {
        // Tags match by accountTagId, not by object identity. A duplicate in selectedTags just
        // sets true again.
        if(listTag.accountTagId.equals(tag.accountTagId)) {
          listTag.isSelected = true;
        }
      }
    }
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
  public InspectionTags getItem(int position) {
    return list.get(position);
  }

  /**
   * In this method we get the value, description of the question and set the answer in the list accordingly.
   * When tags are enabled, clicking a tag toggles its selected state.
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

    InspectionTags listItem = getItem(i);

    convertView.setTag(i);
    ((TextView) convertView.findViewById(R.id.tag_description)).setText(listItem.description);
    if (listItem.isSelected == true) {
      convertView.findViewById(R.id.tag_selected).setVisibility(View.VISIBLE);
    } else {
      convertView.findViewById(R.id.tag_selected).setVisibility(View.INVISIBLE);
    }

    // Without this flag, rows get no click handler and the list is read-only. The default is
    // false.
    if( tagsEnabled) {
      convertView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          int position = (Integer) v.getTag();
          updateSelection(position);
        }
      });
    }

    return convertView;
  }

  public ArrayList<InspectionTags> getSelectedTags(int questionId) {
    ArrayList<InspectionTags> tags = new ArrayList<>();
    for(InspectionTags info:list) {
      if(info.isSelected == true) {
        // A questionId of zero or less leaves each tag's inspectionQuestionId unchanged. For
        // example, 42 stamps "42".
        if(questionId > 0) {
          // Locale.ENGLISH keeps the digits ASCII whatever the device locale.
          info.inspectionQuestionId = String.format(Locale.ENGLISH, "%d", questionId);
        }
        // Returns the adapter's own copies.
        tags.add(info);
      }
    }
    return tags;
  }

  public void updateSelection(int position) {
    boolean isSelected = list.get(position).isSelected;
    // Toggles, so a second click on the same tag deselects it.
    list.get(position).isSelected = !isSelected;
    notifyDataSetChanged();
  }
}
