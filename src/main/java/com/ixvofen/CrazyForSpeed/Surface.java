/*
 * Runs a tilt-steered road game on a SurfaceView: a background thread calls Step to advance the
 * game and Draw to render it, while touch and accelerometer callbacks on other threads write the
 * same fields. The int field state picks the screen that onTouch, Step and Draw act on; a run goes
 * from menu through selectCar to play, then gameover and reezo, after which show_enter_highscore
 * returns to menu and, for a qualifying score, also opens the high-score entry activity. Obstacles
 * live in three parallel lists of x, y and type, and each type indexes fixed tables of points,
 * speed and lane. Draw's first call reads the canvas size and scales every bitmap, so gameplay
 * depends on that call having happened. High scores persist in the default SharedPreferences as
 * ten score and name pairs.
 */
package com.ixvofen.CrazyForSpeed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;

@SuppressWarnings("deprecation")
public class Surface extends SurfaceView implements Runnable, View.OnTouchListener, View.OnClickListener, View.OnLongClickListener, SensorEventListener {

    /**
     * Loop condition of run(). It starts false, so frames are produced only once resume() sets it;
     * pause() clears it and then joins the thread.
     */
    boolean isRunning = false;

    /**
     * False until initialise() finishes. Draw uses it to spend its first call reading the canvas
     * size and scaling assets instead of drawing.
     */
    boolean initialised = false;

    Thread thread = null;

    /**
     * Canvas size in pixels, -1 until the first Draw call. Nearly every layout position is a
     * fraction of these, and Step's gameplay branch checks them against -1.
     */
    int width = -1;
    int height = -1;

    /**
     * Top-left of the car's hit box at the last collision, written by checkcollision; the gameover
     * screen centres the bang image on this point.
     */
    int collisionX = 0;
    int collisionY = 0;
    /**
     * Counts frames drawn on the gameover screen; Draw switches to reezo once it passes 10.
     */
    int timeCount = 0;

    /**
     * Sensor readings captured when the calibration bar is tapped. Steering and the settings
     * bubble subtract calibratey, so the tilt held at calibration counts as straight ahead.
     */
    float calibratex = 0;
    float calibratey = 0;

    /**
     * Selects the axis mapping in onSensorChanged: true takes x from values[1] and y from the
     * negated values[0].
     */
    boolean default_lanscape = false;

    /**
     * Position and remaining frames of the fading star shown after points are earned. Step counts
     * scorestar_countdown down from 20 and lifts the star 4 px per step; Draw sets its alpha to
     * countdown/20 of 255.
     */
    float scorestar_x = 100;
    float scorestar_y = 200;
    int scorestar_countdown = 0;

    /**
     * cary is the top edge of the drawn car and carx its horizontal centre, both in pixels; Draw
     * places car_img's left edge at carx minus half its width.
     */
    float cary = 400;
    float carx;

    float sensitivity = 5;

    /**
     * car_speed is how many pixels the road and obstacles move down per step. max_speed is a level
     * factor set by obstacles_at_timeperiod; Step turns it into a speed cap of max_speed times
     * 0.25% of the height.
     */
    float car_speed = 0;
    float max_speed = 1;
    /**
     * Latest tilt values, written by the sensor callback and read by the game thread and by Draw
     * on the settings screen.
     */
    float sensorx, sensory;
    float speedx;

    /**
     * Parallel lists: index i of each describes one obstacle by centre x, centre y and type. They
     * must always grow and shrink together, as create_obstacle and Step do.
     */
    ArrayList<Integer> obstaclex = new ArrayList<Integer>();
    ArrayList<Integer> obstacley = new ArrayList<Integer>();
    ArrayList<Integer> obstacletype = new ArrayList<Integer>();

    /**
     * One bitmap per obstacle type, indexed by the constants below. Slot 17 (new_car + 1) is also
     * loaded in the constructor, so the scaling loop in initialise finds every slot filled.
     */
    Bitmap[] obstacle_img = new Bitmap[18];

    /**
     * Obstacle type ids. Each one indexes obstacle_img and the three tables below, and the
     * handle_obstacles schedule lists them.
     */
    final int stone1_left = 0;
    final int blue_lane1_car = 1;
    final int blue_lane2_car = 2;
    final int red_lane1_car = 3;
    final int red_lane2_car = 4;
    final int tree1 = 5;

    final int star_lane1 = 6;

    final int silver_lane3 = 7;
    final int silver_lane4 = 8;

    final int pink_lane3 = 9;
    final int pink_lane4 = 10;

    final int star_lane3 = 11;

    final int stone2_left = 12;
    final int stone3_left = 13;

    final int stone2_right = 14;
    final int stone3_right = 15;

    final int new_car = 16;


    /**
     * Per-type tables. points: a positive value is scored when the obstacle leaves the bottom, a
     * negative one marks a pickup worth its negation, and zero only ends the run on contact.
     * speed: subtracted from the road's motion as speed * height * 0.0005 per step. lane: the x
     * band chosen in create_obstacle. For example type 1 scores 2, has speed 40 and spawns in lane
     * 1.
     */
    int[] obstacle_points =     {0,2,2,4,4,0,-10,10,10,8,8,-10,0,0,0,0,10,10};
    int[] obstacle_speed =     {0,40,40,40,40,0,0,-20,-20,-20,-20,0,0,0,0,0,-20,-20};
    int[] obstacle_lane =     {0,1,2,1,2,5,1,3,4,3,4,3,0,0,5,5,4,3};

    /**
     * accelerometer is the first listed accelerometer and stays null when the device lists none.
     */
    SensorManager sm;
    Sensor accelerometer;

    Bitmap collision_img;
    Bitmap car1Image;
    Bitmap car2Image;
    Bitmap car3Image;
    Bitmap car4Image;

    Bitmap play_img;
    Bitmap settings_img;
    Bitmap highscores_img;
    Bitmap exit_img;
    Bitmap home_img;

    Bitmap pause_img;
    Bitmap pause_play_img;

    Bitmap selected_play_img;
    Bitmap selected_settings_img;
    Bitmap selected_highscores_img;
    Bitmap selected_exit_img;
    Bitmap selected_home_img;
    Bitmap selected_speed_img;
    Bitmap boost_img;

    Bitmap instruction_img;

    Bitmap street_img;
    Bitmap menu_street_img;

    Particles smoke;
    /**
     * unrotated_car_img is the chosen car scaled to a fraction of the width; car_img is the
     * rotated copy that rotateCar rebuilds from it on every gameplay step, and it is what Draw and
     * the hit test use.
     */
    Bitmap unrotated_car_img;
    Bitmap car_img;
    Bitmap smoke_img;
    Bitmap star_img;

    Bitmap sound_img;
    Bitmap sound_mute_img;
    Bitmap music_img;
    Bitmap music_mute_img;

    /**
     * Top y of each stacked street tile; Step scrolls them down and moves a tile that leaves the
     * bottom back above the topmost one.
     */
    float street_y[];

    /**
     * The pool is built with room for one stream, so a new beep or score sound can stop one still
     * playing. Every play call first tests its sound id against 0.
     */
    SoundPool sp;

    int sound_score, sound_beep;

    /**
     * Restarted everywhere by release() and MediaPlayer.create() rather than start(), because a
     * MediaPlayer that has been stopped must be prepared again before it can start.
     */
    MediaPlayer music;

    /**
     * time counts gameplay steps, not milliseconds; it only advances while the level runs
     * unpaused, and the obstacle schedule is keyed on it.
     */
    int score = 0;
    int time = 0;

    /**
     * The screens that state picks. Value 2 is not used by any state here.
     */
    final int menu = 0;
    final int play = 1;

    final int hiscores = 3;

    final int gameover = 4;

    final int settings = 5;

    /**
     * reezo is the game-over screen that waits for a tap; gameover is the short frozen frame shown
     * before it.
     */
    final int reezo = 6;
    final int selectCar = 7;

    int state = menu;

    /**
     * A run is in its instruction screen while instructions is true, then in its countdown while
     * levelstarted is false, and only then plays; paused applies after the level has started.
     */
    boolean paused = false;
    boolean levelstarted = false;

    boolean instructions = false;
    int countdown;

    /**
     * Shared clock value: run() uses it for frame timing and Step for the countdown.
     */
    long now = SystemClock.uptimeMillis();

    Paint scoretext = new Paint();
    Paint stroke_scoretext = new Paint();
    Paint logotext = new Paint();
    Paint titletext = new Paint();
    Paint stroke_titletext = new Paint();
    Paint menutext = new Paint();
    Paint gameplaytext = new Paint();
    Paint semitrasparentwhite = new Paint();
    Paint trasparentblack = new Paint();
    Paint white = new Paint();
    Paint black = new Paint();
    Paint yellow_light = new Paint();
    Paint blue = new Paint();
    Paint starpaint = new Paint();

    /**
     * Ten stored entries, matching keys score0 to score9 and name0 to name9. show_enter_highscore
     * treats index 9 as the score to beat.
     */
    int[] hiscore = new int[10];
    String[] hiscorename = new String[10];

    Context context;
    Activity activity;

    /**
     * Pressed flags. ACTION_DOWN sets the one under the finger and ACTION_UP clears them all; Draw
     * swaps in the enlarged bitmap for a pressed button, and onspeed also drives the boost in
     * Step.
     */
    boolean oncalibrate = false;
    boolean onplay = false;
    boolean onsettings = false;
    boolean onexit = false;
    boolean onhighscores = false;
    boolean onmenu = false;

    boolean onspeed = false;

    boolean onSelectCar = false;

    boolean sound_muted = false;
    boolean music_muted = false;

    /**
     * laststep is when the last frame finished, for the 25 ms gap in run(). start is the time the
     * three-second countdown counts from.
     */
    long laststep;
    long start;

    /**
     * 1-based index of the last entry picked in obstacles_at_timeperiod. It is kept across
     * periods, so the first pick of a new period also avoids the previous pick's index number.
     */
    int last_type = 0;

