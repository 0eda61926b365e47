/*
 * Run by TelemetryClient.upload once connected. It takes the service proxy from the connected
 * client, sends the stored data with logTelemetryData and completes the task.
 */
package telemetry;

import api.RemoteCall;

import internal.TelemetryData;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class TelemetryUploadCall implements RemoteCall {
  public final TelemetryData request;

  public TelemetryUploadCall(TelemetryData data) {
    this.request = data;
  }

  @Override
  public final void call(Object serviceClient, Object taskSource) {
    TelemetryData sendData = this.request;
    TelemetryServiceProxy service = (TelemetryServiceProxy) ((TelemetryServiceClient) serviceClient).getService();
    TaskCompletionSource source = (TaskCompletionSource) taskSource;
    int i = TelemetryClient.apiLevel;
    service.logTelemetryData(sendData);
    // The task succeeds with a null result as soon as logTelemetryData returns without throwing.
    source.setResult(null);
  }
}
