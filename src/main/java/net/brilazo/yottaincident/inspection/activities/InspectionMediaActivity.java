/*
 * Shows an inspection's media in a tabbed ViewPager once storage read and write permission are
 * held, and tells each page fragment when it becomes visible or hidden. onCreate reads the mode,
 * flow and edit flag from the launching Intent, then either builds the UI at once or starts a
 * permission chain that reaches initUi only after both grants. initUi picks one of three pager
 * adapters by flow, wires the page listener and the colored tab strip, and opens the page given by
 * mode. Leaving through Up or Back first redraws the current table question when the flow is the
 * table flow.
 */
package net.brilazo.yottaincident.inspection.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.Session;
import net.brilazo.yottaincident.activities.BaseActivity;
import net.brilazo.yottaincident.anonymous.adapters.AnonymousMediaViewPagerAdapter;
import net.brilazo.yottaincident.inspection.adapters.InspectionMediaViewPagerAdapter;
import net.brilazo.yottaincident.inspection.adapters.InspectionTableMediaPagerAdapter;
import net.brilazo.yottaincident.inspection.views.InspectionTableView;
import net.brilazo.yottaincident.listeners.FragmentLifeCycle;
import net.brilazo.yottaincident.ui.views.SlidingTabLayout;
import net.brilazo.yottaincident.utils.PermissionUtils;

