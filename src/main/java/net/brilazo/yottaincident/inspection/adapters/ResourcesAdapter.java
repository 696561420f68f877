/*
 * Binds a list of Resource objects to list rows, each showing full name, resource id, grade and
 * inspection count behind a localized label. The adapter keeps the caller's list itself, not a
 * copy, so getCount, getItem, getView and getPosition read whatever that list holds when called.
 */
package net.brilazo.yottaincident.inspection.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.adapter.YottaBaseAdapter;
import net.brilazo.yottaincident.inspection.model.Resource;

public class ResourcesAdapter extends YottaBaseAdapter {

  private List<Resource> list;
  /**
   * Kept so getView can look up the label strings.
   */
  private Context context;
  public ResourcesAdapter(Context context, List<Resource> data) {
    super(context);
    this.context = context;
    this.list = data;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public int getCount() {
    return list.size();
  }

  @Override
  public Resource getItem(int position) {
    return list.get(position);
  }

  @Override
  public View getView(int i, View convertView, ViewGroup parent) {
    // A recycled row is reused as is; all four text fields are overwritten below, so no stale text
    // stays on screen.
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.resource_adapter_item, parent, false);
    }
    // Each line reads "label: value"; String.format prints a null field as the text null.
    Resource resource = getItem(i);
    ((TextView) convertView.findViewById(R.id.resource_name))
            .setText(String.format("%s: %s", context.getString(R.string.fullname), resource.fullName));
    ((TextView) convertView.findViewById(R.id.resource_id))
            .setText(String.format("%s: %s", context.getString(R.string.resource_id), resource.resourceId));
    ((TextView) convertView.findViewById(R.id.resource_grade))
            .setText(String.format("%s: %s", context.getString(R.string.resource_grade), resource.grade));
    ((TextView) convertView.findViewById(R.id.resource_count))
            .setText(String.format("%s: %s", context.getString(R.string.resource_count), resource.inspectionCount));
    return convertView;
  }

  /**
   * Uses the list's indexOf, so matching goes by Resource.equals and the first match wins; returns
   * -1 when the resource is absent.
   */
  public int getPosition(Resource resource) {
    return list.indexOf(resource);
  }
}
