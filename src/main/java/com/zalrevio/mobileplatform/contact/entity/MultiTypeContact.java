/*
 * Wraps one contact of either kind behind a single object, with an int tag that says which kind
 * busObj holds. getId, getOrgId and getUpdateTime each compare the tag with
 * ItemType.SERVER_CONTACT and cast busObj to SubContact if it matches, or to LocalContact
 * otherwise. The tag and the object must therefore be set to match.
 */
package com.zalrevio.mobileplatform.contact.entity;

import com.zalrevio.common.util.LogUtil;
import com.zalrevio.util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MultiTypeContact {

    private Object busObj;
    
    private int type = -1;

    public MultiTypeContact() {
        super();
    }

    public MultiTypeContact(int type, Object busObj) {
        super();
        this.type = type;
        this.busObj = busObj;
    }

    public String getId() {

        if (getBusObj() != null) {
            if (type == ItemType.SERVER_CONTACT.value()) {

                SubContact sub = (SubContact) getBusObj();

                return sub.getId();
            } else {

                // Every type other than the server tag lands here, including the -1 default. A
                // busObj that is not a LocalContact throws ClassCastException.
                LocalContact local = (LocalContact) getBusObj();

                return local.getId() + "";
            }
        }

        return "";
    }

    public String getOrgId() {

        if (getBusObj() != null) {
            if (type == ItemType.SERVER_CONTACT.value()) {
                SubContact sub = (SubContact) getBusObj();

                return sub.getOrgId();
            } else {
                return "";
            }
        }

        return "";
    }

    public long getUpdateTime() {

        if (getBusObj() != null) {
            if (type == ItemType.SERVER_CONTACT.value()) {

                SubContact sub = (SubContact) getBusObj();

                return convertDateToTimeStamps(sub.getUpdateTime());

            } else {

                LocalContact local = (LocalContact) getBusObj();

                return convertDateToTimeStamps(local.getUpdateTime());
            }
        }

        // -1 is also returned when parsing fails, so callers cannot tell a missing object from a
        // bad time string.
        return -1;
    }

    private long convertDateToTimeStamps(String dateStr) {

        long times = -1;

        try {
            // The pattern is parsed in the device's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            Date date = sdf.parse(DateUtil.preProcessTime(dateStr));

            times = date.getTime();
        } catch (Exception e) {
            LogUtil.i(getClass(), e);

            times = -1;
        }

        return times;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Object getBusObj() {
        return busObj;
    }

    public void setBusObj(Object busObj) {
        this.busObj = busObj;
    }

}
