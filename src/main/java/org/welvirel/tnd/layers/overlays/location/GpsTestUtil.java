package org.welvirel.tnd.layers.overlays.location;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

public class GpsTestUtil {

	/**
	 * True when the device has a rotation vector sensor, which Compass prefers to the
	 * accelerometer and magnetometer pair.
	 */
	public static boolean isRotationVectorSensorSupported(Context context) {
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		return sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null;
	}
}
