/*
 * GoogleApi calls buildClient with the settings given to TelemetryClient, which are cast back to
 * ClientSettings and handed to a new TelemetryServiceClient.
 */
package telemetry;

import android.content.Context;
import android.os.Looper;

import api.ConnectionCallbacks;
import api.ConnectionFailedListener;

import com.google.android.gms.common.api.Api;

import internal.ClientSettings;
import internal.ConnectionInfo;

final class TelemetryClientBuilder extends Api.AbstractClientBuilder {
  @Override
  public final Api.Client buildClient(Context context, Looper looper, ConnectionInfo connectionInfo, Object settings, ConnectionCallbacks callbacks, ConnectionFailedListener failureListener) {
    ClientSettings clientSettings = (ClientSettings) settings;
    return new TelemetryServiceClient(context, looper, connectionInfo, clientSettings, callbacks, failureListener);
  }
}
