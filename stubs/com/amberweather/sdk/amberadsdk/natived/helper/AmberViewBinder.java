// Stand-in for the Amber ad SDK's view binder (the real SDK cannot be had): the ad layout and the
// ids of its views, as the app's builder calls name them.
package com.amberweather.sdk.amberadsdk.natived.helper;

/**
 * Collects an ad layout id and the ids of its views through a builder whose setters chain; any
 * view id not set stays 0 in the built binder.
 */
public class AmberViewBinder {
    public final int layoutId;
    public final int mainImageId;
    public final int iconImageId;
    public final int callToActionId;
    public final int titleId;
    public final int privacyInformationIconImageId;

    private AmberViewBinder(Builder builder) {
        layoutId = builder.layoutId;
        mainImageId = builder.mainImageId;
        iconImageId = builder.iconImageId;
        callToActionId = builder.callToActionId;
        titleId = builder.titleId;
        privacyInformationIconImageId = builder.privacyInformationIconImageId;
    }

    public static class Builder {
        private final int layoutId;
        private int mainImageId;
        private int iconImageId;
        private int callToActionId;
        private int titleId;
        private int privacyInformationIconImageId;

        public Builder(int layoutId) {
            this.layoutId = layoutId;
        }

        public Builder mainImageId(int id) {
            mainImageId = id;
            return this;
        }

        public Builder iconImageId(int id) {
            iconImageId = id;
            return this;
        }

        public Builder callToActionId(int id) {
            callToActionId = id;
            return this;
        }

        public Builder titleId(int id) {
            titleId = id;
            return this;
        }

        public Builder privacyInformationIconImageId(int id) {
            privacyInformationIconImageId = id;
            return this;
        }

        public AmberViewBinder build() {
            return new AmberViewBinder(this);
        }
    }
}
