/*
 * Backs a RecyclerView of chat messages. Callers append MessageBean lists through addMessages.
 * View creation and binding go to MessageViewHolderBuilder, which gets the fragment, the shared
 * messages list and the loadStates array. The adapter sends no change notifications itself, so
 * whoever appends must refresh the view.
 */
package com.cmcm.letter.view.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.cmcm.bean.MessageBean;
import com.cmcm.letter.Presenter.MessageListPresenter;
import com.cmcm.letter.view.fragment.MsgRongFragment;
import com.cmcm.letter.view.viewholder.MessageViewHolderBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天消息Adapter
 */
public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private MsgRongFragment fragment;
    private LayoutInflater inflater;

    /**
     * Created once with four slots and passed to every bind, so anything written into it is shared
     * by all rows and survives rebinding.
     */
    private long[] loadStates = new long[4];
    private MessageListPresenter presenter;
    /**
     * Null until the first non-null addMessages call; getItemCount reports 0 until then.
     */
    public List<MessageBean> messages = null;

    public MessageAdapter(MsgRongFragment activity, MessageListPresenter presenter) {
        fragment =  activity;
        inflater = LayoutInflater.from(this.fragment.getContext());
        this.presenter = presenter;
    }

    /**
     * Appends in order, with no duplicate check and no notify; a null list leaves messages
     * untouched, even if it is still null.
     */
    public final void addMessages(List<MessageBean> list) {
        if (list == null){
            return ;
        }

        if(messages == null) {
            messages = new ArrayList<>();
        }
        messages.addAll(list);
    }

    public final List<MessageBean> getMessages() {
        return messages;
    }

    /**
     * 创建每条消息
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder =
            MessageViewHolderBuilder.createViewHolder(fragment, inflater, parent, viewType);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder != null) {
            MessageViewHolderBuilder.bindViewHolder(holder, position, messages, loadStates, getItemViewType(position));
        }
    }

    @Override
    public int getItemCount() {
        if (null == messages) {
            return 0;
        }
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports type 2, so onCreateViewHolder is always asked for viewType 2.
        return 2;
    }
}
