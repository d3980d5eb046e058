/*
 * Builder values are copied at build(); any value never set stays null.
 */
package com.facebook.share.model;

/** Stand-in for the Facebook SDK's game request content: the message, title and filter a request dialog shows. */
public final class GameRequestContent {
    /**
     * Only APP_NON_USERS is defined here; the SDK's Filters also has APP_USERS.
     */
    public enum Filters { APP_NON_USERS }

    private final String message;
    private final String title;
    private final Filters filters;

    private GameRequestContent(Builder builder) {
        this.message = builder.message;
        this.title = builder.title;
        this.filters = builder.filters;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public Filters getFilters() {
        return filters;
    }

    public static class Builder {
        private String message;
        private String title;
        private Filters filters;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setFilters(Filters filters) {
            this.filters = filters;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
