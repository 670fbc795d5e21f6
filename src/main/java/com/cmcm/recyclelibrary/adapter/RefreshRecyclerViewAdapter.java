/*
 * Wraps an inner RecyclerView adapter and puts header views before its items and footer views
 * after them, so one list shows all three. Positions run as headers, then inner items, then
 * footers. getItemViewType gives headers and footers synthetic types near Integer.MIN_VALUE and
 * records them, and onCreateViewHolder maps those types back to a view index. Inner binds are
 * forwarded with the position shifted down by the header count, while the data observer shifts
 * inner change notifications up by the same count. With no inner adapter only headers and footers
 * are counted, and nothing is created.
 */
package com.cmcm.recyclelibrary.adapter;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;

import com.cmcm.recyclelibrary.holder.RecyclerHeaderViewHolder;

import java.util.ArrayList;
import java.util.List;

public class RefreshRecyclerViewAdapter
    extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  /**
   * Set from outside; onBindViewHolder attaches a click handler only to inner items, and only when
   * this is non-null at bind time.
   */
  public OnItemClickListener onItemClickListener;
  public OnItemLongClickListener onItemLongClickListener;
  public GridLayoutManager.SpanSizeLookup spanSizeLookup;
  /**
   * Read in onBindViewHolder: when it is a StaggeredGridLayoutManager, header and footer views are
   * made full-span.
   */
  public RecyclerView.LayoutManager layoutManager;

  private RecyclerView.Adapter<RecyclerView.ViewHolder> innerAdapter;
  /**
   * Views shown before and after the inner items; a view's index in its list is what its synthetic
   * view type encodes.
   */
  private ArrayList<View> headerViews = new ArrayList<>();
  private ArrayList<View> footerViews = new ArrayList<>();
  /**
   * Synthetic types already handed out by getItemViewType, which onCreateViewHolder uses to tell
   * header and footer types from inner ones.
   */
  private ArrayList<Integer> headerTypes = new ArrayList<>();
  private ArrayList<Integer> footerTypes = new ArrayList<>();
  private int lastViewType;

  public RefreshRecyclerViewAdapter() {
  }

  /**
   * A null adapter leaves the wrapper with headers and footers only. dataObserver is already set
   * here because field initializers run before the constructor body, whatever their textual order.
   */
  public RefreshRecyclerViewAdapter(RecyclerView.Adapter adapter) {
    if (adapter != null) {
      if (!(adapter instanceof RecyclerView.Adapter)) {
        throw new RuntimeException("A RecyclerView.Adapter is Need");
      }

      if (innerAdapter != null) {
        notifyItemRangeRemoved(getHeaderCount(), innerAdapter.getItemCount());
        innerAdapter.unregisterAdapterDataObserver(dataObserver);
      }

      innerAdapter = adapter;
      // Registering the observer is what lets inner change notifications reach RecyclerView at
      // shifted positions.
      innerAdapter.registerAdapterDataObserver(dataObserver);
      notifyItemRangeInserted(getHeaderCount(), innerAdapter.getItemCount());
    }
  }

  /**
   * Throws IndexOutOfBoundsException when no footer has been added, since the index is then -1.
   */
  public final View getLastFooterView() {
    return footerViews.get(footerViews.size() - 1);
  }

  @Override
  public int getItemCount() {
    return innerAdapter != null ?
        (getHeaderCount() + getFooterCount() + innerAdapter.getItemCount()) :
        (getHeaderCount() + getFooterCount());
  }

  @Override
  public long getItemId(int position) {
    // Headers and footers report -1 as their id, while inner items keep the inner adapter's id at
    // position minus header count.
    int headersCount = getHeaderCount();
    if (footerViews == null || position < headersCount) return -1;

    int adjPosition = position - headersCount;
    int adapterCount = innerAdapter.getItemCount();
    if (adjPosition < adapterCount) {
      return innerAdapter.getItemId(adjPosition);
    }

    return -1;
  }

  @Override
  public int getItemViewType(int position) {
    int headersCount = getHeaderCount();

    if (innerAdapter != null) {
      int adapterCount = innerAdapter.getItemCount();
      // The header at position p gets type Integer.MIN_VALUE + p, so 3 headers get MIN_VALUE,
      // MIN_VALUE + 1 and MIN_VALUE + 2, and onCreateViewHolder recovers p by subtracting
      // MIN_VALUE.
      if (position < headersCount) {
        lastViewType = Integer.MIN_VALUE + position;
        if (!headerTypes.contains(lastViewType)) {
          headerTypes.add(lastViewType);
        }
        return lastViewType;
      } else if (position >= headersCount
          && position < headersCount + adapterCount) {
        int realViewType = innerAdapter.getItemViewType(position - headersCount);
        // Inner types must lie above every header type; with 2 headers any inner type up to
        // MIN_VALUE + 2 is rejected.
        if (realViewType <= Integer.MIN_VALUE + headersCount) {
          throw new IllegalArgumentException("your adapter's return value of getItemViewType() must > (Integer.MinValue + your headersCount)");
        }
        return realViewType;
      } else {
        // footer types wrap around from Integer.MIN_VALUE
        int footerType = position - Integer.MAX_VALUE - adapterCount;
        if (!footerTypes.contains(footerType)) {
          footerTypes.add(footerType);
        }
        return footerType;
      }
    }
    // Without an inner adapter every position reports -2.
    return -2;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    if (innerAdapter != null) {
      if (headerTypes.contains(viewType)) {
        // The header index is the type minus MIN_VALUE, which undoes the header formula in
        // getItemViewType.
        return new RecyclerHeaderViewHolder(headerViews.get(viewType - Integer.MIN_VALUE));
      } else if (footerTypes.contains(viewType)) {
        // Inverts the footer formula: in the example with 2 headers, MIN_VALUE + 3 - 2 + MAX_VALUE
        // wraps to 0, the first footer.
        return new RecyclerHeaderViewHolder(footerViews.get(viewType - getHeaderCount() + Integer.MAX_VALUE));
      } else {
        return innerAdapter.onCreateViewHolder(parent, viewType);
      }
    }
    // Without an inner adapter no holder is created.
    return null;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    if (innerAdapter != null) {
      // Only positions inside the inner range are forwarded, shifted down by the header count;
      // headers and footers keep the view they were created with.
      if (position >= getHeaderCount() && position < getHeaderCount() + innerAdapter.getItemCount()) {
        innerAdapter.onBindViewHolder(holder, position - getHeaderCount());
        if (onItemClickListener != null) {
          holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              OnItemClickListener listener = onItemClickListener;
              getHeaderCount();
            }
          });
        }

        if (onItemLongClickListener != null) {
          holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
              OnItemLongClickListener listener = onItemLongClickListener;
              getHeaderCount();
              return listener.onItemLongClick();
            }
          });
        }
      } else if (layoutManager != null && layoutManager instanceof StaggeredGridLayoutManager) {
        // Header and footer views span every column of a staggered grid, and their layout params
        // are replaced on each bind.
        StaggeredGridLayoutManager.LayoutParams layoutParams = new StaggeredGridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.setFullSpan(true);
        holder.itemView.setLayoutParams(layoutParams);
      }
    }
  }

  /**
   * Payload variant of the bind above, which passes payloads to the inner adapter for inner
   * positions; without an inner adapter it falls back to the two-argument bind.
   */
  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder,
      int position, List<Object> payloads) {
    if (innerAdapter != null) {
      if (position >= getHeaderCount() && position < (getHeaderCount() + innerAdapter.getItemCount())) {
        innerAdapter.onBindViewHolder(holder, position - getHeaderCount(), payloads);
        if (onItemClickListener != null) {
          holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              OnItemClickListener listener = onItemClickListener;
              getHeaderCount();
            }
          });
        }

        if (onItemLongClickListener != null) {
          holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
              OnItemLongClickListener listener = onItemLongClickListener;
              getHeaderCount();
              return listener.onItemLongClick();
            }
          });
        }
      } else if (layoutManager != null && layoutManager instanceof StaggeredGridLayoutManager) {
        StaggeredGridLayoutManager.LayoutParams layoutParams = new StaggeredGridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.setFullSpan(true);
        holder.itemView.setLayoutParams(layoutParams);
      }
    } else {
      onBindViewHolder(holder, position);
    }
  }

  /**
   * Returns a boxed Integer, which is auto-unboxed wherever callers use it in arithmetic.
   */
  public final Integer getHeaderCount() {
    return headerViews != null ? headerViews.size() : 0;
  }

  public final Integer getFooterCount() {
    return footerViews != null ? footerViews.size() : 0;
  }

  /**
   * Re-adding a view already present removes it first, so it moves to the end and becomes the view
   * getLastFooterView returns; each change triggers a full notifyDataSetChanged.
   */
  public final void addFooterView(View view) {
    if (view != null) {
      if (footerViews.contains(view) && footerViews.contains(view)) {
        footerViews.remove(view);
        notifyDataSetChanged();
      }
      footerViews.add(view);
      notifyDataSetChanged();
    }
  }

  /**
   * Relays inner adapter events with positions moved past the headers: with 2 headers, an insert
   * at inner position 0 becomes an insert at adapter position 2. onChanged maps to a full refresh.
   */
  private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
    @Override
    public void onChanged() {
      super.onChanged();
      notifyDataSetChanged();
    }

    @Override
    public void onItemRangeChanged(int positionStart, int itemCount) {
      super.onItemRangeChanged(positionStart, itemCount);
      notifyItemRangeChanged(positionStart + getHeaderCount(), itemCount);
    }

    @Override
    public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
      notifyItemRangeChanged(positionStart + getHeaderCount(), itemCount, payload);
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
      super.onItemRangeInserted(positionStart, itemCount);
      notifyItemRangeInserted(positionStart + getHeaderCount(), itemCount);
    }

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
      super.onItemRangeRemoved(positionStart, itemCount);
      notifyItemRangeRemoved(positionStart + getHeaderCount(), itemCount);
    }

    @Override
    public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
      super.onItemRangeMoved(fromPosition, toPosition, itemCount);
      // Only the single from and to pair is forwarded, each shifted by the header count; itemCount
      // is not passed on.
      notifyItemMoved(fromPosition + getHeaderCount(), toPosition + getHeaderCount());
    }
  };

  public interface OnItemClickListener {
  }

  /**
   * Its result is returned from the item view's long-click handler, so returning true consumes the
   * long click.
   */
  public interface OnItemLongClickListener {
    boolean onItemLongClick();
  }
}
