/*
 * Joins several RecyclerView adapters into one list by placing their items end to end, so that a
 * global position maps to one child adapter and a local position inside it. Each child is wrapped
 * in an AdapterWrapper, which registers an observer and shifts the child's change notifications by
 * the summed item counts of the wrappers before it. View types are renumbered into one shared
 * space: getItemViewType hands out new numbers and records them per wrapper, and
 * onCreateViewHolder finds the wrapper that owns a number and asks its adapter for a holder. A
 * single view is added as a one-item adapter.
 */
package com.belbefen.apps.chrome.utils;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Allows concatenating multiple adapters into one.
 * <p/>
 * Note that concatenation based on positions is used, and not stable ids, so be careful
 * when using with other adapter classes.
 */
public class ConcatAdapter extends RecyclerView.Adapter {
	protected ArrayList<AdapterWrapper> wrappers = new ArrayList<AdapterWrapper>();

	/**
	 * Holds the last global view type handed out. It only grows, so a number is never reused
	 * across adapters, even after one is removed.
	 */
	private int nextViewType = 0;

	public void addAdapter(RecyclerView.Adapter adapter) {
		int index = wrappers.size();
		addAdapter(index, adapter);
	}

	public void addAdapter(int index, RecyclerView.Adapter adapter) {
		wrappers.add(index, new AdapterWrapper(adapter));
		// Only wrappers before index are summed, so the new adapter's own items are not counted.
		// For example, with children of 3 and 2 items, inserting at index 1 gives an offset of 3.
		int offset = getItemOffset(index);
		notifyItemRangeInserted(offset, adapter.getItemCount());
	}

	public void removeAdapter(RecyclerView.Adapter adapter) {
		// Iterates an array copy because removeAdapterAt shrinks the list. Every wrapper holding
		// this same adapter instance is removed.
		for (Object object : wrappers.toArray()) {
			AdapterWrapper wrapper = (AdapterWrapper) object;
			if (wrapper.adapter == adapter) {
				removeAdapterAt(wrappers.indexOf(wrapper));
			}
		}
	}

	public void removeAdapterAt(int position) {
		// Out-of-range positions are ignored, so removing at the same position twice is harmless.
		if (position < 0 || position >= wrappers.size()) {
			return;
		}
		int offset = getItemOffset(position);
		AdapterWrapper wrapper = wrappers.remove(position);
		// Unregistering the observer stops the child's later notifications from reaching this
		// adapter.
		wrapper.detach();
		notifyItemRangeRemoved(offset, wrapper.adapter.getItemCount());
	}

	public int getAdapterCount() {
		return wrappers.size();
	}

	public RecyclerView.Adapter getAdapter(int position) {
		return wrappers.get(position).adapter;
	}

	@Override
	public int getItemCount() {
		int itemCount = 0;
		for (AdapterWrapper wrapper : wrappers) {
			itemCount += wrapper.adapter.getItemCount();
		}
		return itemCount;
	}

	private int getItemOffset(int index) {
		int offset = 0;
		for (int i = 0; i < index; i++) {
			// Index 0 gives 0, and an index equal to the adapter count gives the total item count.
			offset += getAdapter(i).getItemCount();
		}
		return offset;
	}

	/**
	 * Walks the running totals until position falls below one of them. It stores the local
	 * position in that wrapper's shared offset field and returns the wrapper, or returns null past
	 * the end. For example, with counts 3 and 2, position 4 passes totals 3 and 5, giving offset
	 * 4-3=1 in the second wrapper. Callers must read offset before any other findWrapper call.
	 */
	public AdapterWrapper findWrapper(int position) {
		AdapterWrapper finalWrapper = null;
		int currentOffset = 0;
		for (AdapterWrapper wrapper : wrappers) {
			currentOffset += wrapper.adapter.getItemCount();
			if (position < currentOffset) {
				wrapper.offset = position - (currentOffset - wrapper.adapter.getItemCount());
				finalWrapper = wrapper;
				break;
			}
		}
		return finalWrapper;
	}

