/*
 * Keeps the full user list together with a current list of matches; counts, items and row views
 * all read the matches. UserFilter builds a new match list on the filter's worker thread and swaps
 * it in when the results are published. Because matches starts as a copy of every user, all users
 * show before any text is typed. When a suggestion is picked, the filter converts it to its email
 * address, so the text field receives the address and not the name.
 */
package net.brilazo.yottaincident.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.brilazo.yottaincident.model.Email;

/**
 * Suggestions for the address picker: the users whose name or address contains the typed text,
 * ignoring case; each row shows the name above the address.
 */
public class UserSelectionAdapter extends YottaBaseAdapter implements Filterable {

    /**
     * Read on every filter pass and never changed here, so each new filter text is matched against
     * all users.
     */
    private final List<Email> users;
    private List<Email> matches;
    private Filter filter;

    public UserSelectionAdapter(Context context, List<Email> users) {
        super(context);
        this.users = users;
        this.matches = new ArrayList<>(users);
    }

    @Override
    public int getCount() {
        return matches.size();
    }

    @Override
    public Email getItem(int position) {
        return matches.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        Email user = getItem(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(user.userName);
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(user.email);
        return convertView;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new UserFilter();
        }
        return filter;
    }

    private static boolean contains(String value, String text) {
        // Lowercasing with Locale.ENGLISH gives the same result on every device locale; the caller
        // passes text that is already lowercased. A null name or address never matches.
        return value != null && value.toLowerCase(Locale.ENGLISH).contains(text);
    }

    private class UserFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<Email> found = new ArrayList<>();
            // Null or blank input trims to an empty string and matches every user, so clearing the
            // field brings back the full list. Example: "Ann " becomes "ann", which matches a user
            // named "Joanna".
            String text = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.ENGLISH);
            for (Email user : users) {
                if (TextUtils.isEmpty(text) || contains(user.userName, text) || contains(user.email, text)) {
                    found.add(user);
                }
            }
            FilterResults results = new FilterResults();
            results.values = found;
            results.count = found.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            matches = (List<Email>) results.values;
            // With no matches the data set is invalidated, telling the dropdown there is nothing
            // to show, rather than refreshing it with an empty list.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // The text put into the field for a chosen row is the email address, even though the
            // row shows the name first.
            return ((Email) resultValue).email;
        }
    }
}
