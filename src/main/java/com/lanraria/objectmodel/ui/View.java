package com.lanraria.objectmodel.ui;

import android.graphics.Rect;

import com.google.inject.Inject;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.MethodRunOnUIThread;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;
import com.lanraria.ui.view.ViewData;
import com.lanraria.ui.view.ViewManager;

import org.json.JSONException;
import org.json.JSONObject;

@RPCInterface("ui.view")
public class View {
    /**
     * Registry that resolves ids to Android views and their ViewData records; every method below
     * goes through it, and it applies position, size, z-order and clip changes.
     */
    ViewManager viewManager;
    /**
     * Supplies the web view whose id serves as the reference point for every relative getter and
     * setter.
     */
    ObjectModel objectModel;
    
    /**
     * Both collaborators are provided by Guice injection rather than created here.
     */
    @Inject
    public View(ViewManager viewManager, ObjectModel objectModel) {
    	this.viewManager = viewManager;
    	this.objectModel = objectModel;
    }

    @RPCMethod("current")
    public int getCurrent() {
    	// The id of the view hosting the web view; relative methods read this view's Left and Top
    	// as the parent offset.
    	return viewManager.findId(objectModel.getWebView().getView());
    }


    // The exposed opacity value is the inverse of the view's alpha.
    @MethodRunOnUIThread
    @RPCMethod("opacity")
    public void setOpacity(int id, float value) {
    	// An unknown id makes the call a no-op; an incoming value of 0.3 stores an alpha of 0.7.
    	android.view.View view = viewManager.findView(id);
    	if (view != null)
    		view.setAlpha(1.0f - value);
    }

    @MethodRunOnUIThread
    @RPCMethod("opacity")
    public float getOpacity(int id) {
    	android.view.View view = viewManager.findView(id);
    	// A missing view reports 1.0, which is the value an alpha of 0 would also give.
    	if (view == null)
    		return 1.0f;
    	
        return 1.0f - view.getAlpha();
    }

    @MethodRunOnUIThread
    @RPCMethod("rightMargin")
    public void setRightMargin(int id, int value) {
    	// Margin setters write into ViewData and then ask the manager to recompute layout, so the
    	// change takes effect only through updatePositionAndSize.
    	ViewData viewData = viewManager.findViewData(id);
    	if (viewData != null) {
    		viewData.RightMargin = value;
    		viewManager.updatePositionAndSize(viewData);
    	}
    }

    @MethodRunOnUIThread
    @RPCMethod("bottomMargin")
    public void setBottomMargin(int id, int value) {
    	ViewData viewData = viewManager.findViewData(id);
    	if (viewData != null) {
    		viewData.BottomMargin = value;
    		viewManager.updatePositionAndSize(viewData);
    	}
    }

    @MethodRunOnUIThread
    @RPCMethod("left")
    public void setLeft(int id, int value) {
    	ViewData viewData = viewManager.findViewData(id);
    	if (viewData != null) {
    		viewData.Left = value;
    		viewManager.updatePositionAndSize(viewData);
    	}
    }

    @MethodRunOnUIThread
    @RPCMethod("left")
    public int getLeft(int id) {
    	ViewData viewData = viewManager.findViewData(id);
    	// Reads the stored ViewData value, not the view's laid-out position; an unknown id gives
    	// 0.
    	return viewData == null ? 0 : viewData.Left;
    }

    @MethodRunOnUIThread
    @RPCMethod("top")
    public void setTop(int id, int value) {
    	ViewData viewData = viewManager.findViewData(id);
    	if (viewData != null) {
    		viewData.Top = value;
    		viewManager.updatePositionAndSize(viewData);
    	}
    }

    @MethodRunOnUIThread
    @RPCMethod("top")
    public int getTop(int id) {
    	ViewData viewData = viewManager.findViewData(id);
    	return viewData == null ? 0 : viewData.Top;
    }

    @MethodRunOnUIThread
    @RPCMethod("relativeLeft")
    public void setRelativeLeft(int id, int value) {
    	// The offset comes from the current view's stored Left. If the current view is at left
    	// 100, a value of 20 stores Left 120. Without ViewData for the current id, the offset is 0
    	// and the value is applied as absolute.
    	int parentLeft = getLeft(getCurrent());  
    	setLeft(id, parentLeft + value);
    }

