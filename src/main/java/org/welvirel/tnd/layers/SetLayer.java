/*
 * Groups a fixed number of map layers under a name, with separate visible, enabled and system
 * flags. Only the visible flag reaches the layers: setVisible pushes it to every slot and then
 * refreshes the map.
 */
package org.welvirel.tnd.layers;

import org.oscim.layers.Layer;
import org.oscim.map.Map;

/**
 * One set layer contain some layers (specialy layer tiles) 
 *
 */

public class SetLayer {

    private boolean enabled = true;
    private boolean visible = true;
    private boolean system = false;
	private final Map mMap;
	private String mLayerName;
	private Layer[] mLayers;

	public SetLayer( Map map, final String name, final int numLayer, boolean bsystem) {
		mMap = map;
		mLayerName = name;
		// The slot count is fixed here; slots start as null until setLayer fills them.
		mLayers = new Layer[numLayer];
		system = bsystem;
	}

    public void setLayer(int position, Layer layer) {
		// Out-of-range positions are ignored silently, so a bad index leaves the array unchanged.
		if (position >= 0 && position < mLayers.length) {
			mLayers[position] = layer;
		}
	}

    public Layer getLayer(int position) {
		if (position >= 0 && position < mLayers.length) {
			// Returns null both for an out-of-range position and for a slot that was never set.
			return mLayers[position];
		}
        return null;
	}

    public int getSize() {
        return mLayers.length;
    }

    public String getName() {
        return mLayerName;
    }

    public void setVisible(boolean visibled)
	{
		visible = visibled;
		// Every slot must have been filled by setLayer first, because each element is dereferenced
		// here.
		for (Layer l : mLayers) {
			l.setEnabled(visibled);
		}	
        // Rebuilds the layer list and clears the map so the toggled layers are redrawn.
        mMap.layers().updateLayers();
        mMap.clearMap();
	}

    public boolean isVisible() {
        return visible;
    }

    public void setEnabled(boolean bEnabled)
	{
		// Unlike setVisible, this only records the flag and leaves the contained layers untouched.
		enabled = bEnabled;
	}

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSystem() {
        return system;
    }
}
