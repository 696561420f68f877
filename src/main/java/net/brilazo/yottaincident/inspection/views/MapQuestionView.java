/*
 * Shows a question whose answer is a set of map points and sends the user to MapsActivity to
 * choose them. init reads stored points from accountPossibleAnswers, creates the MapView and
 * requests the map asynchronously; until onMapReady the points appear only as text, and showOnMap
 * draws them once the map exists. A subclass decides through picksSeveral whether several points
 * are asked for, and passes what comes back to showLocations. Picking is offered only when the
 * view is editable and the question allows location edits.
 */
package net.brilazo.yottaincident.inspection.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.Session;
import net.brilazo.yottaincident.activities.MapsActivity;
import net.brilazo.yottaincident.inspection.model.PossibleAnswer;
import net.brilazo.yottaincident.model.Question;
import net.brilazo.yottaincident.utils.YottaConstants;

/**
 * A question answered with points on a map: each point is one of the question's possible answers,
 * latitude in temperatureAnswer and longitude in answer (as table location cells keep it), shown on
 * a small map and one per line. The points are picked in MapsActivity (selection mode, service mode
 * 1801), which hands them back through the subclass. The host forwards onResume, onDestroy and
 * onLowMemory to the map.
 */
abstract class MapQuestionView extends BaseQuestionView implements OnMapReadyCallback, GoogleMap.OnMapClickListener {

    private LinearLayout locationView;
    private MapView mapView;
    /**
     * Null until onMapReady; showOnMap draws nothing until then.
     */
    private GoogleMap googleMap;
    private TextView locationText;
    /**
     * The points on show, replaced as a whole by each showLocations call.
     */
    private List<LatLng> locations = new ArrayList<>();

    MapQuestionView(Context context, Question question, boolean isEditable, Bundle savedInstanceState) {
        super(context);
        this.isEditable = isEditable;
        init(context, question, savedInstanceState);
    }

    private void init(Context mContext, Question question, Bundle savedInstanceState) {
        this.question = question;
        this.mContext = mContext;
        locationView = (LinearLayout) inflate(mContext, R.layout.question_location, this);
        locationText = locationView.findViewById(R.id.location_answer);
        mapView = locationView.findViewById(R.id.location_map);
        // The MapView gets its own onCreate with the host's saved state before the map is
        // requested.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        View chooseLocation = locationView.findViewById(R.id.choose_location_action);
        if (canPickLocation()) {
            chooseLocation.setOnClickListener(this);
        } else {
            chooseLocation.setVisibility(GONE);
        }

        // Stored points mark the question answered and are shown without saving again.
        List<LatLng> stored = new ArrayList<>();
        // Answers whose fields do not parse as numbers are skipped, so a question holding only
        // such answers is left as it was.
        if (question.accountPossibleAnswers != null) {
            for (PossibleAnswer answer : question.accountPossibleAnswers) {
                LatLng point = toLatLng(answer);
                if (point != null) {
                    stored.add(point);
                }
            }
        }
        // With no stored points, isAnswered is left untouched.
        if (stored.size() > 0) {
            question.isAnswered = true;
            showLocations(stored, false);
        }
        if (question.isFailedQuestion) {
            setFailedBg();
        }

        setupMediaActions();
        setQuestionString(locationView);
    }

    private boolean canPickLocation() {
        return isEditable && question.isLocationEditable;
    }

    /** Whether MapsActivity is asked for several points. */
    abstract boolean picksSeveral();

    /**
     * Shows the points. isSelected marks points the user picked: they become the answer and the
     * inspection is saved.
     */
    void showLocations(List<LatLng> selected, boolean isSelected) {
        // Copied, so later changes to the caller's list do not reach the shown points.
        locations = new ArrayList<>(selected);
        List<String> lines = new ArrayList<>();
        for (LatLng point : locations) {
            // English locale keeps the separator a dot; six decimals round, e.g. 12.3456789 and
            // -45.1 print as "12.345679, -45.100000".
            lines.add(String.format(Locale.ENGLISH, "%.6f, %.6f", point.latitude, point.longitude));
        }
        locationText.setText(TextUtils.join("\n", lines));
        showOnMap();
        if (isSelected) {
            List<PossibleAnswer> answers = new ArrayList<>();
            for (LatLng point : locations) {
                answers.add(toPossibleAnswer(point));
            }
            // Picked points replace every earlier answer; an empty pick clears the answer and
            // leaves the question unanswered.
            question.accountPossibleAnswers = answers;
            question.isAnswered = answers.size() > 0;
            saveInspection();
            clearSign();
        }
    }

    /**
     * The point as a possible answer: latitude in temperatureAnswer, longitude in answer.
     */
    static PossibleAnswer toPossibleAnswer(LatLng location) {
        PossibleAnswer answer = new PossibleAnswer();
        // String.valueOf keeps the full double, e.g. 51.5 stays "51.5", so toLatLng reads the same
        // point back.
        answer.temperatureAnswer = String.valueOf(location.latitude);
        answer.answer = String.valueOf(location.longitude);
        answer.description = "";
        answer.value = true;
        return answer;
    }

