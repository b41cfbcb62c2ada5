/*
 * Turns SAX parse events into a tree of PAHashMap objects that getObjectMap returns from the
 * document root. An element with no child elements becomes a map holding its attribute map under
 * "attributesPA" and its trimmed text under "textPA". An element with children becomes its own map
 * of those children plus "attributesPA", stored under its name in the parent. The name, parent-map
 * and attribute stacks move in step with start and end events. mTagDepth records how many of the
 * open elements are containers.
 */
package com.pingan.frame.datahandle;

import com.pingan.frame.util.PAHashMap;

import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/*
 *解析XML
 *自定义数据存储结构，具体可参考PAHashMap类
 */
public final class PADataHandler extends DataHandler {

    private static final String TAG = PADataHandler.class.getSimpleName();
    /**
     * Holds the root map after startDocument, then the container map just closed, before it is
     * stored in its parent.
     */
    private PAHashMap<String, Object> mMaps;
    /**
     * Receives the children of the innermost open container, and is the root again once every
     * element has closed.
     */
    private PAHashMap<String, Object> mCurrentMaps;
    private Stack<String> mTagStack = new Stack<String>();
    private Stack<PAHashMap> mMapStack = new Stack<PAHashMap>();
    /**
     * One attribute map per open element, pushed in startElement and popped when that element
     * closes.
     */
    private Stack<PAHashMap> mAttributesStack = new Stack<PAHashMap>();
    private String mStartTagName = "";
    private String mEndTagName = "";
    private String mTagValue = "";
    /**
     * Number of open elements that have turned out to be containers, so it equals the tag stack
     * size while a leaf's content is read.
     */
    private int mTagDepth = 0;
    /**
     * Text since the last startElement; text read at a container's end is never stored.
     */
    StringBuffer buffer = new StringBuffer();

    /**
     * Gives the root only once parsing is done; mid-parse it is the innermost container's map.
     */
    public PAHashMap<String, Object> getObjectMap() {
        return mCurrentMaps;
    }


    @Override
    public void characters(char[] ch, int start, int length) {
        buffer.append(ch, start, length);
    }

    @Override
    public void startDocument() throws SAXException {
        mMaps = new PAHashMap<String, Object>();
        mCurrentMaps = mMaps;

    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        mEndTagName = "".equals(localName) ? qName : localName;
        mTagValue = buffer.toString().trim();
        try {
            String stackPopTag = mTagStack.empty() ? "" : mTagStack.peek().toString();
            // An end tag that does not match the open name, ignoring case, is dropped and no stack
            // is popped.
            if (!stackPopTag.equalsIgnoreCase(mEndTagName)) {
                return;
            }
            mTagStack.pop();
            // Depth equal to the remaining stack size means the closed element had no children, so
            // it is stored as a leaf.
            if (mTagDepth == mTagStack.size()) {

                if (mCurrentMaps.containsKey(mEndTagName)) {
                    int itemCount = getElementNum(mCurrentMaps, mEndTagName);
                    mCurrentMaps.put(mEndTagName + itemCount,
                            initElement(mTagValue, mAttributesStack.pop()));
                } else {
                    mCurrentMaps.put(mEndTagName,
                            initElement(mTagValue, mAttributesStack.pop()));
                }
            } else if (mTagDepth - 1 == mTagStack.size()) {
                // The closed element was a container: its map gets its attributes, the parent map
                // is restored, and the map is stored in it.
                mMaps = mCurrentMaps;
                mMaps.put("attributesPA", mAttributesStack.pop());
                mCurrentMaps = mMapStack.pop();
                addElementToMap();
                mTagDepth -= 1;
            }

        } catch (EmptyStackException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private PAHashMap<String, Object> initElement(String textPA,
                                                  PAHashMap attributesPA) {
        PAHashMap<String, Object> element = new PAHashMap<String, Object>();
        element.put("attributesPA", attributesPA);
        element.put("textPA", textPA);
        return element;
    }

    private void addElementToMap() {
        // Repeated names get numbered keys: the first "b" stays "b", the next become "b1" and
        // "b2".
        if (mCurrentMaps.containsKey(mEndTagName)) {
            int itemCount = getElementNum(mCurrentMaps, mEndTagName);
            mCurrentMaps.put(mEndTagName + itemCount, mMaps);
        } else {
            mCurrentMaps.put(mEndTagName, mMaps);
        }
    }

    /**
     * Returns the smallest positive suffix that, appended to the name, gives a key not yet in the map.
     */
    private int getElementNum(PAHashMap<String, Object> maps, String mTagName) {
        int result = 1;
        while (maps.containsKey(mTagName + result))
            result++;
        return result;
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) {
        String elementName = "".equals(localName) ? qName : localName;
        buffer.delete(0, buffer.length());

        mStartTagName = elementName;
        PAHashMap attributesMap = new PAHashMap<String, Object>();

        for (int i = 0; i < attributes.getLength(); i++) {
            attributesMap.put(attributes.getLocalName(i),
                    attributes.getValue(i));
        }

        mAttributesStack.push(attributesMap);

        // A new element while one element is open beyond the container depth makes that element a
        // container: its parent map is saved and a fresh map collects its children.
        if (mTagDepth + 1 == mTagStack.size()) {
            mMapStack.push(mCurrentMaps);
            mCurrentMaps = new PAHashMap<String, Object>();
            mTagDepth++;
        }

        mTagStack.push(mStartTagName);

    }

    @Override
    public void endDocument() {
        mCurrentMaps.toString();
        mCurrentMaps.size();
    }
}
