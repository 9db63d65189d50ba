/*
 * An Exception carrying one of four error codes in mType. Each call to getMessage turns the code
 * into a fixed message, stores it in mMsg and returns it.
 */
package com.elnotra.core.mapengine.geometry;

/*
 * Process exception while calling method in playing geometry
 */
public class GEGeometryException extends Exception {
	public final static int OUT_OF_RANGE = 0x01;
	public final static int OUT_OF_MEMORY = 0x02;
	public final static int INVALID_TYPES = 0x03;
	public final static int INVALID_OP = 0x04;
	
	public int mType;
	public String mMsg;
	
	/**
	 * No message is passed to Exception, so the text comes only from getMessage.
	 */
	public GEGeometryException(int type) {
		mType = type;
	}
	
	public String getMessage() {
		switch (mType) {
		case OUT_OF_RANGE:
			mMsg = String.format("out of range!");
			break;
		case OUT_OF_MEMORY:
			mMsg = String.format("out of memory!");
			break;
		case INVALID_TYPES:
			mMsg = String.format("invalid type!");
			break;
		case INVALID_OP:
			mMsg = String.format("invalid operation!");
			break;

		default:
			mMsg = String.format("unknow error!");
			break;
		}

		return mMsg;
	}
}
