/*
 * Implements several callback roles over two untyped slots, delegate and payload, and what they
 * hold depends on the constructor and the method in use. In the logging role, delegate is a
 * SyncStateStore and payload a DeviceInfo. Each log method builds an EncodedMessage holding a
 * DeviceInfo plus one event body, passes it to SyncStateStore.log, and turns any Throwable into a
 * warning. In the billing role, payload is a FutureOwner that is completed with the connection
 * result, and delegate supplies the pendingListener and handler for a follow-up runnable.
 * onResult, unregisterListener and provide cast the same slots to other types, so an instance
 * works only in the role its slots were filled for.
 */
package unnamed;

import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Set;

public final class BillingEventLogger implements ResultCallback, BillingListener, ListenerHandle, ValueProvider {
    /**
     * Cast on use to SyncStateStore, SetupRun, TaskCompleter, ValueProvider or k2, depending on
     * the method. A wrong type surfaces as ClassCastException, which is caught only inside the
     * logging methods.
     */
    public Object delegate;
    /**
     * Cast to DeviceInfo by the logging methods; logEventWithDuration and
     * logEventWithFlagAndDuration replace it with a copy that carries the new boot count. Other
     * methods read it as ArrayList, RemoteServiceClient, MultiCallback2 or FutureOwner.
     */
    public Object payload;
    /** As a node of VerificationCheck's value chain: its value and the next node. */
    public Object value, next;

    /**
     * Takes payload first and delegate second, the reverse of the two-argument constructor. The
     * boolean is ignored; it only lets both signatures coexist.
     */
    public BillingEventLogger(Object payload, Object delegate, boolean unused) {
        this.payload = payload;
        this.delegate = delegate;
    }

    public BillingEventLogger(Object delegate, Object payload) {
        this.delegate = delegate;
        this.payload = payload;
    }

    public BillingEventLogger() {}

    /**
     * Builds the logging sink: a SyncStateStore whose entries hold a CrankingSettingsHolder tied
     * to the transport context, the "proto" encoding, a MultiTask(24) and the transport.
     * deviceInfo becomes the base of each logged message. Any failure inside the try, including an
     * unsupported encoding, is caught and only marks the store dirty, leaving entries unassigned.
     */
    public BillingEventLogger(Context context, DeviceInfo deviceInfo) {
        SyncStateStore syncStore = new SyncStateStore(0);
        try {
            CctTransport.initialize(context);
            CctTransport cctTransport = CctTransport.getInstance();
            CrankingSettingsHolder bundleFiles = cctTransport.createTransport(EventPayload.DEFAULT);
            NamedEncoding encoding = new NamedEncoding("proto");
            MultiTask multiTask = new MultiTask(24);
            // primary is read as the set of encodings the transport accepts; "proto" must be in
            // it, or the exception below is thrown and then caught by this constructor.
            Set encodings = (Set) bundleFiles.primary;
            if (!encodings.contains(encoding)) {
                String message = String.format("%s is not supported byt this factory. Supported encodings are: %s.", encoding, encodings);
                throw new IllegalArgumentException(message);
            }
            // secondary and tertiary supply the TransportContext and the CctTransport that the
            // holder is built from.
            syncStore.entries = new CrankingSettingsHolder((TransportContext) bundleFiles.secondary, encoding, multiTask, (CctTransport) bundleFiles.tertiary);
        } catch (Throwable t) {
            syncStore.dirty = true;
        }
        this.delegate = syncStore;
        this.payload = deviceInfo;
    }

    @Override
    public void onResult(CheckResult checkResult) {
        SetupRun setupRun = (SetupRun) this.delegate;
        setupRun.cachedCheck = checkResult;
        setupRun.extraStates.put("settings", (String) checkResult.detail);
        SetupRun.restart(setupRun);
        SetupRun.restart(setupRun);
        setupRun.queue = (ArrayList) this.payload;
        boolean isUpdate = checkResult.passed;
        setupRun.setStageState(isUpdate ? 2 : 3, "settings", isUpdate ? setupRun.resolveText(3814) : setupRun.resolveText(3815));
        setupRun.reverify();
    }

