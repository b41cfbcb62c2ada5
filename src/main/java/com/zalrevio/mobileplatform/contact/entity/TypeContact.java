/*
 * Base class holding an int tag for a contact's kind, which defaults to the server-contact value.
 */
package com.zalrevio.mobileplatform.contact.entity;

public class TypeContact {

    private int contactType = ItemType.SERVER_CONTACT.value();

    public int getContactType() {
        return contactType;
    }

    public void setContactType(int contactType) {
        this.contactType = contactType;
    }

}
