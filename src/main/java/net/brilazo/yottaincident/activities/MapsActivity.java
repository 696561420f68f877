/*
 * Shows a Google map either to let the user pick a location for a form answer or to plot where
 * photo attachments were taken. The MAP_SELECTION_MODE, MAP_MULTI_LOCATIONS and SERVICE_MODE
 * intent extras, read in onCreate, choose the behaviour. The map itself arrives later in
 * onMapReady, which either wires map taps or drops image markers. In single-pick mode an address
 * typed into the text field is geocoded on a background HandlerThread, whose handler stores the
 * result in mapLocation and posts updateUI back to the main thread to mark it and make it the
 * selected point. The select menu item then hands selectedLocation, or the two tapped points, to
 * the question view held in Session, or returns it in a result intent.
 */
package net.brilazo.yottaincident.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.Session;
import net.brilazo.yottaincident.inspection.views.LocationQuestionView;
import net.brilazo.yottaincident.inspection.views.MultiLocationQuestionView;
import net.brilazo.yottaincident.templatewo.model.TableViewRows;
import net.brilazo.yottaincident.templatewo.model.WorkOrder;
import net.brilazo.yottaincident.utils.YottaConstants;

/**
 * Acts as its own map-ready, map-tap and button-click listener; which of these get registered
 * depends on the mode flags read in onCreate.
 */
