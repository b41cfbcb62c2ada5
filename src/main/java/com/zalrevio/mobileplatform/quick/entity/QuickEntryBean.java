/*
 * Holds one quick-entry item and serialises it through Parcel: its app code, id, name, icon and
 * open URLs, view type, selection, pin and sort state, a count, an expand flag and an optional
 * nested list of further entries. writeToParcel and CREATOR.createFromParcel must handle the
 * fields in exactly the same order, including the nested list, which is written with writeList and
 * read back with this class's loader. Equality compares only the id, ignoring case.
 */
package com.zalrevio.mobileplatform.quick.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrevio.mobileplatform.quick.adapter.DraggableGridAdapter;

import java.util.ArrayList;

public class QuickEntryBean extends AbstractDataProvider.Data implements Parcelable {
	/**
	 * Rebuilds a bean by reading values in the order writeToParcel wrote them; booleans travel as
	 * ints where 1 means true.
	 */
	public static Creator<QuickEntryBean> CREATOR = new Creator<QuickEntryBean>() {

		@Override
		public QuickEntryBean[] newArray(int size) {
			return new QuickEntryBean[size];
		}

		@Override
		public QuickEntryBean createFromParcel(Parcel source) {
			QuickEntryBean bean = new QuickEntryBean();
			bean.appCode = source.readString();
			bean.id = source.readString();
			bean.moduleName = source.readString();
			bean.iconUrl = source.readString();
			bean.openUrl = source.readString();
			bean.viewType = source.readInt();
			bean.isSelect = source.readInt() == 1;
			bean.sortIndex = source.readInt();
			bean.pinned = source.readInt() == 1 ? true : false;
			bean.allCount = source.readInt();

            // The list is read with this class's loader so its elements can be recreated through
            // this same CREATOR; a null list written by writeList comes back as null.
            ArrayList<QuickEntryBean> list = source.readArrayList(QuickEntryBean.class.getClassLoader());
            bean.setExtraList(list);

            // Expand comes last because writeToParcel writes it after the list; moving either read
            // shifts every value after it.
            bean.expand = source.readInt() == 1 ? true : false;
			return bean;
		}
	};
	private String appCode = "";
	private String id = "";
	private String moduleName = "";
	private String iconUrl = "";
	private String openUrl = "";
	/**
	 * Beans default to the plain data cell type; category and more rows pass their own type
	 * through the six-argument constructor.
	 */
	private int viewType = DraggableGridAdapter.ItemType.REAL_DATA.value();
	private boolean isSelect = false;
	private boolean pinned;

	private boolean expand;

	/**
	 * Integer.MAX_VALUE marks an entry not found in the user's own list; mergeSelectState in the
	 * service replaces it with that list's index.
	 */
	private int sortIndex = Integer.MAX_VALUE;
	/**
	 * Set on category rows to the number of parsed entries under that app.
	 */
	private int allCount = 0;

    /**
     * Filled only on more rows, with an app's entries beyond the first visible ones; null unless
     * set.
     */
    private ArrayList<QuickEntryBean> extraList;

	public QuickEntryBean() {

	}

	/**
	 * Leaves selection, pin, sort index, count, expand and the nested list at their field
	 * defaults.
	 */
	public QuickEntryBean(String appCode, String id, String moduleName, String iconUrl, String openUrl, int viewType) {
		this.appCode = appCode;
		this.id = id;
		this.moduleName = moduleName;
		this.iconUrl = iconUrl;
		this.openUrl = openUrl;
		this.viewType = viewType;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getOpenUrl() {
		return openUrl;
	}

	public void setOpenUrl(String openUrl) {
		this.openUrl = openUrl;
	}

	@Override
	public int getViewType() {
		return viewType;
	}

	public void setViewType(int viewType) {
		this.viewType = viewType;
	}

	public boolean isSelect() {
		return isSelect;
	}

	public void setSelect(boolean isSelect) {
		this.isSelect = isSelect;
	}

	public int getSortIndex() {
		return sortIndex;
	}

	public void setSortIndex(int sortIndex) {
		this.sortIndex = sortIndex;
	}

	public String getAppCode() {
		return appCode;
	}

	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}

	public int getAllCount() {
		return allCount;
	}

	public void setAllCount(int allCount) {
		this.allCount = allCount;
	}

    public ArrayList<QuickEntryBean> getExtraList() {
        return extraList;
    }

    public void setExtraList(ArrayList<QuickEntryBean> extraList) {
        this.extraList = extraList;
    }

    public boolean isExpand() {
		return expand;
	}

	public void setExpand(boolean expand) {
		this.expand = expand;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(appCode);
		dest.writeString(id);
		dest.writeString(moduleName);
		dest.writeString(iconUrl);
		dest.writeString(openUrl);
		dest.writeInt(viewType);
		dest.writeInt(isSelect ? 1 : 0);
		dest.writeInt(sortIndex);
		dest.writeInt(pinned ? 1 : 0);
		dest.writeInt(allCount);

        dest.writeList(extraList);

        dest.writeInt(expand?1:0);


    }

	/**
	 * Never a section header, so every bean counts as a plain item.
	 */
	@Override
	public boolean isSectionHeader() {
		return false;
	}

	@Override
	public void setPinned(boolean pinned) {
		this.pinned = pinned;
	}

	@Override
	public boolean isPinned() {
		return pinned;
	}

	/**
	 * Two beans are equal when their ids match ignoring case, whatever their other fields hold;
	 * for example ids "a1" and "A1" are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof QuickEntryBean)) {
			return false;
		}

		QuickEntryBean item = (QuickEntryBean) o;
		return this.getId().equalsIgnoreCase(item.getId());
	}
}