    @MethodRunOnUIThread
    @RPCMethod("relativeLeft")
    public int getRelativeLeft(int id) {
    	// This is the inverse of setRelativeLeft: a stored Left of 120 with the parent at 100
    	// gives 20.
    	int parentLeft = getLeft(getCurrent());
    	int left = getLeft(id); 
    	return left - parentLeft;
    }

    @MethodRunOnUIThread
    @RPCMethod("relativeTop")
    public void setRelativeTop(int id, int value) {
    	// This is the same parent-offset scheme as setRelativeLeft, applied to Top.
    	int parentTop = getTop(getCurrent());
    	setTop(id, parentTop + value);
    }

    @MethodRunOnUIThread
    @RPCMethod("relativeTop")
    public int getRelativeTop(int id) {
    	int parentTop = getTop(getCurrent());
    	int top = getTop(id); 
    	return top - parentTop;
    }

    @MethodRunOnUIThread
    @RPCMethod("width")
    public void setWidth(int id, int value) {
    	ViewData viewData = viewManager.findViewData(id);
    	if (viewData != null) {
    		viewData.Width = value;
    		viewManager.updatePositionAndSize(viewData);
    	}
    }

    @MethodRunOnUIThread
    @RPCMethod("width")
    public int getWidth(int id) {
    	// Returns the measured width from the last measure pass, not ViewData.Width, so it can
    	// differ from a value just passed to setWidth until the view is measured again.
    	android.view.View view = viewManager.findView(id);
    	return view == null ? 0 : view.getMeasuredWidth();
    }


    @MethodRunOnUIThread
    @RPCMethod("height")
    public void setHeight(int id, int value) {
    	ViewData viewData = viewManager.findViewData(id);
    	if (viewData != null) {
    		viewData.Height = value;
    		viewManager.updatePositionAndSize(viewData);
    	}
    }

    @MethodRunOnUIThread
    @RPCMethod("height")
    public int getHeight(int id) {
    	android.view.View view = viewManager.findView(id);
    	return view == null ? 0 : view.getMeasuredHeight();
    }

    @MethodRunOnUIThread
    @RPCMethod("zIndex")
    public void setZIndex(int id, int value) {
    	// Z-order changes reorder the parent's children instead of recomputing position and size.
    	ViewData viewData = viewManager.findViewData(id);
    	if (viewData != null) {
    		viewData.ZIndex = value;
    		viewManager.reorderViews(viewData.Parent);
    	}
    }

    @MethodRunOnUIThread
    @RPCMethod("zIndex")
    public int getZIndex(int id) {
    	ViewData viewData = viewManager.findViewData(id);
    	return viewData == null ? 0 : viewData.ZIndex;
    }

    @MethodRunOnUIThread
    @RPCMethod("isVisible")
    public boolean getIsVisible(int id) {
    	android.view.View view = viewManager.findView(id);
    	// Both INVISIBLE and GONE report false, as does an unknown id.
    	return view != null && view.getVisibility() == android.view.View.VISIBLE;
    }

