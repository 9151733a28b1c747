/*
 * Pairs an int code with an untyped payload whose real type depends on the method used: response
 * bytes for the message getters, an ActionTask2 for onResult, a Protobuf.IntEncoding for
 * buildResult, and a k2 client for fetchBillingOverride. Each method casts payload to the type it
 * needs, so calling one on a response built for another throws ClassCastException.
 */
package unnamed;

import android.content.Context;
import android.os.Parcel;

import org.json.JSONObject;

/**
 * A response code with its payload. Depending on the constructor the payload holds
 * the raw response bytes, a response mode, a pending request or a billing client.
 */
public final class ServiceResponse implements Receiver {
    public Object payload;
    public int code;

    /**
     * A null byte array becomes an empty one, so the message getters decode bytes rather than
     * null.
     */
    public ServiceResponse(int code, byte[] p_data) {
        this.code = code;
        this.payload = (p_data != null ? p_data : new byte[0]);
    }

    /**
     * Builds a response with code 0 whose payload is Protobuf.IntEncoding.DEFAULT, the shape that
     * buildResult expects.
     */
    public static ServiceResponse defaultInstance() {
        ServiceResponse t = new ServiceResponse();
        t.payload = Protobuf.IntEncoding.DEFAULT;
        return t;
    }

    /**
     * Needs payload to be an ActionTask2 whose fourthArg is a TuneController and whose thirdArg is
     * a Receiver. It updates that controller's state, then forwards page to the receiver.
     */
    @Override
    public void onResult(String page) {
        int val;
        // The queue size is read under the queue's own lock, and the steps below act on that
        // count.
        synchronized (((TuneController) ((ActionTask2) payload).fourthArg).queue) {
            val = ((TuneController) ((ActionTask2) payload).fourthArg).queue.size();
        }

        if (val > 0) {
            ((TuneController) ((ActionTask2) payload).fourthArg).hasQueued = true;
            // This controller becomes the shared current one only if none is set yet and it is not
            // closed.
            if (TuneController.current == null && !((TuneController) ((ActionTask2) payload).fourthArg).closed) {
                TuneController.current = ((TuneController) ((ActionTask2) payload).fourthArg);
            }
        }

        // Status is cleared unless keepStatus is set. After that, errorCode becomes code when page
        // is null and 0 otherwise, and only then come the status update, the refresh and the
        // forwarding of page.
        if (!((TuneController) ((ActionTask2) payload).fourthArg).keepStatus) {
            ((TuneController) ((ActionTask2) payload).fourthArg).statusShown = false;
            ((TuneController) ((ActionTask2) payload).fourthArg).statusText = "";
        }

        ((TuneController) ((ActionTask2) payload).fourthArg).errorCode = (page == null ? code : 0);
        ((TuneController) ((ActionTask2) payload).fourthArg).updateStatus();
        ((TuneController) ((ActionTask2) payload).fourthArg).refresh();
        ((Receiver) ((ActionTask2) payload).thirdArg).onResult(page);

    }

    /**
     * Payload must be a Protobuf.IntEncoding, as defaultInstance sets it.
     */
    public ProtobufAnnotation buildResult() {
        return new ProtobufAnnotation(code, (Protobuf.IntEncoding) payload);
    }

    /**
     * Prefers a non-empty message field from payload decoded as UTF-8 JSON. Any decode or cast
     * failure falls back to text built from code, where 0 means no connection and, for example,
     * code 503 with an empty body gives the error 503 text.
     */
    public String getErrorMessage() {
        int code2 = code;
        String errorMsg = "";

        try {
            JSONObject json = new JSONObject(new String((byte[]) payload, "UTF-8"));
            String msg = json.optString("message", "");
            if (!msg.isEmpty()) {
                errorMsg = msg;
                return errorMsg;
            }
        } catch (Throwable ignored) {
        }

        String res2;
        if (code2 == 0) {
            res2 = "No connection to DashForge Track.";
        } else {
            res2 = Utils.concatIntStrStr(code2, "DashForge Track didn't answer as expected (error ", ").");
        }

        return res2;
    }

