package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A search facet, or a value chosen for one, as the filter screens pass them around.
 * <p>
 * A facet is built from its name, its key (the name the server gives it) and its feature id. A
 * chosen value is built from the key of its facet, its own id, its name and the facet's feature
 * id. Both kinds share the key, so a facet and the value chosen for it match by getKey, and the
 * search sends the keys of the chosen values in features_keys.
 */
public class Feature implements Parcelable {
    public static final Creator<Feature> CREATOR = new Creator<Feature>() {
        @Override
        public Feature createFromParcel(Parcel in) {
            return new Feature(in);
        }

        @Override
        public Feature[] newArray(int size) {
            return new Feature[size];
        }
    };

    private final String key;
    private final String id;
    private final String name;
    private final String featureId;

    /**
     * A facet: its name, its key and its feature id. It has no value id.
     */
    public Feature(String name, String key, String featureId) {
        this.name = name;
        this.key = key;
        this.featureId = featureId;
        this.id = null;
    }

    /**
     * A chosen value: the key of its facet, the value's id and name, and the facet's feature id.
     */
    public Feature(String keyServer, String id, String name, String featureId) {
        this.key = keyServer;
        this.id = id;
        this.name = name;
        this.featureId = featureId;
    }

    protected Feature(Parcel in) {
        key = in.readString();
        id = in.readString();
        name = in.readString();
        featureId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(featureId);
    }

    public String getKey() {
        return key;
    }

    /**
     * The facet key, as ListOptionsActivity receives it in "key_feature".
     */
    public String getFeatureKey() {
        return key;
    }

    /**
     * The key the server knows the facet by; chosen values carry it back in "key_server".
     */
    public String getServerKey() {
        return key;
    }

    public String getFeatureId() {
        return featureId;
    }

    /**
     * The value's id; null for a facet.
     */
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The text an option row shows and compares with the selected value: the name.
     */
    public String getValue() {
        return name;
    }

    /**
     * The value's id, falling back to the name for a facet.
     */
    public String getLabel() {
        return id != null ? id : name;
    }
}