    /**
     * Holds the client's lock while removing, so the removal is serialized with any other code
     * that synchronizes on that lock.
     */
    public void unregisterListener() {
        RemoteServiceClient remoteServiceClient = (RemoteServiceClient) this.payload;
        TaskCompleter cancellationSignal = (TaskCompleter) this.delegate;
        synchronized (remoteServiceClient.lock) {
            remoteServiceClient.listeners.remove(cancellationSignal);
        }
    }

    @Override
    public Object provide() {
        Context context = ((ToastMessenger) ((MultiCallback2) this.payload).owner).context;
        StorageSizeCalculator calculator = (StorageSizeCalculator) ((ValueProvider) this.delegate).provide();
        return new UpdateService(context, calculator);
    }

    /**
     * Logs the helper against the stored DeviceInfo unchanged. logRaw already drops a null helper
     * and catches its own failures, so this outer catch only sees a failed payload cast.
     */
    public void logEvent(SettingsHelper settingsHelper) {
        try {
            logRaw(settingsHelper, (DeviceInfo) this.payload);
        } catch (Throwable t) {
            BillingCodes.logWarning("BillingLogger", "Unable to log.", t);
        }
    }

    /**
     * The boot count is kept: payload is replaced with a copy holding bootCount, so later logs
     * carry it too. The duration goes only into the copy sent now, and zero means none is added.
     * Example: bootCount 5 and jobDuration 1200 store boot count 5 and log boot count 5 with
     * duration 1200. A later logEvent logs boot count 5 without that duration.
     */
    public void logEventWithDuration(SettingsHelper settingsHelper, int bootCount, long jobDuration) {
        try {
            DeviceInfoBuilder builder = (DeviceInfoBuilder) ((DeviceInfo) this.payload).toBuilder();
            // copyOnWrite comes before every direct write to a builder's instance throughout this
            // class; keep that pairing when adding setters.
            builder.copyOnWrite();
            DeviceInfo.setBootCount((DeviceInfo) builder.instance, bootCount);
            DeviceInfo deviceInfo = (DeviceInfo) builder.build();
            this.payload = deviceInfo;
            if (jobDuration != 0) {
                DeviceInfoBuilder durationBuilder = (DeviceInfoBuilder) deviceInfo.toBuilder();
                durationBuilder.setDuration(jobDuration);
                deviceInfo = (DeviceInfo) durationBuilder.build();
            }
            logRaw(settingsHelper, deviceInfo);
        } catch (Throwable t) {
            BillingCodes.logWarning("BillingLogger", "Unable to log.", t);
        }
    }

    /**
     * Logs a copy of the helper whose settings message has enabled set to v. The caller's helper
     * and the stored payload stay unchanged, and a nonzero jobDuration changes only the DeviceInfo
     * copy that is logged.
     */
    public void logEventWithFlag(SettingsHelper settingsHelper, long jobDuration, boolean v) {
        try {
            SettingsBuilder helperBuilder = (SettingsBuilder) settingsHelper.toBuilder();
            // The inner message is rebuilt and built first, because setSettingsMessage takes a
            // built SettingsMessage, not its builder.
            PrimedRequest messageBuilder = (PrimedRequest) settingsHelper.getSettingsMessage().toBuilder();
            messageBuilder.copyOnWrite();
            SettingsMessage.setEnabled((SettingsMessage) messageBuilder.instance, v);
            helperBuilder.copyOnWrite();
            SettingsHelper.setSettingsMessage((SettingsHelper) helperBuilder.instance, (SettingsMessage) messageBuilder.build());
            SettingsHelper settingsHelper1 = (SettingsHelper) helperBuilder.build();
            DeviceInfo deviceInfo = (DeviceInfo) this.payload;
            if (jobDuration != 0) {
                DeviceInfoBuilder builder = (DeviceInfoBuilder) deviceInfo.toBuilder();
                builder.setDuration(jobDuration);
                deviceInfo = (DeviceInfo) builder.build();
            }
            logRaw(settingsHelper1, deviceInfo);
        } catch (Throwable t) {
            BillingCodes.logWarning("BillingLogger", "Unable to log.", t);
        }
    }

