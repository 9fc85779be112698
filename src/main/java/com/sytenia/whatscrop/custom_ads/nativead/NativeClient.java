package com.sytenia.whatscrop.custom_ads.nativead;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class NativeClient {

    /**
     * Where the ads server answers: this machine, where the start runs the stand-in from stubs/.
     */
    public static String baseUrl = "http://localhost:8099/";

    public static Retrofit Getnative() {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
