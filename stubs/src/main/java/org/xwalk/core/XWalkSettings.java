// Stand-in for the Crosswalk renderer's XWalkSettings; the renderer is not rebuilt here.
package org.xwalk.core;

import java.util.Locale;

import org.xwalk.core.internal.XWalkSettingsInternal;

/**
 * The public settings of one XWalkView. The stand-in renderer only keeps the values; the
 * defaults are the renderer's. Wide viewport and user agent are shared with the view's
 * XWalkSettingsInternal.
 */
public class XWalkSettings {

    public enum LayoutAlgorithm {
        NORMAL,
        SINGLE_COLUMN,
        NARROW_COLUMNS,
        TEXT_AUTOSIZING
    }

    private final XWalkSettingsInternal internal;
    private String acceptLanguages = Locale.getDefault().toLanguageTag();
    private float initialPageScale = 0;
    private int textZoom = 100;
    private int defaultFontSize = 16;
    private int defaultFixedFontSize = 13;
    private boolean supportZoom = true;
    private boolean builtInZoomControls = false;
    private boolean supportSpatialNavigation = false;
    private boolean supportQuirksMode = false;
    private LayoutAlgorithm layoutAlgorithm = LayoutAlgorithm.NARROW_COLUMNS;

    XWalkSettings(XWalkSettingsInternal internal) {
        this.internal = internal;
    }

    public boolean getUseWideViewPort() {
        return internal.getUseWideViewPort();
    }

    public void setUseWideViewPort(boolean use) {
        internal.setUseWideViewPort(use);
    }

    public String getUserAgentString() {
        return internal.getUserAgentString();
    }

    public void setUserAgentString(String userAgent) {
        internal.setUserAgentString(userAgent);
    }

    public String getAcceptLanguages() {
        return acceptLanguages;
    }

    public void setAcceptLanguages(String acceptLanguages) {
        this.acceptLanguages = acceptLanguages;
    }

    public void setInitialPageScale(float scaleInPercent) {
        initialPageScale = scaleInPercent;
    }

    public int getTextZoom() {
        return textZoom;
    }

    public void setTextZoom(int textZoom) {
        this.textZoom = textZoom;
    }

    public int getDefaultFontSize() {
        return defaultFontSize;
    }

    public void setDefaultFontSize(int size) {
        defaultFontSize = size;
    }

    public int getDefaultFixedFontSize() {
        return defaultFixedFontSize;
    }

    public void setDefaultFixedFontSize(int size) {
        defaultFixedFontSize = size;
    }

    public boolean supportZoom() {
        return supportZoom;
    }

    public void setSupportZoom(boolean support) {
        supportZoom = support;
    }

    public boolean getBuiltInZoomControls() {
        return builtInZoomControls;
    }

    public void setBuiltInZoomControls(boolean enabled) {
        builtInZoomControls = enabled;
    }

    public boolean getSupportSpatialNavigation() {
        return supportSpatialNavigation;
    }

    public void setSupportSpatialNavigation(boolean enable) {
        supportSpatialNavigation = enable;
    }

    public boolean getSupportQuirksMode() {
        return supportQuirksMode;
    }

    public void setSupportQuirksMode(boolean enable) {
        supportQuirksMode = enable;
    }

    public LayoutAlgorithm getLayoutAlgorithm() {
        return layoutAlgorithm;
    }

    public void setLayoutAlgorithm(LayoutAlgorithm layoutAlgorithm) {
        this.layoutAlgorithm = layoutAlgorithm;
    }
}
