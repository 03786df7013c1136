/*
 * Sends each batch as one asynchronous POST and reports the result through exactly one of the two
 * runnables that Tracker passes in. The URL is built from CupidConfig when each batch is sent.
 * Both a network error and a non-zero dm_error call onFailure.
 */
package com.talrivan.cupid;

import com.talrivan.network.talrivan_network.http.BaseRequest;
import com.talrivan.network.talrivan_network.http.BaseResponse;
import com.talrivan.network.talrivan_network.http.NewNetworkManager;
import com.wellara.inke_data_analytics.track.DataUploader;
import com.wellara.inke_data_analytics.track.TrackData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Posts a batch of tracking events as JSON {"data": [...]} to the app's tracking server; an
 * answer other than dm_error 0 counts as a failure, so the batch is sent again.
 */
public class TrackUploader implements DataUploader {

    @Override
    public void upload(List<TrackData> data, Runnable onSuccess, Runnable onFailure) {
        BaseRequest request = new BaseRequest();
        request.reqUrl = CupidConfig.serverUrl() + CupidConfig.TRACK_PATH;
        request.reqType = NewNetworkManager.REQ_TYPE.POST;
        request.buildType = NewNetworkManager.BUILD_TYPE.JSON;
        request.reqBody = new HashMap<>();
        // The batch is copied into a new list, so the request body does not change if the caller
        // later changes its list.
        request.reqBody.put("data", new ArrayList<>(data));
        NewNetworkManager.getInstance().postAsyncHttp(request, new BaseResponse<>(Answer.class),
                new NewNetworkManager.NetworkCallback<Answer>() {
                    @Override
                    public void onSuccess(Answer answer) {
                        // A null body, or one without dm_error that keeps the default -1, counts
                        // as a failure.
                        if (answer != null && answer.dm_error == 0) {
                            onSuccess.run();
                        } else {
                            onFailure.run();
                        }
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        // The error code is dropped; Tracker only learns that the batch failed.
                        onFailure.run();
                    }
                });
    }

    /** The server's answer. */
    public static class Answer {
        /**
         * Starts at -1 so only an explicit 0 from the server means success.
         */
        public int dm_error = -1;
    }
}
