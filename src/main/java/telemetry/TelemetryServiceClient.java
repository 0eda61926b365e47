/*
 * Connection client for the telemetry service. The base ServiceClient starts and binds a service
 * using the start action and descriptor given here, and sends the ClientSettings as a Bundle of
 * extras. The returned binder is wrapped in a TelemetryServiceProxy. It also reports the minimum
 * service version and the features the service must offer, and requires Google Play services.
 */
package telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import api.ConnectionCallbacks;
import api.ConnectionFailedListener;

import app.common.Feature;

import features.Features;

import internal.ClientSettings;
import internal.ConnectionInfo;
import internal.ServiceClient;

public final class TelemetryServiceClient extends ServiceClient {
  private final ClientSettings clientSettings;

  public TelemetryServiceClient(Context context, Looper looper, ConnectionInfo connectionInfo, ClientSettings settings, ConnectionCallbacks connectionCallbacks, ConnectionFailedListener connectionFailedListener) {
    super(context, looper, 270, connectionInfo, connectionCallbacks, connectionFailedListener);
    this.clientSettings = settings;
  }

  @Override
  protected final Bundle getExtras() {
    // The settings passed through TelemetryClient reach the service as these connection extras.
    return this.clientSettings.toBundle();
  }

  @Override
  @Nullable
  protected final IInterface createServiceInterface(IBinder iBinder) {
    TelemetryServiceProxy interfaceProxy;
    // No binder means no service interface.
    if (iBinder == null) {
      interfaceProxy = null;
    } else {
      // An interface object in the same process is used directly; otherwise calls go through a new
      // proxy over the binder.
      IInterface iInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
      if (iInterface instanceof TelemetryServiceProxy) {
        interfaceProxy = (TelemetryServiceProxy) iInterface;
      } else {
        interfaceProxy = new TelemetryServiceProxy(iBinder);
      }
    }
    return interfaceProxy;
  }

  @Override
  public final int getMinApkVersion() {
    return 203400000;
  }

  @Override
  public final Feature[] getRequiredFeatures() {
    return Features.TELEMETRY_FEATURES;
  }

  @NonNull
  @Override
  protected final String getServiceDescriptor() {
    return "com.google.android.gms.common.internal.service.IClientTelemetryService";
  }

  @NonNull
  @Override
  protected final String getStartServiceAction() {
    return "com.google.android.gms.common.telemetry.service.START";
  }

  @Override
  protected final boolean requiresGooglePlayServices() {
    return true;
  }
}