    @MethodRunOnUIThread
    @RPCMethod("isVisible")
    public void setIsVisible(int id, boolean value) {
    	android.view.View view = viewManager.findView(id);
    	
    	// Hiding uses INVISIBLE, so the view keeps its space in the layout instead of being
    	// removed as with GONE.
    	if (view != null)
    		view.setVisibility(value ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
    }

    @MethodRunOnUIThread
    @RPCMethod("clipRect")
    public Rect getClipRect(int id) {
    	return getClipRect(id, false);
    }

    @MethodRunOnUIThread
    @RPCMethod("relativeClipRect")
    public Rect getRelativeClipRect(int id) {
    	return getClipRect(id, true);
    }

    @MethodRunOnUIThread
    @RPCMethod("clipRect")
    public void setClipRect(int id, Rect value) {
    	setClipRect(id, value, false);
    }

    @MethodRunOnUIThread
    @RPCMethod("relativeClipRect")
    public void setRelativeClipRect(int id, Rect value) {
    	setClipRect(id, value, true);
    }

    private Rect getClipRect(int id, Boolean isRelativePosition) {
    	ViewData viewData = viewManager.findViewData(id);
    	Rect rect;
    	
    	if (viewData == null) {
    		rect = new Rect();
    	} else {
    		// Copies the stored rectangle so that the relative subtraction below leaves
    		// ViewData.ClipRect unchanged.
    		rect = new Rect(viewData.ClipRect);
    		
    		if (isRelativePosition) {
            	// Stored clip (150,80,350,280) with the current view at left 100, top 50 yields
            	// the relative rect (50,30,250,230).
            	int parentTop = getTop(getCurrent());
            	int parentLeft = getLeft(getCurrent());
            	rect.top -= parentTop;
            	rect.left -= parentLeft;
            	rect.bottom -= parentTop;
            	rect.right -= parentLeft;    			
    		}
    	}    	
    	
    	return rect;
    }

    private void setClipRect(int id, Rect value, Boolean isRelativePosition) {
    	// The passed Rect is shifted in place, so the caller's object ends up holding absolute
    	// coordinates. A null value skips the shift and removes the clip below.
    	if (isRelativePosition && value != null) {
        	int parentTop = getTop(getCurrent());
        	int parentLeft = getLeft(getCurrent());
        	value.top += parentTop;
        	value.left += parentLeft;
        	value.bottom += parentTop;
        	value.right += parentLeft;    			
		}
    	
    	ViewData viewData = viewManager.findViewData(id);
    	if (viewData != null) {
    		// A null rectangle removes the clip entirely; any other value creates or replaces it.
    		if (value == null) {
    			viewManager.removeClipRect(viewData);
    		} else {
    			viewManager.createOrUpdateClipRect(viewData, value);
    		}
    	}
    }

    @MethodRunOnUIThread
    public void preventLayoutUpdates(int id) {
    	ViewData viewData = viewManager.findViewData(id);
    	// Sets the flag only; nothing is recomputed until allowLayoutUpdates runs.
    	if (viewData != null)
    		viewData.Locked = true;
    }

    @MethodRunOnUIThread
    public void allowLayoutUpdates(int id) {
    	ViewData viewData = viewManager.findViewData(id);
    	// Unlocking and re-running layout happen only when the record was locked, so a call
    	// without a prior preventLayoutUpdates does nothing.
    	if (viewData != null && viewData.Locked) {
    		viewData.Locked = false;
    		viewManager.updatePositionAndSize(viewData);
    	}
    }
    
    @MethodRunOnUIThread
    public void invalidate(int id) {
    	ViewData viewData = viewManager.findViewData(id);
    	// Invalidates the record's Root view rather than the view looked up by id.
    	if (viewData != null) 
    		viewData.Root.invalidate();
    }

    @MethodRunOnUIThread
    public void close(int id) {
    	// Removal is handled entirely by the manager, including unknown ids.
    	viewManager.remove(id);
    }
    
   
    @MethodRunOnUIThread
    @RPCMethod("layerType")
    public void setLayerType(int id, String type) {
    	android.view.View view = viewManager.findView(id);
    	if (view != null && type != null) {
    		// Matching ignores case; unrecognised strings and null leave the current layer type
    		// unchanged.
    		if (type.equalsIgnoreCase("none")) {
    			view.setLayerType(android.view.View.LAYER_TYPE_NONE, null);
    		} else if (type.equalsIgnoreCase("hardware")) {
   				view.setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null);
    		} else if (type.equalsIgnoreCase("software")) {
    			view.setLayerType(android.view.View.LAYER_TYPE_SOFTWARE, null);
    		}
    	}
    }
    

    @RPCMethod("isViewReady")
    public boolean isViewReady(int id) {
    	// Answers true for any id without looking anything up.
    	return true;
    }

    @MethodRunOnUIThread
    @RPCMethod("focus")
    public void focus(int id) {
    	android.view.View view = viewManager.findView(id);
    	
    	if (view != null)
    		view.requestFocus();
    }
    
    @MethodRunOnUIThread
    @RPCMethod("layerType")
    public String getLayerType(int id) {
    	String type = null;
    	android.view.View view = viewManager.findView(id);
    	if (view != null) {
    		// The result is null when the view is missing or its layer type matches none of the
    		// three cases.
    		switch (view.getLayerType()) {
    			case android.view.View.LAYER_TYPE_NONE:
    				type = "none";
    				break;
    				
    			case android.view.View.LAYER_TYPE_HARDWARE:
    				type = "hardware";
    				break;
    				
    			case android.view.View.LAYER_TYPE_SOFTWARE:
    				type = "software";
    				break;    				    				
    		}
    	}
    	
    	return type;
    }

