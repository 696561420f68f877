package net.brilazo.yottaincident.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

/**
 * Base of the list adapters: keeps the context and a LayoutInflater for it.
 */
public abstract class YottaBaseAdapter extends BaseAdapter {

    protected Context mContext;
    protected LayoutInflater inflater;

    public YottaBaseAdapter(Context context) {
        mContext = context;
        inflater = LayoutInflater.from(context);
    }
}