public class InspectionMediaActivity extends BaseActivity {
    private InspectionMediaViewPagerAdapter adapter;
    private InspectionTableMediaPagerAdapter tableAdapter;
    private AnonymousMediaViewPagerAdapter incidentAdapter;
    /**
     * Page index to open first; initUi passes it straight to pager.setCurrentItem, so 0 (the
     * default when the extra is absent) opens the first tab.
     */
    private int mode;
    /**
     * Chooses the pager adapter in initUi and decides whether refreshTableData acts; it is
     * compared against the three constants below, and the default 0 matches none of them.
     */
    private int mediaFlow;
    /**
     * Values for the INSPECTION_MEDIA_FLOW extra, which are matched against mediaFlow rather than
     * mode.
     */
    public static final int INSPECTION_MEDIA_MODE_QUESTION = 1001;
    public static final int INSPECTION_MEDIA_MODE_TABLE = 1002;
    public static final int ANONYMOUS_MEDIA_MODE = 1003;
    private boolean isEditable;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_inspection_media_layout;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mode = getIntent().getIntExtra("INSPECTION_MEDIA_MODE", 0);
        mediaFlow = getIntent().getIntExtra("INSPECTION_MEDIA_FLOW", 0);
        isEditable = getIntent().getBooleanExtra("IS_EDIT_MODE", false);
        // Runtime permissions exist only from API 23; older devices hold storage access from
        // install, so the UI is built directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int readPermission = PermissionUtils.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            int writePermission = PermissionUtils.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (readPermission == PackageManager.PERMISSION_GRANTED && writePermission == PackageManager.PERMISSION_GRANTED) {
                initUi();
            } else {
                // When no rationale is due for read access (the first request, or after the user
                // chose not to be asked again), a dialog explains the need first. It cannot be
                // dismissed, so its single button is the only way on, and that button always
                // starts with the read request 101.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder permissionBuilder = new AlertDialog.Builder(this);
                    permissionBuilder.setMessage(R.string.permission_media_storage);
                    permissionBuilder.setNeutralButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissionAccess(Manifest.permission.READ_EXTERNAL_STORAGE, 101);
                        }
                    });
                    permissionBuilder.setCancelable(false);
                    permissionBuilder.show();
                } else {
                    // 101: read storage request, 102: write storage request
                    if (readPermission != PackageManager.PERMISSION_GRANTED) {
                        requestPermissionAccess(Manifest.permission.READ_EXTERNAL_STORAGE, 101);
                    } else {
                        requestPermissionAccess(Manifest.permission.WRITE_EXTERNAL_STORAGE, 102);
                    }
                }
            }
        } else {
            initUi();
        }

    }

    private void initUi() {
        String[] mediaTitles = getResources().getStringArray(R.array.media);
        ViewPager pager = (ViewPager) findViewById(R.id.inspection_media_view_pager);
         // At most one of the three adapter fields is set here, which lets onPageSelected find the
         // active one by null checks; a flow matching no constant leaves the pager without an
         // adapter.
         if(mediaFlow==INSPECTION_MEDIA_MODE_QUESTION) {
             adapter = new InspectionMediaViewPagerAdapter(getSupportFragmentManager(), mediaTitles);
             pager.setAdapter(adapter);
         }else if(mediaFlow==INSPECTION_MEDIA_MODE_TABLE){
             tableAdapter = new InspectionTableMediaPagerAdapter(getSupportFragmentManager(),mediaTitles);
             pager.setAdapter(tableAdapter);
         }else if(mediaFlow == ANONYMOUS_MEDIA_MODE){
             incidentAdapter = new AnonymousMediaViewPagerAdapter(getSupportFragmentManager(),mediaTitles);
             pager.setAdapter(incidentAdapter);
         }
       pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
           // Index of the page last resumed; it starts at 0 because the pager shows its first page
           // before any selection event.
           int currentPos =0;
           @Override
           public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

           }

           @Override
           public void onPageSelected(int position) {
               // Resumes the newly selected page, then pauses the one tracked in currentPos.
               // Example: moving from tab 0 to tab 2 calls onResumeFragment on item 2 and
               // onPauseFragment on item 0, then stores 2. Each adapter item must implement
               // FragmentLifeCycle or the cast throws.
               if(adapter!=null) {
                   FragmentLifeCycle fragmentLifeCycle = (FragmentLifeCycle) adapter.getItem(position);
                   FragmentLifeCycle currentFragment = (FragmentLifeCycle) adapter.getItem(currentPos);
                   fragmentLifeCycle.onResumeFragment();
                   currentFragment.onPauseFragment();
                   currentPos = position;
               }else if(tableAdapter!=null){
                   FragmentLifeCycle fragmentLifeCycle = (FragmentLifeCycle) tableAdapter.getItem(position);
                   FragmentLifeCycle currentFragment = (FragmentLifeCycle) tableAdapter.getItem(currentPos);
                   fragmentLifeCycle.onResumeFragment();
                   currentFragment.onPauseFragment();
                   currentPos = position;
               }else if(incidentAdapter!=null){
                   FragmentLifeCycle fragmentLifeCycle = (FragmentLifeCycle) incidentAdapter.getItem(position);
                   FragmentLifeCycle currentFragment = (FragmentLifeCycle) incidentAdapter.getItem(currentPos);
                   fragmentLifeCycle.onResumeFragment();
                   currentFragment.onPauseFragment();
                   currentPos = position;
               }

           }

           @Override
           public void onPageScrollStateChanged(int state) {

           }
       });
        SlidingTabLayout tabStrip = (SlidingTabLayout)findViewById(R.id.pager_title_strip);
        tabStrip.setDistributeEvenly(true);
        tabStrip.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int i) {
                // Indicator color by tab index: 0 is green, 1 is blue, and every later index is
                // red.
                if(i==0)
                    return ContextCompat.getColor(InspectionMediaActivity.this,R.color.Green);
                else if(i==1)
                    return ContextCompat.getColor(InspectionMediaActivity.this,R.color.Blue);
                else
                    return ContextCompat.getColor(InspectionMediaActivity.this,R.color.red);
            }
        });
        tabStrip.setViewPager(pager);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.media_title);
        }
        // This runs after the listener is attached, so a nonzero mode fires onPageSelected: the
        // starting page receives onResumeFragment and page 0 is paused.
        pager.setCurrentItem(mode);
    }
    /**
     * Reports the IS_EDIT_MODE extra read in onCreate, which is false when the extra was not
     * supplied.
     */
    public boolean isEditable(){
        return isEditable;
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation refreshes the table and finishes here, then still passes the item on to
        // the superclass.
        if(item.getItemId() == android.R.id.home) {
            refreshTableData();
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Acts only in the table flow: the session's current question is cast to InspectionTableView
     * and redrawn before this screen closes. In that flow the session must hold such a view or the
     * cast throws.
     */
    private void refreshTableData(){
        if(mediaFlow == INSPECTION_MEDIA_MODE_TABLE){
            Object object = Session.getCurrentQuestion();
            InspectionTableView tableView =(InspectionTableView) object;
            tableView.refreshTableView();
        }

    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Second half of the permission chain begun in onCreate. A read grant (101) leads to the
        // write request (102), and a write grant builds the UI. Any denial, or an empty result as
        // when the request is cancelled, shows a toast and closes the screen.
        if(requestCode == 101){
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestPermissionAccess(Manifest.permission.WRITE_EXTERNAL_STORAGE, 102);
            }else{
                Toast.makeText(InspectionMediaActivity.this,R.string.permission_storage_denied,Toast.LENGTH_LONG).show();
                finish();
            }
        }else if(requestCode == 102){
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initUi();
            }else{
                Toast.makeText(InspectionMediaActivity.this,R.string.permission_storage_denied,Toast.LENGTH_LONG).show();
                finish();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    @Override
    public void onBackPressed() {
        // Back takes the same refresh as Up, so the table is redrawn whichever way the user
        // leaves.
        refreshTableData();
        super.onBackPressed();
    }
}
