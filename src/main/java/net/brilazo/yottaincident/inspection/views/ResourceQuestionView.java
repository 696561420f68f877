/*
 * Shows a question that identifies a resource by id, first name, last name and grade. The resource
 * can be picked from a search or, when the view is editable, typed in directly. Tapping the id
 * opens a search fragment when the network is available, and the chosen Resource comes back
 * through saveResource. saveResource fills question.resourceDetails, mirrors it into the fields
 * and locks them. Text watchers copy manual edits into resourceDetails, and each focus change
 * saves the inspection. A second icon, shown only under the conditions below, opens the resource's
 * previous incidents.
 */
package net.brilazo.yottaincident.inspection.views;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.generaldevelopers.android.api.base.utils.NetworkConnection;

import java.util.Locale;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.Session;
import net.brilazo.yottaincident.anonymous.activities.AnonymousIncidentActivity;
import net.brilazo.yottaincident.inspection.activities.NewInspectionActivity;
import net.brilazo.yottaincident.inspection.activities.PreviousIncidentsActivity;
import net.brilazo.yottaincident.inspection.fragments.ResourceFragment;
import net.brilazo.yottaincident.inspection.model.Resource;
import net.brilazo.yottaincident.inspection.model.ResourceDetails;
import net.brilazo.yottaincident.model.Question;

public class ResourceQuestionView extends BaseQuestionView implements View.OnClickListener, View.OnFocusChangeListener{
	private TextView resource_id;
	private EditText resource_first, resource_last;
	private EditText resource_grade;
	private ImageView previous_container;
	private LinearLayout textView;
	/**
	 * Compared with 2 and 4 to decide whether the previous-incidents icon may be shown.
	 */
	private int inspectionFlag;
	private int inspectionId;
	
	private boolean isAnonymous;
	/**
	 * When true, the previous-incidents icon stays hidden even for a stored resource that has
	 * earlier inspections.
	 */
	private boolean viewOnly;

