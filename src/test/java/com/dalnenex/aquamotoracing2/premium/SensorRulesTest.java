/*
 * Feeds sensor events from Robolectric's sensor manager to a SensorsListener made in each test,
 * then checks the values the engine gets. It covers the low-pass weight chosen by accuracy, how
 * the accelerometer axes turn with the display rotation, and how often the fused orientation is
 * sent. Each registerSensors restarts the filter from zero, so the first reading after it shows
 * the weight directly. Values come back from 16.16 fixed point, so each comparison allows a small
 * tolerance.
 */
package com.dalnenex.aquamotoracing2.premium;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

// Each test makes its own listener, on this test's sensors and display
@RunWith(RobolectricTestRunner.class)
public class SensorRulesTest {
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	private final Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
	private ShadowSensorManager sensors;
	private SensorsListener listener;
	/**
	 * Engine calls made before this test's listener sends anything.
	 */
	private int from;

	@Before
	public void launch() {
		Context app = RuntimeEnvironment.getApplication();
		sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(accelerometer);
		sensors.addSensor(magnetometer);
		Start.launch();
		// The listener follows only the accelerometer until a test adds more sensors.
		listener = new SensorsListener();
		listener.addSensor(Sensor.TYPE_ACCELEROMETER);
		from = ShadowEngine.calls().size();
	}

	private void send(Sensor sensor, float... values) {
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values)
				.setTimestamp(1).build());
	}

	// x and y of what the engine got under engine_id since launch, back from 16.16 fixed point
	private List<float[]> sent(int engine_id) {
		List<float[]> sent = new ArrayList<float[]>();
		for (String[] data : MainActivityTest.inputs(from))
			if (Integer.parseInt(data[0]) == engine_id)
				sent.add(new float[] {Integer.parseInt(data[2]) / 65536f, Integer.parseInt(data[3]) / 65536f});
		return sent;
	}

	private void rotate(int rotation) {
		shadowOf(((WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay()).setRotation(rotation);
	}

	@Test
	public void accuracyChoosesFilterWeight() {
		// Accuracies 0 to 3 pick weights 0.95 down to 0.80. Accuracy 7, outside that range, gives
		// weight 1, so 10 × (1 − 1) = 0 gets through. With accuracy 2, 10 × (1 − 0.90) = 1.
		float[] weights = {0.95f, 0.92f, 0.90f, 0.80f, 1f};
		int[] accuracies = {0, 1, 2, 3, 7};
		for (int i = 0; i < weights.length; i++) {
			// Registering again starts the filter from zero
			listener.registerSensors();
			listener.onAccuracyChanged(accelerometer, accuracies[i]);
			send(accelerometer, 10f, 0f, 0f);
			// get(i) is this loop's event, since each pass sends exactly one.
			assertEquals(10f * (1f - weights[i]), sent(0x20000001).get(i)[0], 0.001f);
		}
	}

	@Test
	public void accelerometerFollowsDisplayRotation() {
		int[] rotations = {Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270};
		// A fresh filter passes 0.05 of the reading (20, 40), giving (1, 2). Rotation 90 then
		// sends (−y, x), 180 sends (−x, −y) and 270 sends (y, −x).
		float[][] turned = {{-2f, 1f}, {-1f, -2f}, {2f, -1f}};
		for (int i = 0; i < rotations.length; i++) {
			rotate(rotations[i]);
			listener.registerSensors();
			send(accelerometer, 20f, 40f, 0f);
			float[] values = sent(0x20000001).get(i);
			assertEquals(turned[i][0], values[0], 0.001f);
			assertEquals(turned[i][1], values[1], 0.001f);
		}
	}

	@Test
	public void fusedOrientationSentOnThreeOfEveryFourEvents() {
		// Both readings are turned with the display: device north along y is east of the screen's up
		rotate(Surface.ROTATION_90);
		listener.addSensor(Sensor.TYPE_MAGNETIC_FIELD);
		// Turns on the orientation fused from both readings.
		listener.registerAccMagRotation();
		listener.registerSensors();
		for (int i = 0; i < 4; i++) {
			send(accelerometer, 0f, 0f, 9.8f);
			send(magnetometer, 0f, 30f, -40f);
		}
		// Eight readings go in: the four magnetometer readings come out under 0x20000002, and six
		// fused orientations come out under 0x80000001.
		assertEquals(4, sent(0x20000002).size());
		assertEquals(6, sent(0x80000001).size());
		// The last fused x is π/2, the east that the comment above describes.
		assertEquals(Math.PI / 2, sent(0x80000001).get(5)[0], 0.001);
	}
}
