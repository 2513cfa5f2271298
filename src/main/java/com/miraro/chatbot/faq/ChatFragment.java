/*
 * Runs a chat window that is either a robot/FAQ window (showType 0) or an online conversation
 * window (showType 3). onCreate copies launch arguments into the shared ChatSession, and
 * onViewCreated runs its setup chain once per instance before starting a PollTask thread for the
 * chosen window. Text typed by the user goes through sendInput to one of three send paths chosen
 * by agentMode and ChatState.active. Messages are kept in displayMessages/historyMessages for the
 * robot window and agentMessages for the conversation, and each is redrawn on the UI thread only
 * when agentMode matches it. switchMode sets the mode flags, updateStatus sets the conversation
 * tip, and the exit paths report a CloseEvent through SdkManager.
 */
package com.miraro.chatbot.faq;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miraro.chatbot.OPActivity;
import com.miraro.chatbot.PhotoView.PhotoView;
import com.miraro.chatbot.adapter.FaqAdapter;
import com.miraro.chatbot.faq2.ChatState;
import com.miraro.chatbot.callback.event.CloseEvent;
import com.miraro.chatbot.callback.event.SendMsgEvent;
import com.miraro.chatbot.callback.event.SendTextEvent;
import com.miraro.chatbot.callback.event.UploadEvent;
import com.miraro.chatbot.core.ChatbotSdk;
import com.miraro.chatbot.core.DialogController;
import com.miraro.chatbot.core.SdkManager;
import com.miraro.chatbot.data.ChatConfig;
import com.miraro.chatbot.data.FaqRepository;
import com.miraro.chatbot.db.model.Answer;
import com.miraro.chatbot.helper.ChatFlags;
import com.miraro.chatbot.helper.ChatUtils;
import com.miraro.chatbot.helper.MessageTypeResolver;
import com.miraro.chatbot.helper.NetworkReceiver;
import com.miraro.chatbot.helper.Prefs;
import com.miraro.chatbot.helper.ResourceUtils;
import com.miraro.chatbot.helper.StringUtils;
import com.miraro.chatbot.model.ChatSession;
import com.miraro.chatbot.model.ChatSettings;
import com.miraro.chatbot.mqtt.MqttManager;
import com.miraro.chatbot.net.task.PollTask;
import com.miraro.chatbot.reward.RewardEvent;
import com.miraro.chatbot.view.ActivityHolder;
import com.miraro.chatbot.view.BaseChatFragment;
import com.miraro.chatbot.view.MessageAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * OP chat window Fragment class , use include OPActivity activity
 * 
 *
 */
public class ChatFragment extends BaseChatFragment {

	/**
	 * A single ListView serves both windows: updateAdapter fills it with displayMessages and
	 * refreshAgentList fills it with agentMessages, and agentMode decides which of them may redraw
	 * it.
	 */
	public ListView messageList;
	private TextView titleText;
	private TextView conversationText;
	private ImageView redDotIcon;
	private ImageView rewardIcon;
	private ImageButton sendButton;
	private ImageButton albumButton;
	private ImageButton voiceButton;
	private ImageButton faqButton;
	private ProgressBar loadingBar;
	private EditText inputEdit;
	/**
	 * Shown full-screen inside imageLayout; a click on it while it is visible hides it and brings
	 * chatLayout back.
	 */
	public PhotoView fullImageView;
	private LinearLayout albumLayout;
	public RelativeLayout chatLayout;
	public RelativeLayout imageLayout;

	private FaqAdapter faqAdapter;
	private ListView faqList;

	private View rootView;

	/**
	 * Robot-window messages on screen; each addMessage call appends one entry here and a
	 * separately built entry to historyMessages, so updateMessageStatus changes only the entries
	 * in this list.
	 */
	private ArrayList<ChatSettings> displayMessages = new ArrayList<ChatSettings>();
	/**
	 * Also receives addLocalMessage entries, which are never displayed; exitChat passes a filtered
	 * copy in its CloseEvent only when ChatState.active is true.
	 */
	private ArrayList<ChatSettings> historyMessages = new ArrayList<ChatSettings>();
	/**
	 * Items from onBotReply accumulate here and are converted with StringUtils.toSerializable for
	 * the CloseEvents built in handleExit and exitChat.
	 */
	private ArrayList<ChatSettings> serverMessages = new ArrayList<ChatSettings>();
	/**
	 * Conversation-window list; its size is compared with sizeBeforeSend to detect replies that
	 * came after the last upload, and entries in state 1 are moved to state 2 by
	 * markAgentMessagesSent.
	 */
	private ArrayList<ChatSettings> agentMessages = new ArrayList<ChatSettings>();
	/**
	 * Filled by setKeywordsAndTags and cleared after every text send, so keywords apply only to
	 * the message that follows them.
	 */
	private ArrayList<String> keywords = new ArrayList<>();
	private ArrayList<String> tags = new ArrayList<>();

	/**
	 * FAQ lookup source for searchFaq; created fresh in initState for each setup.
	 */
	private FaqRepository faqManager;
	private List<Answer> faqItems = new ArrayList<Answer>();
	/**
	 * Length of the FAQ question last copied into the input; searchFaq hides the list instead of
	 * searching when the text it gets has exactly this length.
	 */
	private int lastInputLength;
	/**
	 * Set by switchToConversation; while agentMode is on, handleExit uses it to return to the
	 * robot window instead of closing the activity.
	 */
	public boolean returnFromSearch;

	/**
	 * whether the user is online chat
	 */
	public boolean agentMode;
	/**
	 * Set by switchMode states 1 and 3; updateStatus and updateConversationTip use it to show the
	 * conversation tip.
	 */
	public boolean manualMode;
	/**
	 * Last state passed to switchMode; setConversationTipVisible keeps the tip hidden while it
	 * equals 2.
	 */
	private int loginStep;
	/**
	 * True only when a speech recognizer was found in setupListeners; setFragmentState brings the
	 * voice button back only then.
	 */
	private boolean voiceSupported;
	/**
	 * Show window type 0-robot windows 3- online chat windows
	 */
	private int showType;
	/**
	 * Created once and reused; registered on the application context in onResume and unregistered
	 * in onPause.
	 */
	private NetworkReceiver networkReceiver;
	/**
	 * While true, every text change is saved under "draftTxt" in Prefs; it is turned on when the
	 * conversation window opens and turned off when handleExit goes back to the robot window.
	 */
	private boolean draftEnabled;
	/**
	 * Records whether ChatState.active was true at switchToConversation; onResumeChat reads it
	 * once to set returnFromSearch and then clears it.
	 */
	private boolean openedFromPush;

	/**
	 * Outcome of checkSystemMessage over the newest replies: the last reply of talk type 1 that is
	 * not at index 0 decides it, and a "System" sender turns it off.
	 */
	private boolean rewardVisible;
	/**
	 * agentMessages size recorded at sendUpload; it stays 0 until the first upload, and the reward
	 * and unanswered checks then look only at entries beyond it.
	 */
	private int sizeBeforeSend;
	private boolean noNewReply;
	/**
	 * Set once markAgentMessagesSent runs; after that, updateStatus may hide the tip when offline
	 * with nothing unanswered.
	 */
	private boolean sendConfirmed;
	/**
	 * Set by switchMode(3) and cleared whenever the conversation window is entered or resumed;
	 * only while it is set can showConversationTip show the red dot.
	 */
	private boolean unreadPending;

