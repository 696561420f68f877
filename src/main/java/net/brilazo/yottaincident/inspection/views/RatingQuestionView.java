/*
 * Shows a question as a star rating bar whose star count and maximum both come from the question's
 * scaleToValue. The chosen star count is kept as the text of the question's single account answer.
 * init inflates the layout, wires the bar, restores any stored answer and sets up the media
 * buttons. After that, each user change to the bar rewrites the answer, saves the inspection and
 * clears the signature. Read-only views disable the bar, so it only displays the stored value.
 */
package net.brilazo.yottaincident.inspection.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.inspection.model.PossibleAnswer;
import net.brilazo.yottaincident.model.Question;

public class RatingQuestionView extends BaseQuestionView implements RatingBar.OnRatingBarChangeListener {

	private RatingBar rating;
	private LinearLayout ratingView;
    /**
     * Backing list handed to the question as its answer list; after the first user change,
     * question.accountPossibleAnswers is this same object.
     */
    private ArrayList<PossibleAnswer> answers = new ArrayList<>();

	public RatingQuestionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context,null);
	} 

	public RatingQuestionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context,null);
	}

	public RatingQuestionView(Context context) {
		super(context);
		init(context,null);
	}
	

	public RatingQuestionView(Context context, Question question, boolean isEditable) {
		super(context);
		this.isEditable = isEditable;
		init(context,question);
	}
	
	
	@Override
	public void setUpTags() {
		// The tag button appears only when the tag level is above 1 and tags exist. In the other
		// branch the media row is hidden when the question allows neither media nor file uploads,
		// so at tag level 2 or more that row stays visible.
		if(inspectionUpdateListener.getInspectionTagsLevel() > 1){
			if(inspectionUpdateListener.getInspectionTags()!=null&&inspectionUpdateListener.getInspectionTags().size()>0){
				questionTags = (ImageButton) ratingView.findViewById(R.id.question_tags);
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
				ratingView.findViewById(R.id.media_layout).setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void setFailedBg() {
		// Context.getDrawable(int) exists from API 21, so older devices set the same drawable
		// through setBackgroundResource.
		if (Build.VERSION.SDK_INT >= 21){
			this.findViewById(R.id.rating_answer_layout).setBackground(mContext.getDrawable(R.drawable.failed_answer_bg));
		} else {
			this.findViewById(R.id.rating_answer_layout).setBackgroundResource(R.drawable.failed_answer_bg);
		}
	}

	@Override
	protected void resetQuestionBg() {
		if (Build.VERSION.SDK_INT >= 21){
			this.findViewById(R.id.rating_answer_layout).setBackground(null);
		} else {
			this.findViewById(R.id.rating_answer_layout).setBackgroundResource(0);
		}
	}

	public void init(Context Context, Question question) {
		this.question = question;
		mContext = Context;
		ratingView = (LinearLayout)inflate(mContext, R.layout.question_rating, this);
		rating = (RatingBar)ratingView.findViewById(R.id.rating_answer);
		setQuestionString(ratingView);
		rating.setMax(question.scaleToValue); 
		rating.setNumStars(question.scaleToValue);
		// The listener is attached before setScaleProgress restores the stored value, so that
		// restore reaches onRatingChanged with fromUser false and is not saved again.
		if (isEditable) 
			rating.setOnRatingBarChangeListener(this); 
		else rating.setEnabled(false);
		setScaleProgress();
		setupMediaActions();
	}
	
	private void setupMediaActions(){
		if(question.uploadMedia){
			image = (ImageButton) ratingView.findViewById(R.id.inspection_picture_action);
			voice = (ImageButton) ratingView.findViewById(R.id.inspection_voice_action);
			video = (ImageButton) ratingView.findViewById(R.id.inspection_video_action);
			image.setOnClickListener(this);
			voice.setOnClickListener(this);
			video.setOnClickListener(this);
		}else{
			ratingView.findViewById(R.id.inspection_picture_action).setVisibility(View.GONE);
			ratingView.findViewById(R.id.inspection_voice_action).setVisibility(View.GONE);
			ratingView.findViewById(R.id.inspection_video_action).setVisibility(View.GONE);
		}
		
		if(question.uploadFile){
			documents = (ImageButton) ratingView.findViewById(R.id.inspection_documents);
			documents.setVisibility(View.VISIBLE);
			documents.setOnClickListener(this);
		}
		
		if(question.isFailedQuestion) setFailedBg();
		
		refreshMediaActions();
	}
	
	/**
	 * Reads the stored answer as a whole number of stars: answer "3" sets three stars and marks
	 * the question answered. With no list, an empty list or an empty string the bar shows 0; a
	 * non-numeric string makes parseInt throw NumberFormatException.
	 */
	private void setScaleProgress(){
		int progress = 0;
		List<PossibleAnswer> answerList = question.accountPossibleAnswers;
		if(answerList!=null&&answerList.size()>0){
			String answer = answerList.get(0).answer;
			if(answer!=null&&answer.length()>0){
				progress = Integer.parseInt(answer);
				question.isAnswered = true;
			}
		}
		rating.setRating(progress);
	}
	
	/**
	 * The first existing answer is fetched before answers is cleared, which matters once the
	 * question already holds this same list. Any other entries in the question's list are dropped,
	 * and the reused entry keeps its other fields.
	 */
	private void addAnswerToQuestion(int progress){
		PossibleAnswer answer;
        if(question.accountPossibleAnswers!=null&&question.accountPossibleAnswers.size()>0){
            answer = question.accountPossibleAnswers.get(0);
        }else{
            answer = new PossibleAnswer();
        }
        answer.answer = String.format(Locale.ENGLISH,"%d",progress);
		answers.clear();
		answers.add(answer);
		
		answer.value = true;
		
		question.isAnswered = true;
		
		question.accountPossibleAnswers = answers;
	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating,
			boolean fromUser) {
		if(fromUser){
			// The float rating is truncated toward zero, so a half-star value of 2.5 is stored as
			// "2".
			addAnswerToQuestion((int)rating);
			saveInspection();
			clearSign();
		}
	}
}
