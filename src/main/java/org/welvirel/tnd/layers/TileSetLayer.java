/*
 * A SetLayer for tiled data that records whether its tiles are vector or bitmap. It also holds a
 * TileSource and plain path, format and download-link strings, all without validation. Each
 * instance is created as non-system.
 */
package org.welvirel.tnd.layers;

import org.oscim.map.Map;
import org.oscim.tiling.TileSource;

/**
 * SetLayer with some special types:
 * bitmap tiles 
 * vector tiles 
 *
 */
public class TileSetLayer extends SetLayer {

    /**
     * The vector default is always overwritten by the constructor's type argument.
     */
    private int mTileType = TYPE_TILE_VECTOR;
    private TileSource mTileSource = null;
    private String mPath;
    private String mFormat;
    private String mLinkDown;

    public static final int TYPE_TILE_VECTOR = 0;
    public static final int TYPE_TILE_BITMAP = 1;

    public TileSetLayer(Map map, String name, int numLayer, int type) {
        // Passes false, so isSystem returns false for every tile set.
        super(map, name, numLayer, false);
        // The type is stored as given and is not checked against the two constants below.
        mTileType = type;
        
    }

    public void setTileSource(TileSource tileSource) {
        mTileSource = tileSource;
    }

    public TileSource getTileSource() {
        return this.mTileSource;
    }

    public int getTileType() {
        return mTileType;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public void setFormat(String format) {
        mFormat = format;
    }

    public void setLinkDown(String linkDown) {
        mLinkDown = linkDown;
    }

    public String getPath() {
        return mPath;
    }

    public String getFormat() {
        return mFormat;
    }

    public String getLinkDown() {
        return mLinkDown;
    }
}
