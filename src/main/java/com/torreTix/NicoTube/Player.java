/*
 * Plays one video, whose URL arrives in the launching intent, and scrolls or pins time-stamped
 * viewer comments over it. onCreate parses a domain and a video id from that URL and, only when
 * both are found, wires up the player and the comment input and starts a CommentGet task, which
 * downloads the comment list as JSON into items, sorted by video time. When that fetch succeeds or
 * gives up, playback starts and a timer fires a CommentShow task every COMMENT_SHOW_TIMER
 * milliseconds; its main-thread step creates, moves and blanks a TextView per comment from the
 * current playback position. CommentSend adds a typed comment to items at once and posts it to the
 * server. Status, set by the lifecycle callbacks, keeps any fetch, comment timer or alert from
 * starting while the activity is paused.
 */
package com.torreTix.NicoTube;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Player extends Activity {
    /**
     * Outer-instance reference for the anonymous listeners and tasks that need a Context, such as
     * the dialog builder, the MediaController and the comment TextViews.
     */
    private Player activity = this;
    /**
     * Read by getComment, showComment, alertGetCommentError and both tasks' onPreExecute; while it
     * is 0 none of them starts new work.
     */
    private int Status = 1;    //Activity status.(0=paused or destroyed/1=resumed)
	private VideoView VideoView = null;
	/**
	 * Parsed for the domain and video id in onCreate and then played.
	 */
	private String VideoURL = null;
	/**
	 * Sent as the pageurl field with every posted comment.
	 */
	private String PageURL = null;
	/**
	 * Non-null exactly while the comment tick timer runs: showComment uses it to avoid starting a
	 * second timer, and pauseComment cancels and clears it.
	 */
	private Timer timer = null;
	/**
	 * Handles of the newest tasks; each task's onPreExecute cancels itself through these when the
	 * activity is paused.
	 */
	private CommentGet commentGetTask = null;
	private CommentShow commentShowTask = null;
	private EditText CommentEdit = null;
	private Button SendButton = null;
	private LinearLayout commentLayout = null;
	/**
	 * Blanks the comment count label five seconds after it is shown; it clears itself there, or
	 * onDestroy cancels it.
	 */
	private Timer hideCommentCountTimer = null;
	/**
	 * Bound to the main thread's looper because the activity is built there; timer threads post
	 * their UI work through it.
	 */
	private Handler handler = new Handler();
	
	/**
	 * Color index 0 to 6, in the order listed on CommentItem.color; the mode buttons cycle it and
	 * CommentSend stores it with each sent comment.
	 */
	private int commentColor = 0;
	private RadioGroup commentModeSelector = null;
	private RadioButton commentModeSelector0 = null;
	private RadioButton commentModeSelector1 = null;
	private RadioButton commentModeSelector2 = null;
	
	/**
	 * videoId and domain are both non-null only when the player was set up, and they key every
	 * fetch and post; locale is the device's default locale string, stamped on sent comments and
	 * compared when filtering.
	 */
	private String videoId = null;
	private String domain = null;
	private String locale = null;
	/**
	 * Last playback position in milliseconds, written by CommentSend on its worker thread and by
	 * each CommentShow tick.
	 */
	private int Time = 0;
	
	/**
	 * Tick period in milliseconds, so the comment layer is recomputed ten times a second.
	 */
	private static final int COMMENT_SHOW_TIMER = 100;
	/**
	 * A network failure is retried until retryCount reaches this; other failures set retryCount
	 * straight to it so that onPostExecute gives up at once.
	 */
	private static final int MAX_RETRY_COUNT = 3;
	/**
	 * Comment endpoint, taken from the commentServer system property when it is set; the same
	 * address serves the GET of the list and the POST of new comments.
	 */
	private static final String COMMENT_SERVER = System.getProperty("commentServer", "http://comments.example/_je/comment");
	
	/**
	 * Toggled by menu item04; false keeps the tick timer stopped and the comment frame hidden.
	 */
	private boolean commentShow = true;
	private boolean pauseVideoWhenComment = false;
	private boolean localeFiltering = false;
	/**
	 * Set by onPause so that onResume knows to seek back to pauseTime, the position in
	 * milliseconds captured there.
	 */
	private boolean isPause = false;
	private int pauseTime = 0;
	/**
	 * Counts consecutive IO failures of the comment fetch; written from background tasks, reset on
	 * success and when the error alert is shown.
	 */
	private int retryCount  = 0;
	
	/**
	 * Kept sorted by vTime after every fetch and send. Those write it on background threads while
	 * the ticks iterate it on the main thread, so it is copy-on-write.
	 */
	private List<CommentItem> items = new CopyOnWriteArrayList<CommentItem>();
	
	/**
	 * From the intent; when it is 1 the activity finishes with RESULT_FIRST_USER as soon as the
	 * video completes, and any other value leaves it open.
	 */
	private int playState = 0;
	
	/*************************************************************************************************************
	 * Called to process key events.
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 ************************************************************************************************************/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// Back leaves with RESULT_CANCELED as the caller's result; the superclass call then
		// handles the key as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			setResult(Activity.RESULT_CANCELED);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/*************************************************************************************************************
	 * Called when window focus changed.
	 * @see android.app.Activity#onWindowFocusChanged(boolean)
	 ************************************************************************************************************/
	@Override public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
	    //when focus view to CommentEditText, shown SoftwareKeyboard.
	    if (hasFocus && CommentEdit == getCurrentFocus()){
	        // Posted through the main-thread handler, so the keyboard request runs after this
	        // callback has returned rather than inside it.
	        Message m = Message.obtain(handler, new Runnable() {
	            public void run() {
	            	InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	                imm.showSoftInput(CommentEdit, InputMethodManager.SHOW_FORCED);
	            }
	        });
	        handler.sendMessage(m);
	    }
	}
	
	/*************************************************************************************************************
	 * Called when Activity has lost focus.
	 * @see android.app.Activity#onPause()
	 ************************************************************************************************************/
	@Override
    protected void onPause() {
		Log.d("MyApp", "onPause");
		isPause = true;
		// Saved before the comment timer stops so that onResume can seek back; with no VideoView,
		// as for an unknown domain or id, it stays 0.
		pauseTime = (VideoView != null) ? VideoView.getCurrentPosition() : 0;
		pauseComment();
		
		// Cleared before the superclass call, so tasks whose onPreExecute runs from now on cancel
		// themselves.
		Status = 0;
		super.onPause();
	}

	@Override
	protected void onResume() {
    	Log.d("MyApp", "onResume");
		// Set before showComment, which does nothing while Status is 0.
		Status = 1;
		// isPause is only true after an onPause, so the first onResume after onCreate skips this;
		// playback and comments then start from CommentGet.onPostExecute instead.
		if ((isPause == true) && (VideoView != null)) {
			isPause = false;
			VideoView.seekTo(pauseTime);
			VideoView.requestFocus();
			showComment();
		}
		
        super.onResume();
    }

	/*************************************************************************************************************
	 * Called when the activity is first created.
     * @param	 savedInstanceState(If the activity is being re-initialized after previously being shut down then 
     * this Bundle contains the data it most recently supplied in onSaveInstanceState(Bundle). Note: 
     * Otherwise it is null)
	 * @see 	 android.app.Activity#onCreate(android.os.Bundle)
	 ************************************************************************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		// Both settings are written back by menu items 05 and 06, so the values chosen there are
		// read here on the next launch.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		pauseVideoWhenComment = sp.getBoolean("settingPauseVideoWhenComment", false);
		localeFiltering = sp.getBoolean("settingLocaleFiltering", false);
		
		//get info.
		Intent intent = this.getIntent();
		VideoURL = intent.getStringExtra("url");
		PageURL = intent.getStringExtra("pageUrl");
		playState = intent.getIntExtra("playState", 0);
		Log.d("Player", VideoURL);
		Log.d("Player", PageURL);
		Log.d("Player", Integer.toString(playState));

		//get locale.
		locale = Locale.getDefault().toString();
		
		//parse url and get domain and video id.
		try {
			String pattern = "http://(.+?)/";
			Pattern p = Pattern.compile(pattern); 
			Matcher m = p.matcher(VideoURL);
			while (m.find()) {
			    domain = m.group(1);
			    if (domain.indexOf("youtube") != -1) {
			    	domain = "youtube";
			    } else {
			    	domain = null;
			    }
			}
			
			// The last id= parameter made of letters and digits becomes videoId, so
			// ...&id=abc123&... gives abc123; with none, videoId stays null.
			pattern = "id=([a-zA-Z0-9]+)";
			p = Pattern.compile(pattern); 
			m = p.matcher(VideoURL);
			while (m.find()) {
			    videoId = m.group(1);
			}
			Log.d("Player", "videoId = " + videoId);
		} catch (Exception e) {
			// Any exception resets both, so the check below skips the whole setup.
			domain = null;
			videoId = null;
		}
		
		//do nothing when domain or video id is unknown.
		if ((domain != null) && (videoId != null)) {
			VideoView = findViewById(R.id.VideoView01);
			VideoView.setVideoURI(Uri.parse(VideoURL));
			// Prepared but held; CommentGet.onPostExecute calls start once comments are loaded or
			// the fetch has given up.
			VideoView.pause();		//stop play video at once.
			VideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
				@Override
				public void onCompletion(MediaPlayer mp) {
					if (playState == 1) {
						setResult(Activity.RESULT_FIRST_USER);
						finish();
					}
				}
			});
			
		    commentLayout = findViewById(R.id.linearLayout2);
		    // The input row stays hidden until menu item01 opens it.
		    commentLayout.setVisibility(View.GONE);
		    
			CommentEdit = findViewById(R.id.EditText01);
			CommentEdit.setHint("comment.");
			// Losing focus, which the send button causes through clearFocus, closes the keyboard.
			CommentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		        @Override public void onFocusChange(View v, boolean flag) {
		        	if (flag == false){
		        		hideSoftwareKeyboard();
		        	}
		        }
		    });
			
			SendButton = findViewById(R.id.Button01);
			SendButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					hideSoftwareKeyboard();	//disable SoftwareKeyboard.
					
					//send comment to GoogleAppEngine.
					String comment = CommentEdit.getText().toString();
					// An empty comment sends nothing, but the row is still cleared and closed
					// below.
					if (comment.length() > 0) {
						CommentSend sender = new CommentSend();
						sender.execute(comment);
					}
					
					//clear EditText.
					CommentEdit.setText("");
					CommentEdit.clearFocus(); //comment create on commentShowTask.onPostExecute.
			
			        commentLayout.setVisibility(View.GONE);
			        // Resumes playback only under the same setting that paused it when the row was
			        // opened.
			        if (pauseVideoWhenComment == true) {
			        	VideoView.start();
			        }
			        
			        Log.d("OnClickListener", comment);
				}
			});
		    
		    commentModeSelector = findViewById(R.id.radioGroup1);
		    commentModeSelector0 = findViewById(R.id.radio0);
		    commentModeSelector1= findViewById(R.id.radio1);
		    commentModeSelector2= findViewById(R.id.radio2);
		    // The group fires this when a different mode button becomes checked, before that
		    // button's click listener runs, because a radio button toggles its check state before
		    // calling its OnClickListener. All three buttons get their off image and commentColor
		    // becomes 6, so the click handler that follows steps it to 7, wraps it to 0 and shows
		    // the white on image: choosing a new mode by tap starts at white.
		    commentModeSelector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					Resources res = getResources();
			        commentModeSelector0.setButtonDrawable(res.getDrawable(R.drawable.btn_off_white));
			        commentModeSelector1.setButtonDrawable(res.getDrawable(R.drawable.btn_off_white_under));
			        commentModeSelector2.setButtonDrawable(res.getDrawable(R.drawable.btn_off_white_upper));
			        
				    commentColor = 6;	//default selected color is red. 
				}
		    });
		    
	        //set comment control radiobutton I.F.
		    commentModeSelector0.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
				    commentColor++;
				    if (commentColor == 7) {
				    	commentColor = 0;
				    }
					Resources res = getResources();
				    Drawable btnDrawable = null;
					switch(commentColor) {
				    case 0:	//white.
				        btnDrawable = res.getDrawable(R.drawable.btn_on_white);
				        break;	
				    case 1:	//yellow.
				        btnDrawable = res.getDrawable(R.drawable.btn_on_yellow);
				        break;	
				    case 2:	//green.
				        btnDrawable = res.getDrawable(R.drawable.btn_on_green);
				        break;	
				    case 3:	//cyan.
				        btnDrawable = res.getDrawable(R.drawable.btn_on_cyan);
				        break;	
				    case 4:	//blue.
				        btnDrawable = res.getDrawable(R.drawable.btn_on_blue);
				        break;	
				    case 5:	//magenta.
				        btnDrawable = res.getDrawable(R.drawable.btn_on_magenta);
				        break;	
				    case 6:	//red.
				        btnDrawable = res.getDrawable(R.drawable.btn_on_red);
				        break;	
				    default:
				        btnDrawable = res.getDrawable(R.drawable.btn_on_white);
					}
				    commentModeSelector0.setButtonDrawable(btnDrawable);
				}
		    });
		    // Same color cycle as the first mode button, drawn with the under images of the lower
		    // mode.
		    commentModeSelector1.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
				    commentColor++;
				    if (commentColor == 7) {
				    	commentColor = 0;
				    }
					Resources res = getResources();
				    Drawable btnDrawable = null;
					switch(commentColor) {
				    case 0:	//white.
				        btnDrawable = res.getDrawable(R.drawable.btn_on_white_under);
				        break;	
				    case 1:	//yellow.
				        btnDrawable = res.getDrawable(R.drawable.btn_on_yellow_under);
				        break;	
				    case 2:	//green.
				        btnDrawable = res.getDrawable(R.drawable.btn_on_green_under);
				        break;	
				    case 3:	//cyan.
				        btnDrawable = res.getDrawable(R.drawable.btn_on_cyan_under);
				        break;	
				    case 4:	//blue.
				        btnDrawable = res.getDrawable(R.drawable.btn_on_blue_under);
				        break;	
				    case 5:	//magenta.
				        btnDrawable = res.getDrawable(R.drawable.btn_on_magenta_under);
				        break;	
				    case 6:	//red.
				        btnDrawable = res.getDrawable(R.drawable.btn_on_red_under);
				        break;	
				    default:
				        btnDrawable = res.getDrawable(R.drawable.btn_on_white_under);
					}
				    commentModeSelector1.setButtonDrawable(btnDrawable);
				}
		    });	
		    // Same color cycle again, drawn with the upper images of the upper mode.
		    commentModeSelector2.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
				    commentColor++;
				    if (commentColor == 7) {
				    	commentColor = 0;
				    }
					Resources res = getResources();
				    Drawable btnDrawable = null;
					switch(commentColor) {
				    case 0:	//white.
				        btnDrawable = res.getDrawable(R.drawable.btn_on_white_upper);
				        break;	
				    case 1:	//yellow.
				        btnDrawable = res.getDrawable(R.drawable.btn_on_yellow_upper);
				        break;	
				    case 2:	//green.
				        btnDrawable = res.getDrawable(R.drawable.btn_on_green_upper);
				        break;	
				    case 3:	//cyan.
				        btnDrawable = res.getDrawable(R.drawable.btn_on_cyan_upper);
				        break;	
				    case 4:	//blue.
				        btnDrawable = res.getDrawable(R.drawable.btn_on_blue_upper);
				        break;	
				    case 5:	//magenta.
				        btnDrawable = res.getDrawable(R.drawable.btn_on_magenta_upper);
				        break;	
				    case 6:	//red.
				        btnDrawable = res.getDrawable(R.drawable.btn_on_red_upper);
				        break;	
				    default:
				        btnDrawable = res.getDrawable(R.drawable.btn_on_white_upper);
					}
				    commentModeSelector2.setButtonDrawable(btnDrawable);
				}
		    });	
			
		    // Starts with the keyboard closed; CommentEdit is set by now, which
		    // hideSoftwareKeyboard needs.
		    hideSoftwareKeyboard();
		    
			//get and show comment.
		    getComment();
			
	    } else {
	    	Log.d("Player", "Error unknown domain or videoid");
	    }
	}

	/*************************************************************************************************************
	 * Perform any final cleanup before an activity is destroyed.
	 * @see android.app.Activity#onDestroy()
	 ************************************************************************************************************/
	@Override
	protected void onDestroy() {
		// Stops both the tick timer and the count timer, so no further ticks or label clears are
		// scheduled after destruction.
		pauseComment();
		if (hideCommentCountTimer != null) {
			hideCommentCountTimer.cancel();
			hideCommentCountTimer.purge();
			hideCommentCountTimer = null;
		}
		Status = 0;
		super.onDestroy();
		Log.d("MyApp", "destroy");
	}
	
	/*************************************************************************************************************
	 * Called when a menu item is selected.
	 ************************************************************************************************************/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = sp.edit();
		
		switch (item.getItemId()) { 
		case R.id.item01:
		    // Opens the input row and focuses it; the video pauses only if that setting is on. An
		    // unknown domain or video id sets up no input row, so there is nothing to open.
		    if (commentLayout == null) {
		    	break;
		    }
		    commentLayout.setVisibility(View.VISIBLE);
		    CommentEdit.requestFocus();
		    if (pauseVideoWhenComment == true) {
		    	VideoView.pause();
		    }
			break;
		
		case R.id.item03:
			// CommentGet.onPreExecute first blanks the comments on screen; the list is then
			// replaced only if the download parses.
			getComment();	//reget comment and show.
			break;
			
		case R.id.item04: //comment show.
			// Hiding stops the tick timer and hides the whole comment frame; showing restarts the
			// timer through showComment, which makes the frame visible again.
			commentShow = !commentShow;
			if (commentShow == true) {
				showComment();
			} else {
				pauseComment();
				FrameLayout layout = findViewById(R.id.FrameLayout02);
		        layout.setVisibility(View.GONE);
			}
			item.setChecked(commentShow);
			break;
		
		case R.id.item05: //pause video when chat.
			// Saved to the preferences so that onCreate reads it next time, and the checkmark
			// follows the new value.
			pauseVideoWhenComment = !pauseVideoWhenComment;
			edit.putBoolean("settingPauseVideoWhenComment", pauseVideoWhenComment);
    		edit.commit();
			item.setChecked(pauseVideoWhenComment);
			break;
			
		case R.id.item06: //filtering enable/disable.
			// Saved the same way; CommentShow reads localeFiltering on every tick, so the change
			// shows on the next one.
			localeFiltering = !localeFiltering;
			edit.putBoolean("settingLocaleFiltering", localeFiltering);
    		edit.commit();
			item.setChecked(localeFiltering);
			break;
		
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/*************************************************************************************************************
	 * Called when option menu create.
	 ************************************************************************************************************/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.option, menu);
	    
        return super.onCreateOptionsMenu(menu);
	}
	
	/*************************************************************************************************************
	 * Called when Menu key pressed.
	 ************************************************************************************************************/
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checkmarks are refreshed from the fields each time the menu is about to be shown.
        menu.findItem(R.id.item05).setChecked(pauseVideoWhenComment);
        menu.findItem(R.id.item06).setChecked(localeFiltering);
        
        return super.onPrepareOptionsMenu(menu);
    }

	/*************************************************************************************************************
	 * Execute CommentGet task.
	 ************************************************************************************************************/
	private void getComment() {
		Log.d("Player", "getComment()");
		// Status is 1 until the first onPause, so the fetch started from onCreate runs. No fetch
		// starts while paused, nor for an unknown domain or video id, which has no video to start.
		if ((Status > 0) && (VideoView != null)) {
			// A fresh task every time, since an AsyncTask instance runs only once; this method is
			// also called from the worker thread of a failed fetch to retry.
			commentGetTask = new CommentGet();
			commentGetTask.execute();
		}
	}
	
	/*************************************************************************************************************
	 * Execute CommentShow task.
	 ************************************************************************************************************/
	private void showComment() {	//play comment.
		Log.d("MyApp", "showComment");
		
		// Does nothing while paused, and a second call while the timer runs returns early, so at
		// most one tick timer exists.
		if (Status > 0) {
		    if (timer != null) {
		    	return;	//timer already started.
		    }
		    
			//show comment frame.
			FrameLayout layout = findViewById(R.id.FrameLayout02);
	        layout.setVisibility(View.VISIBLE);
	        
	        //create new timer.
	        timer = new Timer(true); 
			timer.schedule(new TimerTask() {
			    @Override
			    public void run() {
			    	commentShowTask = new CommentShow();
					commentShowTask.execute();
			    }
			} , 0 , COMMENT_SHOW_TIMER);
		}
	}
	
	/*************************************************************************************************************
	 * Execute pause comment.
	 ************************************************************************************************************/
	private void pauseComment() {	//suspend comment.
		// Cancelling leaves the comment views where they are; they move again once showComment
		// starts a new timer.
		if (timer != null) {
			//destroy timer.
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}
	
	/*************************************************************************************************************
	 * Hide soft keyboard.
	 ************************************************************************************************************/
	private void hideSoftwareKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		// Needs CommentEdit, which is only set after onCreate found a known domain and id.
		imm.hideSoftInputFromWindow(CommentEdit.getWindowToken(), 0);
	}
	
	/*************************************************************************************************************
	 * Get random-number.
	 * @param	max	max random number.
	 * @param	min	min random number.
	 * @return	random number.
	 ************************************************************************************************************/
	private static int getRandom(int max, int min){
		// For max at least min this yields an integer from min to max inclusive: max 5 and min 1
		// give floor(r*5)+1, which ranges over 1 to 5.
		return (int) Math.floor(Math.random() * (max - min + 1)) + min;
	}
	
	/*************************************************************************************************************
	 * Show comment count.
	 ************************************************************************************************************/
	private void showCommentCount() {
		// Shows the comment_count label, a space, the current size of items and a period; after a
		// failed or empty fetch the count is that of the list left from before.
		StringBuilder sb = new StringBuilder();
		sb.append(getString(R.string.comment_count));
		sb.append(" ");
		sb.append(Integer.toString(items.size()));
		sb.append(".");
		TextView tv = findViewById(R.id.textView1);
		tv.setText(sb.toString());
		
		//Timer for hide comment count after few second.
		hideCommentCountTimer = new Timer(true); 
		hideCommentCountTimer.schedule(new TimerTask() {
		    @Override
		    public void run() {
		        handler.post(new Runnable() {
		            @Override
		            public void run() {
		            	TextView tv = findViewById(R.id.textView1);
		        		tv.setText("");
		        		hideCommentCountTimer.cancel();
		        		hideCommentCountTimer.purge();
		        		hideCommentCountTimer = null;
		            }
		        });
		    }
		}, 1000 * 5); //5sec
	}
	
	/*************************************************************************************************************
	 * Hide progress bar.
	 ************************************************************************************************************/
	private void hideProgressBar() {
		// Hidden once the first fetch has finished or given up.
		ProgressBar progress = findViewById(R.id.progressBar1);
		progress.setVisibility(View.GONE);
	}
	

	/*************************************************************************************************************
	 * Show alert dialog.
	 ************************************************************************************************************/
	private void alertGetCommentError() {
		// Shown only while resumed; resetting retryCount lets a later manual refetch retry again.
		if (Status > 0) {
	        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
	        alertDialog.setTitle("Error.");
	        alertDialog.setMessage(R.string.error_comment_get);
	
	        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	// OK only sets the result code for the caller; the dialog closes and the
	            	// activity stays open.
	            	setResult(Activity.RESULT_OK);
	            }
	        });
	        alertDialog.create();
	        alertDialog.show();
	        
	        retryCount = 0;
		}
	}

	/*************************************************************************************************************
	 * GAE®に通信してコメントを取得する非同期タスク。<br>
	 * 引数無し、戻り値は取得の成否。<br>
	 * コメントが取得できたらjsonをパースしてitemsリストに格納する。<br>
	 ************************************************************************************************************/
	class CommentGet extends AsyncTask<Void, Void, Boolean> {
		
		protected void onPreExecute(){	//Main-Thread.
			// getComment has just assigned this task to commentGetTask, so this cancels the task
			// itself; a task cancelled here skips doInBackground and gets onCancelled instead of
			// onPostExecute.
			if (Status == 0) {
				commentGetTask.cancel(true);
			}
			
			// Before a refetch every comment on screen is blanked and unlinked, because
			// doInBackground may replace items and the old items' views would otherwise keep
			// showing their text.
			if (items.isEmpty() != true) { //not first time execute.
				Iterator<CommentItem> i = items.iterator();
				while(i.hasNext()){
					CommentItem ci = i.next();	//get CommentItem
					if (ci.tv != null) {
						//delete TextView of Comment.
						ci.tv.setText("");
						ci.tv = null;
					}
				}
			}
			
			super.onPreExecute(); 
		} 
		
		protected void onPostExecute(Boolean result){ //Main-Thread.
			Log.d("CommentGet", "onPostExecute");
			
			// A fresh MediaController is attached on every completion, success or not; the two
			// overrides only pass through to the superclass.
			VideoView.setMediaController(new MediaController(activity) {
				@Override
				public void hide() {
					super.hide();
				}
				
				public void show() {
					super.show();
				}
			});
			
			if (result == false){
				//get comment failed.(cancel execute comment get task.)
				if (retryCount == MAX_RETRY_COUNT) {
					showCommentCount();
					hideProgressBar();
					alertGetCommentError();
					VideoView.start();	//start to play video.
					showComment();	//start comment.
				}
			} else {
				showCommentCount();
				hideProgressBar();
				VideoView.start();	//start to play video.
				showComment();	//start comment.
			}
			
			super.onPostExecute(result); 
		}
		
	    @Override
		protected Boolean doInBackground(Void... params) { //Sub-Thread.
			Log.d("CommentGet", "doInBackground");
			boolean result = true;	//success=true.
			
			// Two cond parameters filter by vid and by domain, each value wrapped in %22, the
			// URL-encoded double quote; videoId is letters and digits only and domain is youtube,
			// so neither needs further escaping.
			String URL = COMMENT_SERVER;
			URL += "?cond=" + "vid.eq.%22" + videoId + "%22";
			URL += "&cond=" + "domain.eq.%22" + domain + "%22";
			String Return = "";
			
			//ComentServerに対して通信するURLを表示する。
			Log.d("CommentGet", URL);
			
			DefaultHttpClient objHttp = new DefaultHttpClient();
			HttpParams p = objHttp.getParams();
			// 10-second limits for connecting and for each read; a timeout surfaces as an
			// IOException and takes the retry path.
			HttpConnectionParams.setConnectionTimeout(p, 10000);
			HttpConnectionParams.setSoTimeout(p, 10000); 
			HttpGet objGet = new HttpGet(URL);
			try {
				HttpResponse objResponse = objHttp.execute(objGet);
				InputStream objStream = objResponse.getEntity().getContent();
				InputStreamReader objReader = new InputStreamReader(objStream);
				BufferedReader objBuf = new BufferedReader(objReader);
				StringBuilder objJson = new StringBuilder();
				// Lines are joined without their line breaks; JSON needs none outside strings and
				// allows none inside them.
				while (true) {
					String sLine = objBuf.readLine();
					if (sLine == null) {
						break;
					}
					objJson.append(sLine);
				}
				Return = objJson.toString();
				// Success clears the retry counter for the next fetch.
				retryCount = 0;
				
			} catch (ClientProtocolException e) {
				Log.d("CommentGet", "ClientProtocolException");
				e.printStackTrace();
				result = false;
				retryCount = MAX_RETRY_COUNT;	//stop retry.

			} catch (IOException e) {
				Log.d("CommentGet", "IOException");
				e.printStackTrace();
				// At most MAX_RETRY_COUNT attempts: the counter goes to 1 and then 2, each
				// followed by a 4-second sleep on this worker thread and a retry through
				// getComment, which still checks Status; the third failure sets it to 3 and no
				// retry follows.
				if (retryCount < MAX_RETRY_COUNT) {
					retryCount++;	//count up retry count.
					
					try {
						Thread.sleep(1000 * 4);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					
					if (retryCount < MAX_RETRY_COUNT) {
						getComment();	 //retry.
						Log.d("CommentGet", "retryCount = " + retryCount);
					}
				}
				result = false;
			} finally {
				objHttp.getConnectionManager().shutdown();	//close the connection.
			}
			
			Log.d("CommentGet", Return);
			
			//parse json format return code into arraylist object.
			if (Return.length() > 0) {
				try {
					JSONArray comments = new JSONArray(Return);
					Log.d("CommentGet", Integer.toString(comments.length()));
					
					// The list is cleared only once the body parses as a JSON array; an object
					// missing any of the six fields, or with a value that cannot be read as its
					// type, is skipped alone because add comes after all the reads.
					items.clear(); //clear array of CommentItem.
					for (int ciNo = 0; ciNo < comments.length(); ciNo++) {
						CommentItem ci = new CommentItem();
						JSONObject co = comments.getJSONObject(ciNo);
						try {
							ci.tv = null;
							ci.comment = co.getString("comment");
							ci.vTime = co.getInt("vtime");
							ci.line = co.getInt("line");
							ci.color = co.getInt("color");
							ci.style = co.getInt("style");
							ci.locale = co.getString("locale");
							items.add(ci); //load in arraylist.
							
						} catch (JSONException e) {
							Log.d("CommentGet", "JSONException1");
							e.printStackTrace();
						}
					}
					
					//sort for video time.
					Collections.sort(items, new SortVideoTime());

				} catch (JSONException e) {
					Log.d("CommentGet", "JSONException2");
					e.printStackTrace();
					result = false;
					retryCount = MAX_RETRY_COUNT;	//stop retry.
				}
			}
			
			return result;
		}
    }

	/**
	 * Orders comments by ascending vTime through the difference of the two values: 1500 against
	 * 3000 gives -1500, so the comment at 1500 ms sorts first.
	 */
	class SortVideoTime implements Comparator<CommentItem> {
		public int compare(CommentItem ci0, CommentItem ci1) {
			return ci0.vTime - ci1.vTime;
		}
	}
	
	/*************************************************************************************************************
	 * GAE®に対してPOSTでコメント情報を送信する非同期タスク。<br>
	 * 引数String、戻り値無し。<br>
	 ************************************************************************************************************/
	class CommentSend  extends AsyncTask<String, Void, Void> {
		
		@Override 
		protected Void doInBackground(String... args) { //Sub-Thread.
			Log.d("CommentSend","doInBackground");

			try {
				// Runs on a worker thread with the comment text as its only argument.
				String comment = args[0];
				HttpClient objHttp = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(COMMENT_SERVER);
				
				// The comment is stamped with the current playback position in milliseconds, so it
				// shows from this point of the video for CommentShow's four-second window.
				Time = VideoView.getCurrentPosition();
				int selectMode = CommentItem.STYLE_NORMAL;
				
				//get view height.
				int height = VideoView.getHeight();
				// With a 480-pixel view, height/16 is 30 and getRandom(0, 30) computes
				// floor(r*-29)+30, which ranges over 1 to 30, so line is 30 to 900 in steps of 30;
				// it is stored and posted, while CommentShow chooses rows itself and never reads
				// it.
				int line = getRandom(0, height / 16) * (height / 16);
				
				// The checked mode button picks the style; with no button checked it falls back to
				// water-flow.
				switch (commentModeSelector.getCheckedRadioButtonId()) {
				case R.id.radio0:
					selectMode = CommentItem.STYLE_NORMAL;
					break;
					
				case R.id.radio1:
					selectMode = CommentItem.STYLE_LOWER;
					break;
					
				case R.id.radio2:
					selectMode = CommentItem.STYLE_UPPER;
					break;
					
				default:
					selectMode = CommentItem.STYLE_NORMAL;
				}
				
				
				//add commentItems.
				CommentItem ci = new CommentItem();
				ci.comment = comment;
				ci.line = line;
				ci.vTime = Time;
				ci.color = commentColor;
				ci.style = selectMode;
				ci.locale = locale;
				items.add(ci); //load in arraylist.
				
				//sort for video time.
				Collections.sort(items, new SortVideoTime());

				// The form fields carry the same keys CommentGet reads back, plus domain, vid and
				// pageurl, sent UTF-8 encoded.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("domain", domain));
				nameValuePairs.add(new BasicNameValuePair("vid", videoId));
				nameValuePairs.add(new BasicNameValuePair("locale", locale));
				nameValuePairs.add(new BasicNameValuePair("comment", ci.comment));
				nameValuePairs.add(new BasicNameValuePair("vtime", String.valueOf(ci.vTime)));
				nameValuePairs.add(new BasicNameValuePair("line", String.valueOf(ci.line)));
				nameValuePairs.add(new BasicNameValuePair("color", String.valueOf(ci.color)));
				nameValuePairs.add(new BasicNameValuePair("style", String.valueOf(ci.style)));
				nameValuePairs.add(new BasicNameValuePair("pageurl", PageURL));
	            
	            try{
	            	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
					HttpResponse response = objHttp.execute(httppost);
					int status = response.getStatusLine().getStatusCode();
					Log.v("CommentSend", "status code = " + status);
	            }catch(Exception e){
					Log.d("CommentSend", "comment send failed.");
	            }
	            
			} catch (RejectedExecutionException re) {
				Log.d("CommentShow", "Error.");
				re.printStackTrace();
			}	

			return null;
		}
	}

	/**
	 * One comment, as downloaded or as just typed: vTime is the playback position in milliseconds
	 * where it appears, tv is the TextView drawing it or null while it is off screen, and line is
	 * carried to and from the server but not used for drawing.
	 */
	private class CommentItem {
		/**
		 * Style values: 0 scrolls right to left across the frame, 1 is pinned to a free row
		 * searched from the bottom, 2 to a free row searched from the top.
		 */
		public static final int STYLE_NORMAL = 0;
		public static final int STYLE_LOWER = 1;
		public static final int STYLE_UPPER = 2;

		public String comment;
		public int line;
		public int vTime;
		public int color; //0=white/1=yellow/2=green/3=cyan/4=blue/5=magenta/6=red.
		public int style; //0=water-flow/1=lower/2=upper.
		public String locale; //ja_JP/en_US/zh_TW/zh_CN....
		public TextView tv; //created at onPostExecute.
	}

	/*************************************************************************************************************
	 * GAE®から取得したコメントの表示、時間経過によるコメント表示の更新（移動）及びコメントの消去を制御する非同期タスク。<br>
	 * 引数無し、戻り値無し。<br>
	 ************************************************************************************************************/
	class CommentShow  extends AsyncTask<Void, Void, Void> {
		
		protected void onPreExecute(){ //Main-Thread.
			// Cancels itself while paused, so that tick draws nothing.
			if (Status == 0) {
				commentShowTask.cancel(true);
			}

			super.onPreExecute(); 
		} 
		
		@Override 
		protected Void doInBackground(Void... params) { //Sub-Thread.
			// No work is done off the main thread; everything happens in onPostExecute, which
			// AsyncTask runs on the main thread where views may be touched.
			Log.d("CommentShow", "doInBackground");

			return null;
		}
		
		protected void onPostExecute(Void result){ //Main-Thread.
			Log.d("CommentShow", "onPostExecute");
			
			// Each tick recomputes the layer from the playback position: comments whose window
			// contains Time are created or moved, all others lose their view.
			if (items.isEmpty() == false) {
				try {
					FrameLayout layout = findViewById(R.id.FrameLayout02);
					
			        // The frame's size in pixels bounds the water-flow path and the number of
			        // rows.
			        int width = layout.getWidth();
			        int height = layout.getHeight();
			        
					Time = VideoView.getCurrentPosition();
					// Every comment stays on screen for playSpeed milliseconds after its vTime.
					final int playSpeed = 4000; //4 seconds.
					
					int line_height = 36;	//(36 = 20 text_size, 16 space_size).
					// The row tables start empty on every tick and are filled from the comments
					// already placed as the loop passes them, then used to find a free row for new
					// ones; a 720-pixel frame gives 720/36 = 20 rows. rowslot1 and rowslot2 track
					// water-flow rows, rowslot3 the pinned upper and lower rows, which share it.
					int [] rowslot1 = new int[height / line_height];//for text length[milli-second].
					int [] rowslot2 = new int[height / line_height];//for text space[milli-second].
					int [] rowslot3 = new int[height / line_height];//for fixed text end time[milli-second].
					Log.d("CommentGet", "height = " + Integer.toString(height));
					
					Iterator<CommentItem> i = items.iterator();
					while(i.hasNext()) {	//draw or destroy comments loop.
						CommentItem ci = i.next();	//get CommentItem
						
						// Comments from another locale are blanked and skipped, so they also claim
						// no row.
						if (localeFiltering == true) {
							if (ci.locale.equals(locale) == false) {
								if (ci.tv != null) {
									//delete TextView of Comment.
									ci.tv.setText("");
									ci.tv = null;
								}
								continue;
							}
						}
						
						// A comment with vTime 10000 is drawn while Time is 10000 to 13999.
						if ((ci.vTime <= Time) && (Time < ci.vTime + playSpeed)) {	//draw and update(move).
							if (ci.tv == null) {
								//create TextView for create.
								Log.d("CommentShow", "create ciNo = " + i);
								int color = Color.WHITE;
								switch(ci.color) {
							    case 0:	//white.
							    	color = Color.WHITE;
							    	break;
							    case 1:	//yellow.
							    	color = Color.YELLOW;
							    	break;
							    case 2:	//green.
							    	color = Color.GREEN;
							    	break;
							    case 3:	//cyan.
							    	color = Color.CYAN;
							    	break;
							    case 4:	//blue.
							    	color = Color.BLUE;
							    	break;
							    case 5:	//magenta.
							    	color = Color.MAGENTA;
							    	break;
							    case 6:	//red.
							    	color = Color.RED;
							    	break;
							    default:
							    	color = Color.WHITE;
								}
								ci.tv = new TextView(activity);
								ci.tv.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
								ci.tv.setTextSize(20);
								ci.tv.setText(ci.comment);
								ci.tv.setSingleLine(true);
								ci.tv.setShadowLayer(4, 0, 0, Color.BLACK);
								ci.tv.setTextColor(color);
								// Top padding -1 marks a new view as not yet given a row; the row
								// search below replaces it.
								ci.tv.setPadding(0, -1, 0, 0);
								// The view is added to the comment frame once and never removed;
								// when its window ends it is only blanked.
								layout.addView(ci.tv);
							} 
							
							//update position(move) for i.tv.
							int x = 0;
							if (ci.style == CommentItem.STYLE_NORMAL) {	//water-flow.
								Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
								textPaint.setTextSize(20);
								String text = ci.tv.getText().toString();
								int textWidth = (int)textPaint.measureText(text);
								
								// Slides from the right edge to fully past the left one: with
								// width 800, textWidth 200 and 2000 ms elapsed, x = 800 -
								// 1000*2000/4000 = 300; at 0 ms x is 800, at 4000 ms it is -200.
								x = width - (width + textWidth) * (Time - ci.vTime) / playSpeed;
							} else {
								x = 0;
								// Pinned comments keep a left padding of 0 and are centered
								// horizontally by the view's gravity.
								ci.tv.setGravity(Gravity.CENTER_HORIZONTAL);
							}
							
							int y = 0;
							// A top padding other than -1 means the comment got its row on an
							// earlier tick; the row is read back from it, top 72 giving row 2, and
							// recorded so new comments avoid it.
							if (ci.tv.getPaddingTop() != -1) {
								//moveAnchor.
								y = ci.tv.getPaddingTop();
								int j = y / line_height;	//get row no.
								
								// A row beyond the table, as after the frame has shrunk, is not
								// recorded.
								if (j < rowslot1.length) {	//record rowslot.
									if (ci.style == CommentItem.STYLE_NORMAL) {
										Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
										textPaint.setTextSize(20);
										String text = ci.tv.getText().toString();
										int textWidth = (int)textPaint.measureText(text);
										// w is the text width turned into time: 200 px in an 800
										// px frame gives 200*4000/800 = 1000 ms. rowslot1 becomes
										// vTime+w and rowslot2 vTime+playSpeed, when the comment
										// leaves.
										int w = textWidth * playSpeed / width;
										rowslot1[j] = ci.vTime + w;
										rowslot2[j] = ci.vTime + playSpeed;
									} else {
										rowslot3[j] = ci.vTime + playSpeed;
									}
								}
							} else {
								//initAnchor.
								if (ci.style == CommentItem.STYLE_LOWER) {
									//find rowslot3 for lower anchor.
									for (int j = (rowslot3.length - 1); j >= 0; j--) {
										if (rowslot3[j] <= ci.vTime) {
											rowslot3[j] = ci.vTime + playSpeed;
											y = j * line_height;
											
											Log.d("CommentGet", "y = " + y + " j = " + j);
											break;
										}
									}
									
								} else if (ci.style == CommentItem.STYLE_UPPER) {
									//find rowslot3 for upper anchor.
									for (int j = 0; j < rowslot3.length; j++) {
										if (rowslot3[j] <= ci.vTime) {
											rowslot3[j] = ci.vTime + playSpeed;
											y = j * line_height;
											break;
										}
									}
									
								} else if (ci.style == CommentItem.STYLE_NORMAL) {
									//find rowslot for water-flow.
									for (int j = 0; j < rowslot3.length; j++) {	//find rowslot for water-flow.
										Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
										textPaint.setTextSize(20);
										String text = ci.tv.getText().toString();
										int textWidth = (int)textPaint.measureText(text);
										int w = textWidth * playSpeed / width;
										
										if ((rowslot1[j] <= ci.vTime) && (rowslot2[j] <= ci.vTime + playSpeed - w)) {
											rowslot1[j] = ci.vTime + w;
											rowslot2[j] = ci.vTime + playSpeed;
											y = j * line_height;
											break;
										}
									}
								}
							}
							
							// When no row was free y stays 0, so the comment goes on the top row
							// and is read back as row 0 on later ticks; the top padding carries
							// both the position and the row.
							ci.tv.setPadding(x, y, 0, 0);
							Log.d("CommentShow", "moving ciNo = " + i);
							Log.d("CommentShow", "moving x = " + x);
						} else if (ci.tv != null) {
							//delete TextView of Comment.
							ci.tv.setText("");
							ci.tv = null;
							Log.d("CommentShow", "destroy ciNo = " + i);
						}
					}
				} catch (RejectedExecutionException re) {
					Log.d("CommentShow", "Error.");
				}
			
				super.onPostExecute(result); 
			}
		}
    }
}
