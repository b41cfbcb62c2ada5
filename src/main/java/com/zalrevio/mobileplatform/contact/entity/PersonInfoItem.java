/*
 * Plain holder for one labelled line of a person's details: an int kind, a label and its content,
 * with optional slots for the source object and a CustomField. There is no logic; every field is
 * read and written through its getter and setter.
 */
package com.zalrevio.mobileplatform.contact.entity;

public class PersonInfoItem {

    /**
     * The field is untyped, so readers must cast it to whatever type the filler stored.
     */
    private Object originalData;

    public Object getOriginalData() {
        return originalData;
    }

    public void setOriginalData(Object originalData) {
        this.originalData = originalData;
    }

    /**
     * Stays 0 when the no-argument constructor is used.
     */
    private int infoType = 0;

    private String label;

    private String labelContent;

    public PersonInfoItem() {
        super();
    }

    public PersonInfoItem(int infoType, String label, String labelContent) {
        super();
        this.infoType = infoType;
        this.label = label;
        this.labelContent = labelContent;
    }

    public int getInfoType() {
        return infoType;
    }

    public void setInfoType(int infoType) {
        this.infoType = infoType;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabelContent() {
        return labelContent;
    }

    public void setLabelContent(String labelContent) {
        this.labelContent = labelContent;
    }

    private CustomField customField;

    public CustomField getCustomField() {
        return customField;
    }

    public void setCustomField(CustomField customField) {
        this.customField = customField;
    }

}
