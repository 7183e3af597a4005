/*
 * Runs parts of the SDL Java layer against Robolectric shadows: the haptic handlers driving a
 * shadowed Vibrator, the DummyEdit text-input view with its SDLInputConnection, and UiThreadTask
 * carrying out a BLE controller's GATT work. Several checks go through static fields on
 * SDLActivity and ArtworkHelper, which the tests set directly beforehand.
 */
package org.libsdl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Vibrator;
import android.os.vibrator.StepSegment;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import app.artwork.ArtworkHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class SdlTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** Reads what the last vibration was made of. */
    static final class Vibrations extends ShadowVibrator {
        static float amplitude() {
            return ((StepSegment) vibrationEffectSegments.get(0)).getAmplitude();
        }
    }

    @Test
    public void hapticsVibrateScaleOrCancelTheDevice() {
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        SDLHapticHandler_API26 haptics = new SDLHapticHandler_API26(0);
        SDLHaptic device = new SDLHaptic();
        // Id 5 is the id that run must match. A later call for id 6 finds no device and leaves the
        // vibrator alone.
        device.device_id = 5;
        device.vib = vibrator;
        haptics.mHaptics.add(device);

        // Strength 0.5 over 300 ms: 0.5 of the 255 amplitude range is 127.5, which the segment
        // records as 128 and reports as the fraction 128/255.
        haptics.run(5, 0.5f, 300);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
        assertEquals(128 / 255f, Vibrations.amplitude(), 1e-6);
        // Zero strength cancels the vibration instead of starting one.
        haptics.run(5, 0f, 300);
        assertTrue(shadowOf(vibrator).isCancelled());
        // No device has id 6, so nothing starts and the vibrator stays still after the cancel.
        haptics.run(6, 1f, 900);
        assertFalse(shadowOf(vibrator).isVibrating());

        // The plain handler uses the same device and is given zero strength, yet still records a
        // 200 ms vibration, unlike the API 26 handler, which cancels on zero.
        SDLHapticHandler plain = new SDLHapticHandler(0);
        plain.mHaptics.add(device);
        plain.run(5, 0f, 200);
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void textInputViewTakesKeysAndDropsFocusOnBack() {
        ArtworkHelper.appContext = app;
        DummyEdit view = new DummyEdit(app);
        EditorInfo info = new EditorInfo();
        // Creating the connection also fills in the editor info; the exact input type and IME
        // option bits are pinned below.
        SDLInputConnection connection = (SDLInputConnection) view.onCreateInputConnection(info);
        assertEquals(131073, info.inputType);
        assertEquals(301989888, info.imeOptions);

        // A key going down is handled and commits its character; the same key going up is not
        // handled.
        assertTrue(view.onKey(view, KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertEquals("a", connection.mCommittedText);
        assertFalse(view.onKey(view, KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // Another view is the current text edit, so back on this view leaves that view's
        // visibility as it was.
        SDLActivity.mTextEdit = new View(app);
        SDLActivity.mTextEdit.setVisibility(View.INVISIBLE);
        view.onKeyPreIme(KeyEvent.KEYCODE_BACK, back);
        assertEquals(View.INVISIBLE, SDLActivity.mTextEdit.getVisibility());
        // Once this view is the text edit, back drops keyboard focus and hides the view as GONE.
        SDLActivity.mTextEdit = view;
        view.onKeyPreIme(KeyEvent.KEYCODE_BACK, back);
        assertEquals(View.GONE, view.getVisibility());
    }

    @Test
    public void bleRunnablesRunTheCurrentOperationAndDiscoverServices() {
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"));
        List<String> calls = new ArrayList<>();
        // The callback records each answer in arrival order, so the final list checks both what
        // ran and its order.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic read, byte[] value, int status) {
                calls.add("read " + value[0]);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                calls.add("discovered");
            }
        });
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Value 7 is what the read callback reports, which gives "read 7" below.
        characteristic.setValue(new byte[]{7});
        service.addCharacteristic(characteristic);
        // Registered so discovery has a service to find and answers through onServicesDiscovered.
        shadowOf(gatt).addDiscoverableService(service);
        HIDDeviceBLESteamController controller = new HIDDeviceBLESteamController();
        controller.mGatt = gatt;

        // Task 0 with no current operation only logs the first hidapi message and runs nothing.
        new UiThreadTask(0, controller).run();
        assertEquals("Current operation null in executor?", ShadowLog.getLogsForTag("hidapi").get(0).msg);
        controller.mCurrentOperation = new GattOperation(gatt, characteristic);
        // Task 0 now carries out the current read, and task 1 discovers services, so the callbacks
        // arrive in that order.
        new UiThreadTask(0, controller).run();
        new UiThreadTask(1, controller).run();
        assertEquals(List.of("read 7", "discovered"), calls);
    }
}
