package net.brilazo.yottaincident.templatewo.fragments;

/**
 * The work-order screens' name for the voice player; the player itself is
 * net.brilazo.yottaincident.fragments.VoicePlayerFragment.
 */
public class VoicePlayerFragment extends net.brilazo.yottaincident.fragments.VoicePlayerFragment {

    public static VoicePlayerFragment newInstance(String path) {
        VoicePlayerFragment fragment = new VoicePlayerFragment();
        fragment.setArguments(arguments(path));
        return fragment;
    }
}