	private boolean wasTalkingToBot;
	/**
	 * Set when the conversation opens or an agent joins; markAgentMessagesSent consumes it to go
	 * back to the robot window once the chat is no longer open.
	 */
	public boolean reopenPending;

	/**
	 * When set, onResumeChat does nothing
	 */
	public static boolean closing = false;
	/**
	 * Static, so it is shared across instances; it is copied to Prefs under "unreadCount" each
	 * time the conversation window is entered.
	 */
	public static int unreadCount;

	/**
	 * Updates the log flag and reads the launch arguments
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		updateLogEnabled();
		readArguments();
	}

	/**
	 * Log output follows the ChatFlags setting; with no attached activity the SDK flag keeps its
	 * previous value.
	 */
	private void updateLogEnabled() {
		if (getActivity() != null) {
			if (ChatFlags.isLogDisabled(getActivity())) {
				ChatbotSdk.getInstance().setLogEnabled(false);
			} else {
				ChatbotSdk.getInstance().setLogEnabled(true);
			}
		}
	}

	/**
	 * Applies the locale and copies the launch arguments into the chat session
	 */
	private void readArguments() {
		Bundle args = getArguments();
		if (args != null) {
			if (getActivity() != null) {
				ResourceUtils.applyLocale(getActivity(), ChatUtils.normalizeLanguageCode(ChatConfig.getInstance().getLanguage()));
			}

			// A missing key means the robot window (0).
			if (args.containsKey("showType")) {

				showType = args.getInt("showType");
			} else {
				showType = 0;
			}
			// The fallbacks are read from the session before any setter runs, so an argument that
			// is missing or empty keeps the earlier value: the user id falls back to the device
			// id, the server id to "-1" and the player name to "anonymous".
			ChatSession jsHelp = ChatbotSdk.getInstance().getUserInfo();
			String customerId = "";
			if (jsHelp != null && jsHelp.getUserId() != null && !jsHelp.getUserId().equals("")) {
				customerId = jsHelp.getUserId();
			} else {
				customerId =  ChatbotSdk.getInstance().getDeviceInfo().getDeviceId();
			}
			String serverId = "-1";
			if (jsHelp != null && jsHelp.getServerId() != null && !jsHelp.getServerId().equals("")) {
				serverId = jsHelp.getServerId();
			}
			String playerName = "anonymous";
			if (jsHelp != null && jsHelp.getPlayerName() != null && !jsHelp.getPlayerName().equals("")) {
				playerName = jsHelp.getPlayerName();
			}
			String  userlableStr="";
			if (jsHelp != null && jsHelp.getCustomData() != null && !jsHelp.getCustomData().equals("")) {
				userlableStr=jsHelp.getCustomData();
			}

			// Only show types 0 and 3 write into the session, and only when a session exists; any
			// other type leaves it untouched.
			if (3 == showType || showType == 0) {
				if (jsHelp != null) {
					jsHelp.setAvatarUrl("default_player_elva");
					
					if (args.containsKey("userName")) {
						String tmpName = args.getString("userName");
						if (!StringUtils.isEmpty(tmpName)) {
							jsHelp.setPlayerName(tmpName);
						} else {
							jsHelp.setPlayerName(playerName);
						}
					} else {
						jsHelp.setPlayerName(playerName);
					}
					
		    		if (args.containsKey("userId")) {
		    			String tmpId = args.getString("userId");
		    			if (!StringUtils.isEmpty(tmpId)) {
		    				jsHelp.setUserId(tmpId);
		    			} else {
		    				jsHelp.setUserId(customerId);
		    			}
		    		} else {
		    			jsHelp.setUserId(customerId);
		    		}
		    		
		    		if (args.containsKey("serverId")) {
		    			String tmpId = args.getString("serverId");
		    			if (!StringUtils.isEmpty(tmpId)) {
		    				jsHelp.setServerId(tmpId);
		    			} else {
		    				jsHelp.setServerId(serverId);
		    			}
		    		} else {
		    			jsHelp.setServerId(serverId);
		    		}
		    		
		    		// The customData argument wins when it is non-empty; otherwise the session
		    		// keeps its previous custom data, and if that is empty too it is set to "".
		    		if (args.containsKey("customData")) {
		    			String tmpId = args.getString("customData");
		    			if (!StringUtils.isEmpty(tmpId)) {
		    				jsHelp.setCustomData(tmpId);
		    			} else {
		    				if(!StringUtils.isEmpty(userlableStr)){
		    					jsHelp.setCustomData(userlableStr);
                            } else{
                            	jsHelp.setCustomData("");
                            }
		    			}
		    		} else {
		    			if(!StringUtils.isEmpty(userlableStr)){
		    				jsHelp.setCustomData(userlableStr);
		    			} else{
		    				jsHelp.setCustomData("");
		    			}
		    		}
		    		
		    		// Both a missing and an empty parseId store "0".
		    		if (args.containsKey("parseId")) { 
		    			String tmpId = args.getString("parseId");
		    			if (!StringUtils.isEmpty(tmpId)) {
		    				jsHelp.setParseId(tmpId);
		    			} else {
		    				jsHelp.setParseId("0");
		    			}
		    		} else {
		    			jsHelp.setParseId("0");
		    		}
		    		
		    		// Only the robot window takes this flag; the argument is stored as given, even
		    		// when it is empty.
		    		if (showType == 0) {
		    			if (args.containsKey("showConversationFlag")) {
		    				String tmpflag = args.getString("showConversationFlag");
		    				jsHelp.setShowConversationFlag(tmpflag);
		    			} else {
		    				jsHelp.setShowConversationFlag("0");
		    			}
		    		}
				}
			}
		}
	}

