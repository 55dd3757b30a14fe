/*
 * Pairs an integer code with a text label and makes the pair Parcelable, so that it can be written
 * to and rebuilt from an Android Parcel. CREATOR rebuilds instances through the protected Parcel
 * constructor.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public class CodeLabel implements Parcelable {
    public static final Creator<CodeLabel> CREATOR = new Creator<CodeLabel>() {
        @Override
        public CodeLabel createFromParcel(final Parcel in) {
            return new CodeLabel(in);
        }

        @Override
        public CodeLabel[] newArray(final int size) {
            return new CodeLabel[size];
        }
    };
    private final int code;
    private final String label;

    public CodeLabel(final int code, final String label) {
        this.code = code;
        this.label = label;
    }

    /**
     * Reads the int and then the string, in exactly the order writeToParcel writes them. If one
     * order changes without the other, the parcel is misread.
     */
    protected CodeLabel(final Parcel in) {
        code = in.readInt();
        label = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(code);
        dest.writeString(label);
    }

    public int getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    /** The code under the name some callers use. */
    public int getId() {
        return code;
    }
}
