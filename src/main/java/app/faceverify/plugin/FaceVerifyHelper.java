/*
 * Checks mainland resident ID numbers locally and starts the cloud face verification SDK. verifyId
 * uses only its two constant tables. openCloudFaceService copies every argument into a Bundle
 * under a key of the same name, then answers result once the SDK calls back, turning the SDK's
 * three values into a map.
 */
package app.faceverify.plugin;

import android.app.Activity;
import android.os.Bundle;

import app.flutter.network.ResultWrapper;

import com.webank.faceverify.WbFaceVerifySdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Resident ID checks and the cloud face-verification service.
 */
public final class FaceVerifyHelper {
    /**
     * One weight per position of the first 17 characters; its length must match the loop bound in
     * verifyId.
     */
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    /**
     * Indexed by the weighted sum modulo 11: remainder 0 gives '1', 2 gives 'X', and 10 gives '2'.
     */
    private static final String CHECK_CHARACTERS = "10X98765432";

    private FaceVerifyHelper() {
    }

    /**
     * Whether id is an 18-character mainland resident ID number: 17 digits and the ISO 7064
     * MOD 11-2 check character (a digit or X).
     */
    public static boolean verifyId(String id) {
        if (id == null || id.length() != 18) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            char c = id.charAt(i);
            // Any non-digit among the first 17 characters, even a space, rejects the number at
            // once.
            if (c < '0' || c > '9') {
                return false;
            }
            sum += (c - '0') * WEIGHTS[i];
        }
        // Example: a weighted sum of 189 leaves 189 % 11 = 2, so the last character must be 'X';
        // 'x' passes too, after upper-casing.
        return Character.toUpperCase(id.charAt(17)) == CHECK_CHARACTERS.charAt(sum % 11);
    }

    /** Starts the face-verification service; result gets {success, code, msg}. */
    public static void openCloudFaceService(Activity activity, String faceId, String userName, String idType, String idNo,
                                            String orderNo, String appId, String version, String nonce, String userId,
                                            String sign, int mode, String keyLicence, String compareType,
                                            ResultWrapper result) {
        Bundle params = new Bundle();
        params.putString("faceId", faceId);
        params.putString("userName", userName);
        params.putString("idType", idType);
        params.putString("idNo", idNo);
        params.putString("orderNo", orderNo);
        params.putString("appId", appId);
        params.putString("version", version);
        params.putString("nonce", nonce);
        params.putString("userId", userId);
        params.putString("sign", sign);
        params.putInt("mode", mode);
        params.putString("keyLicence", keyLicence);
        params.putString("compareType", compareType);
        WbFaceVerifySdk.startVerify(activity, params, (success, code, message) -> {
            Map<String, Object> outcome = new HashMap<>();
            outcome.put("success", success);
            outcome.put("code", code);
            outcome.put("msg", message);
            result.success(outcome);
        });
    }
}
