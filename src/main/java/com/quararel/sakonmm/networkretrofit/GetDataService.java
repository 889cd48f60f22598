package com.quararel.sakonmm.networkretrofit;

import com.quararel.sakonmm.items.SurveyMonkeyResponse;
import com.quararel.sakonmm.networkretrofit.request.MonkeyRequest;
import com.quararel.sakonmm.networkretrofit.request.UpdateSurveyRequest;

import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Survey calls on the API. A user's pending surveys are found by user id or by email, whichever
 * the request holds.
 */
public interface GetDataService {

    @POST("surveys/pending")
    Call<List<SurveyMonkeyResponse>> getSurveys(@Body MonkeyRequest request);

    @POST("surveys/pending")
    Call<List<SurveyMonkeyResponse>> getSurveyList(@Body MonkeyRequest request);

    /**
     * Sets one survey of the user to "completed" or "rejected"; it is then no longer pending.
     */
    @POST("surveys/update")
    Call<ResponseBody> updateSurvey(@Body UpdateSurveyRequest request);
}
