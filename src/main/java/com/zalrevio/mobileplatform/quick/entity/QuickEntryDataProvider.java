/*
 * Keeps an in-memory list of QuickEntryBean and implements the provider contract over it,
 * remembering the last removed bean and its index so that one removal can be undone. Move and swap
 * reset the remembered index to -1, so an undo that follows them appends the bean at the end.
 */
package com.zalrevio.mobileplatform.quick.entity;

import com.zalrevio.util.ListUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QuickEntryDataProvider extends AbstractDataProvider {
	private List<QuickEntryBean> mData;
	private QuickEntryBean mLastRemovedData;
	private int mLastRemovedPosition = -1;

	public QuickEntryDataProvider() {
		mData = new ArrayList<>();
	}

	/**
	 * Clears and refills the existing list instead of keeping the caller's list, so the list
	 * returned by getItems stays the same object; null simply empties it.
	 */
	public void setProviderData(ArrayList<QuickEntryBean> list) {
		if (list == null) {
			list = new ArrayList<>();
		}
		mData.clear();
		mData.addAll(list);
	}

	@Override
	public int getCount() {
		if (ListUtil.isEmpty(mData)) {
			return 0;
		}
		return mData.size();
	}

	@Override
	public Data getItem(int index) {
		if (ListUtil.isNotOutOfBounds(mData, index)) {
			return mData.get(index);
		} else {
			return null;
		}
	}

	public List<QuickEntryBean> getItems() {
		return mData;
	}

	@Override
	public int undoLastRemoval() {
		if (mLastRemovedData != null) {
			int insertedPosition;
			if (ListUtil.isNotOutOfBounds(mData, mLastRemovedPosition)) {
				insertedPosition = mLastRemovedPosition;
			} else {
				insertedPosition = mData.size();
			}
			mData.add(insertedPosition, mLastRemovedData);
			mLastRemovedData = null;
			mLastRemovedPosition = -1;

			return insertedPosition;
		} else {
			return -1;
		}
	}

	@Override
	public void moveItem(int fromPosition, int toPosition) {
		if (fromPosition == toPosition) {
			return;
		}

		if (ListUtil.isNotOutOfBounds(mData, fromPosition)) {
			// Removing first shifts later items down one, so toPosition is applied to the
			// shortened list.
			final QuickEntryBean item = mData.remove(fromPosition);
			mData.add(toPosition, item);
			mLastRemovedPosition = -1;
		}
	}

	@Override
	public void swapItem(int fromPosition, int toPosition) {
		if (fromPosition == toPosition) {
			return;
		}
		Collections.swap(mData, toPosition, fromPosition);
		mLastRemovedPosition = -1;
	}

	@Override
	public void removeItem(int position) {
		if (ListUtil.isNotOutOfBounds(mData, position)) {
			final QuickEntryBean removedItem = mData.remove(position);
			mLastRemovedData = removedItem;
			mLastRemovedPosition = position;
		}
	}
}
