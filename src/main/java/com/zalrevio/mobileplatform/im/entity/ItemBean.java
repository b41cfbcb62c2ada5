/*
 * Public-field list item; type defaults to DataType.PERSON's code and data is untyped.
 */
package com.zalrevio.mobileplatform.im.entity;

public class ItemBean {
    public int type = DataType.PERSON.value();
    public String groupName = "";
    public int sortIndex = 0;
    public boolean allJoined = false;
    public Object data;
}
