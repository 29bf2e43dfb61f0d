package com.ixvofen.CrazyForSpeed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

/**
 * Runs the game as the launcher activity starts it. The test does the host's part: the
 * accelerometer and media are registered with Robolectric, and Step then Draw are called on a
 * 720x1280 bitmap canvas as run() calls them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SurfaceTest {

    ActivityController<MainActivity> controller;
    MainActivity activity;
    Surface surface;
    Bitmap screen = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(screen);

    @Before
    public void start() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        SensorManager sm = (SensorManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        surface = MainActivity.surface;
    }

    void frame() {
        surface.Step();
        surface.Draw(canvas);
    }

    @Test
    public void startSizesTheScreenThenDrawsTheMenu() {
        surface.Draw(canvas);
        assertTrue(surface.initialised);
        assertEquals(720, surface.width);
        assertEquals(1280, surface.height);
        assertEquals(288, surface.play_img.getWidth());

        surface.Draw(canvas);
        assertEquals(Color.rgb(35, 45, 70), screen.getPixel(10, 700));
        assertEquals(Color.rgb(30, 150, 60), screen.getPixel(150, 192));
    }
}
