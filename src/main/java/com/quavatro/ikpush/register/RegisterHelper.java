/*
 * Reports a vendor push token to the server as a JSON POST through NewNetworkManager. Both paths
 * build the same base body from the push type, the token and PushFacade's config. register adds
 * the uid, and post appends the config's atom parameters to the URL when there are any. The
 * outcome is only logged: there is no retry and nothing reaches the caller. PushFacade.init must
 * have run, since every step reads its config.
 */
package com.quavatro.ikpush.register;

import android.content.Context;

import com.quavatro.ikpush.PushFacade;
import com.quavatro.ingkee.logger.IKLog;
import com.talrivan.network.talrivan_network.http.BaseRequest;
import com.talrivan.network.talrivan_network.http.BaseResponse;
import com.talrivan.network.talrivan_network.http.NewNetworkManager;
import com.talrivan.network.talrivan_network.http.UrlHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends a push token to the app's servers: bound to a user (register) or to the device alone
 * (registerByDeviceId), at the URLs the push config gives.
 */
public final class RegisterHelper {
    private static final String TAG = "RegisterHelper";

    private RegisterHelper() {
    }

    public static void register(Context context, int uid, int pushType, String token) {
        HashMap<String, Object> body = body(pushType, token);
        // The user form is the base body plus uid, sent to getRegisterUrl instead of
        // getDeviceRegisterUrl.
        body.put("uid", uid);
        post(PushFacade.getInstance().getConfig().getRegisterUrl(), body);
    }

    public static void registerByDeviceId(Context context, int pushType, String token) {
        post(PushFacade.getInstance().getConfig().getDeviceRegisterUrl(), body(pushType, token));
    }

    /**
     * A fresh map is made per request, so adding uid in register never touches another request's
     * body.
     */
    private static HashMap<String, Object> body(int pushType, String token) {
        PushFacade.PushConfig config = PushFacade.getInstance().getConfig();
        HashMap<String, Object> body = new HashMap<>();
        body.put("push_type", pushType);
        body.put("token", token);
        body.put("smid", config.getSmid());
        body.put("app_name", config.getAppName());
        return body;
    }

    private static void post(String url, HashMap<String, Object> body) {
        Map<String, String> atoms = PushFacade.getInstance().getConfig().getAtomMap();
        BaseRequest request = new BaseRequest();
        // A null atom map leaves the URL untouched; otherwise UrlHelper.makeUrlSafely builds the
        // final URL from it.
        request.reqUrl = atoms == null ? url : UrlHelper.makeUrlSafely(url, atoms);
        request.reqType = NewNetworkManager.REQ_TYPE.POST;
        request.buildType = NewNetworkManager.BUILD_TYPE.JSON;
        request.reqBody = body;
        NewNetworkManager.getInstance().postAsyncHttp(request, new BaseResponse<>(Result.class),
                new NewNetworkManager.NetworkCallback<Result>() {
                    @Override
                    public void onSuccess(Result response) {
                        // A null response is logged with "?" in place of dm_error.
                        IKLog.i(TAG, "register " + url + " dm_error=" + (response == null ? "?" : response.dm_error));
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        IKLog.e(TAG, "register " + url + " failed: " + errorCode);
                    }
                });
    }

    /** The server's answer. */
    public static class Result {
        public int dm_error;
        public String error_msg;
    }
}
