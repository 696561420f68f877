/*
 * Fragment that only inflates the question notes layout. getInstace stores its int argument under
 * INSPECTION_MEDIA_MODE, and both FragmentLifeCycle callbacks are empty.
 */
package net.brilazo.yottaincident.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.brilazo.yottaincident.R;

public class QuestionNotesFragment extends MediaBaseFragment {

    public QuestionNotesFragment() {
    }

    /**
     * The int is stored under INSPECTION_MEDIA_MODE so it survives when the framework recreates
     * the fragment through the empty constructor.
     */
    public static QuestionNotesFragment getInstace(int input) {
        QuestionNotesFragment questionNotesFragment = new QuestionNotesFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("INSPECTION_MEDIA_MODE", input);
        questionNotesFragment.setArguments(bundle);
        return questionNotesFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is not attached here, because the inflate call passes false and the container
        // is left to add it.
        View rootView = inflater.inflate(R.layout.fragment_question_notes, container, false);
        return rootView;
    }

    @Override
    public void onResumeFragment() {

    }

    @Override
    public void onPauseFragment() {

    }
}
