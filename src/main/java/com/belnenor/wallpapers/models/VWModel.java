/*
 * Holds one wallpaper as Gson fills it, matched by field name since the fields carry no
 * annotations; only video and price can be changed afterwards, and the other values are read
 * through getters.
 */
package com.belnenor.wallpapers.models;

/** Gson model of one wallpaper of the API: {"id", "name", "thumbnail" (picture URL), "video", "price", "downloads"}. */
public class VWModel {
    private long id;
    private String name;
    private String thumbnail;
    private String video;
    private int price;
    private long downloads;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public long getDownloads() {
        return downloads;
    }
}
