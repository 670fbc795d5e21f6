/*
 * Shows who grabbed a red-envelope bonus. onCreate asks BonusManager for the user list of the id
 * passed through newInstance, and bonusCallback turns the answer into messages for uiHandler. The
 * handler stores the result and a state (loading, loaded or no-tip), then calls showState.
 * showState does nothing until onViewCreated has bound the views; onViewCreated then replays the
 * stored state, so a result that arrives first is not lost. In the loaded state a one-shot
 * global-layout listener measures the rows and decides whether the closing tip sits below the list
 * or becomes a list footer.
 */
package com.torrovex.cmvideo.chat.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.fra.BaseFra;
import com.cmcm.user.view.RoundImageView;
import com.torrovex.cmvideo.chat.gift.BonusManager;
import com.torrovex.cmvideo.chat.gift.GrabAllBonusesResult;
import com.torrovex.cmvideo.chat.recycler.BonusUserAdapter;

import java.util.ArrayList;

/**
 * 显示红包用户列表的界面， 包含红包的内容等信息
 */
public class BonusUserListFragment extends BaseFra {
    private View bonusInfoLayout;
    private RoundImageView ownerIcon;
    private TextView resultText;
    private TextView bonusCountText;
    private ListView userList;
    private ProgressBar progressBar;
    private View noTipView;


    /**
     * Created in the constructor with no Looper argument, so it is bound to the looper of the
     * thread that constructs the fragment; every UI change from the query result goes through it.
     */
    private Handler uiHandler;
    private BonusUserAdapter userAdapter;

    /**
     * States applied by showState; the state field starts at STATE_LOADING and is replayed in
     * onViewCreated.
     */
    private static final int STATE_LOADING = 1;
    private static final int STATE_LOADED = 2;
    private static final int STATE_NO_TIP = 3;


    private View backIcon;

    private View footerView; //底部显示的footer

    //是否已创建UI
    private boolean viewsCreated;

    //界面是否已就绪
    public boolean viewsReady;


    /**
     * Set only on MSG_BONUS_QUERY, and always before the loaded state is entered, so showState can
     * read it there.
     */
    private GrabAllBonusesResult bonusResult;

    private View rootView;

    private TextView bottomText;

    /**
     * Added in the loaded state and removed at the first MSG_GET_HEIGHT, so the measurement runs
     * once per load.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * Message codes for uiHandler: query success (obj is the result), query failure, and the
     * layout measurement (obj is a Boolean).
     */
    private static final int MSG_BONUS_QUERY = 0x01;
    private static final int MSG_BONUS_QUERY_FAILED = 0x02;
    private static final int MSG_GET_HEIGHT = 0x04;

    private static final String ARG_BONUS_ID = "bonusId"; //传入参数key

