/*
 * Copies a VWModel into final fields so that a wallpaper can travel in a Bundle or Intent.
 * writeToParcel and the private Parcel constructor must keep the same field order and types,
 * because the parcel carries no field names.
 */
package com.belnenor.wallpapers.models;

import android.os.Parcel;
import android.os.Parcelable;

/** A VWModel's fields as a Parcelable: one page of PreviewActivity. */
public final class VWModelContainer implements Parcelable {
    public final long id;
    public final String name;
    public final String thumbnail;
    public final String video;
    public final int price;
    public final long downloads;

    /**
     * Takes a snapshot, so later setVideo or setPrice calls on the VWModel do not reach this
     * container.
     */
    public VWModelContainer(VWModel m) {
        id = m.getId();
        name = m.getName();
        thumbnail = m.getThumbnail();
        video = m.getVideo();
        price = m.getPrice();
        downloads = m.getDownloads();
    }

    /**
     * Reads a long, three strings, an int and a long, exactly as writeToParcel wrote them; moving
     * one read shifts every later value.
     */
    private VWModelContainer(Parcel in) {
        id = in.readLong();
        name = in.readString();
        thumbnail = in.readString();
        video = in.readString();
        price = in.readInt();
        downloads = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(name);
        out.writeString(thumbnail);
        out.writeString(video);
        out.writeInt(price);
        out.writeLong(downloads);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VWModelContainer> CREATOR = new Creator<VWModelContainer>() {
        @Override
        public VWModelContainer createFromParcel(Parcel in) {
            return new VWModelContainer(in);
        }

        @Override
        public VWModelContainer[] newArray(int size) {
            return new VWModelContainer[size];
        }
    };
}