    /**
     * Combines logEventWithDuration and logEventWithFlag: the boot count is saved into payload for
     * later logs, while the enabled flag and a nonzero duration affect only this message.
     */
    public void logEventWithFlagAndDuration(SettingsHelper settingsHelper, int bootCount, long jobDuration, boolean v) {
        try {
            DeviceInfoBuilder builder = (DeviceInfoBuilder) ((DeviceInfo) this.payload).toBuilder();
            builder.copyOnWrite();
            DeviceInfo.setBootCount((DeviceInfo) builder.instance, bootCount);
            this.payload = (DeviceInfo) builder.build();
            SettingsBuilder helperBuilder = (SettingsBuilder) settingsHelper.toBuilder();
            PrimedRequest messageBuilder = (PrimedRequest) settingsHelper.getSettingsMessage().toBuilder();
            messageBuilder.copyOnWrite();
            SettingsMessage.setEnabled((SettingsMessage) messageBuilder.instance, v);
            helperBuilder.copyOnWrite();
            SettingsHelper.setSettingsMessage((SettingsHelper) helperBuilder.instance, (SettingsMessage) messageBuilder.build());
            SettingsHelper settingsHelper1 = (SettingsHelper) helperBuilder.build();
            // payload is read again after being replaced, so the logged DeviceInfo includes the
            // new boot count.
            DeviceInfo deviceInfo = (DeviceInfo) this.payload;
            if (jobDuration != 0) {
                DeviceInfoBuilder durationBuilder = (DeviceInfoBuilder) deviceInfo.toBuilder();
                durationBuilder.setDuration(jobDuration);
                deviceInfo = (DeviceInfo) durationBuilder.build();
            }
            logRaw(settingsHelper1, deviceInfo);
        } catch (Throwable t) {
            BillingCodes.logWarning("BillingLogger", "Unable to log.", t);
        }
    }

    /**
     * Sends the stored DeviceInfo with the given message type as the kind-seven body.
     */
    public void logMetric(DefaultMessageType defaultMessageType) {
        try {
            EncodedMessageBuilder encodedMessageBuilder = EncodedMessage.newBuilder();
            encodedMessageBuilder.add((DeviceInfo) this.payload);
            encodedMessageBuilder.copyOnWrite();
            EncodedMessage.setKindSeven((EncodedMessage) encodedMessageBuilder.instance, defaultMessageType);
            EncodedMessage encodedMessage = (EncodedMessage) encodedMessageBuilder.build();
            ((SyncStateStore) this.delegate).log(encodedMessage);
        } catch (Throwable t) {
            BillingCodes.logWarning("BillingLogger", "Unable to log.", t);
        }
    }

    /**
     * Completes the future first, so a waiter is released even when no listener is pending; a
     * failure there is logged and the listener step still runs. With a pending listener, the
     * result runnable runs inline when already on the main looper and is posted to the delegate's
     * handler otherwise.
     */
    @Override
    public void onBillingSetupFinished(ApiResponse billingResult) {
        BillingCodes.logMessage("BillingClient", "Reconnection finished with result: " + billingResult.responseCode);
        try {
            FutureOwner completer = (FutureOwner) this.payload;
            completer.set(billingResult);
        } catch (Throwable t) {
            BillingCodes.logWarning("BillingClient", "Exception setting completer.", t);
        }
        k2 billingClient = (k2) this.delegate;
        if (billingClient.pendingListener == null) {
            return;
        }
        AsyncTaskRunnable resultRunnable = new AsyncTaskRunnable(6, this, billingResult, false);
        if (Looper.myLooper() != Looper.getMainLooper()) {
            billingClient.handler.post(resultRunnable);
        } else {
            resultRunnable.run();
        }
    }

