/*
 * Base fragment with helpers for subclasses: reaching the action bar and the YottaApplication,
 * showing toasts, mapping the stored service index to a small code, and building a progress
 * dialog. The toast helpers skip silently when the fragment is detached. getServiceInUse uses
 * requireActivity, so it throws instead when the fragment is detached.
 */
package net.brilazo.yottaincident.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.YottaApplication;
import net.brilazo.yottaincident.enums.YottaServicesAvailable;
import net.brilazo.yottaincident.utils.PrefManager;

/**
 * Base fragment class with convenience methods for its sub classes
 *
 * Convenience message methods to avoid multiple null checks
 */
public class BaseFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * getActivity() is not checked here, so this assumes the fragment is attached.
     */
    protected ActionBar getActionBar() {
        return getActivity().getActionBar();
    }

    protected YottaApplication getYottaApplication() {
        return (YottaApplication) getActivity().getApplication();
    }

    /**
     * Each toast helper does nothing while getActivity() is null, which spares callers their own
     * null checks.
     */
    protected void shortToast(int message) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), getString(message), Toast.LENGTH_SHORT).show();
        }
    }

    protected void longToast(int message) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), getString(message), Toast.LENGTH_LONG).show();
        }
    }

    protected void shortToast(String message) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    protected void longToast(String message) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Reads SERVICE_IN_USE (default 0) and returns 1 for template work orders or inspections, 2
     * for projects or project inspections, and 0 for anything else. For example, a stored value
     * equal to YOTTA_PROJECTS.getIndex() returns 2.
     */
    public int getServiceInUse(){

        Activity activity = requireActivity();
        int serviceInUse = PrefManager.getInt(activity, "SERVICE_IN_USE", 0);

        if (serviceInUse == YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex()) {
            return 1;
        }else if (serviceInUse == YottaServicesAvailable.YOTTA_PROJECTS.getIndex()){
            return 2;
        }else if (serviceInUse == YottaServicesAvailable.YOTTA_PROJECTINSPECTIONS.getIndex()){
            return 2;
        }else if (serviceInUse == YottaServicesAvailable.YOTTA_INSPECTION.getIndex()){
            return 1;
        }else {
            return 0;
        }
    }

    /**
     * The dialog is built but not shown, and it cannot be cancelled by the user, so the caller
     * must show it and dismiss it.
     */
    protected AlertDialog getProgressDialog(Context context, String message) {

        AlertDialog.Builder dialogBuilder = new  AlertDialog.Builder(context);
        LayoutInflater layoutInflater = getLayoutInflater();
        // Inflated with a null root because the dialog supplies the parent once setView is called.
        View layout = layoutInflater.inflate(R.layout.fragment_progress,null);
        dialogBuilder.setCancelable(false);
        TextView textView = layout.findViewById(R.id.progress_text);
        textView.setText(message);
        dialogBuilder.setView(layout);

        return dialogBuilder.create();
    }
}
