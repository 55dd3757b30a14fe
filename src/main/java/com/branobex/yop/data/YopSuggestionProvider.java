package com.branobex.yop.data;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Recent search suggestions. NotificationsActivity's "clear search history" footer clears them
 * through SearchRecentSuggestions with this authority and mode.
 */
public class YopSuggestionProvider extends SearchRecentSuggestionsProvider {

    public static final String AUTHORITY = "com.branobex.yop.data.YopSuggestionProvider";
    public static final int MODE = DATABASE_MODE_QUERIES;

    public YopSuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
