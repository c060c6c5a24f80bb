/*
 * Holds the two effect choices, a texture index and a light overlay index, with copy, compare and
 * reset helpers. It can be written to a Parcel so the choices survive recreation. The reader takes
 * the two ints back in the same order they were written.
 */
package com.fennolor.art.studio.effect;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The effect parameters of the filter screen: the texture and the light overlay chosen, each an
 * index into EffectCatalog's lists, 0 meaning none.
 */
public class CropInfo implements Parcelable {
    public int textureIndex;
    public int overlayIndex;

    public CropInfo() {
    }

    public CropInfo(CropInfo other) {
        // The copy has its own fields, so later changes to either object leave the other one
        // alone.
        copyFrom(other);
    }

    public void copyFrom(CropInfo other) {
        textureIndex = other.textureIndex;
        overlayIndex = other.overlayIndex;
    }

    public boolean isDifferent(CropInfo other) {
        // Compares both indices; equal indices mean nothing visible changed.
        return textureIndex != other.textureIndex || overlayIndex != other.overlayIndex;
    }

    public void reset() {
        textureIndex = 0;
        overlayIndex = 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // textureIndex is written first, and createFromParcel reads it first.
        out.writeInt(textureIndex);
        out.writeInt(overlayIndex);
    }

    public static final Creator<CropInfo> CREATOR = new Creator<CropInfo>() {
        @Override
        public CropInfo createFromParcel(Parcel in) {
            CropInfo info = new CropInfo();
            info.textureIndex = in.readInt();
            info.overlayIndex = in.readInt();
            return info;
        }

        @Override
        public CropInfo[] newArray(int size) {
            return new CropInfo[size];
        }
    };
}
