// Stand-in for the Facebook SDK's GameRequestContent: a game request's text, recipients and kind.
package com.facebook.share.model;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * This stub keeps a reference to the builder rather than copying its fields, so setter calls made
 * after build() change the built content. It also has no getters, unlike the SDK's class, and
 * putInto, which the SDK lacks, passes the fields on as intent extras.
 */
public final class GameRequestContent {
    public enum Filters { APP_USERS, APP_NON_USERS }

    public enum ActionType { SEND, ASKFOR, TURN }

    private final Builder content;

    private GameRequestContent(Builder content) {
        this.content = content;
    }

    /** Puts the request into the request screen's intent. */
    public void putInto(Intent intent) {
        intent.putExtra("object_id", content.objectId).putExtra("title", content.title).putExtra("message", content.message)
                .putExtra("filters", content.filters).putExtra("action_type", content.actionType)
                .putStringArrayListExtra("to", content.recipients);
    }

    public static final class Builder {
        private String objectId;
        private String title;
        private String message;
        private Filters filters;
        private ActionType actionType;
        private ArrayList<String> recipients;

        public Builder setObjectId(String objectId) {
            this.objectId = objectId;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setFilters(Filters filters) {
            this.filters = filters;
            return this;
        }

        public Builder setActionType(ActionType actionType) {
            this.actionType = actionType;
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            this.recipients = new ArrayList<String>(recipients);
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