    @MethodRunOnUIThread
    @RPCMethod("updateViewProperties")
    public void updateViewProperties(int id, JSONObject pendingLayoutUpdates) throws JSONException {
    	// Keys are applied in this fixed order, so relativeLeft and relativeTop overwrite left and
    	// top when both are present, and relativeClipRect replaces clipRect.
    	if (pendingLayoutUpdates.has("height")) 
    		this.setHeight(id, pendingLayoutUpdates.getInt("height"));
    	
    	if (pendingLayoutUpdates.has("width")) 
    		this.setWidth(id, pendingLayoutUpdates.getInt("width"));
    	
    	if (pendingLayoutUpdates.has("isVisible")) 
    		this.setIsVisible(id, pendingLayoutUpdates.getBoolean("isVisible"));
    	
    	if (pendingLayoutUpdates.has("layerType")) 
    		this.setLayerType(id, pendingLayoutUpdates.getString("layerType"));
    	
    	if (pendingLayoutUpdates.has("left")) 
    		this.setLeft(id, pendingLayoutUpdates.getInt("left"));
    	
    	if (pendingLayoutUpdates.has("top")) 
    		this.setTop(id, pendingLayoutUpdates.getInt("top"));
    	
    	if (pendingLayoutUpdates.has("rightMargin")) 
    		this.setRightMargin(id, pendingLayoutUpdates.getInt("rightMargin"));
    	
    	if (pendingLayoutUpdates.has("bottomMargin")) 
    		this.setBottomMargin(id, pendingLayoutUpdates.getInt("bottomMargin"));
    	
    	// The double is narrowed to float and then inverted by setOpacity like any other opacity
    	// value.
    	if (pendingLayoutUpdates.has("opacity")) 
    		this.setOpacity(id, (float) pendingLayoutUpdates.getDouble("opacity"));
    	
    	if (pendingLayoutUpdates.has("zIndex")) 
    		this.setZIndex(id, pendingLayoutUpdates.getInt("zIndex"));
    	
    	if (pendingLayoutUpdates.has("relativeLeft")) 
    		this.setRelativeLeft(id, pendingLayoutUpdates.getInt("relativeLeft"));
    	
    	if (pendingLayoutUpdates.has("relativeTop")) 
    		this.setRelativeTop(id, pendingLayoutUpdates.getInt("relativeTop"));
    	
    	if (pendingLayoutUpdates.has("clipRect")) {
    		// The nested object must contain all four edges; a missing one throws JSONException
    		// after the earlier keys have already been applied, with no rollback.
    		JSONObject clipRect = pendingLayoutUpdates.getJSONObject("clipRect");
    		this.setClipRect(id, new Rect(clipRect.getInt("left"), clipRect.getInt("top"), clipRect.getInt("right"), clipRect.getInt("bottom")));
    	}
    	
    	if (pendingLayoutUpdates.has("relativeClipRect")) {
    		JSONObject clipRect = pendingLayoutUpdates.getJSONObject("relativeClipRect");
    		this.setRelativeClipRect(id, new Rect(clipRect.getInt("left"), clipRect.getInt("top"), clipRect.getInt("right"), clipRect.getInt("bottom")));
    	}
    	
    	if (pendingLayoutUpdates.has("padding")) {
    		JSONObject padding = pendingLayoutUpdates.getJSONObject("padding");
    		// Padding goes straight to the Android view and does not pass through ViewData or the
    		// manager.
    		this.setPadding(id, padding.getInt("left"), padding.getInt("top"), padding.getInt("right"), padding.getInt("bottom"));
    	}
    }
    
    @MethodRunOnUIThread
    @RPCMethod("setPositionAndSize")    
    public void setPositionAndSize(int id, int x, int y, int width, int height, boolean isRelativePosition) {
   		// Position and size are stored as a clip rectangle: x 10, y 20, width 100, height 50
   		// becomes (10,20,110,70), shifted by the current view's offset when isRelativePosition is
   		// true.
   		this.setClipRect(id, new Rect(x, y, x + width, y + height), isRelativePosition);	
    }
    
    @MethodRunOnUIThread
    @RPCMethod("setPadding")
    public void setPadding(int id, int left, int top, int right, int bottom) {
    	android.view.View view = viewManager.findView(id);
    	// Values are passed unchanged to View.setPadding, which takes pixels; an unknown id is
    	// ignored.
    	if (view != null)
    		view.setPadding(left, top, right, bottom);
    }
        
}
