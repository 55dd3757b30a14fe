// Stand-in for the Zopim (Zendesk) live chat SDK's VisitorInfo, which no registry here serves:
// the visitor's name and email, built with the SDK's builder calls.
package com.zopim.android.sdk.model;

public class VisitorInfo {

    private final String name;
    private final String email;

    private VisitorInfo(String name, String email) {
        this.name = name;
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public static class Builder {
        private String name;
        private String email;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder email(String email) {
            this.email = email;
            return this;
        }

        public VisitorInfo build() {
            return new VisitorInfo(name, email);
        }
    }
}
