/*
 * A named media folder with an item count that can only grow by one at a time. Type maps photo and
 * video to the int values that PhotoModel stores.
 */
package com.photoselector.model;

/**
 * A folder of the device's media, as offered by the photo selector.
 */
public class AlbumModel {

    public enum Type {
        PHOTO(0),
        VIDEO(1);

        private final int value;

        Type(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    private final String name;
    /**
     * Starts at 0 and changes only through increaseCount.
     */
    private int count;

    public AlbumModel(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public void increaseCount() {
        count++;
    }
}
