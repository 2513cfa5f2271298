/*
 * Shows FAQ categories as a row of equal-width tabs over a ViewPager, with one list page per
 * category from CategoryRepository and a final chat page. onCreateView first writes the launch
 * arguments into the shared ChatSession, then setupTabs builds the tab labels, the pager pages and
 * the starting selection, in that order. Tab clicks and page swipes keep currentIndex, the tab
 * text colours and an underline indicator in step. Each selection tells the ChatFragment held by
 * ActivityHolder whether the chat page is showing. Indicator moves, and the rebuild after a
 * configuration change, go through TabHandler messages rather than running directly.
 */
package com.miraro.chatbot.faq;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.miraro.chatbot.core.ChatbotSdk;
import com.miraro.chatbot.data.CategoryRepository;
import com.miraro.chatbot.data.ChatConfig;
import com.miraro.chatbot.db.model.FaqItem;
import com.miraro.chatbot.helper.ChatUtils;
import com.miraro.chatbot.helper.ResourceUtils;
import com.miraro.chatbot.helper.ScreenConstants;
import com.miraro.chatbot.helper.StringUtils;
import com.miraro.chatbot.model.ChatSession;
import com.miraro.chatbot.view.ActivityHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ClassifyFragment extends Fragment {
    /**
     * Labels in tab order: one per section title, then the localized help label for the chat page.
     * Its size is the tab count used for widths, clamping and last-tab checks.
     */
    private ArrayList<String> tabNames = new ArrayList<String>();
    /**
     * Categories loaded in onCreateView; entry i here is both tab i and pager page i.
     */
    private List<FaqItem> sections = new ArrayList<FaqItem>();
    private HorizontalScrollView scrollView;
    private LinearLayout tabContainer;
    private ViewPager viewPager;
    private TextView indicator;
    /**
     * The indicator's own LayoutParams, changed in place: width holds one tab's width and the left
     * margin slides it under the current tab.
     */
    private LinearLayout.LayoutParams indicatorParams;
    private TabHandler handler = new TabHandler(this);
    private ArrayList<Fragment> fragments;
    /**
     * Selected tab and page; written by clicks, page callbacks and highlightTab, and read again
     * when the tabs are rebuilt.
     */
    private int currentIndex = 0;
    /**
     * Last scroll fraction reported by the pager, kept so a configuration change can restore the
     * indicator mid-swipe.
     */
    private float positionOffset;
    private int screenWidth = 0;
    /**
     * One tab's width in pixels, set by buildTabs from the screen width.
     */
    private int tabWidth = 0;
    private SectionPagerAdapter pagerAdapter;
    private int showType;
    /**
     * Custom data handed to the chat page; stays null unless readArguments finds a non-empty value
     * in the arguments or in the session.
     */
    private String customData;
    /**
     * True only when the arguments carried a showConversationFlag key while showType is 0.
     */
    private boolean showConversation;
    /**
     * Requested start tab; read only for showType 0 or 3 with a session present, and clamped in
     * setupTabs.
     */
    private int defaultTabIndex;
    /**
     * Static, so shared by every instance: true while the last (chat) tab is selected, set in
     * updateSectionState only when a ChatFragment is registered.
     */
    public static boolean isLastTab = false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run first, because setupTabs and buildChatArguments read the showType,
        // defaultTabIndex, customData and showConversation values set here.
        readArguments();
        View view = inflater.inflate(ResourceUtils.getResourceId(getActivity(), "layout", "ab_op_fragment_classify"), container, false);

        scrollView = (HorizontalScrollView) view.findViewById(ResourceUtils.getResourceId(getActivity(), "id", "mColumnHorizontalScrollView_IntegralShop"));
        tabContainer = (LinearLayout) view.findViewById(ResourceUtils.getResourceId(getActivity(), "id", "mRadioGroup_content_IntegralShop"));
        viewPager = (ViewPager) view.findViewById(ResourceUtils.getResourceId(getActivity(), "id", "mViewPager_IntegralShop"));
        indicator = (TextView) view.findViewById(ResourceUtils.getResourceId(getActivity(), "id", "indicateId"));
        indicatorParams = (LinearLayout.LayoutParams) indicator.getLayoutParams();
        // Sections must be loaded before setupTabs, which derives both the tabs and the pages from
        // this list.
        sections = new CategoryRepository().getAll();
        setupTabs();

        return view;
    }

    private void readArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {

            // The locale is applied only when arguments exist and the fragment is attached, so
            // later localized lookups use the configured language.
            if (getActivity() != null) {
                String language = ChatUtils.normalizeLanguageCode(ChatConfig.getInstance().getLanguage());
                ResourceUtils.applyLocale(getActivity(), language);
            }
            // A missing showType is treated as 0.
            if (bundle.containsKey("showType")) {
                showType = bundle.getInt("showType");
            } else {
                showType = 0;
            }

            String userId;
            String serverId;
            String userName;
            String customData;
            String parseId;

            // The locals below are fallbacks: the session's current non-empty value, otherwise a
            // default (device id, "-1", "anonymous", empty custom data).
            ChatSession session = ChatbotSdk.getInstance().getUserInfo();
            if (session != null && session.getUserId() != null && !session.getUserId().equals("")) {
                userId = session.getUserId();
            } else {
                userId = ChatbotSdk.getInstance().getDeviceInfo().getDeviceId();
            }

            serverId = "-1";
            if (session != null && session.getServerId() != null && !session.getServerId().equals("")) {
                serverId = session.getServerId();
            }

            userName = "anonymous";
            if (session != null && session.getPlayerName() != null && !session.getPlayerName().equals("")) {
                userName = session.getPlayerName();
            }
            // This local shadows the field of the same name; the field is assigned through
            // this.customData below.
            customData = "";
            if (session != null && session.getCustomData() != null && !session.getCustomData().equals("")) {
                customData = session.getCustomData();
            }

            // The session is written only for showType 3 or 0 and only when a session exists;
            // other types skip every argument below, defaultTabIndex included.
            if ((3 == showType || showType == 0) && session != null) {
                session.setAvatarUrl("default_player_elva");
                // Each value follows one rule: a non-empty argument wins, else the fallback
                // computed above. For example, an empty userName argument with session name "p1"
                // keeps "p1"; with no session name it becomes "anonymous".
                if (bundle.containsKey("userName")) {
                    String argument = bundle.getString("userName");
                    if (!StringUtils.isEmpty(argument)) {
                        session.setPlayerName(argument);
                    } else {
                        session.setPlayerName(userName);
                    }
                } else {
                    session.setPlayerName(userName);
                }
                if (bundle.containsKey("userId")) {
                    String argument = bundle.getString("userId");
                    if (!StringUtils.isEmpty(argument)) {
                        session.setUserId(argument);

                    } else {
                        session.setUserId(userId);

                    }
                } else {
                    session.setUserId(userId);

                }

                if (bundle.containsKey("serverId")) {
                    String argument = bundle.getString("serverId");
                    if (!StringUtils.isEmpty(argument)) {
                        session.setServerId(argument);

                    } else {
                        session.setServerId(serverId);
                    }
                } else {
                    session.setServerId(serverId);
                }

                // Unlike the session fields, the field is left unchanged when both the argument
                // and the session value are empty.
                if (bundle.containsKey("customData")) {
                    String argument = bundle.getString("customData");
                    if (!StringUtils.isEmpty(argument)) {
                        this.customData = argument;
                    } else {
                        if (!StringUtils.isEmpty(customData)) {
                            this.customData = customData;
                        }
                    }
                } else {
                    if (!StringUtils.isEmpty(customData)) {
                        this.customData = customData;
                    }
                }

                // parseId falls back to "0" rather than to the session's earlier value.
                if (bundle.containsKey("parseId")) {
                    parseId = bundle.getString("parseId");
                    if (!StringUtils.isEmpty(parseId)) {
                        session.setParseId(parseId);

                    } else {
                        session.setParseId("0");
                    }
                } else {
                    session.setParseId("0");
                }

                if (bundle.containsKey("defaultTabIndex")) {
                    defaultTabIndex = bundle.getInt("defaultTabIndex");
                }

                // Whether the conversation is shown depends on whether the key exists, not on its
                // value. The raw value is kept as the session's conversation flag.
                if (showType == 0) {
                    if (bundle.containsKey("showConversationFlag")) {
                        showConversation = true;
                        session.setShowConversationFlag(bundle.getString("showConversationFlag"));

                    } else {
                        showConversation = false;
                        session.setShowConversationFlag("0");
                    }
                }
            }
        }
    }

    private void setupTabs() {
        // A recreated view starts from no tabs again.
        tabNames.clear();
        if (sections != null && sections.size() > 0) {
            for (FaqItem item : sections) {
                tabNames.add(item.getTitle());
            }
        }

        // The chat page always gets a tab, so the tab count is at least one when buildTabs divides
        // by it.
        tabNames.add(ResourceUtils.getLocalizedString(getActivity(), ChatConfig.getInstance().getLanguage(), ResourceUtils.getResourceId(getActivity(),"string","ab_op_help")));

        // Clamps the requested start tab. With 3 sections there are 4 tabs, so 7 becomes 3 and 2
        // stays 2; 0 or a negative value leaves currentIndex as it was.
        if (defaultTabIndex >= tabNames.size()) {
            currentIndex = tabNames.size() - 1;
        } else if (defaultTabIndex > 0) {
            currentIndex = defaultTabIndex;
        }

        // Order matters: buildTabs sets tabWidth, which selectTab copies into the indicator, and
        // setupPager must install the adapter before selectTab moves the pager.
        buildTabs();
        setupPager();
        selectTab(currentIndex);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuild the tabs for the new width after a short delay
        Message msgNew = Message.obtain();
        msgNew.what = 0;
        msgNew.arg1 = currentIndex;
        msgNew.obj = positionOffset;
        handler.sendMessageDelayed(msgNew, 300);
    }

    private void buildTabs() {
        int totalCount = tabNames.size();
        screenWidth = getScreenWidth();

        // In landscape the usable width is reduced by ScreenConstants.sideMargin.
        if (!ChatUtils.isPortrait(getActivity())) {
            screenWidth -= ScreenConstants.sideMargin;
        }

        // Integer division: 1080 px over 4 tabs gives 270 each, while 1080 over 7 gives 154,
        // leaving 2 px unused.
        tabWidth = screenWidth / totalCount;

        // Old tab views are removed so that repeated calls do not stack duplicates.
        tabContainer.removeAllViews();

        for (int index = 0; index < totalCount; index++) {
            LinearLayout.LayoutParams paramLp = new LinearLayout.LayoutParams(tabWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setText(tabNames.get(index));
            tab.setTextColor(Color.GRAY);
            if (currentIndex == index) {
                tab.setTextColor(Color.BLACK);
            }
            tabContainer.addView(tab, index, paramLp);
        }

        // The container is sized to exactly the tabs' total width, so the scroll view holds them
        // edge to edge.
        ViewGroup.LayoutParams contentLp = tabContainer.getLayoutParams();
        contentLp.width = tabWidth * totalCount;
        tabContainer.setLayoutParams(contentLp);
        // Listeners are bound again because the tab views were just recreated.
        bindTabClicks();
    }

    private void setupPager() {
        // Pages are built in the same order as tabNames, so page i matches tab i and the chat page
        // is last.
        fragments = new ArrayList<Fragment>();

        if (sections != null && sections.size() > 0) {
            for (int i = 0; i < sections.size(); i++) {
                Bundle bundle = new Bundle();
                bundle.putString("sectionID", sections.get(i).getSectionId());
                FaqListFragment fragment = new FaqListFragment();
                fragment.setArguments(bundle);
                fragments.add(fragment);
            }
        }

        ChatFragment fragment = new ChatFragment();
        fragment.setArguments(buildChatArguments());
        fragments.add(fragment);

        viewPager.removeAllViews();
        int num = tabNames.size();
        // Asks the pager to keep as many pages on each side as there are tabs, so every page stays
        // alive while swiping.
        viewPager.setOffscreenPageLimit(num);

        // The previous adapter's fragments are removed from the child fragment manager before a
        // new adapter takes over.
        if (pagerAdapter != null) {
            pagerAdapter.clearFragments();
        }
        pagerAdapter = new SectionPagerAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new PageChangeListener());
    }

    /**
     * Reads the session as readArguments left it and applies the same defaults, so the chat page
     * gets non-empty id, name, server and parse values.
     */
    private Bundle buildChatArguments() {
        String userId;
        String serverId;
        String userName;
        String parseId;

        userId = ChatbotSdk.getInstance().getUserInfo().getUserId();
        if (StringUtils.isEmpty(userId)) {
            userId = ChatbotSdk.getInstance().getDeviceInfo().getDeviceId();
        }
        userName = ChatbotSdk.getInstance().getUserInfo().getPlayerName();
        if (StringUtils.isEmpty(userName)) {
            userName = "anonymous";
        }

        serverId = ChatbotSdk.getInstance().getUserInfo().getServerId();
        if (StringUtils.isEmpty(serverId)) {
            serverId = "-1";
        }
        parseId = ChatbotSdk.getInstance().getUserInfo().getParseId();
        if (StringUtils.isEmpty(parseId)) {
            parseId = "0";
        }
        Bundle args = new Bundle();
        args.putInt("showType", showType);
        args.putString("npcName", "");
        args.putString("userName", userName);
        args.putString("userPic", "default_player_elva");
        args.putString("userId", userId);
        args.putString("serverId", serverId);
        // The flag key is added only when it was present in this fragment's own arguments;
        // otherwise the chat page gets no such key at all.
        if (showConversation) {
            args.putString("showConversationFlag", "1");
        }
        args.putString("parseId", parseId);
        args.putString("customData", customData);
        return args;
    }

    /**
     * Resets the indicator to one tab's width at margin 0; any scrolling the pager then reports
     * moves it through updateIndicator.
     */
    private void selectTab(int position) {
        highlightTab(position);
        updateSectionState(position);
        indicatorParams.width = tabWidth;
        indicatorParams.setMargins(0, 0, 0, 0);
        indicator.setLayoutParams(indicatorParams);
        viewPager.setCurrentItem(position);
    }

    private void highlightTab(int position) {
        // Does nothing while there are no pages; otherwise it colours the chosen tab black and
        // every other tab gray.
        if (fragments.isEmpty()) return;
        currentIndex = position;
        for (int i = 0; i < tabContainer.getChildCount(); i++) {
            TextView box = (TextView) tabContainer.getChildAt(i);
            box.setTextColor(Color.GRAY);
            if (i == position) {
                box.setTextColor(Color.BLACK);
            }
        }
    }

    private void bindTabClicks() {
        for (int i = 0; i < tabContainer.getChildCount(); i++) {
            TextView tab = (TextView) tabContainer.getChildAt(i);
            // The tag carries the tab's index into the shared click handler.
            tab.setTag(i);
            tab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    currentIndex = position;
                    updateSectionState(currentIndex);
                    // Highlighting is left to onPageSelected, which the pager calls when the page
                    // actually changes.
                    viewPager.setCurrentItem(position);
                }
            });
        }
    }

    private int getScreenWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * Tells the registered ChatFragment whether the chat page, always the last tab, is selected.
     * There, bot status is set true and the FAQ button hidden; on any list tab it is the reverse.
     * With 4 tabs only position 3 counts as last.
     */
    private void updateSectionState(int position) {
        ChatFragment cf = ActivityHolder.getChatFragment();
        if (cf != null) {
            int num = tabNames.size();
            if (num == 1 || position == num - 1) {
                isLastTab = true;
                cf.onBotStatus(true);
                cf.setFaqButtonVisible(false);
            } else {
                isLastTab = false;
                cf.onBotStatus(false);
                cf.setFaqButtonVisible(true);
            }
        }

    }

    /**
     * The left margin is width × (position + offset): with 270 px tabs, position 1 and offset 0.5,
     * the indicator starts at 405 px, halfway between tabs 1 and 2.
     */
    private void updateIndicator(int position, float positionOffset) {
        currentIndex = position;
        updateSectionState(currentIndex);

        // The indicator is hidden while there are no pages.
        if (fragments.isEmpty()) {
            indicator.setVisibility(View.GONE);
        } else {
            indicator.setVisibility(View.VISIBLE);
        }

        if (positionOffset == 0) {
            indicatorParams.setMargins(indicatorParams.width * position, 0, 0, 0);
        } else {
            indicatorParams.setMargins((int) (indicatorParams.width * (position + positionOffset)), 0, 0, 0);
        }
        indicator.setLayoutParams(indicatorParams);
    }


    class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            currentIndex = position;
            ClassifyFragment.this.positionOffset = positionOffset;
            // Posted through the handler rather than applied here, so the update is dropped if the
            // view is gone when it runs.
            Message msgNew = Message.obtain();
            msgNew.what = 1;
            msgNew.arg1 = position;
            msgNew.obj = positionOffset;
            handler.sendMessage(msgNew);
        }

        @Override
        public void onPageSelected(int position) {
            // Selection also updates the chat page state and the tab colours, covering swipes as
            // well as clicks.
            currentIndex = position;
            updateSectionState(currentIndex);
            highlightTab(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * Holds the fragment only through a WeakReference so that delayed messages do not keep it
     * alive. A message that arrives after the fragment was collected or its view destroyed is
     * dropped.
     */
    static class TabHandler extends Handler {
        private final WeakReference<Fragment> tabFragment;

        TabHandler(Fragment fragment) {
            tabFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (tabFragment.get() == null || tabFragment.get().getView() == null) {
                return;
            }
            switch (msg.what) {
                // Rebuild after a configuration change: new tab widths first, then selectTab
                // resets the indicator, then updateIndicator puts it back at the saved index and
                // offset.
                case 0:
                    ((ClassifyFragment) tabFragment.get()).buildTabs();
                    ((ClassifyFragment) tabFragment.get()).selectTab(((ClassifyFragment) tabFragment.get()).currentIndex);
                    ((ClassifyFragment) tabFragment.get()).updateIndicator(msg.arg1, (float) msg.obj);
                    break;
                // Scroll update posted by onPageScrolled.
                case 1:
                    ((ClassifyFragment) tabFragment.get()).updateIndicator(msg.arg1, (float) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }
}
