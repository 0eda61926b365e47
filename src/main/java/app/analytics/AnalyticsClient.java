/*
 * Forwards every public call to the one x2_2 delegate held in a final field, passing the arguments
 * through unchanged and returning the delegate's result where there is one. An instance comes
 * either from the public constructor or from create, and no method holds any state beyond that
 * delegate. The @Size annotations record length bounds for names and values, but nothing here
 * checks them. @WorkerThread marks the three calls that callers must keep off the main thread.
 */
package app.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;
import androidx.annotation.Size;
import androidx.annotation.WorkerThread;

import com.google.android.gms.internal.measurement.x2_2;

import java.util.List;
import java.util.Map;

import app.measurement.MeasurementEventListener;

public class AnalyticsClient {
    private final x2_2 measurement;

    public static @NonNull
    @RequiresPermission(allOf = {"android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE", "android.permission.WAKE_LOCK"})
    AnalyticsClient create(@NonNull Context context, @NonNull String appId, @NonNull String appName, @Nullable String appInstanceId, @NonNull Bundle bundle) {
        // Hands all five arguments to x2_2.u and returns what r() yields on that result. Callers
        // need the three permissions named on the annotation, and only appInstanceId may be null.
        return x2_2.u(context, appId, appName, appInstanceId, bundle).r();
    }

    public void setSessionName(@NonNull @Size(min = 1L) String sessionName) {
        measurement.G(sessionName);
    }

    public void logEvent(@NonNull @Size(min = 1L, max = 24L) String name, @Nullable String type, @Nullable Bundle params) {
        measurement.H(name, type, params);
    }

    public void resetEvent(@NonNull @Size(min = 1L) String reason) {
        measurement.I(reason);
    }

    public long getTimestamp() {
        return measurement.p();
    }

    public @Nullable
    String getAppId() {
        return measurement.x();
    }

    @WorkerThread
    public @NonNull
    List<Bundle> getConditionalUserProperties(@Nullable String origin, @Nullable @Size(min = 1L, max = 23L) String propertyName) {
        return measurement.B(origin, propertyName);
    }

    public @Nullable
    String getGmpAppId() {
        return measurement.y();
    }

    public @Nullable
    String getCurrentScreenName() {
        return measurement.z();
    }

    public @Nullable
    String getCurrentScreenClass() {
        return measurement.A();
    }

    @WorkerThread
    public int getMaxUserProperties(@NonNull @Size(min = 1L) String propertyName) {
        return measurement.o(propertyName);
    }

    @WorkerThread
    public @NonNull
    Map<String, Object> getUserProperties(@Nullable String origin, @Nullable @Size(min = 1L, max = 24L) String propertyName, boolean includeInternal) {
        return measurement.C(origin, propertyName, includeInternal);
    }

    public void setEventParams(@NonNull String propertyName, @NonNull String propertyValue, @NonNull Bundle bundle) {
        measurement.K(propertyName, propertyValue, bundle);
    }

    /**
     * Shares q with getConsent on the same bundle. This method passes false and drops whatever q
     * returns, while getConsent passes true and returns the result.
     */
    public @Nullable
    void setDefaultEventParams(@NonNull Bundle bundle) {
        measurement.q(bundle, false);
    }

    public @Nullable
    Bundle getConsent(@NonNull Bundle bundle) {
        return measurement.q(bundle, true);
    }

    public void registerListener(@NonNull AnalyticsListener listener) {
        measurement.b(listener);
    }

    public void setConsentMap(@NonNull Bundle bundle) {
        measurement.c(bundle);
    }

    public void setConsentSettings(@NonNull Bundle bundle) {
        measurement.d(bundle);
    }

    public void setCurrentScreen(@NonNull Activity activity, @Nullable @Size(min = 1L, max = 36L) String screenName, @Nullable @Size(min = 1L, max = 36L) String screenClass) {
        measurement.e(activity, screenName, screenClass);
    }

    /**
     * The fourth argument to g is fixed at true, so callers of this method cannot choose it.
     */
    public void setUserProperty(@NonNull String propertyName, @NonNull String propertyValue, @NonNull Object value) {
        measurement.g(propertyName, propertyValue, value, true);
    }

    public final void setMeasurementEnabled(boolean enabled) {
        measurement.f(enabled);
    }


    /**
     * The delegate is stored without a null check, so a null delegate only fails, with a
     * NullPointerException, on the first forwarded call.
     */
    public AnalyticsClient(x2_2 delegate) {
        super();
        measurement = delegate;
    }

    public @Nullable
    String getAppVersion() {
        return measurement.w();
    }

    /**
     * Adds no members to MeasurementEventListener. registerListener accepts only this subtype, so
     * a plain MeasurementEventListener must be wrapped before it can be registered.
     */
    public interface AnalyticsListener extends MeasurementEventListener {
    }
}
