package telemetry;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import internal.TelemetryData;

/**
 * Client side of the client telemetry service: each call is parcelled and sent over the binder.
 */
public final class TelemetryServiceProxy implements IInterface {
    static final String DESCRIPTOR = "com.google.android.gms.common.internal.service.IClientTelemetryService";
    static final int TRANSACTION_LOG_TELEMETRY_DATA = 1;

    private final IBinder remote;

    TelemetryServiceProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /**
     * One-way: returns once the binder has taken the data.
     */
    public void logTelemetryData(@NonNull TelemetryData telemetryData) {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            // 1 marks a present object, as Parcelable arguments are written.
            data.writeInt(1);
            telemetryData.writeToParcel(data, 0);
            remote.transact(TRANSACTION_LOG_TELEMETRY_DATA, data, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        } finally {
            data.recycle();
        }
    }
}
