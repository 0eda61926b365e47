// Stand-in for the play services client telemetry service: answers the telemetry START action
// with a binder that keeps every TelemetryData it receives, so a caller can read them.
package com.google.android.gms.common.internal.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import internal.TelemetryData;

public class ClientTelemetryService extends Service {
    public static final String ACTION_START = "com.google.android.gms.common.telemetry.service.START";

    private final TelemetryBinder binder = new TelemetryBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public static final class TelemetryBinder extends Binder {
        private static final String DESCRIPTOR = "com.google.android.gms.common.internal.service.IClientTelemetryService";

        /** Every TelemetryData received, in order. */
        public final List<TelemetryData> received = new CopyOnWriteArrayList<>();

        @Override
        protected boolean onTransact(int code, @NonNull Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            if (data.readInt() != 0) {
                received.add(TelemetryData.CREATOR.createFromParcel(data));
            }
            return true;
        }
    }
}
