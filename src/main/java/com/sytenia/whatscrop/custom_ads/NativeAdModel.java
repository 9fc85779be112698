/*
 * Gson fills this model from the server's JSON by matching field names, so the private fields need
 * no setters, and keys such as status, datass and ads_name must match them exactly. A key missing
 * from the JSON leaves its field null, or false for status.
 */
package com.sytenia.whatscrop.custom_ads;

import java.util.List;

/**
 * The ads list as the ads server sends it: a status and the advertised apps.
 */
public class NativeAdModel {
    private boolean status;
    /**
     * Null when the JSON has no datass key, and empty for an empty array.
     */
    private List<Datass> datass;

    public boolean getStatus() {
        return status;
    }

    public List<Datass> getDatass() {
        return datass;
    }

    /**
     * One advertised app.
     */
    public static class Datass {
        private String ads_package_name;
        private String ads_media;
        private String ads_icon;
        private String ads_name;
        private String ads_url;

        public String getAds_package_name() {
            return ads_package_name;
        }

        public String getAds_media() {
            return ads_media;
        }

        public String getAds_icon() {
            return ads_icon;
        }

        public String getAds_name() {
            return ads_name;
        }

        public String getAds_url() {
            return ads_url;
        }
    }
}
