/*
 * Shows a question as a seek bar covering scaleFromValue to scaleToValue. The bar's position is
 * stored as an offset from scaleFromValue, and a label shows the current value out of
 * scaleToValue. init restores any stored answer, sets the range and attaches the change listener
 * only when the view is editable. Every later progress change updates the label, rewrites the
 * single account answer, saves the inspection and clears the signature.
 */
package net.brilazo.yottaincident.inspection.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.inspection.model.PossibleAnswer;
import net.brilazo.yottaincident.model.Question;

public class ScaleQuestionView extends BaseQuestionView implements SeekBar.OnSeekBarChangeListener {

	private SeekBar rating;
	private TextView ratingText;
	private LinearLayout textView;
    /**
     * Backing list handed to the question as its answer list; after the first change,
     * question.accountPossibleAnswers is this same object.
     */
    private ArrayList<PossibleAnswer> answers = new ArrayList<>();

	public ScaleQuestionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context,null);
	} 

	public ScaleQuestionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context,null);
	}

	public ScaleQuestionView(Context context) {
		super(context);
		init(context,null);
	}
	

	public ScaleQuestionView(Context context, Question question, boolean isEditable) {
		super(context);
		this.isEditable = isEditable;
		init(context,question);
	}
	
	
	@Override
	public void setUpTags() {
		// The tag button appears only when the tag level is above 1 and tags exist. Otherwise the
		// media row is hidden when the question allows neither media nor file uploads.
		if(inspectionUpdateListener.getInspectionTagsLevel() > 1){
			if(inspectionUpdateListener.getInspectionTags()!=null&&inspectionUpdateListener.getInspectionTags().size()>0){
				questionTags = (ImageButton) textView.findViewById(R.id.question_tags);
				questionTags.setOnClickListener(this);
				questionTags.setVisibility(View.VISIBLE);
				if(question.questionTags!=null&&question.questionTags.size()>0){
					if(questionTags!=null){
						questionTags.setImageResource(R.drawable.ic_tags_added);
					}
				}
				if(questionTags!=null){
					questionTags.setOnClickListener(this);
				}
			}
		}else{//setup media upload forms
			if(!question.uploadMedia && !question.uploadFile){
				textView.findViewById(R.id.media_layout).setVisibility(View.GONE);
			}
		}
	}

	public void init(Context context, Question question) {
		this.question = question;
		mContext = context;
		textView =(LinearLayout) inflate(context, R.layout.question_scale, this);
		rating = (SeekBar)textView.findViewById(R.id.inspection_scale_answer);
		ratingText = (TextView)textView.findViewById(R.id.rating_text);
		setQuestionString(textView);
		
		// Runs before the listener is attached, so restoring the stored value neither stores an
		// answer nor saves the inspection.
		setScaleProgress();
		
		// Positions run from 0 to the span of the scale: for a scale of 1 to 5 the maximum is 4.
		rating.setMax(question.scaleToValue - question.scaleFromValue);
		
		if (isEditable) {
			rating.setOnSeekBarChangeListener(this);
		} else rating.setEnabled(false);
		setupMediaActions();
	}
	
	/**
	 * Subtracts scaleFromValue to get a bar position. With scaleFromValue 1 and scaleToValue 5,
	 * answer "3" gives progress 2 and the label "Scale: 3/5". No stored answer leaves progress 0,
	 * which stands for scaleFromValue, and a non-numeric answer makes parseInt throw.
	 */
	protected void setScaleProgress(){
		int progress = 0;
		List<PossibleAnswer> answerList = question.accountPossibleAnswers;
		if(answerList!=null&&answerList.size()>0){
			String answer = answerList.get(0).answer;
			if(answer!=null&&answer.length()>0){
				progress = Integer.parseInt(answer)-question.scaleFromValue;
				question.isAnswered = true;
			}
		}
		rating.setProgress(progress);
        setScaling(progress);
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
	 * fromUser is not checked, so any progress change made while the listener is attached is
	 * stored and saved.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
        setScaling(progress);
		addAnswerToQuestion(progress);
		saveInspection();
		clearSign();
	}
	
	/**
	 * Adds scaleFromValue back, so progress 2 on a scale from 1 is stored as "3". The first
	 * existing answer is read before answers is cleared because, after the first change, the
	 * question already holds this same list.
	 */
	private void addAnswerToQuestion(int progress){
		PossibleAnswer answer;
        if(question.accountPossibleAnswers!=null&&question.accountPossibleAnswers.size()>0){
            answer = question.accountPossibleAnswers.get(0);
        }else{
            answer = new PossibleAnswer();
        }
		answer.answer = String.format(Locale.ENGLISH, "%d", (progress+question.scaleFromValue));
        answers.clear();
        answers.add(answer);
		answer.value = true;
		
		question.isAnswered = true;
		
		question.accountPossibleAnswers = answers;
	}
	
	private void setScaling(int progress){
		// The label shows the real scale value, not the bar position: progress 0 on a 1-to-5 scale
		// reads "Scale: 1/5".
		ratingText.setText(String.format(Locale.ENGLISH,"Scale: %d/%d", (progress + question.scaleFromValue),question.scaleToValue));
	}

	@Override
	protected void setFailedBg(){
		// Context.getDrawable(int) exists from API 21, so older devices set the same drawable by
		// resource id.
		if (Build.VERSION.SDK_INT >= 21){
			rating.setBackground(mContext.getDrawable(R.drawable.failed_answer_bg));
		} else {
			rating.setBackgroundResource(R.drawable.failed_answer_bg);
		}
	}

	@Override
	protected void resetQuestionBg(){
		if (Build.VERSION.SDK_INT >= 21){
			// A null background, or resource 0 before API 21, removes the failed highlight
			// entirely.
			rating.setBackground(null);
		} else {
			rating.setBackgroundResource(0);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

}