    /**
     * Same lookup as getErrorMessage, but the fallback texts come from TuneUtil lookups keyed by
     * 2539 and 2540, the second formatted with code.
     */
    public String getLocalizedMessage(Context context) {
        int code2;
        String str2;

        String fallback = "";
        try {
            String key = "message";
            JSONObject json = new JSONObject(new String((byte[]) payload, "UTF-8"));
            String msg = json.optString(key, fallback);
            if (!msg.isEmpty()) {
                return msg;
            }
        } catch (Throwable ignored) {
        }
        code2 = code;
        if (code2 == 0) {
            int i2 = 2539;
            str2 = TuneUtil.getStringOrFallback(context, i2);
        } else {
            int res = 2540;
            int errorCode = code2;
            str2 = TuneUtil.formatText(context, res, Integer.valueOf(errorCode));
        }

        return str2;
    }

    /**
     * Sends binder call 1 with the package name, an action name chosen by code and a callback that
     * holds future. It returns a fixed description of the call.
     */
    public String fetchBillingOverride( final FutureOwner future ) {
        int launchFlow = 2;
        int acknowledge = 3;
        int consume = 4;
        int featureCheck = 5;
        int startConnection = 6;
        k2 client = (k2)payload;
        final int  code2 = code;
        
        try {
            // With no override service set, throw null raises a NullPointerException, which the
            // catch below handles.
            if( client.overrideService == null )
                throw null;
            RemoteService remoting = client.overrideService;
            String currentPackage = client.context.getPackageName();
            String action;
            
            // Codes 2 to 6 map to their named actions, and any other code, such as 0, 1 or 7, maps
            // to QUERY_PRODUCT_DETAILS_ASYNC.
            if (code2 != launchFlow) {
                if (code2 != acknowledge) {
                    if (code2 != consume) {
                        if (code2 != featureCheck) {
                            if (code2 != startConnection) {
                                action = "QUERY_PRODUCT_DETAILS_ASYNC";
                            } else {
                                action = "START_CONNECTION";
                            }
                        } else {
                            action = "IS_FEATURE_SUPPORTED";
                        }
                    } else {
                        action = "CONSUME_ASYNC";
                    }
                } else {
                    action = "ACKNOWLEDGE_PURCHASE";
                }
            } else {
                action = "LAUNCH_BILLING_FLOW";
            }        
            
            BillingOverrideCallbackStub callback = new BillingOverrideCallbackStub(future);
            BinderBase proxy = (RemoteServiceProxy) remoting;
            Parcel data = proxy.obtainData();
            data.writeString(currentPackage);
            data.writeString(action);
            int flag = BundleParcelUtil.NULL_FLAG;
            data.writeStrongBinder(callback);
            // Flag 1 makes the transaction one-way, so no reply parcel is passed, and the data
            // parcel is recycled even if transact throws.
            try {
                proxy.remote.transact(1, data, (Parcel) null, 1);
            } finally {
                data.recycle();
            }
            
        } catch (Exception exception) {
            // On any exception the failure is recorded with code 28, a warning is logged, and
            // future is completed with 0 so its waiters still get a result.
            UpdateStatus status = UpdateStatus.BILLING_OVERRIDE_SERVICE_CALL_EXCEPTION;
            client.recordResult(28, BillingResults.error, status);
            BillingCodes.warn("BillingClientTesting", "An error occurred while retrieving billing override.", exception);
            future.set(0);
        }

        return "billingOverrideService.getBillingOverride";
    }    

    /**
     * Stores payload exactly as given, with no null check.
     */
    public ServiceResponse(int code, Object payload) {
        this.payload = payload;
        this.code = code;
    }

    public ServiceResponse() {}
    
}