public class MapsActivity extends BaseActivity implements OnMapReadyCallback,
        GoogleMap.OnMapClickListener, View.OnClickListener {

    /**
     * Set once in onMapReady; the tap, marker and menu code reads it directly, so they expect the
     * map to have loaded first.
     */
    private GoogleMap googleMap;
    /**
     * True when the user is choosing a location; false when the map only plots where images were
     * taken.
     */
    private boolean isMapSelectionMode;
    /**
     * Together with selection mode, asks for two tapped points instead of one and hides the
     * address search.
     */
    private boolean saveMultipleLocations;
    /**
     * Created only when saveMultipleLocations is set; onMapClick keeps it at two entries at most.
     */
    private ArrayList<LatLng> locations;
    /**
     * The point the select menu item reports; set by a map tap or by a finished address lookup,
     * and left unchanged when clear_markers empties the map.
     */
    private LatLng selectedLocation;
    /**
     * Chooses whose images are plotted and where a picked location is delivered.
     */
    private int serviceMode;
    /**
     * Progress dialog shown while an address lookup is pending; updateUI dismisses it.
     */
    private AlertDialog pd;
    /**
     * Written by the background lookup (null when nothing was found) and read by updateUI; in
     * display mode it instead ends up holding the last plotted image location, which the camera
     * centres on.
     */
    private LatLng mapLocation;
    /**
     * Background thread and its handler for address lookups; both exist only in single-pick
     * selection mode.
     */
    private HandlerThread thread;
    private ServiceHandler mServiceHandler;
    /**
     * Lets the background lookup hand work back to the main thread, where map and view calls must
     * run.
     */
    private Handler mainHandler;
    private EditText address;
    private ImageView pick_location;
    /**
     * Runs on the main thread after each lookup. On success it replaces all markers with one at
     * the found point, zooms to level 14 and makes it the selected point; on failure it keeps the
     * previous selection and only shows a toast. The address field is emptied either way.
     */
    private Runnable updateUI = new Runnable() {

        @Override
        public void run() {
            // A lookup can end after the screen is gone; its dialog and views are then gone too.
            if (isDestroyed()) {
                return;
            }
            if (pd != null) {
                pd.dismiss();
            }
            address.setText("");
            if (mapLocation != null) {
                if (googleMap != null) {
                    googleMap.clear();
                    MarkerOptions markerOpts = new MarkerOptions()
                            .position(mapLocation);
                    googleMap.addMarker(markerOpts);
                    googleMap.moveCamera(CameraUpdateFactory
                            .newLatLngZoom(mapLocation, 14f));
                }
                selectedLocation = mapLocation;
            } else {
                shortToast("Location cannot be identified for the address");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras are read before any view setup because they decide which views are shown and
        // whether the lookup thread is started.
        isMapSelectionMode = getIntent().getBooleanExtra(
                "MAP_SELECTION_MODE", false);
        serviceMode = getIntent().getIntExtra("SERVICE_MODE", 0);
        saveMultipleLocations = getIntent().getBooleanExtra(
                "MAP_MULTI_LOCATIONS", false);
        mainHandler = new Handler(getMainLooper());
        if (saveMultipleLocations) {
            locations = new ArrayList<LatLng>();
        }
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        if (mapFragment != null) {
            // The map loads asynchronously, so all marker drawing and tap wiring waits for
            // onMapReady.
            mapFragment.getMapAsync(this);
        }
        if (isMapSelectionMode) {
            getSupportActionBar().setTitle(R.string.choose_location);
            // Only single-pick mode gets the address search; its background thread is started here
            // and stopped in onDestroy.
            if (!saveMultipleLocations) {
                pick_location = (ImageView) findViewById(R.id.pick_address);
                address = (EditText) findViewById(R.id.address_text);
                pick_location.setOnClickListener(this);
                thread = new HandlerThread("ServiceStartArguments",
                        Process.THREAD_PRIORITY_BACKGROUND);
                thread.start();

                // getLooper waits until the started thread has created its looper, which is why
                // start is called first.
                Looper mServiceLooper = thread.getLooper();
                mServiceHandler = new ServiceHandler(mServiceLooper);
                mainHandler = new Handler(getMainLooper());
            } else {
                findViewById(R.id.address_container).setVisibility(View.GONE);
            }
        } else {
            getSupportActionBar().setTitle(R.string.media_locations);
            findViewById(R.id.address_container).setVisibility(View.GONE);
        }
        setupActionBar();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_maps;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.activity_main_toolbar;
    }

    @Override
    protected void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.setBuildingsEnabled(true);
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setMapToolbarEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        // The my-location layer is turned on only when fine or coarse permission is already
        // granted; no permission request is made here.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }
        // In selection mode taps choose points; otherwise the map only shows attachment markers
        // for the current record of the given mode.
        if (isMapSelectionMode) {
            googleMap.setOnMapClickListener(this);
        } else {
            if (serviceMode == YottaConstants.INSPECTION_MODE || serviceMode == YottaConstants.ANONYMOUS_MEDIA_MAP) {
                // Counts every image, plotted or not, so an unnamed image keeps its list number:
                // the third image shows as "img 3" even if an earlier one was skipped. 1801 plots
                // the current question's images, ANONYMOUS_MEDIA_MAP the report's own.
                int position = 1;
                for (net.brilazo.yottaincident.model.Image image : serviceMode == YottaConstants.INSPECTION_MODE
                        ? Session.getCurrentQuestion().getQuestion().attachments.images
                        : getApp().getCurrentInspection().inspectionAttachments.images) {
                    // Only images with a location (either coordinate not zero) get a marker.
                    if (googleMap != null && (image.latitude != 0
                            || image.longitude != 0)) {
                        mapLocation = new LatLng(image.latitude,
                                image.longitude);
                        MarkerOptions markerOpts = new MarkerOptions()
                                .position(mapLocation);
                        if (image.attachmentName != null) {
                            markerOpts.title(image.attachmentName);
                        } else {
                            markerOpts.title(String.format(Locale.ENGLISH,
                                    "%s %d", "img", position));
                        }
                        googleMap.addMarker(markerOpts);
                    }
                    position++;
                }
                // After the loop mapLocation holds the last image that had coordinates, so the
                // camera centres there at zoom 14; with no located images it stays null and the
                // camera is left alone.
                if (mapLocation != null)
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            mapLocation, 14f));
            } else if (serviceMode == YottaConstants.WORKORDER_MODE) {
                // Work-order images come in before and after lists; both are plotted, before
                // first, and an unnamed image gets a marker with no title rather than a numbered
                // one.
                WorkOrder wo = getApp().getCurrentWO();
                for (net.brilazo.yottaincident.templatewo.model.Image image : wo.media.images.before) {
                    if (googleMap != null && (image.latitude != 0
                            || image.longitude != 0)) {
                        mapLocation = new LatLng(image.latitude,
                                image.longitude);
                        MarkerOptions markerOpts = new MarkerOptions()
                                .position(mapLocation);
                        if (image.attachmentName != null) {
                            markerOpts.title(image.attachmentName);
                        }
                        googleMap.addMarker(markerOpts);
                    }
                }
                for (net.brilazo.yottaincident.templatewo.model.Image image : wo.media.images.after) {
                    if (googleMap != null && (image.latitude != 0
                            || image.longitude != 0)) {
                        mapLocation = new LatLng(image.latitude,
                                image.longitude);
                        MarkerOptions markerOpts = new MarkerOptions()
                                .position(mapLocation);
                        if (image.attachmentName != null) {
                            markerOpts.title(image.attachmentName);
                        }
                        googleMap.addMarker(markerOpts);
                    }
                }
                if (mapLocation != null)
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            mapLocation, 14f));
            } else if (this.serviceMode == YottaConstants.INSPECTION_TABLE_MODE) {
                // Same numbering as the inspection branch, but over the images of the inspection
                // table row kept in Session.
                int position = 1;
                for (net.brilazo.yottaincident.model.Image image : Session
                        .getInspectionTableRow().attachments.images) {
                    if (googleMap != null && (image.latitude != 0
                            || image.longitude != 0)) {
                        mapLocation = new LatLng(image.latitude,
                                image.longitude);
                        MarkerOptions markerOpts = new MarkerOptions()
                                .position(mapLocation);
                        if (image.attachmentName != null) {
                            markerOpts.title(image.attachmentName);
                        } else {
                            markerOpts.title(String.format(Locale.ENGLISH,
                                    "%s %d", "img", position));
                        }
                        googleMap.addMarker(markerOpts);
                    }
                    position++;
                }
                if (mapLocation != null)
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            mapLocation, 14f));
            } else if (serviceMode == YottaConstants.WORKORDER_TABLE_MODE) {
                // Same before-then-after plotting as the work-order branch, applied to the
                // work-order table row kept in Session.
                TableViewRows row = Session.getWoTableRow();
                for (net.brilazo.yottaincident.templatewo.model.Image image : row.attachments.images.before) {
                    if (googleMap != null && (image.latitude != 0
                            || image.longitude != 0)) {
                        mapLocation = new LatLng(image.latitude,
                                image.longitude);
                        MarkerOptions markerOpts = new MarkerOptions()
                                .position(mapLocation);
                        if (image.attachmentName != null) {
                            markerOpts.title(image.attachmentName);
                        }
                        googleMap.addMarker(markerOpts);
                    }
                }
                for (net.brilazo.yottaincident.templatewo.model.Image image : row.attachments.images.after) {
                    if (googleMap != null && (image.latitude != 0
                            || image.longitude != 0)) {
                        mapLocation = new LatLng(image.latitude,
                                image.longitude);
                        MarkerOptions markerOpts = new MarkerOptions()
                                .position(mapLocation);
                        if (image.attachmentName != null) {
                            markerOpts.title(image.attachmentName);
                        }
                        googleMap.addMarker(markerOpts);
                    }
                }
                if (mapLocation != null)
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            mapLocation, 14f));
            }
        }
    }

    /**
     * Records the tapped point as the selection. Single mode keeps exactly one marker and animates
     * the camera to it; multi mode redraws the stored pair.
     */
    @Override
    public void onMapClick(LatLng location) {
        selectedLocation = location;
        if (saveMultipleLocations) {
            // The first tap stays fixed and later taps replace the second point: taps A, B, C give
            // [A], then [A, B], then [A, C].
            if (locations.size() > 1) {
                locations.remove(1);
                locations.add(location);
            } else {
                locations.add(location);
            }
            addLocationMarkers();
        } else {

            googleMap.clear();
            googleMap.addMarker(new MarkerOptions().position(location).title(
                    getString(R.string.selected_location)));
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(location));
        }
    }

    /**
     * Redraws every stored point from scratch; the camera moves to each one in turn, so it ends on
     * the latest tap.
     */
    private void addLocationMarkers() {
        googleMap.clear();
        for (LatLng location : locations) {
            googleMap.addMarker(new MarkerOptions().position(location).title(
                    getString(R.string.selected_location)));
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(location));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The pick and clear actions exist only in selection mode, and clear_markers is shown only
        // when two points are being collected.
        if (isMapSelectionMode) {
            getMenuInflater().inflate(R.menu.map_menu, menu);
            if (saveMultipleLocations) {
                menu.findItem(R.id.clear_markers).setVisible(true);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.select_location) {
            // Picking needs a selected point; multi mode also needs two entries in locations,
            // otherwise an error toast is shown and the screen stays open.
            if (selectedLocation != null) {
                // The point goes to the question view held in Session, which must be the location
                // view type matching this mode or the cast fails.
                if (serviceMode == YottaConstants.INSPECTION_MODE) {
                    if (saveMultipleLocations) {
                        if (locations.size() < 2) {
                            longToast(getString(R.string.multi_location_error));
                        } else {
                            MultiLocationQuestionView questionView = (MultiLocationQuestionView) Session
                                    .getCurrentQuestion();
                            questionView.showSelectedLocations(locations, true);
                            finish();
                        }
                    } else {
                        // The answer is stored as the LatLng's string form before the view is told
                        // to show the point.
                        Session.getCurrentQuestion().getQuestion().answer = selectedLocation
                                .toString();
                        LocationQuestionView questionView = (LocationQuestionView) Session
                                .getCurrentQuestion();
                        questionView.setSelectedLocation(selectedLocation, true);
                        finish();
                    }
                } else if (serviceMode == YottaConstants.WORKORDER_MODE) {

                    if (saveMultipleLocations) {
                        if (locations.size() < 2) {
                            longToast(getString(R.string.multi_location_error));
                        } else {
                            net.brilazo.yottaincident.templatewo.views.MultiLocationQuestionView multiQuestionView = (net.brilazo.yottaincident.templatewo.views.MultiLocationQuestionView) Session
                                    .getCurrentWoQuestion();
                            multiQuestionView.showSelectedLocations(locations,
                                    true);
                            finish();
                        }
                    } else {

                        Session.getCurrentWoQuestion().getQuestion().answer = selectedLocation
                                .toString();
                        net.brilazo.yottaincident.templatewo.views.LocationQuestionView questionView = (net.brilazo.yottaincident.templatewo.views.LocationQuestionView) Session
                                .getCurrentWoQuestion();
                        questionView.setSelectedLocation(selectedLocation, true);
                        finish();
                    }
                } else if (this.serviceMode == YottaConstants.INSPECTION_TABLE_MAP) {
                    Intent data = new Intent();
                    data.putExtra("LOCATION_LATITUDE", selectedLocation.latitude);
                    data.putExtra("LOCATION_LONGITUDE", selectedLocation.longitude);
                    setResult(RESULT_OK, data);
                    finish();
                }
            } else {
                longToast(getString(R.string.no_location));
            }
        } else if (item.getItemId() == R.id.clear_markers) {
            // Clears both the drawn markers and the stored points, so the next two taps build a
            // fresh pair; selectedLocation keeps its last value.
            googleMap.clear();
            locations.clear();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles the search icon next to the address field. A blank field only shows a toast;
     * otherwise a progress dialog covers the wait and the text goes to the background handler as
     * the message object.
     */
    @Override
    public void onClick(View v) {
        String addressStr = address.getText().toString();
        if (TextUtils.isEmpty(addressStr)) {
            shortToast("No Address specified");
        } else {
            pd = getProgressDialog(getString(R.string.finding_location));
            pd.show();
            Message msg = new Message();
            msg.obj = addressStr;
            // Geocoding runs on the background handler thread
            mServiceHandler.sendMessage(msg);
        }
    }

    /**
     * Blocking lookup that asks the Geocoder for up to five matches and keeps only the first. It
     * returns null when nothing matches or an IOException is thrown, which updateUI reports as an
     * unidentified address.
     */
    public LatLng getLocationFromAddress(Context context, String strAddress) {

        Geocoder coder = new Geocoder(context);
        List<Address> address;
        LatLng p1 = null;

        try {
            // May throw an IOException
            address = coder.getFromLocationName(strAddress, 5);
            if (address != null && address.size() > 0) {
                Address location = address.get(0);
                p1 = new LatLng(location.getLatitude(), location.getLongitude());
            }

        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return p1;
    }

    /**
     * Handles lookup messages one at a time, in arrival order, on the background looper, so a
     * second search queued behind the first finishes later and its result is the one left on the
     * map.
     */
    private final class ServiceHandler extends Handler {
        private ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            String addressStr = (String) msg.obj;
            LatLng location = getLocationFromAddress(MapsActivity.this,
                    addressStr);
            if (location != null) {
                mapLocation = location;
            } else {
                mapLocation = null;
            }
            // The result is only stored here; every dialog and map change happens in updateUI on
            // the main thread.
            mainHandler.post(updateUI);
        }
    }

    @Override
    protected void onDestroy() {
        // thread is null unless single-pick mode started it. quit drops queued lookups, but one
        // already running still posts updateUI, and the isDestroyed check in updateUI covers that
        // case.
        if (thread != null) {
            thread.quit();
        }
        super.onDestroy();
    }
}
