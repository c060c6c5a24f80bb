/*
 * Adds the words of a text to StickerData and writes the whole state (text, offset, the placed
 * flag, the screen matrix and the optional photo-relative matrix) to a Parcel. The reader must
 * read the fields back in exactly the order writeToParcel writes them.
 */
package com.fennolor.art.studio.decoration;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A text on the photo: its words and where it shows. Parcelable so texts survive recreation.
 */
public class TextData extends StickerData implements Parcelable {

    public String text;

    public TextData(String text) {
        this.text = text;
    }

    /** True while the text has not been moved, scaled or turned. */
    public boolean isMatrixEmpty() {
        return matrix.isIdentity();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // A single nine-value buffer serves for both matrices, because each one is written out
        // before the buffer is filled again.
        float[] values = new float[9];
        out.writeString(text);
        out.writeFloat(xPos);
        out.writeFloat(yPos);
        out.writeInt(placed ? 1 : 0);
        matrix.getValues(values);
        out.writeFloatArray(values);
        // The presence flag lets the reader restore a null savedMatrix as null instead of reading
        // a missing array.
        out.writeInt(savedMatrix != null ? 1 : 0);
        if (savedMatrix != null) {
            savedMatrix.getValues(values);
            out.writeFloatArray(values);
        }
    }

    public static final Creator<TextData> CREATOR = new Creator<TextData>() {
        @Override
        public TextData createFromParcel(Parcel in) {
            // The reads mirror writeToParcel step by step: text, xPos, yPos, placed, matrix, then
            // the flag and the optional saved matrix.
            TextData data = new TextData(in.readString());
            data.xPos = in.readFloat();
            data.yPos = in.readFloat();
            data.placed = in.readInt() == 1;
            // The values are set on the existing final matrix, because the field itself can't be
            // replaced.
            data.matrix.setValues(in.createFloatArray());
            if (in.readInt() == 1) {
                data.savedMatrix = new StickerMatrix();
                data.savedMatrix.setValues(in.createFloatArray());
            }
            return data;
        }

        @Override
        public TextData[] newArray(int size) {
            return new TextData[size];
        }
    };
}
