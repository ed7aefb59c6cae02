/*
 * Starts the game and passes input and lifecycle events to it. onCreate loads the settings, builds
 * a Viewport holding a GameRenderer and a MenuScreen that point at each other, starts the sound
 * manager and applies the sound settings. It then shows an OpenGL ES 2 surface rendered by the
 * viewport. Touch and hover events are reduced to integer pixels on the UI thread and queued to
 * run on the GL thread. Pausing stops rendering and sound and saves progress, and resuming
 * restarts rendering and sound.
 */
package com.modulardreams.expanse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.ads.AdSize;

import app.gl.ActivityHolder;
import app.gl.GameRenderer;
import app.gl.GameState;
import app.gl.MenuScreen;
import app.gl.ProgressStore;
import app.gl.ServerClient;
import app.gl.SoundManager;
import app.gl.Viewport;

/**
 * Starts the game: loads the settings, joins the viewport, engine, menu and sounds, shows the GL
 * view and hands its touches to the GL thread.
 */
public class OrbWarsGLSurfaceViewStandardActivity extends Activity {
    /**
     * onCreate sets both fields to the newest activity. showEnterCode reaches the activity through
     * instance.
     */
    public static OrbWarsGLSurfaceViewStandardActivity currentActivity;
    public static OrbWarsGLSurfaceViewStandardActivity instance;
    public static Context appContext;

    public ConsentManager consentManager = new ConsentManager();
    public GLSurfaceView glView;
    public Viewport viewport;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = this;
        instance = this;
        appContext = getApplicationContext();
        ActivityHolder.activity = this;

        // Settings are loaded before the world exists, because onStateChanged below reads
        // GameState.instance.
        GameState.getInstance();

        viewport = new Viewport();
        viewport.world = new GameRenderer();
        viewport.menuScreen = new MenuScreen() {
        };
        // The link goes both ways: prepareFrame, resetHud and togglePopupAds reach the menu
        // through hud.
        viewport.menuScreen.renderer = viewport.world;
        viewport.world.hud = viewport.menuScreen;
        viewport.world.soundManager = new SoundManager();
        viewport.world.soundManager.init(this, appContext);
        // This needs soundManager set first. It applies the effect volumes and starts or stops the
        // music.
        viewport.world.onStateChanged();

        glView = new GLSurfaceView(this);
        // GLSurfaceView needs the context version set before setRenderer.
        glView.setEGLContextClientVersion(2);
        glView.setRenderer(viewport);
        glView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // The values are copied now, on the UI thread, so only plain ints reach the GL
                // thread rather than the MotionEvent.
                final int x = (int) event.getX();
                final int y = (int) event.getY();
                final int action = event.getActionMasked();
                glView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        // A masked action such as a second finger's ACTION_POINTER_DOWN matches
                        // none of these branches and is dropped.
                        if (action == MotionEvent.ACTION_DOWN) {
                            viewport.onPointerDown(x, y);
                        } else if (action == MotionEvent.ACTION_MOVE) {
                            viewport.onPointerDrag(x, y);
                        } else if (action == MotionEvent.ACTION_UP) {
                            viewport.onPointerUp(x, y);
                        } else if (action == MotionEvent.ACTION_CANCEL) {
                            viewport.onPointerCancel(x, y);
                        }
                    }
                });
                // Returning true claims the whole gesture, so the view keeps receiving its move
                // and up events.
                return true;
            }
        });
        glView.setOnHoverListener(new View.OnHoverListener() {
            @Override
            public boolean onHover(View view, MotionEvent event) {
                // Only hover moves are forwarded. Enter and exit return false, so other handlers
                // may take them.
                if (event.getActionMasked() != MotionEvent.ACTION_HOVER_MOVE) {
                    return false;
                }
                final int x = (int) event.getX();
                final int y = (int) event.getY();
                glView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        viewport.onPointerMove(x, y);
                    }
                });
                return true;
            }
        });
        setContentView(glView);

        ServerClient.instance.syncPurchases();
        viewport.reportInstall(this, getPackageName(), true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The GL thread pauses along with the activity, and progress is saved on every pause.
        glView.onPause();
        viewport.world.soundManager.autoPause();
        ProgressStore.instance.save();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rendering and sound restart together. The saved progress is not reloaded here.
        glView.onResume();
        viewport.world.soundManager.autoResume();
    }

    public AdSize getAdSize() {
        // The banner is always the standard fixed size.
        return AdSize.BANNER;
    }

    public void showPrivacyOptions() {
        consentManager.showPrivacyOptionsForm(this);
    }

    /**
     * Shows the message in a dialog on the UI thread; OK runs onOk when it is not null.
     */
    public void showMessage(final String message, final Runnable onOk) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(OrbWarsGLSurfaceViewStandardActivity.this)
                    .setMessage(message)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Without an onOk, OK just closes the dialog.
                            if (onOk != null) {
                                onOk.run();
                            }
                        }
                    })
                    .show();
            }
        });
    }

    public void applyWindowSettings() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Sticky immersive mode hides the status and navigation bars, and they return
                // hidden after a swipe shows them.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            }
        });
    }

    /**
     * Rate opens the store page; closing the prompt either way returns to the main menu.
     */
    public void showReviewPrompt() {
        // The dialog is built directly, so this must be called on the UI thread.
        new AlertDialog.Builder(this)
            .setMessage("Enjoying the game? Please take a moment to rate it.")
            .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        // With no app for market links, the failure is only logged, and closing
                        // the dialog still returns to the menu.
                        GameRenderer.log("store activity not found");
                    }
                }
            })
            .setNegativeButton("Later", null)
            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    // Any way of closing the dialog sets state 1: Rate, Later or back.
                    viewport.world.state = 1;
                }
            })
            .show();
    }
}
