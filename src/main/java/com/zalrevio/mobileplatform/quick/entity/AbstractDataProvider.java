/*
 * Declares the contract for an ordered item source: a count and indexed lookup over Data entries
 * that carry a view type, a section-header flag and a pinned flag, plus moving, swapping and
 * removing by position and undoing the last removal.
 */
package com.zalrevio.mobileplatform.quick.entity;

public abstract class AbstractDataProvider {
    public static abstract class Data {
        public abstract int getViewType();
        public abstract boolean isSectionHeader();
        public abstract boolean isPinned();
        public abstract void setPinned(boolean pinned);
    }

    public abstract int getCount();
    public abstract Data getItem(int index);

    public abstract int undoLastRemoval();

    public abstract void moveItem(int fromPosition, int toPosition);
    public abstract void swapItem(int fromPosition, int toPosition);
    public abstract void removeItem(int position);
}
