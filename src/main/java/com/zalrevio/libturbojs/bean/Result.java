/*
 * Wraps one Serializable so that it can travel inside a Parcel, as IResultCallback.onResult does.
 * writeToParcel and CREATOR use writeSerializable and readSerializable as a matched pair.
 */
package com.zalrevio.libturbojs.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A value carried across the Turbo service binder.
 */
public class Result implements Parcelable {
    /**
     * May be null; Parcel writes null and reads it back as null.
     */
    private final Serializable value;

    private Result(Serializable value) {
        this.value = value;
    }

    public static Result of(Serializable value) {
        return new Result(value);
    }

    public Serializable get() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Uses Java serialization, so the value's class must be loadable in the receiving process.
        dest.writeSerializable(value);
    }

    public static final Creator<Result> CREATOR = new Creator<Result>() {
        @Override
        public Result createFromParcel(Parcel in) {
            return new Result(in.readSerializable());
        }

        @Override
        public Result[] newArray(int size) {
            return new Result[size];
        }
    };
}