    SurfaceHolder ourholder;

    /**
     * Registers the input listeners and the accelerometer, then loads every bitmap at resource
     * size; they are scaled in initialise once the canvas width is known.
     */
    public Surface(Context context, Activity activity) {
        super(context);
        setOnTouchListener(this);
        setOnClickListener(this);
        setOnLongClickListener(this);

        sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        // Tilt input is optional: without an accelerometer no listener is registered and sensorx
        // and sensory stay 0.
        if (sm.getSensorList(Sensor.TYPE_ACCELEROMETER).size() != 0) {
            accelerometer = sm.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
            sm.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);

        }

        obstacle_img[stone1_left] = BitmapFactory.decodeResource(getResources(),
                R.drawable.stone1);
        obstacle_img[blue_lane1_car] = BitmapFactory.decodeResource(getResources(),
                R.drawable.car1);
        obstacle_img[blue_lane2_car] = BitmapFactory.decodeResource(getResources(),
                R.drawable.car1);
        obstacle_img[red_lane1_car] = BitmapFactory.decodeResource(getResources(),
                R.drawable.car2);
        obstacle_img[red_lane2_car] = BitmapFactory.decodeResource(getResources(),
                R.drawable.car2);
        obstacle_img[tree1] = BitmapFactory.decodeResource(getResources(),
                R.drawable.tree);

        obstacle_img[star_lane1] = BitmapFactory.decodeResource(getResources(),
                R.drawable.star);

        obstacle_img[silver_lane3] = BitmapFactory.decodeResource(getResources(),
                R.drawable.car4);
        obstacle_img[silver_lane4] = BitmapFactory.decodeResource(getResources(),
                R.drawable.car4);
        obstacle_img[pink_lane3] = BitmapFactory.decodeResource(getResources(),
                R.drawable.car3);
        obstacle_img[pink_lane4] = BitmapFactory.decodeResource(getResources(),
                R.drawable.car3);

        obstacle_img[star_lane3] = BitmapFactory.decodeResource(getResources(),
                R.drawable.star);

        obstacle_img[stone2_left] = BitmapFactory.decodeResource(getResources(),
                R.drawable.stone2);
        obstacle_img[stone3_left] = BitmapFactory.decodeResource(getResources(),
                R.drawable.stone3);
        obstacle_img[stone2_right] = BitmapFactory.decodeResource(getResources(),
                R.drawable.stone2);
        obstacle_img[stone3_right] = BitmapFactory.decodeResource(getResources(),
                R.drawable.stone3);

        obstacle_img[new_car] = BitmapFactory.decodeResource(getResources(),
                R.drawable.newcar);
        // Slot 17 gets the same image as new_car so no slot of obstacle_img is left null.
        obstacle_img[new_car+1] = BitmapFactory.decodeResource(getResources(),
                R.drawable.newcar);

        collision_img = BitmapFactory.decodeResource(getResources(),
                R.drawable.bang);

        car1Image = BitmapFactory.decodeResource(getResources(),
                R.drawable.selectcar1);
        car2Image = BitmapFactory.decodeResource(getResources(),
                R.drawable.selectcar2);

        play_img = BitmapFactory.decodeResource(getResources(),
                R.drawable.menu_play);
        settings_img = BitmapFactory.decodeResource(getResources(),
                R.drawable.menu_options);
        highscores_img = BitmapFactory.decodeResource(getResources(),
                R.drawable.menu_highscores);
        exit_img = BitmapFactory.decodeResource(getResources(),
                R.drawable.menu_exit);
        home_img = BitmapFactory.decodeResource(getResources(),
                R.drawable.menu_home);

        pause_img = BitmapFactory.decodeResource(getResources(),
                R.drawable.pause);
        pause_play_img = BitmapFactory.decodeResource(getResources(),
                R.drawable.pause_play);

        boost_img = BitmapFactory.decodeResource(getResources(),
                R.drawable.boost);

        instruction_img = BitmapFactory.decodeResource(getResources(),
                R.drawable.instruction);

        street_img = BitmapFactory.decodeResource(getResources(),
                R.drawable.street);

        menu_street_img = BitmapFactory.decodeResource(getResources(),
                R.drawable.menu_street);

        unrotated_car_img = BitmapFactory.decodeResource(getResources(),
                R.drawable.selectcar1);

        smoke_img = BitmapFactory.decodeResource(getResources(),
                R.drawable.cloud);

        star_img = BitmapFactory.decodeResource(getResources(),
                R.drawable.star);

        sound_img = BitmapFactory.decodeResource(getResources(),
                R.drawable.sound);
        sound_mute_img = BitmapFactory.decodeResource(getResources(),
                R.drawable.sound_mute);

        music_img = BitmapFactory.decodeResource(getResources(),
                R.drawable.music);
        music_mute_img = BitmapFactory.decodeResource(getResources(),
                R.drawable.music_mute);

        // Load ids are kept; play calls skip a sound whose id is 0.
        sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        sound_score = sp.load(activity, R.raw.score, 1);
        sound_beep = sp.load(activity, R.raw.beep, 1);

        // Makes the volume keys adjust the music stream that both the SoundPool and the
        // MediaPlayer use.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        music = MediaPlayer.create(activity, R.raw.music);

        ourholder = getHolder();
        thread = new Thread(this);

        thread.start();

        // Placeholder table shown until loadscore reads the stored values.
        for (int i = 0; i < 10; i++) {
            hiscore[i] = 0;
            hiscorename[i] = "---";
        }

        this.context = context;
        this.activity = activity;

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            Thread.sleep(16);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        // Maps device axes to game axes. In the default mapping sensorx is values[0] and sensory
        // is the negated values[1]; Step steers with sensory only.
        if (default_lanscape) {
            sensorx = event.values[1];
            sensory = -event.values[0];
        } else {
            sensory = -event.values[1];
            sensorx = event.values[0];
        }
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * On ACTION_DOWN only the pressed flags are set; on ACTION_UP the flags are cleared and the
     * button under the finger acts for the current state. Each hit box repeats the rectangle Draw
     * uses for that button, so moving a button means changing both. Returning true consumes the
     * event, so the view keeps receiving the rest of the gesture, including ACTION_UP.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        float touchx = event.getX();
        float touchy = event.getY();

