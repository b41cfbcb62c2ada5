/*
 * Carries the web screen options through a Parcel, with NavBar nested as its own Parcelable. The
 * parcel constructor reads fields in exactly the order writeToParcel writes them. A field added to
 * one must be added at the same place in the other, or every later field is read from the wrong
 * bytes. Only the two plugin lists have setters; the other fields come from JSON or the parcel.
 */
package com.zalrevio.plugin.cordova_webview;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Options of the Cordova web screen, read by Gson from the web app's JSON (field names as keys).
 */
public class WebConfig implements Parcelable {
    private List<String> pluginServices;
    private List<String> injectPlugins;
    private boolean progressHide;
    /**
     * Gson builds instances through the public no-arg constructor, so these initial values remain
     * when the JSON leaves a key out.
     */
    private String progressColor = "#1E88E5";
    /**
     * Null when the JSON has no nav bar; writeParcelable and readParcelable carry a null through.
     */
    private NavBar navBar;
    private boolean supportZoom;
    private boolean showFloatReturn;
    private String floatReturnColor = "#333333";
    private boolean showLoadFailView = true;

    public WebConfig() {
    }

    protected WebConfig(Parcel in) {
        // createStringArrayList returns null when a null list was written, so a missing list stays
        // null after the round trip.
        pluginServices = in.createStringArrayList();
        injectPlugins = in.createStringArrayList();
        // Booleans travel as one byte each, 1 for true and 0 for false.
        progressHide = in.readByte() != 0;
        progressColor = in.readString();
        // The NavBar class loader is passed so the nested Parcelable's class can be found when the
        // parcel is read.
        navBar = in.readParcelable(NavBar.class.getClassLoader());
        supportZoom = in.readByte() != 0;
        showFloatReturn = in.readByte() != 0;
        floatReturnColor = in.readString();
        showLoadFailView = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(pluginServices);
        dest.writeStringList(injectPlugins);
        dest.writeByte((byte) (progressHide ? 1 : 0));
        dest.writeString(progressColor);
        dest.writeParcelable(navBar, flags);
        dest.writeByte((byte) (supportZoom ? 1 : 0));
        dest.writeByte((byte) (showFloatReturn ? 1 : 0));
        dest.writeString(floatReturnColor);
        dest.writeByte((byte) (showLoadFailView ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // 0 means no file descriptors are written into the parcel.
        return 0;
    }

    public static final Creator<WebConfig> CREATOR = new Creator<WebConfig>() {
        @Override
        public WebConfig createFromParcel(Parcel in) {
            return new WebConfig(in);
        }

        @Override
        public WebConfig[] newArray(int size) {
            return new WebConfig[size];
        }
    };

    public List<String> getPluginServices() {
        return pluginServices;
    }

    public void setPluginServices(List<String> pluginServices) {
        this.pluginServices = pluginServices;
    }

    public List<String> getInjectPlugins() {
        return injectPlugins;
    }

    public void setInjectPlugins(List<String> injectPlugins) {
        this.injectPlugins = injectPlugins;
    }

    public boolean isProgressHide() {
        return progressHide;
    }

    public String getProgressColor() {
        return progressColor;
    }

    public NavBar getNavBar() {
        return navBar;
    }

    public boolean isSupportZoom() {
        return supportZoom;
    }

    public boolean isShowFloatReturn() {
        return showFloatReturn;
    }

    public String getFloatReturnColor() {
        return floatReturnColor;
    }

    public boolean isShowLoadFailView() {
        return showLoadFailView;
    }

    /**
     * Title bar: color or image URL of the bar, title text, its size (sp) and color, button color.
     */
    public static class NavBar implements Parcelable {
        /**
         * The no-arg constructor lets Gson keep these defaults as in WebConfig; the font size is a
         * float, so values such as 17.5 fit.
         */
        private String barColor = "#FFFFFF";
        private String barTitle;
        private float barFontSize = 17;
        private String barTitleColor = "#333333";
        private String barButtonColor = "#333333";

        public NavBar() {
        }

        /**
         * Same ordering rule as WebConfig: each read mirrors writeToParcel one for one, the float
         * included.
         */
        protected NavBar(Parcel in) {
            barColor = in.readString();
            barTitle = in.readString();
            barFontSize = in.readFloat();
            barTitleColor = in.readString();
            barButtonColor = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(barColor);
            dest.writeString(barTitle);
            dest.writeFloat(barFontSize);
            dest.writeString(barTitleColor);
            dest.writeString(barButtonColor);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<NavBar> CREATOR = new Creator<NavBar>() {
            @Override
            public NavBar createFromParcel(Parcel in) {
                return new NavBar(in);
            }

            @Override
            public NavBar[] newArray(int size) {
                return new NavBar[size];
            }
        };

        public String getBarColor() {
            return barColor;
        }

        public String getBarTitle() {
            return barTitle;
        }

        public float getBarFontSize() {
            return barFontSize;
        }

        public String getBarTitleColor() {
            return barTitleColor;
        }

        public String getBarButtonColor() {
            return barButtonColor;
        }
    }
}