    /**
     * The point a possible answer holds, or null when it holds no numbers.
     */
    static LatLng toLatLng(PossibleAnswer answer) {
        try {
            return new LatLng(Double.parseDouble(answer.temperatureAnswer), Double.parseDouble(answer.answer));
        } catch (NullPointerException | NumberFormatException e) {
            return null;
        }
    }

    /** Marks every point; the camera ends on the last one. */
    private void showOnMap() {
        // Nothing is drawn before the map is ready or when there are no points; in that case the
        // map is left as it is.
        if (googleMap != null && locations.size() > 0) {
            // Old markers are cleared first, so only the current points show.
            googleMap.clear();
            for (LatLng point : locations) {
                googleMap.addMarker(new MarkerOptions().position(point)
                        .title(mContext.getString(R.string.selected_location)));
            }
            // Zoom level 14 on the last point; earlier points can lie outside the view.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(locations.get(locations.size() - 1), 14f));
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        // Map taps open the picker only where the choose button is active too.
        if (canPickLocation()) {
            googleMap.setOnMapClickListener(this);
        }
        // Draws points that were shown only as text before the map was ready.
        showOnMap();
    }

    @Override
    public void onMapClick(LatLng point) {
        pickLocation();
    }

    /**
     * MapsActivity finds this view through Session and hands back what the user confirms.
     */
    private void pickLocation() {
        // Replaces whatever question Session held, so only the most recently opened picker's view
        // gets the result.
        Session.setCurrentQuestion(this);
        Intent intent = new Intent(mContext, MapsActivity.class);
        intent.putExtra("MAP_SELECTION_MODE", true);
        // For single-point questions the MAP_MULTI_LOCATIONS extra is left out entirely rather
        // than sent as false.
        if (picksSeveral()) {
            intent.putExtra("MAP_MULTI_LOCATIONS", true);
        }
        intent.putExtra("SERVICE_MODE", YottaConstants.INSPECTION_MODE);
        // Started without a request code, so no result comes back here; the answer returns through
        // the view held in Session.
        mContext.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Any other id, such as the media and tags buttons, goes to the base class.
        if (v.getId() == R.id.choose_location_action) {
            pickLocation();
        } else {
            super.onClick(v);
        }
    }

    /**
     * The host must call these three; the MapView does not follow the lifecycle by itself.
     */
    public void onResume() {
        mapView.onResume();
    }

    public void onDestroy() {
        mapView.onDestroy();
    }

    public void onLowMemory() {
        mapView.onLowMemory();
    }

    @Override
    public void setUpTags() {
        // The tags button appears only above level one and only when the inspection has tags; a
        // different icon marks tags already on the question.
        if (inspectionUpdateListener.getInspectionTagsLevel() > 1) {
            if (inspectionUpdateListener.getInspectionTags() != null && inspectionUpdateListener.getInspectionTags().size() > 0) {
                questionTags = locationView.findViewById(R.id.question_tags);
                questionTags.setOnClickListener(this);
                questionTags.setVisibility(View.VISIBLE);
                if (question.questionTags != null && question.questionTags.size() > 0) {
                    questionTags.setImageResource(R.drawable.ic_tags_added);
                }
            }
        } else if (!question.uploadMedia && !question.uploadFile) {
            locationView.findViewById(R.id.media_layout).setVisibility(View.GONE);
        }
    }

    private void setupMediaActions() {
        // Only with uploadMedia are the three buttons looked up and wired to this view; otherwise
        // they are hidden.
        if (question.uploadMedia) {
            image = locationView.findViewById(R.id.inspection_picture_action);
            voice = locationView.findViewById(R.id.inspection_voice_action);
            video = locationView.findViewById(R.id.inspection_video_action);
            image.setOnClickListener(this);
            voice.setOnClickListener(this);
            video.setOnClickListener(this);
        } else {
            locationView.findViewById(R.id.inspection_picture_action).setVisibility(GONE);
            locationView.findViewById(R.id.inspection_voice_action).setVisibility(GONE);
            locationView.findViewById(R.id.inspection_video_action).setVisibility(GONE);
        }
        // The documents button is shown only with uploadFile; this class's onClick passes its
        // clicks on to the base class.
        if (question.uploadFile) {
            documents = locationView.findViewById(R.id.inspection_documents);
            documents.setVisibility(VISIBLE);
            documents.setOnClickListener(this);
        }
        refreshMediaActions();
    }

    @Override
    protected void setFailedBg() {
        // Failure is shown on the coordinates text, not on the map.
        locationText.setBackgroundResource(R.drawable.failed_answer_bg);
    }

    @Override
    protected void resetQuestionBg() {
        locationText.setBackgroundResource(R.drawable.edit_txt_bg);
    }
}