	@Override
	public long getItemId(int position) {
		// The id is the global position, so ids shift when items before it change.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		AdapterWrapper wrapper = findWrapper(position);
		int baseViewType = wrapper.adapter.getItemViewType(wrapper.offset);
		// Reuse the mapped view type if this adapter already has one for it; otherwise
		// allocate a new one.
		if (wrapper.viewTypeMap.containsValue(baseViewType)) {
			for (Map.Entry<Integer, Integer> valueEntry : wrapper.viewTypeMap.entrySet()) {
				if (valueEntry.getValue() == baseViewType) {
					return valueEntry.getKey();
				}
			}
		}
		// The first unseen type becomes 1, the next 2, and so on across all wrappers. For example,
		// two children that both use type 0 get 1 and 2.
		nextViewType += 1;
		wrapper.viewTypeMap.put(nextViewType, baseViewType);
		return nextViewType;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		for (AdapterWrapper wrapper : wrappers) {
			// Global types are unique across wrappers, so at most one map holds the key. Returns
			// null when no wrapper knows the type.
			if (wrapper.viewTypeMap.containsKey(viewType)) {
				return wrapper.adapter.onCreateViewHolder(parent, wrapper.viewTypeMap.get(viewType));
			}
		}
		return null;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		AdapterWrapper wrapper = findWrapper(position);
		// Relies on findWrapper having just set offset to the local position.
		wrapper.adapter.onBindViewHolder(holder, wrapper.offset);
	}

	public void clear() {
		// Always removes index 0, so each removal notifies its range at offset 0.
		while (getAdapterCount() > 0) {
			removeAdapterAt(0);
		}
	}

	public void addView(View view) {
		// The view becomes a one-item adapter appended at the end. Its holder wraps that same
		// view, and binding does nothing.
		addAdapter(new HeaderAdapter(view));
	}

	private static class HeaderAdapter extends RecyclerView.Adapter {
		private final View view;

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindView((HeaderViewHolder) holder, position);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createView(parent, viewType);
		}

		HeaderAdapter(View view) {
			this.view = view;
		}

		public HeaderViewHolder createView(ViewGroup parent, int viewType) {
			return new HeaderViewHolder(view);
		}

		public void bindView(HeaderViewHolder view, int position) {
		}

		@Override
		public int getItemCount() {
			return 1;
		}
	}

	private static class HeaderViewHolder extends RecyclerView.ViewHolder {
		public HeaderViewHolder(View itemView) {
			super(itemView);
		}
	}

	/**
	 * Non-static, so its observer can notify the enclosing adapter and look up this wrapper's
	 * index.
	 */
	private class AdapterWrapper {
		public final RecyclerView.Adapter adapter;
		public int offset;
		public Map<Integer, Integer> viewTypeMap;
		public final RecyclerView.AdapterDataObserver observer =
				new RecyclerView.AdapterDataObserver() {
					@Override
					public void onChanged() {
						notifyDataSetChanged();
					}

					@Override
					public void onItemRangeChanged(int positionStart, int itemCount) {
						// The offset is recomputed on every event because adding or removing
						// earlier adapters shifts it. The child's position is then moved by that
						// offset.
						int offset = ConcatAdapter.this.getItemOffset(wrappers.indexOf(AdapterWrapper.this));
						ConcatAdapter.this.notifyItemRangeChanged(offset + positionStart, itemCount);
					}

					@Override
					public void onItemRangeInserted(int positionStart, int itemCount) {
						int offset = ConcatAdapter.this.getItemOffset(wrappers.indexOf(AdapterWrapper.this));
						ConcatAdapter.this.notifyItemRangeInserted(offset + positionStart, itemCount);
					}

					@Override
					public void onItemRangeRemoved(int positionStart, int itemCount) {
						int offset = ConcatAdapter.this.getItemOffset(wrappers.indexOf(AdapterWrapper.this));
						ConcatAdapter.this.notifyItemRangeRemoved(offset + positionStart, itemCount);
					}

					@Override
					public void onItemRangeMoved(int from, int to, int itemCount) {
						// A move is reported as a full data change rather than being translated.
						onChanged();
					}
				};

		public AdapterWrapper(RecyclerView.Adapter adapter) {
			this.viewTypeMap = new HashMap<Integer, Integer>();
			this.offset = 0;
			this.adapter = adapter;
			// Each wrapper listens from the moment it is created; detach undoes this.
			adapter.registerAdapterDataObserver(observer);
		}

		public void detach() {
			adapter.unregisterAdapterDataObserver(observer);
		}
	}
}
