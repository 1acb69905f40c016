/*
 * Records a connect's callback binder, then answers at once over that binder. The send and
 * register methods use that callback, so each needs a connect to have arrived first, and a later
 * connect replaces the callback for every later message. Each outgoing message starts with the
 * IDekuSdkController interface token, goes one-way, and is recycled even if the transaction
 * throws. Bundles travel behind an int of 1, or as a single 0 when null, in both directions. The
 * controller switch decodes codes 1, 2, 5 and 9 by their own layouts and reads any other code as a
 * string and a bundle.
 */
package deku.standin;

import android.graphics.Rect;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the broker and controller services that another app on the device provides. It
 * speaks the SDK's wire layouts over real binder transactions: it answers connect at once with
 * onConnected, records each controller call with its decoded fields, sends the other callbacks,
 * and offers a game state listener binder that records what it gets.
 */
public final class BrokerStandIn extends Binder {
    private static final String PROTOCOL = "com.google.android.play.deku.protocol.";

    /** Each controller call as its code followed by its decoded fields. */
    public final List<Object[]> controllerCalls = Collections.synchronizedList(new ArrayList<>());
    /** Each connect as package name, client version, bundle. */
    public final List<Object[]> connects = Collections.synchronizedList(new ArrayList<>());
    /** Each game state as session id, deku_game_state_text. */
    public final List<String[]> gameStates = Collections.synchronizedList(new ArrayList<>());

    private final Bundle connectedBundle;
    private IBinder callback;

    private final Binder controller = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface(PROTOCOL + "IDekuServiceController");
            Object[] fields;
            switch (code) {
                case 1:
                    fields = new Object[] {data.readStrongBinder(), readBundle(data)};
                    break;
                case 2:
                    fields = new Object[] {data.readInt(), data.readString(), data.readString(), readBundle(data)};
                    break;
                case 5:
                    fields = new Object[] {data.readString(), data.readStrongBinder(), readBundle(data)};
                    break;
                case 9:
                    Rect bounds = data.readInt() == 0 ? null : Rect.CREATOR.createFromParcel(data);
                    fields = new Object[] {bounds, data.readInt(), readBundle(data)};
                    break;
                default:
                    fields = new Object[] {data.readString(), readBundle(data)};
            }
            Object[] call = new Object[fields.length + 1];
            call[0] = code;
            System.arraycopy(fields, 0, call, 1, fields.length);
            controllerCalls.add(call);
            return true;
        }
    };

    /** A game state listener binder for register and unregister. */
    public final Binder listener = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface(PROTOCOL + "IGameStateListener");
            String sessionId = data.readString();
            Bundle state = readBundle(data);
            gameStates.add(new String[] {sessionId, state.getString("deku_game_state_text")});
            return true;
        }
    };

    /** connectedBundle is what onConnected carries, such as dekuPlayVersion and feature flags. */
    public BrokerStandIn(Bundle connectedBundle) {
        this.connectedBundle = connectedBundle;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        data.enforceInterface(PROTOCOL + "IDekuBrokerService");
        callback = data.readStrongBinder();
        connects.add(new Object[] {data.readString(), data.readInt(), readBundle(data)});
        Parcel message = callbackMessage();
        message.writeStrongBinder(controller);
        writeBundle(message, connectedBundle);
        send(1, message);
        return true;
    }

    /** The controller calls with this code, in order. */
    public List<Object[]> calls(int code) {
        List<Object[]> found = new ArrayList<>();
        for (Object[] call : controllerCalls.toArray(new Object[0][])) {
            if ((int) call[0] == code) {
                found.add(call);
            }
        }
        return found;
    }

    public void sendError(int errorCode) throws RemoteException {
        sendInt(2, errorCode);
    }

    public void sendCaptureConfiguration(Bundle bundle) throws RemoteException {
        sendBundle(3, bundle);
    }

    public void sendStopCapture(Bundle bundle) throws RemoteException {
        sendBundle(4, bundle);
    }

    public void sendPlayTreatmentInfo(int treatmentState) throws RemoteException {
        sendInt(5, treatmentState);
    }

    public void sendSidekickRendered(boolean rendered) throws RemoteException {
        sendInt(6, rendered ? 1 : 0);
    }

    public void registerGameStateListener(String sessionId, Bundle bundle) throws RemoteException {
        Parcel message = callbackMessage();
        message.writeStrongBinder(listener);
        message.writeString(sessionId);
        writeBundle(message, bundle);
        send(7, message);
    }

    public void unregisterGameStateListener(String sessionId) throws RemoteException {
        Parcel message = callbackMessage();
        message.writeStrongBinder(listener);
        message.writeString(sessionId);
        writeBundle(message, null);
        send(8, message);
    }

    private void sendInt(int code, int value) throws RemoteException {
        Parcel message = callbackMessage();
        message.writeInt(value);
        writeBundle(message, null);
        send(code, message);
    }

    private void sendBundle(int code, Bundle bundle) throws RemoteException {
        Parcel message = callbackMessage();
        writeBundle(message, bundle);
        send(code, message);
    }

    private static Parcel callbackMessage() {
        Parcel message = Parcel.obtain();
        message.writeInterfaceToken(PROTOCOL + "IDekuSdkController");
        return message;
    }

    private void send(int code, Parcel message) throws RemoteException {
        try {
            callback.transact(code, message, null, IBinder.FLAG_ONEWAY);
        } finally {
            message.recycle();
        }
    }

    private static void writeBundle(Parcel parcel, Bundle bundle) {
        if (bundle == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            bundle.writeToParcel(parcel, 0);
        }
    }

    private static Bundle readBundle(Parcel parcel) {
        return parcel.readInt() == 0 ? null : Bundle.CREATOR.createFromParcel(parcel);
    }
}
