package net.brilazo.yottaincident.inspection.listeners;

/**
 * Listener for various events for adding media for inspection questions
 */
public interface InspectionAddMediaListener
{
    /**
     * There is one callback per media kind: picture, voice or video.
     */
    void onAddPicture();

    void onAddVoice();

    void onAddVideo();
}
