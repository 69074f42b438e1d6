/*
 * Holds one running app instance: its manifest info, its merged config, a child injector bound to
 * this instance, and the object models created for its web views. The constructor takes an id from
 * the shared UniqueId counter. It then resolves the object model factory, host view and view
 * manager from the child injector, so each of them sees this App through AppModule. Object models
 * are keyed by context id and drop out of the map when they destroy themselves. Callbacks passed
 * to whenReady wait until start hides the loading view and marks the app ready.
 */
package com.lanraria.apps;

import android.util.Log;
import android.view.View;

import com.google.inject.Injector;
import com.lanraria.objectmodel.UniqueId;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.objectmodel.core.ObjectModelFactory;
import com.lanraria.ui.view.ViewManager;
import com.lanraria.ui.view.web.WebViewInterface;

import java.util.ArrayList;
import java.util.HashMap;

public class App {
    UniqueId uniqueId;
    int instanceId;
    AppInfo appInfo;
    AppConfig appConfig;
    Injector injector;
    HashMap<Integer, ObjectModel> objectModels = new HashMap<Integer, ObjectModel>();
    ObjectModelFactory objectModelFactory;
    AppView appHost;
    ViewManager viewManager;
    final ArrayList<Runnable> readyListeners = new ArrayList<Runnable>();
    boolean ready = false;

    public App(
            Injector injector,
            UniqueId uniqueId,
            AppInfo appInfo,
            AppConfig appConfig)
    {
        this.uniqueId = uniqueId;
        // Takes the next value from the shared counter; AppManager keys its nodes by this id.
        instanceId = uniqueId.next();
        this.appInfo = appInfo;
        this.appConfig = appConfig;
        // The child injector binds this App and its config through AppModule, so every object
        // resolved from it below is built against this instance.
        this.injector = injector.createChildInjector(new AppModule(this));

        objectModelFactory = this.injector.getInstance(ObjectModelFactory.class);
        appHost = this.injector.getInstance(AppView.class);
        viewManager = this.injector.getInstance(ViewManager.class);
    }

    public AppConfig getConfig(){
        return appConfig;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public int getInstanceId() {
        return instanceId;
    }

    public ObjectModel createObjectModel(WebViewInterface webView) {
        if (webView == null) throw new IllegalArgumentException("webView is null");
        final ObjectModel objectModel = objectModelFactory.create(webView);
        // When the model destroys itself its entry leaves the map, so disposeAll and lookups by
        // context id no longer find it.
        objectModel.setOnDestroyListener(new Runnable() {
            @Override
            public void run() {
                objectModels.remove(objectModel.getContextID());
            }
        });
        objectModels.put(objectModel.getContextID(), objectModel);
        return objectModel;
    }

    public Iterable<ObjectModel> getObjectModels() {
        return objectModels.values();
    }

    public void disposeAll() {
        viewManager.removeAll();
        // Any model still mapped after the view manager's removeAll is logged and disposed here.
        for(ObjectModel objectModel : objectModels.values())
        {
            Log.w("App", "Disposing object model, was not added to the ViewManager");
            objectModel.dispose();
        }
    }

    public ObjectModel getObjectModel(int contextId) {
        return objectModels.get(contextId);
    }

    public View getView() {
        return appHost.getRootView();
    }

    public void disposeObjectModel(int contextID) {
        ObjectModel objectModel = objectModels.get(contextID);
        if(objectModel != null){
            objectModel.dispose();
            // The explicit remove has no effect if the destroy listener already removed the entry.
            objectModels.remove(contextID);
        }
    }

    public void deletePrivateData2(boolean deleteTemp, boolean deleteHistory){
        for(ObjectModel objectModel : getObjectModels())
            objectModel.getWebView().getController().deletePrivateData(deleteTemp, deleteHistory);
    }

    public void whenReady(Runnable runnable) {
        // Checking the flag and adding under the same lock keeps a callback from being queued
        // after markReady has already drained the list.
        synchronized (readyListeners)
        {
            if(ready) {
                runnable.run();
            } else {
                readyListeners.add(runnable);
            }
        }
    }

    private void markReady() {
        synchronized (readyListeners)
        {
            ready = true;
            // Listeners run while the lock is held, so a whenReady call from another thread waits
            // until all queued ones have run.
            for(Runnable runnable : readyListeners)
            {
                runnable.run();
            }
            readyListeners.clear();
        }
    }

    /**
     * Hides the loading view and then releases every queued whenReady callback; later whenReady
     * calls run at once.
     */
    public void start()
    {
        appHost.hideLoading();
        markReady();
    }

    public void resume() {
        appHost.showLoading();
    }

    public void startApp(String msg) {
        appHost.setLoadingText(msg);
        appHost.showLoading();
    }
}