        if (event.getAction() == MotionEvent.ACTION_UP) {
            oncalibrate = false;
            onplay = false;
            onsettings = false;
            onexit = false;
            onhighscores = false;
            onmenu = false;
            onspeed = false;
            onSelectCar = false;

            if (state == settings) {
                // The calibration bar is centred, half the width wide and a tenth of the width
                // tall, the same rectangle Draw paints white. Tapping it stores the current
                // reading as the level point.
                if (intersect(width / 2 - width / 4, height / 2 - width / 20,
                        width / 2, width / 10, (int) touchx, (int) touchy)) {
                    calibratex = sensorx;
                    calibratey = sensory;

                    if (sound_beep != 0) {
                        if (!sound_muted) {
                            sp.play(sound_beep, 1, 1, 0, 0, 0);
                        }
                    }

                }

                // Home button centred at 80% of the width and 85% of the height.
                if (intersect((int) (width * 0.8f) - home_img.getWidth() / 2,
                        (int) (height * 0.85f - home_img.getHeight() / 2),
                        home_img.getWidth(), home_img.getHeight(), (int) touchx,
                        (int) touchy)) {
                    state = menu;

                    if (sound_beep != 0) {
                        if (!sound_muted) {
                            sp.play(sound_beep, 1, 1, 0, 0, 0);
                        }
                    }

                }

            } else if (state == hiscores) {

                if (intersect((int) (width * 0.8f) - home_img.getWidth() / 2,
                        (int) (height * 0.85f - home_img.getHeight() / 2),
                        home_img.getWidth(), home_img.getHeight(), (int) touchx,
                        (int) touchy)) {
                    state = menu;

                    if (sound_beep != 0) {
                        if (!sound_muted) {
                            sp.play(sound_beep, 1, 1, 0, 0, 0);
                        }
                    }

                }

            } else if (state == menu) {
                // Play button centred at (0.4w, 0.15h); it opens the car selection screen.
                if (intersect((int) (width * 0.4f) - play_img.getWidth() / 2,
                        (int) (height * 0.15f - play_img.getHeight() / 2),
                        play_img.getWidth(), play_img.getHeight(), (int) touchx,
                        (int) touchy)) {
                    state = selectCar;
                }

                if (intersect((int) (width * 0.6f) - highscores_img.getWidth() / 2,
                        (int) (height * 0.4f - highscores_img.getHeight() / 2),
                        highscores_img.getWidth(), highscores_img.getHeight(), (int) touchx,
                        (int) touchy)) {
                    state = hiscores;
                    // Reloads the table so the screen shows the stored scores rather than what is
                    // still in memory.
                    loadscore();

                    if (sound_beep != 0) {
                        if (!sound_muted) {
                            sp.play(sound_beep, 1, 1, 0, 0, 0);
                        }
                    }

                }

                if (intersect((int) (width * 0.35f) - settings_img.getWidth() / 2,
                        (int) (height * 0.65f - settings_img.getHeight() / 2),
                        settings_img.getWidth(), settings_img.getHeight(), (int) touchx,
                        (int) touchy)) {
                    state = settings;

                    if (sound_beep != 0) {
                        if (!sound_muted) {
                            sp.play(sound_beep, 1, 1, 0, 0, 0);
                        }
                    }

                }

                if (intersect((int) (width * 0.8f) - exit_img.getWidth() / 2,
                        (int) (height * 0.85f - exit_img.getHeight() / 2),
                        exit_img.getWidth(), exit_img.getHeight(), (int) touchx,
                        (int) touchy)) {
                    System.exit(0);
                    activity.finish();

                    if (sound_beep != 0) {
                        if (!sound_muted) {
                            sp.play(sound_beep, 1, 1, 0, 0, 0);
                        }
                    }

                }
            } else if (state == selectCar) {

                // The two choice boxes are centred on the car previews Draw paints at (0.3w,
                // 0.55h) and (0.8w, 0.55h), sized by the menu button bitmaps. A tap on either
                // swaps the car; a tap anywhere else on this screen keeps the current car, and
                // either way a run starts below.
                if (intersect((int) (width * 0.3f) - play_img.getWidth() / 2,
                        (int) (height * 0.55f - play_img.getHeight() / 2),
                        play_img.getWidth(), play_img.getHeight(), (int) touchx,
                        (int) touchy)) {
                    unrotated_car_img = BitmapFactory.decodeResource(getResources(),
                            R.drawable.selectcar1);
                }

                if (intersect((int) (width * 0.8f) - highscores_img.getWidth() / 2,
                        (int) (height * 0.55f - highscores_img.getHeight() / 2),
                        highscores_img.getWidth(), highscores_img.getHeight(),
                        (int) touchx, (int) touchy)) {
                    unrotated_car_img = BitmapFactory.decodeResource(getResources(),
                            R.drawable.selectcar2            );
                }


                // Set the car rotation angle
                rotateCar(180);

                // Scale the selected car
                unrotated_car_img = Bitmap.createScaledBitmap(unrotated_car_img,
                        (int) (width * 0.13f),
                        (int) ((width * 0.13f / unrotated_car_img.getWidth()) * unrotated_car_img
                                .getHeight()), true);


                // Resets the run. Obstacles, score, time, max_speed and the pause must all be
                // cleared here, because back() leaves them as they were.
                paused = false;
                obstaclex.clear();
                obstacley.clear();
                obstacletype.clear();

                // start is set again when the instructions are dismissed, so the countdown is
                // measured from that tap.
                start = SystemClock.uptimeMillis();
                levelstarted = false;
                // The car begins centred, at 2% of the height per step (32 px on a 1600 px high
                // screen), with its top at 1.5 car heights above the bottom, the rest line Step
                // compares cary against.
                carx = width / 2;
                rotateCar(0);
                car_speed = height * 0.02f;
                cary = height - car_img.getHeight() * 1.5f;
                instructions = true;
                score = 0;
                time = 0;
                max_speed = 1;

                // The smoke emitter starts at the car and is moved with it every step.
                smoke = new Particles(smoke_img, 1, 20, 180, 1, 1, 10);
                smoke.y = cary + unrotated_car_img.getHeight() / 4;
                smoke.x = carx;

                state = play;

                // Music only starts when not muted; the old player is released first because it
                // may be stopped.
                if (!music_muted) {
                    music.release();
                    music = MediaPlayer.create(activity, R.raw.music);
                    music.start();
                    music.setLooping(true);
                }

                if (sound_beep != 0) {
                    if (!sound_muted) {
                        sp.play(sound_beep, 1, 1, 0, 0, 0);
                    }
                }

            } else if (state == play) {
                // The first tap of a run dismisses the instructions and restarts the countdown
                // clock. During the countdown itself taps do nothing here.
                if (instructions) {
                    if (sound_beep != 0) {
                        if (!sound_muted) {
                            sp.play(sound_beep, 1, 1, 0, 0, 0);
                        }
                    }
                    instructions = false;
                    start = SystemClock.uptimeMillis();
                } else if (levelstarted) {
                    // Pause button centred at 74% of the width, a fifth of its own height below
                    // the top. It toggles the pause, and resuming restarts the music unless it is
                    // muted.
                    if (intersect(
                            (int) (width * 0.74f - pause_img.getWidth() / 2),
                            (int) (pause_img.getHeight() * 0.2f),
                            pause_img.getWidth(), pause_img.getHeight(),
                            (int) touchx, (int) touchy)) {
                        if (paused) {
                            paused = false;
                            if (!music_muted) {
                                music.release();
                                music = MediaPlayer
                                        .create(activity, R.raw.music);
                                music.start();
                                music.setLooping(true);
                            }
                        } else {
                            paused = true;
                            music.stop();
                        }

                        if (sound_beep != 0) {
                            if (!sound_muted) {
                                sp.play(sound_beep, 1, 1, 0, 0, 0);
                            }
                        }
                    } else if (paused) {
                        if (sound_beep != 0) {
                            if (!sound_muted) {
                                sp.play(sound_beep, 1, 1, 0, 0, 0);
                            }
                        }
                        paused = false;
                        if (!music_muted) {
                            music.release();
                            music = MediaPlayer
                                    .create(activity, R.raw.music);
                            music.start();
                            music.setLooping(true);
                        }
                    }
                }
            } else if (state == gameover) {
                Log.e("reezo", "Hahaha");
                // Gameover only beeps; Draw moves on to reezo by itself after a few frames.
                if (sound_beep != 0) {
                    if (!sound_muted) {
                        sp.play(sound_beep, 1, 1, 0, 0, 0);
                    }
                }
            } else if (state == reezo) {
                Log.e("touch", "reezo");
                // Any tap on the game-over screen leads to the high-score check, which also
                // returns to the menu.
                show_enter_highscore();
            }
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (state == settings) {
                if (intersect(width / 2 - width / 4, height / 2 - width / 20,
                        width / 2, width / 10, (int) touchx, (int) touchy)) {
                    oncalibrate = true;
                }
                if (intersect((int) (width * 0.8f) - home_img.getWidth() / 2,
                        (int) (height * 0.85f - home_img.getHeight() / 2),
                        home_img.getWidth(), home_img.getHeight(), (int) touchx,
                        (int) touchy)) {
                    onmenu = true;
                }
            } else if (state == hiscores) {
                if (intersect((int) (width * 0.8f) - home_img.getWidth() / 2,
                        (int) (height * 0.85f - home_img.getHeight() / 2),
                        home_img.getWidth(), home_img.getHeight(), (int) touchx,
                        (int) touchy)) {
                    onmenu = true;
                }
            } else if (state == menu) {
                if (intersect((int) (width * 0.4f) - play_img.getWidth() / 2,
                        (int) (height * 0.15f - play_img.getHeight() / 2),
                        play_img.getWidth(), play_img.getHeight(), (int) touchx,
                        (int) touchy)) {
                    onSelectCar = true;
                }
                if (intersect((int) (width * 0.6f) - highscores_img.getWidth() / 2,
                        (int) (height * 0.4f - highscores_img.getHeight() / 2),
                        highscores_img.getWidth(), highscores_img.getHeight(),
                        (int) touchx, (int) touchy)) {
                    onhighscores = true;
                }
                if (intersect((int) (width * 0.35f) - settings_img.getWidth() / 2,
                        (int) (height * 0.65f - settings_img.getHeight() / 2),
                        settings_img.getWidth(), settings_img.getHeight(),
                        (int) touchx, (int) touchy)) {
                    onsettings = true;
                }
                if (intersect((int) (width * 0.8f) - exit_img.getWidth() / 2,
                        (int) (height * 0.85f - exit_img.getHeight() / 2),
                        exit_img.getWidth(), exit_img.getHeight(), (int) touchx,
                        (int) touchy)) {
                    onexit = true;
                }

            } else if (state == selectCar) {
                // In car selection every listed box sets onplay; Draw does not read it.
                if (intersect((int) (width * 0.3f) - play_img.getWidth() / 2,
                        (int) (height * 0.4f - play_img.getHeight() / 2),
                        play_img.getWidth(), play_img.getHeight(), (int) touchx,
                        (int) touchy)) {
                    onplay = true;
                }
                if (intersect((int) (width * 0.8f) - highscores_img.getWidth() / 2,
                        (int) (height * 0.4f - highscores_img.getHeight() / 2),
                        highscores_img.getWidth(), highscores_img.getHeight(),
                        (int) touchx, (int) touchy)) {
                    onplay = true;
                }
                if (intersect((int) (width * 0.35f) - settings_img.getWidth() / 2,
                        (int) (height * 0.65f - settings_img.getHeight() / 2),
                        settings_img.getWidth(), settings_img.getHeight(),
                        (int) touchx, (int) touchy)) {
                    onplay = true;
                }
                if (intersect((int) (width * 0.8f) - exit_img.getWidth() / 2,
                        (int) (height * 0.85f - exit_img.getHeight() / 2),
                        exit_img.getWidth(), exit_img.getHeight(), (int) touchx,
                        (int) touchy)) {
                    onplay = true;
                }

            } else if (state == play) {
                // Boost is held, not toggled: onspeed stays true from this ACTION_DOWN until the
                // next ACTION_UP clears it.
                if (intersect(
                        (int) (width * 0.88f - boost_img.getWidth() / 2),
                        (int) (height * 0.88f - boost_img.getHeight() / 2),
                        boost_img.getWidth(), boost_img.getHeight(), (int) touchx,
                        (int) touchy)) {
                    onspeed = true;

                }
            } else if (state == gameover) {

            }

            // The music and sound toggles act on ACTION_DOWN, and only on the menu and play
            // screens, where Draw shows them.
            if (state == play || state == menu) {
                if (intersect(
                        (int) (width * 0.95f - music_mute_img.getWidth() / 2),
                        (int) (music_mute_img.getHeight() * 0.12f),
                        music_mute_img.getWidth(), music_mute_img.getHeight(),
                        (int) touchx, (int) touchy)) {
                    if (music_muted) {
                        music_muted = false;
                        // Unmuting restarts music only during a run and only when nothing is
                        // playing; on the menu it just clears the flag, and the next run starts
                        // the music.
                        if (state == play) {
                            if (!music.isPlaying()) {
                                music.release();
                                music = MediaPlayer
                                        .create(activity, R.raw.music);
                                music.start();
                                music.setLooping(true);
                            }
                        }
                    } else {
                        music_muted = true;
                        music.stop();
                    }
                }

                if (intersect(
                        (int) (width * (0.86f)) - sound_mute_img.getWidth() / 2,
                        (int) (sound_mute_img.getHeight() * 0.12f),
                        sound_mute_img.getWidth(), sound_mute_img.getHeight(),
                        (int) touchx, (int) touchy)) {
                    // Button sound is clicked
                    sound_muted = !sound_muted;
                }
            }
        }
        return true;
    }

    /**
     * Moves one screen back. Leaving play stops the music but keeps the run's state, which the car
     * selection tap resets. On the menu it ends the process, and from the game-over screens it
     * goes through the high-score check.
     */
    public void back() {
        if (state == play) {
            music.stop();
            state = menu;

            if (sound_beep != 0) {
                if (!sound_muted) {
                    sp.play(sound_beep, 1, 1, 0, 0, 0);
                }
            }

        } else if (state == settings) {

            state = menu;

            if (sound_beep != 0) {
                if (!sound_muted) {
                    sp.play(sound_beep, 1, 1, 0, 0, 0);
                }
            }

        } else if (state == selectCar) {

            state = menu;

        } else if (state == hiscores) {

            state = menu;

            if (sound_beep != 0) {
                if (!sound_muted) {
                    sp.play(sound_beep, 1, 1, 0, 0, 0);
                }
            }

        } else if (state == menu) {
            System.exit(0);
            activity.finish();
        } else if (state == gameover) {
            show_enter_highscore();
            if (sound_beep != 0) {
                if (!sound_muted) {
                    sp.play(sound_beep, 1, 1, 0, 0, 0);
                }
            }
        } else if (state == reezo) {
            show_enter_highscore();
        }
    }

    /**
     * Reads the ten pairs from the default preferences, falling back to 0 and "---" for keys never
     * written.
     */
    public void loadscore() {
        Log.e("loadscore", "loadscore");

        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());
        for (int i = 0; i < 10; i++) {
            hiscore[i] = preferences.getInt("score" + i, 0);
            hiscorename[i] = preferences.getString("name" + i, "---");
            Log.e("hiscore", hiscore[i] + "");
        }
    }

    /**
     * Writes all ten pairs under the keys loadscore reads; commit() writes synchronously on the
     * calling thread.
     */
    public void savescore() {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor hiscores_editor = preferences.edit();
        for (int i = 0; i < 10; i++) {
            hiscores_editor.putInt("score" + i, hiscore[i]);
            hiscores_editor.putString("name" + i, hiscorename[i]);
        }
        hiscores_editor.commit();
    }

    /**
     * Reloads the table first, so the test uses the stored tenth score rather than what is in
     * memory.
     */
    public void show_enter_highscore() {
        loadscore();

        Log.e("score 9", hiscore[9] + "");

        // A score must be strictly greater than the tenth entry: with a stored 40, a score of 40
        // does not qualify.
        if (score > hiscore[9]) {
            Class tostart = null;
            try {
                // The entry activity is looked up by name inside the app's package and receives
                // the score as the "score" extra. If the class is missing, only the stack trace is
                // printed.
                tostart = Class.forName(context.getPackageName()
                        + ".EnterHiscore");

                Intent intent = new Intent(context, tostart).putExtra("score",
                        score);

                context.startActivity(intent);
            } catch (ClassNotFoundException e1) {
                e1.printStackTrace();
            }
        }

        // The screen returns to the menu and score is cleared whether or not the entry screen was
        // opened.
        state = menu;
        score = 0;
        Log.e("show_enter_highscore", "show_enter_highscore");
    }

    /**
     * Appends one obstacle 100 px above the top edge. Its x is a random centre inside a band one
     * twelfth of the width wide, chosen by the lane table: on a 1200 px wide screen lane 3 gives x
     * in [600, 700) and lane 5 gives [1100, 1200). nextInt needs a positive bound, so width must
     * be at least 12; gameplay only calls this after initialise has set width.
     */
    public void create_obstacle(int type) {
        obstacley.add(-100);

        if (obstacle_lane[type] == 0) {
            obstaclex.add(new Random().nextInt(width / 12));
        }

        if (obstacle_lane[type] == 1) {
            obstaclex.add(width / 6 + new Random().nextInt(width / 12));
        }

        if (obstacle_lane[type] == 2) {
            obstaclex.add(width * 1 / 3 + new Random().nextInt(width / 12));
        }

        if (obstacle_lane[type] == 3) {
            obstaclex.add(width * 1 / 2 + new Random().nextInt(width / 12));
        }

        if (obstacle_lane[type] == 4) {
            obstaclex.add(width * 2 / 3 + new Random().nextInt(width / 12));
        }

        if (obstacle_lane[type] == 5) {
            obstaclex.add(width * 11 / 12 + new Random().nextInt(width / 12));
        }

        // The type is added last, so all three lists end one entry longer.
        obstacletype.add(type);
    }

    public boolean intersect(int x, int y, int width, int height, int pointx,
                             int pointy) {

        // Edges are exclusive: a touch exactly on a border misses. The width and height parameters
        // hide the fields of the same name.
        if (pointx > x && pointy > y && pointx < x + width && pointy < y + height) {
            return true;
        } else {
            return false;
        }
    }

    // Perform Collision
    public boolean checkcollision(int box1x, int box1y, int width1, int height1,
                                  int box2x, int box2y, int width2, int height2) {

        // Both boxes are given as top-left plus size. Rect.intersect reports true only for overlap
        // with positive area, so boxes that merely touch do not hit.
        boolean hit = false;

        Rect bounds1 = new Rect(box1x, box1y, box1x + width1, box1y + height1);
        Rect bounds2 = new Rect(box2x, box2y, box2x + width2, box2y + height2);

        if (bounds1.intersect(bounds2)) {
            hit = true;
            // In Step the second box is the car, so this records the car's box rather than the
            // obstacle's.
            collisionX = box2x;
            collisionY = box2y;
            Log.e("checkcollision", "int box1x," + box1x + " int box1y,"
                    + box1y + " int width1," + width1 + " int height1," + height1
                    + "+ int box2x," + box2x + " int box2y," + box2y
                    + " int width2," + width2 + " int height2" + height2);

        } else {
            hit = false;
        }

        return hit;

    }

    /**
     * Spawns one obstacle from obstacletypes while time is in [starttime, endtime), or from
     * starttime on when endtime is -1. generation_frequency must stay below 100, because 100 makes
     * the modulo divide by zero. It also sets the max_speed field to the period's max_speed, but
     * only on a step that actually spawns.
     */
    public void obstacles_at_timeperiod(int starttime, int endtime,
                                        int[] obstacletypes, int generation_frequency, int max_speed) {
        if ((time >= starttime && endtime == -1)
                || (time >= starttime && time < endtime)) {
            // A step spawns when time is a multiple of 100 - generation_frequency: 80 spawns every
            // 20 steps and 70 every 30, so the step at time 520 spawns in the second period.
            if (time % (100 - generation_frequency) == 0) {
                // Pick a random entry, never the same index twice in a row
                int type = 0;
                while (true) {
                    // type is 1-based, from 1 to obstacletypes.length, and is turned back into an
                    // array index when the obstacle is created.
                    type = (int) (Math.random() * obstacletypes.length) + 1;
                    if (type != last_type) break;
                }
                last_type = type;
                create_obstacle(obstacletypes[type - 1]);
                this.max_speed = max_speed;
            }
        }
    }

    /**
     * Called once per gameplay step. The periods are half-open and adjacent, from [0, 500) through
     * [9000, 10000) and then 10000 onward, so at most one of them matches any time. The speed
     * factor rises from 8 to 10 at time 4000 and to 15 at 10000.
     */
    public void handle_obstacles() {
        obstacles_at_timeperiod(0, 500, new int[]{blue_lane1_car,
                blue_lane2_car, pink_lane3, pink_lane4, stone2_right, tree1,
                stone2_left, stone3_right, new_car}, 70, 8);

        obstacles_at_timeperiod(500, 1000, new int[]{blue_lane1_car, red_lane2_car,
                pink_lane3, pink_lane4, star_lane1, stone2_left, stone3_right}, 80, 8);

        obstacles_at_timeperiod(1000, 2000, new int[]{red_lane1_car,
                red_lane2_car, pink_lane4, star_lane3, stone2_right, tree1,
                stone2_left}, 80, 8);

        obstacles_at_timeperiod(2000, 3000, new int[]{red_lane1_car, new_car,
                pink_lane4, pink_lane3, star_lane3, stone2_right, tree1,
                stone2_left, stone3_right}, 80, 8);

        obstacles_at_timeperiod(3000, 4000, new int[]{blue_lane1_car,
                red_lane2_car, silver_lane4, pink_lane3, star_lane3, star_lane1,
                stone2_right, tree1, stone2_left}, 80, 8);

        obstacles_at_timeperiod(4000, 5000, new int[]{new_car, red_lane2_car,
                        silver_lane4, silver_lane3, star_lane3, stone2_right, tree1,
                        stone2_left},
                80, 10);

        obstacles_at_timeperiod(5000, 6000, new int[]{red_lane1_car,
                red_lane2_car, silver_lane4, silver_lane3, stone2_right, tree1,
                stone2_left}, 80, 10);

        obstacles_at_timeperiod(6000, 7000, new int[]{red_lane1_car,
                red_lane2_car, pink_lane4, pink_lane3, star_lane3, stone2_right,
                tree1, stone2_left}, 80, 10);

        obstacles_at_timeperiod(7000, 8000, new int[]{blue_lane1_car,
                red_lane2_car, silver_lane4, pink_lane3, stone2_right, tree1,
                stone2_left}, 80, 10);

        obstacles_at_timeperiod(8000, 9000, new int[]{red_lane1_car, new_car,
                silver_lane4, silver_lane3, star_lane1, stone2_right, tree1,
                stone2_left}, 80, 10);

        obstacles_at_timeperiod(9000, 10000, new int[]{red_lane1_car,
                red_lane2_car, silver_lane4, silver_lane3, star_lane1,
                star_lane3, stone2_right, tree1, stone2_left, stone3_right}, 80,
                10);

        obstacles_at_timeperiod(
                10000,
                -1,
                new int[]{red_lane1_car, red_lane2_car, silver_lane4,
                        silver_lane3, star_lane1, star_lane3, stone2_right, tree1,
                        stone2_left, stone3_right}, 80, 15);
    }

    // Rotate the car
    public void rotateCar(float angle) {
        // Step passes deltax, the horizontal pixel shift of this step, as the angle in degrees, so
        // the car tilts by as many degrees as pixels it moves.
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        Bitmap blank = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);

        int blank_height;

        // The target bitmap is sized to hold the rotated car: height is h*|cos| plus a fifth of h,
        // width is h*|sin| plus 0.9 of w. When a term truncates to 0 the plain height or width is
        // used, so at angle 0 the box is w wide and 1.2h tall.
        if ((int) (unrotated_car_img.getHeight() * Math.abs(Math
                .cos(angle * (Math.PI / 180)))) == 0) {
            blank_height = unrotated_car_img.getHeight();
        } else {
            blank_height = (int) (unrotated_car_img.getHeight() * Math
                    .abs(Math.cos(angle * (Math.PI / 180))) + unrotated_car_img
                    .getHeight() * 0.2f);
        }

        int blank_width;

        if ((int) (unrotated_car_img.getHeight() * Math.abs(Math
                .sin(angle * (Math.PI / 180)))) == 0) {
            blank_width = unrotated_car_img.getWidth();
        } else {
            blank_width = (int) (unrotated_car_img.getHeight() * Math.abs(Math
                    .sin(angle * (Math.PI / 180)))
                    + unrotated_car_img.getWidth() * 0.9f);
        }

        // A 5 x 5 transparent bitmap is stretched to the target size to give a blank transparent
        // canvas for the rotation.
        car_img = Bitmap.createScaledBitmap(blank, blank_width, blank_height,
                true);

        Canvas canvas = new Canvas(car_img);
        // Rotates about the centre of the new bitmap and draws the car centred there, so the car
        // turns in place.
        canvas.rotate(angle, car_img.getWidth() / 2, car_img.getHeight() / 2);
        canvas.drawBitmap(unrotated_car_img, car_img.getWidth() / 2
                - unrotated_car_img.getWidth() / 2, car_img.getHeight() / 2
                - unrotated_car_img.getHeight() / 2, paint);
        canvas.rotate(-angle, car_img.getWidth() / 2, car_img.getHeight() / 2);

    }

    // Initialise
    public void initialise() {
        // Every bitmap is scaled to a fraction of the width while keeping its aspect ratio: new
        // height = new width / source width * source height. Obstacles are 13% of the width.
        for (int i = 0; i < obstacle_img.length; i++) {
            obstacle_img[i] = Bitmap.createScaledBitmap(obstacle_img[i],
                    (int) (width * 0.13f),
                    (int) ((width * 0.13f / obstacle_img[i].getWidth()) * obstacle_img[i]
                            .getHeight()), true);
        }

        play_img = Bitmap.createScaledBitmap(play_img, (int) (width * 0.4f),
                (int) ((width * 0.4f / play_img.getWidth()) * play_img.getHeight()), true);
        settings_img = Bitmap.createScaledBitmap(settings_img,
                (int) (width * 0.4f),
                (int) ((width * 0.4f / settings_img.getWidth()) * settings_img.getHeight()),
                true);
        highscores_img = Bitmap.createScaledBitmap(highscores_img,
                (int) (width * 0.4f),
                (int) ((width * 0.4f / highscores_img.getWidth()) * highscores_img.getHeight()),
                true);
        exit_img = Bitmap.createScaledBitmap(exit_img, (int) (width * 0.4f),
                (int) ((width * 0.4f / exit_img.getWidth()) * exit_img.getHeight()), true);
        home_img = Bitmap.createScaledBitmap(home_img, (int) (width * 0.4f),
                (int) ((width * 0.4f / home_img.getWidth()) * home_img.getHeight()), true);

        // The selected variants are scaled from the already-scaled buttons to half the width,
        // larger than the 40% normal buttons; Draw centres both on the same point, so a pressed
        // button grows about its centre.
        selected_play_img = Bitmap.createScaledBitmap(play_img,
                (int) (width * 0.5f), (int) ((width * 0.5f / play_img.getWidth()) * play_img
                        .getHeight()), true);
        selected_settings_img = Bitmap
                .createScaledBitmap(settings_img, (int) (width * 0.5f),
                        (int) ((width * 0.5f / settings_img.getWidth()) * settings_img.getHeight()),
                        true);
        selected_highscores_img = Bitmap.createScaledBitmap(highscores_img,
                (int) (width * 0.5f),
                (int) ((width * 0.5f / highscores_img.getWidth()) * highscores_img.getHeight()),
                true);
        selected_exit_img = Bitmap.createScaledBitmap(exit_img,
                (int) (width * 0.5f), (int) ((width * 0.5f / exit_img.getWidth()) * exit_img
                        .getHeight()), true);
        selected_home_img = Bitmap.createScaledBitmap(home_img,
                (int) (width * 0.5f), (int) ((width * 0.5f / home_img.getWidth()) * home_img
                        .getHeight()), true);

        collision_img = Bitmap.createScaledBitmap(collision_img,
                (int) (width * 0.5f),
                (int) ((width * 0.5f / collision_img.getWidth()) * collision_img
                        .getHeight()), true);

        car1Image = Bitmap.createScaledBitmap(car1Image, (int) (width * 0.26f),
                (int) ((width * 0.26f / car1Image.getWidth()) * car1Image
                        .getHeight()), true);

        car2Image = Bitmap.createScaledBitmap(car2Image, (int) (width * 0.26f),
                (int) ((width * 0.26f / car2Image.getWidth()) * car2Image
                        .getHeight()), true);


        boost_img = Bitmap.createScaledBitmap(boost_img, (int) (width * 0.1f),
                (int) ((width * 0.1f / boost_img.getWidth()) * boost_img
                        .getHeight()), true);
        selected_speed_img = Bitmap.createScaledBitmap(boost_img, (int) (width * 0.13f),
                (int) ((width * 0.13f / boost_img.getWidth()) * boost_img
                        .getHeight()), true);

        pause_img = Bitmap
                .createScaledBitmap(pause_img, (int) (width * 0.07f),
                        (int) ((width * 0.07f / pause_img
                                .getWidth()) * pause_img.getHeight()), true);
        pause_play_img = Bitmap.createScaledBitmap(pause_play_img,
                (int) (width * 0.07f),
                (int) ((width * 0.07f / pause_play_img
                        .getWidth()) * pause_play_img.getHeight()),
                true);

        smoke_img = Bitmap.createScaledBitmap(smoke_img, (int) (width * 0.02f),
                (int) ((width * 0.02f / smoke_img.getWidth()) * smoke_img
                        .getHeight()), true);

        instruction_img = Bitmap.createScaledBitmap(instruction_img,
                (int) (width * 0.25f),
                (int) ((width * 0.25f / instruction_img.getWidth()) * instruction_img
                        .getHeight()), true);

        sound_img = Bitmap.createScaledBitmap(sound_img,
                (int) (width * 0.09f),
                (int) ((width * 0.09f / sound_img.getWidth()) * sound_img
                        .getHeight()), true);
        sound_mute_img = Bitmap.createScaledBitmap(
                sound_mute_img, (int) (width * 0.09f),
                (int) ((width * 0.09f / sound_mute_img.getWidth()) * sound_mute_img.getHeight()),
                true);

        music_img = Bitmap.createScaledBitmap(music_img,
                (int) (width * 0.09f),
                (int) ((width * 0.09f / music_img.getWidth()) * music_img
                        .getHeight()), true);
        music_mute_img = Bitmap.createScaledBitmap(
                music_mute_img, (int) (width * 0.09f),
                (int) ((width * 0.09f / music_mute_img.getWidth()) * music_mute_img.getHeight()),
                true);

        star_img = Bitmap
                .createScaledBitmap(star_img, (int) (width * 0.1f),
                        (int) ((width * 0.1f / star_img
                                .getWidth()) * star_img.getHeight()), true);

        street_img = Bitmap.createScaledBitmap(street_img, (int) (width * 1f),
                (int) ((width * 1f / street_img.getWidth()) * street_img
                        .getHeight()), true);
        // The menu background is scaled to fill the height rather than the width; Draw repeats it
        // sideways to cover the screen.
        menu_street_img = Bitmap.createScaledBitmap(menu_street_img,
                (int) (height * 1f / menu_street_img.getHeight() * menu_street_img.getWidth()),
                (int) (height * 1f), true);

        unrotated_car_img = Bitmap.createScaledBitmap(unrotated_car_img,
                (int) (width * 0.12f),
                (int) ((width * 0.12f / unrotated_car_img.getWidth()) * unrotated_car_img
                        .getHeight()), true);

        // Enough tiles to cover the height plus two, starting one tile above the top: with height
        // 1600 and 700 px tiles, 1600 / 700 + 2 = 4 tiles at -700, 0, 700 and 1400.
        street_y = new float[height / street_img.getHeight() + 2];
        for (int y = 0; y < street_y.length; y++) {
            street_y[y] = y * street_img.getHeight() - street_img.getHeight();
        }

        // The font file comes from the app's assets and is shared by all text paints.
        Typeface FORTE = Typeface.createFromAsset(context.getAssets(), "forte.ttf");

        scoretext.setARGB(255, 222, 222, 222);
        scoretext.setTypeface(FORTE);
        // Text sizes are percentages of the display height passed through
        // fontpercent_screenheight.
        scoretext.setTextSize(fontpercent_screenheight(8));
        scoretext.setAntiAlias(true);
        stroke_scoretext.setARGB(255, 40, 40, 40);
        stroke_scoretext.setTypeface(FORTE);
        stroke_scoretext.setTextSize(fontpercent_screenheight(8));
        stroke_scoretext.setAntiAlias(true);
        stroke_scoretext.setStyle(Paint.Style.STROKE);
        stroke_scoretext.setStrokeWidth(4);

        titletext.setTypeface(FORTE);
        titletext.setARGB(255, 230, 230, 230);
        titletext.setTextSize(fontpercent_screenheight(10));
        titletext.setAntiAlias(true);
        stroke_titletext.setTypeface(FORTE);
        stroke_titletext.setTextSize(fontpercent_screenheight(10));
        stroke_titletext.setARGB(255, 0, 0, 0);
        stroke_titletext.setStyle(Paint.Style.STROKE);
        stroke_titletext.setStrokeWidth(4);
        stroke_titletext.setAntiAlias(true);

        menutext.setTypeface(FORTE);
        menutext.setARGB(255, 222, 222, 222);
        menutext.setTextSize(fontpercent_screenheight(4));
        menutext.setAntiAlias(true);

        gameplaytext.setTypeface(FORTE);
        gameplaytext.setAntiAlias(true);
        gameplaytext.setTextSize(fontpercent_screenheight(10));
        gameplaytext.setARGB(255, 222, 222, 222);

        semitrasparentwhite.setARGB(80, 222, 222, 222);
        trasparentblack.setARGB(150, 0, 0, 0);
        yellow_light.setARGB(150, 255, 218, 94);
        blue.setARGB(255, 38, 134, 181);
        black.setARGB(255, 40, 40, 40);
        white.setARGB(255, 222, 222, 222);

        // Set last, so the next Draw call finds every asset ready and starts drawing.
        initialised = true;
    }

    @Override
    public void run() {
        // Polls without sleeping and does a step and a frame only when more than 25 ms have passed
        // since the last one. All movement is per step rather than per millisecond, so a device
        // that renders slower also plays slower.
        while (isRunning) {
            if (ourholder.getSurface().isValid()) {
                now = SystemClock.uptimeMillis();
                if (now - laststep > 25) {
                    Step();
                    // Step and Draw run on this thread one after the other, so Draw always shows
                    // the state Step just produced; touch and sensor callbacks still write fields
                    // from other threads meanwhile.
                    Canvas canvas = ourholder.lockCanvas();
                    Draw(canvas);
                    ourholder.unlockCanvasAndPost(canvas);
                    laststep = SystemClock.uptimeMillis();
                }
            }
        }
    }

    public void Step() {

        // Main game loop

        if (state == play) {
            // Gameplay advances only in play, after the instructions, while unpaused; otherwise
            // Step changes nothing.
            if (!instructions) {
                if (!paused) {
                    if (!levelstarted) {
                        now = SystemClock.uptimeMillis();
                        // Whole seconds left of a three-second countdown from start. The long
                        // division truncates, so the display reads 3, 2, 1, and the level starts
                        // when it reaches 0, or has passed it while the app was away.
                        countdown = (int) (3 - (((now - start) / 1000)));

                        if (countdown <= 0) {
                            levelstarted = true;
                        }
                    } else {
                        if (width != -1 && height != -1) {

                            // The speed cap is max_speed times 0.25% of the height, and 1.5 times
                            // that while boosting. On a 1600 px high screen a factor of 8 gives 4
                            // * 8 = 32 px, equal to the 32 px starting speed, and 48 px with
                            // boost.
                            float unit = height * 0.0025f;
                            float max_car_speed = (max_speed * unit)
                                    * (onspeed ? 1.5f : 1.0f);
                            float min_car_speed = height * 0.02f;
                            // The smoke follows the car at 70% of the car image's height; boost
                            // changes its settings, and its direction is offset from 180 by five
                            // times the raw tilt.
                            smoke.step(carx, cary + car_img.getHeight() * 0.7f);

                            smoke.speed = (onspeed ? 40 : 10);
                            smoke.particle_life = (onspeed ? 5 : 7);
                            smoke.particle_direction = 180
                                    + (int) (sensory * 5.0f);

                            // Horizontal shift from tilt: steer is 0.007 per unit of tilt past the
                            // calibration point, times the height, then scaled by car_speed over
                            // height/15 (integer division). With a tilt offset of 2 and height
                            // 1600, steer is 0.014, deltax 22.4, and at car_speed 32 it becomes
                            // 22.4 * 32 / 106, about 6.8 px.
                            float steer = 0.007f * (sensory - calibratey);
                            float deltax = height * steer
                                    * (onspeed ? 1.0008f : 1.0f);

                            deltax = deltax * (car_speed / (height / 15));

                            // Keeps carx between 18% and 75% of the width. The clamps run before
                            // this step's deltax is added, so the drawn position can pass a bound
                            // by up to one step's shift.
                            if (carx > width * 0.75f) {
                                speedx = -Math.abs((speedx / 20));
                                carx = width * 0.75f;
                            }
                            if (carx < width * 0.18f) {
                                speedx = Math.abs((speedx / 20));
                                carx = width * 0.18f;
                            }
                            // x accelerator is the rotation for the car

                            rotateCar(deltax);

                            // Vertical drift around the rest line, height minus 1.5 car heights.
                            // Holding boost climbs about 1 px per step while the car is at least
                            // one car height below the top; without boost the car sinks about 1 px
                            // per step back to the rest line and stops there.
                            if (cary < height - car_img.getHeight() * 1.5f) {
                                if (cary > car_img.getHeight()) {
                                    cary += (onspeed ? -1.001f : 1.01f);
                                } else {
                                    cary += 1.01f;
                                }
                            } else {
                                cary -= (onspeed ? 1.002f : 0.0f);
                            }

                            // Boost adds 2 px per step until the cap is reached.
                            if (car_speed < max_car_speed) {
                                car_speed += (onspeed ? 2 : 0);
                            }

                            carx += deltax;

                            // Cornering changes speed: the steering shift is compared with 0.7% of
                            // the height. On a 1600 px screen the threshold is 11.2, so a shift of
                            // 20 changes car_speed by (11.2 - 20) / 10 = -0.88 while above the 2%
                            // minimum, and a shift of 5 adds 0.62 while below the cap.
                            if (car_speed > min_car_speed
                                    && (height * 0.007f - Math.abs(deltax)) < 0) {
                                car_speed += (height * 0.007f - Math
                                        .abs(deltax)) / 10;
                            }

                            if (car_speed < max_car_speed
                                    && (height * 0.007f - Math.abs(deltax)) > 0) {
                                car_speed += (height * 0.007f - Math
                                        .abs(deltax)) / 10;
                            }

                            // Set the positions of the street images
                            for (int y = 0; y < street_y.length; y++) {
                                // The road scrolls by car_speed, plus 1 px while boosting.
                                street_y[y] += car_speed
                                        + (onspeed ? 1 : 0);
                            }
                            // Repeat the street images in the screen (looping)
                            for (int y = 0; y < street_y.length; y++) {
                                // A tile that has moved below the screen goes one tile above the
                                // current topmost tile, so the strip stays continuous; 100000 only
                                // seeds the search for the smallest top.
                                if (street_y[y] > height) {
                                    float temp_min = 100000;
                                    for (int i = 0; i < street_y.length; i++) {
                                        if (street_y[i] < temp_min) {
                                            temp_min = street_y[i];
                                        }
                                    }
                                    street_y[y] = temp_min
                                            - street_img.getHeight();
                                }
                            }
                            // Counted only on running gameplay steps, so the countdown and pauses
                            // do not move the obstacle schedule.
                            time++;

                            // Spawning comes before movement, so a new obstacle already moves on
                            // the step it appears.
                            handle_obstacles();

                            for (int i = 0; i <= obstaclex.size() - 1; i++) {
                                // Each obstacle moves by the road speed minus its own speed term,
                                // truncated to int. At car_speed 32 on a 1600 px screen, a type 1
                                // car with speed 40 loses 32 px and stays put on screen, while a
                                // type 7 car with speed -20 moves 32 + 16 = 48 px.
                                obstacley.set(
                                        i,
                                        (int) (obstacley.get(i) + car_speed - (obstacle_speed[obstacletype
                                                .get(i)] * height * 0.0005f))
                                );

                                // Once an obstacle's centre is 100 px past the bottom it is
                                // dropped; only positive-point types score here. After removal i
                                // is decremented so the entry that shifted into slot i is not
                                // skipped.
                                if (obstacley.get(i) > height + 100) {
                                    if (obstacle_points[obstacletype.get(i)] > 0) {
                                        score += obstacle_points[obstacletype
                                                .get(i)];

                                        if (sound_score != 0) {
                                            if (!sound_muted) {
                                                sp.play(sound_score, 1, 1, 0, 0,
                                                        0);
                                            }
                                        }

                                        // The reward star starts near the bottom, 20 frames long,
                                        // at the passed obstacle's x minus half its width.
                                        scorestar_countdown = 20;
                                        scorestar_x = obstaclex.get(i)
                                                - obstacle_img[obstacletype.get(i)]
                                                .getWidth() / 2;
                                        scorestar_y = height - height / 30;
                                    }
                                    obstaclex.remove(i);
                                    obstacley.remove(i);
                                    obstacletype.remove(i);
                                    i--;

                                } else if (checkcollision(
                                        obstaclex.get(i)
                                                - obstacle_img[obstacletype.get(i)]
                                                .getWidth() / 2,
                                        obstacley.get(i)
                                                - obstacle_img[obstacletype.get(i)]
                                                .getHeight() / 2,
                                        obstacle_img[obstacletype.get(i)].getWidth(),
                                        obstacle_img[obstacletype.get(i)].getHeight(),
                                        (int) carx - car_img.getWidth() / 4,
                                        (int) (cary),
                                        car_img.getWidth() / 2, car_img
                                                .getHeight() / 2)) {

                                    // Negative points mark a pickup. Touching one adds the negated
                                    // points, so -10 gives +10, and removes it so it pays once.
                                    if (obstacle_points[obstacletype.get(i)] < 0) {
                                        score -= obstacle_points[obstacletype
                                                .get(i)];

                                        if (sound_score != 0) {
                                            if (!sound_muted) {
                                                sp.play(sound_score, 1, 1, 0, 0,
                                                        0);
                                            }
                                        }
                                        obstaclex.remove(i);
                                        obstacley.remove(i);
                                        obstacletype.remove(i);
                                        i--;

                                    } else {
                                        // Any contact with a non-pickup type ends the run and
                                        // stops the music.
                                        state = gameover;
                                        music.stop();
                                    }
                                }

                            }
                            // The reward star rises 4 px per step and fades out over its 20 steps.
                            if (scorestar_countdown > 0) {
                                scorestar_countdown--;
                                scorestar_y -= 4;
                            }

                        }
                    }
                }
            }
        }

    }

    public void Draw(Canvas canvas) {
        // The first call only captures the size and builds the assets; drawing starts on the next
        // call.
        if (!initialised) {
            width = canvas.getWidth();
            height = canvas.getHeight();

            initialise();

        } else {

            if (state == selectCar) {
                // The background is tiled sideways: width / tile width + 1 copies, so a partly
                // covered right edge still gets one.
                for (int x = 0; x < width / menu_street_img.getWidth() + 1; x++) {
                    canvas.drawBitmap(menu_street_img, x * menu_street_img.getWidth(),
                            0, null);
                }

                canvas.drawText(
                        "",
                        width / 2 - stroke_titletext.measureText(context.getString(R.string.app_name)) / 2,
                        height / 2 + (height / 40), stroke_titletext);
                canvas.drawText(
                        "",
                        width / 2 - titletext.measureText(context.getString(R.string.app_name)) / 2,
                        height / 2 + (height / 40), titletext);

                if (music_muted) {
                    canvas.drawBitmap(
                            music_mute_img,
                            (width * 0.95f) - music_mute_img.getWidth() / 2,
                            music_mute_img.getHeight() * 0.12f, null);
                } else {
                    canvas.drawBitmap(music_img, (width * 0.95f)
                            - music_img.getWidth() / 2, music_img
                            .getHeight() * 0.12f, null);
                }

                if (sound_muted) {
                    canvas.drawBitmap(sound_mute_img, (width * (0.86f))
                            - sound_mute_img.getWidth() / 2, sound_mute_img
                            .getHeight() * 0.12f, null);
                } else {
                    canvas.drawBitmap(sound_img, (width * 0.86f)
                            - sound_img.getWidth() / 2,
                            sound_img.getHeight() * 0.12f, null);
                }

                canvas.drawText(context.getString(R.string.car_gallery), width / 2
                        - stroke_titletext.measureText(context.getString(R.string.car_gallery)) / 2,
                        height / 7, stroke_titletext);
                canvas.drawText(context.getString(R.string.car_gallery), width / 2
                        - titletext.measureText(context.getString(R.string.car_gallery)) / 2,
                        height / 7, titletext);

                // The car previews sit where onTouch's selection boxes are centred.
                canvas.drawBitmap(car1Image, (width * 0.3f)
                                - car1Image.getWidth() / 2, (height * 0.55f)
                                - car1Image.getHeight() / 2,
                        null);
                canvas.drawBitmap(car2Image, (width * 0.8f)
                                - car2Image.getWidth() / 2, (height * 0.55f)
                                - car2Image.getHeight() / 2,
                        null);



            }

            // Menu buttons are centred at fixed fractions of the screen; each pressed flag swaps
            // in the enlarged bitmap centred on the same point.
            if (state == menu) {
                for (int x = 0; x < width / menu_street_img.getWidth() + 1; x++) {
                    canvas.drawBitmap(menu_street_img, x * menu_street_img.getWidth(),
                            0, null);
                }

                canvas.drawText(context.getString(R.string.app_name), width / 2
                                - stroke_titletext.measureText(context.getString(R.string.app_name)) / 2,
                        (height / 2 + (height / 40)), stroke_titletext);
                canvas.drawText(context.getString(R.string.app_name), width / 2
                                - titletext.measureText(context.getString(R.string.app_name)) / 2,
                        (height / 2 + (height / 40)), titletext);

                if (music_muted) {
                    canvas.drawBitmap(
                            music_mute_img,
                            (width * 0.95f) - music_mute_img.getWidth() / 2,
                            music_mute_img.getHeight() * 0.12f, null);
                } else {
                    canvas.drawBitmap(music_img, (width * 0.95f)
                            - music_img.getWidth() / 2, music_img
                            .getHeight() * 0.12f, null);
                }

                if (sound_muted) {
                    canvas.drawBitmap(sound_mute_img, (width * (0.86f))
                            - sound_mute_img.getWidth() / 2, sound_mute_img
                            .getHeight() * 0.12f, null);
                } else {
                    canvas.drawBitmap(sound_img, (width * 0.86f)
                            - sound_img.getWidth() / 2,
                            sound_img.getHeight() * 0.12f, null);
                }

                if (onSelectCar) {
                    canvas.drawBitmap(selected_play_img, (width * 0.4f)
                            - selected_play_img.getWidth() / 2, (height * 0.15f)
                            - selected_play_img.getHeight() / 2, null);
                } else {
                    canvas.drawBitmap(play_img, (width * 0.4f)
                            - play_img.getWidth() / 2,
                            (height * 0.15f) - play_img.getHeight() / 2, null);
                }

                if (onhighscores) {
                    canvas.drawBitmap(selected_highscores_img,
                            (width * 0.6f) - selected_highscores_img.getWidth()
                                    / 2, (height * 0.4f)
                                    - selected_highscores_img.getHeight() / 2,
                            null);
                } else {
                    canvas.drawBitmap(highscores_img, (width * 0.6f)
                                    - highscores_img.getWidth() / 2,
                            (height * 0.4f) - highscores_img.getHeight() / 2,
                            null);
                }

                if (onsettings) {
                    canvas.drawBitmap(selected_settings_img,
                            (width * 0.35f) - selected_settings_img.getWidth()
                                    / 2, (height * 0.65f)
                                    - selected_settings_img.getHeight() / 2,
                            null);
                } else {
                    canvas.drawBitmap(settings_img, (width * 0.35f)
                                    - settings_img.getWidth() / 2,
                            (height * 0.65f) - settings_img.getHeight() / 2,
                            null);
                }

                if (onexit) {
                    canvas.drawBitmap(selected_exit_img,
                            (width * 0.8f) - selected_exit_img.getWidth() / 2,
                            (height * 0.85f) - selected_exit_img.getHeight() / 2,
                            null);
                } else {
                    canvas.drawBitmap(exit_img, (width * 0.8f)
                                    - exit_img.getWidth() / 2,
                            (height * 0.85f) - exit_img.getHeight() / 2, null);
                }

            }

            if (state == settings) {
                for (int x = 0; x < width / menu_street_img.getWidth() + 1; x++) {
                    canvas.drawBitmap(menu_street_img, x * menu_street_img.getWidth(),
                            0, null);
                }

                canvas.drawText(context.getString(R.string.settings_title), (width / 2)
                                - stroke_titletext
                                .measureText(context.getString(R.string.settings_title)) / 2,
                        height / 7, stroke_titletext);
                canvas.drawText(context.getString(R.string.settings_title), (width / 2)
                                - titletext.measureText(context.getString(R.string.settings_title)) / 2,
                        height / 7, titletext);

                // White calibration bar
                canvas.drawRect(width / 2 - (width / 4), height / 2
                                - (width / 20), width / 2 + (width / 4),
                        (height / 2 + (width / 20)), white);
                // The bubble shows tilt relative to the calibration point, 15 px per unit left of
                // centre: an offset of 2 draws it 30 px left. It turns yellow while the bar is
                // pressed.
                if (oncalibrate) {
                    // Yellow bubble
                    canvas.drawCircle(
                            width / 2 - 15 * (sensory - calibratey),
                            height / 2, width / 30, yellow_light);

                } else {
                    // Black bubble
                    canvas.drawCircle(
                            width / 2 - 15 * (sensory - calibratey),
                            height / 2, width / 30, black);
                }

                canvas.drawText(context.getString(R.string.calibrate_instructions), width / 2 - menutext
                        .measureText(context.getString(R.string.calibrate_instructions)) / 2, height * 0.65f,
                        menutext);

                if (onmenu) {
                    canvas.drawBitmap(selected_home_img, (width * 0.8f)
                                    - selected_home_img.getWidth() / 2,
                            (height * 0.85f) - selected_home_img.getHeight() / 2,
                            null);
                } else {
                    canvas.drawBitmap(home_img, (width * 0.8f)
                                    - home_img.getWidth() / 2,
                            (height * 0.85f) - home_img.getHeight() / 2, null);
                }

            }

            // Final game-over screen; it stays until a tap or the back key leads to the high-score
            // check.
            if (state == reezo) {
                for (int x = 0; x < width / menu_street_img.getWidth() + 1; x++) {
                    canvas.drawBitmap(menu_street_img, x * menu_street_img.getWidth(),
                            0, null);
                }

                canvas.drawText(context.getString(R.string.game_over), width / 2
                                - stroke_titletext.measureText(context.getString(R.string.game_over))
                                / 2, (height / 2 + (height / 40)),
                        stroke_titletext);
                canvas.drawText(context.getString(R.string.game_over), width / 2
                                - titletext.measureText(context.getString(R.string.game_over))
                                / 2, (height / 2 + (height / 40)), titletext);
                canvas.drawText(context.getString(R.string.game_over_continue), width
                                / 2
                                - menutext
                                .measureText(context.getString(R.string.game_over_continue)) / 2,
                        (height / 2 + (titletext.getTextSize())), menutext);
            }

            if (state == gameover) {
                // Counts the frames of the frozen last scene with the bang image; on the 11th
                // frame timeCount exceeds 10 and the state becomes reezo, so the impact shows for
                // at least 11 frames of more than 25 ms each.
                timeCount++;

                // Main game screen

                for (int y = 0; y < street_y.length; y++) {
                    canvas.drawBitmap(street_img, 0, street_y[y], null);
                }

                smoke.draw(canvas);

                for (int i = 0; i <= obstaclex.size() - 1; i++) {
                    canvas.drawBitmap(obstacle_img[obstacletype.get(i)],
                            obstaclex.get(i)
                                    - obstacle_img[obstacletype.get(i)]
                                    .getWidth() / 2, obstacley.get(i)
                                    - obstacle_img[obstacletype.get(i)]
                                    .getHeight() / 2, null);
                }

                canvas.drawBitmap(car_img,
                        (carx - (car_img.getWidth() / 2)), cary, null);

                canvas.drawBitmap(star_img, width * 0.01f, height * 0.015f,
                        null);
                canvas.drawText("" + score, width * 0.15f, height * 0.07f,
                        stroke_scoretext);

                canvas.drawText("" + score, width * 0.15f, height * 0.07f,
                        scoretext);

                canvas.drawBitmap(collision_img, collisionX
                        - collision_img.getWidth() / 2, collisionY
                        - collision_img.getHeight() / 2, null);

                if (scorestar_countdown > 0) {
                    starpaint
                            .setAlpha((int) ((scorestar_countdown / 20.0f) * 255));
                    canvas.drawBitmap(star_img, scorestar_x, scorestar_y,
                            starpaint);
                }

                if (timeCount > 10) {
                    timeCount = 0;
                    state = reezo;
                }

            }

            if (state == hiscores) {
                for (int x = 0; x < width / menu_street_img.getWidth() + 1; x++) {
                    canvas.drawBitmap(menu_street_img, x * menu_street_img.getWidth(),
                            0, null);
                }

                canvas.drawText(context.getString(R.string.highscore_title), width / 2
                                - stroke_titletext.measureText(context.getString(R.string.highscore_title)) / 2,
                        height / 7, stroke_titletext);
                canvas.drawText(context.getString(R.string.highscore_title), width / 2
                                - titletext.measureText(context.getString(R.string.highscore_title)) / 2, height / 7,
                        titletext);

                if (onmenu) {
                    canvas.drawBitmap(selected_home_img, (width * 0.8f)
                                    - selected_home_img.getWidth() / 2,
                            (height * 0.85f) - selected_home_img.getHeight() / 2,
                            null);
                } else {
                    canvas.drawBitmap(home_img, (width * 0.8f)
                                    - home_img.getWidth() / 2,
                            (height * 0.85f) - home_img.getHeight() / 2, null);
                }

                // Ten rows starting at half the height minus height/3.5, each 1.5 text sizes
                // lower, with the name at the left quarter and the score right of centre.
                for (int i = 0; i < 10; i++) {
                    canvas.drawText(hiscorename[i], width / 2 - (width / 4),
                            height / 2 - (height / 3.5f)
                                    + (i * (menutext.getTextSize() * 1.5f)),
                            menutext);
                    canvas.drawText("" + (hiscore[i]), width / 2 + (width / 6),
                            height / 2 - (height / 3.5f)
                                    + (i * (menutext.getTextSize() * 1.5f)),
                            menutext);
                }

            }
            // Layer order matters: road, smoke, obstacles, car, score, the control icons, then the
            // instructions or countdown, and the pause dimming drawn last over everything.
            if (state == play) {
                // Main game screen

                for (int y = 0; y < street_y.length; y++) {
                    canvas.drawBitmap(street_img, 0, street_y[y], null);
                }

                smoke.draw(canvas);

                for (int i = 0; i <= obstaclex.size() - 1; i++) {
                    canvas.drawBitmap(obstacle_img[obstacletype.get(i)],
                            obstaclex.get(i)
                                    - obstacle_img[obstacletype.get(i)]
                                    .getWidth() / 2, obstacley.get(i)
                                    - obstacle_img[obstacletype.get(i)]
                                    .getHeight() / 2, null);
                }

                canvas.drawBitmap(car_img,
                        (carx - (car_img.getWidth() / 2)), cary, null);

                canvas.drawBitmap(star_img, width * 0.01f, height * 0.015f,
                        null);
                canvas.drawText("" + score, width * 0.15f, height * 0.07f,
                        stroke_scoretext);

                canvas.drawText("" + score, width * 0.15f, height * 0.07f,
                        scoretext);

                if (scorestar_countdown > 0) {
                    starpaint.setAlpha((int) ((scorestar_countdown / 20.0f) * 255));
                    canvas.drawBitmap(star_img, scorestar_x, scorestar_y, starpaint);
                }

                if (paused) {
                    canvas.drawBitmap(pause_play_img,
                            (width * 0.74f) - pause_play_img.getWidth() / 2,
                            pause_play_img.getHeight() * 0.2f,
                            null);
                } else {
                    canvas.drawBitmap(pause_img,
                            (width * 0.74f) - pause_img.getWidth() / 2,
                            pause_img.getHeight() * 0.2f,
                            null);

                }

                if (onspeed) {
                    canvas.drawBitmap(selected_speed_img,
                            (width * 0.88f) - selected_speed_img.getWidth() / 2,
                            (height * 0.88f) - selected_speed_img.getHeight() / 2,
                            null);
                } else {
                    canvas.drawBitmap(boost_img,
                            (width * 0.88f) - boost_img.getWidth() / 2,
                            (height * 0.88f) - boost_img.getHeight() / 2,
                            null);
                }

                if (music_muted) {
                    canvas.drawBitmap(
                            music_mute_img,
                            (width * 0.95f) - music_mute_img.getWidth() / 2,
                            music_mute_img.getHeight() * 0.12f, null);
                } else {
                    canvas.drawBitmap(music_img, (width * 0.95f)
                            - music_img.getWidth() / 2, music_img
                            .getHeight() * 0.12f, null);
                }

                if (sound_muted) {
                    canvas.drawBitmap(sound_mute_img, (width * (0.86f))
                            - sound_mute_img.getWidth() / 2, sound_mute_img
                            .getHeight() * 0.12f, null);
                } else {
                    canvas.drawBitmap(sound_img, (width * 0.86f)
                            - sound_img.getWidth() / 2,
                            sound_img.getHeight() * 0.12f, null);
                }

                if (instructions) {
                    // The instructions are wrapped to width / 1.6 and centred. The canvas is
                    // translated to place the block and translated back afterwards, so later
                    // drawing is not offset.
                    StaticLayout instructionlayout = new StaticLayout(
                            context.getString(R.string.instructions),
                            new TextPaint(menutext), (int) (width / 1.6), Layout.Alignment.ALIGN_CENTER, 1.2f,
                            1.0f, false);

                    canvas.translate(width / 2 - (width / 3.3f), height / 2 + (height / 30));
                    instructionlayout.draw(canvas);
                    canvas.translate(-(width / 2 - (width / 3.3f)), -(height / 2 + (height / 30)));

                    canvas.drawText(context.getString(R.string.instructions_continue), width / 2
                                    - menutext
                                    .measureText(context.getString(R.string.instructions_continue))
                                    / 2, height / 2 + (height / 3),
                            menutext);

                    canvas.drawBitmap(instruction_img, (width / 2 - instruction_img
                                    .getWidth() / 2),
                            (height * 0.4f) - instruction_img.getHeight() / 2,
                            null);

                } else if (!levelstarted) {
                    // During the countdown the prompt and the seconds left, 3, 2 or 1, are shown
                    // in the centre.
                    canvas.drawText(context.getString(R.string.Prepare), width / 2
                                    - gameplaytext.measureText(context.getString(R.string.Prepare)) / 2,
                            height / 2 - gameplaytext.getTextSize() / 2,
                            gameplaytext);
                    canvas.drawText("" + countdown, width / 2
                                    - gameplaytext.measureText("" + countdown) / 2,
                            height / 2 + gameplaytext.getTextSize(),
                            gameplaytext);
                }

                // A translucent black rectangle dims the whole scene under the pause text.
                if (paused) {
                    canvas.drawRect(0, 0, width, height, trasparentblack);
                    canvas.drawText(context.getString(R.string.Pause),
                            width / 2
                                    - gameplaytext
                                    .measureText(context
                                            .getString(R.string.Pause)) / 2, height / 2
                                    - gameplaytext.getTextSize() / 2,
                            gameplaytext);
                }
            }
        }
    }

    public int fontpercent_screenheight(double percent) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Takes the given percentage of the display height in pixels and divides it by the display
        // density. With height 1920 and density 3, 8% gives 153 px and a result of 51, which
        // initialise passes to setTextSize.
        int px = (int) ((dm.heightPixels) * ((float) (percent) / 100));
        float dp = px / dm.density;

        return (int) dp;
    }

    public void pause() {
        // Clearing the flag ends the run loop, and the join below waits for it to finish, so Step
        // and Draw are not running once this returns.
        isRunning = false;
        if (state == play) {
            music.stop();
        }
        // A run already past its countdown is put into the pause state, so coming back shows the
        // pause overlay instead of continuing at once; during the instructions or countdown it is
        // left as is.
        if (state == play) {
            if (levelstarted) {
                if (!instructions) {
                    paused = true;
                }
            }
        }

        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        thread = null;

        // Tilt updates stop until resume registers the listener again.
        sm.unregisterListener(this);
    }

    /**
     * Starts a new game thread and registers the accelerometer listener again. It expects pause()
     * to have stopped the previous thread. A run that pause() left unpaused gets its music back.
     */
    public void resume() {
        isRunning = true;
        thread = new Thread(this);
        thread.start();
        // Music restarts only for an unpaused, unmuted run; pause() leaves a run unpaused only
        // during its instructions or countdown.
        if (state == play && !paused && !music_muted) {
            music.release();
            music = MediaPlayer.create(activity, R.raw.music);
            music.start();
            music.setLooping(true);
        }
        sm.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

}
