/*
 * Each test gets a freshly set-up MainActivity from start() and drives its static Surface, reading
 * and writing Surface's fields directly. The helpers build on one another: showMenu,
 * startCountdown and startRun each continue from where the previous one stops. The countdown is
 * finished by idling the main looper rather than by stepping. High scores go through the default
 * SharedPreferences, which tests seed beforehand and read back to check what EnterHiscore and
 * Surface stored.
 */
package com.ixvofen.CrazyForSpeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the game as the launcher activity starts it. The test does the host's part: an
 * accelerometer and media are registered with Robolectric, touches land where Draw puts the
 * buttons, and Step then Draw are called on a 720x1280 bitmap canvas as run() calls them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@SuppressWarnings("deprecation")
public class SurfaceTest {

    SensorManager sm;
    Sensor accelerometer;
    ActivityController<MainActivity> controller;
    Surface surface;
    /**
     * Surface takes its width and height from this canvas on the first Draw, as the first test
     * asserts.
     */
    Bitmap screen = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(screen);

    @Before
    public void start() {
        // Every media source is given a 1000 ms length and no preparation delay, so the music can
        // prepare and isPlaying can be checked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        sm = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Must come before setup, because resume registers the surface as a sensor listener.
        shadowOf(sm).addSensor(accelerometer);
        // setup runs create, start and resume, so Surface.resume has already run.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Read after setup because onCreate assigns it.
        surface = MainActivity.surface;
    }