	/**
	 * Registers the touch listener that hides the keyboard and inflates the layout
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// The activity forwards its touches here; on each finger-down outside the focused EditText
		// the keyboard is hidden.
		OPActivity.TouchListener listener = new OPActivity.TouchListener() {
			public void onTouch(MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (getActivity() != null && ChatUtils.isTouchOutsideEditText(getActivity().getCurrentFocus(),event)) {
						ChatUtils.hideKeyboard(getActivity());
					}
				}
			}
		};

		// The host activity must be an OPActivity; any other host makes this cast throw
		// ClassCastException.
		if (getActivity() != null) {
			((OPActivity) getActivity()).setTouchListener(listener);
		}

		// The inflated view is kept as rootView in onViewCreated, so when the view is created
		// again the same hierarchy, lists and listeners are reused.
		if (rootView == null) {
			return inflater.inflate(ResourceUtils.getResourceId(getActivity(), "layout",
					"ab_op_main_message"), container, false);
		} else {
			return rootView;
		}
	}



	/**
	 * View创建完毕后,执行： 初始化数据 获取控件实例 设置控件事件 按显示类型打开窗口
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// A kept rootView means setup has already run; returning here stops the lists from being
		// cleared and a second poll thread from starting.
		if (rootView != null) {
			return;
		}

		// The order matters: initState creates faqAdapter before the listeners use it, bindViews
		// fills the fields that setupListeners reads, and applyShowType starts polling last.
		rootView = view;

		// init states
		initState();

		// bind views
		bindViews();

		// setup listeners
		setupListeners();

		// handle params
		applyShowType();
	}

	
	/**
	 * 初始化数据
	 */
	private void initState() {
		// Setting a theme here affects only views inflated afterwards.
		if (getActivity() != null) {
			getActivity().setTheme(android.R.style.Theme_Holo_Light_DarkActionBar);
		}
		// Bitmap cache manager
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getActivity()));

        // bind to static holder
		ActivityHolder.setFragment(this);

        // reset manager for new session
		SdkManager.getInstance().enableLogin();

		// Every list starts empty, and the same four lists are cleared again in onDestroy.
		serverMessages.clear();
		agentMessages.clear();
		displayMessages.clear();
		historyMessages.clear();

        // session flags
		ChatFlags.setSessionKey("");
		// These session values are set to the same empty state that onDestroy restores.
		ChatFlags.setSessionFlag(false);
		ChatState.sending = false;

        // FAQ
		faqManager = new FaqRepository();
		faqAdapter = new FaqAdapter(getActivity());
	}

	/**
	 * 绑定ViewXML页面中的控件
	 */
	private void bindViews() {
		// from activity
		if (getActivity() != null) {
			// Title, tip, red dot, reward, FAQ button and loading bar come from the activity
			// layout rather than the fragment view, so they stay null when no activity is
			// attached.
			titleText = (TextView) getActivity().findViewById(ResourceUtils.getResourceId(getActivity(), "id",
							"tv_op_title"));
			conversationText = (TextView) getActivity().findViewById(ResourceUtils.getResourceId(getActivity(),
							"id", "tv_op_conversation"));

			redDotIcon = (ImageView) getActivity().findViewById(ResourceUtils.getResourceId(getActivity(), "id",
							"iv_op_reddot_alert"));

			rewardIcon = (ImageView) getActivity().findViewById(ResourceUtils.getResourceId(getActivity(), "id",
							"iv_conversation_reward"));
			faqButton = (ImageButton) getActivity().findViewById(ResourceUtils.getResourceId(getActivity(), "id",
							"ib_op_faqlist"));
			loadingBar = (ProgressBar) getActivity().findViewById(ResourceUtils.getResourceId(getActivity(), "id",
							"pb_loading_op"));
		}
		
		// from fragment root view
		albumLayout = (LinearLayout) rootView.findViewById(ResourceUtils.getResourceId(getActivity(), "id",
						"ab__open_albumParent"));
		// The remaining views belong to the fragment's own layout and are looked up on rootView.
		messageList = (ListView) rootView.findViewById(ResourceUtils.getResourceId(getActivity(),"id","ab__msg_list"));
		sendButton = (ImageButton) rootView.findViewById(ResourceUtils.getResourceId(getActivity(),"id","ab__input_send_btn"));
		albumButton = (ImageButton) rootView.findViewById(ResourceUtils.getResourceId(getActivity(),"id", "ab__open_album"));
		voiceButton = (ImageButton) rootView.findViewById(ResourceUtils.getResourceId(getActivity(),"id", "ab__chat_word_voice"));
		inputEdit = (EditText) rootView.findViewById(ResourceUtils.getResourceId(getActivity(), "id","ab__input_edit"));
		chatLayout = (RelativeLayout) rootView.findViewById(ResourceUtils.getResourceId(getActivity(),"id", "rl_id1"));
		imageLayout = (RelativeLayout) rootView.findViewById(ResourceUtils.getResourceId(getActivity(), "id", "rl_id2"));
		fullImageView = (PhotoView) rootView.findViewById(ResourceUtils.getResourceId(getActivity(), "id", "imageViewFull"));
		faqList = (ListView) rootView.findViewById(ResourceUtils.getResourceId(getActivity(), "id", "lv_alert_faq"));
	}

	/**
	 * 注册空间的事件，为控件绑定操作事件
	 */
	private void setupListeners() {
		// A null title falls back to the default title.
		if (ChatbotSdk.getInstance().getTitleInfo().getTitle() != null) {
			titleText.setText(ChatbotSdk.getInstance().getTitleInfo().getTitle());
		} else {
			titleText.setText(ChatbotSdk.getInstance().getTitleInfo().getDefaultTitle());
		}

		if (getActivity() != null && ChatUtils.hasSpeechRecognizer(getActivity())) {
			voiceSupported = true;
			voiceButton.setVisibility(View.VISIBLE);
		} else {
			voiceButton.setVisibility(View.GONE);
		}
		
		voiceButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				
					// Request code 2 is handled by the speech case in onActivityResult.
					ChatUtils.startSpeechRecognition(getActivity(), 2);

			}
		});

		sendButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				sendInput();
			}
		});

		albumButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				// Request code 1 sends the picked image to the storage-permission step in
				// onActivityResult.
				startActivityForResult(intent, 1);
			}
		});

		rewardIcon.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// reward callback
				RewardEvent eventReward = new RewardEvent();
				// The reward callback fires before the dialog is shown.
				SdkManager.getInstance().runCallbackTask(eventReward);
				DialogController.getInstance().showDialog(getActivity());

			}
		});

		fullImageView.reset();

		fullImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (fullImageView.getVisibility() == View.VISIBLE) {
					chatLayout.setVisibility(View.VISIBLE);
					imageLayout.setVisibility(View.GONE);
					fullImageView.setVisibility(View.GONE);
				}
			}
		});

		faqList.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Copies the chosen question into the input with the cursor at its end, records
				// its length for searchFaq, then hides and empties the suggestions.
				if (faqItems != null && faqItems.size() > 0) {
					String question = faqItems.get(position).getText();
					lastInputLength = question.length();
					inputEdit.setText(question);
					inputEdit.setSelection(lastInputLength);
					faqList.setVisibility(View.GONE);
					faqItems.clear();
				}
			}
		});

		inputEdit.addTextChangedListener(new TextWatcher() {
			// Holds the CharSequence passed to beforeTextChanged; afterTextChanged measures it and
			// onTextChanged searches with it.
			private CharSequence editBefore;
			private boolean limitWarningShown = false;

			public void afterTextChanged(Editable s) {
				// Any exception here is printed and ignored so that typing is not interrupted.
				try {
					// The warning fires once, when the old text passes the page-size limit, and
					// the limitWarningShown flag keeps it from repeating on every keystroke.
					if (editBefore.length() > ChatConfig.getPageSize() && !limitWarningShown) {
						ChatUtils.showTextLimitToast(getActivity());
						inputEdit.setTextColor(Color.RED);
						limitWarningShown = true;
					}
					// The red colour is cleared once the text is back within the page-size limit.
					if (editBefore.length() <= ChatConfig.getPageSize()) {
						limitWarningShown = false;
						inputEdit.setTextColor(Color.BLACK);
					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				editBefore = s;
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The draft is saved on every keystroke, so the latest text survives leaving the
				// window.
				if (draftEnabled) {
					Prefs.putString("draftTxt", s.toString());
				}
				// FAQ suggestions are searched only in the robot window.
				if (!s.equals("") && showType == 0) {
					searchFaq(editBefore.toString());
				}
				// The button state is recomputed after every change, so length limits take effect
				// as the user types.
				updateSendButton();
			}
		});

		// restoreDraft acts only when showType is 3, which at this point comes from the launch
		// arguments.
		restoreDraft();
		updateSendButton();
	}
	
	/**
	 * Posts the search to the UI thread so that it can change the list's visibility and adapter
	 * whatever thread calls it.
	 */
	private void searchFaq(final String s) {
		if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						try {
							// For example, after a 12-character question has been picked, any
							// 12-character text hides the list instead of running a new search.
							if (StringUtils.isEmpty(s) || s.length() == lastInputLength) {
								faqList.setVisibility(View.GONE);
								return;
							}
							// searchText is static, so every FaqAdapter sees the latest query.
							FaqAdapter.searchText = s;
							faqItems = faqManager.getCategoryItems(s);
							// Empty entries and duplicates are removed first, so a list left empty
							// by filtering stays hidden.
							if (faqItems != null) {
								faqItems = StringUtils.removeDuplicates(StringUtils.removeEmpty(faqItems));
							}
							if (faqItems != null && faqItems.size() > 0) {
								faqList.setVisibility(View.VISIBLE);
								faqAdapter.setData(faqItems);
								faqList.setAdapter(faqAdapter);
							} else {
								faqList.setVisibility(View.GONE);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
		}
	}
	
	/**
	 * The button is enabled only when the trimmed length is between 1 and the page size; if
	 * getPageSize() returned 200, "  hi " (trimmed length 2) would enable it and 201 characters
	 * would disable it.
	 */
	private void updateSendButton() {
		int length = inputEdit.getText().toString().trim().length();
		if (length != 0 && length <= ChatConfig.getPageSize()) {
			sendButton.setEnabled(true);
			sendButton.getBackground().setAlpha(255);
		} else {
			// Only an enabled button is switched off, so the dimmed alpha is applied once per
			// change of state.
			if (sendButton.isEnabled()) {
				sendButton.setEnabled(false);
				sendButton.getBackground().setAlpha(80); 
			}
		}
	}
	
	/**
	 * showType 0 starts the robot session and 3 starts the conversation; any other value starts
	 * neither.
	 */
	private void applyShowType() {
        if (showType != 0) {
            if (showType == 3) {
                startConversationSession();
            }
        } else {
            startChatSession();
        }
	}

	/**
	 * A session that is still active is reset first, and every call then starts a new PollTask(0)
	 * thread.
	 */
	public void startChatSession() {
		showType = 0;
		if (ChatState.active) {
			ChatState.reset();
		}
		PollTask pollTask = new PollTask(0);
		Thread pollThread = new Thread(pollTask, "窗口一");
		pollThread.start();
	}

	/**
	 * Enters the online chat window
	 */
	public void startConversationSession() {
        // Shows the album input, turns on draft saving, saves unreadCount, and starts a
        // PollTask(3) thread.
        showType = 3;
		showInputArea();
		draftEnabled = true;
		Prefs.putInt("unreadCount", unreadCount);
		PollTask pollTask = new PollTask(3);
		Thread pollThread = new Thread(pollTask, "窗口一");
		pollThread.start();
	}

	/**
	 * A disabled send button means the input is empty or too long, so nothing is sent.
	 */
	private void sendInput() {
		if (ChatFlags.isActivityReady(getActivity())) {
			if (!sendButton.isEnabled()) {
				return;
			}

			// agentMode sends into the agent list with a SendMsgEvent; an active ChatState records
			// the text with ChatState.setLastText and fires no callback; otherwise the text is
			// shown in the robot list and a SendTextEvent fires.
			if (agentMode) {
				sendMessage(false, "");
			} else if (ChatState.active) {
				sendBotMessage(false, "");
			} else {
				sendAgentMessage(false, "");
			}
		}
	}

	/**
	 * 点击发送按钮发送消息，转人工服务时，传递false，第二个参数为"",表示发送的是消息输入框中的内容
	 * 为发送图片到服务器时，传递true和服务器返回的图片路径
	 * @param img
	 * @param src
	 */
	public void sendMessage(boolean img, String src) {
		if(ChatFlags.isActivityReady(getActivity())) {
			String typeStatus = "0";
			ChatSession jsHelp = ChatbotSdk.getInstance().getUserInfo();
			String message = "";
			Map<String, String> message_item = new HashMap<String, String>();
			// Text comes from the input, which is then cleared; an image uses the server path in
			// src with imgFlag "1" and typeStatus "1".
			if(!img) {
				if (inputEdit == null) {
					return;
				}
				message = inputEdit.getText().toString();
				inputEdit.setText("");
				keywords.clear();
				tags.clear();
                message_item.put("msg", message);
			} else {
				typeStatus = "1";
				message_item.put("imgFlag", "1");
				message = src;
                message_item.put("msg", message);
			}
			
			if(!img) {
				// Only text is echoed into the agent list; an image message adds nothing here.
				addAgentMessage(jsHelp.getPlayerName(), jsHelp.getAvatarUrl(), message_item, 0);
			}
			if(getActivity() != null) {
				ChatUtils.hideKeyboard(getActivity());
			}
			// The MqttManager statics record the last message before the callback fires, so
			// handlers can read them.
			MqttManager.lastTypeStatus = typeStatus;
			MqttManager.anonymous = false;
			MqttManager.lastMessage = message;
			SendMsgEvent eventSendMsg = new SendMsgEvent(message,typeStatus);
			SdkManager.getInstance().runCallbackTask(eventSendMsg);
		}
	}

	/**
	 *点击发送按钮发送消息，非转人工服务时，传递false，第二个参数为"",表示发送的是消息输入框中的内容
	 * 为发送图片到服务器时，传递true和服务器返回的图片路径
	 * @param img
	 * @param src
	 */
	private void sendBotMessage(boolean img, String src) {
		// Unlike the other send paths, this one fires no SDK callback and hands the text to
		// ChatState.setLastText instead.
		ChatSession jsHelp = ChatbotSdk.getInstance().getUserInfo();
		String message = "";
		Map<String, String> message_item = new HashMap<String, String>();
		if(!img) {
			if (inputEdit == null) {
				return;
			}
			message = inputEdit.getText().toString();
			inputEdit.setText("");
			if (faqList != null) {
				faqList.setVisibility(View.GONE);
			}
			keywords.clear();
			tags.clear();
		} else {
			message_item.put("imgFlag", "1");
			message = src;
		}
        message_item.put("msg", message);
		
		if(!img) {
			addMessage(jsHelp.getPlayerName(), jsHelp.getAvatarUrl(), message_item , 0);
		}

		if(getActivity() != null) {
			ChatUtils.hideKeyboard(getActivity());
		}
		// For an image, src is recorded here without being shown in the list.
		ChatState.setLastText(message);
	}

	
	 /**
	  * 发送消息给人工服务
	  * @param question
	  */
	public void sendHumanMessage(String question) {
		// Shows the question in the robot list, fires a non-anonymous SendTextEvent, then clears
		// the input on the UI thread.
		if(!ChatFlags.isActivityReady(getActivity())) {
			return ;
		}
		MqttManager.anonymous = false;
        MqttManager.lastTypeStatus = "0";
        MqttManager.lastMessage = question;
		Map<String, String> message_item = new HashMap<String, String>();
        message_item.put("msg", question);
		addMessage(ChatbotSdk.getInstance().getUserInfo().getPlayerName(), ChatbotSdk.getInstance().getUserInfo().getAvatarUrl(),message_item, 0);
		// 转人工后，也进行回调
        SendTextEvent eventSendText = new SendTextEvent(question,
                "0", false);
		SdkManager.getInstance().runCallbackTask(eventSendText);
		clearInput();
        keywords.clear();
        tags.clear();	
	}


	/**
	 * 转人工之后清空输入框
	 */
	private void clearInput() {
		// runOnUiThread lets this be called from any thread.
		if(getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try {
						inputEdit.setText("");
						faqList.setVisibility(View.GONE);
						faqItems.clear();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * 纯文本发送给机器人
	 * @param question
	 */
	public void sendPlainMessage(String question) {
		// Has no activity check, fires no callback and leaves the input as it is; it only shows
		// the text and records it in ChatState.
		Map<String, String> message_item = new HashMap<String, String>();
		message_item.put("msg", question);
		addMessage(ChatbotSdk.getInstance().getUserInfo().getPlayerName(), ChatbotSdk.getInstance().getUserInfo().getAvatarUrl(), message_item, 0);
		ChatState.setLastText(question);
		keywords.clear();
        tags.clear();
	}

	/**
	 * Adds nothing to any list; the path goes out as an anonymous SendTextEvent with type "0".
	 */
	public void sendImageUrl(String path) {
		if(!ChatFlags.isActivityReady(getActivity())) {
			return ;
		}
		if (inputEdit == null) {
			return;
		}
        MqttManager.anonymous = true;
        MqttManager.lastTypeStatus = "0";
        MqttManager.lastMessage = path;
		inputEdit.setText("");
		keywords.clear();
        tags.clear();
		if(getActivity() != null) {
			ChatUtils.hideKeyboard(getActivity());
		}
		SendTextEvent eventSendText = new SendTextEvent(path,"0", true);
		SdkManager.getInstance().runCallbackTask(eventSendText);
	}



	private void sendAgentMessage(boolean img, String src) {
		if(ChatFlags.isActivityReady(getActivity())) {
			String typeStatus = "0";
			ChatSession jsHelp = ChatbotSdk.getInstance().getUserInfo();
			String question = "";
			Map<String, String> message_item = new HashMap<String, String>();
			// This path always sends as non-anonymous.
			boolean isAnonymous = false;
			if(!img) {
				if (inputEdit == null) {
					return;
				}
				question = inputEdit.getText().toString();
				inputEdit.setText("");
				if (faqList != null) {
					faqList.setVisibility(View.GONE);
				}
				keywords.clear();
				tags.clear();
			} else {
				typeStatus = "1";
				question = src;
				message_item.put("imgFlag", "1");
			}
			MqttManager.lastTypeStatus = typeStatus;
			MqttManager.anonymous = isAnonymous;
			MqttManager.lastMessage = question;
			
            message_item.put("msg", question);
			if(!img) {
				addMessage(jsHelp.getPlayerName(), jsHelp.getAvatarUrl(), message_item, 0);
			}
			if(getActivity() != null) {
				ChatUtils.hideKeyboard(getActivity());
			}

            SendTextEvent eventSendText = new SendTextEvent(question,
                    typeStatus, isAnonymous);
			SdkManager.getInstance().runCallbackTask(eventSendText);
		}
	}

	/**
	 * Updates every entry whose id matches, not only the first, and only entries still in state 1:
	 * status 2 gives 3, and 1 or any other value gives 2. A non-empty sessionId also sets server
	 * flag 1.
	 */
	public void updateMessageStatus(String messageId, int status, String sessionId) {

		for (int i = 0; i < displayMessages.size(); i++) {
			ChatSettings message = displayMessages.get(i);
			if (messageId.equals(message.getMessageId())) {
				if (1 == message.getState()) {
					if (1 == status) {
						message.setState(2);
					} else if (2 == status) {
						message.setState(3);
					} else {
						message.setState(2);
					}

					if (sessionId != null && !sessionId.equals("")) {
						message.setServerFlag(1);
						message.setSessionId(sessionId);
					}
				}
			}
		}
		refreshList();
	}

	/**
	 * 回调用户发送消息成功
	 *
	 * @param sessionId
	 */
	public void markAgentMessagesSent(String sessionId, String sessionKey) {
		// Every state-1 agent entry becomes 2; a session key is stored only when a session id is
		// present as well.
		sendConfirmed = true;
		for (int i = 0; i < agentMessages.size(); i++) {
			ChatSettings message = agentMessages.get(i);
			if (1 == message.getState()) {
				message.setState(2);

				if (sessionId != null && !sessionId.equals("")) {
					message.setServerFlag(1);
					message.setSessionId(sessionId);
					if (sessionKey != null && !sessionKey.equals("")) {
						message.setSessionKey(sessionKey);
					}
				}
			}
		}
		refreshAgentList();
		// When the agent chat has closed, the window returns to robot mode: switchMode(1), then
		// the robot list is redrawn and the input shown.
		if (reopenPending) {
			if (!ChatbotSdk.getInstance().isChatOpen()) {
				reopenPending = false;
				switchMode(1);
				updateAdapter();
				setFragmentState(true);
			}
		}
	}

	//显示机器人回复消息
	public void onBotReply(final Map<String,String> message, ArrayList<ChatSettings> items) {
		// serverMessages is extended on the calling thread; the reply itself is added on the UI
		// thread as talk type 1 from "Bot".
		if (items != null && items.size() > 0) {
			serverMessages.addAll(items);
		}
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					addMessage("Bot", "", message, 1);
				}
			});
		}
	}
	public void sendMapMessage(final Map<String,String> message) {
		// Nickname and avatar are read on the calling thread, before the message is posted to the
		// UI thread.
		final String nickname = ChatbotSdk.getInstance().getUserInfo().getPlayerName();
		final String url = ChatbotSdk.getInstance().getUserInfo().getAvatarUrl();
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					addMessage(nickname, url, message, 0);
				}
			});
		}
	}

	/**
	 * Goes into history only, with no display and no redraw.
	 */
	public void addLocalMessage(final Map<String,String> message) {
		String nickname = ChatbotSdk.getInstance().getUserInfo().getPlayerName();
		String url = ChatbotSdk.getInstance().getUserInfo().getAvatarUrl();
		historyMessages.add(StringUtils.buildMessage(nickname, url, message, 0));
	}
	
	public void addMessage(String nickname, String url, Map<String,String> message, int talktype) {
		// Each list gets its own buildMessage result.
		displayMessages.add(StringUtils.buildMessage(nickname, url, message, talktype));
		historyMessages.add(StringUtils.buildMessage(nickname, url, message, talktype));

		refreshList();
	}
	
	/**
	 * In agentMode the conversation list owns the screen, so the robot list is not redrawn.
	 */
	private void refreshList() {
		if (!agentMode) {
			updateAdapter();
		}
	}
	
	private void updateAdapter() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try {
						// The reward icon belongs to the conversation window and is hidden
						// whenever the robot list is drawn.
						rewardIcon.setVisibility(View.GONE);
						messageList.setAdapter(new MessageAdapter(getActivity(), displayMessages));
						// The newest message is selected, so the list shows the end.
						messageList.setSelection(displayMessages.size() - 1);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	//昵称回复
	public void onNicknameReply(final Map<String,String> message) {
		// The sender is the "nickname" value, or empty when that key is absent; the message goes
		// into the agent list as talk type 1.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					String nickname = "";
					if (message.containsKey("nickname")) {
						nickname = message.get("nickname");
					}
					addAgentMessage(nickname, "", message, 1);
				}
			});
		}
	}

	/**
	 * 在人工聊天列表中添加用户消息
	 * @param eventCount
	 * @param agentMap
	 */
	public void sendLocalMessage(int eventCount, final Map<String, String> agentMap) {
		// The user's message goes into the agent list as talk type 0 on the UI thread.
		final String nickname = ChatbotSdk.getInstance().getUserInfo().getPlayerName();
		final String url = ChatbotSdk.getInstance().getUserInfo().getAvatarUrl();
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					addAgentMessage(nickname, url, agentMap, 0);
				}
			});
		}
	}

	public void addAgentMessage(String nickname, String url, Map<String, String> message, int talkType) {
		agentMessages.add(StringUtils.buildAgentMessage(nickname, url, message,
            talkType));
		// The tip is updated on every added agent message, while the list itself is redrawn only
		// in agentMode.
		updateConversationTip();
		refreshAgentList();
	}
	
	private void refreshAgentList() {
		if (!agentMode) {
			return;
		}
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try {
						// The tip is hidden whenever the conversation list is shown; an empty list
						// leaves the current adapter in place.
						hideConversationTip();
						 if(MqttManager.isRewardEnabled()){
							 updateRewardIcon();
						 }
						if (agentMessages != null && agentMessages.size() > 0) {
							messageList.setAdapter(new MessageAdapter(getActivity(), agentMessages));
							messageList.setSelection(agentMessages.size() - 1);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Shows the reward icon when new non-system replies arrived
	 */
	private void updateRewardIcon() {
		// With fewer than two messages the icon is left as it is; for example, if sizeBeforeSend
		// is 4 and the list now has 6 entries, only indices 4 and 5 are checked, and equal sizes
		// hide the icon.
		int totalMessageSize = agentMessages.size();
		if (totalMessageSize > 1) {
			if (totalMessageSize == sizeBeforeSend) {
				noNewReply = true;
			}
			else {
				noNewReply = false;
			}
			if (noNewReply) {
				rewardIcon.setVisibility(View.GONE);
			}
			else {
				// With no upload yet (0), the whole list is scanned; if no reply in range
				// qualifies, rewardVisible keeps its previous value.
				if (sizeBeforeSend > 0) {
					for (int i = sizeBeforeSend; i < totalMessageSize; i++) {
						checkSystemMessage(i);
					}

				}
				else {
					for (int i = 0; i < totalMessageSize; i++) {
						checkSystemMessage(i);
					}
				}
				// reward button: a "System" line last hides it
				if (rewardVisible) {
					rewardIcon.setVisibility(View.VISIBLE);
				} else {
					rewardIcon.setVisibility(View.GONE);
				}

			}
		}
		
	}
	private void checkSystemMessage(int i) {
		ChatSettings agentMessage = agentMessages.get(i);
		if (agentMessage == null) {
			return;
		}
		int type = agentMessage.getTalkType();
		// Index 0 is skipped and only talk type 1 counts; a sender of "System", in any letter
		// case, hides the reward and any other sender shows it.
		if(type == 1 && i != 0){
			String senderName = agentMessage.getSenderName();
			if (senderName == null) {
				senderName = "";
			}
			if (senderName.equalsIgnoreCase("System")) {
				rewardVisible = false;
			}
			else {
				rewardVisible = true;
			}
			
		}
	}

	public void onAgentJoin() {
        // Marks the chat open and asks for a switch back once it closes; the placeholder added
        // below starts in state 1, so markAgentMessagesSent will move it to 2.
        ChatbotSdk.getInstance().setChatOpen(true);
		reopenPending = true;
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					// add a type 10 item to the agent list
                    ChatSettings jsAgentMessage = new ChatSettings();
					jsAgentMessage.setMessageType(10);
					jsAgentMessage.setState(1);
					agentMessages.add(jsAgentMessage);
					refreshAgentList();
				}
			});
		}
	}

	public void setKeywordsAndTags(String rawKeywords, String rawTags) {
		if (rawKeywords != null && !rawKeywords.equals("")) {
			// Splits on a literal '|'; for example "a|b||" gives ["a","b"] because String.split
			// drops trailing empty strings. A null or empty input leaves the list unchanged.
			String[] items = rawKeywords.split("\\|");
			keywords.clear();
			for (int i = 0; i < items.length; i++) {
				keywords.add(items[i]);
			}
		}
		if (rawTags != null && !rawTags.equals("")) {
			String[] items = rawTags.split("\\|");
			tags.clear();
			for (int i = 0; i < items.length; i++) {
				tags.add(items[i]);
			}
		}
	}

	/**
	 * Switch chat mode
	 * @param state 0, 1 and 3 show the robot window, 4 opens the conversation,
	 *            other values show the online chat window
	 */
	public void switchMode(int state) {
		// The locale is applied again because this can run after a configuration change.
		if (getActivity() != null) {
			ResourceUtils.applyLocale(getActivity(), ChatUtils.normalizeLanguageCode(ChatConfig.getInstance().getLanguage()));
		}
		
		// State 4 returns before updateStatus; openConversation then calls switchMode(2) on the UI
		// thread, which sets loginStep to 2.
		loginStep = state;

		if (state == 0) {
			showType = 0;
			agentMode = false;
            manualMode = false;
		} else if (state == 1) {
			showType = 0;
			// With unread messages waiting, state 1 becomes state 3 with an unread count of at
			// least 1; the recursive call sets loginStep to 3 and runs updateStatus.
			if (ChatbotSdk.getInstance().hasUnread) {
				if (ChatbotSdk.getInstance().getUnreadCount() == 0) {
                    ChatbotSdk.getInstance().setUnreadCount(1);
				}
				switchMode(3);

				return;
			} else {
				agentMode = false;
				manualMode = true;
			}
		} else if (state == 3) {
			showType = 0;
			agentMode = false;
			manualMode = true;
			// State 3 allows the red dot and the bot-status tip.
			unreadPending = true;
			wasTalkingToBot = true;
		} else if (state == 4) {
			openConversation();
			return;
			
		} else {
			// State 2 and any other value not handled above select the agent window and reset the
			// unread count.
			showType = 3;
			agentMode = true;
			manualMode = false;
            ChatbotSdk.getInstance().setUnreadCount(0);
		}

		updateStatus(state);
	}

	private void updateStatus(final int status) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try {
						// The red dot is shown only for state 3 while the tip is visible.
						if (status == 3 && conversationText.getVisibility() == View.VISIBLE) {
							redDotIcon.setVisibility(View.VISIBLE);
						} else {
							redDotIcon.setVisibility(View.GONE);
						}
						// Back in the robot window with unanswered agent messages, the tip is
						// shown and the conversation opens at once.
						if (status == 0 && hasUnansweredMessage()) {
							showConversationTip();
							openConversation();
                        } else if (manualMode && faqButton.getVisibility() != View.VISIBLE
                                && MqttManager.autoConnect) {
                            // After a confirmed send, the tip is hidden only when offline, with
                            // nothing unanswered and not in state 3; otherwise it is shown.
                            if (sendConfirmed) {
                                if (!StringUtils.isNetworkAvailable()
                                    && !hasUnansweredMessage() && status != 3) {
                                    hideConversationTip();
                                } else {
                                    showConversationTip();
                                }
                            } else {
                                showConversationTip();
                            }
                        } else {
                            hideConversationTip();
                        }
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		}
	}

	public void setConversationTipVisible(final boolean visible) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
                    try {
                        // loginStep 2 (agent window) keeps the tip hidden even when asked to show
                        // it.
                        if (visible && loginStep != 2 && MqttManager.autoConnect) {
                        showConversationTip();
                    } else {
                        hideConversationTip();
                    }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
				}
			});
		}
	}

	public void onBotStatus(final boolean isOnline) {

		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
                    try {
                        // With the bot online and autoConnect on, the tip is shown only outside
                        // agentMode, and only when state 3 was reached earlier or the network is
                        // up.
                        if (isOnline && MqttManager.autoConnect) {
                        if (wasTalkingToBot && !agentMode) {
                            showConversationTip();
                        } else if (StringUtils.isNetworkAvailable()
                                && !agentMode) {
                            showConversationTip();
                        } else {
                            hideConversationTip();
                        }
                    } else {
                        hideConversationTip();
                    }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
				}
			});
		}
	}
	
	private void showConversationTip() {
        // Only the robot window shows the tip; the red dot also needs unreadPending and an unread
        // count above 0.
        if (showType == 0) {
            conversationText.setVisibility(View.VISIBLE);
            conversationText.setText(ResourceUtils.getResourceId(getContext(),
                    "string", "goto_Elva"));
            if (unreadPending) {
                if (ChatbotSdk.getInstance().getUnreadCount() > 0) {
                    redDotIcon.setVisibility(View.VISIBLE);
                }
            }
        }
	}

	private void hideConversationTip() {
		conversationText.setVisibility(View.GONE);
		redDotIcon.setVisibility(View.GONE);
	}

	public void openConversation() {
		// Posts switchToConversation to the UI thread and swallows any exception it throws.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
                    try {
                        switchToConversation();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
				}
			});
		}
	}

	/**
	 *机器人界面到客服界面的转移
	 * @param view
	 */
	public void onConversationShowClick(final View view) {

        // Unlike openConversation, this runs switchToConversation on the calling thread, then
        // hides the clicked view and the FAQ list.
        showType = 3;
            switchToConversation();
            StringUtils.hideView(view);
            faqList.setVisibility(View.GONE);
            draftEnabled = true;
            restoreDraft();
    }

	private void restoreDraft() {
		// Only the conversation window restores the saved draft, with the cursor placed at its
		// end.
		if (showType == 3) {
			String savedDraft = Prefs.getString("draftTxt");
			inputEdit.setText(savedDraft);
			inputEdit.setSelection(savedDraft.length());
		}
	}

	//机器人界面到客服界面转移
	private void switchToConversation() {
        // showType must be 3 before restoreDraft runs, and switchMode(2) must turn on agentMode
        // before refreshAgentList, because that method returns early when agentMode is off.
        showType = 3;
		// The timestamp of the newest agent message is stored in ChatConfig.
		if (agentMessages.size() > 0) {
			ChatConfig.getInstance().setTimeStamp(agentMessages.get(agentMessages.size() - 1).getTimeStamp());
		}
		Prefs.putInt("unreadCount", unreadCount);
		if (ChatState.active) {
			openedFromPush = true;
		} else {
			openedFromPush = false;
		}
		// Lets markAgentMessagesSent bring back the robot window once the agent chat closes.
		reopenPending = true;
		restoreDraft();
		showInputArea();
		switchMode(2);
		refreshAgentList();
		returnFromSearch = true;
		unreadPending = false;

	}

    /**
     * Handles leaving the chat window.
     */
	public void handleExit() {
		// In agentMode on the last tab, a conversation reached through switchToConversation goes
		// back to the robot window and otherwise the activity closes with a type-2 CloseEvent;
		// every other case goes through exitChat.
		if (getActivity() != null) {
			if (agentMode) {
				if (ClassifyFragment.isLastTab) {
					closing = false;
					reopenPending = false;
					// The draft is dropped and the input cleared before switching, so the robot
					// window starts empty.
					if (returnFromSearch) {
						draftEnabled = false;
						inputEdit.setText("");
						showType = 0;
						switchMode(1);
						refreshList();	
						setFragmentState(true);
						showConversationTip();
					} else {
                        // The static holder is cleared before finish().
                        CloseEvent eventClose = new CloseEvent(2, "", null, StringUtils.toSerializable(serverMessages));
                        SdkManager.getInstance().runCallbackTask(eventClose);
						ActivityHolder.setFragment(null);
						getActivity().finish();
					}
				} else {
					exitChat();
				}
			} else {
				exitChat();
			}
		}
	}
	
	private void exitChat() {
		reopenPending = false;
		// The type is resolved from the messages on screen; history is attached only while
		// ChatState.active is true.
		String messageType = MessageTypeResolver.resolveType(displayMessages);
        CloseEvent closeEvent;
		if (ChatState.active) {
            closeEvent = new CloseEvent(1, messageType, StringUtils.filterValid(historyMessages), StringUtils.toSerializable(serverMessages));

        } else {
            closeEvent = new CloseEvent(1, messageType, null, StringUtils.toSerializable(serverMessages));

        }

        SdkManager.getInstance().runCallbackTask(closeEvent);
		ActivityHolder.setFragment(null);
		// Callers must have checked getActivity(); handleExit does so before calling this.
		getActivity().finish();
	}

	public void setFragmentState(final boolean visible) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					// The album area shows only in agentMode, while input and send are shown in
					// both modes; the voice button returns only when it is supported.
					if (visible) {
						if (agentMode) {
							showInputArea();
						} else {
							hideInputArea();
						}
						if (inputEdit.getVisibility() != View.VISIBLE) {
							inputEdit.setVisibility(View.VISIBLE);
						}
						
						if (sendButton.getVisibility() != View.VISIBLE) {
							sendButton.setVisibility(View.VISIBLE);
						}
						if (voiceSupported && voiceButton.getVisibility() != View.VISIBLE) {
							voiceButton.setVisibility(View.VISIBLE);
						}
					} else {
						ChatUtils.hideKeyboard(getActivity());
						if (inputEdit.getVisibility() != View.GONE) {
							inputEdit.setVisibility(View.GONE);
						}
						hideInputArea();
						if (sendButton.getVisibility() != View.GONE) {
							sendButton.setVisibility(View.GONE);
						}
						if (voiceButton.getVisibility() != View.GONE) {
							voiceButton.setVisibility(View.GONE);
						}
					}
				}
			});
		}
	}

	public void onResumeChat() {
		// A set static closing flag makes this a no-op.
		if (closing) {
			return;
		}
		
		if (agentMessages.size() > 0) {
			ChatConfig.getInstance().setTimeStamp(agentMessages.get(agentMessages.size() - 1).getTimeStamp());
		}
		// Forces the agent window, then redraws its list; resume sets returnFromSearch only once
		// after a switch made while ChatState was active.
		switchMode(2);

		refreshAgentList();
		if (openedFromPush) {
			returnFromSearch = true;
			openedFromPush = false;
		} else {
			returnFromSearch = false;
		}
		unreadPending = false;
	}
	
	public void sendUpload(final int userId, final JSONArray array,
						   final String sign) {
		// The list size recorded before the upload lets updateRewardIcon and hasUnansweredMessage
		// count only later replies; the chat is then marked closed.
		if (ChatFlags.isActivityReady(getActivity())) {
			UploadEvent eventUpload = new UploadEvent(userId, array, sign);
			SdkManager.getInstance().runCallbackTask(eventUpload);
			sizeBeforeSend = agentMessages.size();
			rewardIcon.setVisibility(View.GONE);
            ChatbotSdk.getInstance().setChatOpen(false);
		}
	}

	public void sendImageMessage(final String url) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try {
						// agentMode sends through sendMessage and otherwise through
						// sendAgentMessage; with img true neither adds the image to a list.
						if (agentMode) {
							sendMessage(true, url);
						} else {
							sendAgentMessage(true, url);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		}
	}

	public void setFaqButtonVisible(final boolean visible) { 
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try {
						if (visible) {
							faqButton.setVisibility(View.VISIBLE);
						} else {
							faqButton.setVisibility(View.GONE);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		}
	}

	public int getShowType() {
		return showType;
	}


	public void clearAgentMessages() {
		// Does not redraw; callers refresh the list themselves if needed.
		if (agentMessages != null) {
			agentMessages.clear();
		}
	}
	
	public boolean isAgentMode() {
		return agentMode;
	}

	private void showInputArea() {
		// The album layout is set every time, while the button is changed only when its visibility
		// differs.
		albumLayout.setVisibility(View.VISIBLE);
		if (albumButton.getVisibility() != View.VISIBLE) {
			albumButton.setVisibility(View.VISIBLE);
		}
	}

	private void hideInputArea() {
		albumLayout.setVisibility(View.GONE);
		if (albumButton.getVisibility() != View.GONE) {
			albumButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The conversation is connecting: its input stays hidden until the login answer shows it
	 * again (setFragmentState(true)).
	 */
	public void onConnecting() {
		// Only the conversation window hides its input here.
		if (showType == 3) {
			setFragmentState(false);
		}
	}

	public void showLoading() {
		// Posted to the UI thread so that poll or network threads may call it.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try {
						loadingBar.setVisibility(View.VISIBLE);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		}
	}
	
	public void hideLoading() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try {
						loadingBar.setVisibility(View.GONE);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Whether the agent list holds messages that were not there before the last upload
	 * @return
	 */
	private boolean hasUnansweredMessage() {
		// Empty list: false. After an upload (sizeBeforeSend > 0): true only when the list has
		// grown. Otherwise two or more entries: true.
		boolean unanswered = false;
		if (agentMessages != null && agentMessages.size() > 0) {
			int totalMessageSize = agentMessages.size();
			if (sizeBeforeSend > 0) {
				if (totalMessageSize > sizeBeforeSend) {
					unanswered = true;
				}
			}
			else {
				// A single entry counts as unanswered unless it is from "System" or has talk type
				// 1; a null entry counts as unanswered.
				if (totalMessageSize == 1) {
					ChatSettings jsAgentMessage = agentMessages.get(0);
					if (jsAgentMessage != null) {
						int type = jsAgentMessage.getTalkType();
						String senderName = jsAgentMessage.getSenderName();
						if (senderName == null) {
							senderName = "";
						}
						if (senderName.equalsIgnoreCase("System")) {
							unanswered = false;
						}
						else {
							if (1 == type) {
								unanswered = false;
							}
							else {
								unanswered = true;
							}
						}
					}
					else {
						unanswered = true;
					}
				}
				else {
					unanswered = true;
				}
			}
		}
		return unanswered;
	}
	
	private void updateConversationTip() {
		// The conversation tip shows only on the last tab and only with autoConnect on.
		if (ClassifyFragment.isLastTab) {
			// Any one of manual mode, an available network or an unanswered message is enough, but
			// only when autoConnect is on.
			if (manualMode || StringUtils.isNetworkAvailable()
					|| hasUnansweredMessage()) {
				if (MqttManager.autoConnect) {
					setConversationTipVisible(true);
					return;
				}
			}
			setConversationTipVisible(false);
		} else {
			setConversationTipVisible(false);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The SDK language is applied again, so a configuration change does not revert the locale.
		if (getActivity() != null) {
			ResourceUtils.applyLocale(getActivity(), ChatUtils.normalizeLanguageCode(ChatConfig.getInstance().getLanguage()));
		}
	}


	@Override
	public boolean onBackPressed() {
		// Back is always consumed; handleExit decides whether to close or go back to the robot
		// window.
		handleExit();
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {

				case 1:
					// A picked image goes to the permission step with code 3.
					ChatUtils.requestStoragePermissionThenRun(getActivity(), data, 3);
					break;

				case 2:
					// The first recognition result is appended to the current text, e.g. "hi " +
					// "there" gives "hi there", with the cursor at the end.
					ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					if (result != null && result.size() > 0) {
						StringBuffer stringBuffer = new StringBuffer(inputEdit.getText().toString());
						stringBuffer.append(result.get(0));
						inputEdit.setText(stringBuffer.toString());
						inputEdit.setSelection(stringBuffer.length());
					}
					break;

				default:
					break;
			}
		}
	}


	@Override
	public void onResume() {
		super.onResume();

		// The static holder is rebound on each resume, undoing the clear done by the exit paths.
		ActivityHolder.setFragment(this);

		updateConversationTip();

		if (networkReceiver == null) {
			networkReceiver = new NetworkReceiver();
		}
		IntentFilter intentFilter = new IntentFilter();  
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        if (getActivity() != null) {
            // Registered on the application context, which is the same context onPause unregisters
            // from.
            getActivity().getApplicationContext().registerReceiver(networkReceiver, intentFilter);
        }
	}

	@Override
	public void onPause() {
		super.onPause();
        
        if (getActivity() != null) {
            getActivity().getApplicationContext().unregisterReceiver(networkReceiver);
        }
	}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The resolver statics go back to "0" here and again in onDestroy.
        ChatbotSdk.getInstance().setLogEnabled(false);
		MessageTypeResolver.overrideType = "0";
		MessageTypeResolver.typeSeven = "0";
		MessageTypeResolver.typeEight = "0";
    }

    /**
     * Resets the session state when the fragment is destroyed
     */
	@Override
	public void onDestroy() {
		super.onDestroy();
        // Turns off autoConnect and sends a type-2 CloseEvent with no message data, even when an
        // exit path has already sent one.
        MqttManager.autoConnect = false;
        
        ChatFlags.setSessionFlag(false);
        ChatState.sending = false;

        CloseEvent eventClose = new CloseEvent(2, "", null,null);
        SdkManager.getInstance().runCallbackTask(eventClose);

        ChatbotSdk.getInstance().setLogEnabled(false);

        // clear temp data
		serverMessages.clear();
		// Clears the lists that the exit CloseEvents were built from.
		agentMessages.clear();
		displayMessages.clear();
		historyMessages.clear();
        
        ChatFlags.setSessionKey("");
		MessageTypeResolver.overrideType = "0";
		MessageTypeResolver.typeSeven = "0";
		MessageTypeResolver.typeEight = "0";
	}

}
