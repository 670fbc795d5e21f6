package com.cmcm.live.presenter;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cmcm.BloodEyeApplication;
import com.cmcm.live.adpter.TriviaMsgAdapter;
import com.cmcm.live.bean.BaseTriviaBean;
import com.cmcm.live.bean.BlankChatBean;
import com.cmcm.live.bean.TriviaChatBean;
import com.cmcm.live.callback.IChatDisplay;
import com.cmcm.live.im.IMRoute;
import com.cmcm.shorts.R;
import com.ralviria.recordlib.service.util.LogHelper;

import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TriviaChatPresenter implements IMRoute {
  private IChatDisplay chatDisplay;
  private boolean autoScroll = true;
  private RecyclerView  recyclerView;
  private TriviaMsgAdapter adapter;
  private TextView newMsgTipView;
  private int newMsgCount;
  private int curVisiblePosition;
  private List<BaseTriviaBean> cacheDataList;
  private List<BaseTriviaBean> mDataList;
  private Runnable scrollToBottomTask;

  public TriviaChatPresenter(RecyclerView recyclerView,TextView newMsgTipView,IChatDisplay chatDisplay) {
    this.recyclerView = recyclerView;
    this.newMsgTipView = newMsgTipView;
    this.chatDisplay = chatDisplay;
    this.newMsgTipView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        refreshList();
      }
    });
    adapter = createAdapter();

    if(adapter != null){
      if(recyclerView!=null){
        LinearLayoutManager layoutManager = new LinearLayoutManager(chatDisplay.getContext());
        layoutManager.setAutoMeasureEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
          @Override
          public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if(newState == RecyclerView.SCROLL_STATE_DRAGGING){
              if(TriviaChatPresenter.this.chatDisplay!=null){
                TriviaChatPresenter.this.chatDisplay.clearChat();
              }

            }else if(newState == RecyclerView.SCROLL_STATE_IDLE){
              RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
              if (layoutManager instanceof LinearLayoutManager) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                curVisiblePosition = linearLayoutManager.findLastVisibleItemPosition();
              }
              //新消息数余值清零
              if(mDataList.size() - 1 == curVisiblePosition){
                newMsgCount = 0;
                updateNewMsgTip();
              }
              LogHelper.d("zxhtest_chat","onScrollStateChanged mDataList.size() " + mDataList.size()
                                                 + " mCurVisibleItemPosition " + curVisiblePosition);
            }

          }

          @Override
          public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
          }
        });
      }
      recyclerView.smoothScrollToPosition(mDataList.size()-1);
    }
    scrollToBottomTask = new Runnable() {
      @Override public void run() {
        refreshList();
        autoScroll = true;
        if(TriviaChatPresenter.this.newMsgTipView!=null)
        TriviaChatPresenter.this.newMsgTipView.setVisibility(View.GONE);
      }
    };
    recyclerView.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
          // A finger drag cancels any pending jump to the bottom; returning false lets the
          // RecyclerView still handle the touch.
          handler.removeCallbacks(scrollToBottomTask);
          autoScroll = false;
        }
        return false;
      }
    });

  }

  private TriviaMsgAdapter createAdapter(){
      if (chatDisplay != null) {
        TriviaMsgAdapter adapter = new TriviaMsgAdapter(chatDisplay.getContext());
        initAdapterData(adapter);
        return adapter;
    }
    return null;
  }

  private void initAdapterData(TriviaMsgAdapter adapter){
    mDataList = new ArrayList<>();
    cacheDataList = new CopyOnWriteArrayList<>();
    // Six blank rows sit at the top of the list before any message arrives.
    for(int i = 0;i < 6;i++){
      BlankChatBean entity = new BlankChatBean();
      mDataList.add(entity);
    }
    // The adapter shares this list, so later changes to mDataList show up after
    // notifyDataSetChanged.
    adapter.items = mDataList;
  }


  public final void addData(BaseTriviaBean beans) {
    LogHelper.d("zxhtest_chat","addData bean "+((TriviaChatBean)beans).content);
    // At most 20 messages wait for a flush; anything arriving beyond that before the flush is
    // dropped. Callers must pass a TriviaChatBean, since the log line casts to it.
    if (cacheDataList != null && cacheDataList.size() < 20) {
      cacheDataList.add(beans);
    }
    // Only one flush message is pending at a time, so messages arriving within 300 ms go into the
    // list in one batch.
    if(cacheDataList!=null && cacheDataList.size() > 0 && !handler.hasMessages(1)){
      LogHelper.d("zxhtest_chat","checkRefreshData CacheDataList size "+cacheDataList.size());
      handler.sendEmptyMessageDelayed(1, 300);
    }
  }


  // Moves the cached messages into the list in batches
  private Handler handler = new Handler(Looper.getMainLooper()) {

    @Override public void handleMessage(Message msg) {
      switch (msg.what) {
        case 1:
          if (cacheDataList != null && cacheDataList.size() > 0) {
            List<BaseTriviaBean> beans = cacheDataList;
            if(mDataList!=null){
              // Once the list reaches 1000 rows, the 500 oldest, placeholder rows included, are
              // dropped before the batch is appended, so it stays bounded.
              if(mDataList.size() >= 1000){
                if (mDataList != null && mDataList.size() > 500) {
                  int index = 0;
                  Iterator<BaseTriviaBean> it = mDataList.iterator();
                  while (it.hasNext() && index < 500) {
                    it.next();
                    it.remove();
                    index++;
                  }
                }
              }
              LogHelper.d("zxhtest_chat","realAddData beans.size "+beans.size());
              // cacheDataList is the same object as beans; its items are appended before it is
              // cleared below.
              mDataList.addAll(beans);
              if(autoScroll){
                refreshList();
              }else{
                // The reader is at the last row, so nothing counts as unseen; otherwise the batch
                // adds to the unread count.
                if(mDataList.size()-1 == curVisiblePosition){ //说明在底部消息消息数设为0
                  newMsgCount = 0;
                }else{
                  newMsgCount += beans.size();
                }
                updateNewMsgTip();
                if(adapter!=null)
                adapter.notifyDataSetChanged();
              }
            }
            cacheDataList.clear();
          }
          break;
      }
    }
  };


  private void updateNewMsgTip(){
    if(newMsgTipView == null){
      return;
    }
    // The tip and autoScroll move together: unread messages stop auto scrolling, zero unread
    // resumes it.
    if(newMsgCount > 0){
      newMsgTipView.setVisibility(View.VISIBLE);
      autoScroll = false;
      newMsgTipView.setText(BloodEyeApplication.getInstance().getString(R.string.trivia_new_msg_tip, newMsgCount));
    }else{
      newMsgTipView.setVisibility(View.GONE);
      autoScroll = true;
    }
  }


  private void refreshList() {
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
    if (recyclerView != null) {
      recyclerView.scrollToPosition(adapter.getItemCount() - 1);
    }
  }

  @Override public void onSendSuccess() {

  }

  @Override public void onMessage(final io.rong.imlib.model.Message message) {
    if(message.getContent() instanceof TextMessage){
      LogHelper.d("zxhtest_im","onReceived "+message.getContent());
      // Hands the message to the main looper, where the list and views are changed.
      handler.post(new Runnable() {
        @Override public void run() {
          UserInfo userInfo = message.getContent().getUserInfo();
          addData(new TriviaChatBean(userInfo.getName(),((TextMessage)message.getContent()).getContent()));
        }
      });
    }
  }

  @Override public void onContent(final MessageContent content) {
    if(content instanceof TextMessage){
      handler.post(new Runnable() {
        @Override public void run() {
          UserInfo userInfo = content.getUserInfo();
          addData(new TriviaChatBean(userInfo.getName(),((TextMessage)content).getContent()));
          refreshList();
        }
      });
    }
  }
}