    /**
     * 根据传入的bonus创建 fra
     * @param bonusId 红包ID
     * @return fra
     */
    public static BonusUserListFragment newInstance(String bonusId) {
        // onCreate reads the id back from these arguments, so the fragment must be built here;
        // with the bare constructor getArguments() would be null in onCreate.
        BonusUserListFragment fragment = new BonusUserListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_BONUS_ID, bonusId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Current UI state
     */
    private int state = STATE_LOADING;

    public BonusUserListFragment() {
        // Required empty public constructor
        viewsCreated = false;
        uiHandler = new Handler() {
            @Override
            public final void handleMessage(Message msg) {
                // Drops every message once isActivityAlive() is false, so late results do not
                // touch the views.
                if (!isActivityAlive()) {
                    return;
                }
                if (msg.what == MSG_BONUS_QUERY_FAILED) {
                    // Bonus query failed
                    state = STATE_NO_TIP;
                    showState(state);
                } else if (msg.what == MSG_BONUS_QUERY) {
                    bonusResult = (GrabAllBonusesResult) msg.obj;
                    state = STATE_LOADED;
                    showState(state);
                } else if (msg.what == MSG_GET_HEIGHT) {

                    // Removed first because addFooterView below triggers another layout; a
                    // listener still attached would measure again and could add the footer a
                    // second time.
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);

                    final boolean isMoreThanHalf = (boolean) msg.obj;
                    // True means the rows plus the tip fit inside the list's height, so the
                    // standalone bottom text is enough.
                    if (isMoreThanHalf) {
                        //内容未占满列表时 直接显示底部提示文字
                        bottomText.setVisibility(View.VISIBLE);
                        return;
                    }

                    //内容超出列表时 在列表的最底下显示提示文字
                    userList.addFooterView(footerView);
                    footerView.setVisibility(View.VISIBLE);
                    bottomText.setVisibility(View.GONE);

                }

            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts the query before any view exists; the answer comes back through bonusCallback and
        // uiHandler, and showState ignores it until onViewCreated.
        BonusManager.getInstance().queryBonusUserList(getArguments().getString(ARG_BONUS_ID), bonusCallback);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout params are not resolved against the
        // container.
        View view = inflater.inflate(R.layout.fragment_bonus_list, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Consume clicks on the root so they do not pass through
        view.findViewById(R.id.layout_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {

            }
        });

        rootView = view;

        bonusInfoLayout = view.findViewById(R.id.bonus_info_layout);
        ownerIcon = (RoundImageView) view.findViewById(R.id.owner_icon);
        resultText = (TextView) view.findViewById(R.id.result_txt);
        // Leaves 80dp of the screen width for the rest of the row; e.g. a 1080px screen at 3x
        // density gives 1080 - 240 = 840px.
        resultText.setMaxWidth(DimenUtils.getScreenWidth() - DimenUtils.dpToPx(80.0F));
        bonusCountText = (TextView) view.findViewById(R.id.users_gaveaway);
        userList = (ListView) view.findViewById(R.id.user_list);
        noTipView = view.findViewById(R.id.no_tip);

        progressBar = (ProgressBar) view.findViewById(R.id.progress_wait);
        // Starts empty; the loaded state fills it through setUsers.
        userAdapter = new BonusUserAdapter(getActivity(), new ArrayList<>());
        userList.setAdapter(userAdapter);


        backIcon = view.findViewById(R.id.icon_back);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated once and attached to the list only when the rows overflow (see MSG_GET_HEIGHT);
        // showState still toggles its visibility before that.
        footerView = inflater.inflate(R.layout.footer_bonuslist_layout, null, false);



        bottomText = (TextView) view.findViewById(R.id.bonus_bottom);

        // From here on showState may touch the views; before this it returns early.
        viewsCreated = true;
        viewsReady = true;

        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Message msg = new Message();
                msg.what = MSG_GET_HEIGHT;
                int bottomTxtHeight = bottomText.getHeight();
                int listHeight = userList.getHeight();
                // Counts each row as 50dp tall and multiplies by getCount(); e.g. with 50dp =
                // 150px and 4 rows this is 600px.
                int listHeightExcludeHead = DimenUtils.dpToPx(50.0F)*userList.getCount();
                boolean isMoreThanHalf;
                final int sum = listHeightExcludeHead + bottomTxtHeight; //整个listView加底部text的高度和
                // Continuing the example: 600px plus a 100px tip is 700px, which fits an 800px
                // list, so true; with 6 rows, 900 + 100 exceeds 800, so false and the tip moves
                // into a footer.
                if (sum <= listHeight) {
                    isMoreThanHalf = true;
                } else {
                    isMoreThanHalf = false;
                }

                msg.obj = isMoreThanHalf;
                uiHandler.sendMessage(msg);
            }
        };

        // Applies whatever state the handler stored while the views did not exist, e.g.
        // STATE_LOADED if the query finished first.
        showState(state);
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * 根据state显示不同的状态
     */
    private void showState(int state) {
        // Both guards let the handler call this before onViewCreated or after detaching; the state
        // stays in the field and is applied later.
        if (!viewsCreated) {
            return;
        }

        if (!isAdded()) {
            return;
        }

        switch (state) {
            case STATE_LOADING:
                // Show progress wheel
                progressBar.setVisibility(View.VISIBLE);
                bonusInfoLayout.setVisibility(View.INVISIBLE);
                bonusCountText.setVisibility(View.INVISIBLE);
                userList.setVisibility(View.INVISIBLE);
                noTipView.setVisibility(View.INVISIBLE);
                footerView.setVisibility(View.INVISIBLE);
                break;
            case STATE_LOADED:
                progressBar.setVisibility(View.INVISIBLE);
                bonusInfoLayout.setVisibility(View.VISIBLE);
                userList.setVisibility(View.VISIBLE);
                bonusCountText.setVisibility(View.VISIBLE);
                noTipView.setVisibility(View.INVISIBLE);

                // Bonus info part
                ownerIcon.loadImage(bonusResult.summary, R.drawable.default_icon);
                resultText.setText(getString(R.string.bonus_info_desp,bonusResult.message));
                // resultCode serves as the user count here; e.g. 3 takes the plural bonus_count
                // string.
                if(bonusResult.resultCode==0||bonusResult.resultCode==1){
                    //0或1时使用单数文案
                    bonusCountText.setText(getString(R.string.bonus_count_single, bonusResult.resultCode));
                }else{
                    bonusCountText.setText(getString(R.string.bonus_count, bonusResult.resultCode));
                }
                // User list part
                userAdapter.setUsers(bonusResult.users);

                // Measurement happens after the list lays out the new rows; its outcome comes back
                // as MSG_GET_HEIGHT.
                rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);


                break;
            case STATE_NO_TIP:
                // Show no tip view
                progressBar.setVisibility(View.INVISIBLE);
                bonusInfoLayout.setVisibility(View.INVISIBLE);
                userList.setVisibility(View.INVISIBLE);
                bonusCountText.setVisibility(View.INVISIBLE);
                noTipView.setVisibility(View.VISIBLE);
                footerView.setVisibility(View.INVISIBLE);
                break;
            default:
        }
    }

    /**
     * 查询红包用户列表的回调 (1: 成功, 2: 失败)
     */
    AsyncActionCallback bonusCallback = new AsyncActionCallback() {
        @Override
        public final void onResult(int code, Object obj) {
            // Any code other than 1 or 2 returns without a message, so the screen stays in the
            // loading state.
            Message msg;
            switch (code) {
                case 1:
                    msg = uiHandler.obtainMessage(MSG_BONUS_QUERY);
                    msg.obj = obj;
                    break;
                case 2:
                    msg = uiHandler.obtainMessage(MSG_BONUS_QUERY_FAILED);
                    break;
                default:
                    return;
            }
            uiHandler.sendMessage(msg);
        }
    };



}
