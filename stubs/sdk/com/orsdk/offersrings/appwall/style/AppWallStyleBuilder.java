// Stand-in for the OffersRing app wall style (not served): the style is not used.
package com.orsdk.offersrings.appwall.style;

public class AppWallStyleBuilder {

    public AppWallStyleBuilder setStyle(int style) { return this; }
    public AppWallStyleBuilder setRadius(int radius) { return this; }
    public AppWallStyleBuilder setPrimaryColor(String color) { return this; }
    public AppWallStyleBuilder setHeaderColors(String start, String end) { return this; }
    public AppWallStyleBuilder setTitleColors(String start, String end) { return this; }
    public AppWallStyleBuilder setAccentColor(String color) { return this; }
    public AppWallStyleBuilder setBorderWidth(int width) { return this; }
    public AppWallStyleBuilder setColumnCount(int count) { return this; }
    public AppWallStyleBuilder setRowSpacing(int spacing) { return this; }
    public AppWallStyleBuilder setTextColor(String color) { return this; }

    public AppWallStyleBuilder build() {
        return this;
    }
}
