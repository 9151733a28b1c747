/*
 * Serves three roles that share one context. As a result callback, it shows a long toast with a
 * formatted message. It builds a ResourceHolder object graph from the context. It posts update
 * actions to the update manager's main handler, with kind choosing the variant. The no-arg
 * constructor leaves context null, so buildComponent throws until context is assigned.
 */
package unnamed;

import android.content.Context;
import android.widget.Toast;

public final class ToastMessenger implements ResultCallback3 {
    public final int kind;
    /**
     * Not final, so the no-arg form can receive its context after construction.
     */
    public Context context;


    public ToastMessenger(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    public ToastMessenger() {
        this.kind = 0;
    }


    @Override // unnamed.ResultCallback3
    public void onResult(String result) {
        // A null result is ignored and shows no toast.
        if (result == null) return;
        Toast.makeText(this.context, TuneUtil.formatText(this.context, 247, result), Toast.LENGTH_LONG).show();
    }

    public ResourceHolder buildComponent() {
        if (this.context == null) {
            throw new IllegalStateException(Context.class.getCanonicalName() + " must be set");
        }
        ResourceHolder component = new ResourceHolder();
        // Each object is built from parts already assigned above, so reordering these steps would
        // pass nulls into constructors; helper is the shared root of the graph.
        component.primaryProvider = ScopedProvider.of(TuneUtils.lock);
        component.helper = new MultiCallback(18, (Context) this.context);
        component.secondaryProvider = ScopedProvider.of(new TaggedCallback(18, component.helper, new MultiCallback(11, component.helper)));
        component.settings = new ServiceFactory(component.helper, 1);
        ValueSupplier serviceFactory = ScopedProvider.of(new ServiceFactory(component.helper, 0));
        component.connectionProvider = ScopedProvider.of(new TaggedCallback(28, component.settings, serviceFactory));
        MultiTask callback = new MultiTask(19);
        CrankingSettingsHolder settingsHolder = new CrankingSettingsHolder(component.helper, component.connectionProvider, callback, 21);
        // connectionProvider fills two constructor slots.
        ChartTouchListener chartTouchListener = new ChartTouchListener(component.primaryProvider, component.secondaryProvider, settingsHolder, component.connectionProvider, component.connectionProvider);
        // The status panel is wired field by field after construction, from the providers and the
        // settings holder built above.
        TuneStatusPanel tuneStatusPanel = new TuneStatusPanel(0);
        tuneStatusPanel.host = component.helper;
        tuneStatusPanel.root = component.secondaryProvider;
        tuneStatusPanel.container = component.connectionProvider;
        tuneStatusPanel.expectedId = component.connectionProvider;
        tuneStatusPanel.ignoredViews = component.primaryProvider;
        tuneStatusPanel.rows = settingsHolder;
        tuneStatusPanel.toast = component.connectionProvider;
        // cacheProvider is built last, because it needs the chart listener, the panel and a new
        // baseline table.
        component.cacheProvider = ScopedProvider.of(new CrankingSettingsHolder(chartTouchListener, tuneStatusPanel, new BaselineTable(component.primaryProvider, component.connectionProvider, settingsHolder, component.connectionProvider, 15, false), 26));
        return component;
    }

    /**
     * kind 1 posts DelayedAction variant 0 and every other kind posts variant 2; the version code
     * and byte count are passed on unchanged.
     */
    public void postUpdate(int versionCode, int downloadBytes) {
        switch (this.kind) {
            case 1:
                UpdateManager.mainHandler.post(new DelayedAction(this, versionCode, downloadBytes, 0));
                return;
            default:
                UpdateManager.mainHandler.post(new DelayedAction(this, versionCode, downloadBytes, 2));
                return;
        }
    }
}
