/*
 * Turns Android sensor events into engine inputs. Each sensor chosen with addSensor gets a value
 * holder when it is registered. onSensorChanged smooths each event through that holder, using a
 * low-pass weight picked from the sensor's last reported accuracy. It then passes the result to
 * MainActivity.engine.addSensorInput under the engine id from the type table. Once
 * registerAccMagRotation has run, the accelerometer and magnetometer holders also feed an
 * orientation calculation that is sent as INPUT_ROTATION. Sensors must be added before
 * registerSensors or the static activate call, and unregistering drops the holders, which resets
 * all smoothing.
 */
package com.dalnenex.aquamotoracing2.premium;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class SensorsListener implements SensorEventListener {
    private static final boolean DEBUG = App.DEBUG;

    /**
     * Share of the previous reading kept by the filter, indexed by accuracy status: UNRELIABLE (0)
     * keeps 0.95, LOW 0.92, MEDIUM 0.90 and HIGH (3) 0.80, so a more accurate sensor moves the
     * smoothed value faster.
     */
    private final float[] accuracy_weights = {0.95f, 0.92f, 0.90f, 0.80f};
    // Android sensor type (index) -> engine sensor id, INPUT_UNKNOWN for unsupported types
    private final int[] android_engine_types = {
        Engine.INPUT_UNKNOWN,  // = TYPE_UNKNOWN
        Engine.INPUT_ACCELEROMETER,  // = TYPE_ACCELEROMETER
        Engine.INPUT_MAGNETIC_FIELD,  // = TYPE_MAGNETIC_FIELD
        Engine.INPUT_ORIENTATION,  // = TYPE_ORIENTATION
        Engine.INPUT_GYROSCOPE,  // = TYPE_GYROSCOPE
        Engine.INPUT_LIGHT,  // = TYPE_LIGHT
        Engine.INPUT_PRESSURE,  // = TYPE_PRESSURE
        Engine.INPUT_TEMPERATURE,  // = TYPE_TEMPERATURE
        Engine.INPUT_PROXIMITY,  // = TYPE_PROXIMITY
        Engine.INPUT_GRAVITY,  // = TYPE_GRAVITY
        Engine.INPUT_LINEAR_ACCELEROMETER,  // = TYPE_LINEAR_ACCELERATION
        Engine.INPUT_ROTATION_VECTOR,  // = TYPE_ROTATION_VECTOR
        Engine.INPUT_HUMIDITY,  // = TYPE_RELATIVE_HUMIDITY
        Engine.INPUT_UNKNOWN,  // = TYPE_AMBIENT_TEMPERATURE
        Engine.INPUT_UNKNOWN,  // = TYPE_MAGNETIC_FIELD_UNCALIBRATED
        Engine.INPUT_UNKNOWN,  // = TYPE_GAME_ROTATION_VECTOR
        Engine.INPUT_UNKNOWN,  // = TYPE_GYROSCOPE_UNCALIBRATED
        Engine.INPUT_UNKNOWN,  // = TYPE_SIGNIFICANT_MOTION
        Engine.INPUT_UNKNOWN,  // = TYPE_STEP_DETECTOR
        Engine.INPUT_UNKNOWN,  // = TYPE_STEP_COUNTER
        Engine.INPUT_UNKNOWN   // = TYPE_GEOMAGNETIC_ROTATION_VECTOR
    };

    private SensorManager manager;
    private Display default_display;
    /**
     * Sensors chosen by addSensor or registerAllSensors; this list survives unregisterSensors, so
     * a later registerSensors registers the same set again.
     */
    private List<Sensor> sensors;
    /**
     * Holder for each registered sensor, keyed by the Sensor object that events carry;
     * onSensorChanged ignores events whose sensor has no entry here.
     */
    private HashMap<Sensor, BaseSensorValue> registered_sensors;
    private int[] sensors_supported;
    /**
     * Stays null until registerAccMagRotation succeeds; while it is null no orientation is
     * derived.
     */
    private AccMagRotation acc_mag_rotation;

    /**
     * When false, lowFilterPass returns the new reading as it is, which turns all smoothing off.
     */
    private static final boolean USE_LOWFILTER = true;
    private final int SENSOR_RATE = SensorManager.SENSOR_DELAY_GAME;

    /**
     * Last constructed instance; activate, deactivate and getSensors act on it, and do nothing
     * useful before any instance exists.
     */
    private static SensorsListener self = null;
    public SensorsListener() {
        Context context = App.context();
        manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        WindowManager window_manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        default_display = window_manager.getDefaultDisplay();

        sensors = new ArrayList<Sensor>();
        registered_sensors = new HashMap<Sensor, BaseSensorValue>();

        List<Sensor> list = manager.getSensorList(Sensor.TYPE_ALL);
        // One entry per sensor present on the device, in the order getSensorList returns them.
        // Entries may repeat, and may be INPUT_UNKNOWN for types the engine does not map.
        sensors_supported = new int[list.size()];
        int n = 0;
        for (Sensor sensor : list) {
            sensors_supported[n] = androidToEngine(sensor.getType());
            n++;
        }

        acc_mag_rotation = null;
        self = this;
    }

    public static void activate() {
        if (self != null) {
            self.registerSensors();
        }
    }

    public static void deactivate() {
        if (self != null) {
            self.unregisterSensors();
        }
    }

    public static int[] getSensors() {
        // Returns an empty array rather than null when no listener has been built.
        return (self != null) ? self.getSensorsSupported() : new int[0];
    }

    @Override
    public void onSensorChanged(SensorEvent ev) {
        // Lookup by the event's Sensor object; an event from a sensor that has no holder stops
        // here.
        BaseSensorValue val = registered_sensors.get(ev.sensor);
        if (val != null) {
            // The weight comes from the accuracy last set by onAccuracyChanged. A holder starts
            // UNRELIABLE, so it keeps 0.95 of its previous value (0 at first) until a better
            // status arrives. With HIGH, previous 10 and new 20 give 10*0.8 + 20*0.2 = 12.
            val.calculate(ev.values, getAccuracyWeight(val.accuracy));
            MainActivity.engine.addSensorInput(androidToEngine(ev.sensor.getType()), val.accuracy, val.getValues());
            if (acc_mag_rotation != null) {
                if (ev.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    // The casts hold because createSensorValue builds SensorAccelerometer and
                    // SensorMagnetometer for these two types. The rotation keeps the holder
                    // itself, so it always reads the latest smoothed values.
                    acc_mag_rotation.add((SensorAccelerometer) val);
                } else if (ev.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                    acc_mag_rotation.add((SensorMagnetometer) val);
                } else {
                    // Other sensor types do not feed the orientation, so the counter and the
                    // rotation step are skipped.
                    return;
                }

                // calc counts accelerometer and magnetometer events together. At 0, 1 and 2 the
                // orientation is computed and sent; at 3 it resets to 0 without sending. Three of
                // every four such events therefore produce a rotation input.
                if (calc > 2) {
                    calc=0;
                } else {
                    calc++;
                    acc_mag_rotation.calculate();
                    // Always reported with HIGH accuracy, whatever the two source sensors report.
                    MainActivity.engine.addSensorInput(Engine.INPUT_ROTATION, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, acc_mag_rotation.getValues());
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (DEBUG) {
            String name = (sensor == null) ? "Unknown sensor" : sensor.getName();
            // Statuses other than these four are not logged.
            switch (accuracy) {
                case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:     Log.i("Sensor", name+" is reliable!"); break;
                case SensorManager.SENSOR_STATUS_ACCURACY_LOW:      Log.i("Sensor", name+" might fail"); break;
                case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:   Log.i("Sensor", name+" works, but needs some improvements"); break;
                case SensorManager.SENSOR_STATUS_UNRELIABLE:        Log.i("Sensor", name+" needs to be calibrated!"); break;
            }
        }

        BaseSensorValue val = registered_sensors.get(sensor);
        if (val != null) {
            // The new status changes the filter weight and the accuracy passed to the engine from
            // the next event on.
            val.accuracy = accuracy;
        }
    }

    /*
     * Add a sensor to the list before registering
     * @param type sensor type
     */
    public void addSensor(int type) {
        // Only the type's default sensor is used, and nothing is added if the device has none.
        // Adding the same type twice puts the same Sensor in the list twice.
        Sensor sensor = manager.getDefaultSensor(type);
        if (sensor != null) {
            sensors.add(sensor);
        }
    }

    /*
     * Removes a sensor to the list before registering
     * @param type sensor type
     */
    public void removeSensor(int type) {
        // List.remove drops only the first matching entry. This changes only the list, so a sensor
        // that is already registered keeps delivering events until unregisterSensors.
        Sensor sensor = manager.getDefaultSensor(type);
        if (sensor != null) {
            sensors.remove(sensor);
        }
    }

    /*
     * Register added sensors to this list
     */
    public void registerSensors() {
        if (DEBUG) {
            List<Sensor> list = manager.getSensorList(Sensor.TYPE_ALL);
            for (Sensor sensor: list) {
                Log.i("Sensor", sensor.getName());
            }
        }

        for (Sensor sensor: sensors) {
            // Each call creates a fresh holder, so running registerSensors again discards the
            // smoothed state of sensors that were already registered.
            registered_sensors.put(sensor, createSensorValue(sensor.getType()));
            manager.registerListener(this, sensor, SENSOR_RATE);
        }
    }

    /*
     * Register all possible sensors to this list
     */
    public void registerAllSensors() {
        List<Sensor> list = manager.getSensorList(Sensor.TYPE_ALL);
        for (Sensor sensor : list) {
            // These sensors join the same list that registerSensors walks, and they get holders
            // only when registerSensors runs.
            sensors.add(sensor);
            manager.registerListener(this, sensor, SENSOR_RATE);
        }
    }

    /*
     * Unregister all sensors from manager
     */
    public void unregisterSensors() {
        manager.unregisterListener(this);
        // Dropping the holders discards all filter state, while the sensors list is kept for the
        // next registerSensors.
        registered_sensors.clear();
    }

    /*
     * Get array of engine's sensors that will be used
     * @return array of engine sensors
     */
    public int[] getSensorsSupported() {
        // Built once in the constructor from every sensor on the device, not from the added ones,
        // and returned as the field itself.
        return sensors_supported;
    }

    /*
     * Add rotation indicator (Acceletometer/Magnetometer)
     */
    public void registerAccMagRotation() {
        // Returns early if this is already set up, or if the device lacks either sensor. It only
        // enables the calculation, so the two sensors still need addSensor and registration before
        // their events arrive.
        if (acc_mag_rotation != null) return;
        if (manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) return;
        if (manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) == null) return;

        acc_mag_rotation = new AccMagRotation();
    }
    
    /*
     * Work with sensors
     */
    private static float lowFilterPass(float prev_val, float new_val, float percent) {
        if (USE_LOWFILTER) {
            // Exponential smoothing in which percent is the share kept from prev_val: percent 0.9,
            // prev 0 and new 10 give 1.
            return (prev_val * percent) + ((1f - percent) * new_val);
        }
        return new_val;
    }

    private float getAccuracyWeight(int accuracy) {
        // A status outside 0..3, such as a negative one, gets 1.0, which with the filter keeps the
        // previous value unchanged.
        return (accuracy >= 0 && accuracy < accuracy_weights.length) ? accuracy_weights[accuracy] : 1.0f;
    }

    private int androidToEngine(int type) {
        // Any type past the end of the table, or negative, maps to INPUT_UNKNOWN.
        return (type >= 0 && type < android_engine_types.length) ? android_engine_types[type] : Engine.INPUT_UNKNOWN;
    }

    private BaseSensorValue createSensorValue(int type) {
        BaseSensorValue value;

        // The holder chosen here sets how many values the engine receives: one for BaseValue
        // types, three for vectors, five for rotation vectors, six for uncalibrated sensors, and
        // as many as the event carries for the default.
        switch (type) {
            case Sensor.TYPE_ACCELEROMETER:             value = new SensorAccelerometer();
                    break;
            case Sensor.TYPE_MAGNETIC_FIELD:            value = new SensorMagnetometer();
                    break;
            case Sensor.TYPE_ORIENTATION:               value = new SensorOrientation();
                    break;
            case Sensor.TYPE_GYROSCOPE:                 value = new SensorGyroscope();
                    break;
            case Sensor.TYPE_LIGHT:                     value = new SensorLight();
                    break;
            case Sensor.TYPE_PRESSURE:                  value = new SensorPressure();
                    break;
            case Sensor.TYPE_TEMPERATURE:               value = new SensorTemperature();
                    break;
            case Sensor.TYPE_PROXIMITY:                 value = new SensorProximity();
                    break;
            case Sensor.TYPE_GRAVITY:                   value = new SensorGravity();
                    break;
            case Sensor.TYPE_LINEAR_ACCELERATION:       value = new SensorLinearAccelerometer();
                    break;
            case Sensor.TYPE_ROTATION_VECTOR:           value = new SensorRotationVector();
                    break;
            case Sensor.TYPE_RELATIVE_HUMIDITY:         value = new SensorHumidity();
                    break;
            case Sensor.TYPE_AMBIENT_TEMPERATURE:       value = new SensorAmbientTemperature();
                    break;
            case Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED: value = new SensorMagnetometerUncalibrated();
                    break;
            case Sensor.TYPE_GAME_ROTATION_VECTOR:      value = new SensorGameRotationVector();
                    break;
            case Sensor.TYPE_GYROSCOPE_UNCALIBRATED:    value = new SensorGyroscopeUncalibrated();
                    break;
            case Sensor.TYPE_SIGNIFICANT_MOTION:        value = new SensorSignificantMotion();
                    break;
            // Types without a dedicated class filter each value of their array through BaseUnknownValue.
            default:                                    if (DEBUG) { Log.e("sensor", "UNKNOWN SENSOR TYPE("+type+")"); } value = new BaseUnknownValue();
                    break;
        }
        return value;
    }

    private abstract class BaseSensorValue {
        /**
         * Stays UNRELIABLE until onAccuracyChanged reports another status.
         */
        public int accuracy = SensorManager.SENSOR_STATUS_UNRELIABLE;
        
        public abstract void set(float[] values);
        public void calculate(float[] values) { calculate(values, 1f); }
        public abstract void calculate(float[] values, float percent);
        public abstract float[] getValues();
    }
    
    private class BaseUnknownValue extends BaseSensorValue {
        /**
         * Starts with a single zero; calculate resizes it to each event's length.
         */
        protected float[] val = {0.0f};
        
        @Override
        public void set(float[] values) {
            val = values;
        }
        
        @Override
        public void calculate(float[] values, float percent) {
            // Arrays.copyOf pads new slots with 0 or truncates, so a first event of three values
            // turns {0} into {0, 0, 0} before filtering. Each call also yields a new array.
            val = Arrays.copyOf(val, values.length);

            for (int i=0; i<values.length; i++) {
                val[i] = lowFilterPass(val[i], values[i], percent);
            }
        }
        
        @Override
        public float[] getValues() {
            return val;
        }
    }
    
    private class BaseVectorValue extends BaseSensorValue {
        protected float z = 0f;
        protected float y = 0f;
        protected float x = 0f;
    
        @Override
        public void set(float[] values) {
            x = values[0];
            y = values[1];
            z = values[2];
        }

        @Override
        public void calculate(float[] values, float percent) {
            // Reads indices 0 to 2, so each event must carry at least three values; any extra ones
            // are left to subclasses.
            x = lowFilterPass(x, values[0], percent);
            y = lowFilterPass(y, values[1], percent);
            z = lowFilterPass(z, values[2], percent);
        }

        @Override
        public float[] getValues() {
            // A new array on each call, so writes to the returned array do not reach the holder's
            // fields.
            return new float[] {x, y, z};
        }
    }

    private class BaseValue extends BaseSensorValue {
        protected float val = 0f;

        @Override
        public void set(float[] values) {
            val = values[0];
        }

        @Override
        public void calculate(float[] values, float percent) {
            // Only index 0 is used, for sensors that report a single value.
            val = lowFilterPass(val, values[0], percent);
        }

        @Override
        public float[] getValues() {
            return new float[] {val};
        }
    }

  /**
   * Turns x and y from the device's natural axes into the axes of the current screen rotation
   * before they are stored or smoothed.
   */
  private class SensorAccelerometer extends BaseVectorValue {
        
        @Override
        public void set(float[] values) {
            super.set(FixRotation(values));
        }

        @Override
        public void calculate(float[] values, float percent) {
            super.calculate(FixRotation(values), percent);
        }
        
        private float[] FixRotation(float[] values) {
            // Changes the passed array in place and returns it. With ROTATION_90, (x, y) = (1, 2)
            // becomes (-2, 1); ROTATION_180 gives (-1, -2); ROTATION_270 gives (2, -1); ROTATION_0
            // leaves it unchanged. z is never touched.
            switch (default_display.getRotation()) {
                case Surface.ROTATION_90: {
                    float temp = -values[1];
                    values[1] = values[0];
                    values[0] = temp;
                    break;
                }
                case Surface.ROTATION_180: {
                    values[0] = -values[0];
                    values[1] = -values[1];
                    break;
                }
                case Surface.ROTATION_270: {
                    float temp = values[1];
                    values[1] = -values[0];
                    values[0] = temp;
                    break;
                }
            }
            return values;
        }
        
    }
    
    /**
     * Stored without rotation correction; AccMagRotation applies the correction when it uses these
     * values.
     */
    private class SensorMagnetometer extends BaseVectorValue { }
    private class SensorOrientation extends BaseVectorValue { }
    private class SensorGyroscope extends BaseVectorValue {  }
    private class SensorLight extends BaseValue { /* dummy */ }
    private class SensorPressure extends BaseValue { /* dummy */ }
    private class SensorTemperature extends BaseValue { /* dummy */ }
    private class SensorProximity extends BaseValue { /* dummy */ }
    private class SensorGravity extends BaseVectorValue { /* dummy */ }
    /**
     * Inherits the accelerometer's screen-rotation correction.
     */
    private class SensorLinearAccelerometer extends SensorAccelerometer { /* dummy */ }
    private class SensorHumidity extends BaseValue { /* dummy */ }
    private class SensorAmbientTemperature extends BaseValue { /* dummy */ }
    /**
     * Keeps every value the event carries, through BaseUnknownValue.
     */
    private class SensorSignificantMotion extends BaseUnknownValue { }
    
    /**
     * Holds the three vector parts, index 3, and index 4 when the event carries it, so each event
     * needs at least four values.
     */
    private class SensorRotationVector extends BaseVectorValue {
        protected float estimated_heading = 0.0f;
        protected float constant = 0.0f;
    
        @Override
        public void set(float[] values) {
            super.set(values);
            constant = values[3];
            // When index 4 is absent, estimated_heading keeps its last value, which is 0 at first.
            if (values.length >= 5) estimated_heading = values[4];
        }
    
        @Override
        public void calculate(float[] values, float percent) {
            super.calculate(values, percent);
            constant = lowFilterPass(constant, values[3], percent);
            if (values.length >= 5) estimated_heading = lowFilterPass(estimated_heading, values[4], percent);
        }
    
        @Override
        public float[] getValues() {
            // Always five entries, even when events carried only four.
            return new float[] {x, y, z, constant, estimated_heading};
        }
    }
    
    private class SensorGameRotationVector extends SensorRotationVector { }
    
    /**
     * Adds event indices 3 to 5 to the magnetometer's three axes, so each event must carry six
     * values and the engine receives six.
     */
    private class SensorMagnetometerUncalibrated extends SensorMagnetometer {
        protected float bias_x = 0f;
        protected float bias_y = 0f;
        protected float bias_z = 0f;
    
        @Override
        public void set(float[] values) {
            super.set(values);
            bias_x = values[3];
            bias_y = values[4];
            bias_z = values[5];
        }
    
        @Override
        public void calculate(float[] values, float percent) {
            super.calculate(values, percent);
            bias_x = lowFilterPass(bias_x, values[3], percent);
            bias_y = lowFilterPass(bias_y, values[4], percent);
            bias_z = lowFilterPass(bias_z, values[5], percent);
        }
    
        @Override
        public float[] getValues() {
            return new float[] {x, y, z, bias_x, bias_y, bias_z};
        }
    }
    
    /**
     * Same layout as the uncalibrated magnetometer: three smoothed axes plus indices 3 to 5, six
     * values in all.
     */
    private class SensorGyroscopeUncalibrated extends SensorGyroscope {
        protected float drift_x = 0f;
        protected float drift_y = 0f;
        protected float drift_z = 0f;
    
        @Override
        public void set(float[] values) {
            super.set(values);
            drift_x = values[3];
            drift_y = values[4];
            drift_z = values[5];
        }
    
        @Override
        public void calculate(float[] values, float percent) {
            super.calculate(values, percent);
            drift_x = lowFilterPass(drift_x, values[3], percent);
            drift_y = lowFilterPass(drift_y, values[4], percent);
            drift_z = lowFilterPass(drift_z, values[5], percent);
        }
    
        @Override
        public float[] getValues() {
            return new float[] {x, y, z, drift_x, drift_y, drift_z};
        }
    }

    /**
     * Counter that onSensorChanged uses to skip every fourth orientation update; because it is
     * static, all instances share it.
     */
    static int calc = 0;
    private class AccMagRotation {
        /**
         * Sixteen entries make getRotationMatrix fill 4x4 matrices.
         */
        private float[] matrixR = new float[16];
        private float[] matrixI = new float[16];
        /**
         * Azimuth, pitch and roll in radians from getOrientation, all zero until the first
         * successful calculation.
         */
        private float[] values = new float[3];
        private SensorAccelerometer accelerometer = null;
        private SensorMagnetometer magnetometer = null;

        public AccMagRotation() { }

        public void add(SensorAccelerometer acc) {
            // Stores the holder, not a copy of its values. After re-registration it still points
            // at the old holder until the next event of that type arrives.
            accelerometer = acc;
        }

        public void add(SensorMagnetometer mag) {
            magnetometer = mag;
        }

        public void calculate() {
            // Nothing is computed until both sensors have delivered at least one event.
            if (accelerometer == null || magnetometer == null) return;
            // getRotationMatrix returns false when the readings cannot define a frame (for
            // example, near free fall). In that case the previous orientation is kept. The
            // magnetometer is turned with the display, as the accelerometer already is.
            boolean success = SensorManager.getRotationMatrix(matrixR, matrixI, accelerometer.getValues(), accelerometer.FixRotation(magnetometer.getValues()));
            if (success) {
                // getOrientation writes into the given array and returns that same array.
                values = SensorManager.getOrientation(matrixR, values);
            }
        }

        public float[] getValues() {
            // Returns the internal array, which later successful calculations overwrite in place.
            return values;
        }
    }
}