    /**
     * Same flow as onBillingSetupFinished, but the future is completed with the shared
     * CONNECTION_FAILED result, and the follow-up runnable carries only this logger, with no
     * result.
     */
    @Override
    public void onBillingServiceDisconnected() {
        BillingCodes.logMessage("BillingClient", "Reconnection attempt failed.");
        try {
            FutureOwner completer = (FutureOwner) this.payload;
            completer.set(BillingResults.CONNECTION_FAILED);
        } catch (Throwable t) {
            BillingCodes.logWarning("BillingClient", "Exception setting completer.", t);
        }
        k2 billingClient = (k2) this.delegate;
        if (billingClient.pendingListener == null) {
            return;
        }
        TaskDispatcher callbackRunnable = new TaskDispatcher(15, this);
        if (Looper.myLooper() != Looper.getMainLooper()) {
            billingClient.handler.post(callbackRunnable);
        } else {
            callbackRunnable.run();
        }
    }

    /**
     * Builds an action event of type 4 tagged with the billing-result update action. A non-null
     * billingResult adds its responseCode as the level and its debugMessage through
     * setPackageName; a null result sends the event without that part. A nonzero jobDuration goes
     * only into the DeviceInfo copy that is logged.
     */
    public void logResult(ApiResponse billingResult, long jobDuration) {
        try {
            MessageBuilder eventBuilder = ActionEvent.newBuilder();
            eventBuilder.copyOnWrite();
            ActionEvent.setEventType((ActionEvent) eventBuilder.instance, 4);
            ConfigEntry configEntry = ConfigEntry.IN_APP_BILLING_RESULT_UPDATE_ACTION;
            eventBuilder.copyOnWrite();
            ActionEvent.setAction((ActionEvent) eventBuilder.instance, configEntry);
            if (billingResult != null) {
                SettingsSetter packageName = SettingsPayload.newBuilder();
                int responseCode = billingResult.responseCode;
                packageName.setLevel(responseCode);
                String debugMessage = billingResult.debugMessage;
                packageName.copyOnWrite();
                SettingsPayload.setPackageName((SettingsPayload) packageName.instance, debugMessage);
                eventBuilder.copyOnWrite();
                ActionEvent.setResultInfo((ActionEvent) eventBuilder.instance, (SettingsPayload) packageName.build());
            }
            EncodedMessageBuilder encodedMessageBuilder = EncodedMessage.newBuilder();
            DeviceInfo deviceInfo = (DeviceInfo) this.payload;
            if (jobDuration != 0) {
                DeviceInfoBuilder builder = (DeviceInfoBuilder) deviceInfo.toBuilder();
                builder.setDuration(jobDuration);
                deviceInfo = (DeviceInfo) builder.build();
            }
            encodedMessageBuilder.add(deviceInfo);
            encodedMessageBuilder.copyOnWrite();
            EncodedMessage.setKindFive((EncodedMessage) encodedMessageBuilder.instance, (ActionEvent) eventBuilder.build());
            EncodedMessage encodedMessage = (EncodedMessage) encodedMessageBuilder.build();
            ((SyncStateStore) this.delegate).log(encodedMessage);
        } catch (Throwable t) {
            BillingCodes.logWarning("BillingLogger", "Unable to log.", t);
        }
    }

    /**
     * Sends an event of type 2 carrying eventUpdate; details are cleared on the new builder before
     * the type and update are set.
     */
    public void logEventUpdate(ConfigMessage2 eventUpdate) {
        try {
            EncodedMessageBuilder encodedMessageBuilder = EncodedMessage.newBuilder();
            encodedMessageBuilder.add((DeviceInfo) this.payload);
            MessageBuilder eventBuilder = ActionEvent.newBuilder();
            eventBuilder.copyOnWrite();
            ActionEvent.clearDetails((ActionEvent) eventBuilder.instance);
            eventBuilder.copyOnWrite();
            ActionEvent.setEventType((ActionEvent) eventBuilder.instance, 2);
            eventBuilder.copyOnWrite();
            ActionEvent.setEventUpdate((ActionEvent) eventBuilder.instance, eventUpdate);
            encodedMessageBuilder.copyOnWrite();
            ActionEvent actionEvent = (ActionEvent) eventBuilder.build();
            EncodedMessage.setKindFive((EncodedMessage) encodedMessageBuilder.instance, actionEvent);
            EncodedMessage encodedMessage = (EncodedMessage) encodedMessageBuilder.build();
            ((SyncStateStore) this.delegate).log(encodedMessage);
        } catch (Throwable t) {
            BillingCodes.logWarning("BillingLogger", "Unable to log.", t);
        }
    }

