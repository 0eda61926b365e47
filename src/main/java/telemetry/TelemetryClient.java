/*
 * Client for a Google Play services telemetry API. A static initializer builds the Api descriptor
 * from a client key and TelemetryClientBuilder, and each instance binds to it through GoogleApi.
 * upload wraps the data in a TelemetryUploadCall, which runs once the service connection exists.
 */
package telemetry;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.TaskApiCall;

import features.Features;

import internal.ClientSettings;
import internal.TelemetryApi;
import internal.TelemetryData;

import com.google.android.gms.tasks.Task;

public final class TelemetryClient extends GoogleApi<ClientSettings> implements TelemetryApi {
  private static final Api.ClientKey<TelemetryServiceClient> clientKey;
  private static final Api.AbstractClientBuilder<TelemetryServiceClient, ClientSettings> clientBuilder;
  private static final Api<ClientSettings> api;
  public static final int apiLevel;

  public TelemetryClient(Context context, ClientSettings settings) {
    super(context, api, settings, GoogleApi.Settings.DEFAULT_SETTINGS);
  }

  @Override
  public final Task<Void> upload(TelemetryData telemetryData) {
    TaskApiCall.Builder builder = TaskApiCall.builder();
    builder.setFeatures(Features.TELEMETRY);
    // Features missing on the device are not resolved automatically.
    builder.setAutoResolveMissingFeatures(false);
    builder.run(new TelemetryUploadCall(telemetryData));
    return d(builder.build());
  }

  static {
    // The key and builder must exist before the Api is built. The static block runs before any
    // constructor reads api.
    apiLevel = 0;
    clientKey = new Api.ClientKey<>();
    clientBuilder = new TelemetryClientBuilder();
    api = new Api<>("ClientTelemetry.API", clientBuilder, clientKey);
  }
}