    void frame() {
        surface.Step();
        surface.Draw(canvas);
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    void touch(int action, float x, float y) {
        // Down time and event time are both 0; only the action and point matter here.
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        // A press and its release: the press shows a button pressed and the release acts on it.
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** Tilts the device so that sensory, which steers, reads the given value. */
    void tilt(float sensory) {
        // x stays 0 and z holds gravity, so only the y value carries the steering.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0, -sensory, 9.8f}).build());
    }

    /** The first two frames: the screen is sized, then the menu is drawn. */
    void showMenu() {
        // The first call only sizes the screen; the second paints the menu.
        surface.Draw(canvas);
        surface.Draw(canvas);
    }

    /** Menu, Play, the first car, a tap on the instructions and the countdown's first step. */
    void startCountdown() {
        showMenu();
        // (288, 192) is Play, (216, 704) picks the first car and (360, 640) dismisses the
        // instructions.
        tap(288, 192);
        tap(216, 704);
        tap(360, 640);
        frame();
    }

    /** The countdown, then the step that starts the level. */
    void startRun() {
        startCountdown();
        // The countdown runs on the main looper, so idling three seconds ends it, and the next
        // frame starts the level.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        frame();
    }

    /** Steps until the test holds, at most max steps. */
    void stepUntil(BooleanSupplier test, int max) {
        int steps = 0;
        // Bounded by max, so a condition that never holds ends in the failing assert below instead
        // of an endless loop.
        while (!test.getAsBoolean() && steps < max) {
            frame();
            steps++;
        }
        assertTrue(test.getAsBoolean());
    }

    SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void startSizesTheScreenThenDrawsTheMenu() {
        surface.Draw(canvas);
        assertTrue(surface.initialised);
        assertEquals(720, surface.width);
        assertEquals(1280, surface.height);
        // 288 is 0.4 of the 720 px width.
        assertEquals(288, surface.play_img.getWidth());

        surface.Draw(canvas);
        // Background colour at the left edge, and Play's green at (150, 192).
        assertEquals(Color.rgb(35, 45, 70), screen.getPixel(10, 700));
        assertEquals(Color.rgb(30, 150, 60), screen.getPixel(150, 192));
    }

    @Test
    public void pressOnPlayShowsItPressedAndTheReleaseOpensTheCarSelection() {
        showMenu();
        touch(MotionEvent.ACTION_DOWN, 288, 192);
        surface.Draw(canvas);
        // Only the enlarged button reaches this far left.
        assertEquals(Color.rgb(30, 150, 60), screen.getPixel(115, 192));

        touch(MotionEvent.ACTION_UP, 288, 192);
        assertEquals(surface.selectCar, surface.state);
        surface.Draw(canvas);
        // After the release the same pixel is background again.
        assertEquals(Color.rgb(35, 45, 70), screen.getPixel(115, 192));
    }

    @Test
    public void playIsReachedThroughTheCarSelectionTheInstructionsAndTheCountdown() {
        showMenu();
        tap(288, 192);
        surface.Draw(canvas);
        // (576, 704) picks the car whose sprite is green at (45, 90).
        tap(576, 704);
        assertEquals(surface.play, surface.state);
        assertTrue(surface.instructions);
        assertEquals(Color.rgb(40, 180, 60), surface.unrotated_car_img.getPixel(45, 90));
        // The music starts with the car choice, before the instructions are dismissed.
        assertTrue(surface.music.isPlaying());
        frame();

        tap(360, 640);
        assertFalse(surface.instructions);
        frame();
        // The first step sets countdown to 3, but the level waits for the looper.
        assertEquals(3, surface.countdown);
        assertFalse(surface.levelstarted);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        frame();
        assertTrue(surface.levelstarted);
        frame();
        // The step that started the level did not count; time is 1 after the next one.
        assertEquals(1, surface.time);
    }

    @Test
    public void tiltSteersTheCarToTheRoadLimitsWhileTheRoadScrollsAndObstaclesSpawn() {
        startRun();
        float road = surface.street_y[0];
        tilt(10);
        frame();
        assertTrue(surface.carx > 360);
        // The rotated sprite's bounding bitmap is wider than the upright one.
        assertTrue(surface.car_img.getWidth() > surface.unrotated_car_img.getWidth());
        // The road moves by exactly car_speed in one step.
        assertEquals(road + surface.car_speed, surface.street_y[0], 0.01f);

        // A step that starts past a limit clamps the car there before it moves on.
        frames(9);
        assertTrue(surface.carx > 540 && surface.carx < 570);
        tilt(-10);
        frames(18);
        assertTrue(surface.carx < 129.6f && surface.carx > 100);

        // Time is 29 here after 1 + 9 + 18 + 1 frames. The next frame reaches 30, where the first
        // obstacle spawns.
        frame();
        assertTrue(surface.obstaclex.isEmpty());
        frame();
        assertEquals(30, surface.time);
        assertEquals(1, surface.obstaclex.size());
    }

    @Test
    public void passingACarPaysItsPointsWithTheFloatingStarAndAStarPaysTenOnce() {
        startRun();
        // Both obstacles are placed by hand so the scoring does not depend on random spawns.
        surface.create_obstacle(surface.star_lane3);
        surface.create_obstacle(surface.silver_lane4);

        stepUntil(() -> surface.score == 10, 45);
        assertFalse(surface.obstacletype.contains(surface.silver_lane4));
        // Passing the silver car set the floating star's timer, which has counted down once since.
        assertEquals(19, surface.scorestar_countdown);

        stepUntil(() -> surface.score == 20, 5);
        assertFalse(surface.obstacletype.contains(surface.star_lane3));
        // Three more frames add nothing, so the star paid only once.
        frames(3);
        assertEquals(20, surface.score);
        assertEquals(surface.play, surface.state);
    }

    @Test
    public void boostRaisesTheTopSpeedAndChangesTheSmoke() {
        startRun();
        frames(30);
        // Top speed in px per step: for example, max_speed 8 on this 1280 px canvas gives 25.6.
        float top = surface.max_speed * surface.height * 0.0025f;

        // The boost button stays held across the five frames because only ACTION_DOWN is sent.
        touch(MotionEvent.ACTION_DOWN, 633, 1126);
        frames(5);
        assertTrue(surface.car_speed > top);
        // While boosting, the smoke moves 40 px per step and lives 5 steps.
        assertEquals(40, surface.smoke.speed);
        assertEquals(5, surface.smoke.particle_life);

        touch(MotionEvent.ACTION_UP, 633, 1126);
        frame();
        // Releasing restores the normal smoke speed of 10.
        assertEquals(10, surface.smoke.speed);
    }

    @Test
    public void pauseStopsAStartedRunAndItsMusicAndATapAnywhereResumes() {
        startCountdown();
        // The pause button does nothing during the countdown.
        tap(532, 28);
        assertFalse(surface.paused);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        frame();
        tap(532, 28);
        assertTrue(surface.paused);
        assertFalse(surface.music.isPlaying());
        frame();
        // A paused step does not advance time.
        assertEquals(0, surface.time);

        // Any point resumes the run, not only the pause button.
        tap(100, 900);
        assertFalse(surface.paused);
        assertTrue(surface.music.isPlaying());
        frame();
        assertEquals(1, surface.time);

        // A run left paused for the menu does not carry the pause into the next one.
        tap(532, 28);
        controller.get().onBackPressed();
        startRun();
        assertTrue(surface.levelstarted);
    }

    @Test
    public void theMusicAndSoundTogglesMuteOnTheMenuAndInPlay() {
        showMenu();
        // The toggles act on the press alone: (619, 30) is sound and (684, 30) is music.
        touch(MotionEvent.ACTION_DOWN, 619, 30);
        assertTrue(surface.sound_muted);
        // Opening the high scores normally beeps; muted, it must not, and the home tap returns to
        // the menu.
        tap(432, 512);
        assertFalse(shadowOf(surface.sp).wasResourcePlayed(R.raw.beep));
        tap(576, 1088);

        touch(MotionEvent.ACTION_DOWN, 684, 30);
        assertTrue(surface.music_muted);
        tap(288, 192);
        tap(216, 704);
        // Muted music stays off even though a car was chosen.
        assertFalse(surface.music.isPlaying());

        touch(MotionEvent.ACTION_DOWN, 684, 30);
        assertFalse(surface.music_muted);
        // Unmuting during play starts the music at once.
        assertTrue(surface.music.isPlaying());
        touch(MotionEvent.ACTION_DOWN, 619, 30);
        tap(360, 640);
        // Sound was unmuted before the instructions tap, so that tap beeps.
        assertTrue(shadowOf(surface.sp).wasResourcePlayed(R.raw.beep));
    }

    @Test
    public void aCrashWithAHighScoreLeadsToTheNameEntryAndTheHighScores() {
        // A seeded best of 500 makes the run's 10 land in place 1, not place 0.
        preferences().edit().putInt("score0", 500).putString("name0", "Best").commit();
        startRun();
        surface.create_obstacle(surface.star_lane3);
        stepUntil(() -> surface.score == 10, 45);
        surface.create_obstacle(surface.pink_lane3);
        // The star pays 10, then the pink car in the same lane ends the run.
        stepUntil(() -> surface.state == surface.gameover, 40);
        assertFalse(surface.music.isPlaying());

        // The crash frame's own Draw is the first of 11.
        for (int i = 0; i < 9; i++) {
            surface.Draw(canvas);
        }
        assertEquals(surface.gameover, surface.state);
        surface.Draw(canvas);
        // The eleventh Draw after the crash switches to the reezo screen.
        assertEquals(surface.reezo, surface.state);

        // The tap returns to the menu and starts EnterHiscore with the run's score.
        tap(360, 640);
        assertEquals(surface.menu, surface.state);
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(EnterHiscore.class.getName(), intent.getComponent().getClassName());
        assertEquals(10, intent.getIntExtra("score", 0));

        // Built from the started intent; OK writes through MainActivity.surface, which start()
        // created.
        EnterHiscore entry = Robolectric.buildActivity(EnterHiscore.class, intent).setup().get();
        ((EditText) entry.findViewById(R.id.name)).setText("Zed");
        entry.findViewById(R.id.ok).performClick();
        assertTrue(entry.isFinishing());

        // Opening the high scores shows the entry saved by EnterHiscore.
        tap(432, 512);
        assertEquals(surface.hiscores, surface.state);
        assertEquals("Best", surface.hiscorename[0]);
        assertEquals("Zed", surface.hiscorename[1]);
        assertEquals(10, surface.hiscore[1]);
        // Places with nothing saved show "---".
        assertEquals("---", surface.hiscorename[2]);
    }

    @Test
    public void aNewScoreTakesItsPlaceBelowAnEqualOneAndPushesTheLastOut() {
        SharedPreferences.Editor editor = preferences().edit();
        for (int i = 0; i < 10; i++) {
            // Stores 100, 90 … 10 under n0 … n9, best first.
            editor.putInt("score" + i, 100 - 10 * i).putString("name" + i, "n" + i);
        }
        editor.commit();

        EnterHiscore entry = Robolectric.buildActivity(EnterHiscore.class,
                new Intent().putExtra("score", 50)).setup().get();
        ((EditText) entry.findViewById(R.id.name)).setText("New");
        // The table is 100, 90, 80, 70, 60, 50, 40, 30, 20, 10. A new 50 ties with n5 and goes
        // below it to place 6, n6 to n8 shift down one, and n9 is dropped.
        entry.findViewById(R.id.ok).performClick();

        assertEquals("n5", preferences().getString("name5", ""));
        assertEquals("New", preferences().getString("name6", ""));
        assertEquals(50, preferences().getInt("score6", 0));
        assertEquals("n8", preferences().getString("name9", ""));
        assertEquals(20, preferences().getInt("score9", 0));
    }

    @Test
    public void aCrashWithAScoreThatBeatsNothingOpensNoActivity() {
        startRun();
        surface.create_obstacle(surface.pink_lane3);
        // The pink car in lane 3 alone ends the run, with score 0.
        stepUntil(() -> surface.state == surface.gameover, 40);
        int time = surface.time;
        frame();
        // After game over a step no longer advances time.
        assertEquals(time, surface.time);

        controller.get().onBackPressed();
        assertEquals(surface.menu, surface.state);
        // With empty preferences every stored score is 0, and 0 beats none of them, so no name
        // entry opens.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void theHighScoresShowWhatThePreferencesHoldAndHomeReturns() {
        preferences().edit().putInt("score0", 42).putString("name0", "Ann").commit();
        showMenu();
        tap(432, 512);
        assertEquals(surface.hiscores, surface.state);
        assertEquals(42, surface.hiscore[0]);
        assertEquals("Ann", surface.hiscorename[0]);
        assertEquals(0, surface.hiscore[1]);
        surface.Draw(canvas);

        tap(576, 1088);
        assertEquals(surface.menu, surface.state);
    }

    @Test
    public void calibrationStoresTheTiltAsZeroAndHomeReturns() {
        showMenu();
        // (252, 832) opens the settings.
        tap(252, 832);
        assertEquals(surface.settings, surface.state);
        tilt(3);
        surface.Draw(canvas);
        // The dark marker sits off centre at (315, 640) while tilt 3 is uncalibrated.
        assertEquals(Color.rgb(40, 40, 40), screen.getPixel(315, 640));

        tap(360, 640);
        assertEquals(3, surface.calibratey, 0);
        surface.Draw(canvas);
        // After storing tilt 3 as zero, the marker is at the centre.
        assertEquals(Color.rgb(40, 40, 40), screen.getPixel(360, 640));

        tap(576, 1088);
        assertEquals(surface.menu, surface.state);
        startRun();
        frames(2);
        // The same tilt 3 now leaves the car at 360, the middle of the 720 px screen.
        assertEquals(360, surface.carx, 0);
    }

    @Test
    public void theBackKeyReturnsToTheMenuFromEachScreen() {
        showMenu();
        tap(288, 192);
        controller.get().onBackPressed();
        assertEquals(surface.menu, surface.state);

        tap(252, 832);
        controller.get().onBackPressed();
        assertEquals(surface.menu, surface.state);

        tap(432, 512);
        controller.get().onBackPressed();
        assertEquals(surface.menu, surface.state);

        tap(288, 192);
        tap(216, 704);
        controller.get().onBackPressed();
        assertEquals(surface.menu, surface.state);
        assertFalse(surface.music.isPlaying());
    }

    @Test
    public void leavingTheAppPausesAStartedRunAndReturningRegistersTheSensorAgain() {
        startCountdown();
        // Away for longer than the countdown, which then ends on the first step back.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        controller.resume();
        frame();
        assertTrue(surface.levelstarted);

        controller.pause();
        // Leaving the app pauses the run, stops the loop and the music, and unregisters the
        // sensor.
        assertTrue(surface.paused);
        assertFalse(surface.isRunning);
        assertFalse(surface.music.isPlaying());
        assertFalse(shadowOf(sm).hasListener(surface));

        controller.resume();
        assertTrue(surface.isRunning);
        assertTrue(shadowOf(sm).hasListener(surface));
        // Coming back registers the sensor again, but the run stays paused until a tap.
        assertTrue(surface.paused);
    }

    @Test
    public void theSmokeEmitsAtTheCarMovesAlongTheDirectionAndDiesAfterItsLife() {
        startRun();
        frames(8);
        // Emission is one particle per step, and the list is oldest first.
        assertEquals(7, surface.smoke.particles.size());
        float[] oldest = surface.smoke.particles.get(0);
        float[] newest = surface.smoke.particles.get(6);
        assertEquals(surface.carx, newest[0], 0);
        // Direction 180 moves each particle 10 px down per step, so two particles emitted six
        // steps apart are 60 px apart.
        assertEquals(60, oldest[1] - newest[1], 0.01f);

        tilt(2);
        frame();
        // A tilt of 2 turns the smoke to 190 degrees.
        assertEquals(190, surface.smoke.particle_direction);
        float x = newest[0];
        float y = newest[1];
        frame();
        // Over one step the particle moves by sin(190°)·10 ≈ -1.74 in x and -cos(190°)·10 ≈ 9.85
        // in y.
        assertEquals(Math.sin(Math.toRadians(190)) * 10, newest[0] - x, 0.01);
        assertEquals(-Math.cos(Math.toRadians(190)) * 10, newest[1] - y, 0.01);
    }

    @Test
    public void obstaclesSpawnOnTheScheduleNeverTheSameEntryTwiceInARow() {
        showMenu();
        // handle_obstacles is called directly with chosen times, so no stepping is needed.
        surface.time = 31;
        surface.handle_obstacles();
        assertTrue(surface.obstacletype.isEmpty());
        surface.time = 30;
        surface.handle_obstacles();
        assertEquals(1, surface.obstacletype.size());
        // The first spawn at time 30 sets max_speed to 8.
        assertEquals(8, surface.max_speed, 0);

        surface.time = 530;
        surface.handle_obstacles();
        assertEquals(1, surface.obstacletype.size());
        surface.time = 520;
        // 530 spawns nothing, while 520 does.
        surface.handle_obstacles();
        assertEquals(2, surface.obstacletype.size());

        surface.time = 10020;
        for (int i = 0; i < 30; i++) {
            surface.handle_obstacles();
            int last = surface.obstacletype.size() - 1;
            // Each new spawn differs from the one before it.
            assertTrue(surface.obstacletype.get(last) != surface.obstacletype.get(last - 1));
        }
        // By time 10020 max_speed has reached 15.
        assertEquals(15, surface.max_speed, 0);

        surface.create_obstacle(surface.stone2_right);
        int x = surface.obstaclex.get(surface.obstaclex.size() - 1);
        // An obstacle created as stone2_right always lands in the last 60 px of the 720 px width.
        assertTrue(x >= 660 && x < 720);
    }

    @Test
    public void hitTestsLeaveOutTheEdges() {
        // Boxes that only share the edge x = 10 do not collide.
        assertFalse(surface.checkcollision(0, 0, 10, 10, 10, 0, 10, 10));
        assertTrue(surface.checkcollision(0, 0, 10, 10, 9, 5, 10, 10));
        // The overlapping boxes record (9, 5) as the collision point.
        assertEquals(9, surface.collisionX);
        assertEquals(5, surface.collisionY);

        // Points on either vertical edge are outside; only x strictly between 0 and 10 counts.
        assertFalse(surface.intersect(0, 0, 10, 10, 0, 5));
        assertFalse(surface.intersect(0, 0, 10, 10, 10, 5));
        assertTrue(surface.intersect(0, 0, 10, 10, 1, 5));
    }
}