    /**
     * Reads the store from delegate before building, so a wrong delegate type fails before any
     * message work; the entry becomes the kind-eight body.
     */
    public void logAction(ProtoEntry protoEntry) {
        try {
            SyncStateStore syncStore = (SyncStateStore) this.delegate;
            EncodedMessageBuilder encodedMessageBuilder = EncodedMessage.newBuilder();
            encodedMessageBuilder.add((DeviceInfo) this.payload);
            encodedMessageBuilder.copyOnWrite();
            EncodedMessage.setKindEight((EncodedMessage) encodedMessageBuilder.instance, protoEntry);
            EncodedMessage encodedMessage = (EncodedMessage) encodedMessageBuilder.build();
            syncStore.log(encodedMessage);
        } catch (Throwable t) {
            BillingCodes.logWarning("BillingLogger", "Unable to log.", t);
        }
    }

    /**
     * A null message is dropped silently, before any building and with no warning.
     */
    public void logFeature(DefaultSettingsMessage defaultSettingsMessage) {
        if (defaultSettingsMessage == null) {
            return;
        }
        try {
            EncodedMessageBuilder encodedMessageBuilder = EncodedMessage.newBuilder();
            encodedMessageBuilder.add((DeviceInfo) this.payload);
            encodedMessageBuilder.copyOnWrite();
            EncodedMessage.setKindFour((EncodedMessage) encodedMessageBuilder.instance, defaultSettingsMessage);
            EncodedMessage encodedMessage = (EncodedMessage) encodedMessageBuilder.build();
            ((SyncStateStore) this.delegate).log(encodedMessage);
        } catch (Throwable t) {
            BillingCodes.logWarning("BillingLogger", "Unable to log.", t);
        }
    }

    /**
     * Shared path for helper-based logs. Callers choose the DeviceInfo, so this method never reads
     * payload; a null helper is dropped with no warning.
     */
    public void logRaw(SettingsHelper settingsHelper, DeviceInfo deviceInfo) {
        if (settingsHelper == null) {
            return;
        }
        try {
            EncodedMessageBuilder encodedMessageBuilder = EncodedMessage.newBuilder();
            encodedMessageBuilder.add(deviceInfo);
            encodedMessageBuilder.copyOnWrite();
            EncodedMessage.setKindTwo((EncodedMessage) encodedMessageBuilder.instance, settingsHelper);
            EncodedMessage encodedMessage = (EncodedMessage) encodedMessageBuilder.build();
            ((SyncStateStore) this.delegate).log(encodedMessage);
        } catch (Throwable t) {
            BillingCodes.logWarning("BillingLogger", "Unable to log.", t);
        }
    }

    /**
     * Like logRaw, the DeviceInfo comes from the caller; the message is attached as the kind-three
     * body.
     */
    public void logWithPayload(ProtoMessage2 protoMessage2, DeviceInfo deviceInfo) {
        try {
            EncodedMessageBuilder encodedMessageBuilder = EncodedMessage.newBuilder();
            encodedMessageBuilder.add(deviceInfo);
            encodedMessageBuilder.copyOnWrite();
            EncodedMessage.setKindThree((EncodedMessage) encodedMessageBuilder.instance, protoMessage2);
            EncodedMessage encodedMessage = (EncodedMessage) encodedMessageBuilder.build();
            ((SyncStateStore) this.delegate).log(encodedMessage);
        } catch (Throwable t) {
            BillingCodes.logWarning("BillingLogger", "Unable to log.", t);
        }
    }
}
