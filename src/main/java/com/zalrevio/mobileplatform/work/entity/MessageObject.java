/*
 * Holds one message as six strings: business object, creation time, content, module tip id and
 * name, and a message GUID, each with a plain getter and setter.
 */
package com.zalrevio.mobileplatform.work.entity;

public class MessageObject {
    private String businessObject;
    /**
     * The creation time is kept as the raw string, and parsing or ordering by it is left to
     * callers.
     */
    private String createOn;
    private String messageContent;
    /**
     * moduleTipId here and in MessageGroup are both plain strings, so matching the two needs an
     * equals comparison, not ==.
     */
    private String moduleTipId;
    private String moduleTipName;
    private String messageGuid;

    public String getBusinessObject() {
        return businessObject;
    }

    public void setBusinessObject(String businessObject) {
        this.businessObject = businessObject;
    }

    public void setCreateOn(String createOn) {
        this.createOn = createOn;
    }

    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
    }

    public void setModuleTipId(String moduleTipId) {
        this.moduleTipId = moduleTipId;
    }

    public void setModuleTipName(String moduleTipName) {
        this.moduleTipName = moduleTipName;
    }

    public String getCreateOn() {
        return createOn;
    }

    public String getMessageContent() {
        return messageContent;
    }

    public String getModuleTipId() {
        return moduleTipId;
    }

    public String getModuleTipName() {
        return moduleTipName;
    }

    public void setMessageGuid(String messageGuid) {
        this.messageGuid = messageGuid;
    }

    public String getMessageGuid() {
        return messageGuid;
    }
}
