// Stand-in for the Crosswalk renderer's XWalkJavascriptResult; the renderer is not rebuilt here.
package org.xwalk.core;

/**
 * The answer to a JavaScript alert, confirm, prompt or beforeunload dialog.
 */
public interface XWalkJavascriptResult {

    public void confirm();

    public void confirmWithResult(String promptResult);

    public void cancel();
}
