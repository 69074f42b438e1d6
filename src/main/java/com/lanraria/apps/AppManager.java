/*
 * Stacks the views of open apps in one container and tracks which app is shown and which is
 * resumed across the activity lifecycle. Each open App gets an AppNode that records its parent and
 * children, so closing an app tears down its whole subtree. The container's last child is the top
 * app, and layoutChildren hides every other child. After each lifecycle or stacking change,
 * updateNodes compares the current top app with the one it saw before. It then notifies pause,
 * hide, show and resume listeners in that order. open looks up the container, so node operations
 * depend on it having run.
 */
package com.lanraria.apps;

import android.app.ActivityManager;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;
import com.lanraria.android.lite.R;
import com.lanraria.core.ActivityProvider;
import com.lanraria.core.ComponentNameProvider;
import com.lanraria.core.ViewFinder;
import com.lanraria.events.EventBus;
import com.lanraria.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class AppManager {
    public interface AppChangeListener {
        /**
         * Receives the app whose shown or resumed state just changed.
         */
        public void onChanged(App currentApp);
    }
    AppFactory appFactory;
    ActivityManager activityManager;
    ComponentNameProvider componentNameProvider;
    private final ViewFinder viewProvider;
    EventBus eventBus;
    /**
     * Every open node, top-level or child, keyed by its App's instance id.
     */
    HashMap<Integer, AppNode> nodesById;
    ViewGroup appContainer;
    ActivityProvider activityProvider;

    /**
     * The nodes last reported to show and resume listeners; updateNodes compares them with fresh
     * values.
     */
    AppNode startedNode;
    AppNode resumedNode;
    /**
     * These mirror the activity lifecycle: while started is false no node counts as shown, and
     * while resumed is false none counts as resumed.
     */
    boolean started = false;
    boolean resumed = false;

    List<AppChangeListener> showListeners = new ArrayList<AppChangeListener>();
    List<AppChangeListener> hideListeners = new ArrayList<AppChangeListener>();
    List<AppChangeListener> resumeListeners = new ArrayList<AppChangeListener>();
    List<AppChangeListener> pauseListeners = new ArrayList<AppChangeListener>();

    public void addShowListener(AppChangeListener toAdd) {
        showListeners.add(toAdd);
    }

    public void removeShowListener(AppChangeListener toRemove) {
        showListeners.remove(toRemove);
    }

    public void addResumeListener(AppChangeListener toAdd) {
        resumeListeners.add(toAdd);
    }

    public void removeResumeListener(AppChangeListener toRemove) {
        resumeListeners.remove(toRemove);
    }

    public void addPauseListener(AppChangeListener toAdd) {
        pauseListeners.add(toAdd);
    }

    public void removePauseListener(AppChangeListener toRemove) {
        pauseListeners.remove(toRemove);
    }

    public void addHideListener(AppChangeListener toAdd) {
        hideListeners.add(toAdd);
    }

    public void removeHideListener(AppChangeListener toRemove) {
        hideListeners.remove(toRemove);
    }


    @Inject
    public AppManager(AppFactory appFactory,
                       ActivityManager activityManager,
                       ComponentNameProvider componentNameProvider,
                       ViewFinder viewProvider,
                       EventBus eventBus,
                       ActivityProvider activityProvider) {
        this.appFactory = appFactory;
        this.activityManager = activityManager;
        this.nodesById = new HashMap<Integer, AppNode>();
        this.componentNameProvider = componentNameProvider;
        this.viewProvider = viewProvider;
        this.eventBus = eventBus;
        this.activityProvider = activityProvider;
    }

    public void onStart(){
        started = true;
        updateNodes();
    }

    public void onResume() {
        resumed = true;
        updateNodes();
    }

    public void onPause() {
        resumed = false;
        updateNodes();
    }

    public void onStop() {
        started = false;
        updateNodes();
    }

    /**
     * One open app in the tree; the constructor creates the App and inserts its view, and destroy
     * removes it together with all its descendants.
     */
    public class AppNode {
        App app;
        AppNode parent;
        List<AppNode> children = new LinkedList<AppNode>();

        public AppNode(AppInfo appInfo, AppConfig appConfig, AppNode parent, boolean minimized) {
            app = appFactory.create(appInfo, appConfig);
            if(parent != null) {
                this.parent = parent;
                parent.children.add(this);
            }
            // Registering here lets open's caller and the lookups below reach this node by the
            // App's instance id.
            nodesById.put(app.getInstanceId(), this);

            // A normal launch appends the view as the last child, making it top. A minimized
            // launch inserts it at index 0, beneath every other app, so the current top app stays
            // shown.
            if(!minimized){
                appContainer.addView(app.getView());
                layoutChildren();
                app.getView().requestFocus();
                bringToFront();
            }else{
                appContainer.addView(app.getView(), 0);
                layoutChildren();
            }
        }

        public boolean isTopmost()
        {
            // Top means the app's view is the container's last child, which is the one child
            // layoutChildren leaves visible.
            return appContainer.getChildCount() > 0
                    && appContainer.getChildAt(appContainer.getChildCount() - 1) == app.getView();
        }

        public void destroy() {
            // Children are destroyed depth first. Each child clears its own children list, and
            // this node's list is cleared after the loop.
            for(AppNode child : children)
            {
                child.destroy();
            }

            children.clear();
            nodesById.remove(app.getInstanceId());
            appContainer.removeView(app.getView());
            layoutChildren();
            app.disposeAll();
        }

        public void clearPrivateData(boolean deleteTempFiles, boolean deleteHistory) {
            for(AppNode child : children)
            {
                child.clearPrivateData(deleteTempFiles, deleteHistory);
            }
            app.deletePrivateData2(deleteTempFiles, deleteHistory);
        }

        public void resume() {
            // bringChildToFront moves the view to the last position; layoutChildren then shows it
            // and hides the previous top.
            if(!isTopmost())
            {
                appContainer.bringChildToFront(app.getView());
                layoutChildren();
            }
            app.getView().requestFocus();
            bringToFront();
        }

        public void pause() {
            // Removing and re-adding at index 0 sends the view to the bottom. With views [A,B,C],
            // pausing C gives [C,A,B], and B is shown.
            appContainer.removeView(app.getView());
            appContainer.addView(app.getView(), 0);
            layoutChildren();
        }

        public App getApp() {
            return app;
        }
    }

    public App open(AppInfo appInfo, AppConfig appConfig, App parent, boolean minimized) {
        // Looked up on every call and stored in the field that AppNode and layoutChildren use.
        appContainer = (ViewGroup) viewProvider.findView(R.id.app_root);

        if(appInfo == null) {
            Log.logError(Log.Facility.kioskAndroid, 1000, "AppInfo == null!!!!");
        }

        App app;
        if(parent != null) {
            // If the parent is no longer open, parentNode is null and the new node becomes a
            // top-level one.
            AppNode parentNode = nodesById.get(parent.getInstanceId());
            AppNode childNode = new AppNode(appInfo, appConfig, parentNode, minimized);
            app = childNode.getApp();
        } else {
            AppNode topNode = new AppNode(appInfo,appConfig, null, minimized);
            app = topNode.getApp();
        }
        // The new node may now be top, so listeners learn of the change.
        updateNodes();
        return app;
    }

    public App getApp(int appId) {
        return nodesById.containsKey(appId) ? nodesById.get(appId).app : null;
    }

    public void close(App app)
    {
        // Unlinking from the parent first keeps the parent's later destroy from visiting this
        // subtree again.
        AppNode node = nodesById.get(app.getInstanceId());
        if(node.parent != null) {
            node.parent.children.remove(node);
        }
        node.destroy();
        updateNodes();
    }

    private AppNode findTopNode() {
        if(!started) return null;

        // At most one view is the last child, so at most one node can match.
        for (AppNode app : nodesById.values())
        {
            if(app.isTopmost()) return app;
        }
        return null;
    }

    private AppNode findResumedNode() {
        // Uses the same top-node scan as findTopNode but is gated by resumed, so the two results
        // differ only while started but paused.
        if(!resumed) return null;

        for (AppNode app : nodesById.values())
        {
            if(app.isTopmost()) return app;
        }
        return null;
    }

    /**
     * If A was shown and resumed and B becomes top while the activity is resumed, the listeners
     * see pause(A), hide(A), show(B), resume(B). The method is synchronized, so each
     * compare-and-store runs as one step against other calls.
     */
    private synchronized void updateNodes() {
        AppNode nextStartedNode = findTopNode();
        AppNode nextResumedNode = findResumedNode();

        // Pause fires first, for the old resumed app, before any hide or show.
        if(resumedNode != nextResumedNode)
        {
            if(resumedNode != null)
            {
                for (AppChangeListener listener : pauseListeners) {
                    listener.onChanged(resumedNode.getApp());
                }
            }
        }

        if(startedNode != nextStartedNode)
        {
            if(startedNode != null)
            {
                for (AppChangeListener listener : hideListeners) {
                    listener.onChanged(startedNode.getApp());
                }

                Log.logInfo(Log.Facility.kioskAndroid, 1000, "App hidden: " + startedNode.getApp().getAppInfo().getName());
            }

            if(nextStartedNode != null)
            {
                for (AppChangeListener listener : showListeners) {
                    listener.onChanged(nextStartedNode.getApp());
                }

                String name = nextStartedNode.getApp().getAppInfo().getName();
                Log.logInfo(Log.Facility.kioskAndroid, 1000, "App showed: " + name);
            }
        }

        // Resume fires last, after the new top app has been announced as shown.
        if(resumedNode != nextResumedNode)
        {
            if(nextResumedNode != null)
            {
                for (AppChangeListener listener : resumeListeners) {
                    listener.onChanged(nextResumedNode.getApp());
                }
            }
        }

        startedNode = nextStartedNode;
        resumedNode = nextResumedNode;
    }

    public void resumeApp(App app){
        nodesById.get(app.getInstanceId()).resume();
        updateNodes();
    }

    public void pauseApp(App app) {
        nodesById.get(app.getInstanceId()).pause();
        updateNodes();
    }

    public boolean isOnTop(App app){
          // findTopNode is null before onStart, so this is false then for any registered app.
          return nodesById.get(app.getInstanceId()) == findTopNode();
    }

    public boolean isResumed(App app){
        return nodesById.get(app.getInstanceId()) == findResumedNode();
    }

    public void bringToFront(){
    	// Before Lollipop, this searches running tasks for one whose base and top activities are
    	// both this app's component and moves it to the front. From Lollipop on, it moves only the
    	// first of this app's own tasks.
    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
    	{
          List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

          for(ActivityManager.RunningTaskInfo runningTaskInfo : tasks){
              if(runningTaskInfo.baseActivity.equals(componentNameProvider.createLanraRiaComponent())
                      && runningTaskInfo.topActivity.equals(componentNameProvider.createLanraRiaComponent())){
                  activityManager.moveTaskToFront(runningTaskInfo.id, 0);
                  break;
              }
          }
    	}
    	else
    	{
          List<ActivityManager.AppTask> tasks = activityManager.getAppTasks();
          for(ActivityManager.AppTask runningTaskInfo : tasks){
              runningTaskInfo.moveToFront();
              break;
          }
    	}
    }

    private void layoutChildren() {
        // Only the last child stays visible and focusable; every other child is set to GONE and
        // made unfocusable.
        for(int i = 0; i < appContainer.getChildCount(); i++) {
            View child = appContainer.getChildAt(i);
            boolean top = (i == appContainer.getChildCount() - 1);
            child.setVisibility(top ? View.VISIBLE : View.GONE);
            child.setFocusable(top);
            child.setFocusableInTouchMode(top);
        }
    }

    public void clearPrivateData(App app, boolean deleteTempFiles, boolean deleteHistory) {
        // Clears data for the app and, recursively, for all its child apps.
        nodesById.get(app.getInstanceId()).clearPrivateData(deleteTempFiles, deleteHistory);
    }
}
