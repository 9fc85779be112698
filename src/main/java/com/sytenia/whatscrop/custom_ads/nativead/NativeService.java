/*
 * Retrofit GET of ads.json under NativeClient's base URL, parsed into NativeAdModel.
 */
package com.sytenia.whatscrop.custom_ads.nativead;

import com.sytenia.whatscrop.custom_ads.NativeAdModel;

import retrofit2.Call;
import retrofit2.http.GET;

public interface NativeService {

    @GET("ads.json")
    Call<NativeAdModel> GetAds();
}