	public ResourceQuestionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context,null);
	}

	public ResourceQuestionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context,null);
	}

	public ResourceQuestionView(Context context) {
		super(context);
		init(context,null);
	}
	

	public ResourceQuestionView(Context context, Question question,
			boolean isEditable, int flag, int id, boolean viewOnly, boolean isAnonymous) {
		super(context);
		this.isEditable = isEditable;
		this.inspectionFlag = flag;
		this.inspectionId = id;
		this.viewOnly = viewOnly;
		this.isAnonymous = isAnonymous;
		init(context,question);
	}

	public void init(Context context, Question question) {
		this.question = question;
		mContext = context;
		textView =(LinearLayout) inflate(context, R.layout.question_resource, this);
		resource_id = (TextView) textView.findViewById(R.id.id_resource);
		resource_first = (EditText) textView.findViewById(R.id.resource_first);
		resource_last = (EditText) textView.findViewById(R.id.resource_last);
		resource_grade = (EditText) textView.findViewById(R.id.resource_grade);
		
		previous_container = (ImageView) textView.findViewById(R.id.id_previous);
		previous_container.setOnClickListener(this);
		
		
		// Runs before the text watchers are attached, so filling the fields from stored details
		// does not write back into resourceDetails.
		setResourceAnswer();
		
		// Read-only views never get the id click handler, so the search cannot be opened, and all
		// three text fields are disabled.
		if (isEditable) {
			resource_id.setOnClickListener(this);
			addTextWatchers();
			resource_first.setOnFocusChangeListener(this);
			resource_last.setOnFocusChangeListener(this);
			resource_grade.setOnFocusChangeListener(this);
		} else{
			resource_grade.setEnabled(false);
			resource_first.setEnabled(false);
			resource_last.setEnabled(false);
		}
		setupMediaActions();
		setQuestionString(textView);
	}
	
	/**
	 * Each watcher creates resourceDetails on the first keystroke if the question has none, then
	 * copies the full field text into its matching property; the id and the other details are left
	 * untouched.
	 */
	private void addTextWatchers(){
		resource_first.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable ed) {
				String text = ed.toString();
				
				if(question.resourceDetails==null){
					question.resourceDetails = new ResourceDetails();
				}
				
				question.resourceDetails.firstName = text;
			}

			@Override
			public void beforeTextChanged(CharSequence sq, int start, int before,
					int count) {}

			@Override
			public void onTextChanged(CharSequence sq, int start, int before,
					int count) {}
			
		});
		
		resource_last.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable ed) {
				String text = ed.toString();
				
				if(question.resourceDetails==null){
					question.resourceDetails = new ResourceDetails();
				}
				
				question.resourceDetails.lastName = text;
			}

			@Override
			public void beforeTextChanged(CharSequence sq, int start, int before,
					int count) {}

			@Override
			public void onTextChanged(CharSequence sq, int start, int before,
					int count) {}
			
		});
		
		resource_grade.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable ed) {
				String text = ed.toString();
				
				if(question.resourceDetails==null){
					question.resourceDetails = new ResourceDetails();
				}
				
				question.resourceDetails.grade = text;
			}

			@Override
			public void beforeTextChanged(CharSequence sq, int start, int before,
					int count) {}

			@Override
			public void onTextChanged(CharSequence sq, int start, int before,
					int count) {}
			
		});
	}
	
	/**
	 * Any stored resourceDetails marks the question answered and valid, even if every field is
	 * empty; with no details the fields stay blank and the previous-incidents icon is hidden.
	 */
	private void setResourceAnswer(){
		if(question.resourceDetails!=null){
			ResourceDetails resourceDetails = question.resourceDetails;
			
			resource_id.setText(resourceDetails.resourceId);
			resource_first.setText(resourceDetails.firstName);
			resource_last.setText(resourceDetails.lastName);
			resource_grade.setText(resourceDetails.grade);
			
			// The icon needs a positive inspectionCount, a non-empty resourceInformationId, flag 2
			// or 4, and viewOnly false. For example, count 3 with flag 4 shows it unless viewOnly;
			// flag 1 always hides it.
			if(resourceDetails.inspectionCount>0&&!TextUtils.isEmpty(resourceDetails.resourceInformationId)){
				// previous incidents are only offered for inspection flags 2 and 4
				if(inspectionFlag==2||inspectionFlag==4){
					if(viewOnly){
						previous_container.setVisibility(View.GONE);
					}else{
						previous_container.setVisibility(View.VISIBLE);
					}
				}else{
					previous_container.setVisibility(View.GONE);
				}
			}else{
				previous_container.setVisibility(View.GONE);
			}
			
			// A non-empty resourceId means the details came from the search, so the typed fields
			// are locked against edits.
			if(!TextUtils.isEmpty(resourceDetails.resourceId)){
				resource_grade.setEnabled(false);
				resource_first.setEnabled(false);
				resource_last.setEnabled(false);
			}
			
			question.isAnswerValid = true;
			question.isAnswered = true;
		}else{
			previous_container.setVisibility(View.GONE);
		}
	}
	
	private void setupMediaActions(){
		if(question.uploadMedia){
			image = (ImageButton) textView.findViewById(R.id.inspection_picture_action);
			voice = (ImageButton) textView.findViewById(R.id.inspection_voice_action);
			video = (ImageButton) textView.findViewById(R.id.inspection_video_action);
			image.setOnClickListener(this);
			voice.setOnClickListener(this);
			video.setOnClickListener(this);
		}else{
			textView.findViewById(R.id.inspection_picture_action).setVisibility(View.GONE);
			textView.findViewById(R.id.inspection_voice_action).setVisibility(View.GONE);
			textView.findViewById(R.id.inspection_video_action).setVisibility(View.GONE);
		}
		
		if(question.uploadFile){
			documents = (ImageButton) textView.findViewById(R.id.inspection_documents);
			documents.setVisibility(View.VISIBLE);
			documents.setOnClickListener(this);
		}
		
		if(question.isFailedQuestion) setFailedBg();
		
		refreshMediaActions();
	}
	
	/**
	 * Replaces resourceDetails with a fresh object copied from the chosen Resource, so earlier
	 * typed values are discarded. The numeric resourceInformationId is stored as English-digit
	 * text, which showPreviousIncidents later passes on.
	 */
	private void addAnswerToQuestion(Resource resource) {
		question.isAnswered = true;
		
		ResourceDetails resourceDetails = new ResourceDetails();
		resourceDetails.resourceId = resource.resourceId;
		resourceDetails.resourceInformationId = String.format(Locale.ENGLISH, "%d", resource.resourceInformationId);
		resourceDetails.grade = resource.grade;
		resourceDetails.firstName = resource.firstName;
		resourceDetails.lastName = resource.lastName;
		resourceDetails.fullName = resource.fullName;
		resourceDetails.middleName = resource.middleName;
		resourceDetails.inspectionCount = resource.inspectionCount;
		question.resourceDetails = resourceDetails;
		
		question.isAnswered = true;

		// Unlike the restore path, this shows the icon only for flag 2 and only when editable, for
		// a resource with at least one inspection.
		if(isEditable&&question.resourceDetails.inspectionCount>0&&inspectionFlag==2)
			previous_container.setVisibility(View.VISIBLE);
		else
			previous_container.setVisibility(View.GONE);
		
		
		saveInspection();
		clearSign();
	}
	
	@Override
	protected void setFailedBg(){
		if (Build.VERSION.SDK_INT >= 21){
			resource_id.setBackground(mContext.getDrawable(R.drawable.failed_answer_bg));
		} else {
			resource_id.setBackgroundResource(R.drawable.failed_answer_bg);
		}
	}
	
	@Override
	protected void resetQuestionBg(){
		if (Build.VERSION.SDK_INT >= 21){
			resource_id.setBackground(mContext.getDrawable(R.drawable.edit_txt_bg));
		} else {
			resource_id.setBackgroundResource(R.drawable.edit_txt_bg);
		}
	}

	@Override
	public void onClick(View view) {
		// Without a network connection the search is not opened and a short toast explains why.
		if(view.getId()==R.id.id_resource){
			if(NetworkConnection.isConnectedToNetwork(mContext)){
				showResourceFragment();
			}else{
				Toast.makeText(mContext,mContext.getString(R.string.no_internet_connection),Toast.LENGTH_SHORT).show();
			}
		}else if(view.getId()==R.id.id_previous){
			showPreviousIncidents();
		}
		// Every click, including the two handled above, is also passed to the base class.
		super.onClick(view);
	}
	
	private void showPreviousIncidents(){
		Intent showIncidents = new Intent(mContext,PreviousIncidentsActivity.class);
		// The resource's information id is passed under the "selected_resource" extra.
		showIncidents.putExtra("selected_resource", question.resourceDetails.resourceInformationId);
		mContext.startActivity(showIncidents);
	}
	
	private void showResourceFragment(){
		// Registers this view as the current question in Session before the fragment opens;
		// saveResource is the public entry that takes the chosen Resource.
		Session.setCurrentQuestion(this);
		ResourceFragment fragment = new ResourceFragment();
		// Whatever is typed in the first-name field is handed to the search along with the
		// inspection id.
		fragment.setSearchResource(resource_first.getText().toString(),inspectionId);
		// mContext must be the matching activity type, otherwise the cast throws
		// ClassCastException.
		if(isAnonymous)
			fragment.show(((AnonymousIncidentActivity)mContext).getFragmentManager(),"Resource");
		else
			fragment.show(((NewInspectionActivity)mContext).getFragmentManager(),"Resource");
	}
	
	public void saveResource(Resource resource){
		// Runs before the setText calls, so if watchers are attached they write the same values
		// into the new details object rather than the old one.
		addAnswerToQuestion(resource);
		resource_id.setText(resource.resourceId);
		resource_first.setText(resource.firstName);
		resource_last.setText(resource.lastName);
		resource_grade.setText(resource.grade);
		resource_first.setEnabled(false);
		resource_last.setEnabled(false);
		resource_grade.setEnabled(false);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		saveInspection();
	}
}
