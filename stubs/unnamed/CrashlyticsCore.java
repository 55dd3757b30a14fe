// Stand-in for CrashlyticsCore (com.crashlytics.android.core.CrashlyticsCore), which no registry
// here serves; the code imports it from package unnamed. It only carries the disabled switch.
package unnamed;

public class CrashlyticsCore {

    private final boolean disabled;

    private CrashlyticsCore(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public static class Builder {
        private boolean disabled;

        public Builder disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(disabled);
        }
    }
}
