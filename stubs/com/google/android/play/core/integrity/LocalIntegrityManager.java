/*
 * STAND-IN: the Integrity manager of this machine. It checks the request as Play Integrity does
 * (a web-safe, unwrapped base64 nonce of 16 to 500 characters; a positive project number when one
 * is set) and needs Google Play services installed (PLAY_SERVICES_NOT_FOUND otherwise). The token
 * it answers is not encrypted: base64url of the verdict JSON a game server would decrypt (the
 * request details with the nonce and package, the project number, and verdicts "UNEVALUATED",
 * since nothing here can vouch for the app or the device). The answer comes later, on the main
 * thread, as a Task's does.
 */
package com.google.android.play.core.integrity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

final class LocalIntegrityManager implements IntegrityManager {
    private final Context context;

    LocalIntegrityManager(Context context) {
        this.context = context;
    }

    @Override
    public Task<IntegrityTokenResponse> requestIntegrityToken(IntegrityTokenRequest request) {
        TaskCompletionSource<IntegrityTokenResponse> source = new TaskCompletionSource<IntegrityTokenResponse>();
        IntegrityServiceException error = check(request);
        if (error != null) {
            source.setException(error);
        } else {
            source.setResult(new IntegrityTokenResponse(token(request)));
        }
        return source.getTask();
    }

    private IntegrityServiceException check(IntegrityTokenRequest request) {
        try {
            context.getPackageManager().getApplicationInfo("com.google.android.gms", 0);
        } catch (PackageManager.NameNotFoundException e) {
            return new IntegrityServiceException(IntegrityServiceException.PLAY_SERVICES_NOT_FOUND, "Play services not found");
        }
        String nonce = request.nonce();
        if (nonce.length() < 16) {
            return new IntegrityServiceException(IntegrityServiceException.NONCE_TOO_SHORT, "Nonce too short");
        }
        if (nonce.length() > 500) {
            return new IntegrityServiceException(IntegrityServiceException.NONCE_TOO_LONG, "Nonce too long");
        }
        if (!nonce.matches("[A-Za-z0-9_-]+=*")) {
            return new IntegrityServiceException(IntegrityServiceException.NONCE_IS_NOT_BASE64, "Nonce is not web-safe, unwrapped base64");
        }
        Long project = request.cloudProjectNumber();
        if (project != null && project <= 0) {
            return new IntegrityServiceException(IntegrityServiceException.CLOUD_PROJECT_NUMBER_IS_INVALID, "Invalid cloud project number");
        }
        return null;
    }

    private String token(IntegrityTokenRequest request) {
        try {
            JSONObject details = new JSONObject()
                    .put("requestPackageName", context.getPackageName())
                    .put("nonce", request.nonce())
                    .put("timestampMillis", System.currentTimeMillis());
            JSONObject verdict = new JSONObject()
                    .put("requestDetails", details)
                    .put("cloudProjectNumber", request.cloudProjectNumber())
                    .put("appIntegrity", new JSONObject().put("appRecognitionVerdict", "UNEVALUATED")
                            .put("packageName", context.getPackageName()))
                    .put("deviceIntegrity", new JSONObject().put("deviceRecognitionVerdict", new org.json.JSONArray()))
                    .put("accountDetails", new JSONObject().put("appLicensingVerdict", "UNEVALUATED"));
            return Base64.encodeToString(verdict.toString().getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
