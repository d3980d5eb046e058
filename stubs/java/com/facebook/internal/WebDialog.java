package com.facebook.internal;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the Facebook SDK's web dialog: the Facebook web pages are not rebuilt and nothing
 * goes to the network. It is a plain android.app.Dialog titled with the action, whose text is the
 * action and its parameters ("key: value" lines, e.g. the message and the "to" ids). When it is
 * dismissed the OnCompleteListener gets a copy of the parameters and no error; when it is
 * cancelled (back, cancel()) it gets null and a FacebookOperationCanceledException. A test reads
 * what the last shown one was built with from {@link #lastAction}, {@link #lastParams},
 * {@link #lastApplicationId}.
 */
public class WebDialog extends Dialog {
    public static volatile String lastAction;
    public static volatile Bundle lastParams;
    public static volatile String lastApplicationId;

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private final String applicationId;
    private final String action;
    private final Bundle params;
    private final OnCompleteListener listener;
    private boolean cancelled;
    private boolean completed;

    private WebDialog(Context context, String applicationId, String action, Bundle params,
            OnCompleteListener listener) {
        super(context);
        this.applicationId = applicationId;
        this.action = action;
        this.params = params != null ? new Bundle(params) : new Bundle();
        this.listener = listener;
        setTitle(action);
        // A text view of the action and sorted parameters stands in for the web page the SDK would
        // load.
        TextView text = new TextView(context);
        text.setText(describe(action, this.params));
        setContentView(text);
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                complete();
            }
        });
    }

    @Override
    public void show() {
        lastAction = action;
        lastParams = new Bundle(params);
        lastApplicationId = applicationId;
        super.show();
    }

    @Override
    public void cancel() {
        cancelled = true;
        super.cancel();
    }

    private void complete() {
        if (completed || listener == null) return;
        completed = true;
        if (cancelled) {
            listener.onComplete(null, new FacebookOperationCanceledException("dialog cancelled"));
        } else {
            // Echoes the dialog's own parameters; the SDK passes back what the web page returns,
            // such as a request id.
            listener.onComplete(new Bundle(params), null);
        }
    }

    private static String describe(String action, Bundle params) {
        StringBuilder sb = new StringBuilder(String.valueOf(action));
        Map<String, Object> sorted = new TreeMap<>();
        for (String key : params.keySet()) {
            sorted.put(key, params.get(key));
        }
        for (Map.Entry<String, Object> e : sorted.entrySet()) {
            sb.append('\n').append(e.getKey()).append(": ").append(e.getValue());
        }
        return sb.toString();
    }

    public static class Builder {
        private final Context context;
        private final String applicationId;
        private final String action;
        private final Bundle params;
        private OnCompleteListener listener;

        public Builder(Context context, String applicationId, String action, Bundle params) {
            this.context = context;
            this.applicationId = applicationId;
            this.action = action;
            this.params = params;
        }

        public Builder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(context, applicationId, action, params, listener);
        }
    }
}
