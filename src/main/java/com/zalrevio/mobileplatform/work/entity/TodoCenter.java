package com.zalrevio.mobileplatform.work.entity;

public class TodoCenter {

	private boolean enable;
	private String open_url;
	private int new_msg_count;

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public String getOpen_url() {
		return open_url;
	}

	public void setOpen_url(String open_url) {
		this.open_url = open_url;
	}

	public int getNew_msg_count() {
		return new_msg_count;
	}

	public void setNew_msg_count(int new_msg_count) {
		this.new_msg_count = new_msg_count;
	}

    /**
     * Wraps open_url in single quotes, so a null URL prints as 'null' and an empty one as ''.
     */
    @Override
    public String toString() {
        return "TodoCenter{" +
                "enable=" + enable +
                ", open_url='" + open_url + '\'' +
                ", new_msg_count=" + new_msg_count +
                '}';
    }
}
