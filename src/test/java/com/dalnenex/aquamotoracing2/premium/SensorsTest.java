/*
 * Runs the static activate and deactivate path of the listener that the activity makes, with only
 * an accelerometer present. It checks the reported sensor list, the first filtered reading the
 * engine gets, and that deactivate leaves no listener registered.
 */
package com.dalnenex.aquamotoracing2.premium;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

// MainActivity makes its sensors listener once a process: this class keeps to one test
@RunWith(RobolectricTestRunner.class)
public class SensorsTest {

	@Test
	public void accelerometerIsFilteredAndSentUntilDeactivated() {
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(accelerometer);
		Start.launch();
		int from = ShadowEngine.calls().size();

		SensorsListener.activate();
		// Only the accelerometer exists, so only its engine id is reported.
		assertArrayEquals(new int[] {0x20000001}, SensorsListener.getSensors());
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] {1f, 2f, 9.8f}).setTimestamp(1).build());
		// 536870913 is 0x20000001. A fresh filter passes 0.05 of (1, 2, 9.8), which in 16.16 is
		// 3276.8, 6553.6 and 32112.64. These are sent as 3276, 6553 and 32112, so the fraction is
		// dropped rather than rounded.
		assertTrue(MainActivityTest.since(from).get(0).startsWith("event 1 [536870913, 0, 3276, 6553, 32112, "));

		SensorsListener.deactivate();
		assertTrue(sensors.getListeners().isEmpty());
	}
}
