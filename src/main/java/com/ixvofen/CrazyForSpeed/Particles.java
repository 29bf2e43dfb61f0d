/*
 * Keeps a list of particles that step both advances and refills. Existing particles move, age and
 * expire first, then the new emission is appended, so a fresh particle stays at the emitter point
 * until the next step. Because of this order the list always runs oldest to newest. Draw only
 * reads the list.
 */
package com.ixvofen.CrazyForSpeed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.ArrayList;

/**
 * A particle emitter, used for the car's smoke trail. Each step emits new particles of the image at
 * the emitter's point, moves every live one speed px along particle_direction degrees (0 points up
 * the screen, 180 down), ages it and drops it after particle_life steps. Draw paints the live ones
 * centred on their points, each grown by growth px per step of age.
 */
public class Particles {

    float x;
    float y;

    int speed;
    int particle_direction;
    int particle_life;

    Bitmap image;
    int per_emission;
    int emission_interval;
    int growth;

    int steps = 0;

    /**
     * Each particle is {x, y, age}.
     */
    ArrayList<float[]> particles = new ArrayList<float[]>();

    /**
     * One RectF reused for every particle drawn.
     */
    RectF rect = new RectF();

    public Particles(Bitmap image, int per_emission, int speed, int particle_direction,
                     int emission_interval, int growth, int particle_life) {
        this.image = image;
        this.per_emission = per_emission;
        this.speed = speed;
        this.particle_direction = particle_direction;
        this.emission_interval = emission_interval;
        this.growth = growth;
        this.particle_life = particle_life;
    }

    public void step(float x, float y) {
        this.x = x;
        this.y = y;

        // Direction 190 with speed 10 gives dx = sin(190°)·10 ≈ -1.74 and dy = -cos(190°)·10 ≈
        // 9.85. That is a move mostly down the screen and slightly left.
        double angle = particle_direction * (Math.PI / 180);
        float dx = (float) (Math.sin(angle) * speed);
        float dy = (float) (-Math.cos(angle) * speed);
        // Walks backwards so remove(i) never shifts a particle that is still to be visited.
        for (int i = particles.size() - 1; i >= 0; i--) {
            float[] particle = particles.get(i);
            particle[0] += dx;
            particle[1] += dy;
            particle[2]++;
            // A particle is drawn with ages 0 to particle_life - 1. With particle_life 5 it is
            // removed on its fifth step.
            if (particle[2] >= particle_life) {
                particles.remove(i);
            }
        }

        // Emits on step 0 and every emission_interval steps after. An interval of 0 throws
        // ArithmeticException.
        if (steps % emission_interval == 0) {
            for (int i = 0; i < per_emission; i++) {
                particles.add(new float[]{x, y, 0});
            }
        }
        steps++;
    }

    public void draw(Canvas canvas) {
        for (float[] particle : particles) {
            // At age 3 with growth 4, a 40 px wide image gives a 52 px wide rect, still centred on
            // the particle.
            float half_width = (image.getWidth() + particle[2] * growth) / 2;
            float half_height = (image.getHeight() + particle[2] * growth) / 2;
            rect.set(particle[0] - half_width, particle[1] - half_height,
                    particle[0] + half_width, particle[1] + half_height);
            // A null source rect scales the whole bitmap into rect; a null paint draws it
            // unfiltered.
            canvas.drawBitmap(image, null, rect, null);
        }
    }
}
